/*
 * Lets the user pick a span of the song whose path and length in milliseconds come in the intent
 * from MusicSelectActivity, then saves that span as a clip. Both seek bars run from 0 to the
 * length in milliseconds, the end bar starts at the full length, and every move of either bar
 * rewrites the times text. save checks the name and the span, picks the folder from the checked
 * type button, and closes the editor only after CheapSoundFile.cut succeeds.
 */
package com.torrafen.ringeditor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrafen.ringeditor.loadmusiclib.CheapSoundFile;
import com.torrafen.ringeditor.util.MessagePop;
import com.torrafen.ringeditor.view.TextViewPlus;
import com.torrafen.ringeditor2.R;

import java.io.File;
import java.io.IOException;

/**
 * Cuts the song handed on by the song list between a start and an end, and saves the clip in the
 * FileStore folder of the chosen type.
 */
public class RingdroidEditActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Folder of each clip type, in the order of the layout's type choices.
	 */
	static final String[] TYPES = { FileStore.AUDIO_RINGTONES, FileStore.AUDIO_NOTIFICATIONS,
			FileStore.AUDIO_ALARMS, FileStore.AUDIO_MUSIC };

	private String mFileName;
	private SeekBar mStart;
	private SeekBar mEnd;
	private TextView mTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		mFileName = getIntent().getStringExtra(MusicSelectActivity.MUSIC_URI);
		// A missing length gives 0, so both bars stay at 0 and save always rejects the span.
		int duration = getIntent().getIntExtra(MusicSelectActivity.MUSIC_DURATION, 0);
		((TextViewPlus) findViewById(R.id.song_name)).setPlusText(new File(mFileName).getName());
		mTimes = findViewById(R.id.times);
		mStart = findViewById(R.id.start);
		mEnd = findViewById(R.id.end);
		mStart.setMax(duration);
		mEnd.setMax(duration);
		mEnd.setProgress(duration);
		mStart.setOnSeekBarChangeListener(this);
		mEnd.setOnSeekBarChangeListener(this);
		showTimes();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showTimes();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void showTimes() {
		// Progress is in milliseconds and is shown as seconds, so 1500 becomes 1.5.
		mTimes.setText(getString(R.string.edit_times, mStart.getProgress() / 1000.0, mEnd.getProgress() / 1000.0));
	}

	/**
	 * Called from the layout's Save button.
	 */
	public void save(View v) {
		String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
		if (name.length() == 0) {
			MessagePop.ToastMessage(this, R.string.edit_no_name);
			return;
		}
		// Equal times are rejected too, since they would give an empty clip.
		if (mEnd.getProgress() <= mStart.getProgress()) {
			MessagePop.ToastMessage(this, R.string.edit_bad_times);
			return;
		}
		RadioGroup group = findViewById(R.id.type);
		// The checked button's position among the group's children indexes TYPES, so the buttons
		// must be direct children in TYPES order.
		String type = TYPES[group.indexOfChild(findViewById(group.getCheckedRadioButtonId()))];
		// The clip keeps the song's extension with its dot, so the name cut and the song song.mp3
		// give cut.mp3, matching the format that cut writes.
		File out = new File(new FileStore(this).getChildDir(type), name + mFileName.substring(mFileName.lastIndexOf('.')));
		try {
			CheapSoundFile.cut(new File(mFileName), out, mStart.getProgress(), mEnd.getProgress());
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.edit_failed, e.getMessage()), Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.edit_saved, out.getPath()), Toast.LENGTH_LONG).show();
		finish();
	}
}
