package com.velravik.camview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not a test: the README's start command runs it).
 * It runs the platform stand-in (accounts from -Dcamview.accounts=user:password,...), opens
 * WelcomeActivity as the launcher does, follows it to the screen it opens and prints that screen's
 * visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String accounts = System.getProperty("camview.accounts", "");
		PlatformServer server = PlatformServer.start(accounts.isEmpty() ? new String[0] : accounts.split(","));
		try {
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(welcome).getNextStartedActivity();
			}
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("== " + screen.getClass().getSimpleName() + " (isInternet " + next.getBooleanExtra("isInternet", false) + ")");
			print(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence s = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (s != null && s.length() > 0) {
				System.out.println(view.getClass().getSimpleName() + ": " + s);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
