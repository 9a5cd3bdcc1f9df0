/*
 * Runs the app as it looks at launch, under Robolectric: songs found under the folder named by the
 * songs system property are put in the media store, the manifest's launcher activity is built, and
 * each list row's title, artist and album are printed, followed by the latest toast. addSong also
 * serves RingEditorTest, which fills the store with made-up songs through it.
 */
package com.torrafen.ringeditor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrafen.ringeditor2.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's start under Robolectric: fills the media store from -Dsongs=DIR, starts the launcher
 * activity and prints the song list's rows and the latest toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		String songs = System.getProperty("songs", "");
		if (songs.length() > 0) {
			// Files are added in sorted path order, and directories are skipped.
			for (Path file : (Iterable<Path>) Files.walk(new File(songs).toPath()).sorted()::iterator) {
				if (Files.isRegularFile(file)) {
					scan(file.toFile());
				}
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		// The launcher is looked up from the manifest, so the printout follows whichever activity
		// the app starts with.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ListView list = activity.findViewById(R.id.music_list);
		// A list without an adapter prints no rows; getView with no view to reuse builds each row
		// fresh, whether or not it is on screen.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("row: " + text(row, R.id.row_title) + " | " + text(row, R.id.row_artist) + " | "
					+ text(row, R.id.row_album));
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	// Reads the file's tags and length as the media scanner does; its folder gives its type.
	private static void scan(File file) throws IOException {
		String name = file.getName();
		// These are the defaults when tags are missing or unreadable: the title is the name
		// without its last extension (a.b.mp3 gives a.b), and the artist and album are <unknown>.
		String[] tags = { name.replaceFirst("\\.[^.]*$", ""), "<unknown>", "<unknown>" };
		long duration = 0;
		try {
			AudioFile audio = AudioFileIO.read(file);
			FieldKey[] keys = { FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM };
			for (int i = 0; audio.getTag() != null && i < 3; i++) {
				String value = audio.getTag().getFirst(keys[i]);
				// An empty tag keeps the default rather than blanking the field.
				tags[i] = value.isEmpty() ? tags[i] : value;
			}
			// Seconds become whole milliseconds, rounded, so 3.25 s gives 3250.
			duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
		} catch (Exception e) {
			// A file that the tag reader does not know is listed by its name alone.
		}
		// The parent folder picks the type: Ringtones, Alarms or Notifications set that flag, and
		// any other folder marks the song as music.
		String folder = file.getParentFile().getName();
		addSong(name, tags[0], tags[1], tags[2], duration, Files.readAllBytes(file.toPath()),
				folder.equals("Ringtones") ? Media.IS_RINGTONE : folder.equals("Alarms") ? Media.IS_ALARM
						: folder.equals("Notifications") ? Media.IS_NOTIFICATION : Media.IS_MUSIC);
	}

	// Adds a media store row and writes the data at the path that the store gives; returns that path.
	static String addSong(String path, String title, String artist, String album, long duration, byte[] data,
			String... types) throws IOException {
		ContentValues values = new ContentValues();
		int slash = path.lastIndexOf('/');
		// A path with a folder part goes under Music/ in the store, so espeak-data/scratch/e.mp3
		// gets the relative path Music/espeak-data/scratch/ and the display name e.mp3. With no
		// slash, lastIndexOf gives -1 and the whole path becomes the name.
		if (slash > 0) {
			values.put(Media.RELATIVE_PATH, "Music/" + path.substring(0, slash + 1));
		}
		values.put(Media.DISPLAY_NAME, path.substring(slash + 1));
		values.put(Media.TITLE, title);
		values.put(Media.TITLE_KEY, Audio.keyFor(title));
		values.put(Media.ARTIST, artist);
		values.put(Media.ALBUM, album);
		values.put(Media.DURATION, duration);
		for (String type : types) {
			// Each given type column, such as IS_ALARM, is set to 1, and giving none leaves the
			// song untyped.
			values.put(type, 1);
		}
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
		// The store assigns the file path, so DATA is read back and the bytes are written there,
		// giving players and the cutter a real file at the path the list hands on.
		Cursor c = resolver.query(uri, new String[] { Media.DATA }, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file.getPath();
	}
}
