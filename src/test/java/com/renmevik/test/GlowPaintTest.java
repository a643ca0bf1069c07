/*
 * Drives GlowPaint through its public calls and judges each job only by what was last uploaded
 * under texture id 3. start rebuilds that state before every test. stroke draws a horizontal line
 * from x = 10 to 90, and assertWhite and assertRed accept ranges of channel values rather than
 * exact colours.
 */
package com.renmevik.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;

import gpu.GpuTexture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job through GlowPaint as the game joins it, on a 100 x 100 picture: black with a white
 * square outline from 30 to 70, a white dot at (2, 2), so that the flip can be seen, and a dark
 * grey dot at (45, 45) inside the square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlowPaintTest {
	private static final int TEXTURE = 3;
	private final Application app = RuntimeEnvironment.getApplication();
	private GlowPaint glowPaint;
	private byte[] picture;

	@Before
	public void start() {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(Color.BLACK);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		white.setStyle(Paint.Style.STROKE);
		white.setStrokeWidth(2);
		canvas.drawRect(30, 30, 70, 70, white);
		b.setPixel(2, 2, Color.WHITE);
		// After the flip this dark grey dot sits at (45, 54), which is where the flood fill test
		// touches.
		b.setPixel(45, 45, Color.DKGRAY);
		picture = png(b);
		glowPaint = new GlowPaint();
		glowPaint.setContext(app);
		glowPaint.initPaint();
		glowPaint.SetBitmapFromUnity(picture, TEXTURE);
		glowPaint.drawBitmapForDrawing(0, 100, picture, picture);
		// Every test starts with a red glow at full alpha, which assertRed looks for.
		glowPaint.setGlowColor(255, 0, 0, 255);
	}

	@Test
	public void startUploadsThePictureAndPlacingFlipsIt() {
		// A second GlowPaint on id 9 shows the upload itself is unflipped, with the white dot
		// still at (2, 2). Texture 3, after start's drawBitmapForDrawing, has the dot at row 97,
		// that is 99 - 2.
		GlowPaint fresh = new GlowPaint();
		fresh.setContext(app);
		fresh.initPaint();
		fresh.SetBitmapFromUnity(picture, 9);
		assertEquals(Color.WHITE, GpuTexture.get(9).getPixel(2, 2));
		assertEquals(Color.WHITE, pixel(2, 97));
		assertEquals(Color.BLACK, pixel(2, 2));
	}

	@Test
	public void glowStrokeHasTheColourAndAWhiteCore() {
		glowPaint.setLineWidth(4);
		stroke(10);
		// With width 4, the line itself is white, while 7 pixels off it only red glow shows.
		assertWhite(pixel(50, 10));
		assertRed(pixel(50, 17));
	}

	@Test
	public void dashedLineEffectLeavesGapsInTheCore() {
		glowPaint.SetLineEffect(1);
		// With the dashed effect, x = 15 on the line still shows core, but x = 30 falls in a gap
		// where only glow shows.
		stroke(85);
		assertWhite(pixel(15, 85));
		assertRed(pixel(30, 85));
	}

	@Test
	public void eraserBringsTheOriginalBack() {
		stroke(10);
		glowPaint.setDrawMode(1);
		glowPaint.setEraseWidth(30);
		stroke(10);
		int p = pixel(50, 10);
		// The pixel under the erased stroke must be back to the picture's black, within 8 on red
		// and green.
		assertTrue(Integer.toHexString(p), Color.alpha(p) == 255 && Color.red(p) < 8 && Color.green(p) < 8);
	}

	@Test
	public void touchUp2CommitsTheStrokeAndStartsAnew() {
		glowPaint.touchDown(10, 10);
		glowPaint.touchDragg(90, 10);
		glowPaint.touchUp2();
		glowPaint.touchDown(10, 90);
		// A line from the committed end (90, 10) to the new start (10, 90) would cross (50, 50),
		// so black there shows the two strokes were not joined.
		glowPaint.touchUp(90, 90);
		assertWhite(pixel(50, 10));
		assertEquals(Color.BLACK, pixel(50, 50));
	}

	@Test
	public void brushIsStampedInTheGlowColourAtEachStep() {
		Bitmap brush = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		brush.eraseColor(Color.WHITE);
		glowPaint.SetCustomBrushTexture(png(brush));
		glowPaint.SetSizeCustomBrush(1);
		glowPaint.setDrawMode(2);
		glowPaint.setGlowColor(0, 0, 255, 255);
		// GpuTexture stores a fresh copy on each upload, so before stays a fixed snapshot for
		// sameAs.
		Bitmap before = texture();
		glowPaint.touchDown(10, 10);
		glowPaint.touchDragg(14, 10);
		assertTrue("a drag shorter than a step stamps nothing", before.sameAs(texture()));
		glowPaint.touchDragg(50, 10);
		// The white brush lands in the glow colour, blue, between the start and the drag end, yet
		// (50, 10) itself stays black.
		assertEquals(Color.BLUE, pixel(18, 10));
		assertEquals(Color.BLUE, pixel(42, 10));
		assertEquals(Color.BLACK, pixel(50, 10));
	}

	@Test
	public void floodFillFillsTheTouchedRegionOnly() {
		glowPaint.setDrawMode(3);
		glowPaint.setGlowColor(0, 255, 0, 255);
		glowPaint.touchDown(45, 54);
		assertEquals("a touch off black fills nothing", Color.BLACK, pixel(50, 50));
		// (55, 45) lies inside the square, so the fill covers its black inside, stops at the white
		// outline at x = 30 and never reaches the black outside.
		glowPaint.touchDown(55, 45);
		assertEquals(Color.GREEN, pixel(50, 50));
		assertWhite(pixel(30, 50));
		assertEquals(Color.BLACK, pixel(10, 10));
		glowPaint.touchDown(150, 50);
		assertEquals("x must be < bitmap.width()", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stickerIsDrawnWithAHaloInTheGlowColour() {
		// Three bytes that are no image give exactly one toast.
		glowPaint.SetSticker(new byte[] { 1, 2, 3 });
		assertEquals(1, ShadowToast.shownToastCount());
		Bitmap sticker = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		sticker.eraseColor(Color.YELLOW);
		glowPaint.SetSticker(png(sticker));
		glowPaint.setGlowColor(0, 0, 255, 255);
		glowPaint.DrawSticker(50, 50);
		assertEquals(Color.YELLOW, pixel(50, 50));
		boolean halo = false;
		// The halo is found if any pixel from the centre to the right edge of row 50 is clearly
		// blue with little red or green.
		for (int x = 50; x < 100; x++) {
			int p = pixel(x, 50);
			halo |= Color.blue(p) > 30 && Color.red(p) < 16 && Color.green(p) < 16;
		}
		assertTrue(halo);
	}

	@Test
	public void fillOverlayIsDrawnFlipped() {
		Bitmap overlay = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
		overlay.eraseColor(Color.RED);
		glowPaint.Fill(png(overlay));
		// The overlay is only 10 rows tall, so red near the bottom (y = 95) and black near the top
		// (y = 5) show it was drawn flipped.
		assertEquals(Color.RED, pixel(50, 95));
		assertEquals(Color.BLACK, pixel(50, 5));
	}

	@Test
	public void clearDrawGivesTheOriginalBackAndEmptiesTheHistory() {
		Bitmap original = texture();
		stroke(10);
		stroke(30);
		glowPaint.clearDraw();
		assertTrue(original.sameAs(texture()));
		stroke(50);
		// Two Undo calls after one new stroke still give the original, so clearDraw left no
		// earlier strokes to go back to.
		glowPaint.Undo();
		glowPaint.Undo();
		assertTrue(original.sameAs(texture()));
	}

	@Test
	public void undoTakesBackTheLastChangesUpToFive() {
		List<Bitmap> frames = new ArrayList<>();
		for (int y = 8; y < 100; y += 14) {
			stroke(y);
			frames.add(texture());
		}
		glowPaint.Undo();
		assertTrue(frames.get(frames.size() - 2).sameAs(texture()));
		for (int i = 0; i < 6; i++)
			glowPaint.Undo();
		// y = 8, 22, ..., 92 makes seven frames, numbered 0 to 6. One Undo reached frame 5. Of the
		// six more, four reach frame 1, five steps back in all, and the last two change nothing.
		assertTrue(frames.get(frames.size() - 6).sameAs(texture()));
	}

	@Test
	public void galleryGetsTheFilesBytes() throws Exception {
		File file = File.createTempFile("painted", ".png");
		Files.write(file.toPath(), picture);
		ContentResolver cr = app.getContentResolver();
		assertEquals(1, glowPaint.addImageToGallery(file.getPath(), cr));
		// The insert must carry the temp file's name, and image/png as its type from the .png
		// suffix.
		ContentValues values = shadowOf(cr).getInsertStatements().get(0).getContentValues();
		assertEquals(file.getName(), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
		// The entry is read back at id 1, and its bytes must equal the file's.
		try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))) {
			assertArrayEquals(picture, in.readAllBytes());
		}
	}

	private static void assertWhite(int p) {
		assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200);
	}

	private static void assertRed(int p) {
		// Red above 40 with green and blue under 16 counts as glow, however faint.
		assertTrue(Integer.toHexString(p), Color.red(p) > 40 && Color.green(p) < 16 && Color.blue(p) < 16);
	}

	private Bitmap texture() {
		return GpuTexture.get(TEXTURE);
	}

	private void stroke(int y) {
		glowPaint.touchDown(10, y);
		glowPaint.touchDragg(50, y);
		glowPaint.touchUp(90, y);
	}

	private int pixel(int x, int y) {
		return texture().getPixel(x, y);
	}

	private static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
