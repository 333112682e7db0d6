/*
 * Checks that GifDecoder reads a real two-frame file and a hand-built three-frame stream,
 * reporting frame count, per-frame delays and loop count. It also checks that each frame is
 * composed over the screen left by the previous frame's disposal. Each test checks the status
 * returned by read before it asks for frames or counts.
 */
package com.norbezo.jarvis.gif;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

	/**
	 * Opaque ARGB values as Bitmap.getPixel returns them, with alpha 0xFF in the top byte; a fully
	 * transparent pixel reads as 0 instead.
	 */
	private static final int RED = 0xFFFF0000, YELLOW = 0xFFFFFF00, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	@Test
	public void sampleGifGivesFramesDelaysLoopCountAndComposesTransparentFrameOverTheKeptOne() throws Exception {
		GifDecoder gif = new GifDecoder();
		try (FileInputStream in = new FileInputStream("stubs/data/www/thechive.example/wp-content/uploads/blink.gif")) {
			assertEquals(GifDecoder.STATUS_OK, gif.read(in));
		}
		assertEquals(2, gif.getFrameCount());
		assertEquals(100, gif.getDelay(0));
		assertEquals(200, gif.getDelay(1));
		// Compare with the -1 that the second test expects from its hand-built stream.
		assertEquals(0, gif.getLoopCount());
		Bitmap first = gif.getFrame(0), second = gif.getFrame(1);
		assertEquals(48, first.getHeight());
		// yellow 32x24 square at (16,12) on red
		assertEquals(RED, first.getPixel(15, 11));
		assertEquals(YELLOW, first.getPixel(16, 12));
		// (48,36) is just past the square's far corner (16+32, 12+24), so it must be red again.
		assertEquals(RED, first.getPixel(48, 36));
		// frame 0 is kept (disposal 1); frame 1's transparent pixels leave it showing
		assertEquals(RED, second.getPixel(0, 0));
		assertEquals(BLUE, second.getPixel(16, 12));
		assertEquals(RED, second.getPixel(48, 36));
	}

	@Test
	public void disposalRestoresToBackgroundOrToThePreviousFrame() {
		// 2x1 screen, colours red, green, blue, black; three 1x1 images:
		// red at x=0 (then restore to background), green at x=1 (then restore to previous), blue at x=0
		int[] bytes = {
			'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x81, 0, 0,
			0xFF, 0, 0, 0, 0xFF, 0, 0, 0, 0xFF, 0, 0, 0,
			0x21, 0xF9, 4, 2 << 2, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
			0x21, 0xF9, 4, 3 << 2, 0, 0, 0, 0, 0x2C, 1, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0,
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x54, 1, 0,
			0x3B };
		// The bytes are written as ints so values above 127 need no casts; the (byte) cast then
		// wraps them, so 0xFF is stored as -1 with the same bit pattern the decoder reads.
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		GifDecoder gif = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, gif.read(new ByteArrayInputStream(data)));
		assertEquals(3, gif.getFrameCount());
		assertEquals(-1, gif.getLoopCount());
		assertEquals(RED, gif.getFrame(0).getPixel(0, 0));
		// Nothing has been drawn at x=1 yet, so it reads as transparent 0.
		assertEquals(0, gif.getFrame(0).getPixel(1, 0));
		// Frame 0's red is gone after restore-to-background, and the background reads as
		// transparent 0 rather than a palette colour.
		assertEquals(0, gif.getFrame(1).getPixel(0, 0));
		assertEquals(GREEN, gif.getFrame(1).getPixel(1, 0));
		assertEquals(BLUE, gif.getFrame(2).getPixel(0, 0));
		// Green was drawn under restore-to-previous, so x=1 returns to frame 0's transparent state
		// before blue is drawn at x=0.
		assertEquals(0, gif.getFrame(2).getPixel(1, 0));
	}
}
