package com.garberel.twincamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/** Does what Android and the camera do for CloneCamera on a device; shared by the start and the tests. */
class Host {
	/** Stores settings as CloneCamera does, in pairs of name (without CLONECAMERA_) and value. */
	static void prefs(String... pairs) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("HEREYOUARE_CLONECAMERA", 0).edit();
		for (int i = 0; i < pairs.length; i += 2)
			editor.putString("CLONECAMERA_" + pairs[i], pairs[i + 1]);
		editor.commit();
	}

	/** Starts CloneCamera and creates its preview surface; params sets up the camera before the surface changes. */
	static CloneCamera launch(Consumer<Camera.Parameters> params) {
		ShadowCamera.clearCameraInfo();
		CloneCamera activity = Robolectric.buildActivity(CloneCamera.class).setup().get();
		createSurface(activity, params);
		return activity;
	}

	static void createSurface(CloneCamera activity, Consumer<Camera.Parameters> params) {
		SurfaceView view = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = get(activity, "camera");
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewFormat(ImageFormat.JPEG);
			if (params != null) params.accept(parameters);
		}
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
	}

	/** A JPEG frame, each part in its own colour: rgbs[k] fills the k-th of rgbs.length vertical bands. */
	static byte[] jpeg(int width, int height, int... rgbs) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int k = 0; k < rgbs.length; k++) {
			g.setColor(new Color(rgbs[k]));
			g.fillRect(k * width / rgbs.length, 0, width / rgbs.length + 1, height);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	static void frame(CloneCamera activity, byte[] jpeg) {
		Camera camera = get(activity, "camera");
		shadowOf(camera).invokePreviewCallback(jpeg);
	}

	static View demoView(CloneCamera activity) {
		return ((LinearLayout) activity.findViewById(R.id.DrawLayout)).getChildAt(0);
	}

	/** Taps DemoView at the middle of the icon whose corner is at the fields xName and yName. */
	static void tap(CloneCamera activity, String xName, String yName) {
		int half = (Integer) get(activity, "iconWidth") / 2;
		tapAt(activity, (Integer) get(activity, xName) + half, (Integer) get(activity, yName) + half);
	}

	static void tapAt(CloneCamera activity, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		demoView(activity).dispatchTouchEvent(event);
		ShadowLooper.idleMainLooper();
	}

	/** Presses a button of the latest dialog and returns the dialog. */
	static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
