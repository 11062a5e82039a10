/*
 * Lists a camera's alarm settings as six rows, each opening its own alarm screen: motion, sound,
 * I/O, cover, capture or video. The CameraRec received under "camrec" is passed on under the key
 * "camera", so the two screens use different extra keys for the same object. onCreate wires the
 * screen in order: layout first, then view lookup, then click listeners, since the listeners need
 * the looked-up views.
 */
package com.velravik.camview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

/**
 * 报警设置界面
 */
public class SettingAlarmActivity extends BaseActivity implements View.OnClickListener{

	private Context context;
	/**
	 * Read once in onCreate and passed unchanged to every alarm screen.
	 */
	private CameraRec camera;
	private Button btBack;
	private View layout_setting_alarm_motion;
	private View layout_setting_alarm_sound;
	private View layout_setting_alarm_io;
	private View layout_setting_alarm_cover;
	private View layout_setting_alarm_capture;
	private View layout_setting_alarm_video;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_layout);
        camera = (CameraRec)getIntent().getSerializableExtra("camrec");
		context = this;
		findView();
		setListener();
	}

	private void findView(){
		btBack = (Button) findViewById(R.id.bt_setting_alarm_back);
		layout_setting_alarm_motion = findViewById(R.id.layout_setting_alarm_motion);
		layout_setting_alarm_sound = findViewById(R.id.layout_setting_alarm_sound);
		layout_setting_alarm_io = findViewById(R.id.layout_setting_alarm_io);
		layout_setting_alarm_cover = findViewById(R.id.layout_setting_alarm_cover);
		layout_setting_alarm_capture = findViewById(R.id.layout_setting_alarm_capture);
		layout_setting_alarm_video = findViewById(R.id.layout_setting_alarm_video);
	}
	
	private void setListener(){
		btBack.setOnClickListener(this);
		layout_setting_alarm_motion.setOnClickListener(this);
		layout_setting_alarm_sound.setOnClickListener(this);
		layout_setting_alarm_io.setOnClickListener(this);
		layout_setting_alarm_cover.setOnClickListener(this);
		layout_setting_alarm_capture.setOnClickListener(this);
		layout_setting_alarm_video.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Taps are matched by view identity. Unlike the settings hub, back here just finishes and
		// sets no result.
		if(v == btBack){
			finish();
		}else if(v == layout_setting_alarm_motion){
			onClickMotion();
		}else if(v == layout_setting_alarm_sound){
			onClickSound();
		}else if(v == layout_setting_alarm_io){
			onClickIO();
		}else if(v == layout_setting_alarm_cover){
			onClickCover();
		}else if(v == layout_setting_alarm_capture){
			onClickCapture();
		}else if(v == layout_setting_alarm_video){
			onClickVideo();
		}
	}
	
	/**
	 * Each opener starts its screen with startActivity, so nothing that screen changes is reported
	 * back here.
	 */
	private void onClickMotion(){
		Intent intent = new Intent(context, SettingAlarmMotionActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	private void onClickSound(){
		Intent intent = new Intent(context, SettingAlarmSoundActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	private void onClickIO(){
		Intent intent = new Intent(context, SettingAlarmIOActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	private void onClickCover(){
		Intent intent = new Intent(context, SettingAlarmCoverActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	private void onClickCapture(){
		Intent intent = new Intent(context, SettingAlarmCaptureActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
	
	private void onClickVideo(){
		Intent intent = new Intent(context, SettingAlarmVideoActivity.class);
		intent.putExtra("camera", camera);
		startActivity(intent);
	}
}
