package com.renmevik.test;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Reads the connected region around a point from image and writes newColor into fillBitmap over
 * exactly that region. A pixel belongs to the region when its red, green and blue each differ from
 * targetColor's by no more than the tolerance. image is left as it was.
 */
public class FloodFill {
	/**
	 * fillBitmap must be at least as large as image, or getPixels and setPixels on it throw.
	 */
	private Bitmap image, fillBitmap;
	private int targetColor, newColor;
	private int tolerance = 0;

	public FloodFill(Bitmap image, Bitmap fillBitmap, int targetColor, int newColor) {
		this.image = image;
		this.fillBitmap = fillBitmap;
		this.targetColor = targetColor;
		this.newColor = newColor;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * Spreads up, down, left and right from (x, y) with a stack of pixel indexes instead of
	 * recursion, so a region as large as the whole picture fills.
	 */
	public void floodFill(int x, int y) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] filled = new int[width * height];
		fillBitmap.getPixels(filled, 0, width, 0, 0, width, height);
		boolean[] seen = new boolean[width * height];
		// seen is set before every push, so each index enters the stack at most once and width *
		// height slots always suffice.
		int[] stack = new int[width * height];
		int size = 0;
		seen[y * width + x] = true;
		stack[size++] = y * width + x;
		while (size > 0) {
			int i = stack[--size];
			// A pixel that doesn't match is left as it was and not spread from; a start pixel that
			// doesn't match fills nothing.
			if (!matches(pixels[i]))
				continue;
			filled[i] = newColor;
			// With width 4, i = 6 gives (2, 1).
			int px = i % width, py = i / width;
			if (px > 0 && !seen[i - 1]) { seen[i - 1] = true; stack[size++] = i - 1; }
			if (px < width - 1 && !seen[i + 1]) { seen[i + 1] = true; stack[size++] = i + 1; }
			if (py > 0 && !seen[i - width]) { seen[i - width] = true; stack[size++] = i - width; }
			if (py < height - 1 && !seen[i + width]) { seen[i + width] = true; stack[size++] = i + width; }
		}
		fillBitmap.setPixels(filled, 0, width, 0, 0, width, height);
	}

	private boolean matches(int color) {
		return Math.abs(Color.red(color) - Color.red(targetColor)) <= tolerance
				&& Math.abs(Color.green(color) - Color.green(targetColor)) <= tolerance
				&& Math.abs(Color.blue(color) - Color.blue(targetColor)) <= tolerance;
	}
}
