package com.weltelio.reading;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Looks words up in the local dictionary, the files path + ".ifo", ".idx", ".dict.dz" and
 * ".yaidx" that Util.copyDictAssets copies from the assets.
 *
 * dict.idx is StarDict's index: one entry per word, made of the UTF-8 word, a '\0' byte, then
 * the 4-byte big-endian offset and the 4-byte big-endian size of its text in the uncompressed
 * .dict data. Words are stored lower-case and sorted in String.compareTo order.
 *
 * dict.dict.dz is the .dict data compressed with gzip (dictzip is gzip-compatible). The entry
 * text is read by skipping offset bytes of the uncompressed stream and taking size bytes.
 *
 * dict.yaidx is this project's own index into dict.idx: a 4-byte big-endian count of the .idx
 * entries, then for each entry, in .idx order, the 4-byte big-endian byte position where that
 * entry starts in dict.idx. It lets the look-up binary-search dict.idx without reading it whole.
 */
public class StarDict {
	private static final String TAG = "StarDict";

	// A StarDict word is at most 255 bytes, followed by '\0', offset and size.
	private static final int MAX_ENTRY_BYTES = 256 + 8;

	private String dictPath;

	private String foundWord = "";

	public StarDict(String path) {
		dictPath = path;
	}

	// Returns the word followed by its entry text, or "" if the word is not in the dictionary.
	public String getExplanation(String word) {
		String text = getExplanationWithoutWord(word);
		if (text.equals(""))
			return "";
		return foundWord + "\n" + text;
	}

	// Returns the entry text alone, or "" if the word is not in the dictionary.
	public String getExplanationWithoutWord(String word) {
		if (word == null || word.trim().equals(""))
			return "";
		try {
			Location location = findLocation(word.trim().toLowerCase(Locale.US));
			if (location == null)
				return "";
			return readEntry(location);
		} catch (Exception e) {
			Log.e(TAG, "look-up of " + word + " failed: " + e.getMessage());
		}
		return "";
	}

	// Binary-searches dict.idx through dict.yaidx. Returns null if the word is not there.
	private Location findLocation(String word) throws IOException {
		RandomAccessFile yaidx = null;
		RandomAccessFile idx = null;
		try {
			yaidx = new RandomAccessFile(dictPath + ".yaidx", "r");
			idx = new RandomAccessFile(dictPath + ".idx", "r");
			int low = 0;
			int high = yaidx.readInt() - 1;
			byte[] buffer = new byte[MAX_ENTRY_BYTES];
			while (low <= high) {
				int mid = (low + high) >>> 1;
				yaidx.seek(4 + 4L * mid);
				idx.seek(yaidx.readInt());
				int read = idx.read(buffer);
				int end = 0;
				while (end < read && buffer[end] != 0)
					end++;
				if (end + 9 > read)
					throw new IOException("bad dict.idx entry " + mid);
				String entryWord = new String(buffer, 0, end, "UTF-8");
				int cmp = entryWord.compareTo(word);
				if (cmp == 0) {
					Location location = new Location();
					location.offset = readInt(buffer, end + 1);
					location.size = readInt(buffer, end + 5);
					foundWord = entryWord;
					return location;
				} else if (cmp < 0) {
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			return null;
		} finally {
			if (yaidx != null)
				yaidx.close();
			if (idx != null)
				idx.close();
		}
	}

	// Reads size bytes at offset from the uncompressed dictionary text.
	private String readEntry(Location location) throws IOException {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new GZIPInputStream(new FileInputStream(
					dictPath + ".dict.dz")));
			long toSkip = location.offset;
			while (toSkip > 0) {
				long skipped = in.skip(toSkip);
				if (skipped <= 0)
					throw new IOException("dict.dict.dz is too short");
				toSkip -= skipped;
			}
			byte[] text = new byte[location.size];
			in.readFully(text);
			return new String(text, "UTF-8");
		} finally {
			if (in != null)
				in.close();
		}
	}

	private static int readInt(byte[] b, int pos) {
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16)
				| ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}
}
