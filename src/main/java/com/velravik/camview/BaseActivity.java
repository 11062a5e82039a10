package com.velravik.camview;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of every screen: registers it with App while it is alive.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		App.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
