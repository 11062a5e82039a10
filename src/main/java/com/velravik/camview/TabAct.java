/*
 * Builds the main tab screen. Depending on ToolUtil.KEY, it adds a camera-list tab under one of
 * two tags, then always adds the image, recording and about tabs. A RadioGroup switches between
 * tabs by tag. It also starts a background thread that calls makeFile on a ToolUtil created for
 * the chosen mode.
 */
package com.velravik.camview;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.velravik.camview.util.ToolUtil;
import com.lorrevio.IPCameraHA.R;

/**
 * 自定义主窗口
 * 
 * 
 */

public class TabAct extends TabActivity implements Runnable {

	private TabHost tabHost;
	private final String TAG = TabAct.class.getSimpleName();
	private ToolUtil toolUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tabhost);

		super.onCreate(savedInstanceState);

		tabHost = getTabHost();
		// With KEY "0", the ToolUtil gets the login name, and with "1" it gets an empty name. Any
		// other KEY adds no list tab and leaves toolUtil null, so run does nothing and tab 0
		// becomes the image tab.
		if ("0".equals(ToolUtil.KEY)) {
			toolUtil = new ToolUtil(ToolUtil.LOGIN_NAME);
			Intent intent = new Intent().setClass(this,
					RemoteListActivity.class);
			TabHost.TabSpec spec = tabHost.newTabSpec("平台列表").setIndicator("平台列表")
					.setContent(intent);
			tabHost.addTab(spec);

		} else if ("1".equals(ToolUtil.KEY)) {

			toolUtil = new ToolUtil("");
			Intent intent = new Intent().setClass(this,
					RemoteListActivity.class);
			TabHost.TabSpec spec = tabHost.newTabSpec("本地列表").setIndicator("本地列表")
					.setContent(intent);
			tabHost.addTab(spec);
		}

		// The thread starts after toolUtil is assigned above, because run reads that field.
		new Thread(this).start();
		Intent intent = new Intent().setClass(this, ImageListActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("图片查看").setIndicator("图片查看")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, RecodeFileListActivity.class);
		spec = tabHost.newTabSpec("录像查看").setIndicator("录像查看")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, AboutActivity.class);
		spec = tabHost.newTabSpec("关于").setIndicator("关于")
				.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);

		RadioGroup radioGroup = (RadioGroup) this
				.findViewById(R.id.main_tab_group);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						// 平台列表
						case R.id.main_tab_myCam:
							// The list button picks the tag that matches the tab added in the same
							// KEY branch above.
							if ("0".equals(ToolUtil.KEY))
								tabHost.setCurrentTabByTag("平台列表");
							else
								tabHost.setCurrentTabByTag("本地列表");
							break;
						case R.id.main_tab_Image:
							tabHost.setCurrentTabByTag("图片查看");
							break;
						case R.id.main_tab_Recode:
							tabHost.setCurrentTabByTag("录像查看");
							break;
						case R.id.main_tab_About:
							tabHost.setCurrentTabByTag("关于");
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void run() {
		if (toolUtil != null)
			toolUtil.makeFile();
	}
}
