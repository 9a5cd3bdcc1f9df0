/*
 * Chooses one base audio directory when constructed and hands out named subdirectories under it,
 * creating each one when it is missing.
 */
package com.torrafen.ringeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileStore {
	public static final String AUDIO_RINGTONES = "ringtones";
	public static final String AUDIO_NOTIFICATIONS = "notifications";
	public static final String AUDIO_ALARMS = "alarms";
	public static final String AUDIO_MUSIC = "music";

	private static final String Audio = "audio";
	private File mDir;

	/**
	 * Uses the app's external files directory when storage is mounted. getExternalFilesDir can
	 * return null, in which case mDir.exists() throws and the catch falls back to the private
	 * internal directory.
	 */
	@SuppressLint("NewApi")
	public FileStore(Context context) {

		// Prefer external app storage, fall back to the internal app directory
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				mDir = context.getExternalFilesDir(Audio);
				if (!mDir.exists() || !mDir.isDirectory()) {
					mDir.mkdir();
				}
			} catch (Exception e) {
				mDir = context.getDir(Audio, Context.MODE_PRIVATE);
				e.printStackTrace();
			}

		} else {
			mDir = context.getDir(Audio, Context.MODE_PRIVATE);
		}

	}

	/**
	 * Returns the subdirectory named by file under mDir, making it with a single mkdir if it is
	 * absent, so parent directories are not created.
	 */
	public File getChildDir(String file) {
		File dir = new File(mDir, file);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdir();
		}
		return dir;
	}
}
