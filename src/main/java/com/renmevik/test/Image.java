package com.renmevik.test;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Adds an image file to the device's gallery through MediaStore.
 */
public class Image {
	/**
	 * Returns 1 once a new MediaStore.Images entry, named after the file and holding its bytes,
	 * is added; 0 when the file can't be read or the entry can't be written.
	 */
	public int Save(String filePath, ContentResolver cr) {
		File file = new File(filePath);
		// A missing or unreadable file fails here, before any MediaStore entry is inserted.
		try (InputStream in = new FileInputStream(file)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			// The type comes from the name's extension: painted.png gives image/png.
			values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = cr.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				// read returns -1 at end of file, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			return 1;
		} catch (IOException e) {
			return 0;
		}
	}
}
