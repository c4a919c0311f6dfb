/*
 * Robolectric tests of the picture viewer over a folder on external storage that holds three
 * pictures named in the picture pattern, plus one other .jpg file. shown() finds which file the
 * WebView displays by searching its last loaded HTML for that file's path. When no path matches,
 * it returns the whole page, so a failing assertion prints it.
 */
package com.garberel.twincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowPictureTest {
	File folder;
	File[] pictures;
	showPicture viewer;

	/**
	 * pictures lists the files in the order the viewer is expected to show them. The file
	 * notes.jpg is expected never to appear, and RESIND is stored as "0".
	 */
	@Before
	public void savePictures() throws Exception {
		folder = new File(Environment.getExternalStorageDirectory(), "CloneCamera");
		folder.mkdirs();
		pictures = new File[] {new File(folder, "CloneCamera1218120003.jpg"), new File(folder, "CloneCamera1218120002.jpg"),
				new File(folder, "CloneCamera1218120001.jpg")};
		for (File file : pictures)
			file.createNewFile();
		new File(folder, "notes.jpg").createNewFile();
		Host.prefs("RESIND", "0");
	}

	showPicture open() {
		return viewer = Robolectric.buildActivity(showPicture.class).setup().get();
	}

	String shown() {
		String page = shadowOf((WebView) viewer.findViewById(R.id.webView_main)).getLastLoadDataWithBaseURL().data;
		for (File file : folder.listFiles())
			if (page.contains("file://" + file.getAbsolutePath() + "\""))
				return file.getName();
		return page;
	}

	void click(int id) {
		viewer.findViewById(id).performClick();
	}

	@Test
	public void browsesNewestFirstAndWrapsRound() {
		// Next moves from the first picture to the second. Two prev taps from there wrap round to
		// the last picture, and next from the last wraps to the first. Seek bar progress 2 shows
		// the third picture.
		open();
		assertEquals(pictures[0].getName(), shown());
		click(R.id.imageButton_next);
		assertEquals(pictures[1].getName(), shown());
		click(R.id.imageButton_previous);
		click(R.id.imageButton_previous);
		assertEquals(pictures[2].getName(), shown());
		click(R.id.imageButton_next);
		assertEquals(pictures[0].getName(), shown());
		((SeekBar) viewer.findViewById(R.id.seekBar_picture)).setProgress(2);
		assertEquals(pictures[2].getName(), shown());
	}

	@Test
	public void closesWithNoPicture() {
		// Only notes.jpg remains, so the viewer is expected to finish at once.
		for (File file : pictures)
			file.delete();
		assertTrue(open().isFinishing());
	}

	@Test
	public void deletesTheShownPictureAfterConfirmation() {
		// A negative answer keeps the shown picture. A positive answer deletes it, and the viewer
		// then shows the one after it.
		open();
		click(R.id.imageButton_next);
		click(R.id.imageButton_deleteFile);
		TextView message = Host.answer(DialogInterface.BUTTON_NEGATIVE).findViewById(android.R.id.message);
		assertEquals(viewer.getString(R.string.deleteConfirm), message.getText());
		assertTrue(pictures[1].exists());
		click(R.id.imageButton_deleteFile);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(pictures[1].exists());
		assertEquals(pictures[2].getName(), shown());
	}

	@Test
	public void sharesTheShownPictureAndGoesBack() {
		// Share starts a chooser that wraps ACTION_SEND with type image/jpeg and the shown file's
		// URI as the stream. Back finishes the viewer.
		open();
		click(R.id.imageButton_next);
		click(R.id.imageButton_shareFile);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(pictures[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		click(R.id.imageButton_back);
		assertTrue(viewer.isFinishing());
	}
}
