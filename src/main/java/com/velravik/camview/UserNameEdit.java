/*
 * Lets the user edit a camera's user name and send it to a server. The camera record, user id and
 * server arrive as intent extras, and the edit field starts with the record's user name. The save
 * button writes the field into the record, calls XmlRequstTool.getReback on a new thread, and
 * posts message 2 to the handler, which shows a success toast when the tool's result is "0". The
 * other button puts the record's user name back into the field.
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

public class UserNameEdit extends BaseActivity implements Runnable,
		View.OnClickListener {
	private boolean isFlg = false;
	static final int REQUEST_ADD = 1;
	private Button camBack;
	private EditText setUsername;
	private Button connectCam;
	private AlertDialog.Builder builder;
	int conn;
	private Intent intent;
	private CameraRec camRec;
	private Handler handler;
	/**
	 * Holds the result text copied from the request tool on the worker thread. The handler reads
	 * it for message 2.
	 */
	private String resu;
	private String userId;
	private String sv;
	private XmlRequstTool httpRequstTool;
	private Button editCam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.username_edit);
		setView();
		getDate();
		// Order matters: the views must exist and camRec must be read from the intent before
		// setDate fills the field.
		setDate();
	}

	private void setDate() {
		setUsername.setText(camRec.getUsername().toString());
	}

	private void getDate() {
		Intent intent = getIntent();
		camRec = (CameraRec) intent.getSerializableExtra("camrec");
		userId = intent.getStringExtra("userId");
		sv = intent.getStringExtra("server");
	}

	private void setView() {
		camBack = (Button) findViewById(R.id.editnewCamback);
		httpRequstTool = new XmlRequstTool();
		setUsername = (EditText) findViewById(R.id.editusnameCam);
		editCam = (Button) findViewById(R.id.editnewCam);
		connectCam = (Button) findViewById(R.id.editconnectCam);
		builder = new AlertDialog.Builder(this);
		// The handler is created on the UI thread, so its toasts run there even when the message
		// comes from the worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(UserNameEdit.this, R.string.passwordok, Toast.LENGTH_SHORT)
							.show();

					break;
				case 1:
					Toast.makeText(UserNameEdit.this, R.string.passwordfail, Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:
					if (resu.equals("0")) {
						Toast.makeText(UserNameEdit.this,
								R.string.namemodifyok, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(UserNameEdit.this,
								R.string.namemodifyfail, Toast.LENGTH_SHORT).show();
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
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return true;
		}
		// Only Back is handled here. Other keys take the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void run() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editnewCamback:

			finish();
			break;
		case R.id.editnewCam:
			// camRec is changed before the request, so it holds the new name even if the server
			// refuses it.
			camRec.username = setUsername.getText().toString();
			new Thread(new Runnable() {
				public void run() {
					httpRequstTool.getReback(camRec, userId, sv);
					// resu is set before the message is sent, so the handler sees this request's
					// result.
					resu = httpRequstTool.result;
					Message m = handler.obtainMessage();
					m.what = 2;
					handler.sendMessage(m);
				}
			}).start();
			break;
		case R.id.editconnectCam:
			// Save has already copied the field into camRec, so this restores the last name saved,
			// not the one shown at start.
			setUsername.setText(camRec.getUsername().toString());
			break;
		}
	}
}
