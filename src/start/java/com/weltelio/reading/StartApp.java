package com.weltelio.reading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ReadingServer;

/**
 * Starts the app under Robolectric, its host here, on a device with external storage mounted,
 * with the server stand-in running: the launcher WelcomeActivity, its splash, then the
 * bookshelf, whose screen goes to target/bookshelf.png. With -Dbook=CODE it then taps that
 * book's cover and writes the opened chapter to target/chapter.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReadingServer server = new ReadingServer(new File("stubs/server/books"),
				new File("target/feedback.txt"));
		server.start();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			Activity shelf = next(welcome);
			screenshot(shelf, "target/bookshelf.png");

			String book = System.getProperty("book");
			if (book != null) {
				shelf.findViewById(R.id.LinearLayoutBooks).findViewWithTag(book).performClick();
				Activity chapter = next(shelf);
				ViewGroup text = (ViewGroup) chapter.findViewById(R.id.LinearLayout01);
				for (int i = 0; i < 100 && !(text.getChildAt(0) instanceof TextView); i++)
					idle();
				screenshot(chapter, "target/chapter.png");
			}
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper until the screen has started another, then brings that one up. */
	static Activity next(Activity from) throws Exception {
		Intent intent = null;
		for (int i = 0; i < 200 && intent == null; i++) {
			idle();
			intent = shadowOf(from).getNextStartedActivity();
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets worker threads run a little, then runs what they posted to the main looper. */
	static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				endAnimations(((ViewGroup) view).getChildAt(i));
	}

	static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		// The first draw starts the screen's layout animation; a drawing outside a frame never
		// advances it, so it is taken to its end before the picture.
		root.draw(new Canvas(bitmap));
		endAnimations(root);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + new File(path).getAbsolutePath());
	}
}
