/*
 * Plays a recorded file stored under ToolUtil.FILE_PATH for a given camera serial, with pause and
 * seek controls. A background thread starts native playback a second after creation. onProgress
 * then forwards whole-second updates to a UI-thread handler, which refreshes the time label and
 * seek bar and, at the end, rewinds and pauses. onDestroy stops the playback if it started.
 */
package com.velravik.camview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velravik.camview.util.ToolUtil;
import com.lorrevio.IPCameraHA.R;

import java.io.File;

import spider.szc.JNI;

public class PlaybackVideoActivity extends VideoActivity1
{
	private ImageButton pauseBtn;
	private String filename, filepath, crSn;
	private SeekBar seekBar;
	private TextView tvtLen;
	private boolean bPaused;
	private int handle;
	private int tlen;
	private int curSec;
	private Handler mHandler;
	private Intent intent;
	private Thread starter;
	
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.playback);
		intent = getIntent();
		crSn = intent.getStringExtra("sn");
		msvContent = (SurfaceView) findViewById(R.id.liveview);
		mSurfaceHolder = msvContent.getHolder();
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// The bar counts thousandths of the file, matching the per-mille value onProgress
		// receives.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				int pos = bar.getProgress();
				// pos is per-mille and tlen is in seconds, so pos*tlen is the target in
				// thousandths of a second: pos 500 with tlen 120 gives 60000, the one-minute mark.
				JNI.seekPlayback(handle, pos*tlen);
			}
			
		});
		pauseBtn = (ImageButton)findViewById(R.id.pause);
		pauseBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bPaused) {
					JNI.continuePlayFile(handle);
					bPaused = false;
					pauseBtn.setImageResource(R.drawable.viedio_pause);
				}else{
					JNI.pausePlayFile(handle);
					bPaused = true;
					pauseBtn.setImageResource(R.drawable.viedio_play);	
				}
			}
		});
		filename = intent.getStringExtra("filename");
		// Length in seconds; -1 when the extra is missing.
		tlen = intent.getIntExtra("tlen", -1);
		TextView vfInfo = (TextView)findViewById(R.id.vfinfo);
		vfInfo.setText(filename);
		tvtLen = (TextView)findViewById(R.id.tprogress);
		tvtLen.setText("00:00/" + sec2Str(tlen));
		bPaused = false;
		curSec = 0;
		mHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				tvtLen.setText(sec2Str(msg.arg1) + "/" + sec2Str(tlen));
				seekBar.setProgress(msg.arg2);
				if (msg.arg2==1000) { //播放完成，等待由某个操作激活...
					// Rewinding before pausing means the play button resumes from the start.
					JNI.seekPlayback(handle, 0);
					JNI.pausePlayFile(handle);
					bPaused = true;
					pauseBtn.setImageResource(R.drawable.viedio_play);
				}
			};
		};
		String basePath = ToolUtil.FILE_PATH + "/";
		// The path is FILE_PATH/sn/filename.
		File file = new File(basePath, crSn + "/" + filename);
		
		filepath = file.getAbsolutePath();
		starter = new Thread(){
			public void run() {
				try {
					sleep(1000);
					handle = JNI.startPlayFile(0, filepath, PlaybackVideoActivity.this);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		};
		starter.start();
	}
	
	/**
	 * No buffer is supplied and audioReady ignores its length, so audio gets no handling on this
	 * screen.
	 */
	public byte[] allocateAudioBuffer() {
		return null;
	}


	public void audioReady(int len) {
	}

	@Override
	public void onProgress(int permille, int msec) {
		int sec = msec / 1000;
		// Posts at most once per whole second, plus the final 1000 report: msec 4200 then 4800
		// both give sec 4, so the second call posts nothing.
		if (sec!=curSec || permille==1000) {
			curSec = sec;
			Message msg = mHandler.obtainMessage(0);
			msg.arg1 = sec;
			msg.arg2 = permille;
			mHandler.sendMessage(msg);
		}
	}
	
	private String sec2Str(int sec) {
		// Minutes are not capped at 59: 3725 gives "62:05".
		return String.format("%02d:%02d", sec/60, sec%60);
	}
	
	protected void onDestroy() {
		// A start still waiting is cancelled, one under way is awaited so that its handle is stopped.
		starter.interrupt();
		try {
			starter.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// handle stays 0 when the start was cancelled, so there is nothing to stop.
		if (handle != 0) {
			JNI.stopPlayFile(handle);
		}
		super.onDestroy();
	}
}
