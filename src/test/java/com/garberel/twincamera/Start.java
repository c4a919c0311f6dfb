/*
 * Launches the camera activity as a landscape device would, with no seeded preferences, and feeds
 * it three two-band preview frames. It then prints whether the preview runs, the picture size, the
 * latest dialog's message or "none", the latest toast, and strips taken out of shotNum. Nothing is
 * asserted, so it fails only if a call throws.
 */
package com.garberel.twincamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts CloneCamera as a landscape device would and prints what the screen offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {
	@Test
	public void start() {
		CloneCamera activity = Host.launch(null);
		for (int i = 0; i < 3; i++)
			Host.frame(activity, Host.jpeg(640, 480, 0x3366cc, 0xcc6633));
		Camera camera = Host.get(activity, "camera");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Camera preview running: " + shadowOf(camera).isPreviewing());
		System.out.println("Picture size: " + camera.getParameters().getPictureSize().width + "x"
				+ camera.getParameters().getPictureSize().height);
		System.out.println("Dialog: " + (dialog == null ? "none"
				: ((TextView) dialog.findViewById(android.R.id.message)).getText()));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Strips taken: " + Host.get(activity, "stage") + " of " + Host.get(activity, "shotNum"));
	}
}
