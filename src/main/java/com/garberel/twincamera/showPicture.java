/*
 * Full-screen viewer that pages one at a time through the images saved in the CloneCamera folder,
 * showing each in a WebView. onCreate reads the preferences, which also sets up the folder, then
 * binds the views, and getData lists the folder into fileName and sizes the seek bar. The seek
 * bar's progress is the current position. The previous and next buttons only move that progress,
 * and the seek bar's listener copies it into fileInd and calls loadPicture. Deleting a file lists
 * the folder again and reloads. Each button first gives feedback through playSound.
 */
package com.garberel.twincamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.Arrays;

public class showPicture extends Activity {
	
	private WebView webView_main;
	private String htmlStr;
	private SeekBar seekBar_picture;
	private ImageButton imageButton_previous, imageButton_next, imageButton_delete,
						imageButton_share, imageButton_back;
	/**
	 * At most one player is held at a time: each playSound call releases the previous one, and
	 * onDestroy releases the last.
	 */
	private MediaPlayer mpSound = null;
	/**
	 * Raw folder listing, directories and other file names included.
	 */
	private File[] filesData = null;
	private File folder = null;	
	/**
	 * Absolute paths of the matching files in reverse sorted order; only the first fileNum slots
	 * are filled, the rest stay null.
	 */
	private String[] fileName;
	/**
	 * fileInd indexes fileName and always mirrors the seek bar progress; fileNum counts the filled
	 * slots of fileName.
	 */
	private int fileInd = 0, fileNum;
	private Vibrator vibrator;
	
	// Settings
	private boolean bVibrate, bSound;
	
	// Preferences
	private final static String PREF = "HEREYOUARE_CLONECAMERA";
	private final static String PREF_FILEDIR = "CLONECAMERA_FILEDIR";
	private final static String PREF_SOUND = "CLONECAMERA_SOUND";
	private final static String PREF_VIBRATE = "CLONECAMERA_VIBRATE";
	/**
	 * The start index is stored as a string and parsed with Integer.parseInt.
	 */
	private final static String PREF_RESIND = "CLONECAMERA_RESIND";
	/**
	 * Vibration length in milliseconds.
	 */
	private final static int VIBRATE_TIME = 50;	
	
	private AdView adView; 
	
	/**
	 * Uses the external storage root when it exists, otherwise a path relative to the working
	 * directory, and creates the folder if it is missing.
	 */
	private void createFolder (){
		if (Environment.getExternalStorageDirectory().exists ()){
			folder = new File (Environment.getExternalStorageDirectory(), "CloneCamera");
			if (!folder.exists ())
				folder.mkdirs ();
		}else{
			folder = new File ("CloneCamera");
			if (!folder.exists ())
				folder.mkdirs ();
		}
	}
	
