/*
 * Shows a camera's basic device information, read through the ConnectManager singleton using the
 * serial number of the CameraRec passed in the "camrec" extra. The request runs in an AsyncTask
 * behind a non-cancellable spinner. doInBackground fills a new JNI.BaseInfo, and onPostExecute
 * either copies its fields into the text boxes or shows a failure toast.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;
import spider.szc.JNI;

/**
 * 基本信息
 *
 */
public class DeviceBaseInfoSettingActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG=DeviceBaseInfoSettingActivity.class.getSimpleName();
	private Button backButton;
	private CameraRec camera;
	private Context context;
	private EditText snEdit;
	private EditText macEdit;
	private EditText nameEdit;
	private EditText versionEdit;
	private EditText typeEdit;
	private EditText mainUserEdit;
	private EditText channelEdit;
	private EditText allSizeEdit;
	private EditText freeSizeEdit;
	private EditText velravikIdEdite;
	private EditText velravikVersionEdit;
	private ConnectManager connectManager;
	/**
	 * Written in doInBackground and read by showDeviceInfo after onPostExecute, on the main
	 * thread.
	 */
	private JNI.BaseInfo info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_device_info_layout);
		camera=(CameraRec)getIntent().getSerializableExtra("camrec");
		this.context=this;
		findView();
		initView();
		// Called after findView because onPostExecute writes into the views that findView looks
		// up.
		getDeviceInfo();
		super.onCreate(savedInstanceState);
	}
	
	private void findView(){
		backButton=(Button)findViewById(R.id.bt_setting_device_info_back);
		snEdit=(EditText)findViewById(R.id.et_setting_device_info_sn);
		macEdit=(EditText)findViewById(R.id.et_setting_device_info_mac);
		nameEdit=(EditText)findViewById(R.id.et_setting_device_info_name);
		versionEdit=(EditText)findViewById(R.id.et_setting_device_info_version);
		typeEdit=(EditText)findViewById(R.id.et_setting_device_info_type);
		mainUserEdit=(EditText)findViewById(R.id.et_setting_device_info_mainuser);
		channelEdit=(EditText)findViewById(R.id.et_setting_device_info_channel);
		allSizeEdit=(EditText)findViewById(R.id.et_setting_device_info_allsize);
		freeSizeEdit=(EditText)findViewById(R.id.et_setting_device_info_freesize);
		velravikIdEdite=(EditText)findViewById(R.id.et_setting_device_info_velravik_id);
		velravikVersionEdit=(EditText)findViewById(R.id.et_setting_device_info_velravik_version);
	}
	private void initView(){
		backButton.setOnClickListener(this);
	}
	
	/**
	 * 获取设备基本信息
	 */
	private void getDeviceInfo(){
		connectManager=ConnectManager.getInstance();
		new AsyncTask<Void,Void,Boolean>(){
			private ProgressDialog progressDlg;
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				// The user cannot close the dialog; only onPostExecute dismisses it, after success
				// or failure.
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			};
			@Override
			protected Boolean doInBackground(Void... params) {
				// A fresh object on each call; getBaseInfo fills it in place, and its boolean
				// result decides whether it is shown.
				info=new JNI.BaseInfo();
				return connectManager.getBaseInfo(camera.sn, info);
			}
			
			protected void onPostExecute(Boolean result) {
				 if(result){
					 showDeviceInfo();
				 }else{
					 Toast.makeText(context, R.string.setting_getting_fail, Toast.LENGTH_SHORT).show();
				 }
				 progressDlg.dismiss();
				 super.onPostExecute(result);
			};
		}.execute();
	}
	private void showDeviceInfo(){
		if(info!=null){
			Log.d(TAG, info.toString());
			snEdit.setText(info.sSn);
			macEdit.setText(info.mac);
			nameEdit.setText(info.name);
			versionEdit.setText(info.version);
			// 0 is shown as "ipc" and any other value as "dvr".
			typeEdit.setText(info.type==0?"ipc":"dvr");
			mainUserEdit.setText(info.mainuser);
			// Appending "" turns the number into text; setText given a bare int would look it up
			// as a resource id instead. E.g. a chnum of 4 shows "4".
			channelEdit.setText(info.chnum+"");
			// The sizes are shown with "m" appended, e.g. 2048 becomes "2048m".
			allSizeEdit.setText(info.AllSize  +"m");
			freeSizeEdit.setText(info.FreeSize+"m");
			velravikIdEdite.setText(info.daID);
			velravikVersionEdit.setText(info.versionApi);
		}
	}
	@Override
	public void onClick(View v) {
		if(v==backButton){
			finish();
		}
	}
}
