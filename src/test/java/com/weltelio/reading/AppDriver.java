package com.weltelio.reading;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app the way a user does, from the launcher on. */
final class AppDriver {

	/** Launches the app on a device with storage mounted and follows the splash to the shelf. */
	static MainActivity bookshelf() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return (MainActivity) next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
	}

	/** Puts a downloaded book into WelteLio/Reading: a cover, then each file's name and text. */
	static File downloadedBook(String code, String... files) throws Exception {
		File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "WelteLio/Reading/" + code);
		book.mkdirs();
		FileOutputStream cover = new FileOutputStream(new File(book, "cover.jpg"));
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 90, cover);
		cover.close();
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(book, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
		return book;
	}

	/** Brings up the screen that the given one has started. */
	static Activity next(Activity from) throws Exception {
		return StartApp.next(from);
	}

	/** Taps a book's cover on the shelf and waits until its chapter shows. */
	static ChapterActivity openBook(MainActivity shelf, String code) throws Exception {
		shelf.findViewById(R.id.LinearLayoutBooks).findViewWithTag(code).performClick();
		ChapterActivity chapter = (ChapterActivity) next(shelf);
		waitForText(chapter);
		return chapter;
	}

	/** Waits until the chapter's loading view has given way to its paragraphs. */
	static void waitForText(final ChapterActivity chapter) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return paragraphs(chapter).getChildAt(0) instanceof TextView;
			}
		});
	}

	static ViewGroup paragraphs(Activity chapter) {
		return (ViewGroup) chapter.findViewById(R.id.LinearLayout01);
	}

	static TextView paragraph(Activity chapter, int block) {
		return (TextView) paragraphs(chapter).getChildAt(block);
	}

	/** Runs the main looper, letting worker threads go on, until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			StartApp.idle();
		assertTrue("condition not reached", condition.call());
	}

	/** Waits until a worker thread's result has shown the given toast. */
	static void waitForToast(Activity activity, int resId) throws Exception {
		final String expected = activity.getString(resId);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Takes every network down, so that Util.isNetworkAvailable finds none. */
	static void goOffline(Context context) {
		for (NetworkInfo info : context.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnResult(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}
}
