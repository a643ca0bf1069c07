/*
 * Checks FloodFill on two pictures. A 4 x 3 grid puts pixels on both sides of the tolerance edge,
 * to show the fill spreads only through side neighbours within tolerance and leaves the source as
 * it was. A plain 400 x 400 black picture is one region from edge to edge.
 */
package com.renmevik.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloodFillTest {
	private static final int FILL = Color.GREEN;

	@Test
	public void spreadsOnlyAcrossSidesWithinTheTolerance() {
		// '#' white, '.' black, 'g' grey at the tolerance, 'x' grey just beyond it.
		Bitmap image = grid(".#..", "#g.x", "..#.");
		int[] before = pixels(image);
		Bitmap fill = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		FloodFill f = new FloodFill(image, fill, Color.BLACK, FILL);
		// The target is black, so 'g' (180) differs by exactly 180 and matches, while 'x' (181)
		// and white (255) do not.
		f.setTolerance(180);
		f.floodFill(2, 0);
		// (0,0) touches the region only by a corner; (3,2) lies behind the 'x'.
		String[] filled = { "--FF", "-FF-", "FF--" };
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++)
				assertEquals(x + "," + y, filled[y].charAt(x) == 'F' ? FILL : 0, fill.getPixel(x, y));
		assertArrayEquals(before, pixels(image));
	}

	@Test
	public void fillsARegionOfTheWholePicture() {
		Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		Bitmap fill = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		// All 160,000 pixels are black and the default tolerance is 0, so they form one region and
		// every pixel of fill must end up FILL.
		new FloodFill(image, fill, Color.BLACK, FILL).floodFill(200, 200);
		for (int p : pixels(fill))
			assertEquals(FILL, p);
	}

	private static Bitmap grid(String... rows) {
		Bitmap image = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				int v = "#gx".indexOf(rows[y].charAt(x));
				image.setPixel(x, y, v < 0 ? Color.BLACK : v == 0 ? Color.WHITE : Color.rgb(179 + v, 179 + v, 179 + v));
			}
		return image;
	}

	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}
}
