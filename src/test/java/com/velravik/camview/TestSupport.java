/*
 * Shared helpers for the Robolectric tests: a polling loop that advances the main looper until a
 * condition holds, a camera-list file handed to JNI through the "camview.cameras" system property,
 * static login fields set on ToolUtil, raw HTTP posts to XmlRequstTool.PLATFORM, and shortcuts for
 * reading strings, views and list rows. waitFor wraps within with a 15-second limit and turns a
 * timeout into a failed assertion.
 */
package com.velravik.camview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import spider.szc.JNI;

/** Helpers the test classes share. */
public class TestSupport {

	/** idles the main looper (its clock 20 ms on each time) until done, at most msec; whether done */
	public static boolean within(long msec, Callable<Boolean> done) {
		try {
			// Each round sleeps 20 ms of real time and also advances the looper clock 20 ms, so
			// background threads and posted main-thread work both get a chance to progress.
			for (long end = System.currentTimeMillis() + msec; ; Thread.sleep(20)) {
				// Lateness is taken before calling done, so one last check still runs after the
				// deadline has passed.
				boolean late = System.currentTimeMillis() > end;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (done.call()) {
					// One more idle after success lets work posted at the moment the condition
					// became true run before the caller goes on.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
					return true;
				}
				if (late) {
					return false;
				}
			}
		} catch (Exception e) {
			// Failures from done or from sleep become an AssertionError, which fails the calling
			// test.
			throw new AssertionError(e);
		}
	}

	public static void waitFor(String what, Callable<Boolean> done) {
		assertTrue("timed out waiting for " + what, within(15000, done));
	}

	public static void waitFor(Callable<Boolean> done) {
		waitFor("it", done);
	}

	/** points the SDK stand-in at a file of these cameras ("serial name ip port user password") */
	public static void cameras(String... lines) throws IOException {
		File file = File.createTempFile("cameras", ".txt");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		for (String line : lines) {
			w.write(line + "\n");
		}
		w.close();
		// The file is closed and the property set before JNI.init runs.
		System.setProperty("camview.cameras", file.getPath());
		JNI.init();
	}

	public static void setLogin(String key, String name, String password) {
		ToolUtil.KEY = key;
		ToolUtil.LOGIN_NAME = name;
		ToolUtil.LOGIN_PASSWORD = password;
	}

	/** posts body to the platform stand-in at path (after its address) */
	public static HttpURLConnection post(String path, String body) throws IOException {
		// The path is appended straight after the address with no slash, so a path such as
		// ":8080/alarm?..." selects another port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + XmlRequstTool.PLATFORM + path).openConnection();
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(body.getBytes("utf-8"));
		// Nothing is read here; the caller reads the reply, for example with getResponseCode().
		os.close();
		return c;
	}

	public static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static View row(AbsListView list, int position) {
		// A null convertView makes the adapter build a fresh row view.
		return list.getAdapter().getView(position, null, list);
	}
}
