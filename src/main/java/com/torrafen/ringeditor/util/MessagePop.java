package com.torrafen.ringeditor.util;

import android.content.Context;
import android.widget.Toast;

public class MessagePop {

	/**
	 * Shows the string resource as a short toast.
	 */
	public static void ToastMessage(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
