/*
 * Robolectric tests of the introduction pages, the settings page, the camera options and the exit
 * dialog. Stored values are checked by reading SharedPreferences directly, and the activity is
 * relaunched to check that it reads them back. settings() seeds INTRODUCTION as false so no
 * question appears, launches with an optional Camera.Parameters hook that Host applies before
 * surfaceChanged, and opens the settings page.
 */
package com.garberel.twincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingsTest {
	CloneCamera a;

	/**
	 * Returns null for a setting never written. Keys carry the CLONECAMERA_ prefix inside that
	 * preferences file.
	 */
	static String pref(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("HEREYOUARE_CLONECAMERA", 0)
				.getString("CLONECAMERA_" + name, null);
	}

	/**
	 * The toast is looked up by resource name, so "p3" means R.string.p3. Only the latest toast is
	 * compared.
	 */
	void tapExpecting(String icon, String toast) {
		Host.tap(a, icon + "X", icon + "Y");
		assertEquals(a.getString(a.getResources().getIdentifier(toast, "string", a.getPackageName())), ShadowToast.getTextOfLatestToast());
	}

	CloneCamera settings(java.util.function.Consumer<Camera.Parameters> params) {
		Host.prefs("INTRODUCTION", "false");
		a = Host.launch(params);
		Host.tap(a, "settingX", "settingY");
		return a;
	}

	@Test
	public void introductionPagesAndTheirEnd() {
		// The positive answer starts the introduction. Two prev taps from page 1 stop at page 0,
		// and four next taps from page 0 end it. Ending stores INTRODUCTION as false and shows
		// intro_msg.
		a = Host.launch(null);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.get(a, "bIntro"));
		Host.tap(a, "nextX", "nextY");
		assertEquals(1, (int) Host.get(a, "introStage"));
		Host.tap(a, "prevX", "prevY");
		Host.tap(a, "prevX", "prevY");
		assertEquals(0, (int) Host.get(a, "introStage"));
		for (int i = 0; i < 4; i++)
			Host.tap(a, "nextX", "nextY");
		assertFalse(Host.get(a, "bIntro"));
		assertEquals("false", pref("INTRODUCTION"));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.intro_msg)));

		// showIntro on the settings page restarts the introduction at page 0, and skip ends it.
		Host.tap(a, "settingX", "settingY");
		Host.tap(a, "showIntroX", "showIntroY");
		assertTrue(Host.get(a, "bIntro"));
		assertEquals(0, (int) Host.get(a, "introStage"));
		Host.tap(a, "skipX", "skipY");
		assertFalse(Host.get(a, "bIntro"));
	}

	@Test
	public void cancellingTheIntroductionIsRemembered() {
		a = Host.launch(null);
		// Cancelling stores false, so a fresh launch reads it and skips the introduction.
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Host.get(a, "bIntro"));
		assertEquals("false", pref("INTRODUCTION"));
		assertFalse(Host.get(Host.launch(null), "bIntro"));
	}

	@Test
	public void settingsAreStoredAndReadAtTheNextStart() {
		// Sound, vibrate and transparent each toggle to off, as their toasts show. A tap at
		// 235,280 closes the page.
		Host.prefs("HIGHRESOLUTION", "false");
		settings(null);
		assertTrue(Host.get(a, "bSetting"));
		tapExpecting("p3", "p3");
		assertEquals(3, (int) Host.get(a, "shotNum"));
		tapExpecting("sound", "sound_off");
		tapExpecting("vibrate", "vibrate_off");
		tapExpecting("transparent", "transparent_off");
		Host.tapAt(a, 235, 280);
		assertFalse("a tap elsewhere closes the page", Host.get(a, "bSetting"));

		// Switching to high resolution drops the strip already taken: stage returns to 0 and
		// bitmap1_take becomes null.
		Host.frame(a, Host.jpeg(480, 640, 0xff0000));
		Host.tap(a, "shotX", "shotY");
		assertEquals(1, (int) Host.get(a, "stage"));
		Host.tap(a, "settingX", "settingY");
		tapExpecting("resolution", "resolution_high");
		assertEquals("strips taken are dropped", 0, (int) Host.get(a, "stage"));
		assertNull(Host.get(a, "bitmap1_take"));
		tapExpecting("p2", "p2");
		tapExpecting("p4", "p4");
		// Three timer taps step through sec2, sec5 and sec10 and leave index 3 stored as the
		// string "3".
		tapExpecting("timer", "sec2");
		tapExpecting("timer", "sec5");
		tapExpecting("timer", "sec10");
		assertEquals("3", pref("TIMER"));

		// A fresh launch must read every stored value back: 4 strips, timer index 3, all three
		// flags off and high resolution on.
		CloneCamera next = Host.launch(null);
		assertEquals(4, (int) Host.get(next, "shotNum"));
		assertEquals(3, (int) Host.get(next, "timerInd"));
		for (String flag : new String[] {"bSound", "bVibrate", "bTransparent"})
			assertFalse(flag, Host.get(next, flag));
		assertTrue(Host.get(next, "bHighResolution"));
	}

	@Test
	public void settingsCannotOpenOnceASetIsComplete() {
		Host.prefs("INTRODUCTION", "false", "HIGHRESOLUTION", "false");
		a = Host.launch(null);
		// No NUM is stored, so two shots complete the set, and the settings icon must then leave
		// bSetting false.
		for (int i = 0; i < 2; i++) {
			Host.frame(a, Host.jpeg(480, 640, 0xff0000));
			Host.tap(a, "shotX", "shotY");
		}
		Host.tap(a, "settingX", "settingY");
		assertFalse(Host.get(a, "bSetting"));
	}

	@Test
	public void colourFilterStepsThroughTheOfferedEffects() {
		// The hook offers only none, mono and sepia. The filter cycles through mono, sepia and
		// back to none, and each step is written to the camera's colour effect. Without the
		// offered list, the second launch answers set_filter_fail.
		settings(p -> p.set("effect-values", "none,mono,sepia"));
		Camera camera = Host.get(a, "camera");
		tapExpecting("filter", "mono");
		assertEquals("mono", camera.getParameters().getColorEffect());
		tapExpecting("filter", "sepia");
		tapExpecting("filter", "no_filter");
		assertEquals("none", camera.getParameters().getColorEffect());

		settings(null);
		tapExpecting("filter", "set_filter_fail");
	}

	@Test
	public void torchTurnsOnAndOffWhereOffered() {
		// With off and torch offered, the light icon toggles the flash mode between torch and off.
		// Without them, flash_disable is expected.
		settings(p -> shadowOf(p).setSupportedFlashModes("off", "torch"));
		Camera camera = Host.get(a, "camera");
		tapExpecting("light", "flash_on");
		assertEquals("torch", camera.getParameters().getFlashMode());
		tapExpecting("light", "flash_off");
		assertEquals("off", camera.getParameters().getFlashMode());

		settings(null);
		tapExpecting("light", "flash_disable");
	}

	@Test
	public void cameraSwitchRestartsWithTheFrontCamera() {
		// With no camera info registered, the switch answers camera_one. Two cameras are then
		// added, with facing equal to id, which is back for 0 and front for 1 in
		// Camera.CameraInfo.
		settings(null);
		tapExpecting("cameraSwitch", "camera_one");
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		// The switch stores FRONTCAMERA as true, finishes the activity and starts it again. The
		// relaunch is expected to open camera 1.
		Host.tap(a, "cameraSwitchX", "cameraSwitchY");
		assertEquals("true", pref("FRONTCAMERA"));
		assertTrue(a.isFinishing());
		assertEquals(CloneCamera.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.get(Host.launch(null), "bFrontCameraThis"));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		Host.prefs("INTRODUCTION", "false");
		a = Host.launch(null);
		// The back key asks with exitMessage. A negative answer keeps the activity, and a positive
		// answer finishes it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = Host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.exitMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
