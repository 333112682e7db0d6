/*
 * Turns a complete GIF byte stream into full-screen ARGB bitmaps, one per image, with per-frame
 * delays and a loop count. read() buffers the stream into data, then readContents() walks the
 * blocks with pos as the cursor. Extensions set the pending control values and the loop count.
 * Each image descriptor applies the previous image's disposal to the shared canvas, LZW-decodes
 * its indices with decodeLzw(), paints them and snapshots the canvas as a frame. The parsing
 * fields hold meaning only during one read().
 */
package com.norbezo.jarvis.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a whole GIF (87a or 89a) at once. Every frame is the full logical screen as it looks
 * once that image is drawn: the previous frame's disposal is applied first, transparent pixels
 * leave the canvas as it was. Restoring to background clears to transparent, as browsers do.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	// frames that give no delay get this one, as browsers do, so a player never spins
	private static final int DEFAULT_DELAY = 100;
	/**
	 * LZW codes are at most 12 bits wide, so the string table never exceeds 4096 entries.
	 */
	private static final int MAX_CODES = 4096;
	// rows of the four interlace passes: first row and step
	private static final int[] PASS_START = { 0, 4, 2, 1 };
	private static final int[] PASS_STEP = { 8, 8, 4, 2 };

	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();
	private int loopCount = -1;

	// parsing state, dropped when read() ends
	private byte[] data;
	private int pos;
	private int width, height;
	private int[] globalColors;
	private int[] canvas;
	// the graphic control extension for the next image
	private int disposal, transparent, delay;
	// the last image's disposal and area, and the canvas before it (for restore to previous)
	private int lastDisposal, lastX, lastY, lastW, lastH;
	/**
	 * Set only when the upcoming image asks for restore to previous; readImage() swaps it back in
	 * before the image after that.
	 */
	private int[] lastCanvas;

	/**
	 * Reads the whole stream (left open). Returns STATUS_OPEN_ERROR for a null or unreadable
	 * stream, STATUS_FORMAT_ERROR when no frame could be decoded, STATUS_OK otherwise: bad or
	 * truncated data after the first frame keeps the frames read so far.
	 */
	public synchronized int read(InputStream is) {
		// Frames from an earlier read() go first, so a failed read leaves the decoder empty rather
		// than stale.
		clear();
		if (is == null)
			return STATUS_OPEN_ERROR;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = is.read(b)) != -1)
				buf.write(b, 0, n);
			data = buf.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}

		try {
			// An EOFException or format error just stops parsing; the frames already added decide
			// the status below.
			readContents();
		} catch (IOException e) {
			// not a GIF, or bad data: what was decoded stays
		}

		data = null;
		globalColors = null;
		canvas = null;
		lastCanvas = null;
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public synchronized int getFrameCount() {
		return frames.size();
	}

	/**
	 * null past the last frame.
	 */
	public synchronized Bitmap getFrame(int i) {
		return i >= 0 && i < frames.size() ? frames.get(i) : null;
	}

	/**
	 * Delay of frame i in milliseconds (the file gives hundredths of a second); DEFAULT_DELAY
	 * past the last frame.
	 */
	public synchronized int getDelay(int i) {
		return i >= 0 && i < delays.size() ? delays.get(i) : DEFAULT_DELAY;
	}

	/**
	 * The NETSCAPE2.0 count: 0 loops forever, n repeats n more times; -1 when the file has none,
	 * so it plays once.
	 */
	public synchronized int getLoopCount() {
		return loopCount;
	}

	/**
	 * The first frame, or null.
	 */
	public synchronized Bitmap getBitmap() {
		return getFrame(0);
	}

	/**
	 * Drops the frames. They are not recycled: a view may still show one.
	 */
	public synchronized void clear() {
		frames.clear();
		delays.clear();
		loopCount = -1;
	}

	private void readContents() throws IOException {
		pos = 0;
		String signature = readString(6);
		if (!signature.equals("GIF87a") && !signature.equals("GIF89a"))
			throw new IOException("not a GIF");
		width = readShort();
		height = readShort();
		if (width == 0 || height == 0)
			throw new IOException("empty logical screen");
		int packed = readByte();
		// background colour index and pixel aspect ratio are not used
		pos += 2;
		// Bit 7 flags a global table; the low three bits n give 2^(n+1) entries, e.g. n = 7 gives
		// 256.
		globalColors = (packed & 0x80) != 0 ? readColorTable(packed & 7) : null;
		canvas = new int[width * height];
		lastDisposal = 0;
		resetControl();

		while (true) {
			switch (readByte()) {
			case 0x2C:
				readImage();
				break;
			case 0x21:
				readExtension();
				break;
			default:
				// 0x3B trailer, or something unknown: stop here
				return;
			}
		}
	}

	private void resetControl() {
		disposal = 0;
		transparent = -1;
		delay = DEFAULT_DELAY;
	}

	private void readExtension() throws IOException {
		int label = readByte();
		int size = readByte();
		int start = pos;
		// size >= 4 guards the four bytes read here; pos is then reset to start + size, so a
		// longer block is still skipped exactly.
		if (label == 0xF9 && size >= 4) {
			// graphic control: packed fields, delay, transparent index
			int packed = readByte();
			disposal = (packed >> 2) & 7;
			int hundredths = readShort();
			// Example: 5 hundredths become 50 ms, while 0 becomes DEFAULT_DELAY.
			delay = hundredths > 0 ? hundredths * 10 : DEFAULT_DELAY;
			transparent = (packed & 1) != 0 ? readByte() : -1;
		} else if (label == 0xFF && size == 11 && readString(11).equals("NETSCAPE2.0")) {
			// its sub-block 1 holds the loop count
			int sub;
			while ((sub = readByte()) > 0) {
				int subStart = pos;
				// Sub-block id 1 is followed by the little-endian count, e.g. bytes 01 00 00 give
				// 0, looping forever.
				if (sub >= 3 && readByte() == 1)
					loopCount = readShort();
				pos = subStart + sub;
			}
			// The loop already consumed the zero terminator, so skipBlocks() must not run here.
			return;
		}
		pos = start + size;
		skipBlocks();
	}

	private void readImage() throws IOException {
		int x = readShort(), y = readShort(), w = readShort(), h = readShort();
		int packed = readByte();
		int[] colors = (packed & 0x80) != 0 ? readColorTable(packed & 7) : globalColors;
		if (colors == null)
			throw new IOException("no colour table");
		// decodeLzw() may fill fewer than w * h indices when the data ends early; only those are
		// painted.
		byte[] pixels = new byte[w * h];
		int count = decodeLzw(pixels);

		// dispose of the last image
		if (lastDisposal == 2) {
			// Disposal 2 clears the previous rectangle, clipped to the screen, to transparent 0; 3
			// restores the saved canvas; other values leave it as drawn.
			for (int r = lastY; r < Math.min(lastY + lastH, height); r++)
				for (int c = lastX; c < Math.min(lastX + lastW, width); c++)
					canvas[r * width + c] = 0;
		} else if (lastDisposal == 3) {
			// The saved array becomes the canvas itself; lastCanvas is read again only after a new
			// clone replaces it.
			canvas = lastCanvas;
		}
		// The snapshot is taken after disposal and before drawing, so restoring gives the screen
		// just before this image.
		if (disposal == 3)
			lastCanvas = canvas.clone();

		// rows in the order they come, mapped to image rows
		int[] rowMap = new int[h];
		// Bit 6 marks interlaced rows. Example for h = 5: passes give 0, then 4, then 2, then 1
		// and 3, so rowMap is [0, 4, 2, 1, 3].
		if ((packed & 0x40) != 0) {
			int k = 0;
			for (int pass = 0; pass < 4; pass++)
				for (int r = PASS_START[pass]; r < h; r += PASS_STEP[pass])
					rowMap[k++] = r;
		} else {
			for (int r = 0; r < h; r++)
				rowMap[r] = r;
		}

		for (int i = 0; i < count; i++) {
			int index = pixels[i] & 0xFF;
			// Index i is column i % w of stored row i / w; with w = 4, i = 6 is column 2 of stored
			// row 1.
			int dx = x + i % w, dy = y + rowMap[i / w];
			// Transparent indices leave the disposed canvas showing; pixels past the screen's
			// right or bottom edge are dropped.
			if (index != transparent && dx < width && dy < height)
				canvas[dy * width + dx] = colors[index];
		}

		frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);
		// This image's disposal and rectangle apply when the next image arrives; resetting the
		// control gives that image defaults if no control block comes.
		lastDisposal = disposal;
		lastX = x;
		lastY = y;
		lastW = w;
		lastH = h;
		resetControl();
	}

	/**
	 * Decodes the image data sub-blocks into colour indices; returns how many pixels it got.
	 */
	private int decodeLzw(byte[] pixels) throws IOException {
		int minSize = readByte();
		if (minSize < 2 || minSize > 11)
			throw new IOException("bad LZW code size");
		// Example: minSize 8 gives clear 256, end 257, first free code 258 and 9-bit codes.
		int clear = 1 << minSize, end = clear + 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;

		int codeSize = minSize + 1, next = clear + 2, old = -1, first = 0;
		int bits = 0, datum = 0, blockLeft = 0, count = 0;
		while (count < pixels.length) {
			// codes are packed from the lowest bit up, across sub-blocks
			while (bits < codeSize) {
				// A zero-length sub-block ends the data; pos already sits past that terminator, so
				// nothing is left to skip.
				if (blockLeft == 0 && (blockLeft = readByte()) == 0)
					return count;
				// New bytes go above the unread bits, so the next code is always the low codeSize
				// bits of datum.
				datum |= readByte() << bits;
				bits += 8;
				blockLeft--;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			// End, a code past the table, or an undefined code with no previous string stops
			// decoding; the rest of the data is skipped.
			if (code == end || code > next || (code == next && old == -1))
				break;

			int sp = 0, c = code;
			// Example: if old decodes to a b and code == next, the output is a b a.
			if (code == next) {
				// the code being defined: the old string and its own first index
				stack[sp++] = (byte) first;
				c = old;
			}
			// Prefix links yield the last index first, so the stack reverses the string; the loop
			// stops on a root code, the first index.
			while (c >= clear) {
				stack[sp++] = suffix[c];
				c = prefix[c];
			}
			first = c;
			stack[sp++] = (byte) c;
			while (sp > 0 && count < pixels.length)
				pixels[count++] = stack[--sp];

			// The new entry is old's string plus this string's first index; at 4096 entries the
			// table stays full until a clear code.
			if (old != -1 && next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				if (next >= 1 << codeSize && codeSize < 12)
					codeSize++;
			}
			old = code;
		}
		pos += blockLeft;
		skipBlocks();
		return count;
	}

	private int[] readColorTable(int sizeBits) throws IOException {
		// indices past the table stay transparent
		int[] table = new int[256];
		for (int i = 0; i < 2 << sizeBits; i++)
			table[i] = 0xFF000000 | readByte() << 16 | readByte() << 8 | readByte();
		return table;
	}

	private void skipBlocks() throws IOException {
		int size;
		while ((size = readByte()) > 0)
			pos += size;
	}

	private String readString(int length) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++)
			s.append((char) readByte());
		return s.toString();
	}

	/**
	 * Little-endian: bytes 0x40 0x01 give 320.
	 */
	private int readShort() throws IOException {
		return readByte() | readByte() << 8;
	}

	private int readByte() throws IOException {
		// Running past the data throws EOFException, which read() treats as the end of the file.
		if (pos >= data.length)
			throw new EOFException();
		return data[pos++] & 0xFF;
	}
}