	/**
	 * Must run after setContentView, because findViewById searches the current content view; it
	 * also adds a banner ad to AdLayout and requests its first ad.
	 */
	private void findView (){
		webView_main = findViewById(R.id.webView_main);
		seekBar_picture = findViewById(R.id.seekBar_picture);
		imageButton_previous = findViewById(R.id.imageButton_previous);
		imageButton_next = findViewById(R.id.imageButton_next);
		imageButton_delete = findViewById(R.id.imageButton_deleteFile);
		imageButton_share = findViewById(R.id.imageButton_shareFile);
		imageButton_back = findViewById(R.id.imageButton_back);
		
		// Create an ad.
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    
	    // Add the AdView to the view hierarchy.
	    LinearLayout layoutAd = findViewById(R.id.AdLayout);
	    layoutAd.addView(adView);
	
	    // Initiate a generic request to load it with an ad.
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);		    
	}
	
	/**
	 * Lists the folder again on every call, so it can refresh after a delete, and clamps fileInd
	 * into the new range.
	 */
	private void getData (){
		filesData = folder.listFiles();
		fileNum = 0;
		
		if (filesData != null){
			fileName = new String [filesData.length];
			
			// Sort files
			Arrays.sort (filesData);
			
			// Collect picture files, newest name first
			File file;
			// Walking the sorted array from the end yields reverse order, e.g. CloneCamera_3,
			// CloneCamera_2, CloneCamera_1.
			for (int i=filesData.length-1; i>=0; i--){
				file = filesData [i];
				// Keeps only plain files whose name starts with CloneCamera.
				if (!file.isDirectory () && file.getName().startsWith("CloneCamera")){
					fileName [fileNum] = file.getAbsolutePath();
					fileNum++;
				}
			}
		}
		
		// finish only schedules the activity to close; the rest of this method still runs.
		if (fileNum == 0 || filesData.length==0)
			finish ();
		
		// Clamp example: a stored index of 7 with 3 files becomes 2; deleting the last of 3 files
		// at index 2 leaves 2 files and index 1.
		if (fileInd >= fileNum-1)
			fileInd = fileNum-1;
		if (fileInd < 0)
			fileInd = 0;

		// SeekBar set
		seekBar_picture.setMax(fileNum-1);
		seekBar_picture.setProgress(fileInd);
	}
	
	/**
	 * Values are stored as strings: sound and vibration default to on when missing, and the index
	 * defaults to 0.
	 */
	private void getPref (){
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREF, MODE_PRIVATE);
		String sTemp;
		
		sTemp = sharedPreferences.getString(PREF_RESIND, "");
		if ("".equals(sTemp))
			fileInd = 0;
		else
			fileInd = Integer.parseInt(sTemp);
		
		sTemp = sharedPreferences.getString(PREF_SOUND, "true");
		if (sTemp.equals("true"))
			bSound = true;
		else
			bSound = false;
		
		sTemp = sharedPreferences.getString(PREF_VIBRATE, "true");
		if (sTemp.equals("true"))
			bVibrate = true;
		else
			bVibrate = false;
		
		// Sets folder here so that getData, which runs later in onCreate, has a folder to list.
		createFolder ();
	}
	
	/**
	 * Wraps the current path in a minimal HTML page with an img at full height and loads it with
	 * an empty base URL.
	 */
	private void loadPicture (){
		if (fileName != null && fileName.length > 0){
			htmlStr  = "<html><center>";
			htmlStr += "<img height=\"100%\" ";
			htmlStr += " src=\"file://" + fileName [fileInd] + "\"/>";
			htmlStr += "</html>";
			// Load source local picture
			webView_main.loadDataWithBaseURL("", htmlStr, "text/html", "UTF-8", "");
			// Zoom
			webView_main.getSettings().setBuiltInZoomControls(true);
			// Starts at the lowest scale, which together with the wide viewport shows the image
			// zoomed out; the built-in controls allow zooming in.
			webView_main.setInitialScale(1);
			// Transparent background, no padding
			webView_main.setBackgroundColor(Color.TRANSPARENT);
			webView_main.setPadding(0,0,0,0);
			webView_main.getSettings().setUseWideViewPort(true);
		}
	}
	
	/**
	 * Vibration and sound are independent settings; code 1 is a click, 2 and 3 pick other clips,
	 * and any other value plays the camera click.
	 */
	private void playSound (int i){
		if (bVibrate){
			vibrator.vibrate(VIBRATE_TIME);
		}
	
		if (bSound){
			// Stops and frees the previous clip so repeated taps never leave several players
			// alive.
			if (mpSound != null){
				mpSound.stop ();
				mpSound.release ();
				mpSound = null;
			}
			
			switch (i){
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
				break;
			default:
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
				break;
			}
			
			// MediaPlayer.create returns null when it cannot create the player, so start is
			// skipped in that case.
			if (mpSound != null)
				mpSound.start ();
		}
	}
	
	/**
	 * Order matters: getPref sets folder before getData, the window features are requested before
	 * setContentView, and findView binds the seek bar before getData writes to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Get setting !
		getPref ();
		
		vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showpicture);
		
		findView ();
		getData ();
		
		// Event handler
		seekBar_picture.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The single place where the shown picture changes from navigation.
				fileInd = progress;
				loadPicture ();
			}
		});
		
		imageButton_previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound (1);
				// Adding fileNum-1 before the modulo wraps backwards without going negative: with
				// 5 files, progress 0 becomes (0+4)%5 = 4.
				seekBar_picture.setProgress((seekBar_picture.getProgress ()+fileNum-1)%fileNum);
			}
		});
		
		imageButton_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound (1);
				// Wraps forward: with 5 files, progress 4 becomes (4+1)%5 = 0.
				seekBar_picture.setProgress((seekBar_picture.getProgress ()+1)%fileNum);
			}
		});
		
		imageButton_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound (1);
				//Confirm
				AlertDialog.Builder alert = new AlertDialog.Builder(showPicture.this);
	            alert.setMessage(getString (R.string.deleteConfirm));
	            alert.setPositiveButton(getString (R.string.ok),
	            		new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int whichButton) {
	                        	// Refuses to delete when the index falls outside the path array.
	                        	if (fileName==null || fileInd>=fileName.length) {
	        	    				Toast.makeText(getApplicationContext(), getString (R.string.error_file), Toast.LENGTH_SHORT).show();
	        	    			}else{
	        	    				try {
	        	    					// Delete file !
	        	    					new File (fileName [fileInd]).delete();
	
	        	    					//  Refresh
	        	    					getData ();
	        	    			    	// Needed when the clamped index equals the old progress,
	        	    			    	// because the seek bar then reports no change and its
	        	    			    	// listener does not reload.
	        	    			    	loadPicture ();
	        	    				} catch (Exception e) {
	        	    					Toast.makeText(getApplicationContext(), getString (R.string.error_file), Toast.LENGTH_SHORT).show();
	        	    				}
	        	    			}
	                        }
	                    });
	            alert.setNegativeButton(getString (R.string.cancel),
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int whichButton) {
	
	                            }
	                    });
	            alert.show();			
			}
		});
		
		imageButton_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound (1);
				Intent intent = new Intent(Intent.ACTION_SEND);  

                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));  

                // Shares the current file as a stream through the system chooser, typed as JPEG.
                intent.putExtra(Intent.EXTRA_STREAM,   

                    Uri.fromFile(new File(fileName [fileInd])));  

                intent.setType("image/jpeg");  

                startActivity(Intent.createChooser(intent,  

                    getString (R.string.share_choose)));			
			}
		});
		
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(1);
				// Plays the click and then closes the viewer.
				finish ();				
			}
		});
		
		// The listener was attached after getData had set the progress, so the first picture has
		// to be loaded by hand.
		loadPicture ();
	}
	
	@Override
    public void onDestroy() {
      // Frees the last sound player and the ad view before the activity goes away.
      if (mpSound != null) {
        mpSound.release ();
        mpSound = null;
      }
      adView.destroy();
      super.onDestroy();
    }
}
