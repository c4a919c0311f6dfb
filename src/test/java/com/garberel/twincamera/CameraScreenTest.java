/*
 * Robolectric tests drive the camera activity in landscape through Host. They seed preferences,
 * launch the activity, push JPEG preview frames through the camera shadow's preview callback, tap
 * icons at positions read from the activity's own fields, and read its private state back by
 * reflection. Frames are built from vertical colour bands, so the expected colour of each strip
 * can be checked at its centre pixel. For full-resolution shots the PictureCamera shadow keeps the
 * jpeg callback, so a test decides when the picture arrives and what it holds.
 */
package com.garberel.twincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs with the landscape qualifier. Field a holds the activity launched most recently,
 * and every helper acts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CameraScreenTest {
	/**
	 * W by H is the size of each preview frame that band builds. GREY fills every band except the
	 * selected one.
	 */
	static final int W = 480, H = 640, GREY = 0x808080;
	/**
	 * shootAll gives strip k the colour COLOURS[k-1], so it can fill at most four strips.
	 */
	static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
	CloneCamera a;

	/** The camera, whose takePicture holds the jpeg callback until the test hands it a picture. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Holds the jpeg callback from the latest accepted takePicture; a test calls
		 * onPictureTaken on it to deliver a picture.
		 */
		static Camera.PictureCallback pending;
		/**
		 * Counts only takePicture calls that did not throw. Tests set it to 0 before they count.
		 */
		static int calls;
		/**
		 * When true, the next takePicture throws and clears the flag, so only that one call fails.
		 */
		static boolean busy;

		/**
		 * Neither the shutter nor the raw callback is ever called, and the jpeg callback is stored
		 * instead of invoked. A call that throws neither stores a callback nor counts.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (busy) {
				busy = false;
				throw new RuntimeException("busy");
			}
			pending = jpeg;
			calls++;
		}
	}

	/**
	 * The defaults are written first and the caller's pairs after them, so a caller's pair
	 * replaces a default of the same name. For example, start("HIGHRESOLUTION", "true") ends with
	 * true.
	 */
	CloneCamera start(String... prefs) {
		Host.prefs("INTRODUCTION", "false", "HIGHRESOLUTION", "false");
		Host.prefs(prefs);
		return a = Host.launch(null);
	}

	/** A frame of n grey bands but band s, which has the given colour. */
	static byte[] band(int n, int s, int colour) {
		int[] colours = new int[n];
		Arrays.fill(colours, GREY);
		colours[s] = colour;
		return Host.jpeg(W, H, colours);
	}

	/**
	 * The frame goes in before the tap, because a shot tapped before any frame has arrived takes
	 * nothing (see the check that stage stays 0).
	 */
	void shoot(int n, int s, int colour) {
		Host.frame(a, band(n, s, colour));
		Host.tap(a, "shotX", "shotY");
	}

	void shootAll(int n) {
		for (int s = 0; s < n; s++)
			shoot(n, s, COLOURS[s]);
	}

	/**
	 * Stage is the activity's count of strips taken, from 0 up to the number of strips in a set.
	 */
	int stage() {
		return Host.get(a, "stage");
	}

	boolean previewing() {
		return shadowOf((Camera) Host.get(a, "camera")).isPreviewing();
	}

	/**
	 * Reads fields named like bitmap2_take or bitmap2_disp; k counts from 1.
	 */
	Bitmap strip(String kind, int k) {
		return Host.get(a, "bitmap" + k + "_" + kind);
	}

	/**
	 * Sampling the centre keeps clear of the band edges, where JPEG compression blends
	 * neighbouring colours.
	 */
	static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Each channel may differ by up to 12, because JPEG encoding shifts colours slightly. For
	 * example, a red of 250 read back for 0xff0000 still passes.
	 */
	static void assertColour(int rgb, int pixel) {
		assertEquals(Color.red(rgb), Color.red(pixel), 12);
		assertEquals(Color.green(rgb), Color.green(pixel), 12);
		assertEquals(Color.blue(rgb), Color.blue(pixel), 12);
	}

	File[] saved() {
		return ((File) Host.get(a, "folder")).listFiles();
	}

	/**
	 * No preferences are seeded here, so the introduction question is expected to appear. The
	 * picture size must equal the activity's highWidth and highHeight fields.
	 */
	@Test
	public void startOpensTheCameraAndAsksAboutTheIntroduction() {
		a = Host.launch(null);
		Camera camera = Host.get(a, "camera");
		assertNotNull(camera);
		assertTrue(previewing());
		Camera.Size size = camera.getParameters().getPictureSize();
		assertEquals(size.width, (int) Host.get(a, "highWidth"));
		assertEquals(size.height, (int) Host.get(a, "highHeight"));
		assertEquals(a.getString(R.string.p2), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.showIntro), ((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	@Test
	public void shootsEachStripFromItsPlaceInThePreviewFrame() {
		// Each value of n relaunches the activity through start, so every set begins at stage 0.
		for (int n = 2; n <= 4; n++) {
			start("NUM", String.valueOf(n));
			Host.tap(a, "shotX", "shotY");
			assertEquals("no frame yet, no strip", 0, stage());
			shootAll(n);
			assertEquals(n, stage());
			assertFalse(previewing());
			for (int k = 1; k <= n; k++) {
				// Each strip is expected to be W/n wide: with n = 3 that is 160, and it must hold
				// the colour of band k-1 of its frame.
				assertEquals(W / n, strip("take", k).getWidth());
				assertColour(COLOURS[k - 1], centre(strip("take", k)));
				assertColour(COLOURS[k - 1], centre(strip("disp", k)));
			}
		}
	}

	/**
	 * The preview frames put blue in the band being shot, while the delivered picture puts red or
	 * green there. The display strips must therefore come from the full picture, not from the
	 * preview.
	 */
	@Test
	@Config(shadows = PictureCamera.class)
	public void shootsAtFullResolution() {
		start("HIGHRESOLUTION", "true");
		PictureCamera.calls = 0;
		Host.frame(a, band(2, 0, COLOURS[2]));
		for (int s = 0; s < 2; s++) {
			Host.tap(a, "shotX", "shotY");
			// A second tap before the picture arrives must not call takePicture again, so calls is
			// s + 1 and not 2s + 2.
			Host.tap(a, "shotX", "shotY");
			assertEquals("a shot while one is pending is ignored", s + 1, PictureCamera.calls);
			Host.frame(a, band(2, s, COLOURS[2]));
			// An 800 by 600 picture in two bands: band 0 is red on the first shot and band 1 is
			// green on the second, with grey elsewhere.
			PictureCamera.pending.onPictureTaken(Host.jpeg(800, 600, s == 0 ? COLOURS[0] : GREY, s == 1 ? COLOURS[1] : GREY), null);
			assertEquals(s + 1, stage());
		}
		for (int k = 1; k <= 2; k++) {
			// 400 is half the picture's width of 800, not half the preview's width of 480.
			assertEquals(400, strip("take", k).getWidth());
			assertColour(COLOURS[k - 1], centre(strip("disp", k)));
		}
		// Strip 1 is red, so its blue channel starts near 0. maxLightUp adds 4 (see
		// adjustsTheSelectedStrip), and the display strip must be rebuilt with that step.
		int blue = Color.blue(centre(strip("disp", 1)));
		Host.tap(a, "controlX1", "controlY");
		Host.tap(a, "maxLightUpX", "maxLightUpY");
		assertEquals("rebuilt from the brightened picture", blue + 4, Color.blue(centre(strip("disp", 1))));
	}

	/**
	 * The first takePicture throws, so the test expects the open_camera_fail toast and expects the
	 * next tap to reach the camera again (calls becomes 1). A picture delivered with null data
	 * must also release the shot, so the third tap brings calls to 2.
	 */
	@Test
	@Config(shadows = PictureCamera.class)
	public void aFailedFullPictureDoesNotBlockTheNextShot() {
		start("HIGHRESOLUTION", "true");
		PictureCamera.calls = 0;
		PictureCamera.busy = true;
		Host.tap(a, "shotX", "shotY");
		assertEquals(a.getString(R.string.open_camera_fail), ShadowToast.getTextOfLatestToast());
		Host.tap(a, "shotX", "shotY");
		assertEquals("after a request that threw", 1, PictureCamera.calls);
		PictureCamera.pending.onPictureTaken(null, null);
		Host.tap(a, "shotX", "shotY");
		assertEquals("after a picture without data", 2, PictureCamera.calls);
	}

	@Test
	public void selfTimerShootsAfterTheCountdownUnlessTheStageChanges() {
		// TIMER 1 with the ticks below: after 1500 ms and 450 ms, 1950 ms in all, no strip is
		// taken yet. One more second takes it.
		start("TIMER", "1");
		Host.frame(a, band(2, 0, COLOURS[0]));
		Host.tap(a, "shotX", "shotY");
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// A tap at 1,1 during the countdown must not cut the wait short.
		Host.tapAt(a, 1, 1);
		ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
		assertEquals("not before 2 s, though a tap restarts the ticker", 0, stage());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, stage());
		Host.frame(a, band(2, 1, COLOURS[1]));
		Host.tap(a, "shotX", "shotY");
		// Redo during a countdown started at stage 1 brings stage back to 0. Twelve seconds later
		// stage is still 0, so the pending countdown must not shoot once the stage has changed.
		Host.tap(a, "redoX", "redoY");
		Host.frame(a, band(2, 0, COLOURS[0]));
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(0, stage());
	}

	/**
	 * The first strip is plain grey in band 0 of 3. Only band 0 of the live frame is compared with
	 * it, so colour in bands 1 and 2 keeps the rate at 100.
	 */
	@Test
	public void matchRateComparesTheLastStripWithTheLiveFrame() {
		start("NUM", "3");
		shoot(3, 0, GREY);
		Host.frame(a, band(3, 0, GREY));
		assertEquals(100, (int) Host.get(a, "matchRate"));
		Host.frame(a, Host.jpeg(W, H, GREY, COLOURS[1], COLOURS[2]));
		assertEquals("only where the last strip sits", 100, (int) Host.get(a, "matchRate"));
		// 0x888888 against 0x808080 differs by 8 in each channel, 24 in all, and still counts as a
		// match. 0x989898 differs by 24 in each channel, 72 in all, and gives 0.
		Host.frame(a, band(3, 0, 0x888888));
		assertEquals("a summed difference of 24 matches", 100, (int) Host.get(a, "matchRate"));
		Host.frame(a, band(3, 0, 0x989898));
		assertEquals("one of 72 does not", 0, (int) Host.get(a, "matchRate"));

		// Tapping the match-shot icon arms bMatchShot. The next frame that matches takes the
		// second strip and disarms it, so a later matching frame takes nothing more.
		Host.tap(a, "matchShotX", "matchShotY");
		assertTrue(Host.get(a, "bMatchShot"));
		Host.frame(a, band(3, 0, GREY));
		assertEquals(2, stage());
		assertFalse(Host.get(a, "bMatchShot"));
		Host.frame(a, band(3, 0, GREY));
		assertEquals(100, (int) Host.get(a, "matchRate"));
		assertEquals("disarmed after one shot", 2, stage());
	}

	@Test
	public void redoStepsBackOneStripAndResumesPreview() {
		// Starting from a complete set of two, each redo removes one strip, and the first redo
		// restarts the preview.
		start();
		shootAll(2);
		Host.tap(a, "redoX", "redoY");
		assertEquals(1, stage());
		assertTrue(previewing());
		Host.tap(a, "redoX", "redoY");
		assertEquals(0, stage());
	}

	@Test
	public void adjustsTheSelectedStrip() {
		start("NUM", "4");
		for (int s = 0; s < 4; s++)
			shoot(4, s, new int[] {0xffffff, 0x000000, GREY, GREY}[s]);
		for (int k = 1; k <= 4; k++) {
			// Tapping control icon k selects index k-1.
			Host.tap(a, "controlX" + k, "controlY");
			assertEquals(k - 1, (int) Host.get(a, "controlInd"));
			// Each brightness button is paired with the step it must add to the red channel of
			// both the take and the display strip, clamped to 0 to 255.
			for (String[] button : new String[][] {{"maxLightUp", "4"}, {"minLightUp", "1"}, {"maxLightDown", "-4"}, {"minLightDown", "-1"}}) {
				int take = Color.red(centre(strip("take", k))), disp = Color.red(centre(strip("disp", k)));
				Host.tap(a, button[0] + "X", button[0] + "Y");
				int step = Integer.parseInt(button[1]);
				assertEquals(Math.max(0, Math.min(255, take + step)), Color.red(centre(strip("take", k))));
				assertEquals(Math.max(0, Math.min(255, disp + step)), Color.red(centre(strip("disp", k))));
			}
			// The shift starts at 0: maxDown adds 4 (4), minDown adds 1 (5), minUp takes 1 (4) and
			// maxUp takes 4 (0).
			for (String[] button : new String[][] {{"maxDown", "4"}, {"minDown", "5"}, {"minUp", "4"}, {"maxUp", "0"}})  {
				Host.tap(a, button[0] + "X", button[0] + "Y");
				assertEquals(Integer.parseInt(button[1]), (int) Host.get(a, "shiftY" + k));
			}
			// Eight maxDown taps would reach 32, but the shift stops at 29. Sixteen maxUp taps
			// from there stop at -29.
			for (int i = 0; i < 8; i++)
				Host.tap(a, "maxDownX", "maxDownY");
			assertEquals(29, (int) Host.get(a, "shiftY" + k));
			for (int i = 0; i < 16; i++)
				Host.tap(a, "maxUpX", "maxUpY");
			assertEquals(-29, (int) Host.get(a, "shiftY" + k));
		}
		// A tap at 300,160 is expected to clear the selection to -1. After that, brightness and
		// shift buttons leave strip 3 as it was, including its shift of -29.
		Host.tapAt(a, 300, 160);
		assertEquals(-1, (int) Host.get(a, "controlInd"));
		int before = centre(strip("take", 3));
		Host.tap(a, "maxLightUpX", "maxLightUpY");
		Host.tap(a, "maxDownX", "maxDownY");
		assertEquals("nothing selected, nothing changes", before, centre(strip("take", 3)));
		assertEquals(-29, (int) Host.get(a, "shiftY3"));
	}

	/**
	 * Selects strip k, then taps the given button the given number of times.
	 */
	void shift(int k, String button, int taps) {
		Host.tap(a, "controlX" + k, "controlY");
		for (int i = 0; i < taps; i++)
			Host.tap(a, button + "X", button + "Y");
	}

	@Test
	public void savesOneJpegCroppedByTheShifts() throws Exception {
		start();
		shootAll(2);
		// Strip 2 moves down twice by 4, to a shift of 8. Strip 1 moves up three times by 1, to
		// -3. The expected crop is (8 + 3) × 2 = 22 photo rows.
		shift(2, "maxDown", 2);
		shift(1, "minUp", 3);
		Host.tap(a, "saveX", "saveY");
		File[] files = saved();
		assertEquals(1, files.length);
		String name = files[0].getName();
		// The file name must follow the fixed prefix-plus-ten-digits pattern, and the toast shows
		// that name followed by R.string.saved.
		assertTrue(name, name.matches("CloneCamera\\d{10}\\.jpg"));
		assertEquals(name + a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		java.awt.image.BufferedImage image = ImageIO.read(files[0]);
		assertEquals(W, image.getWidth());
		assertEquals("the band that 8 down and 3 up leave, at 2 photo rows a screen row", H - 22, image.getHeight());
		assertEquals(0, stage());
		assertTrue(previewing());

		// The first file is removed so that saved()[0] is the second save.
		files[0].delete();
		shootAll(2);
		shift(2, "maxDown", 2);
		// Strip 2 goes down to 8 and back up to 0, yet the crop is still 8 × 2 = 16 rows.
		shift(2, "maxUp", 2);
		Host.tap(a, "saveX", "saveY");
		assertEquals("moving a strip back does not shrink the crop", H - 16, ImageIO.read(saved()[0]).getHeight());
	}

	@Test
	public void deleteStartsANewSetWithoutAFile() {
		start();
		shootAll(2);
		Host.tap(a, "deleteX", "deleteY");
		assertEquals(0, stage());
		assertTrue(previewing());
		assertEquals(0, saved().length);
	}

	/**
	 * A folder holding only a non-picture gives the no_file toast and starts nothing. A file
	 * matching the picture pattern starts showPicture. With the folder gone, the no_memory_card
	 * toast appears.
	 */
	@Test
	public void openFileStartsTheViewerOnlyWithASavedPicture() throws Exception {
		start();
		File folder = Host.get(a, "folder");
		new File(folder, "notes.txt").createNewFile();
		Host.tap(a, "openFileX", "openFileY");
		assertEquals(a.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		new File(folder, "CloneCamera1218120000.jpg").createNewFile();
		Host.tap(a, "openFileX", "openFileY");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(showPicture.class.getName(), intent.getComponent().getClassName());

		// The files are deleted first, because File.delete does not remove a directory that is not
		// empty.
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
		Host.tap(a, "openFileX", "openFileY");
		assertEquals(a.getString(R.string.no_memory_card), ShadowToast.getTextOfLatestToast());
	}
}
