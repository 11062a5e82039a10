/*
 * Shows and edits a camera's motion alarm switches with three checkboxes. On create it reads the
 * CameraRec passed under the "camera" extra, binds views and click handlers, then loads the
 * current MotionInfo through ConnectManager on a background thread behind a spinner that cannot be
 * dismissed. The loaded MotionInfo is kept as the baseline: Reset redraws the checkboxes from it,
 * and OK sends a new MotionInfo built from its channel and the current checkbox states. If the
 * load fails, a toast is shown and the activity closes.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;
import spider.szc.JNI;

public class SettingAlarmMotionActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String TAG = SettingAlarmMotionActivity.class
			.getSimpleName();

	private Button btBack, btOk, btReset;
	private View layout_setting_alarm_motion_open,
			layout_setting_alarm_motion_email,
			layout_setting_alarm_motion_alarm;
	private CheckBox cb_setting_alarm_motion_open,
			cb_setting_alarm_motion_email, cb_setting_alarm_motion_alarm;
	
	/**
	 * Filled in the load task's background step. Reset and OK both read it afterwards.
	 */
	private JNI.MotionInfo serverInfo;
	
	private Context context;
	private ConnectManager connectManager;
	private CameraRec camera;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_motion_layout);
		this.context = this;
		
		// camera.sn identifies the camera in both the get and the set call.
		camera = (CameraRec) getIntent().getSerializableExtra("camera");
		
		// findView must run first, because setListen and init use the view fields it fills.
		findView();
		setListen();
		init();
		
	}
	
	private void findView(){
		btBack = (Button) findViewById(R.id.bt_setting_alarm_motion_back);
		btOk = (Button) findViewById(R.id.bt_setting_alarm_motion_ok);
		btReset = (Button) findViewById(R.id.bt_setting_alarm_motion_reset);
		layout_setting_alarm_motion_open = findViewById(R.id.layout_setting_alarm_motion_open);
		layout_setting_alarm_motion_email = findViewById(R.id.layout_setting_alarm_motion_email);
		layout_setting_alarm_motion_alarm = findViewById(R.id.layout_setting_alarm_motion_alarm);
		cb_setting_alarm_motion_open = (CheckBox) findViewById(R.id.cb_setting_alarm_motion_open);
		cb_setting_alarm_motion_email = (CheckBox) findViewById(R.id.cb_setting_alarm_motion_email);
		cb_setting_alarm_motion_alarm = (CheckBox) findViewById(R.id.cb_setting_alarm_motion_alarm);
	}
	
	private void setListen(){
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);
		layout_setting_alarm_motion_open.setOnClickListener(this);
		layout_setting_alarm_motion_email.setOnClickListener(this);
		layout_setting_alarm_motion_alarm.setOnClickListener(this);
	}
	
	private void init(){
		connectManager = ConnectManager.getInstance();
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDlg;

			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			};

			@Override
			protected Boolean doInBackground(Void... params) {

				// getMotionInfo fills this object in place and returns whether the read succeeded.
				serverInfo = new JNI.MotionInfo();
				return connectManager.getMotionInfo(camera.sn, serverInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure the activity finishes without showing data. The spinner is dismissed
				// on both paths.
				if (result)
					setDataToScreen(serverInfo);
				else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			};

		}.execute();
	}

	/**
	 * The camera's output flag is shown on the checkbox in the alarm row.
	 */
	private void setDataToScreen(JNI.MotionInfo info){
		cb_setting_alarm_motion_open.setChecked(info.getOpen());
		cb_setting_alarm_motion_email.setChecked(info.getEmail());
		cb_setting_alarm_motion_alarm.setChecked(info.getOutput());
	}
	
	/**
	 * Dispatches by comparing object identity against the views registered in setListen.
	 */
	public void onClick(View v) {
		if(v == btBack)
			finish();
		else if(v == btOk)
			onClickOk();
		else if(v == btReset)
			onClickReset();
		else if(v == layout_setting_alarm_motion_open)
			onClickOpen();
		else if(v == layout_setting_alarm_motion_email)
			onClickEmail();
		else if(v == layout_setting_alarm_motion_alarm)
			onClickAlarm();

	}

	private void onClickOk(){
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDlg;

			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				// A new object is built so serverInfo keeps the loaded values for Reset. The
				// channel is copied because the screen has no control for it.
				JNI.MotionInfo info = new JNI.MotionInfo();
				info.setChannel(serverInfo.getChannel());
				info.setOpen(cb_setting_alarm_motion_open.isChecked());
				info.setEmail(cb_setting_alarm_motion_email.isChecked());
				info.setOutput(cb_setting_alarm_motion_alarm.isChecked());
				
				// The result is only reported by a toast and the activity stays open. serverInfo
				// is not updated after a successful save.
				return connectManager.setMotionInfo(camera.sn, info);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result)
					Toast.makeText(context, R.string.setting_setting_ok,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(context, R.string.setting_setting_fail,
							Toast.LENGTH_SHORT).show();
				
				progressDlg.dismiss();
				super.onPostExecute(result);
			};

		}.execute();
	}
	
	/**
	 * Restores the checkboxes to the values read at load time, discarding unsaved toggles.
	 */
	private void onClickReset(){
		setDataToScreen(serverInfo);
	}
	
	/**
	 * Tapping anywhere on the row flips its checkbox, and the email and alarm rows below work the
	 * same way.
	 */
	private void onClickOpen(){
		cb_setting_alarm_motion_open.setChecked(!cb_setting_alarm_motion_open.isChecked());
	}
	
	private void onClickEmail(){
		cb_setting_alarm_motion_email.setChecked(!cb_setting_alarm_motion_email.isChecked());
	}
	
	private void onClickAlarm(){
		cb_setting_alarm_motion_alarm.setChecked(!cb_setting_alarm_motion_alarm.isChecked());
	}
}
