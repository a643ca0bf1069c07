/*
 * Stand-in for the GPU, a device that is not rebuilt here: Robolectric shadows of the two GL calls
 * that GlowPaint makes. Each texture id keeps a copy of the last bitmap uploaded while it was
 * bound, which is what the game would show. Nothing more of GL. Registered for every Robolectric
 * run in robolectric.properties.
 */
package gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

public final class GpuTexture {
	private static final Map<Integer, Bitmap> textures = new HashMap<>();
	private static int bound;

	/** The last bitmap uploaded to the texture, or null. */
	public static Bitmap get(int textureId) {
		return textures.get(textureId);
	}

	@Implements(GLES20.class)
	public static class ShadowGLES20 {
		@Implementation
		protected static void glBindTexture(int target, int texture) {
			bound = texture;
		}
	}

	@Implements(GLUtils.class)
	public static class ShadowGLUtils {
		@Implementation
		protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap) {
			// Unlike GL, this ignores level and offsets, replacing the whole texture.
			textures.put(bound, bitmap.copy(Bitmap.Config.ARGB_8888, false));
		}
	}
}
