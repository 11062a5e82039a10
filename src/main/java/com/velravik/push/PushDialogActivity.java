/*
 * Shows a received push message as a dialog with OK and Cancel buttons and acts on the user's
 * choice. The message and an optional camera arrive as serializable intent extras; onCreate reads
 * them before building the views, and init joins the message's serial number, time and content
 * into the body text. A forced log-out message (type 1001, as built by PushTools.json4PushMessage)
 * makes either button take the account offline. For any other message, OK opens live video for the
 * camera when one was passed, and both buttons close the dialog.
 */
package com.velravik.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velravik.camview.App;
import com.velravik.camview.BaseActivity;
import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import spider.szc.P2PLiveVideoActivity;

public class PushDialogActivity extends BaseActivity implements View.OnClickListener{

	private Button btOk;
	
	private Button btCancel;
	
	private TextView textView;
	
	private PushMessage message;
	
	private App app;
	
	private CameraRec camera;
	
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.push_dialog_activity);
		app = App.getInstance();
		// Both extras are cast without checks; message must be present because its title is used
		// on the next line, while camera may be null.
		message = (PushMessage)getIntent().getSerializableExtra("message");
		camera = (CameraRec)getIntent().getSerializableExtra("camera");
		this.setTitle(message.getMsgTitle());
		findView();
		setListener();
		init();
		super.onCreate(savedInstanceState);
	}
	
	private void findView(){
		textView = (TextView) findViewById(R.id.tv_push_dialog_content);
		btOk = (Button) findViewById(R.id.bt_push_dialog_ok);
		btCancel = (Button) findViewById(R.id.bt_push_dialog_cancel);
	}
	
	private void setListener(){
		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);
	}
	
	/**
	 * Builds the body as label:value lines ended by CRLF for the serial number and the time,
	 * followed by the raw content. Empty or null parts are skipped, so a message that has only
	 * content shows just that text.
	 */
	private void init(){
		StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(message.getDevSn())){
			sb.append(app.getString(R.string.push_sn)).append(':').append(message.getDevSn()).append("\r\n");
		}
		if(!TextUtils.isEmpty(message.getMsgTime())){
			sb.append(app.getString(R.string.push_time)).append(':').append(message.getMsgTime()).append("\r\n");
		}
		if(!TextUtils.isEmpty(message.getMsgContent())){
			sb.append(message.getMsgContent());
		}
		textView.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		// 1001: forced log out
		if(message.getMsgType() == 1001){
			app.forcedOffline();
			finish();
		}else{
			if(v == btOk){
				if(camera != null){
					// Any running live-video activity is stopped before a new one is started for
					// this camera.
					app.stopLiveVideoActivity();
					Intent i = new Intent(app, P2PLiveVideoActivity.class);
					i.putExtra("camera", camera);
					startActivity(i);
				}
				finish();
			}else if(v == btCancel){
				finish();
			}
		}
	}
	
	
}
