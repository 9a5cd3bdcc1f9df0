package com.torrafen.ringeditor.loadmusiclib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Cuts mp3 and PCM wav files between two times without decoding: an mp3 keeps its whole MPEG
 * audio frames unchanged, a wav its sample frames under a new header.
 */
public class CheapSoundFile {

	// Bitrates in kbit/s for bitrate indices 1-14: MPEG-1 layers I, II and III, then MPEG-2 and
	// 2.5 layer I, and their layers II and III.
	private static final int[][] BITRATES = {
			{ 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	// MPEG-1 sample rates; MPEG-2 halves them and MPEG-2.5 quarters them.
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

	public static String[] getSupportedExtensions() {
		return new String[] { "mp3", "wav" };
	}

	/**
	 * Writes the part of in between startMs and endMs to out; the format follows in's extension.
	 */
	public static void cut(File in, File out, int startMs, int endMs) throws IOException {
		byte[] data = new byte[(int) in.length()];
		DataInputStream is = new DataInputStream(new FileInputStream(in));
		try {
			is.readFully(data);
		} finally {
			is.close();
		}
		String name = in.getName().toLowerCase(Locale.ROOT);
		byte[] clip;
		if (name.endsWith(".mp3")) {
			clip = cutMp3(data, startMs, endMs);
		} else if (name.endsWith(".wav")) {
			clip = cutWav(data, startMs, endMs);
		} else {
			throw new IOException("Unsupported file type: " + in.getName());
		}
		FileOutputStream os = new FileOutputStream(out);
		try {
			os.write(clip);
		} finally {
			os.close();
		}
	}

	/**
	 * Keeps the whole frames that start between the two times; reading stops at the first byte
	 * that is not a frame header, such as an ID3v1 tag.
	 */
	private static byte[] cutMp3(byte[] d, int startMs, int endMs) throws IOException {
		int pos = 0;
		if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
			// ID3v2: a 10-byte header, a size in four 7-bit bytes, and a 10-byte footer if flagged
			pos = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f))
					+ ((d[5] & 0x10) != 0 ? 10 : 0);
		}
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		double ms = 0;
		int frames = 0;
		while (pos + 4 <= d.length && (d[pos] & 0xff) == 0xff && (d[pos + 1] & 0xe0) == 0xe0) {
			int version = (d[pos + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
			int layer = 4 - ((d[pos + 1] >> 1) & 3);
			int bitrateIndex = (d[pos + 2] >> 4) & 15;
			int rateIndex = (d[pos + 2] >> 2) & 3;
			if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
				break;
			}
			int bitrate = 1000 * BITRATES[version == 3 ? layer - 1 : Math.min(layer, 2) + 2][bitrateIndex - 1];
			int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int samples = layer == 1 ? 384 : layer == 3 && version != 3 ? 576 : 1152;
			int padding = (d[pos + 2] >> 1) & 1;
			int length = layer == 1 ? (12 * bitrate / rate + padding) * 4 : samples / 8 * bitrate / rate + padding;
			if (pos + length > d.length) {
				break;
			}
			if (ms >= startMs && ms < endMs) {
				clip.write(d, pos, length);
			}
			ms += samples * 1000.0 / rate;
			pos += length;
			frames++;
		}
		if (frames == 0) {
			throw new IOException("Not an MPEG audio file");
		}
		return clip.toByteArray();
	}

	/**
	 * Returns a 44-byte header and the sample frames of a PCM wav between the two times.
	 */
	private static byte[] cutWav(byte[] d, int startMs, int endMs) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		if (d.length < 12 || !new String(d, 0, 4, "US-ASCII").equals("RIFF")
				|| !new String(d, 8, 4, "US-ASCII").equals("WAVE")) {
			throw new IOException("Not a WAV file");
		}
		int pos = 12;
		int fmt = -1;
		while (pos + 8 <= d.length) {
			String id = new String(d, pos, 4, "US-ASCII");
			int size = b.getInt(pos + 4);
			if (id.equals("fmt ")) {
				fmt = pos + 8;
			} else if (id.equals("data") && fmt >= 0 && b.getShort(fmt) == 1) {
				int rate = b.getInt(fmt + 4);
				int align = b.getShort(fmt + 12);
				int length = Math.min(size, d.length - pos - 8) / align * align;
				int from = (int) Math.min((long) startMs * rate / 1000 * align, length);
				int to = (int) Math.min((long) endMs * rate / 1000 * align, length);
				ByteBuffer clip = ByteBuffer.allocate(44 + to - from).order(ByteOrder.LITTLE_ENDIAN);
				clip.put("RIFF".getBytes()).putInt(36 + to - from).put("WAVEfmt ".getBytes())
						.putInt(16).put(d, fmt, 16).put("data".getBytes()).putInt(to - from)
						.put(d, pos + 8 + from, to - from);
				return clip.array();
			}
			pos += 8 + size + (size & 1);
		}
		throw new IOException("Not a PCM WAV file");
	}
}
