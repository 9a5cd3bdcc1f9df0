/*
 * Extends the cursor adapter so that one selected row is highlighted and shows its play_music1
 * button, whose image is pause while mPlaying is set and play otherwise. Each setter calls
 * notifyDataSetChanged so the visible rows are redrawn with the new state.
 */
package com.torrafen.ringeditor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.torrafen.ringeditor2.R;

/**
 * Keeps the selected row, marked and showing play or pause, and whether it plays.
 */
public class MusicAdapter extends SimpleCursorAdapter {
	/**
	 * -1 matches no position, so no row is highlighted until one is set.
	 */
	private int mSelectedPosition = -1;
	private boolean mPlaying;

	public MusicAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
		notifyDataSetChanged();
	}

	public void setPlaying(boolean playing) {
		mPlaying = playing;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		boolean selected = position == mSelectedPosition;
		// Unselected rows are reset to no color because recycled views keep whatever their last
		// position set.
		view.setBackgroundColor(selected ? 0xFFBBDEFB : 0);
		View play = view.findViewById(R.id.play_music1);
		play.setVisibility(selected ? View.VISIBLE : View.GONE);
		play.setBackgroundResource(mPlaying ? R.drawable.pause : R.drawable.play);
		return view;
	}
}
