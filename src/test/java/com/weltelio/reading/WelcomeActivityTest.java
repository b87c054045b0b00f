/*
 * Tests the splash screen. With storage mounted it creates the WelteLio folders under the app's
 * files folder, copies the bundled dictionary files and opens the bookshelf. It moves an older
 * WelteLio folder from external storage into the app and records that move in SETTING_PREFS. With
 * storage removed it still opens the shelf but shows a toast.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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
		// The back key is consumed on the splash and does not finish it.
		assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(welcome.isFinishing());

		// The splash only finishes once the bookshelf has started.
		Activity shelf = AppDriver.next(welcome);

		assertTrue(shelf instanceof MainActivity);
		assertTrue(welcome.isFinishing());
		File root = new File(welcome.getFilesDir(), "WelteLio");
		assertTrue(new File(root, "Reading").isDirectory());
		assertTrue(new File(root, "Tmp").isDirectory());
		for (String name : new String[] { "dict.ifo", "dict.idx", "dict.dict.dz", "dict.yaidx" }) {
			InputStream asset = welcome.getAssets().open("dict/" + name);
			// available() on an asset gives its full size here, so each copied file must match it
			// byte for byte in length.
			assertEquals(name, asset.available(), new File(root, "Dict/" + name).length());
			asset.close();
		}
	}

	@Test
	public void oldFolderOnExternalStorageIsMovedIntoTheAppOnce() throws Exception {
		// Builds the older layout on external storage with a real JPEG cover, so the moved book
		// has content to show.
		File old = new File(Environment.getExternalStorageDirectory(), "WelteLio");
		File book = new File(old, "Reading/b2000");
		book.mkdirs();
		Bitmap cover = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(book, "cover.jpg"));
		cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		MainActivity shelf = AppDriver.bookshelf();

		assertTrue(new File(shelf.getFilesDir(), "WelteLio/Reading/b2000/cover.jpg").isFile());
		// The old folder is gone after the move, and UpgradeNewRootFolder is set to 1.
		assertFalse(old.exists());
		assertEquals(1, shelf.getSharedPreferences("SETTING_PREFS", 0).getInt("UpgradeNewRootFolder", 0));
		// The moved book appears on the shelf as a view tagged with its folder name.
		assertTrue(shelf.findViewById(R.id.LinearLayoutBooks).findViewWithTag("b2000") != null);
	}

	@Test
	public void storageNotMountedIsToldOnLeavingTheSplash() throws Exception {
		// With storage removed the shelf still opens, and the sdcardunavailable toast tells the
		// user.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		assertTrue(AppDriver.next(welcome) instanceof MainActivity);
		assertEquals(welcome.getString(R.string.sdcardunavailable), ShadowToast.getTextOfLatestToast());
	}
}
