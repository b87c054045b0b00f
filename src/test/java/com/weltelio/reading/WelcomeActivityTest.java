package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void splashPreparesFoldersAndDictionaryThenOpensBookshelf() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("1.0", ((TextView) welcome.findViewById(R.id.versiontext)).getText().toString());
		assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(welcome.isFinishing());

		Activity shelf = StartApp.next(welcome);

		assertTrue(shelf instanceof MainActivity);
		assertTrue(welcome.isFinishing());
		File root = new File(welcome.getFilesDir(), "WelteLio");
		assertTrue(new File(root, "Reading").isDirectory());
		assertTrue(new File(root, "Tmp").isDirectory());
		for (String name : new String[] { "dict.ifo", "dict.idx", "dict.dict.dz", "dict.yaidx" }) {
			InputStream asset = welcome.getAssets().open("dict/" + name);
			assertEquals(name, asset.available(), new File(root, "Dict/" + name).length());
			asset.close();
		}
	}

	@Test
	public void storageNotMountedIsToldOnLeavingTheSplash() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		assertTrue(StartApp.next(welcome) instanceof MainActivity);
		assertEquals(welcome.getString(R.string.sdcardunavailable), ShadowToast.getTextOfLatestToast());
	}
}
