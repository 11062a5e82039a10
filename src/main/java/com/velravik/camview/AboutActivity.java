/*
 * Shows the static about screen by inflating its layout when the activity is created.
 */
package com.velravik.camview;

import android.os.Bundle;

import com.lorrevio.IPCameraHA.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutlist);
	}
	
	
}
