/*
 * Checks which link FacebookLauncher opens for a profile id. With checkActivities on, Robolectric
 * starts an activity only if some installed app resolves the intent, so takenBy() decides whether
 * the app link or the touch web page can succeed.
 */
package com.calrolin.android.sdks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLauncherTest {
	private Activity game;

	@Before
	public void start() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(game.getApplication()).checkActivities(true);
	}

	/** An installed app that takes the link. */
	private void takenBy(String link, String packageName) {
		// Registers a ResolveInfo for a VIEW intent on exactly this link, so only that URI
		// resolves.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = packageName + ".Main";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
	}

	@Test
	public void opensTheFacebookAppWhenOneTakesTheLink() {
		takenBy("fb://profile/1029384756", "com.facebook.katana");
		FacebookLauncher.openFacebookProfile(game, "1029384756");
		assertEquals("fb://profile/1029384756", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void fallsBackToTheBrowserPage() {
		takenBy("http://touch.facebook.com/pages/x/1029384756", "org.browser");
		FacebookLauncher.openFacebookProfile(game, "1029384756");
		assertEquals("http://touch.facebook.com/pages/x/1029384756",
				shadowOf(game).getNextStartedActivity().getDataString());
	}
}
