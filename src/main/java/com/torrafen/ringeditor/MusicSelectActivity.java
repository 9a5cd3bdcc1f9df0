/*
 * Lets the user browse audio files on external storage, preview one and pass it to the editor.
 * onCreate builds the list only when storage is mounted, using a cursor from createCursor's
 * MediaStore query. A first tap on a row records its path and duration, and a second tap on that
 * row toggles playback through mPlayer. finish(View) hands the recorded path and duration to
 * RingdroidEditActivity. The lifecycle methods pause and release the player, cursor and banner ad.
 */
package com.torrafen.ringeditor;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.torrafen.ringeditor.ad.ToastAdListener;
import com.torrafen.ringeditor.adapter.MusicAdapter;
import com.torrafen.ringeditor.loadmusiclib.CheapSoundFile;
import com.torrafen.ringeditor.util.MessagePop;
import com.torrafen.ringeditor2.R;

import java.io.IOException;
import java.util.ArrayList;

public class MusicSelectActivity extends BaseActivity {

	/**
	 * Intent extra keys under which finish(View) passes the selected path and duration to
	 * RingdroidEditActivity.
	 */
	public static final String MUSIC_URI = "musci_uri";
	public static final String MUSIC_DURATION = "musci_duration";

	private AdView mAdView;
	private ListView mMusicList;
	private MusicAdapter mMusicAdapter;
	private MediaPlayer mPlayer;
	private String mFileName;
	private int mDuration;

	private ImageView mPlayImageView;

	/**
	 * The IS_* flags pick the row icon and DURATION is read on selection. The last entry is the
	 * content URI in double quotes, used as an expression rather than a column name.
	 */
	private static final String[] EXTERNAL_COLUMNS = new String[] { MediaStore.Audio.Media._ID, // 0
			MediaStore.Audio.Media.DATA, // 1
			MediaStore.Audio.Media.TITLE, // 2
			MediaStore.Audio.Media.ARTIST, // 3
			MediaStore.Audio.Media.ALBUM, // 4
			MediaStore.Audio.Media.IS_RINGTONE, // 5
			MediaStore.Audio.Media.IS_ALARM, // 6
			MediaStore.Audio.Media.IS_NOTIFICATION, // 7
			MediaStore.Audio.Media.IS_MUSIC, // 8
			MediaStore.Audio.Media.DURATION, // 9
			"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_select);
		mPlayer = null;
		mFileName = null;

		// Only a mounted card builds the list and the ad. In every other state mAdView and
		// mMusicAdapter stay null, which is why later lifecycle methods null-check them.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			MessagePop.ToastMessage(this, R.string.sdcard_readonly);
		} else if (status.equals(Environment.MEDIA_SHARED)) {
			MessagePop.ToastMessage(this, R.string.sdcard_shared);
		} else if (!status.equals(Environment.MEDIA_MOUNTED)) {
			MessagePop.ToastMessage(this, R.string.no_sdcard);
		} else {

			initView();
			if (mMusicAdapter.getCursor() != null) {
				startManagingCursor(mMusicAdapter.getCursor());
			}

			inviteRateMe(MusicSelectActivity.this,
					getResources().getString(R.string.str_title_invite), getResources()
							.getString(R.string.str_mes_invite), getResources().getString(R.string.dialog_ok));
			mAdView = findViewById(R.id.adView);
			mAdView.setAdListener(new ToastAdListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	/**
	 * The dialog shows only when the stored count is exactly 3, and the count is then saved as
	 * count+1. Starting from 0, launches store 1, 2 and 3; the fourth launch sees 3, shows the
	 * dialog and stores 4, so the dialog appears once.
	 */
	private void inviteRateMe(final Context ct, String title, String dialogMes,
			String btnConfirmStr) {
		final SharedPreferences sp = ct.getSharedPreferences("rate",
				Context.MODE_PRIVATE);
		int count = sp.getInt("usecount", 0);

		if (count == 3) {
			AlertDialog.Builder rateDialog = new AlertDialog.Builder(ct);
			rateDialog.setTitle(title);
			rateDialog.setMessage(dialogMes);
			rateDialog.setPositiveButton(btnConfirmStr,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							searchInMarket(ct, ct.getPackageName());
						}
					});
			rateDialog.show();
		}

		sp.edit().putInt("usecount", ++count).commit();
	}


