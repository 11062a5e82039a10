package com.velravik.camview.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.velravik.camview.App;

import java.io.File;

import spider.szc.JNI;

/**
 * Shared state of the logged-in session, the folders for snapshots and recordings, the start and
 * stop of the camera SDK, and the list screen's stream choice.
 */
public class ToolUtil {
	/** "0" logged in on the platform, "1" local login */
	public static String KEY = "";
	public static String LOGIN_NAME = "";
	public static String LOGIN_PASSWORD = "";
	public static String USERID = "";
	public static String SERVER = "";
	public static String TYPE = "";
	/** recordings, one folder a camera serial */
	public static String FILE_PATH;
	/** snapshots, one folder a camera serial */
	public static String IMAGE_PATH;

	public static final String SAVE_LOGIN = "CamLogin";
	public static final String SAVE_LOGIN_NAME = "loginname";
	public static final String SAVE_LOGIN_PASSWORD = "loginpassword";
	private static final String SAVE_VIDEO_STREAM = "videostream";

	public static final int MAX_BRIGHTNESS = 100;
	public static final int MAX_CONTRAST = 100;

	/** stream choices of the list screen */
	public static final int STREAM_AUTO = 0;
	public static final int STREAM_HD = 1;
	public static final int STREAM_SD = 2;

	private static boolean jniInited = false;
	private static OnJniInitCompleteListener jniListener;

	public interface OnJniInitCompleteListener {
		void onComplete(boolean compelte);
	}

	/**
	 * Points FILE_PATH and IMAGE_PATH at the login's folders under external storage.
	 */
	public ToolUtil(String loginName) {
		String user = loginName == null || loginName.length() == 0 ? "local" : loginName;
		File root = new File(Environment.getExternalStorageDirectory(), "IPCameraHA/" + user);
		FILE_PATH = new File(root, "video").getAbsolutePath();
		IMAGE_PATH = new File(root, "picture").getAbsolutePath();
	}

	public void makeFile() {
		new File(FILE_PATH).mkdirs();
		new File(IMAGE_PATH).mkdirs();
	}

	/**
	 * Starts the camera SDK; a listener set meanwhile is told once it is up.
	 */
	public static void initso() {
		JNI.init();
		OnJniInitCompleteListener listener;
		synchronized (ToolUtil.class) {
			jniInited = true;
			listener = jniListener;
			jniListener = null;
		}
		if (listener != null) {
			listener.onComplete(true);
		}
	}

	public static void uninit() {
		synchronized (ToolUtil.class) {
			jniInited = false;
		}
		JNI.uninit();
	}

	/**
	 * @return true when the SDK is already up (the listener is then not called), else the
	 *         listener is called once it is
	 */
	public static synchronized boolean setOnJniInitCompleteListener(OnJniInitCompleteListener listener) {
		if (jniInited) {
			return true;
		}
		jniListener = listener;
		return false;
	}

	/**
	 * @param forLive false: the list's choice (STREAM_AUTO, STREAM_HD, STREAM_SD); true: the
	 *                stream that startLiveVideo takes, 1 HD or 2 SD, auto giving HD on Wi-Fi
	 */
	public static int getVideoStream(boolean forLive) {
		App app = App.getInstance();
		int stream = app.getSharedPreferences(SAVE_LOGIN, Context.MODE_PRIVATE).getInt(SAVE_VIDEO_STREAM, STREAM_AUTO);
		if (!forLive || stream != STREAM_AUTO) {
			return stream;
		}
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? STREAM_HD : STREAM_SD;
	}

	public static void setVideoStream(int stream) {
		SharedPreferences.Editor editor = App.getInstance().getSharedPreferences(SAVE_LOGIN, Context.MODE_PRIVATE).edit();
		editor.putInt(SAVE_VIDEO_STREAM, stream);
		editor.commit();
	}
}
