/*
 * Shows every file found in FileStore's four clip folders: for each index it lists the folder
 * named by RingdroidEditActivity.TYPES, sorts the files by path and labels each one with the
 * string at the same index of TYPE_NAMES. A saved wake.mp3 in the alarm folder reads "wake.mp3
 * (Alarm)", and alarm clips come before music ones.
 */
package com.torrafen.ringeditor;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrafen.ringeditor2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the clips that the editor saved in FileStore's folders, each with its type.
 */
public class HasMakedMusicActivity extends BaseActivity {

	private static final int[] TYPE_NAMES = { R.string.type_ringtone, R.string.type_notification,
			R.string.type_alarm, R.string.type_music };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_has_maked_music);
		FileStore store = new FileStore(this);
		ArrayList<String> clips = new ArrayList<String>();
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			File[] files = store.getChildDir(RingdroidEditActivity.TYPES[i]).listFiles();
			Arrays.sort(files);
			for (File file : files) {
				clips.add(file.getName() + " (" + getString(TYPE_NAMES[i]) + ")");
			}
		}
		ListView list = findViewById(R.id.clip_list);
		list.setEmptyView(findViewById(R.id.clip_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, clips));
	}
}
