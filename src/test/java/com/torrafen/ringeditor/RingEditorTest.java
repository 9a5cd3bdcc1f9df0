/*
 * Robolectric tests that drive the app the way a user does: songs go into the media store through
 * Start.addSong, MusicSelectActivity is built and its rows tapped, the editor is reached through
 * Next, and saved clips are read back from FileStore's folders. The frames and wav helpers build
 * inputs whose bytes encode their own positions, so a test can compute exactly which bytes a clip
 * must hold. Each test starts with external storage mounted, and tests that need another state set
 * it afterwards.
 */
package com.torrafen.ringeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrafen.ringeditor2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingEditorTest {

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * setup takes the activity through create, start and resume, so its list is loaded when this
	 * returns.
	 */
	static MusicSelectActivity open() {
		return Robolectric.buildActivity(MusicSelectActivity.class).setup().get();
	}

	// Taps the row; returns its play_music1 image, 0 when hidden.
	static int tap(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.music_list);
		list.performItemClick(list.getChildAt(position), position, 0);
		// Idling the main looper runs the work posted by the click, so the row that is read is the
		// redrawn one.
		shadowOf(Looper.getMainLooper()).idle();
		View play = list.getChildAt(position).findViewById(R.id.play_music1);
		return play.getVisibility() == View.VISIBLE ? shadowOf(play.getBackground()).getCreatedFromResId() : 0;
	}

	@Test
	public void listsSupportedSongsByTitleKeyWithTypeIcons() throws Exception {
		Start.addSong("b.mp3", "Beta", "Ann", "", 1, new byte[1], Media.IS_ALARM, Media.IS_RINGTONE);
		Start.addSong("a.wav", "alpha", "Bob", "", 1, new byte[1], Media.IS_NOTIFICATION, Media.IS_MUSIC);
		Start.addSong("c.mp3", "Gamma", "Cy", "", 1, new byte[1]);
		Start.addSong("d.ogg", "Delta", "Di", "", 1, new byte[1], Media.IS_MUSIC);
		Start.addSong("espeak-data/scratch/e.mp3", "Echo", "Ed", "", 1, new byte[1], Media.IS_MUSIC);
		Start.addSong("f.mp3", "Clip", "Ring Editor clip", "", 1, new byte[1], Media.IS_MUSIC);
		ListView list = open().findViewById(R.id.music_list);
		assertEquals(3, list.getCount());
		String[] titles = { "alpha", "Beta", "Gamma" };
		int[] icons = { R.drawable.music_type_notification_nor, R.drawable.music_type_ringtone_nor, 0 };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
			ImageView icon = list.getChildAt(i).findViewById(R.id.row_icon);
			assertEquals(icons[i], icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// The banner reports its failed load with code 2 to ToastAdListener, so that toast is the
		// latest one.
		assertEquals("Ad failed to load (error 2)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storageNotMountedGivesToastAndNoList() {
		String[] states = { Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED };
		int[] toasts = { R.string.sdcard_readonly, R.string.sdcard_shared, R.string.no_sdcard };
		for (int i = 0; i < states.length; i++) {
			// Each unmounted state must give its own toast and leave the list without an adapter.
			ShadowEnvironment.setExternalStorageState(states[i]);
			MusicSelectActivity activity = open();
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertNull(((ListView) activity.findViewById(R.id.music_list)).getAdapter());
		}
	}

	@Test
	public void tapSelectsThenPlaysAndStopsAndLeavingStops() throws Exception {
		// Every data source reports 3000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		String path = Start.addSong("a.mp3", "A", "Ann", "", 3000, new byte[1]);
		ActivityController<MusicSelectActivity> screen = Robolectric.buildActivity(MusicSelectActivity.class).setup();
		MusicSelectActivity activity = screen.get();
		// The first tap only selects the row and shows the play icon; the second starts playback
		// and shows pause; the third pauses and shows play again.
		assertEquals(R.drawable.play, tap(activity, 0));
		assertEquals(R.drawable.pause, tap(activity, 0));
		MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.play, tap(activity, 0));
		assertFalse(player.isPlaying());
		// A further tap is expected to release the old player, which reaches END, and to put a new
		// one in mPlayer.
		tap(activity, 0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		player = ReflectionHelpers.getField(activity, "mPlayer");
		// Pausing the activity must stop the current player.
		screen.pause();
		assertFalse(player.isPlaying());
		// From here, setting this path as a data source throws, and the row must fall back to the
		// play icon.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path), new SecurityException());
		assertEquals(R.drawable.play, tap(activity, 0));
	}

	@Test
	public void nextOpensEditorWithTappedSong() throws Exception {
		Start.addSong("a.mp3", "A", "Ann", "", 1000, new byte[1]);
		String path = Start.addSong("b.wav", "B", "Bob", "", 2000, new byte[1]);
		MusicSelectActivity activity = open();
		activity.findViewById(R.id.next).performClick();
		// Next with no row selected must toast and start nothing.
		assertEquals(activity.getString(R.string.music_select_nothing_select), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Row 1 is b.wav, since the titles sort A then B; its path and its 2000 ms length must
		// reach the editor's intent.
		tap(activity, 1);
		activity.findViewById(R.id.next).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RingdroidEditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(path, intent.getStringExtra(MusicSelectActivity.MUSIC_URI));
		assertEquals(2000, intent.getIntExtra(MusicSelectActivity.MUSIC_DURATION, 0));
	}

	@Test
	public void myClipsFromButtonAndMenuListsSavedClipsByType() throws Exception {
		MusicSelectActivity activity = open();
		activity.findViewById(R.id.my_clip).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity clips = Robolectric.buildActivity(HasMakedMusicActivity.class, intent).setup().get();
		// No clip has been saved yet, so the empty view shows.
		assertEquals(View.VISIBLE, clips.findViewById(R.id.clip_empty).getVisibility());
		FileStore store = new FileStore(activity);
		new File(store.getChildDir(FileStore.AUDIO_ALARMS), "wake.mp3").createNewFile();
		new File(store.getChildDir(FileStore.AUDIO_MUSIC), "song.wav").createNewFile();
		// The options menu item must open the same list; the files made meanwhile now give two
		// rows, the alarm clip before the music one because alarms come before music in the type
		// order.
		shadowOf(activity).clickMenuItem(R.id.action_show_my_clipers);
		intent = shadowOf(activity).getNextStartedActivity();
		clips = Robolectric.buildActivity(HasMakedMusicActivity.class, intent).setup().get();
		ListView list = clips.findViewById(R.id.clip_list);
		assertEquals(View.GONE, clips.findViewById(R.id.clip_empty).getVisibility());
		assertEquals(2, list.getCount());
		assertEquals("wake.mp3 (Alarm)", list.getItemAtPosition(0));
		assertEquals("song.wav (Music)", list.getItemAtPosition(1));
	}

	@Test
	public void fourthStartAsksToRateInTheMarket() {
		for (int i = 0; i < 3; i++) {
			open();
		}
		// The first three starts show no dialog, and the fourth asks the user to rate the app.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MusicSelectActivity activity = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The positive button must target this package's details page and hand the intent to the
		// market app only.
		assertEquals("market://details?id=com.torrafen.ringeditor2", intent.getDataString());
		assertEquals("com.android.vending", intent.getPackage());
		// From here Robolectric starts only activities that some installed app handles, so the
		// same click finds no market and shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No app market installed.", ShadowToast.getTextOfLatestToast());
	}

	// MPEG-1 layer III frames at 128 kbit/s and 44.1 kHz: 417 bytes, 418 when padded (odd ones),
	// 26.12 ms each; each frame's bytes hold its number.
	static byte[] frames(int from, int to) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			byte[] frame = new byte[417 + i % 2];
			Arrays.fill(frame, (byte) i);
			frame[0] = (byte) 0xff;
			// 0xfb marks MPEG-1 layer III; 0x90 gives bitrate index 9 (128 kbit/s) and rate index
			// 0 (44.1 kHz), and bit 1 of that byte is the padding flag.
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) (0x90 | (i % 2) << 1);
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	// A PCM wav, 8 kHz 16-bit mono, whose sample bytes count up, with a LIST chunk before the data.
	static byte[] wav(int dataBytes) {
		// The header takes 58 bytes: 12 for RIFF and WAVE, 24 for the fmt chunk, 14 for the LIST
		// chunk with its odd size 5 padded to 6, and 8 for the data chunk header. The fmt body is
		// PCM, one channel, 8000 Hz, 16000 bytes/s, block align 2 and 16 bits.
		ByteBuffer b = ByteBuffer.allocate(58 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(50 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("LIST".getBytes()).putInt(5).put(new byte[6]).put("data".getBytes()).putInt(dataBytes);
		for (int i = 0; i < dataBytes; i++) {
			b.put((byte) i);
		}
		return b.array();
	}

	// Picks the song in the list, opens the editor with Next, and saves the clip.
	static RingdroidEditActivity save(String file, byte[] data, int duration, int start, int end, int type,
			String name) throws Exception {
		Start.addSong(file, file, "Ann", "", duration, data);
		MusicSelectActivity list = open();
		tap(list, 0);
		list.findViewById(R.id.next).performClick();
		RingdroidEditActivity editor = Robolectric
				.buildActivity(RingdroidEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((SeekBar) editor.findViewById(R.id.start)).setProgress(start);
		((SeekBar) editor.findViewById(R.id.end)).setProgress(end);
		((RadioButton) editor.findViewById(type)).setChecked(true);
		((EditText) editor.findViewById(R.id.name)).setText(name);
		editor.findViewById(R.id.save).performClick();
		return editor;
	}

	static byte[] clip(String type, String name) throws Exception {
		return Files.readAllBytes(new File(new FileStore(RuntimeEnvironment.getApplication()).getChildDir(type), name).toPath());
	}

	@Test
	public void editorSavesMp3ClipOfWholeFramesInChosenFolder() throws Exception {
		ByteArrayOutputStream song = new ByteArrayOutputStream();
		// The ID3v2 header's size bytes 0, 0, 1, 0 give 1 << 7 = 128, which matches the 128 tag
		// bytes that follow, and the trailing TAG stops the frame scan.
		song.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0 });
		song.write(new byte[128]);
		song.write(frames(0, 100));
		song.write("TAG".getBytes());
		// Frame k starts at k × 26.12 ms, so the first frame starting at or after 500 ms is frame
		// 20 (522.4 ms) and the last starting before 1500 ms is frame 57 (1489 ms), hence
		// frames(20, 58).
		RingdroidEditActivity editor = save("song.mp3", song.toByteArray(), 2612, 500, 1500, R.id.type_notification, "cut");
		assertArrayEquals(frames(20, 58), clip(FileStore.AUDIO_NOTIFICATIONS, "cut.mp3"));
		assertTrue(editor.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w100dp")
	public void editorSavesWavClipWithNewHeaderAndCapitalisedTitle() throws Exception {
		// wav(16000) holds 8000 two-byte samples at 8 kHz, which is one second; 250 to 750 ms maps
		// to data bytes 250 × 8 × 2 = 4000 up to 12000, an 8000-byte clip.
		RingdroidEditActivity editor = save("quiet song " + "la ".repeat(20) + ".wav", wav(16000), 1000, 250, 750, R.id.type_ringtone, "w");
		TextView title = editor.findViewById(R.id.song_name);
		// The lower-case file name must show capitalised, and on a 100dp-wide screen the long
		// title must shrink to 6 px text; native graphics mode lets text be measured as on a
		// device.
		assertTrue(title.getText().toString().startsWith("Quiet song"));
		assertEquals(6, title.getTextSize(), 0);
		ByteBuffer clip = ByteBuffer.wrap(clip(FileStore.AUDIO_RINGTONES, "w.wav")).order(ByteOrder.LITTLE_ENDIAN);
		byte[] song = wav(16000);
		// Bytes 8 to 36 are WAVE, the fmt id, its size and the 16-byte fmt body, all copied
		// unchanged.
		assertArrayEquals(Arrays.copyOfRange(song, 8, 36), Arrays.copyOfRange(clip.array(), 8, 36));
		assertEquals(36 + 8000, clip.getInt(4));
		assertEquals(8000, clip.getInt(40));
		assertArrayEquals(Arrays.copyOfRange(song, 58 + 4000, 58 + 12000), Arrays.copyOfRange(clip.array(), 44, clip.capacity()));
	}

	@Test
	public void editorRefusesUnreadableSongEmptyNameAndBadTimes() throws Exception {
		// This .wav file holds mp3 frames, so cut picks the WAV reader from the name, the RIFF
		// check fails, and the reason appears in the toast.
		save("b.wav", frames(0, 10), 1000, 0, 1000, R.id.type_music, "y");
		assertEquals("Could not save the clip: Not a WAV file", ShadowToast.getTextOfLatestToast());
		RingdroidEditActivity editor = save("a.wav", wav(16000), 1000, 0, 1000, R.id.type_music, " ");
		assertEquals(editor.getString(R.string.edit_no_name), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.name)).setText("x");
		((SeekBar) editor.findViewById(R.id.end)).setProgress(0);
		editor.findViewById(R.id.save).performClick();
		assertEquals(editor.getString(R.string.edit_bad_times), ShadowToast.getTextOfLatestToast());
		// Nothing reached the music folder, because each failure returns before any file is
		// written.
		assertEquals(0, new FileStore(editor).getChildDir(FileStore.AUDIO_MUSIC).list().length);
	}

	@Test
	public void fileStoreFallsBackToInternalStorage() {
		Context context = RuntimeEnvironment.getApplication();
		// With storage removed, FileStore must use the app's private audio directory and create
		// the type folder inside it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File dir = new FileStore(context).getChildDir(FileStore.AUDIO_ALARMS);
		assertEquals(new File(context.getDir("audio", 0), FileStore.AUDIO_ALARMS), dir);
		assertTrue(dir.isDirectory());
	}
}
