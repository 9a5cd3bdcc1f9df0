/*
 * Reports each ad that fails to load as a short toast with the error code, such as "Ad failed to
 * load (error 2)"; other ad events keep AdListener's behaviour.
 */
package com.torrafen.ringeditor.ad;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the banner's ad events as toasts.
 */
public class ToastAdListener extends AdListener {
	private Context mContext;

	public ToastAdListener(Context context) {
		mContext = context;
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		Toast.makeText(mContext, "Ad failed to load (error " + errorCode + ")", Toast.LENGTH_SHORT).show();
	}
}
