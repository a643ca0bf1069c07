/*
 * Checks Image.Save when the path names no file: opening the file fails before anything is
 * inserted, so Save returns 0 and the resolver records no insert.
 */
package com.renmevik.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	@Test
	public void aFileThatCantBeReadAddsNothing() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals(0, new Image().Save("no/such/picture.png", cr));
		assertTrue(shadowOf(cr).getInsertStatements().isEmpty());
	}
}
