/*
 * Static helpers for a remote mediation feature. loadSettings copies a JSON settings document into
 * the public flags, getApps fetches a list of promoted apps, and getRandomApp draws from that list
 * without repeats. The network calls run on new threads and report through an IListener, so
 * callbacks can arrive off the main thread. Both JSON fetches go through readUrl, while
 * getBitmapFromURL and scaleBitmap fetch an image and size it for the screen.
 */
package com.rallato.mediation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	
	/**
	 * The flags start false, and only loadSettings changes them, from its background thread.
	 */
	public static boolean onstart = false;
	public static boolean bubble = false;
	public static boolean push = false;
	public static boolean icon = false;
	public static boolean overlay = false;
	public static boolean video = false;
	
	/**
	 * A start value of 0 makes the first call always fetch.
	 */
	private static long lastSettingsUpdate = 0L;
	
	public static void loadSettings(final IListener listener) {
		
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		// Throttles fetches to one per SETTINGS_UPDATE_INTERVAL: with a 10-minute interval, a call
		// 5 minutes after the last fetch skips the network.
		if (currentTime - lastSettingsUpdate > IConstants.SETTINGS_UPDATE_INTERVAL) {
			
			// The timestamp is stored before the fetch, so a failed fetch still blocks retries
			// until the interval passes.
			lastSettingsUpdate = currentTime;
			
			// The listener is called on the background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						JSONObject json = fetchSettingsJSON();
			 			onstart = json.getBoolean("onstart");
			 			bubble = json.getBoolean("bubble");
			 			// push and icon are read only while false, so once set true they stay true
			 			// for the life of the process.
			 			if (!push)
			 				push = json.getBoolean("push");
			 			if (!icon)
			 				icon = json.getBoolean("icon");
			 			overlay = json.getBoolean("overlay");
			 			video = json.getBoolean("video");
						listener.onSettingsLoaded();
					} catch (Exception e) {
			 			e.printStackTrace();
						// Runs even on failure. Flags read before the failing key keep their new
						// values and the rest keep their old ones.
						listener.onSettingsLoaded();
					}
		 		}
			}).start();
			
		} else {
			// Throttled path: calls back at once on the caller's thread with the current flags.
			listener.onSettingsLoaded();
		}
	}
	
	/**
	 * The listener is called only when a non-empty list parses fully; on an empty list, a missing
	 * key or a network error it is never called.
	 */
	public static void getApps(final String pID, final IListener listener) {
 		
 		new Thread(new Runnable() {
			@Override
			public void run() {
		 		try {
		 			JSONObject json = fetchAppsJSON(pID);
		 			if (json != null) {
		 				JSONArray appsJson = json.getJSONArray("apps");
		 				if (appsJson.length() > 0) {
		 					List<App> apps = new ArrayList<App>();
		 					for (int i=0; i<appsJson.length(); i++) {
		 						JSONObject o = appsJson.getJSONObject(i);
		 						App app = new App();
		 						app.setTitle(o.getString("title"));
		 						app.setDesc(o.getString("desc"));
		 						app.setUrlImg(o.getString("urlImg"));
		 						app.setUrlApp(o.getString("urlApp"));
		 						apps.add(app);
		 					}
		 					listener.onAppsLoaded(apps);
		 					return;
		 				}
		 			}		 		
		 		} catch (Exception e) {
		 			e.printStackTrace();
		 		}
	 		}
	 	}).start();
 	}
	
	/**
	 * Returns null for a null or empty list.
	 */
	public static App getRandomApp(List<App> apps) {
		App app = null;
		try {
			if (apps != null && apps.size() > 0) {
				Random rand = new Random();
				int i = rand.nextInt(apps.size());
				app = apps.get(i);
				// Removes the chosen app from the caller's list, so repeated calls give distinct
				// apps until the list runs out. If the removal throws, the app is still returned.
				apps.remove(app);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return app;
	}
	
	private static JSONObject fetchAppsJSON(String pID) throws Exception {
	    // Asks for 5 apps in JSON form for the given id.
	    String url = IConstants.APPS_URL + "?id=" + pID + "&cnt=5&type=json";
	    String jsonStr = readUrl(url);
	    return new JSONObject(jsonStr);
	}  
	
	private static JSONObject fetchSettingsJSON() throws Exception {
		String jsonStr = readUrl(IConstants.CONFIG_URL);
	    return new JSONObject(jsonStr);
	}
	  
	/**
	 * Reads the whole response into a string in chunks of 1024 chars with the platform's default
	 * charset, and closes the reader in every case.
	 */
	private static String readUrl(String urlString) throws Exception {
	    BufferedReader reader = null;
	    try {
	        URL url = new URL(urlString);
	        reader = new BufferedReader(new InputStreamReader(url.openStream()));
	        StringBuffer buffer = new StringBuffer();
	        char[] chars = new char[1024];
	        int read;
	        while ((read = reader.read(chars)) != -1)
	            buffer.append(chars, 0, read); 
	        return buffer.toString();
	    } finally {
	        if (reader != null)
	            reader.close();
	    }
	}
	
	/**
	 * Returns null when the connection fails or when BitmapFactory cannot decode the stream.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    Bitmap bitmap = null;
	    HttpURLConnection connection = null;
		try {
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);	        
	        input.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (connection != null)
	            connection.disconnect();
	    }
        return bitmap;
	}
	
	/**
	 * newHeight is in dp and becomes pixels through the screen density, and the width keeps the
	 * aspect ratio: 50 dp at density 2.0 gives h=100, and a 300x200 photo gives w=30000/200.0=150.
	 */
	public static Bitmap scaleBitmap(Bitmap photo, int newHeight, Context context) {
    	float densityMultiplier = context.getResources().getDisplayMetrics().density;        
		int h= (int) (newHeight*densityMultiplier);
		int w= (int) (h * photo.getWidth()/((double) photo.getHeight()));
		return Bitmap.createScaledBitmap(photo, w, h, true);
    }
}
