/*
 * Edits a camera's display name and password. The camera is looked up in ConnectManager by the sn
 * extra, and loadCameraInfo fills the fields from it; the same method also serves as Reset. Finish
 * runs changeDeviceInfo on a background task behind a progress dialog. A changed password is first
 * sent to the device, then the name and password go to the server through XmlRequstTool, and the
 * handler shows a toast with the outcome. Back, by button or key, returns the camera record to the
 * caller.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;

public class UsrPwdSettingActivity extends BaseActivity implements
		View.OnClickListener {

	private final String TAG = UsrPwdSettingActivity.class.getSimpleName();

	private Context context;

	private Button backButton, resetButton, finishButton;
	private EditText deviceNameEdit, usernameEdit, passwordEdit;
	private CameraRec camera;
	private ConnectManager manager;

	/**
	 * Message codes are 2 for success, 3 for a device or server failure, and 4 for a rejected test
	 * account. The handler is created with the activity on the main thread, so the background task
	 * can post to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				Toast.makeText(UsrPwdSettingActivity.this, R.string.modifyok,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(UsrPwdSettingActivity.this,
						R.string.modifyfail, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(UsrPwdSettingActivity.this,
						R.string.test_id_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_account_layout);

		context = this;

		String sn = getIntent().getStringExtra("sn");
		manager = ConnectManager.getInstance();
		// All later steps read and change this record.
		camera = manager.getCamera(sn);

		findView();
		initView();
		loadCameraInfo();
		super.onCreate(savedInstanceState);
	}

	private void findView() {

		deviceNameEdit = (EditText) findViewById(R.id.et_setting_usr_pwd_deviceName);
		usernameEdit = (EditText) findViewById(R.id.et_setting_usr_pwd_username);
		passwordEdit = (EditText) findViewById(R.id.et_setting_usr_pwd_password);

		finishButton = (Button) findViewById(R.id.bt_setting_usr_pwd_finish);
		resetButton = (Button) findViewById(R.id.bt_setting_usr_pwd_reset);
		backButton = (Button) findViewById(R.id.bt_setting_usr_pwd_back);

	}

	private void initView() {

		finishButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes through the same path as the back button, so the result is set
			// either way.
			onClick(backButton);
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	@Override
	public void onClick(View v) {
		if (v == finishButton) {
			onFinish();
		} else if (v == resetButton) {
			loadCameraInfo();
		} else if (v == backButton) {
			Intent intent = new Intent(this, SettingActivity.class);
			// Returned with result code 1. It holds the new name only after a successful server
			// update, and the new password once the camera took it.
			intent.putExtra("camera", camera);
			setResult(1, intent);
			finish();
		}

	}

	private void loadCameraInfo() {

		// An empty name shows the noname text, and that text is what Finish would then send as the
		// new name.
		if (!TextUtils.isEmpty(camera.name))
			deviceNameEdit.setText(camera.getName());
		else
			deviceNameEdit.setText(R.string.noname);
		usernameEdit.setText(camera.getUsername());
		passwordEdit.setText(camera.getPassword());

	}

	private void onFinish() {
		// the test account may not change device info
		if(ToolUtil.LOGIN_NAME.equals("tester@mail.example")) {
			handler.sendEmptyMessage(4);
		} else {
			new AsyncTask<Void, Void, Void>() {
				private ProgressDialog progressDlg = null;
				@Override
				protected void onPreExecute() {
					// The dialog is indeterminate and cannot be cancelled, so it blocks input
					// until onPostExecute dismisses it.
					progressDlg = ProgressDialog.show(
							UsrPwdSettingActivity.this,
							null,
							getResources().getString(R.string.passplswait),
							true, false);
					super.onPreExecute();
				}
	
				@Override
				protected Void doInBackground(Void... params) {
					changeDeviceInfo();
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					progressDlg.dismiss();
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	private void changeDeviceInfo() {

		String newPassword = passwordEdit.getText().toString().trim();
		String newName = deviceNameEdit.getText().toString().trim();
		int ret = 0;
		// An unchanged password skips the device and leaves ret at 0, so only the server is
		// updated. For example, a rename alone goes straight to changeToServer.
		if (!newPassword.equals(camera.password)) {
			ret = manager.changePassword(camera.sn, newPassword);
			if (ret == 0) {
				camera.password = newPassword;
			}
		}
			
		// A nonzero device result skips the server. Once the device accepts, camera.password
		// holds the new value even if the server then fails.
		if (ret == 0) {
			// The server gets the password even when it equals the old one, along with the login
			// name and the camera's user name.
			if (changeToServer(newName, newPassword)) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(3);
			}
		} else {
			handler.sendEmptyMessage(3);
		}

	}

	private boolean getNetCheck() {
		ConnectivityManager connectManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.isAvailable();
	}

	private boolean changeToServer(String newName, String newPassword) {
		XmlRequstTool httpRequstTool = new XmlRequstTool();
		boolean result = httpRequstTool.modifyPassword(camera, newName,
				ToolUtil.LOGIN_NAME, camera.getUsername(), newPassword);
		// The name changes only after the server accepts, so after a failure Reset reloads the
		// name shown at start (and the password the device now has).
		if (result) {
			camera.name = newName;
			camera.password = newPassword;
		}
		return result;
	}

}
