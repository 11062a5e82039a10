/*
 * Reads and writes each camera's quality by serial. setVideoQuality updates both the map and the
 * preferences, and getVideoQuality tries the map before the stored value.
 */
package com.velravik.camview.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velravik.camview.App;
import com.velravik.camview.entity.CameraRec;

import java.util.HashMap;
import java.util.Map;

/**
 * The video quality chosen per camera (by serial): 0 lowest .. 4 highest, or QUALITY_AUTO (the
 * default). Kept in App's preferences, with the list screen's cameras held in memory meanwhile.
 */
public class VideoQuality {
	public static final int QUALITY_AUTO = 5;
	public static final int QUALITY_MANUALLY = 6;
	private static final String PREFS = "VideoQuality";
	private static final Map<String, Integer> qualities = new HashMap<String, Integer>();

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Rebuilds the map from the preferences and drops whatever it held before. Entries whose value
	 * is not an Integer are skipped.
	 */
	public static synchronized void initVideoQuality() {
		qualities.clear();
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			if (e.getValue() instanceof Integer) {
				qualities.put(e.getKey(), (Integer) e.getValue());
			}
		}
	}

	public static synchronized void uninitVideoQuality() {
		qualities.clear();
	}

	public static synchronized int getVideoQuality(CameraRec camera) {
		Integer quality = qualities.get(camera.sn);
		// A serial missing from the map, for example before initVideoQuality or after
		// uninitVideoQuality, is read from the preferences, or is QUALITY_AUTO when never set. The
		// value read is not put into the map.
		return quality != null ? quality : prefs().getInt(camera.sn, QUALITY_AUTO);
	}

	public static synchronized void setVideoQuality(CameraRec camera, int quality) {
		qualities.put(camera.sn, quality);
		// commit writes synchronously, on the caller's thread, while the class lock is held.
		prefs().edit().putInt(camera.sn, quality).commit();
	}
}
