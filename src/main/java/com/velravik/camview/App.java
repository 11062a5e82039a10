package com.velravik.camview;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import spider.szc.P2PLiveVideoActivity;

/**
 * The application: keeps the open screens (registered by BaseActivity) and a small map of data
 * handed between screens.
 */
public class App extends Application {
	private static App instance;
	private final List<Activity> activities = new ArrayList<Activity>();
	private final Map<String, Object> data = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Closes every open screen; LoginActivity's onDestroy then ends the process.
	 */
	public synchronized void forcedOffline() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}

	/**
	 * Closes the live video screen, if one is open.
	 */
	public synchronized void stopLiveVideoActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity instanceof P2PLiveVideoActivity) {
				activity.finish();
			}
		}
	}
}
