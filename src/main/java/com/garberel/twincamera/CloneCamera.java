/*
 * Runs a full-screen camera screen that builds one picture from two to four vertical strips, each
 * shot at a separate moment from its own column of the frame. Preview frames, or a full-resolution
 * picture, land in bitmap_take; cutStrip slices the next column from it and advances stage, and
 * DemoView draws the frozen strips, the frame around the next strip and every button from shared
 * fields. Taps on DemoView change those fields by hit-testing icon rectangles that calParameter
 * lays out once. After the last strip, each strip can be shifted vertically or brightened before
 * all strips are composed into one JPEG. MyTimer ticks every 900 ms to blink markers and run the
 * self-timer, Preview opens, sizes and releases the camera, and settings persist as strings in one
 * SharedPreferences file.
 */
package com.garberel.twincamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CloneCamera extends Activity{
	/**
	 * Largest width*height, in pixels, that surfaceChanged accepts for a picture or preview size:
	 * 2048x1536 (3,145,728) passes, while 2592x1944 (5,038,848) is skipped.
	 */
	private static final int MAX_PIC_SIZE = 4000000;
	/**
	 * Vertical strip shift in display pixels: each strip's offset stays within -29..29, and one
	 * tap on an arrow moves it by 4 (double arrow) or 1 (single arrow).
	 */
	private static final int SHIFT_MAX = 29, MAX_SHIFT_INTERVAL = 4, MIN_SHIFT_INTERVAL = 1;
	/**
	 * Amount added to or taken from each RGB channel per tap by calLight: 4 for the double arrows,
	 * 1 for the single ones.
	 */
	private static final int MAX_LIGHT_INTERVAL = 4, MIN_LIGHT_INTERVAL = 1;
	/**
	 * Tick period of MyTimer in milliseconds; each tick flips bShow, so blinking markers change
	 * state about every 0.9 s and complete one on-off cycle in 1.8 s.
	 */
	private static final int TICK_INTERVAL = 900;
	/**
	 * Alpha 128 of 255, about half opacity, used for the action icons and for the most recent
	 * strip while transparency is on.
	 */
	private static final int DISP_ALPHA = 128;
	/**
	 * On the settings page the chosen strip count icon is drawn at 255 and the other two at 128.
	 */
	private static final int BUTTON_ALPHA = 128, BUTTON_SELECT_ALPHA = 255;
	/**
	 * Thickness in pixels of each of the four bars that frame a strip, and their alpha;
	 * SELECT_COLOR carries the same alpha.
	 */
	private static final int SELECT_HEIGHT = 10, SELECT_ALPHA = 100;
	private static final int SELECT_COLOR = Color.argb(SELECT_ALPHA, 102, 0, 0);
	private static final int VIBRATE_TIME = 50;
	private static final int MATCH_RATE_COLOR = Color.argb(210, 0, 0, 255);
	/**
	 * Sampling step in display pixels for checkMatchRate's grid; the extra left-edge column is
	 * sampled every 16/4 = 4 rows.
	 */
	private static final int MATCH_INTERVAL = 16;
	/**
	 * A sample counts as matching when the summed absolute R, G and B differences are below 44:
	 * differences of 10, 15 and 18 (sum 43) match, 10, 15 and 19 (sum 44) do not.
	 */
	private static final int MATCH_RATE_THRESHOLD = 44;
	/**
	 * Name of the preferences file; every setting below is stored under its key as a string,
	 * booleans as true/false text and numbers through String.valueOf.
	 */
	private static final String PREF = "HEREYOUARE_CLONECAMERA";
	private static final String PREF_NUM = "CLONECAMERA_NUM";
	private static final String PREF_TIMER = "CLONECAMERA_TIMER";
	private static final String PREF_SOUND = "CLONECAMERA_SOUND";
	private static final String PREF_VIBRATE = "CLONECAMERA_VIBRATE";
	private static final String PREF_TRANSPARENT = "CLONECAMERA_TRANSPARENT";
	private static final String PREF_FRONTCAMERA = "CLONECAMERA_FRONTCAMERA";
	private static final String PREF_MATCHRATE = "CLONECAMERA_MATCHRATE";
	private static final String PREF_HIGHRESOLUTION = "CLONECAMERA_HIGHRESOLUTION";
	private static final String PREF_RESIND = "CLONECAMERA_RESIND";
	private static final String PREF_INTRODUCTION = "CLONECAMERA_INTRODUCTION";
	/**
	 * Banner height in dp; calParameter converts it to pixels and keeps the intro pages and their
	 * buttons above it.
	 */
	private static final int ADVIEW_HEIGHT = 50;
	private LinearLayout layoutDemo = null;
	private MediaPlayer mpSound = null;
	private FrameLayout frameLayout;
	/**
	 * Full-resolution strips, one per column, cut from bitmap_take by cutStrip; brightness changes
	 * go into them, and the save handler draws them into the output file and then recycles them.
	 */
	private Bitmap bitmap1_take, bitmap2_take, bitmap3_take, bitmap4_take;
	/**
	 * On-screen strips sized width_disp/shotNum by height_disp, drawn by DemoView and used as the
	 * reference in checkMatchRate.
	 */
	private Bitmap bitmap1_disp, bitmap2_disp, bitmap3_disp, bitmap4_disp;
	/**
	 * bitmap_take is the latest decoded preview frame or captured picture at camera resolution;
	 * bitmap_disp is that frame scaled to the preview layout. Both are recycled and replaced as
	 * new frames arrive.
	 */
	private Bitmap bitmap_disp = null, bitmap_take = null;
	/**
	 * Size of the preview layout (disp) and of bitmap_take (take); the ratio of their heights
	 * converts on-screen strip shifts to picture pixels when saving.
	 */
	private int height_disp, width_disp, height_take, width_take; 
	/**
	 * Number of strips already taken, from 0 to shotNum; it decides which strip preview frames
	 * refresh, which strip DemoView frames, and whether the editing controls are active.
	 */
	private int stage = 0; 
	/**
	 * Last result of checkMatchRate as a whole percentage 0..100, shown on screen and compared
	 * with 90 for the automatic shot.
	 */
	private int matchRate = 0;
	/**
	 * bSetting shows the settings page, bShow is the blink phase flipped on every tick, bLight
	 * tracks the torch, and bFrontCameraThis is the camera choice read at start, used to mirror
	 * frames.
	 */
	private boolean bSetting = false, bShow = true, bLight = false, bFrontCamera = false, bFrontCameraThis = false;
	/**
	 * bMatchShot arms one automatic shot for when the match rate rises above 90; it can only be
	 * switched on while bMatchRate is on.
	 */
	private boolean bMatchRate = false, bMatchShot = false;
	private boolean bIntro = false;
	/**
	 * Self-timer state: timerCount is the milliseconds left, 0 when idle, and timerEnd is the
	 * elapsedRealtime deadline; the shot button sets both and MyTimer counts down.
	 */
	private int timerCount = 0;
	private long timerEnd;
	
	/**
	 * Screen size, banner height and the rectangles of the intro page's skip, prev and next
	 * buttons, all set by calParameter.
	 */
	private int screenWidth, screenHeight, adview_height, skipX, skipY, skipW, skipH, prevX, prevY, prevW, prevH, nextX, nextY, nextW, nextH;
	private int shotNum, shotX, shotY, deleteX, deleteY, saveX, saveY, redoX, redoY;
	/**
	 * Vertical offset in display pixels of each strip in the composite, changed by calShift and
	 * reset by calControlPos.
	 */
	private int shiftY1, shiftY2, shiftY3, shiftY4;
	/**
	 * Top-left corners of the four shift arrows shown while a strip is selected; calLightPos sets
	 * them together with the brightness arrows below.
	 */
	private int minUpX, minUpY, maxUpX, maxUpY, minDownX, minDownY, maxDownX, maxDownY; 
	private int minLightUpX, minLightUpY, maxLightUpX, maxLightUpY, minLightDownX, minLightDownY, maxLightDownX, maxLightDownY;
	private int vibrateX, vibrateY, soundX, soundY, transparentX, transparentY, timerX, timerY;
	private int filterX, filterY, cameraSwitchX, cameraSwitchY, lightX, lightY;
	private int p2X, p2Y, p3X, p3Y, p4X, p4Y, iconWidth, iconHeight;
	/**
	 * Top-left corners of the per-strip select handles, one per strip column, all on the same row.
	 */
	private int controlX1, controlX2, controlX3, controlX4, controlY;
	/**
	 * Selected strip for shifting and brightness, 0..3, or -1 when none is selected.
	 */
	private int controlInd;
	/**
	 * timerInd 0..3 means no timer, 2 s, 5 s and 10 s; filterInd 0..8 indexes the color effects
	 * setFilter cycles through, with 0 meaning none.
	 */
	private int timerInd, filterInd;
	/**
	 * Largest and smallest value any strip shift has reached since calControlPos; the save handler
	 * trims the output height by their difference.
	 */
	private int shiftMax, shiftMin;
	private int resolutionX, resolutionY, openFileX, openFileY;
	private int matchRateX, matchRateY, matchRateStrX, matchRateStrY, matchRateStrSize, matchShotX, matchShotY;
	private int settingX, settingY;
	private int digX, digY;
	/**
	 * introStage is the intro page shown, 0..3; pressing next past page 3 ends the intro.
	 */
	private int introX, introY, introStage;
	private int showIntroX, showIntroY;
	
	private boolean bSound, bVibrate, bTransparent;
	private Vibrator vibrator;
	
	private Bitmap bitmapVibrateOn, bitmapVibrateOff, bitmapSoundOn, bitmapSoundOff, bitmapTransparentOn, bitmapTransparentOff;
	private Bitmap bitmapBack, bitmapRedo, bitmapSetting;
	private Bitmap bitmapShot, bitmapDelete, bitmapSave;
	private Bitmap bitmapControl;
	private Bitmap bitmapMaxLightUp, bitmapMinLightUp, bitmapMinLightDown, bitmapMaxLightDown;
	private Bitmap bitmapMaxDown, bitmapMinDown, bitmapMaxUp, bitmapMinUp;
	private Bitmap bitmapCameraSwitch, bitmapLightOn, bitmapLightOff, bitmapOpenFile, bitmapLow, bitmapHigh;
	private Bitmap bitmapMatchRateOn, bitmapMatchRateOff, bitmapMatchShotOn, bitmapMatchShotOff, bitmapShowIntro;
	private Bitmap bitmapDig1, bitmapDig2, bitmapDig3, bitmapDig4, bitmapDig5, bitmapDig6, bitmapDig7, bitmapDig8, bitmapDig9, bitmapDig10;
	private Bitmap bitmapNoFilter, bitmapAqua, bitmapBlackBoard, bitmapMono, bitmapNegative, bitmapPosterize, bitmapSepia, bitmapSolarize, bitmapWhiteBoard;
	private Bitmap bitmapNoTimer, bitmapSec2, bitmapSec5, bitmapSec10, bitmapP2, bitmapP3, bitmapP4;
	
	/**
	 * Ticker that drives the blink phase and the self-timer; it is cancelled and restarted around
	 * taps and lifecycle changes.
	 */
	private MyTimer mt;
	private Camera camera = null;
	/**
	 * Working copy of the camera parameters, edited by surfaceChanged, setFilter and the torch
	 * toggle before each setParameters call.
	 */
	private Parameters cameraParameters = null;
	/**
	 * Color effect names the camera reports, cached for setFilter and refreshed in surfaceChanged.
	 */
	private List<String> supportColorEffects = null;
	
	/**
	 * Receives full-resolution pictures from takePicture and passes them on to cutStrip.
	 */
	private Camera.PictureCallback pic_callback;
	private int highWidth, highHeight;
	/**
	 * True from takePicture until the picture arrives; it blocks a second capture and makes
	 * preview frames be dropped meanwhile.
	 */
	private boolean bShotCheck = false;
	private boolean bHighResolution = false;
	
	private AdView adView;
	private DemoView demoView;
	private Preview preview;
	
	/**
	 * Folder that saved pictures go into and that the open-file button lists; set by createFolder.
	 */
	private File folder = null;
	
	/**
	 * Places one select handle an eighth of an icon in from the left of each strip's column, and
	 * clears every shift, the shift bounds and the selection. It runs when the last strip is
	 * taken, so each new set of strips starts unshifted. Example: icon 102, width_disp 1200 and
	 * shotNum 3 give handles at x 12, 412 and 812.
	 */
	private void calControlPos() {
		controlX1 = iconWidth/8;
		controlX2 = iconWidth/8+width_disp/shotNum;
		controlX3 = iconWidth/8+width_disp/shotNum*2;
		controlX4 = iconWidth/8+width_disp/shotNum*3;
		controlY = iconHeight/8;
		
		shiftY1 = shiftY2 = shiftY3 = shiftY4 = 0;
		shiftMax = shiftMin = 0;
		controlInd = -1;
	}

	/**
	 * Adds intensity to the red, green and blue of every pixel in place, clamping each channel to
	 * 0..255, and Color.rgb writes alpha 255. Example with intensity -4: (250, 3, 100) becomes
	 * (246, 0, 96). The bitmap is read and written whole through one int array of width*height
	 * entries.
	 */
	private void calLight(Bitmap bmp_disp, int intensity) {
		int[] oriPixels = new int[bmp_disp.getWidth() *  bmp_disp.getHeight()];
		bmp_disp.getPixels(oriPixels, 0, bmp_disp.getWidth(), 0, 0, bmp_disp.getWidth(), bmp_disp.getHeight());
		int pixelInd = 0;
		for(int j=0; j<bmp_disp.getHeight(); j++)
			for(int i=0; i<bmp_disp.getWidth(); i++) {
				int r = Color.red(oriPixels[pixelInd]);
				r += intensity;
				if(r>255) r=255;
				else if(r<0) r=0;
				int g = Color.green(oriPixels[pixelInd]); 
				g += intensity;
				if(g>255) g=255;
				else if(g<0) g=0;
				int b = Color.blue(oriPixels[pixelInd]); 
				b += intensity;
				if(b>255) b=255;
				else if(b<0) b=0;
				oriPixels[pixelInd++] = Color.rgb(r, g, b);
			}
		bmp_disp.setPixels(oriPixels, 0, bmp_disp.getWidth(), 0, 0, bmp_disp.getWidth(), bmp_disp.getHeight());
	}

	/**
	 * Lays out the eight adjustment arrows in two columns on the left: brightness arrows half an
	 * icon from the edge, shift arrows two icons from it. Rows are 1.5, 2.5, 3.5 and 4.5 icons
	 * down, so with 102-pixel icons they sit at y 153, 255, 357 and 459.
	 */
	private void calLightPos(int controlInd) {
			maxLightUpY = maxUpY = iconHeight*3/2;
			minLightUpY =  minUpY = iconHeight*5/2;
			minLightDownY =  minDownY = iconHeight*7/2;
			maxLightDownY =  maxDownY = iconHeight*9/2;
			minLightDownX = maxLightDownX = minLightUpX = maxLightUpX = iconWidth/2;
			minDownX = maxDownX = minUpX = maxUpX = iconWidth*2;
	}

	/**
	 * Derives every on-screen position from the display size and loads and scales every icon to
	 * one square size, so it must run before DemoView draws or any tap is hit-tested. Example: a
	 * 1280x720 screen gives 102-pixel icons and settings columns starting at 1280*k/7 minus 51.
	 */
	private void calParameter() {
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Converts the 50 dp banner height to pixels with the display density; at density 2.0 it
		// is 100.
		adview_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ADVIEW_HEIGHT,
		        getResources().getDisplayMetrics()); 
		
		introX = introY = 0;
		// Intro buttons sit in the bottom row of a 9x9 grid laid over the area above the banner,
		// in its three rightmost columns. Example: 720 pixels high with a 100-pixel banner gives y
		// = 8*620/9 = 551 and a button height of 68.
		nextY = prevY = skipY = 8*(screenHeight-adview_height)/9;
		skipX = 6*screenWidth/9;
		prevX = 7*screenWidth/9;
		nextX = 8*screenWidth/9;
		nextW = prevW = skipW = screenWidth/9;
		nextH = prevH = skipH = (screenHeight-adview_height)/9;
		
		// Icons are square and a seventh of the screen height, so seven fit from top to bottom.
		iconWidth = screenHeight/7;
		iconHeight = iconWidth; 
		
		// Settings page columns are centered on screenWidth*k/7 for k 1..6; each column holds one
		// top-row and one bottom-row item, so pairs share an x and differ only in y.
		p2X = soundX = screenWidth/7-iconWidth/2;
		p3X = vibrateX = 2*screenWidth/7-iconWidth/2;
		p4X = transparentX = 3*screenWidth/7-iconWidth/2;
		filterX = timerX  = 4*screenWidth/7-iconWidth/2;
		cameraSwitchX = lightX = 5*screenWidth/7-iconWidth/2;
		resolutionX = showIntroX = 6*screenWidth/7-iconWidth/2;
		
		// Top row of the settings page, with its top edge 1.5 icons down.
		timerY = cameraSwitchY = resolutionY = p4Y = p3Y = p2Y = 3*iconHeight/2;
		// Bottom row of the settings page, 3.5 icons above the screen bottom.
		filterY = lightY = vibrateY = transparentY = soundY = showIntroY = screenHeight-7*iconHeight/2;
		
		// Match rate and match shot buttons sit half an icon from the left edge, at 3 icons down
		// and 2 icons above the bottom.
		matchRateX = matchShotX = iconWidth/2;
		matchRateY = 3*iconHeight;
		matchShotY = screenHeight-2*iconHeight;
			
		// Shot, open file, save and delete share the column 1.5 icons from the right edge; the
		// settings/back button sits a quarter icon inside it at the top, and the countdown digit
		// one icon above the shot button.
		shotX = openFileX = saveX = deleteX = screenWidth-3*iconWidth/2;
		shotY = 3*iconHeight;
		deleteY = iconHeight;
		openFileY = screenHeight-3*iconHeight/2;
		saveY = screenHeight-2*iconHeight;
		settingX = shotX+iconWidth/4;
		settingY = iconHeight/4;
		digX = shotX; digY = shotY-iconHeight;
		
		// The match percentage text is drawn one icon high, with its baseline 1.5 icons down.
		matchRateStrX = iconWidth/2;
		matchRateStrY = 3*iconHeight/2;
		matchRateStrSize = iconHeight;
		
		// ARGB_8888 keeps each icon's transparency, so icons can be drawn over the preview with
		// partial alpha.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapDelete = BitmapFactory.decodeResource(getResources(), R.drawable.delete, options); 
		bitmapDelete = Bitmap.createScaledBitmap(bitmapDelete, iconWidth, iconHeight, true);
		bitmapSave = BitmapFactory.decodeResource(getResources(), R.drawable.save, options); 
		bitmapSave = Bitmap.createScaledBitmap(bitmapSave, iconWidth, iconHeight, true);
		bitmapRedo = BitmapFactory.decodeResource(getResources(), R.drawable.redo, options); 
		bitmapRedo = Bitmap.createScaledBitmap(bitmapRedo, iconWidth, iconHeight, true);
		bitmapShot = BitmapFactory.decodeResource(getResources(), R.drawable.icon, options); 
		bitmapShot = Bitmap.createScaledBitmap(bitmapShot, iconWidth, iconHeight, true);
		bitmapSetting = BitmapFactory.decodeResource(getResources(), R.drawable.setting, options); 
		bitmapSetting = Bitmap.createScaledBitmap(bitmapSetting, iconWidth, iconHeight, true);
		bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.back, options); 
		bitmapBack = Bitmap.createScaledBitmap(bitmapBack, iconWidth, iconHeight, true);
		bitmapVibrateOn = BitmapFactory.decodeResource(getResources(), R.drawable.shock_on, options); 
		bitmapVibrateOn = Bitmap.createScaledBitmap(bitmapVibrateOn, iconWidth, iconHeight, true);
		bitmapVibrateOff = BitmapFactory.decodeResource(getResources(), R.drawable.shock_off, options); 
		bitmapVibrateOff = Bitmap.createScaledBitmap(bitmapVibrateOff, iconWidth, iconHeight, true);
		bitmapSoundOn = BitmapFactory.decodeResource(getResources(), R.drawable.sound_on, options); 
		bitmapSoundOn = Bitmap.createScaledBitmap(bitmapSoundOn, iconWidth, iconHeight, true);
		bitmapSoundOff = BitmapFactory.decodeResource(getResources(), R.drawable.sound_off, options); 
		bitmapSoundOff = Bitmap.createScaledBitmap(bitmapSoundOff, iconWidth, iconHeight, true);
		bitmapTransparentOn = BitmapFactory.decodeResource(getResources(), R.drawable.alpha_on, options); 
		bitmapTransparentOn = Bitmap.createScaledBitmap(bitmapTransparentOn, iconWidth, iconHeight, true);
		bitmapTransparentOff = BitmapFactory.decodeResource(getResources(), R.drawable.alpha_off, options); 
		bitmapTransparentOff = Bitmap.createScaledBitmap(bitmapTransparentOff, iconWidth, iconHeight, true);
		bitmapControl = BitmapFactory.decodeResource(getResources(), R.drawable.control, options); 
		bitmapControl = Bitmap.createScaledBitmap(bitmapControl, iconWidth, iconHeight, true);
		bitmapMaxLightUp = BitmapFactory.decodeResource(getResources(), R.drawable.light_up_2, options); 
		bitmapMaxLightUp = Bitmap.createScaledBitmap(bitmapMaxLightUp, iconWidth, iconHeight, true);
		bitmapMinLightUp = BitmapFactory.decodeResource(getResources(), R.drawable.light_up, options); 
		bitmapMinLightUp = Bitmap.createScaledBitmap(bitmapMinLightUp, iconWidth, iconHeight, true);
		bitmapMaxLightDown = BitmapFactory.decodeResource(getResources(), R.drawable.light_down_2, options); 
		bitmapMaxLightDown = Bitmap.createScaledBitmap(bitmapMaxLightDown, iconWidth, iconHeight, true);
		bitmapMinLightDown = BitmapFactory.decodeResource(getResources(), R.drawable.light_down, options); 
		bitmapMinLightDown = Bitmap.createScaledBitmap(bitmapMinLightDown, iconWidth, iconHeight, true);
		bitmapCameraSwitch = BitmapFactory.decodeResource(getResources(), R.drawable.camera_switch, options); 
		bitmapCameraSwitch = Bitmap.createScaledBitmap(bitmapCameraSwitch, iconWidth, iconHeight, true);
		bitmapMatchRateOn = BitmapFactory.decodeResource(getResources(), R.drawable.match_rate, options); 
		bitmapMatchRateOn = Bitmap.createScaledBitmap(bitmapMatchRateOn, iconWidth, iconHeight, true);
		bitmapMatchRateOff = BitmapFactory.decodeResource(getResources(), R.drawable.match_rate_off, options); 
		bitmapMatchRateOff = Bitmap.createScaledBitmap(bitmapMatchRateOff, iconWidth, iconHeight, true);
		bitmapMatchShotOn = BitmapFactory.decodeResource(getResources(), R.drawable.match_shot, options); 
		bitmapMatchShotOn = Bitmap.createScaledBitmap(bitmapMatchShotOn, iconWidth, iconHeight, true);
		bitmapMatchShotOff = BitmapFactory.decodeResource(getResources(), R.drawable.match_shot_off, options); 
		bitmapMatchShotOff = Bitmap.createScaledBitmap(bitmapMatchShotOff, iconWidth, iconHeight, true);
		bitmapOpenFile = BitmapFactory.decodeResource(getResources(), R.drawable.open_file, options); 
		bitmapOpenFile = Bitmap.createScaledBitmap(bitmapOpenFile, iconWidth, iconHeight, true);
		bitmapLightOn = BitmapFactory.decodeResource(getResources(), R.drawable.light, options); 
		bitmapLightOn = Bitmap.createScaledBitmap(bitmapLightOn, iconWidth, iconHeight, true);
		bitmapLightOff = BitmapFactory.decodeResource(getResources(), R.drawable.light_off, options); 
		bitmapLightOff = Bitmap.createScaledBitmap(bitmapLightOff, iconWidth, iconHeight, true);
		bitmapMaxUp = BitmapFactory.decodeResource(getResources(), R.drawable.up_2, options); 
		bitmapMaxUp = Bitmap.createScaledBitmap(bitmapMaxUp, iconWidth, iconHeight, true);
		bitmapMinUp = BitmapFactory.decodeResource(getResources(), R.drawable.up, options); 
		bitmapMinUp = Bitmap.createScaledBitmap(bitmapMinUp, iconWidth, iconHeight, true);
		bitmapMaxDown = BitmapFactory.decodeResource(getResources(), R.drawable.down_2, options); 
		bitmapMaxDown = Bitmap.createScaledBitmap(bitmapMaxDown, iconWidth, iconHeight, true);
		bitmapMinDown = BitmapFactory.decodeResource(getResources(), R.drawable.down, options); 
		bitmapMinDown = Bitmap.createScaledBitmap(bitmapMinDown, iconWidth, iconHeight, true);
		bitmapHigh = BitmapFactory.decodeResource(getResources(), R.drawable.high, options); 
		bitmapHigh = Bitmap.createScaledBitmap(bitmapHigh, iconWidth, iconHeight, true);
		bitmapLow = BitmapFactory.decodeResource(getResources(), R.drawable.low, options); 
		bitmapLow = Bitmap.createScaledBitmap(bitmapLow, iconWidth, iconHeight, true);
		bitmapDig1 = BitmapFactory.decodeResource(getResources(), R.drawable.dig1, options); 
		bitmapDig1 = Bitmap.createScaledBitmap(bitmapDig1, iconWidth, iconHeight, true);
		bitmapDig2 = BitmapFactory.decodeResource(getResources(), R.drawable.dig2, options); 
		bitmapDig2 = Bitmap.createScaledBitmap(bitmapDig2, iconWidth, iconHeight, true);
		bitmapDig3 = BitmapFactory.decodeResource(getResources(), R.drawable.dig3, options); 
		bitmapDig3 = Bitmap.createScaledBitmap(bitmapDig3, iconWidth, iconHeight, true);
		bitmapDig4 = BitmapFactory.decodeResource(getResources(), R.drawable.dig4, options); 
		bitmapDig4 = Bitmap.createScaledBitmap(bitmapDig4, iconWidth, iconHeight, true);
		bitmapDig5 = BitmapFactory.decodeResource(getResources(), R.drawable.dig5, options); 
		bitmapDig5 = Bitmap.createScaledBitmap(bitmapDig5, iconWidth, iconHeight, true);
		bitmapDig6 = BitmapFactory.decodeResource(getResources(), R.drawable.dig6, options); 
		bitmapDig6 = Bitmap.createScaledBitmap(bitmapDig6, iconWidth, iconHeight, true);
		bitmapDig7 = BitmapFactory.decodeResource(getResources(), R.drawable.dig7, options); 
		bitmapDig7 = Bitmap.createScaledBitmap(bitmapDig7, iconWidth, iconHeight, true);
		bitmapDig8 = BitmapFactory.decodeResource(getResources(), R.drawable.dig8, options); 
		bitmapDig8 = Bitmap.createScaledBitmap(bitmapDig8, iconWidth, iconHeight, true);
		bitmapDig9 = BitmapFactory.decodeResource(getResources(), R.drawable.dig9, options); 
		bitmapDig9 = Bitmap.createScaledBitmap(bitmapDig9, iconWidth, iconHeight, true);
		bitmapDig10 = BitmapFactory.decodeResource(getResources(), R.drawable.dig10, options); 
		bitmapDig10 = Bitmap.createScaledBitmap(bitmapDig10, iconWidth, iconHeight, true);
		bitmapNoFilter = BitmapFactory.decodeResource(getResources(), R.drawable.no_filter, options); 
		bitmapNoFilter = Bitmap.createScaledBitmap(bitmapNoFilter, iconWidth, iconHeight, true);
		bitmapAqua = BitmapFactory.decodeResource(getResources(), R.drawable.aqua, options); 
		bitmapAqua = Bitmap.createScaledBitmap(bitmapAqua, iconWidth, iconHeight, true);
		bitmapBlackBoard = BitmapFactory.decodeResource(getResources(), R.drawable.black_board, options); 
		bitmapBlackBoard = Bitmap.createScaledBitmap(bitmapBlackBoard, iconWidth, iconHeight, true);
		bitmapMono = BitmapFactory.decodeResource(getResources(), R.drawable.mono, options); 
		bitmapMono = Bitmap.createScaledBitmap(bitmapMono, iconWidth, iconHeight, true);
		bitmapNegative = BitmapFactory.decodeResource(getResources(), R.drawable.negative, options); 
		bitmapNegative = Bitmap.createScaledBitmap(bitmapNegative, iconWidth, iconHeight, true);
		bitmapPosterize = BitmapFactory.decodeResource(getResources(), R.drawable.posterize, options); 
		bitmapPosterize = Bitmap.createScaledBitmap(bitmapPosterize, iconWidth, iconHeight, true);
		bitmapSepia = BitmapFactory.decodeResource(getResources(), R.drawable.sepia, options); 
		bitmapSepia = Bitmap.createScaledBitmap(bitmapSepia, iconWidth, iconHeight, true);
		bitmapSolarize = BitmapFactory.decodeResource(getResources(), R.drawable.solarize, options); 
		bitmapSolarize = Bitmap.createScaledBitmap(bitmapSolarize, iconWidth, iconHeight, true);
		bitmapWhiteBoard = BitmapFactory.decodeResource(getResources(), R.drawable.white_board, options); 
		bitmapWhiteBoard = Bitmap.createScaledBitmap(bitmapWhiteBoard, iconWidth, iconHeight, true);
		bitmapNoTimer = BitmapFactory.decodeResource(getResources(), R.drawable.time_off, options); 
		bitmapNoTimer = Bitmap.createScaledBitmap(bitmapNoTimer, iconWidth, iconHeight, true);
		bitmapSec2 = BitmapFactory.decodeResource(getResources(), R.drawable.sec2, options); 
		bitmapSec2 = Bitmap.createScaledBitmap(bitmapSec2, iconWidth, iconHeight, true);
		bitmapSec5 = BitmapFactory.decodeResource(getResources(), R.drawable.sec5, options); 
		bitmapSec5 = Bitmap.createScaledBitmap(bitmapSec5, iconWidth, iconHeight, true);
		bitmapSec10 = BitmapFactory.decodeResource(getResources(), R.drawable.sec10, options); 
		bitmapSec10 = Bitmap.createScaledBitmap(bitmapSec10, iconWidth, iconHeight, true);
		bitmapP2 = BitmapFactory.decodeResource(getResources(), R.drawable.p2, options); 
		bitmapP2 = Bitmap.createScaledBitmap(bitmapP2, iconWidth, iconHeight, true);
		bitmapP3 = BitmapFactory.decodeResource(getResources(), R.drawable.p3, options); 
		bitmapP3 = Bitmap.createScaledBitmap(bitmapP3, iconWidth, iconHeight, true);
		bitmapP4 = BitmapFactory.decodeResource(getResources(), R.drawable.p4, options); 
		bitmapP4 = Bitmap.createScaledBitmap(bitmapP4, iconWidth, iconHeight, true);
		bitmapShowIntro = BitmapFactory.decodeResource(getResources(), R.drawable.intro, options); 
		bitmapShowIntro = Bitmap.createScaledBitmap(bitmapShowIntro, iconWidth, iconHeight, true);
	}

	/**
	 * After the last strip, redo sits in the right column 3 icons down; before that it is placed
	 * at x = stripWidth*(2*stage-1)/2, the middle of the strip just taken, 5 icons down. Example:
	 * width_disp 1200, shotNum 3, stage 2 gives 400*3/2 = 600. Stage 0 gives a negative x, but
	 * redo is only drawn and hit-tested when stage is above 0.
	 */
	private void calRedoPos() {
		if(stage==shotNum) {
			redoX = deleteX;
			redoY = 3*iconHeight;
		} else {
			redoX = width_disp/shotNum*(2*stage-1)/2;
			redoY = 5*iconHeight;
		}
		// Every caller changes stage just before this, and clearing timerCount drops any countdown
		// that was running.
		timerCount = 0;
	}

	/**
	 * Moves the selected strip by intensity (controlInd 1..3 pick strips 2..4, any other value
	 * strip 1), clamps it to -29..29 and widens shiftMax or shiftMin if the new offset passes
	 * them. Example: shiftY2 at 27 plus 4 gives 31, clamped to 29, and shiftMax becomes 29 if it
	 * was lower.
	 */
	private void calShift(int intensity) {
		switch(controlInd) { 
			case 1: 
				shiftY2 += intensity;
				if(shiftY2>SHIFT_MAX) shiftY2=SHIFT_MAX;
				if(shiftY2<-SHIFT_MAX) shiftY2 = -SHIFT_MAX;
				if(shiftY2>shiftMax) shiftMax = shiftY2;
				if(shiftY2<shiftMin) shiftMin = shiftY2;
				break;
			 case 2: 
				shiftY3 += intensity;
				if(shiftY3>SHIFT_MAX) shiftY3=SHIFT_MAX;
				if(shiftY3<-SHIFT_MAX) shiftY3 = -SHIFT_MAX;
				if(shiftY3>shiftMax) shiftMax = shiftY3;
				if(shiftY3<shiftMin) shiftMin = shiftY3;
				break;
			case 3: 
				shiftY4 += intensity;
				if(shiftY4>SHIFT_MAX) shiftY4=SHIFT_MAX;
				if(shiftY4<-SHIFT_MAX) shiftY4 = -SHIFT_MAX;
				if(shiftY4>shiftMax) shiftMax = shiftY4;
				if(shiftY4<shiftMin) shiftMin = shiftY4;
				break;
			default: 
				shiftY1 += intensity;
				if(shiftY1>SHIFT_MAX) shiftY1=SHIFT_MAX;
				if(shiftY1<-SHIFT_MAX) shiftY1 = -SHIFT_MAX;
				if(shiftY1>shiftMax) shiftMax = shiftY1;
				if(shiftY1<shiftMin) shiftMin = shiftY1;
				break;
		}
	}

	// Compares the live preview strip with the previously taken one, on a sparse grid plus the left edge column.
	private void checkMatchRate() {
		// With nothing shot yet there is no strip to compare against, so the rate is 0.
		if(stage==0) matchRate = 0;
		else {
			Bitmap bmp = null;
			// Stage 1 compares with strip 1, stage 2 with strip 2, and stage 3 or more with strip
			// 3; the caller only runs this while stage is below shotNum.
			if(stage==1) bmp = bitmap1_disp;
			else if(stage==2) bmp = bitmap2_disp;
			else bmp = bitmap3_disp;
			
			// Sampling runs only when the stored strip covers the full strip size, so every
			// getPixel stays inside both bitmaps; otherwise matchRate keeps its previous value.
			if(bmp!=null && height_disp<=bmp.getHeight() && width_disp/shotNum<=bmp.getWidth()) {
				int indCount = 0, matchCount = 0;
				// Left edge, in the live scaled frame, of the column the stored strip was cut
				// from, so the same region of the scene is compared.
				int stripX = (stage-1)*(width_disp/shotNum);
				int r_take, g_take, b_take, r_disp, g_disp, b_disp; 
				// Example: strips 360 wide and 800 high give 50 rows by 23 columns, 1150 grid
				// samples, plus 200 edge samples every 4 rows, 1350 in all.
				for(int j=0; j<height_disp; j+=MATCH_INTERVAL)
					for(int i=0; i<width_disp/shotNum; i+=MATCH_INTERVAL) {
						r_take = Color.red(bitmap_disp.getPixel(stripX+i, j));
						g_take = Color.green(bitmap_disp.getPixel(stripX+i, j));	
						b_take = Color.blue(bitmap_disp.getPixel(stripX+i, j));	
						r_disp = Color.red(bmp.getPixel(i, j));
						g_disp = Color.green(bmp.getPixel(i, j));	
						b_disp = Color.blue(bmp.getPixel(i, j));
						++indCount;
						if(Math.abs(r_take-r_disp)+Math.abs(g_take-g_disp)+Math.abs(b_take-b_disp)<MATCH_RATE_THRESHOLD)
							++matchCount;
					}
				// This pass samples only the strip's left edge column, four times as densely, so
				// that column weighs more in the rate.
				for(int j=0; j<height_disp; j+=MATCH_INTERVAL/4) {
					r_take = Color.red(bitmap_disp.getPixel(stripX, j));
					g_take = Color.green(bitmap_disp.getPixel(stripX, j));	
					b_take = Color.blue(bitmap_disp.getPixel(stripX, j));	
					r_disp = Color.red(bmp.getPixel(0, j));
					g_disp = Color.green(bmp.getPixel(0, j));	
					b_disp = Color.blue(bmp.getPixel(0, j));
					++indCount;
					if(Math.abs(r_take-r_disp)+Math.abs(g_take-g_disp)+Math.abs(b_take-b_disp)<MATCH_RATE_THRESHOLD)
						++matchCount;
				}
				// Integer percent rounded down: 1216 matches of 1350 gives 90, which does not pass
				// the auto-shot test of above 90.
				matchRate = matchCount*100/indCount;
			}
		}
	}
	
	/**
	 * Uses a CloneCamera folder under external storage when that directory exists, otherwise a
	 * relative CloneCamera path; mkdirs failing leaves folder set all the same.
	 */
	private void createFolder() {
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory(), "CloneCamera");
			if (!folder.exists()) {
	            folder.mkdirs(); 
			} 
		} else {
			folder = new File("CloneCamera");
			if (!folder.exists()) {
	            folder.mkdirs(); 
			} 
		}
	}
	
	/**
	 * Reads every saved setting, defaulting to 2 strips, no timer, sound, vibration, transparency,
	 * match rate, high resolution and the intro on, and the front camera off. Numbers are stored
	 * as strings and parsed with Integer.parseInt, and the folder is prepared last.
	 */
	private void getPref() {
		String str;
		SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
		String tmp; 
		tmp = exdata.getString(PREF_NUM, "2");
		shotNum = Integer.parseInt(tmp);
		// The color effect is not stored, so each launch starts with filterInd 0, matching a fresh
		// camera with no effect applied.
		filterInd = 0;
		tmp = exdata.getString(PREF_TIMER, "0");
		timerInd = Integer.parseInt(tmp);
		
		str = exdata.getString(PREF_SOUND, "true");
		if(str.equals("true")) bSound = true; else bSound = false;
		str = exdata.getString(PREF_VIBRATE, "true");
		if(str.equals("true")) bVibrate = true; else bVibrate = false;
		str = exdata.getString(PREF_TRANSPARENT, "true");
		if(str.equals("true")) bTransparent = true; else bTransparent = false;
		
		str = exdata.getString(PREF_FRONTCAMERA, "false");
		if(str.equals("true")) bFrontCamera = true; else bFrontCamera = false;
		// Snapshot of the camera choice for this run; switching cameras restarts the activity,
		// which reads it again.
		bFrontCameraThis = bFrontCamera;
		
		str = exdata.getString(PREF_MATCHRATE, "true");
		if(str.equals("true")) bMatchRate = true; else bMatchRate = false;
		
		str = exdata.getString(PREF_HIGHRESOLUTION, "true");
		if(str.equals("true")) bHighResolution = true; else bHighResolution = false;
		
		str = exdata.getString(PREF_INTRODUCTION, "true");
		if(str.equals("true")) bIntro = true; else bIntro = false;
		
		createFolder();
	}

	private void playSound(int ind) {
		// Vibration depends only on bVibrate and runs even when sound is off.
		if(bVibrate==true) vibrator.vibrate(VIBRATE_TIME);
		if(bSound==true) {
			// The previous player is stopped and released first, so at most one player is held at
			// a time.
			if(mpSound!=null) {
				mpSound.stop();
				mpSound.release();
				mpSound=null;
			}
			if(ind==1)
				mpSound = MediaPlayer.create(this, R.raw.click);
			else if(ind==2)
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
			else if(ind==3)
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
			else
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
			// MediaPlayer.create returns null when it cannot prepare the resource; that case plays
			// nothing.
			if(mpSound!=null) mpSound.start();
		}
	}
	
	/**
	 * Rebuilds one on-screen strip by scaling its full-resolution strip to width_disp/shotNum by
	 * height_disp, recycling the old one first. ind 2..4 select strips 2..4, and any other value,
	 * 1 included, selects strip 1. The full-resolution strip for ind must already exist.
	 */
	private void replaceBitmapDisp(int ind) {
		switch(ind) {
			default:
				if(bitmap1_disp!=null) {
					bitmap1_disp.recycle();
					bitmap1_disp = null;
				}
				bitmap1_disp = Bitmap.createScaledBitmap(bitmap1_take, width_disp/shotNum, height_disp, true);
				break;
			case 2:
				if(bitmap2_disp!=null) {
					bitmap2_disp.recycle();
					bitmap2_disp = null;
				}
				bitmap2_disp = Bitmap.createScaledBitmap(bitmap2_take, width_disp/shotNum, height_disp, true);
				break;
			case 3:
				if(bitmap3_disp!=null) {
					bitmap3_disp.recycle();
					bitmap3_disp = null;
				}
				bitmap3_disp = Bitmap.createScaledBitmap(bitmap3_take, width_disp/shotNum, height_disp, true);
				break;
			case 4:
				if(bitmap4_disp!=null) {
					bitmap4_disp.recycle();
					bitmap4_disp = null;
				}
				bitmap4_disp = Bitmap.createScaledBitmap(bitmap4_take, width_disp/shotNum, height_disp, true);
				break;
		}
	}
	
	/**
	 * Steps filterInd to the next effect the camera lists as supported, wrapping 8 to 0, then
	 * shows its name and applies the parameters. Example: at 2, with mono unsupported and negative
	 * supported, it tries 3 and stops at 4.
	 */
	private void setFilter() {
		// Parameters are fetched lazily because the camera may not have been set up yet.
		if(cameraParameters==null) {
			if(camera!=null) {
				cameraParameters = camera.getParameters();
			}
		}
		boolean bFlag = false;
		// Advance to the next color effect the camera supports.
		while(bFlag==false) {
			filterInd = filterInd+1;
			// Nine effects are tried in a fixed order: none, aqua, blackboard, mono, negative,
			// posterize, sepia, solarize, whiteboard.
			if(filterInd>8) filterInd = 0;
			if(cameraParameters==null) {
				if(camera!=null) {
					cameraParameters = camera.getParameters();
				}
			}
			// Without parameters or an effect list, a failure toast is shown and the method
			// returns with filterInd already advanced.
			if(cameraParameters==null) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			if(supportColorEffects==null)
				supportColorEffects = cameraParameters.getSupportedColorEffects();
			if(supportColorEffects==null) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT);
				toast.show();
				return;
			} 
			switch(filterInd) {
				case 1: 
					if(supportColorEffects.indexOf("aqua")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("aqua");
					break;
				case 2: 
					if(supportColorEffects.indexOf("blackboard")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("blackboard");
					break;
				case 3: 
					if(supportColorEffects.indexOf("mono")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("mono");
					break;
				case 4: 
					if(supportColorEffects.indexOf("negative")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("negative");
					break;
				case 5: 
					if(supportColorEffects.indexOf("posterize")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("posterize");
					break;
				case 6: 
					if(supportColorEffects.indexOf("sepia")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("sepia");
					break;
				case 7: 
					if(supportColorEffects.indexOf("solarize")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("solarize");
					break;
				case 8: 
					if(supportColorEffects.indexOf("whiteboard")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("whiteboard");
					break;
				default: 
					if(supportColorEffects.indexOf("none")!=-1)
						bFlag = true;
					else bFlag = false;
					if(bFlag==true)
						cameraParameters.setColorEffect("none");
					break;
			}
			// An effect that reads back as null is treated as unsupported, and the loop tries the
			// next one.
			if(cameraParameters.getColorEffect()==null) bFlag = false;
		}
	
		// The toast names the effect that was chosen, before the camera has accepted it.
		switch(filterInd) {
			case 1:
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.aqua), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 2:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.blackboard), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 3:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.mono), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 4:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.negative), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 5:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.posterize), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 6:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.sepia), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 7:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.solarize), Toast.LENGTH_SHORT);
					toast.show();
				break;
			case 8:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.whiteboard), Toast.LENGTH_SHORT);
					toast.show();
				break;
			default:
				toast = Toast.makeText(getApplicationContext(), getString(R.string.no_filter), Toast.LENGTH_SHORT);
					toast.show();
				break;
		}
		// Parameters reach the camera only here; if setParameters throws, a toast is shown but
		// filterInd and the cached parameters keep the new effect.
		try {
			if(camera!=null && cameraParameters!=null) {
				camera.setParameters(cameraParameters);
			}
		} catch(Exception e) {
			Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT);
			toast1.show();
		}
	}
	
	/**
	 * Takes the next strip. In high resolution it captures a full picture that pic_callback
	 * decodes and passes to cutStrip; in low resolution it cuts the latest preview frame at once.
	 */
	private void shot() { 
		// A capture already pending or no open camera makes the call do nothing, so a second tap
		// cannot start an overlapping capture.
		if(bHighResolution==true) {
			if(bShotCheck==true) return;
			if(camera==null) return;
			bShotCheck = true;
			try {
				camera.stopPreview();
				preview.mHolder.addCallback(preview);
				preview.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  
				camera.startPreview();
				camera.takePicture(null, null, pic_callback);
			} catch(Exception e) {
				// On failure the guard is cleared so another shot can be tried.
				bShotCheck = false;
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			// Nothing happens until at least one preview frame has been decoded.
			if(bitmap_take==null) return;
			cutStrip();
			demoView.invalidate();
		}
	}
	
	/**
	 * Consumes bitmap_take: plays the shutter sound, advances stage, cuts column stage-1 from it,
	 * then recycles it. Example: width_take 1920 and shotNum 3 give 640-pixel strips, so stage 2
	 * cuts x 640..1279. Callers must make sure bitmap_take is set.
	 */
	private void cutStrip() {
		playSound(0);
		++stage;
		// On the last strip the controls reset and preview stops, so preview frames no longer
		// overwrite the on-screen strips.
		if(stage==shotNum) {
			calControlPos();
			if(camera!=null) camera.stopPreview(); 
		}
		calRedoPos();
		switch(stage) {
			// Strips are cut at stage-1 times the strip width, after stage has been incremented.
			case 1:bitmap1_take = Bitmap.createBitmap(bitmap_take, 0, 0, width_take/shotNum, height_take);
				break;
			case 2:bitmap2_take = Bitmap.createBitmap(bitmap_take, width_take/shotNum, 0, width_take/shotNum, height_take);
				break;
			case 3:bitmap3_take = Bitmap.createBitmap(bitmap_take, width_take/shotNum*2, 0, width_take/shotNum, height_take);
				break;
			case 4:bitmap4_take = Bitmap.createBitmap(bitmap_take, width_take/shotNum*3, 0, width_take/shotNum, height_take);
			default:break;
		}
		// The source frame is freed right after cutting; the next preview frame or picture
		// replaces it.
		if(bitmap_take!=null) {
			bitmap_take.recycle();
			bitmap_take = null;
		}
		// Preview restarts for the next strip; the camera stops its preview after takePicture, so
		// the high-resolution path needs this too.
		if(stage!=shotNum) {
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
		} else {
			// In high resolution the on-screen strips are rebuilt from the full pictures, so the
			// composite on screen shows what will be saved rather than the last preview frames.
			if(bHighResolution==true) {
				switch(shotNum) {
					case 4:
						replaceBitmapDisp(1);replaceBitmapDisp(2);replaceBitmapDisp(3);replaceBitmapDisp(4);
						break;
					case 3:replaceBitmapDisp(1);replaceBitmapDisp(2);replaceBitmapDisp(3);
						break;
					case 2:replaceBitmapDisp(1);replaceBitmapDisp(2);
						break;
					default:break;
				}
			}
		}
	}
	
	/**
	 * Shows the current strip count and restarts the ticker, which also restarts the blink cycle.
	 */
	private void showNum() {
		Toast toast;
		switch(shotNum) {
			case 3:toast = Toast.makeText(getApplicationContext(), getString(R.string.p3), Toast.LENGTH_SHORT);
					toast.show(); break;
			case 4:toast = Toast.makeText(getApplicationContext(), getString(R.string.p4), Toast.LENGTH_SHORT);
				toast.show(); break;
			default:toast = Toast.makeText(getApplicationContext(), getString(R.string.p2), Toast.LENGTH_SHORT);
				toast.show(); break;
		}
		// cancel before start resets the countdown instead of running a second one.
		mt.cancel();
		mt.start();
	}
	
	/**
	 * Sets up full screen and keep-screen-on, loads settings, lays out positions and loads icons,
	 * then builds the picture callback, overlay, banner and camera preview, and starts the ticker.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		setContentView(R.layout.activity_join_camera);
		// Settings are read first so that shotNum and the flags are set before anything is drawn.
		getPref();
		calParameter();
		pic_callback =  new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The capture is complete, so the guard is cleared before decoding and preview
				// frames are handled again.
				bShotCheck = false;
				if(bitmap_take!=null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}
				// ARGB_8888, as for preview frames: RGB_565 would round away the brightness steps of 4 and 1.
				Options option = new BitmapFactory.Options();
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// Purgeable, shareable options let the system reclaim the decoded pixels' memory;
				// they matter for full-resolution pictures.
				option.inPurgeable = true;
				option.inInputShareable = true;
				try {
					// Sets inNativeAlloc by reflection where the platform has that field; where it
					// is missing the lookup throws and the exception is ignored.
					Field field = BitmapFactory.Options.class.getField("inNativeAlloc"); 
				    field.setBoolean(option, true);
				}catch (Exception e) { } 
				if(data!=null) {
					bitmap_take = BitmapFactory.decodeByteArray(data, 0, data.length, option); 
					// A failed decode ends here without advancing stage, so the same strip can be
					// shot again.
					if(bitmap_take==null) return;
					width_take = bitmap_take.getWidth();
					height_take = bitmap_take.getHeight();
					// The front camera's picture is flipped left to right with preScale(-1, 1)
					// before the strip is cut.
					if(bFrontCameraThis) {
						Matrix matrix = new Matrix();
						matrix.preScale(-1, 1);
						bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0, width_take, height_take, matrix, false);
					}
					cutStrip();
				}
			}
		};
		layoutDemo = findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = findViewById(R.id.AdLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		// The camera preview surface goes into its own layout; the DemoView overlay above draws
		// strips and buttons over it.
		preview = new Preview(this);
		frameLayout = findViewById(R.id.preview);
		frameLayout.addView(preview);
		demoView.invalidate();
		// Runs for 86,400,000 ms (24 hours) with 900 ms ticks, long enough to keep ticking for the
		// whole session.
		mt = new MyTimer(86400000, TICK_INTERVAL); 
		mt.start();
		// When the intro is enabled, a dialog asks whether to see it; OK keeps the intro pages on.
		if(bIntro) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.showIntro));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			});
	        // Cancel turns the intro off, stores that once with a notice, and shows the strip
	        // count.
	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	bIntro = false;
			        SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
					String str = exdata.getString(PREF_INTRODUCTION, "true");
					if(str.equals("true")) {
						exdata.edit().putString(PREF_INTRODUCTION, "false").commit();
				        Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG);
				        toast3.show();
					}
			        demoView.invalidate();
			        showNum();
			    }
			});
			builder.show();
		}
	}

	/**
	 * Handles every preview frame: decodes it into bitmap_take, mirrors it for the front camera,
	 * refreshes the strip about to be shot, and updates the match rate, which may fire an
	 * automatic shot.
	 */
	private PreviewCallback previewCallback = new PreviewCallback()  {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// While a full-resolution picture is pending, frames are dropped so they cannot
			// replace or recycle bitmap_take before onPictureTaken and cutStrip use it.
			if(bShotCheck==true) return; 
			// cameraParameters is set in surfaceChanged before preview starts, so frames only
			// arrive once it holds the active preview settings.
			int previewFormat = cameraParameters.getPreviewFormat();
			if(bitmap_take!=null) {
				bitmap_take.recycle();
				bitmap_take = null;
			}
			// YuvImage accepts NV21, YUY2 and NV16, so those frames are compressed to JPEG at
			// quality 80 and decoded back into an ARGB_8888 bitmap.
			if (previewFormat == ImageFormat.NV21 || previewFormat == ImageFormat.YUY2 || previewFormat == ImageFormat.NV16) {
				int w = cameraParameters.getPreviewSize().width;
				int h = cameraParameters.getPreviewSize().height;
				YuvImage yuvImage = new YuvImage(data, previewFormat, w, h, null);
				Rect rect = new Rect(0, 0, w, h);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				yuvImage.compressToJpeg(rect, 80, outputStream);
				Options option = new BitmapFactory.Options();
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap_take = BitmapFactory.decodeByteArray( outputStream.toByteArray(), 0, outputStream.size(), option);
			} else {
				// Other formats are handed to the decoder as they are; if it cannot read them it
				// returns null and the frame is dropped below.
				Options option = new BitmapFactory.Options();
				option.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap_take = BitmapFactory.decodeByteArray(data, 0, data.length, option); 
			}
			
			if(bitmap_take==null) return;
			width_take = bitmap_take.getWidth();
			height_take = bitmap_take.getHeight();
			// Mirrored exactly as in pic_callback, so preview strips and picture strips line up
			// the same way.
			if(bFrontCameraThis) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1, 1);
				bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0, width_take, height_take, matrix, false);
			}
			// The display size is read from the preview layout on every frame, so strips follow
			// the layout's current size.
			width_disp = frameLayout.getWidth();
			height_disp = frameLayout.getHeight();
	
			// Once all strips are taken, the display strips are frozen. Before that, the strip
			// about to be shot is cut from each new frame. When cutStrip advances stage, the last
			// cut stays as that strip's on-screen image and is no longer touched.
			if(stage!=shotNum) {
				if(bitmap_disp!=null) {
					bitmap_disp.recycle();
					bitmap_disp = null;
				}
				// The whole frame is scaled to the layout and the next strip's column is cut from
				// that scaled copy.
				bitmap_disp = Bitmap.createScaledBitmap(bitmap_take, width_disp, height_disp, true);
				switch(stage) {
				// Stage 0 refreshes strip 1 and stage n refreshes strip n+1; example: stage 1,
				// shotNum 2 and width 1200 cut x 600..1199 into strip 2.
				default: bitmap1_disp = Bitmap.createBitmap(bitmap_disp, 0, 0, width_disp/shotNum, height_disp);
					break;
				case 1: bitmap2_disp = Bitmap.createBitmap(bitmap_disp, width_disp/shotNum, 0, width_disp/shotNum, height_disp);
					break;
				case 2: bitmap3_disp = Bitmap.createBitmap(bitmap_disp, width_disp/shotNum*2, 0, width_disp/shotNum, height_disp);
					break;
				case 3: bitmap4_disp = Bitmap.createBitmap(bitmap_disp, width_disp/shotNum*3, 0, width_disp/shotNum, height_disp);
					break;
				}
			}
			// Match checks run only with match rate on, settings closed, no self-timer and strips
			// left; otherwise the rate shows 0.
			if(bMatchRate==true && bSetting==false && timerInd==0 && stage!=shotNum) {
				checkMatchRate();
				if(bMatchShot==true && matchRate>90) {
					// The auto-shot is disarmed before shooting, so it fires once per arming.
					bMatchShot = false;
					shot();
				}
			} else matchRate = 0; 
		}
	}; 
	
	/**
	 * Countdown timer used as a repeating ticker; onFinish does nothing because the 24-hour span
	 * is not expected to end.
	 */
	private class MyTimer extends CountDownTimer {
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}     
		@Override
		public void onFinish() {
		}      
		@Override
		public void onTick(long millisUntilFinished) {   
			// The time left is read from the clock, as ticks come 900 ms apart and each restart of
			// the ticker ticks at once. The shot fires on the first tick at or after timerEnd.
			if(timerCount>0) {
				// Remaining time is measured against timerEnd each tick.
				timerCount = (int)(timerEnd - SystemClock.elapsedRealtime());
				if(timerCount<=0) {
					timerCount = 0;
					shot();
				}
			}
			// Flipping bShow on every tick makes frames, handles and arrows blink.
			bShow = !bShow;
			if(demoView!=null) demoView.invalidate();
		}
	}
	
	/**
	 * Overlay drawn over the camera preview in three modes: intro pages, the shooting or editing
	 * screen, and the settings page. It also takes every tap.
	 */
	@SuppressLint("DrawAllocation")
	private class DemoView extends View {
		public DemoView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// Each draw builds a new paint; alpha and color are set per element as it is drawn.
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
	
			// Intro mode replaces everything else on the overlay.
			if(bIntro==true) {
				// Intro images are decoded and scaled on each draw at RGB_565, as the pages need
				// no alpha; each page fills the screen above the banner.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap, bitmapSkip, bitmapPrev, bitmapNext;
				switch(introStage) {
					case 1:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clonecamera_adjustment, options); 
						bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight-adview_height, true);
						break;
					case 2:bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clonecamera_setting, options); 
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight-adview_height, true);
							break;
					case 3:bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clonecamera_looking, options); 
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight-adview_height, true);
							break;
					default:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clonecamera_shooting, options); 
						bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight-adview_height, true);
						break;
				}
				
				bitmapSkip = BitmapFactory.decodeResource(getResources(), R.drawable.skip, options); 
				bitmapSkip = Bitmap.createScaledBitmap(bitmapSkip, skipW, skipH, true);
				bitmapPrev = BitmapFactory.decodeResource(getResources(), R.drawable.prev, options); 
				bitmapPrev = Bitmap.createScaledBitmap(bitmapPrev, prevW, prevH, true);
				bitmapNext = BitmapFactory.decodeResource(getResources(), R.drawable.next, options); 
				bitmapNext = Bitmap.createScaledBitmap(bitmapNext, nextW, nextH, true);
				
				if(bitmap!=null) {
					canvas.drawBitmap(bitmap,introX,introY,paint);
					canvas.drawBitmap(bitmapSkip,skipX,skipY,paint);
					canvas.drawBitmap(bitmapPrev,prevX,prevY,paint);
					canvas.drawBitmap(bitmapNext,nextX,nextY,paint);
				}
			}else if(bSetting==false) {
				// The settings button is always drawn at full opacity on the main screen.
				paint.setAlpha(255);
				canvas.drawBitmap(bitmapSetting,settingX,settingY,paint);
				// After the last strip, the frozen strips cover the preview at full opacity, each
				// moved down by its own shift.
				if(stage>=shotNum) {
					paint.setAlpha(255);
					switch(shotNum) {
						case 3:
							if(bitmap1_disp!=null) canvas.drawBitmap(bitmap1_disp,0,shiftY1,paint);
							if(bitmap2_disp!=null) canvas.drawBitmap(bitmap2_disp,width_disp/shotNum,shiftY2,paint);
							if(bitmap3_disp!=null) canvas.drawBitmap(bitmap3_disp,width_disp/shotNum*2,shiftY3,paint);
							break;
						case 4:
							if(bitmap1_disp!=null) canvas.drawBitmap(bitmap1_disp,0,shiftY1,paint);
							if(bitmap2_disp!=null) canvas.drawBitmap(bitmap2_disp,width_disp/shotNum,shiftY2,paint);
							if(bitmap3_disp!=null) canvas.drawBitmap(bitmap3_disp,width_disp/shotNum*2,shiftY3,paint);
							if(bitmap4_disp!=null) canvas.drawBitmap(bitmap4_disp,width_disp/shotNum*3,shiftY4,paint);
							break;
						default:
							if(bitmap1_disp!=null) canvas.drawBitmap(bitmap1_disp,0,shiftY1,paint);
							if(bitmap2_disp!=null) canvas.drawBitmap(bitmap2_disp,width_disp/shotNum,shiftY2,paint);
							break;
					}
					// Redo, delete and save are drawn at half alpha over the composite.
					paint.setAlpha(DISP_ALPHA);
					canvas.drawBitmap(bitmapRedo,redoX,redoY,paint);
					canvas.drawBitmap(bitmapDelete,deleteX,deleteY,paint);
					canvas.drawBitmap(bitmapSave,saveX,saveY,paint);
					
					paint.setAlpha(BUTTON_ALPHA);
					// Handles blink with bShow; case 4 falls through to case 3, so four strips get
					// handles 4 and 3, three strips get handle 3, and every count gets handles 2
					// and 1. The selected strip's handle is hidden.
					switch(shotNum) {
						case 4:
							if(controlInd!=3 && bShow)
								canvas.drawBitmap(bitmapControl,controlX4,controlY,paint);
						case 3:
							if(controlInd!=2 && bShow)
								canvas.drawBitmap(bitmapControl,controlX3,controlY,paint);
					}
					if(controlInd!=1 && bShow)
						canvas.drawBitmap(bitmapControl,controlX2,controlY,paint);
					if(controlInd!=0 && bShow)
						canvas.drawBitmap(bitmapControl,controlX1,controlY,paint);
					// Arrows are shown only while a strip is selected.
					if(controlInd>=0) {
						canvas.drawBitmap(bitmapMaxLightUp,maxLightUpX,maxLightUpY,paint);
						canvas.drawBitmap(bitmapMinLightUp,minLightUpX,minLightUpY,paint);
						canvas.drawBitmap(bitmapMinLightDown,minLightDownX,minLightDownY,paint);
						canvas.drawBitmap(bitmapMaxLightDown,maxLightDownX,maxLightDownY,paint);
						canvas.drawBitmap(bitmapMaxUp,maxUpX,maxUpY,paint);
						canvas.drawBitmap(bitmapMinUp,minUpX,minUpY,paint);
						canvas.drawBitmap(bitmapMinDown,minDownX,minDownY,paint);
						canvas.drawBitmap(bitmapMaxDown,maxDownX,maxDownY,paint);
						if(bShow==true) {
							paint.setAlpha(SELECT_ALPHA);
							paint.setColor(SELECT_COLOR); 
							// Four bars SELECT_HEIGHT thick frame column controlInd; with width
							// 1280 and four strips, controlInd 2 spans x 640..960.
							canvas.drawRect(width_disp/shotNum*controlInd,0, width_disp/shotNum*(controlInd+1),SELECT_HEIGHT,paint);
							canvas.drawRect(width_disp/shotNum*controlInd,height_disp-SELECT_HEIGHT, width_disp/shotNum*(controlInd+1),height_disp,paint);
							canvas.drawRect(width_disp/shotNum*controlInd,0,width_disp/shotNum*controlInd+SELECT_HEIGHT,height_disp,paint);
							canvas.drawRect(width_disp/shotNum*(controlInd+1)-SELECT_HEIGHT,0, width_disp/shotNum*(controlInd+1),height_disp,paint);
						}
					}
				} else {
					// The countdown digit is shown only while a self-timer is running.
					if(timerCount>0) {
						paint.setAlpha(255);
						// Whole seconds left, rounded up; 0 shares digit 1.
						switch((timerCount+999)/1000) {
						case 0:
						case 1:canvas.drawBitmap(bitmapDig1,digX,digY,paint);break;
						case 2:canvas.drawBitmap(bitmapDig2,digX,digY,paint);break;
						case 3:canvas.drawBitmap(bitmapDig3,digX,digY,paint);break;
						case 4:canvas.drawBitmap(bitmapDig4,digX,digY,paint);break;
						case 5:canvas.drawBitmap(bitmapDig5,digX,digY,paint);break;
						case 6:canvas.drawBitmap(bitmapDig6,digX,digY,paint);break;
						case 7:canvas.drawBitmap(bitmapDig7,digX,digY,paint);break;
						case 8:canvas.drawBitmap(bitmapDig8,digX,digY,paint);break;
						case 9:canvas.drawBitmap(bitmapDig9,digX,digY,paint);break;
						case 10:canvas.drawBitmap(bitmapDig10,digX,digY,paint);break;
						default: break;
						}
					}

					// While shooting, earlier strips are drawn opaque and the most recent at half
					// alpha when transparency is on, so the live preview shows through it; the
					// blinking frame marks the next strip.
					switch(stage) {
						case 0: 
							// At stage 0 only the frame around the first strip is drawn, as
							// nothing has been shot yet.
							if(bShow==true) {
								paint.setAlpha(SELECT_ALPHA);
								paint.setColor(SELECT_COLOR); 
								canvas.drawRect(0,0,width_disp/shotNum,SELECT_HEIGHT,paint);
								canvas.drawRect(0, height_disp-SELECT_HEIGHT, width_disp/shotNum,height_disp,paint);
								canvas.drawRect(0,0, SELECT_HEIGHT,height_disp,paint);
								canvas.drawRect(width_disp/shotNum-SELECT_HEIGHT, 0, width_disp/shotNum,height_disp,paint);
							}
							break;
						case 1: 
							if(bTransparent==true) paint.setAlpha(DISP_ALPHA);
							if(bitmap1_disp!=null) canvas.drawBitmap(bitmap1_disp,0,0,paint);
							if(bShow==true) {
								paint.setAlpha(SELECT_ALPHA);
								paint.setColor(SELECT_COLOR); 
								canvas.drawRect(width_disp/shotNum,0, width_disp/shotNum*2,SELECT_HEIGHT,paint);
								canvas.drawRect(width_disp/shotNum,height_disp-SELECT_HEIGHT, width_disp/shotNum*2,height_disp,paint);
								
								canvas.drawRect(width_disp/shotNum,0, width_disp/shotNum+SELECT_HEIGHT,height_disp,paint);
								// When the framed strip is the last one, its right bar sits at
								// width_disp and so covers pixels left over by integer division:
								// width 1001 with two strips puts it at 1001 instead of 1000.
								if(shotNum==2) canvas.drawRect(width_disp-SELECT_HEIGHT, 0, width_disp,height_disp,paint);
								else canvas.drawRect(width_disp/shotNum*2-SELECT_HEIGHT, 0, width_disp/shotNum*2,height_disp,paint);
							}
							paint.setAlpha(DISP_ALPHA);
							canvas.drawBitmap(bitmapRedo,redoX,redoY,paint);
							break;
						case 2:
							paint.setAlpha(255);
							if(bitmap1_disp!=null) canvas.drawBitmap(bitmap1_disp,0,0,paint);
							
							if(bTransparent==true) paint.setAlpha(DISP_ALPHA);
							if(bitmap2_disp!=null) canvas.drawBitmap(bitmap2_disp,width_disp/shotNum,0,paint);
							if(bShow==true) {
								paint.setAlpha(SELECT_ALPHA);
								paint.setColor(SELECT_COLOR); 
								canvas.drawRect(width_disp/shotNum*2,0, width_disp/shotNum*3,SELECT_HEIGHT,paint);
								canvas.drawRect(width_disp/shotNum*2,height_disp-SELECT_HEIGHT, width_disp/shotNum*3,height_disp,paint);
								
								canvas.drawRect(width_disp/shotNum*2,0, width_disp/shotNum*2+SELECT_HEIGHT,height_disp,paint);
								if(shotNum==3) canvas.drawRect(width_disp-SELECT_HEIGHT, 0, width_disp,height_disp,paint);
								else canvas.drawRect(width_disp/shotNum*3-SELECT_HEIGHT, 0, width_disp/shotNum*3,height_disp,paint);
							}
							paint.setAlpha(DISP_ALPHA);
							canvas.drawBitmap(bitmapRedo,redoX,redoY,paint);
							break;
						case 3: 
							paint.setAlpha(255);
							if(bitmap1_disp!=null) canvas.drawBitmap(bitmap1_disp,0,0,paint);
							if(bitmap2_disp!=null) canvas.drawBitmap(bitmap2_disp,width_disp/shotNum,0,paint);
							if(bTransparent==true) paint.setAlpha(DISP_ALPHA);
							if(bitmap3_disp!=null) canvas.drawBitmap(bitmap3_disp,width_disp/shotNum*2,0,paint);
							if(bShow==true) {
								paint.setAlpha(SELECT_ALPHA);
								paint.setColor(SELECT_COLOR); 
								canvas.drawRect(width_disp/shotNum*3,0, width_disp/shotNum*4,SELECT_HEIGHT,paint);
								canvas.drawRect(width_disp/shotNum*3,height_disp-SELECT_HEIGHT, width_disp/shotNum*4,height_disp,paint);
								
								canvas.drawRect(width_disp/shotNum*3,0, width_disp/shotNum*3+SELECT_HEIGHT,height_disp,paint);
								if(shotNum==4) canvas.drawRect(width_disp-SELECT_HEIGHT, 0, width_disp,height_disp,paint);
								else canvas.drawRect(width_disp/shotNum*4-SELECT_HEIGHT, 0, width_disp/shotNum*4,height_disp,paint);
							}
							paint.setAlpha(DISP_ALPHA);
							canvas.drawBitmap(bitmapRedo,redoX,redoY,paint);
							break;
					}
					// Shot and open-file buttons are drawn in every shooting stage.
					paint.setAlpha(DISP_ALPHA);
					canvas.drawBitmap(bitmapShot,shotX,shotY,paint);
					canvas.drawBitmap(bitmapOpenFile,openFileX,openFileY,paint);
					// Match controls are hidden while a self-timer is set, since match checks and
					// auto-shot are off then.
					if(timerInd==0) {
						if(bMatchRate==true) {
							canvas.drawBitmap(bitmapMatchRateOn,matchRateX,matchRateY,paint);
							if(bMatchShot==true) canvas.drawBitmap(bitmapMatchShotOn,matchShotX,matchShotY,paint);
							else canvas.drawBitmap(bitmapMatchShotOff,matchShotX,matchShotY,paint);
							// The percentage appears only after a strip exists to compare with.
							if(stage>0 && timerInd==0) {
								paint.setColor(MATCH_RATE_COLOR);
								paint.setTextSize(matchRateStrSize);
								canvas.drawText(matchRate+"%", matchRateStrX, matchRateStrY, paint);
							}
						} else canvas.drawBitmap(bitmapMatchRateOff,matchRateX,matchRateY,paint);
					}
				}
			} else {
				// Settings page: the back icon takes the settings button's place, and each item
				// shows its current state.
				paint.setAlpha(255);
				canvas.drawBitmap(bitmapBack,settingX,settingY,paint);
				// The chosen strip count is drawn at full alpha and the other two at half.
				if(shotNum==2) paint.setAlpha(BUTTON_SELECT_ALPHA); else paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapP2,p2X,p2Y,paint);
				if(shotNum==3) paint.setAlpha(BUTTON_SELECT_ALPHA); else paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapP3,p3X,p3Y,paint);
				if(shotNum==4) paint.setAlpha(BUTTON_SELECT_ALPHA); else paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapP4,p4X,p4Y,paint);
				paint.setAlpha(255);
				if(bSound==true) 
					canvas.drawBitmap(bitmapSoundOn,soundX,soundY,paint);
				else 
					canvas.drawBitmap(bitmapSoundOff,soundX,soundY,paint);
				if(bVibrate==true) 
					canvas.drawBitmap(bitmapVibrateOn,vibrateX,vibrateY,paint);
				else 
					canvas.drawBitmap(bitmapVibrateOff,vibrateX,vibrateY,paint);
				if(bTransparent==true)
					canvas.drawBitmap(bitmapTransparentOn,transparentX,transparentY,paint);
				else
					canvas.drawBitmap(bitmapTransparentOff,transparentX,transparentY,paint);
				switch(filterInd) {
					case 1: 
						canvas.drawBitmap(bitmapAqua,filterX,filterY,paint);
						break;
					case 2: 
						canvas.drawBitmap(bitmapBlackBoard,filterX,filterY,paint);
						break;
					case 3: 
						canvas.drawBitmap(bitmapMono,filterX,filterY,paint);
						break;
					case 4: 
						canvas.drawBitmap(bitmapNegative,filterX,filterY,paint);
						break;
					case 5: 
						canvas.drawBitmap(bitmapPosterize,filterX,filterY,paint);
						break;
					case 6: 
						canvas.drawBitmap(bitmapSepia,filterX,filterY,paint);
						break;
					case 7: 
						canvas.drawBitmap(bitmapSolarize,filterX,filterY,paint);
						break;
					case 8: 
						canvas.drawBitmap(bitmapWhiteBoard,filterX,filterY,paint);
						break;
					default: 
						canvas.drawBitmap(bitmapNoFilter,filterX,filterY,paint);
						break;
				}
				switch(timerInd) {
					case 1:
						canvas.drawBitmap(bitmapSec2,timerX,timerY,paint);
						break;
					case 2:
						canvas.drawBitmap(bitmapSec5,timerX,timerY,paint);
						break;
					case 3:
						canvas.drawBitmap(bitmapSec10,timerX,timerY,paint);
						break;
					default:
						canvas.drawBitmap(bitmapNoTimer,timerX,timerY,paint);
						break;
				}
				canvas.drawBitmap(bitmapCameraSwitch,cameraSwitchX,cameraSwitchY,paint);
				if(bLight==true) canvas.drawBitmap(bitmapLightOn,lightX,lightY,paint);
				else canvas.drawBitmap(bitmapLightOff,lightX,lightY,paint);
				if(bHighResolution==true) canvas.drawBitmap(bitmapHigh,resolutionX,resolutionY,paint);
				else canvas.drawBitmap(bitmapLow,resolutionX,resolutionY,paint);
				
				canvas.drawBitmap(bitmapShowIntro,showIntroX,showIntroY,paint);
			}
		}
	
		/**
		 * Handles only ACTION_DOWN. The ticker is cancelled first and restarted at the end, so the
		 * blink phase restarts with each tap. Branches are tried in order and the first hit wins:
		 * intro buttons, settings toggle, settings items, redo, editing controls, then open file,
		 * shot and match buttons.
		 */
		@SuppressLint("SimpleDateFormat")
		@Override 
		public boolean onTouchEvent(MotionEvent event) { 
			float x = event.getX(); 
			float y = event.getY(); 
			super.onTouchEvent(event); 
			switch (event.getAction()) { 
				case MotionEvent.ACTION_DOWN: 
					mt.cancel();
					if(bIntro==true) {
						// Skip ends the intro, stores that once with a notice, and shows the strip
						// count.
						if(x>=skipX && x<=skipX+skipW && y>=skipY && y<=skipY+skipH) {
							bIntro = false;
							playSound(1);
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							String str = exdata.getString(PREF_INTRODUCTION, "true");
							if(str.equals("true")) {
								exdata.edit().putString(PREF_INTRODUCTION, "false").commit();
							    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG);
							    toast.show();
							}
							demoView.invalidate();
				    		showNum();
						} else if(x>=prevX && x<=prevX+prevW && y>=prevY && y<=prevY+prevH) {
							// Prev stops at page 0.
							if(introStage>0) introStage--;
							playSound(1);
							demoView.invalidate();
						} else if(x>=nextX && x<=nextX+nextW && y>=nextY && y<=nextY+nextH) {
							introStage++; 
							playSound(1);
							// Next past page 3 ends the intro the same way skip does.
							if(introStage==4) {
								bIntro = false;
								SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
								String str = exdata.getString(PREF_INTRODUCTION, "true");
								if(str.equals("true")) {
									exdata.edit().putString(PREF_INTRODUCTION, "false").commit();
							        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG);
							        toast.show();
								}
					    		showNum();
							}
							demoView.invalidate();
						}					
					} else if(x>=settingX && x<=settingX+iconWidth && y>=settingY && y<=settingY+iconHeight && stage!=shotNum) {
						bSetting = !bSetting;
						playSound(1);
					} else if(bSetting==true) {
						// Changing the count saves it and returns to stage 0, so strip geometry
						// always matches shotNum.
						if(x>=p2X && x<=p2X+iconWidth && y>=p2Y && y<=p2Y+iconHeight) {
							shotNum = 2;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							exdata.edit().putString(PREF_NUM, String.valueOf(shotNum)).commit();
							stage = 0;
							calRedoPos();
							playSound(1);
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.p2), Toast.LENGTH_SHORT);
							toast.show();
						} else if(x>=p3X && x<=p3X+iconWidth && y>=p3Y && y<=p3Y+iconHeight) {
							shotNum = 3;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							exdata.edit().putString(PREF_NUM, String.valueOf(shotNum)).commit();
							stage = 0;
							calRedoPos();
							playSound(1);
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.p3), Toast.LENGTH_SHORT);
							toast.show();
						} else if(x>=p4X && x<=p4X+iconWidth && y>=p4Y && y<=p4Y+iconHeight) {
							shotNum = 4;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							exdata.edit().putString(PREF_NUM, String.valueOf(shotNum)).commit();
							stage = 0;
							calRedoPos();
							playSound(1);
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.p4), Toast.LENGTH_SHORT);
							toast.show();
						} else if(x>=soundX && x<=soundX+iconWidth && y>=soundY && y<=soundY+iconHeight) {
							bSound = !bSound;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							String str;
							if(bSound==true) str = "true"; else str = "false";
							exdata.edit().putString(PREF_SOUND, str).commit();
							playSound(1);
							if(bSound==true) {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.sound_on), Toast.LENGTH_SHORT);
								toast.show();
							}
							else {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.sound_off), Toast.LENGTH_SHORT);
								toast.show();
							}
						} else if(x>=transparentX && x<=transparentX+iconWidth && y>=transparentY && y<=transparentY+iconHeight) {
							bTransparent = !bTransparent;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							String str;
							if(bTransparent==true) str = "true"; else str = "false";
							exdata.edit().putString(PREF_TRANSPARENT, str).commit();
							playSound(1);
							if(bTransparent==true) {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.transparent_on), Toast.LENGTH_SHORT);
								toast.show();
							}
							else {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.transparent_off), Toast.LENGTH_SHORT);
								toast.show();
							}
						} else if(x>=vibrateX && x<=vibrateX+iconWidth && y>=vibrateY && y<=vibrateY+iconHeight) {
							bVibrate = !bVibrate;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							String str;
							if(bVibrate==true) str = "true"; else str = "false";
							exdata.edit().putString(PREF_VIBRATE, str).commit();
							playSound(1);
							if(bVibrate==true) { 
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.vibrate_on), Toast.LENGTH_SHORT);
								toast.show();
							}
							else {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.vibrate_off), Toast.LENGTH_SHORT);
								toast.show();
							}
						} else if(x>=filterX && x<=filterX+iconWidth && y>=filterY && y<=filterY+iconHeight) {
							setFilter();
							demoView.invalidate();
							playSound(1);
						} else if(x>=timerX && x<=timerX+iconWidth && y>=timerY && y<=timerY+iconHeight) {
							// Cycles 0, 1, 2, 3 and back to 0, then saves the choice.
							timerInd = timerInd==3?0:timerInd+1;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							exdata.edit().putString(PREF_TIMER, String.valueOf(timerInd)).commit();
							playSound(1);
							switch(timerInd) {
							case 0:
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_timer), Toast.LENGTH_SHORT);
								toast.show();
								break;
							case 1:
								toast = Toast.makeText(getApplicationContext(), getString(R.string.sec2), Toast.LENGTH_SHORT);
								toast.show();
								break;
							case 2:
								toast = Toast.makeText(getApplicationContext(), getString(R.string.sec5), Toast.LENGTH_SHORT);
								toast.show();
								break;
							case 3:
								toast = Toast.makeText(getApplicationContext(), getString(R.string.sec10), Toast.LENGTH_SHORT);
								toast.show();
								break;
							}
						} else if(x>=cameraSwitchX && x<=cameraSwitchX+iconWidth && y>=cameraSwitchY && y<=cameraSwitchY+iconHeight) {
							playSound(1);
							// Switching needs a second camera; the activity then restarts with its
							// own intent, and the new instance opens the camera named by the saved
							// flag.
							if(Camera.getNumberOfCameras()<=1) {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.camera_one), Toast.LENGTH_SHORT);
								toast.show();
							} else {
								bFrontCamera = !bFrontCamera;
								SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
								String str;
								if(bFrontCamera==true) str = "true"; else str = "false";
								exdata.edit().putString(PREF_FRONTCAMERA, str).commit();
								Intent intent = getIntent();
								CloneCamera.this.finish();
								startActivity(intent);
							}
						} else if(x>=lightX && x<=lightX+iconWidth && y>=lightY && y<=lightY+iconHeight) {
							demoView.invalidate();
							playSound(1);
							if(cameraParameters==null) {
								if(camera!=null) {
									cameraParameters = camera.getParameters();
								}
							}
							if(cameraParameters==null) {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT);
								toast.show();
							} else {
								List<String> flashModes = cameraParameters.getSupportedFlashModes();
								if(flashModes==null) {
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT);
									toast.show();
								} else if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
									// The torch is toggled only when the camera lists the torch
									// flash mode; otherwise, or when setParameters fails, a toast
									// says the light is not available.
									bLight = !bLight;
									if(bLight==true) {
										cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
										Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.flash_on), Toast.LENGTH_SHORT);
										toast.show();
									} else {
										cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
										Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.flash_off), Toast.LENGTH_SHORT);
										toast.show();
									}
									try {
										camera.setParameters(cameraParameters);
									} catch(Exception e) {
										Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT);
										toast.show();
									}
								} else {
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						} else if(x>=resolutionX && x<=resolutionX+iconWidth && y>=resolutionY && y<=resolutionY+iconHeight) {
							bHighResolution = !bHighResolution;
							demoView.invalidate();
							SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
							String str;
							if(bHighResolution==true) str = "true"; else str = "false";
							exdata.edit().putString(PREF_HIGHRESOLUTION, str).commit();
							playSound(1);
							if(bHighResolution==true) { 
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.resolution_high), Toast.LENGTH_SHORT);
								toast.show();
							}
							else {
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.resolution_low), Toast.LENGTH_SHORT);
								toast.show();
							}
							// Full-resolution strips from the other mode are discarded and
							// shooting restarts, so strips of both kinds never mix.
							if(bitmap1_take!=null) {
								bitmap1_take.recycle();
							}
							bitmap1_take = null; 
							if(bitmap2_take!=null) {
								bitmap2_take.recycle();
							}
							bitmap2_take = null;
							if(bitmap3_take!=null) {
								bitmap3_take.recycle();
							}
							bitmap3_take = null;
							if(bitmap4_take!=null) {
								bitmap4_take.recycle();
							}
							bitmap4_take = null;
							stage = 0;
							calRedoPos();
						} else if(x>=showIntroX && x<=showIntroX+iconWidth && y>=showIntroY && y<=showIntroY+iconHeight) {
							playSound(1);
							bIntro = true;
							introStage = 0;
							demoView.invalidate();
						} else {
							// A tap on no item closes the settings page.
							bSetting = false;
							playSound(1);
						}
					} else if(stage>0 && x>=redoX && x<=redoX+iconWidth && y>=redoY && y<=redoY+iconHeight) {
						// Redo steps back one strip and restarts preview, so the next shot retakes
						// that strip; this also reopens shooting after the last strip.
						if(stage>0) stage = stage-1;
						calRedoPos();
						playSound(2);
						if(camera!=null) {
							camera.setPreviewCallback(previewCallback);
							camera.startPreview();
						}
					} else if(stage==shotNum) {
						// Save composes all strips at picture resolution into one JPEG in folder,
						// then returns to stage 0.
						if(x>=saveX && x<=saveX+iconWidth && y>=saveY && y<=saveY+iconHeight) {
							FileOutputStream fos = null;
							try {
								playSound(3);
								// The name carries month, day, hour, minute and second, so names
								// sort in time order within a year.
								String timestamp = new SimpleDateFormat("MMddHHmmss").format(new Date());
								String fileName = "CloneCamera"+timestamp+".jpg";
								fos = new FileOutputStream(new File(folder,fileName));
								// rate converts display-pixel shifts to picture pixels; example: a
								// picture 3000 high shown 800 high gives 3.75.
								float rate = (float)height_take/(float)height_disp;
								if(bitmap_take!=null) {
									bitmap_take.recycle();
									bitmap_take = null;
								}
								// The frame buffers are freed before the large composite is
								// allocated, lowering peak memory.
								if(bitmap_disp!=null) {
									bitmap_disp.recycle();
									bitmap_disp = null;
								}
								// The output loses shiftMax-shiftMin display pixels of height,
								// scaled by rate, and each strip is drawn shiftMax above its own
								// offset, so the strip with the largest offset lands at y 0.
								// Example: shifts 0 and 8 at rate 3.75 give a height 30 pixels
								// less, strip 1 at y -30, strip 2 at 0.
								Bitmap bitmapAll = Bitmap.createBitmap(width_take, height_take+(int)((shiftMin-shiftMax)*rate), Bitmap.Config.RGB_565);
								Canvas canvas = new Canvas(bitmapAll);
								canvas.scale(1, 1); 
								switch(shotNum) {
									case 2: 
										canvas.drawBitmap(bitmap1_take, 0, rate*(shiftY1-shiftMax), null);
										canvas.drawBitmap(bitmap2_take, width_take/shotNum, rate*(shiftY2-shiftMax), null);
										bitmap1_take.recycle();
										bitmap1_take = null;
										bitmap2_take.recycle();
										bitmap2_take = null; 
										break;
									case 3: 
										canvas.drawBitmap(bitmap1_take, 0, rate*(shiftY1-shiftMax), null);
										canvas.drawBitmap(bitmap2_take, width_take/shotNum, rate*(shiftY2-shiftMax), null);
										canvas.drawBitmap(bitmap3_take, width_take/shotNum*2, rate*(shiftY3-shiftMax), null);
										bitmap1_take.recycle();
										bitmap1_take = null;
										bitmap2_take.recycle();
										bitmap2_take = null;
										bitmap3_take.recycle();
										bitmap3_take = null;
										break;
									case 4: 
										canvas.drawBitmap(bitmap1_take, 0, rate*(shiftY1-shiftMax), null);
										canvas.drawBitmap(bitmap2_take, width_take/shotNum, rate*(shiftY2-shiftMax), null);
										canvas.drawBitmap(bitmap3_take, width_take/shotNum*2, rate*(shiftY3-shiftMax), null);
										canvas.drawBitmap(bitmap4_take, width_take/shotNum*3, rate*(shiftY4-shiftMax), null);
										bitmap1_take.recycle();
										bitmap1_take = null;
										bitmap2_take.recycle();
										bitmap2_take = null;
										bitmap3_take.recycle();
										bitmap3_take = null;
										bitmap4_take.recycle();
										bitmap4_take = null; 
										break;
									default:break;
								}
								// JPEG at quality 90; the composite is recycled as soon as it has
								// been written.
								bitmapAll.compress(Bitmap.CompressFormat.JPEG, 90, fos);
								bitmapAll.recycle(); 
								fos.flush();
								fos.close();
								
						        Toast toast2 = Toast.makeText(getApplicationContext(), fileName+getString(R.string.saved), Toast.LENGTH_LONG);
						        toast2.show();
								// After a successful save, shooting starts over from the first
								// strip.
								stage = 0;
								calRedoPos();
								camera.setPreviewCallback(previewCallback);
								camera.startPreview();
							} catch(Exception e) {
								e.printStackTrace();
								// On any failure the stream is closed if it was opened and a
								// failure toast is shown; stage stays at shotNum.
								if(fos!=null) try { fos.close(); } catch(IOException e2) { }
								Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_LONG);
								toast.show();
							}
						} else if(x>=deleteX && x<=deleteX+iconWidth && y>=deleteY && y<=deleteY+iconHeight) {
							// Delete drops the current set and restarts preview; the strips stay
							// in memory until new shots replace them.
							stage = 0;
							calRedoPos();
							playSound(2);
							camera.setPreviewCallback(previewCallback);
							camera.startPreview();
						} else if(x>=controlX1 && x<=controlX1+iconWidth && y>=controlY && y<=controlY+iconHeight) {
							// Each handle selects its strip for the arrows; while controlInd is
							// -1, taps on arrow positions do nothing.
							controlInd = 0;
							calLightPos(controlInd);
							playSound(2);
						} else if(x>=controlX2 && x<=controlX2+iconWidth && y>=controlY && y<=controlY+iconHeight) {
							controlInd = 1;
							calLightPos(controlInd);
							playSound(2);
						} else if(x>=controlX3 && x<=controlX3+iconWidth && y>=controlY && y<=controlY+iconHeight) {
							controlInd = 2;
							calLightPos(controlInd);
							playSound(2);
						} else if(x>=controlX4 && x<=controlX4+iconWidth && y>=controlY && y<=controlY+iconHeight) {
							controlInd = 3;
							calLightPos(controlInd);
							playSound(2);	
						} else if(controlInd==-1);
						else if(x>=maxLightUpX && x<=maxLightUpX+iconWidth && y>=maxLightUpY && y<=maxLightUpY+iconHeight) {
							// Brightness changes both copies of the selected strip: in high
							// resolution the display strip is rescaled from the adjusted picture
							// strip, otherwise the same step is applied to the display strip
							// directly.
							Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT);
							toast3.show();
							playSound(2);
							switch(controlInd) {
								case 3:
									calLight(bitmap4_take, MAX_LIGHT_INTERVAL);
									if(bHighResolution==true) replaceBitmapDisp(4);
									else calLight(bitmap4_disp, MAX_LIGHT_INTERVAL);
									break;
								case 2:
									calLight(bitmap3_take, MAX_LIGHT_INTERVAL);
									if(bHighResolution==true) replaceBitmapDisp(3);
									else calLight(bitmap3_disp, MAX_LIGHT_INTERVAL);
									break;
								case 1:
									calLight(bitmap2_take, MAX_LIGHT_INTERVAL);
									if(bHighResolution==true) replaceBitmapDisp(2);
									else calLight(bitmap2_disp, MAX_LIGHT_INTERVAL);
									break;
								default:
									calLight(bitmap1_take, MAX_LIGHT_INTERVAL);
									if(bHighResolution==true) replaceBitmapDisp(1);
									else calLight(bitmap1_disp, MAX_LIGHT_INTERVAL);
									break;
							}
						} else if(x>=minLightUpX && x<=minLightUpX+iconWidth && y>=minLightUpY && y<=minLightUpY+iconHeight) {
							Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT);
							toast3.show();
							playSound(2);
							switch(controlInd) {
								case 3:
									calLight(bitmap4_take, MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(4);
									else calLight(bitmap4_disp, MIN_LIGHT_INTERVAL);
									break;
								case 2:
									calLight(bitmap3_take, MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(3);
									else calLight(bitmap3_disp, MIN_LIGHT_INTERVAL);
									break;
								case 1:
									calLight(bitmap2_take, MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(2);
									else calLight(bitmap2_disp, MIN_LIGHT_INTERVAL);
									break;
								default:
									calLight(bitmap1_take, MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(1);
									else calLight(bitmap1_disp, MIN_LIGHT_INTERVAL);
									break;
							}
						} else if(x>=maxLightDownX && x<=maxLightDownX+iconWidth && y>=maxLightDownY && y<=maxLightDownY+iconHeight) {
							Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT);
							toast3.show();
							playSound(2);
							switch(controlInd) {
								case 3:
									calLight(bitmap4_take, -MAX_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(4);
									else calLight(bitmap4_disp, -MAX_LIGHT_INTERVAL);
									break;
								case 2:
									calLight(bitmap3_take, -MAX_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(3);
									else calLight(bitmap3_disp, -MAX_LIGHT_INTERVAL);
									break;
								case 1:
									calLight(bitmap2_take, -MAX_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(2);
									else calLight(bitmap2_disp, -MAX_LIGHT_INTERVAL);
									break;
								default:
									calLight(bitmap1_take, -MAX_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(1);
									else calLight(bitmap1_disp, -MAX_LIGHT_INTERVAL);
									break;
							}
						} else if(x>=minLightDownX && x<=minLightDownX+iconWidth && y>=minLightDownY && y<=minLightDownY+iconHeight) {
							Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT);
							toast3.show();
							playSound(2);
							switch(controlInd) {
								case 3:
									calLight(bitmap4_take, -MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(4);
									else calLight(bitmap4_disp, -MIN_LIGHT_INTERVAL);
									break;
								case 2:
									calLight(bitmap3_take, -MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(3);
									else calLight(bitmap3_disp, -MIN_LIGHT_INTERVAL);
									break;
								case 1:
									calLight(bitmap2_take, -MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(2);
									else calLight(bitmap2_disp, -MIN_LIGHT_INTERVAL);
									break;
								default:
									calLight(bitmap1_take, -MIN_LIGHT_INTERVAL);
									if(bHighResolution) replaceBitmapDisp(1);
									else calLight(bitmap1_disp, -MIN_LIGHT_INTERVAL);
									break;
							}
						} else if(x>=maxUpX && x<=maxUpX+iconWidth && y>=maxUpY && y<=maxUpY+iconHeight) {
							// Up arrows pass negative steps, since a smaller y draws the strip
							// higher.
							playSound(2);
							calShift(-MAX_SHIFT_INTERVAL);
						} else if(x>=minUpX && x<=minUpX+iconWidth && y>=minUpY && y<=minUpY+iconHeight) {
							playSound(2);
							calShift(-MIN_SHIFT_INTERVAL);
						} else if(x>=maxDownX && x<=maxDownX+iconWidth && y>=maxDownY && y<=maxDownY+iconHeight) {
							playSound(2);
							calShift(MAX_SHIFT_INTERVAL);
						} else if(x>=minDownX && x<=minDownX+iconWidth && y>=minDownY && y<=minDownY+iconHeight) {
							playSound(2);
							calShift(MIN_SHIFT_INTERVAL);
						} else {
							// A tap on no control clears the selection.
							controlInd = -1;
							playSound(2);
						}
					} else if(x>=openFileX && x<=openFileX+iconWidth && y>=openFileY && y<=openFileY+iconHeight) {
						// Opens the newest saved picture in showPicture, or says none exists.
						demoView.invalidate();
						playSound(1);
						Toast toast4 = Toast.makeText(getApplicationContext(), getString(R.string.open_file), Toast.LENGTH_SHORT);
						toast4.show();
						// Arrays.sort on File orders by path, so with the timestamped names the
						// backward scan stops at the newest non-directory file starting with
						// CloneCamera; listFiles returns null when the folder cannot be listed.
						File[] files = folder.listFiles();
						if(files!=null) {
							Arrays.sort(files);
							int i;
							for(i=files.length-1;i>=0;--i) {
								File f = files[i];
								if(f.isDirectory() || !f.getName().startsWith("CloneCamera")) continue;
								else break;
							}
							if(i<0) {
								Toast toast5 = Toast.makeText(getApplicationContext(), getString(R.string.no_file), Toast.LENGTH_SHORT);
								toast5.show();
							}
							else {
								Toast toast5 = Toast.makeText(getApplicationContext(), getString(R.string.file_path)+files[i].getAbsolutePath(), Toast.LENGTH_LONG);
								toast5.show();
								SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
								// Stores 0 under PREF_RESIND and then starts showPicture.
								exdata.edit().putString(PREF_RESIND, String.valueOf(0)).commit();
								Intent intent = new Intent();
								intent.setClass(CloneCamera.this, showPicture.class);
								startActivity(intent);
							}
						} else {
							Toast toast5 = Toast.makeText(getApplicationContext(), getString(R.string.no_memory_card), Toast.LENGTH_SHORT);
							toast5.show();
						}
					} else if(x>=shotX && x<=shotX+iconWidth && y>=shotY && y<=shotY+iconHeight) {
						// Without a timer the shot is taken at once; otherwise only the countdown
						// is set and MyTimer fires the shot.
						if(timerInd==0) shot();
						else {
							playSound(1);
							// Timer lengths in milliseconds for timerInd 1, 2 and 3.
							if(timerInd==1) timerCount = 2000;
							else if(timerInd==2) timerCount = 5000;
							else timerCount = 10000;
							timerEnd = SystemClock.elapsedRealtime()+timerCount;
						}
					} else if(timerInd==0 && x>=matchRateX && x<=matchRateX+iconWidth && y>=matchRateY && y<=matchRateY+iconHeight) {
						// Switching match rate in either direction disarms the auto-shot, and the
						// new state is saved.
						bMatchRate = !bMatchRate;
						bMatchShot = false;
						SharedPreferences exdata = getSharedPreferences(PREF, MODE_PRIVATE);
						String str;
						if(bMatchRate==true) str = "true"; else str = "false";
						exdata.edit().putString(PREF_MATCHRATE, str).commit();
						demoView.invalidate();
						playSound(1);
						if(bMatchRate==true) {
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.matchrate_on), Toast.LENGTH_SHORT);
							toast.show();
						}
						else {
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.matchrate_off), Toast.LENGTH_SHORT);
							toast.show();
						}
					} else if(timerInd==0 && x>=matchShotX && x<=matchShotX+iconWidth && y>=matchShotY && y<=matchShotY+iconHeight && bMatchRate==true) {
						// The auto-shot toggle is not saved, so each launch starts with it off.
						bMatchShot = !bMatchShot;
						demoView.invalidate();
						playSound(1);
						if(bMatchShot==true) {
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.matchshot_on), Toast.LENGTH_SHORT);
							toast.show();
						}
						else {
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.matchshot_off), Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					demoView.invalidate();
					mt.cancel();
					mt.start();
					default: break; 
			} 
			return true; 
		} 
	}

	/**
	 * Camera preview surface: opens the camera when the surface exists, sets picture and preview
	 * sizes when it changes, and releases the camera when it goes away.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback { 
		SurfaceHolder mHolder; 
		
		/**
		 * Push-buffer type is set up front, as older platforms require it for camera preview
		 * surfaces.
		 */
		Preview(Context context) { 
			super(context); 
			mHolder = getHolder(); 
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} 
	
		// Picks the picture and preview sizes whose aspect ratio is closest to the screen's, among the larger ones within MAX_PIC_SIZE.
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { 
			// ind 0 is the fallback when no ranked size qualifies.
			int ind = 0;
			// Target aspect as height over width; a 1280x720 screen gives 0.5625.
			float rate = (float)screenHeight/(float)screenWidth;
			int[] rankedInd, rankedSum;
			
			if(camera!=null) { 
				// Parameters are read again on every surface change.
				cameraParameters = camera.getParameters();
				List<Size> sizes = cameraParameters.getSupportedPictureSizes();  
				if(sizes!=null) {
					// Keeps the indMid largest sizes, ranked by width+height, in descending order.
					// rankedInd holds list indices and rankedSum their sums, and -1 marks an empty
					// slot. With 8 supported sizes, indMid is 4.
					int indMid = sizes.size()/2;
					// Empty slots hold -1, so any size's sum reaches them.
					rankedInd = new int[indMid]; for(int i=0; i<indMid; i++) rankedInd[i] = -1;
					rankedSum = new int[indMid]; for(int i=0; i<indMid; i++) rankedSum[i] = -1;
					// Sizes from list index 1 onward go into the first slot whose sum they reach
					// or beat; later slots shift down one and the last drops off. Sizes over
					// MAX_PIC_SIZE are skipped.
					for(int i=1; i<sizes.size(); i++) {
						for(int j=0; j<indMid; j++) {
							if((sizes.get(i).width+sizes.get(i).height)<rankedSum[j]) continue;
							if((sizes.get(i).width*sizes.get(i).height)>MAX_PIC_SIZE) continue;
							for(int k=indMid-1; k>j; k--) {
								rankedInd[k] = rankedInd[k-1];
								rankedSum[k] = rankedSum[k-1];
							}
							rankedInd[j] = i; rankedSum[j] = sizes.get(i).width+sizes.get(i).height;
							break;
						}
					} 
					// Among ranked slots 1 onward, the size whose height/width is nearest the
					// screen's wins. Example against 0.5625: 1920x1080 differs by 0, 1600x1200 by
					// 0.1875. If no slot qualifies, the list's first size is used.
					float minF = 9999;
					for(int i=1; i<indMid; i++) { 
						if(rankedInd[i]!=-1) {
							if(minF>Math.abs((float)sizes.get(rankedInd[i]).height/(float)sizes.get(rankedInd[i]).width-rate)) {
								minF = Math.abs((float)sizes.get(rankedInd[i]).height/(float)sizes.get(rankedInd[i]).width-rate);
								ind = rankedInd[i];
							}
						}
					} 
					// The chosen picture size is kept in highWidth and highHeight as well as set
					// on the parameters.
					Size size = sizes.get(ind);
					highWidth = size.width;
					highHeight = size.height;
					cameraParameters.setPictureSize(highWidth, highHeight);
				}
				// Preview size is chosen with the same ranking and ratio rule as the picture size.
				List<Size> sizes2 = cameraParameters.getSupportedPreviewSizes();  
				if(sizes2!=null) { 
					int indMid = sizes2.size()/2; 
					rankedInd = new int[indMid]; for(int i=0; i<indMid; i++) rankedInd[i] = -1;
					rankedSum = new int[indMid]; for(int i=0; i<indMid; i++) rankedSum[i] = -1;
					for(int i=1; i<sizes2.size(); i++) {
						for(int j=0; j<indMid; j++) {
							if((sizes2.get(i).width+sizes2.get(i).height)<rankedSum[j]) continue;
							if((sizes2.get(i).width*sizes2.get(i).height)>MAX_PIC_SIZE) continue;
							for(int k=indMid-1; k>j; k--) {
								rankedInd[k] = rankedInd[k-1];
								rankedSum[k] = rankedSum[k-1];
							}
							rankedInd[j] = i; rankedSum[j] = sizes2.get(i).width+sizes2.get(i).height;
							break;
						}
					}
					// ind is reset so a preview choice never reuses the picture list's index.
					ind = 0;
					float minF = 9999;
					for(int i=1; i<indMid; i++) { 
						if(rankedInd[i]!=-1) {
							if(minF>Math.abs((float)sizes2.get(rankedInd[i]).height/(float)sizes2.get(rankedInd[i]).width-rate)) {
								minF = Math.abs((float)sizes2.get(rankedInd[i]).height/(float)sizes2.get(rankedInd[i]).width-rate);
								ind = rankedInd[i];
							}
						}
					} 
					Size size = sizes2.get(ind);
					cameraParameters.setPreviewSize(size.width, size.height);
				}
				// The effect list is refreshed here, so setFilter uses this camera's effects.
				supportColorEffects = cameraParameters.getSupportedColorEffects();
				try {
					// A rejected parameter set is dropped and the camera's own is read back, so frames
					// are decoded at the preview size in use; starting preview is still attempted.
					camera.setParameters(cameraParameters); 
				} catch(Exception e) { cameraParameters = camera.getParameters(); } 
				// If preview cannot start the activity shows an error and finishes.
				try {
					camera.startPreview();
				} catch(Exception e) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT);
					toast.show();
					finish();
				}
			}
		} 
	
		/**
		 * Opens the camera once per activity instance, the front-facing one when saved, and
		 * attaches the surface and frame callback; sizes are set later in surfaceChanged.
		 */
		public void surfaceCreated(SurfaceHolder holder) { 
			// A camera already held is kept, so a recreated surface does not open it twice.
			if(camera==null) {
				if(bFrontCamera) {
					try {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} catch(Exception e) {
						camera = null;
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT);
						toast.show();
						finish();
					}
				}
				else {
					try {
						camera = Camera.open(); 
					} catch(Exception e) {
						camera = null;
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT);
						toast.show();
						finish();
					}
				}
				// If the surface cannot be attached the camera is released at once and the
				// activity finishes.
				if(camera!=null) {
					if(holder!=null) {
						try {
							camera.setPreviewDisplay(holder);
							camera.setPreviewCallback(previewCallback);
						} catch(IOException e) {
							camera.release(); 
							camera = null;
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT);
							toast.show();
							finish();
						} 
					}
				}
			}
		}
	
		/**
		 * Clears the frame callback before release so no frame reaches a released camera; the next
		 * surfaceCreated opens it again.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) { 
			if(camera!=null) { 
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
	} 
	
	/**
	 * Back asks for confirmation before finishing; other keys get the default handling.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
		boolean ret; 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exitMessage));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	finish();
			    }
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			});
			builder.show();
		} else ret = super.onKeyDown(keyCode, event);
		return ret;    
	} 

	/**
	 * Stops any sound and the ticker; the camera itself is released when the preview surface is
	 * destroyed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(mpSound!=null) {
			mpSound.stop();
			mpSound.release();
			mpSound=null;
		}
		mt.cancel();
	}
	
	/**
	 * Redraws, shows the strip count and restarts the ticker, which onPause stopped.
	 */
	@Override
	public void onResume() {
		demoView.invalidate();
		super.onResume(); 
		showNum();
		mt.cancel();
		mt.start();
	}
	
	/**
	 * The ticker is stopped here too, so no tick runs while the activity is not visible.
	 */
	@Override  
	protected void onStop() {
		super.onStop();
		mt.cancel();
	}
	
	/**
	 * Stops the ticker and frees the banner before the activity is destroyed.
	 */
	@Override  
	public void onDestroy() {
		mt.cancel();
		adView.destroy();
		super.onDestroy();
	}
}
