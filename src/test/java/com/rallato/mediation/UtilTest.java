/*
 * Tests Util against an HttpServer on a free loopback port. The server starts once, when the
 * static BASE is initialised, and serve points both mediation system properties at it before any
 * test calls Util. /settings answers the current settings JSON or 500 when it is null, and counts
 * each request. /apps answers three apps only for id three, and otherwise an empty list.
 * /image.png is a 60 by 30 PNG. @Before clears the six flags and the last-update time, so each
 * test starts from a settings load that asks the server.
 */
package com.rallato.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * Filled four times with the same number: with 2, it gives title T2, desc D2, urlImg I2 and
	 * urlApp A2.
	 */
	static final String APP = "{\"title\":\"T%d\",\"desc\":\"D%d\",\"urlImg\":\"I%d\",\"urlApp\":\"A%d\"}";
	/**
	 * Counts requests that reach /settings, so the throttling test can tell whether a load asked
	 * the server.
	 */
	static final AtomicInteger settingsAsked = new AtomicInteger();
	/**
	 * Volatile because the handler reads it on the server's thread while tests write it on theirs.
	 */
	static volatile String settings;
	static final String BASE = serve();

	/** The two ad servers and an image, on 127.0.0.1; settings null answers 500. */
	static String serve() {
		try {
			// Port 0 lets the system choose a free port, and the chosen port is read back from
			// getAddress.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().toString();
				byte[] body = new byte[0];
				int status = 200;
				if (path.startsWith("/settings")) {
					settingsAsked.incrementAndGet();
					if (settings == null) status = 500; else body = settings.getBytes();
				} else if (path.startsWith("/apps?id=three&")) {
					body = ("{\"apps\":[" + String.format(APP + "," + APP + "," + APP, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3) + "]}").getBytes();
				} else if (path.startsWith("/apps")) {
					body = "{\"apps\":[]}".getBytes();
				} else if (path.equals("/image.png")) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", out);
					body = out.toByteArray();
				} else status = 404;
				// A length of -1 tells HttpServer that there is no body; 500 and 404 answers send
				// an empty one.
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("mediation.config.url", base + "/settings");
			System.setProperty("mediation.apps.url", base + "/apps");
			return base;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static class Listener implements IListener {
		final CountDownLatch settingsLoaded = new CountDownLatch(1), appsLoaded = new CountDownLatch(1);
		List<App> apps;

		public void onSettingsLoaded() {
			settingsLoaded.countDown();
		}

		public void onAppsLoaded(List<App> apps) {
			this.apps = apps;
			appsLoaded.countDown();
		}
	}

	/**
	 * Writes Util's private static lastSettingsUpdate by reflection. Setting 0 puts the last
	 * update far in the past, so the next load asks the server.
	 */
	static void lastUpdate(long time) throws Exception {
		Field field = Util.class.getDeclaredField("lastSettingsUpdate");
		field.setAccessible(true);
		field.setLong(null, time);
	}

	/**
	 * Waits up to 5 s for onSettingsLoaded. Calls with null settings, where the server answers
	 * 500, still expect the callback.
	 */
	static Listener loadSettings(String json) throws Exception {
		settings = json;
		Listener listener = new Listener();
		Util.loadSettings(listener);
		assertTrue(listener.settingsLoaded.await(5, TimeUnit.SECONDS));
		return listener;
	}

	@Before
	public void reset() throws Exception {
		Util.onstart = Util.bubble = Util.push = Util.icon = Util.overlay = Util.video = false;
		lastUpdate(0);
	}

	@Test
	public void loadSettingsReadsTheFlags() throws Exception {
		loadSettings("{\"onstart\":true,\"bubble\":false,\"push\":true,\"icon\":true,\"overlay\":true,\"video\":false}");
		assertTrue(Util.onstart && Util.push && Util.icon && Util.overlay);
		assertFalse(Util.bubble || Util.video);
	}

	@Test
	public void loadSettingsKeepsPushAndIconAndAsksOnlyEveryTenMinutes() throws Exception {
		// Push and icon, once true, must stay true after a load that sends false. The other four
		// flags follow the new values.
		loadSettings("{\"onstart\":true,\"bubble\":true,\"push\":true,\"icon\":true,\"overlay\":true,\"video\":true}");
		lastUpdate(0);
		loadSettings("{\"onstart\":false,\"bubble\":false,\"push\":false,\"icon\":false,\"overlay\":false,\"video\":false}");
		assertTrue(Util.push && Util.icon);
		assertFalse(Util.onstart || Util.bubble || Util.overlay || Util.video);

		lastUpdate(0);
		loadSettings(null);
		int asked = settingsAsked.get();
		// Nine minutes after the last update the load must not reach the server. Eleven minutes
		// after, it reaches the server exactly once.
		lastUpdate(System.currentTimeMillis() - 9 * 60 * 1000);
		loadSettings(null);
		assertEquals(asked, settingsAsked.get());
		lastUpdate(System.currentTimeMillis() - 11 * 60 * 1000);
		loadSettings(null);
		assertEquals(asked + 1, settingsAsked.get());
	}

	@Test
	public void getAppsListsTheOfferWallInOrder() throws Exception {
		Listener listener = new Listener();
		Util.getApps("three", listener);
		assertTrue(listener.appsLoaded.await(5, TimeUnit.SECONDS));
		assertEquals(3, listener.apps.size());
		for (int i = 0; i < 3; i++) {
			App app = listener.apps.get(i);
			assertEquals("T" + (i + 1) + " D" + (i + 1) + " I" + (i + 1) + " A" + (i + 1),
					app.getTitle() + " " + app.getDesc() + " " + app.getUrlImg() + " " + app.getUrlApp());
		}
		Listener none = new Listener();
		Util.getApps("none", none);
		// An empty list must not call onAppsLoaded within the 1 s wait.
		assertFalse("an empty offer wall calls nobody", none.appsLoaded.await(1, TimeUnit.SECONDS));
	}

	@Test
	public void getRandomAppTakesOneOut() {
		List<App> apps = new ArrayList<App>();
		apps.add(new App());
		apps.add(new App());
		// Each call removes the returned app from the list. An empty or null list gives null.
		App app = Util.getRandomApp(apps);
		assertEquals(1, apps.size());
		assertFalse(apps.contains(app));
		Util.getRandomApp(apps);
		assertNull(Util.getRandomApp(apps));
		assertNull(Util.getRandomApp(null));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void getBitmapFromURLAndScaleBitmap() {
		Bitmap bitmap = Util.getBitmapFromURL(BASE + "/image.png");
		assertEquals(60, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		Bitmap scaled = Util.scaleBitmap(bitmap, 40, RuntimeEnvironment.getApplication());
		// The hdpi qualifier sets density 1.5, so 40 dp gives a height of 60 px. The 60 by 30
		// image keeps its 2:1 shape, giving a width of 120.
		assertEquals("40 dp at density 1.5", 60, scaled.getHeight());
		assertEquals(120, scaled.getWidth());
		// A string that is not a URL is expected to give null, not an exception.
		assertNull(Util.getBitmapFromURL("not a url"));
	}
}