	/**
	 * First targets the Play Store package. If that fails, it retries the same market URI with no
	 * package, and it shows a toast when neither attempt starts an activity.
	 */
	private void searchInMarket(final Context ct, String pkgName) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
			intent.setPackage("com.android.vending");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ct.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pkgName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ct.startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(ct, "No app market installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops the preview. mPlayImageView is set whenever mPlayer exists,
		// because playback only starts from a row tap.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			mMusicAdapter.setPlaying(false);
			mPlayImageView.setBackgroundResource(R.drawable.play);
		}
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	private void initView() {
		mMusicList = findViewById(R.id.music_list);
		try {
			// Maps artist, album and title to text views, and _ID to row_icon, which the binder
			// below turns into a type icon.
			mMusicAdapter = new MusicAdapter(this, R.layout.music_select_row,
					createCursor(this.getResources().getString(R.string.clip_artist)),
					new String[] { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID },
					new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });
			mMusicList.setAdapter(mMusicAdapter);
			mMusicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int selectedPosition = mMusicAdapter.getSelectedPosition();
					mPlayImageView = view.findViewById(R.id.play_music1);
					// A tap on a new row only selects it: it stores the path and duration and
					// stops any preview. A second tap on the already selected row toggles play or
					// stop.
					if (selectedPosition != position) {
						Cursor c = mMusicAdapter.getCursor();
						c.moveToPosition(position);
						int fileNameIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

						mDuration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

						mFileName = c.getString(fileNameIndex);

						if (mPlayer != null && mPlayer.isPlaying()) {
							mPlayer.stop();
							mMusicAdapter.setPlaying(false);
							mPlayImageView.setBackgroundResource(R.drawable.play);
						}

						mMusicAdapter.setSelectedPosition(position);
						return;
					}
					playOnClick();

					return;

				}
			});

			mMusicAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				// Returning false for views other than row_icon lets SimpleCursorAdapter bind
				// their text as usual.
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean result = false;
					if (view.getId() == R.id.row_icon) {
						setSoundIconFromCursor((ImageView) view, cursor);
						result = true;
					}
					return result;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Priority is ringtone, then alarm, then notification, then music; a row with none of these
	 * flags gets no image set here.
	 */
	private void setSoundIconFromCursor(ImageView view, Cursor cursor) {
		int isRingtone = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE));
		if (isRingtone != 0) {
			view.setImageResource(R.drawable.music_type_ringtone_nor);
		} else {
			int isAlarm = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
			if (isAlarm != 0) {
				view.setImageResource(R.drawable.music_type_alarm_nor);
			} else {
				int isNotification = cursor
						.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION));
				if (isNotification != 0) {
					view.setImageResource(R.drawable.music_type_notification_nor);
				} else {
					int isMusic = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC));
					if (isMusic != 0) {
						view.setImageResource(R.drawable.music_type_music_nor);
					}
				}
			}
		}
	}

	/**
	 * ORs one DATA LIKE ? per supported extension, excludes espeak scratch files and, when
	 * filterArtist is non-empty, excludes artists containing it. For mp3 and wav the clause is
	 * (((DATA LIKE ?) OR (DATA LIKE ?))) AND (DATA NOT LIKE ?), with args %.mp3, %.wav and
	 * %espeak-data/scratch%.
	 */
	Cursor createCursor(String filterArtist) {
		ArrayList<String> args = new ArrayList<String>();
		String selection = "(";
		for (String extension : CheapSoundFile.getSupportedExtensions()) {
			args.add("%." + extension);

			// Skips the OR before the first term, since selection starts as just "(".
			if (selection.length() > 1) {
				selection += " OR ";
			}
			selection += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
		}

		selection += ")";
		selection = "(" + selection + ") AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
		// Skip espeak scratch files
		args.add("%espeak-data/scratch%");

		// Exclude the given artist, if any
		if (filterArtist != null && filterArtist.length() > 0) {
			String artistClause = MediaStore.Audio.Media.ARTIST + " NOT LIKE ?";
			String artistPattern = "%" + filterArtist + "%";
			selection = "(" + selection + " AND ( (" + artistClause + ") ))";
			args.add(artistPattern);
		}

		String[] selectionArgs = args.toArray(new String[] {});
		Cursor external = getExternalAudioCursor(selection, selectionArgs);

		Cursor c = new MergeCursor(new Cursor[] { external });

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (c != null)
				startManagingCursor(c);
		}
		return c;
	}

	private Cursor getExternalAudioCursor(String selection, String[] selectionArgs) {
		ContentResolver resolver = getContentResolver();
		return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, selection, selectionArgs,
				MediaStore.Audio.Media.TITLE_KEY);
	}

	/**
	 * Stops the preview when mPlayer is playing, and otherwise starts a fresh player for
	 * mFileName.
	 */
	public void playOnClick() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			stop();
		} else {
			play();
		}
	}

	private void play() {
		if (playMusic()) {
			mMusicAdapter.setPlaying(true);
			mPlayImageView.setBackgroundResource(R.drawable.pause);
		}
	}

	/**
	 * Needs a non-null mPlayer; it is reached only while a player is playing or from that player's
	 * completion callback.
	 */
	private void stop() {
		mPlayer.stop();
		mMusicAdapter.setPlaying(false);
		mPlayImageView.setBackgroundResource(R.drawable.play);
	}

	/**
	 * Prepares a new player before touching mPlayer, so a failure releases only the new one and
	 * returns false, leaving the old player intact. On success the previous player is released and
	 * replaced, and prepare has already blocked until the file was ready.
	 */
	private boolean playMusic() {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(Uri.parse(mFileName).toString());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
			player.release();
			return false;
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = player;
		mPlayer.start();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Drops cursor management, releases the player and destroys the ad before super.onDestroy.
		if (mMusicAdapter != null && mMusicAdapter.getCursor() != null) {
			stopManagingCursor(mMusicAdapter.getCursor());
		}

		if (mPlayer != null) {
			mPlayer.release();
		}
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.music_select_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_show_my_clipers:
			toMyClipers();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Does not close the activity. It needs a row to have been tapped, since only onItemClick sets
	 * mFileName.
	 */
	public void finish(View v) {

		if (mFileName == null) {
			MessagePop.ToastMessage(this, R.string.music_select_nothing_select);
		} else {
			Intent intent = new Intent(this, RingdroidEditActivity.class);
			intent.putExtra(MUSIC_URI, mFileName);
			intent.putExtra(MUSIC_DURATION, mDuration);
			startActivity(intent);
		}
	}

	public void myClip(View v) {
		toMyClipers();
	}

	private void toMyClipers() {
		Intent intent = new Intent(this, HasMakedMusicActivity.class);
		startActivity(intent);
	}

}
