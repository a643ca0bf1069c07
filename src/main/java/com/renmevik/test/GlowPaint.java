/*
 * Renders finger-drawn glow strokes, eraser strokes, stamped brush textures, stickers and flood
 * fills onto bitmaps and pushes the result into an OpenGL texture. Two layers are kept:
 * bitmapPrePublishHolder holds committed work, and bitmapBridge is what updateTexture uploads;
 * drags redraw the committed layer plus the live path into the bridge, and touch-up commits the
 * path to the holder. setContext must precede initPaint, and SetBitmapFromUnity and then
 * drawBitmapForDrawing must run before any drawing, since they create the canvases, matrix, origin
 * image and eraser shader. Up to five bridge snapshots in a static list back Undo.
 */
package com.renmevik.test;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GlowPaint {
	private Bitmap bitmapBridge;
	private Bitmap glowSticker, srcSticker, whiteSticker, customBrush,bitmapPrePublishHolder;
	/**
	 * Static, so every instance shares one undo history; AddBitmapToList caps it at five
	 * snapshots.
	 */
	private static List<Bitmap> bitmapList = new ArrayList<Bitmap>(); 
	private Matrix matrix;
	private Canvas drawCanvas,canvasPrePublishHolder;
	private Path path;
	private Paint paint, GlowLine, BrushPaint, glowStickerPaint, whiteStickerPaint,eraserLine,whiteLine;
	private float mX, mY;
	private float defaultLineSize;
	/**
	 * Selects input handling: 0 glow stroke, 1 eraser stroke, 2 stamped custom brush, 3 flood fill
	 * on tap.
	 */
	private int drawMode = 0;
	private Context context;
	private int textureID; 
	private int radius;
	private Bitmap bitmapForDrawing,bitmapOrigin,fillMap;
	private BitmapShader originShader;
	private float brushScale = 0.75f;
	private float stickerScale = 0.7f;
	/**
	 * Pixel spacing between brush stamps in mode 2.
	 */
	private double brushDistance = 8;

	public GlowPaint()
	{
		path = new Path();	
	}
	
	public void initPaint() {		
		// Glow's width according to mobile screen
		defaultLineSize= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, context.getResources().getDisplayMetrics());
		
		GlowLine = new Paint();
		GlowLine.setAntiAlias(true);
		GlowLine.setPathEffect(new CornerPathEffect(100));
		GlowLine.setStyle(Paint.Style.STROKE);
		GlowLine.setStrokeJoin(Paint.Join.ROUND);
		GlowLine.setStrokeCap(Paint.Cap.ROUND);
		GlowLine.setStrokeWidth(defaultLineSize * 2);
		// A blur radius of 17 spreads the wide stroke into a soft halo behind the thin white core.
		GlowLine.setMaskFilter(new BlurMaskFilter(17, BlurMaskFilter.Blur.NORMAL));
				
		whiteLine = new Paint();
		whiteLine.setAntiAlias(true);
		whiteLine.setPathEffect(new CornerPathEffect(100));
		whiteLine.setStyle(Paint.Style.STROKE);
		whiteLine.setStrokeJoin(Paint.Join.ROUND);
		whiteLine.setStrokeCap(Paint.Cap.ROUND);
		whiteLine.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
		whiteLine.setStrokeWidth(defaultLineSize);
		whiteLine.setColor(Color.WHITE);
		
		eraserLine = new Paint();
		eraserLine.setAntiAlias(true);
		eraserLine.setPathEffect(new CornerPathEffect(100));
		eraserLine.setStyle(Paint.Style.STROKE);
		eraserLine.setStrokeJoin(Paint.Join.ROUND);
		eraserLine.setStrokeCap(Paint.Cap.ROUND);
		eraserLine.setStrokeWidth(33);
		eraserLine.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
		eraserLine.setColor(Color.WHITE);
		// SRC replaces pixels instead of blending; with the origin shader set in
		// drawBitmapForDrawing, erasing paints the original image back along the path.
		eraserLine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		paint = new Paint();

		glowStickerPaint = new Paint();
		glowStickerPaint.setColor(Color.GREEN);
		
		whiteStickerPaint = new Paint();
		whiteStickerPaint.setColor(Color.WHITE);
		
		bitmapList.clear();		
	}

	public void setDrawMode(int mode) {
		drawMode = mode;
	}

	public void SetBitmapFromUnity(byte[] bytesBitmap, int texID) {
		textureID = texID;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inMutable=true;
		// The same bytes are decoded twice: bitmapBridge is drawn into and uploaded, while
		// bitmapForDrawing is kept unchanged as the base image.
		bitmapBridge = BitmapFactory.decodeByteArray(bytesBitmap, 0, bytesBitmap.length,o);
		bitmapForDrawing = BitmapFactory.decodeByteArray(bytesBitmap, 0, bytesBitmap.length,o);
		drawCanvas = new Canvas(bitmapBridge);
		bitmapPrePublishHolder = Bitmap.createBitmap(bitmapBridge.getWidth(), bitmapBridge.getHeight(), Bitmap.Config.ARGB_8888);
		canvasPrePublishHolder  = new Canvas(bitmapPrePublishHolder);
		// The committed layer starts opaque black until drawBitmapForDrawing paints the base image
		// onto it.
		canvasPrePublishHolder.drawColor(Color.BLACK);
		updateTexture();
	}
	public void drawBitmapForDrawing(int x,int y,byte[] originBitmap,byte[] bytesBitmap)
	{
		
		matrix = new Matrix();		
		// Flips vertically, then offsets by (x, y); the same matrix is reused later by Fill.
		matrix.setScale(1, -1);
		matrix.postTranslate(x, y);
		canvasPrePublishHolder.drawBitmap(bitmapForDrawing, matrix, paint);
		Bitmap bitmap = BitmapFactory.decodeByteArray(originBitmap, 0, originBitmap.length);
		// bitmapOrigin is the flipped source image; touchDown reads its pixels for fill and the
		// eraser and clearDraw copy from it.
		bitmapOrigin = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		Bitmap fillBkp = BitmapFactory.decodeByteArray(bytesBitmap, 0, bytesBitmap.length);
		fillMap = Bitmap.createBitmap(fillBkp, 0, 0, fillBkp.getWidth(), fillBkp.getHeight(), matrix, true);
		originShader= new BitmapShader(bitmapOrigin, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		eraserLine.setShader(originShader);
		// The bridge is cleared, then rebuilt from the committed layer; drag and up handlers below
		// follow the same pattern.
		drawCanvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);
		drawCanvas.drawBitmap(bitmapPrePublishHolder, 0, 0, paint);
		updateTexture();
	}

	public void SetSticker(byte[] bytesSticker) {
		try {
			srcSticker = BitmapFactory.decodeByteArray(bytesSticker, 0, bytesSticker.length);
			SetupSticker();
		} catch (Exception e) {
			callToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	private void SetupSticker() {
		try {
			int[] offsetXY = new int[2];
			Paint alphaPaint = new Paint();
			alphaPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
			// extractAlpha with a blur filter yields a soft alpha-only silhouette that is tinted
			// by the paint colour when drawn.
			Bitmap alphaBitmap = srcSticker.extractAlpha(alphaPaint, offsetXY);
			glowSticker = Bitmap.createBitmap(alphaBitmap, 0, 0, alphaBitmap.getWidth(), alphaBitmap.getHeight());
			whiteSticker = Bitmap.createBitmap(srcSticker, 0, 0, srcSticker.getWidth(), srcSticker.getHeight());
		} catch (Exception e) {
			callToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	public void DrawSticker(float x, float y) {
		
		// A snapshot is taken before stamping so Undo removes this sticker.
		AddBitmapToList();		
		float degree = new Random().nextInt(360);
		stickerScale =randFloat(0.35f, 0.7f);
		
		drawCanvas.save();
		canvasPrePublishHolder.save();
		drawCanvas.rotate(degree, x, y);
		canvasPrePublishHolder.rotate(degree, x, y);
		// Rotation and a random scale between 0.35 and 0.7 pivot on the touch point, so the
		// sticker stays centred there.
		drawCanvas.scale(stickerScale, stickerScale, x, y);
		canvasPrePublishHolder.scale(stickerScale, stickerScale, x, y);
		
		// The glow silhouette is drawn first in the current glow colour, then the full-colour
		// sticker on top.
		glowStickerPaint.setColor(GlowLine.getColor());	
		
		drawCanvas.drawBitmap(glowSticker, x - glowSticker.getWidth() / 2, y - glowSticker.getHeight() / 2,glowStickerPaint);		
		canvasPrePublishHolder.drawBitmap(glowSticker, x - glowSticker.getWidth() / 2, y - glowSticker.getHeight() / 2, glowStickerPaint);		
		drawCanvas.drawBitmap(whiteSticker, x - whiteSticker.getWidth() / 2, y - whiteSticker.getHeight() / 2,whiteStickerPaint);	
		canvasPrePublishHolder.drawBitmap(whiteSticker, x - whiteSticker.getWidth() / 2, y - whiteSticker.getHeight() / 2, whiteStickerPaint);
				
		drawCanvas.restore();
		canvasPrePublishHolder.restore();
		updateTexture();
	}

	private void updateTexture() {
		// Needs a current GL context on the calling thread; the whole bridge is written at offset
		// 0,0, so it must fit inside the texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmapBridge);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}	
	
	/**
	 * Preview only: the path is drawn to the bridge, never to the committed layer, so each drag
	 * redraws it from scratch.
	 */
	private void drawDraggGlow() {		
		drawCanvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);
		drawCanvas.drawBitmap(bitmapPrePublishHolder, 0, 0, paint);
		drawCanvas.drawPath(path, GlowLine);
		drawCanvas.drawPath(path, whiteLine);
		updateTexture();
	}
	/**
	 * Commits the path to the committed layer, then copies that layer to the bridge.
	 */
	private void drawUpGlow() {
		drawCanvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);
		canvasPrePublishHolder.drawPath(path, GlowLine);
		canvasPrePublishHolder.drawPath(path, whiteLine);
		drawCanvas.drawBitmap(bitmapPrePublishHolder, 0, 0, paint);
		updateTexture();
	}
	
	private void drawDraggEraser() {		
		drawCanvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);		
		drawCanvas.drawBitmap(bitmapPrePublishHolder, 0, 0, paint);
		drawCanvas.drawPath(path, eraserLine);		
		updateTexture();
	}
	private void drawUpEraser() {
		drawCanvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);
		canvasPrePublishHolder.drawPath(path, eraserLine);
		drawCanvas.drawBitmap(bitmapPrePublishHolder, 0, 0, paint);
		updateTexture();
	}
	public void SetLineEffect(int value) {
		float[] lineStyle = new float[] { 10, 20 };
		// Resets the core width each call; only style 2 uses 13.
		whiteLine.setStrokeWidth(10);
		switch (value) {
		case 0:
			lineStyle = new float[] { 0, 0 };
			break;
		case 1:
			lineStyle = new float[] { 10, 20 };
			break;
		case 2:
			lineStyle = new float[] { 1, 20 };
			whiteLine.setStrokeWidth(13);
			break;
		}
		whiteLine.setPathEffect(new DashPathEffect(lineStyle, 0));
	}

	public void setLineWidth(float width) {
		// The glow is always twice the core width; with a 7px default and width 3, the glow is
		// 20px and the core 10px.
		GlowLine.setStrokeWidth((defaultLineSize + width) * 2);
		whiteLine.setStrokeWidth(defaultLineSize + width);	
		// Only the sign of width picks the brush scale; its size does not matter.
		if(width == 0)
			brushScale = 0.75f;
		else if(width < 0)
			brushScale = 0.55f;
		else if(width > 0)
			brushScale = 0.95f;
	}
	public void setEraseWidth(float value)
	{
		eraserLine.setStrokeWidth(value);
	}
	public void setGlowColor(float r, float g, float b, float a) {
		// Components are truncated to int, so callers pass values in 0–255.
		GlowLine.setColor(Color.argb((int) a, (int) r, (int) g, (int) b));
	}
	public void touchDown(float x, float y) {		
		// Every touch-down, whatever the mode, saves a snapshot, so each stroke, brush drag or
		// fill can be undone as one step.
		AddBitmapToList();
		if(drawMode == 1 || drawMode == 0)
		path.moveTo(x, y);
		if (drawMode == 2) {
			mX = x;
			mY = y;
		}
		if (drawMode == 3){
			try{
			// Coordinates outside the bitmap make getPixel throw, which the catch below turns into
			// a toast.
			int touchedRGB = bitmapOrigin.getPixel((int)x, (int)y);
			
            // Fill starts only when the tapped origin pixel is exactly opaque black; any other
            // colour does nothing.
            if (touchedRGB == Color.BLACK) {
            	// The new bitmap starts fully transparent, so only the pixels FloodFill writes
            	// cover the layers when drawn.
            	Bitmap fillBMP = Bitmap.createBitmap(bitmapOrigin.getWidth(), bitmapOrigin.getHeight(), Bitmap.Config.ARGB_8888);
         		 
            	// Reads regions from fillMap and writes the fill colour into the blank fillBMP,
            	// which is then drawn over both layers.
            	FloodFill f = new FloodFill(fillMap, fillBMP, Color.BLACK, GlowLine.getColor());
                f.setTolerance(180);
                f.floodFill((int) x, (int) y);
                drawCanvas.drawBitmap(fillBMP, 0, 0, paint);
                canvasPrePublishHolder.drawBitmap(fillBMP, 0, 0, paint);
                updateTexture();
            }
		}catch(Exception e)
		{
			callToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}
	}
	public void touchDragg(float x, float y) {
		if (drawMode == 0){
			path.lineTo(x, y);
			drawDraggGlow();
		}
		if (drawMode == 1){
			path.lineTo(x, y);
			drawDraggEraser();
		}
		if (drawMode == 2) {
			float allX = x - mX;
			float allY = y - mY;
			float length = (float) Math.sqrt(allX * allX + allY * allY);
			float oX = allX / length;
			float oY = allY / length;
			
			// Moves shorter than brushDistance keep mX, mY, so small steps accumulate until the
			// finger has travelled far enough.
			if (length < brushDistance) {
				return;
			}
			
			// Stamp the brush at fixed steps along the segment since the last point
			double dist = length;
			float nX = 0, nY = 0;
			// From (0,0) to (20,0) with distance 8: stamps land at x=8 and x=16, then dist is 4
			// and the loop stops; the leftover 4px is dropped because mX jumps to 20.
			while ((Math.abs(nX) <= Math.abs(allX)) && (Math.abs(nY) <= Math.abs(allY))) {
				if (dist > brushDistance) {
					nX += (brushDistance * oX);
					nY += (brushDistance * oY);					
					DrawCustomBrush(mX + nX, mY + nY);
					dist -= brushDistance;
				} else
					break;
			}
			
			mX = x;
			mY = y;
		}
	}		
	public void touchUp(float x, float y) {
		if (drawMode == 0) {
			path.lineTo(x, y);
			drawUpGlow();
			path.reset();
		}
		if (drawMode == 1) {
			path.lineTo(x, y);			
			drawUpEraser();
			path.reset();
			
		}
	}
	/**
	 * Commits without adding a final point, and skips drawing when no segment was recorded.
	 */
	public void touchUp2(){
		if (drawMode == 0) {
			if(!path.isEmpty()){
			drawUpGlow();
			}
			path.reset();
		}
		if (drawMode == 1) {
		
			if(!path.isEmpty()){
			drawUpEraser();
			}
			path.reset();
			
			}	
	}

	private void DrawCustomBrush(float curX, float curY) {		
		float degree = new Random().nextInt(360);
		// SRC_IN keeps the brush's alpha shape but replaces its colours with the glow colour.
		BrushPaint.setColorFilter(new PorterDuffColorFilter(GlowLine.getColor(), PorterDuff.Mode.SRC_IN));
		
		drawCanvas.save();
		canvasPrePublishHolder.save();
		drawCanvas.rotate(degree, curX, curY);
		canvasPrePublishHolder.rotate(degree, curX, curY);
		drawCanvas.scale(brushScale, brushScale, curX, curY);
		canvasPrePublishHolder.scale(brushScale, brushScale, curX, curY);
		
		// Offsetting by half the width centres a square brush on the point; BrushPaint and
		// customBrush exist only after SetCustomBrushTexture.
		drawCanvas.drawBitmap(customBrush, curX - radius, curY - radius, BrushPaint);
		canvasPrePublishHolder.drawBitmap(customBrush, curX - radius, curY - radius, BrushPaint);
		drawCanvas.restore();
		canvasPrePublishHolder.restore();
		
		updateTexture();
	}

	public void SetCustomBrushTexture(byte[] bytesCustomBrush) {
		try {	
			customBrush = BitmapFactory.decodeByteArray(bytesCustomBrush, 0, bytesCustomBrush.length);
			radius = customBrush.getWidth() / 2;
			BrushPaint = new Paint();
	
		} catch (Exception e) {
			callToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	public void SetSizeCustomBrush(float value) {
		// Values outside 0–1 are clamped, so scale 1 draws the brush at full size.
		brushScale = clamp(value, 0, 1);
	}
	public void Fill(byte[] bytesBitmap) {
		AddBitmapToList();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inMutable=true;
		Bitmap fillBMP = BitmapFactory.decodeByteArray(bytesBitmap, 0, bytesBitmap.length,o);
		// Uses the flip-and-offset matrix from the last drawBitmapForDrawing, so the fill bytes
		// are laid out like the base image.
		drawCanvas.drawBitmap(fillBMP, matrix, paint); 
		canvasPrePublishHolder.drawBitmap(fillBMP, matrix, paint);
		updateTexture();
	}
	
	public void clearDraw() {
		Paint paintClear = new Paint();
		// SRC overwrites every pixel with the origin image, including transparency, rather than
		// blending over the strokes.
		paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));		
		drawCanvas.drawBitmap(bitmapOrigin, 0, 0, paintClear);
		canvasPrePublishHolder.drawBitmap(bitmapOrigin, 0, 0, paintClear);
		
		bitmapList.clear();
		updateTexture();
	}
	private void AddBitmapToList() {
		// When five snapshots exist the oldest is dropped first, keeping at most five.
		if (bitmapList.size() == 5)
			bitmapList.remove(0);
		bitmapList.add(Bitmap.createBitmap(bitmapBridge, 0, 0, bitmapBridge.getWidth(), bitmapBridge.getHeight()));
	}

	public void Undo() {
		if(bitmapList.size()>0)
		{
		// The newest snapshot is drawn over both layers with normal blending, then removed.
		drawCanvas.drawBitmap(bitmapList.get(bitmapList.size()-1), 0, 0, paint);
		canvasPrePublishHolder.drawBitmap(bitmapList.get(bitmapList.size()-1), 0, 0, paint);
		updateTexture();
		bitmapList.remove(bitmapList.size()-1);
		}
			}
	public void callToast(String toast, int duration)
	{
		// A null or empty message, such as from an exception without one, shows "Null" instead.
		if(toast!=null &&!toast.equals(""))
		{
			Toast.makeText(this.context, toast, duration).show();
		}
		else
			Toast.makeText(this.context, "Null", duration).show();
	}

	public void setContext(Context context) {
		this.context = context;	
	}

	private float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public float randFloat(float min, float max) {
		// Result lies in [min, max), because nextFloat never returns 1.
		return new Random().nextFloat() * (max - min) + min;
	}

	public int addImageToGallery( final String filePath,
			ContentResolver cr) {
		// Returns whatever Image.Save returns for the file and resolver.
		return new Image().Save(filePath, cr);
	}

	
}
