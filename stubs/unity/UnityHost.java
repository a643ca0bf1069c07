/*
 * Stand-in for the Unity game that loads the plug-in: it plays the C# script's part, creating
 * GlowPaint and calling its public methods by name, one line of the calls file (-Dcalls=FILE) each.
 * After each line it prints the line, what the method returned and any new toast, and writes the
 * texture that SetBitmapFromUnity named as a PNG numbered after the line into -Dout (target/unity).
 * Its name keeps it out of surefire's default test patterns: run it with -Dtest=UnityHost.
 */
package unity;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;

import com.renmevik.test.GlowPaint;

import gpu.GpuTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHost {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File out = new File(System.getProperty("out", "target/unity"));
		out.mkdirs();
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
		GlowPaint glowPaint = new GlowPaint();
		int textureId = 0;
		for (int number = 1; number <= lines.size(); number++) {
			String line = lines.get(number - 1);
			String[] words = line.trim().split("\\s+");
			Method method = null;
			// Methods are matched by name only, and the last one found wins; Unity's
			// AndroidJavaObject.Call also matches argument types.
			for (Method m : GlowPaint.class.getMethods())
				if (m.getName().equals(words[0]) && m.getDeclaringClass() == GlowPaint.class)
					method = m;
			if (method == null)
				throw new IllegalArgumentException("line " + number + " names no method of GlowPaint: " + line);
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0, w = 1; i < types.length; i++) {
				if (types[i] == Context.class)
					args[i] = app;
				else if (types[i] == ContentResolver.class)
					args[i] = app.getContentResolver();
				else if (types[i] == int.class)
					args[i] = Integer.parseInt(words[w++]);
				else if (types[i] == float.class)
					args[i] = Float.parseFloat(words[w++]);
				else if (types[i] == byte[].class)
					args[i] = Files.readAllBytes(Paths.get(words[w++]));
				else
					args[i] = words[w++];
			}
			int toasts = ShadowToast.shownToastCount();
			Object result = method.invoke(glowPaint, args);
			if (method.getName().equals("SetBitmapFromUnity"))
				textureId = (Integer) args[1];
			System.out.println(number + ": " + line + (result == null ? "" : " -> " + result)
					+ (ShadowToast.shownToastCount() > toasts ? " toast: " + ShadowToast.getTextOfLatestToast() : ""));
			Bitmap texture = GpuTexture.get(textureId);
			if (texture != null)
				try (OutputStream png = new FileOutputStream(new File(out, String.format("%02d.png", number)))) {
					texture.compress(Bitmap.CompressFormat.PNG, 100, png);
				}
		}
	}
}
