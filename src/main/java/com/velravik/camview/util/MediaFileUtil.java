package com.velravik.camview.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.velravik.camview.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cache of each camera's last picture, one file a serial number in the app's files, so the lists
 * and the settings screen can show it.
 */
public class MediaFileUtil {
	private static final String TAG = MediaFileUtil.class.getSimpleName();
	private static final String CACHE_DIR = "imagecache";

	private static File getCacheFile(String sn) {
		File dir = new File(App.getInstance().getFilesDir(), CACHE_DIR);
		return new File(dir, sn + ".jpg");
	}

	/**
	 * @return the camera's cached picture, or null when none was saved
	 */
	public static Bitmap getImageCache(String sn) {
		if (TextUtils.isEmpty(sn)) {
			return null;
		}
		File file = getCacheFile(sn);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Keeps the picture as the camera's cached one; a null picture leaves the cache as it is.
	 */
	public static synchronized void saveImageCache(String sn, Bitmap bitmap) {
		if (TextUtils.isEmpty(sn) || bitmap == null) {
			return;
		}
		File file = getCacheFile(sn);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "saveImageCache:" + sn, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
