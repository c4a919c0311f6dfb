/*
 * Walks the library's calls in order. It loads settings, waits for onSettingsLoaded, prints the
 * six Util flags, asks for apps, takes one at random, then fetches and scales its image. The two
 * server URLs are set only when the system properties are empty, so values passed on the command
 * line win.
 */
package com.rallato.mediation;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a caller uses the library, against the ad server stand-in (stubs/adserver/serve.sh) on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		if (System.getProperty("mediation.config.url") == null)
			System.setProperty("mediation.config.url", "http://127.0.0.1:8000/config/settings.php");
		if (System.getProperty("mediation.apps.url") == null)
			System.setProperty("mediation.apps.url", "http://127.0.0.1:8000/offerWallApi.aspx");
		// Each latch is released by its listener callback. The one-element array carries the list
		// out of the anonymous class, whose captured locals must be effectively final.
		final CountDownLatch settings = new CountDownLatch(1), loaded = new CountDownLatch(1);
		final List<?>[] result = new List<?>[1];
		IListener listener = new IListener() {
			public void onSettingsLoaded() {
				settings.countDown();
			}
			public void onAppsLoaded(List<App> apps) {
				result[0] = apps;
				loaded.countDown();
			}
		};
		Util.loadSettings(listener);
		// The wait result is ignored, so the flags print even if no settings arrived within 10
		// seconds.
		settings.await(10, TimeUnit.SECONDS);
		System.out.println("Settings: onstart=" + Util.onstart + " bubble=" + Util.bubble + " push=" + Util.push
				+ " icon=" + Util.icon + " overlay=" + Util.overlay + " video=" + Util.video);
		Util.getApps("example", listener);
		// A timeout ends the run with a message instead of a failure.
		if (!loaded.await(10, TimeUnit.SECONDS)) {
			System.out.println("No apps came back: is the stand-in running?");
			return;
		}
		@SuppressWarnings("unchecked")
		List<App> apps = (List<App>) result[0];
		System.out.println(apps.size() + " apps");
		// getRandomApp removes the app it returns, so the count printed after it is one smaller.
		App app = Util.getRandomApp(apps);
		System.out.println("Random app: " + app.getTitle() + " - " + app.getDesc() + " (" + app.getUrlApp() + "), "
				+ apps.size() + " left");
		Bitmap image = Util.getBitmapFromURL(app.getUrlImg());
		// 50 is the target height in dp; UtilTest shows the width kept in proportion.
		Bitmap scaled = Util.scaleBitmap(image, 50, RuntimeEnvironment.getApplication());
		System.out.println("Image " + image.getWidth() + "x" + image.getHeight() + ", scaled to "
				+ scaled.getWidth() + "x" + scaled.getHeight());
	}
}
