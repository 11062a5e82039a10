/*
 * Lets the user rename one camera and hands the outcome back to SettingActivity. The camera
 * record, user id, server and type come in as intent extras. The rename request runs on a worker
 * thread through XmlRequstTool.getReback, and its result field is copied into resu and reported to
 * the main thread as message 2. The handler sets isModify to "1" only when that result is "0".
 * isSave, called by both the back button and the Back key, turns the flag into a result with code
 * 10.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

public class CameraNameEdit extends BaseActivity implements View.OnClickListener,
		Runnable {

	private Button camBack;
	private EditText setName;
	private Button editCam;
	private Button connectCam;
	private Intent intent;
	private CameraRec camRec;
	private String userId;
	private String wifitype;
	private String sv;
	private XmlRequstTool httpRequstTool;
	static final  int REQUEST_ADD = 1;
	/**
	 * Written on the worker thread before message 2 is sent, and read only by the handler for that
	 * message.
	 */
	private String resu;
	int conn;
	private Handler handler;
	private String camename;

	private String isModify = "0";/*
									 * 名称是否修改成功，需要返回到SettingActivity
									 * 更新列表
									 */
	private AlertDialog.Builder builder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_name_edit);
		// setView comes first because it creates the views that setDate fills; getDate must
		// precede setDate because setDate reads camRec, so the "camrec" extra is required.
		setView();
		getDate();
		setDate();
	}

	private void setDate() {
		setName.setText(camRec.name.toString());
	}

	private void getDate() {
		Intent intent = getIntent();
		camRec = (CameraRec) intent.getSerializableExtra("camrec");
		userId = intent.getStringExtra("userId");
		sv = intent.getStringExtra("server");
		wifitype = intent.getStringExtra("type");
	}

	private void setView() {
		httpRequstTool = new XmlRequstTool();

		camBack = (Button) findViewById(R.id.editnewCamback);
		setName = (EditText) findViewById(R.id.editsetname);
		editCam = (Button) findViewById(R.id.editnewCam);
		connectCam = (Button) findViewById(R.id.editconnectCam);
		
		builder = new AlertDialog.Builder(this);

		// Made on the main thread in onCreate, so handleMessage runs there and may show toasts.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 密码
				case 0:
					Toast.makeText(CameraNameEdit.this,
							R.string.passwordok, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(CameraNameEdit.this,
							R.string.passwordfail, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					// Each reply updates the flag, so a failed save after a successful one sets it
					// back to "0".
					if (resu.equals("0")) {
						isModify = "1";
						Toast.makeText(CameraNameEdit.this,
								R.string.namemodifyok, Toast.LENGTH_SHORT).show();
					}else{
						isModify = "0";
						Toast.makeText(CameraNameEdit.this,
								R.string.modifyfail, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		camBack.setOnClickListener(this);
		editCam.setOnClickListener(this);
		connectCam.setOnClickListener(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("ewd", "edit onStop()");
	

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("ewd", "edit onDestroy()");
	

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stores the result before finishing. Other keys take the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isSave();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void run() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editnewCamback:
			isSave();
			finish();
			break;

		case R.id.editnewCam: // 修改名称
			new Thread(new Runnable() {
				public void run() {
					// The name goes into camRec before the request, so after a failed rename
					// camRec still holds the typed name even though isModify is "0".
					camRec.name = setName.getText().toString();
						httpRequstTool.getReback(camRec, userId,sv);
						resu = httpRequstTool.result;
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					
				}
			}).start();
			break;
		case R.id.editconnectCam:
			// Puts back camRec.name, which is the last name sent if a save was tried, and stops
			// the field from taking focus.
			setName.setText(camRec.name.toString());
			setName.setFocusable(false);
			break;
		}
	}

	/**
	 * Always sets result code 10; "camname" is added only when the last rename succeeded.
	 */
	private void isSave() {
		Intent intent = new Intent(CameraNameEdit.this, SettingActivity.class);
		if (isModify.equals("0")) {
			intent.putExtra("isModify", "0");
		} else if (isModify.equals("1")) {
			// This passes the name that was sent, not the field's text, which may have been
			// edited after saving.
			String name = camRec.name;
			intent.putExtra("isModify", "1");
			intent.putExtra("camname", name);
		}

		setResult(10, intent);

	}

	

}
