/*
 * After Util's logout, each of seven screens, built by Robolectric with create only, must start
 * WelcomeActivity and finish itself. That means each screen makes the redirect by the end of
 * onCreate.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionGuardTest {

	@Test
	@SuppressWarnings("unchecked")
	public void everyScreenOpenedAfterLogoutGoesBackToTheSplash() {
		Util.getInstance().logout();
		// The raw Class array is why the unchecked warning is suppressed.
		for (Class<? extends Activity> screen : new Class[] { MainActivity.class,
				ChapterActivity.class, TocBmActivity.class, ScbActivity.class,
				SettingActivity.class, FeedbackActivity.class, NetbooksActivity.class }) {
			Activity activity = Robolectric.buildActivity(screen).create().get();

			Intent started = shadowOf(activity).getNextStartedActivity();
			// The screen's name is the assertion message, so a failure names the screen that
			// didn't redirect.
			assertEquals(screen.getName(), WelcomeActivity.class.getName(),
					started.getComponent().getClassName());
			assertTrue(screen.getName(), activity.isFinishing());
		}
	}
}
