/*
 * Shows and edits the alarm video settings of one camera: whether recording is on and the clip
 * length in minutes. Views are bound and wired to one click handler, then init loads a VideoInfo
 * in the background behind a spinner that cannot be dismissed, and the screen closes if the load
 * fails. The loaded videoInfo is the reset baseline and the source of the channel sent on OK. The
 * length is held in pack and edited in a seek-bar dialog whose positions are offset by one from
 * the minutes shown.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;
import spider.szc.JNI;

/**
 * 报警视频设置
 */
public class SettingAlarmVideoActivity extends BaseActivity implements
		View.OnClickListener {

	private Context context;
	private ConnectManager connectManager;
	private CameraRec camera;

	private Button btBack;
	private Button btOk;
	private Button btReset;

	private View layout_setting_alarm_video_open;// 开关
	private View layout_setting_alarm_video_pack;// 视频时长

	private CheckBox cb_setting_alarm_video_open;// 开关
	private TextView tv_setting_alarm_video_pack;// 视频时长

	/**
	 * Settings as read when the screen opened; only the load task assigns it, so reset returns to
	 * these values and OK takes the channel from here.
	 */
	private JNI.VideoInfo videoInfo;

	/**
	 * Pending clip length in minutes, shown with the unit string appended and sent as the pack
	 * time on OK.
	 */
	private int pack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_video_layout);
		this.context = this;
		camera = (CameraRec) getIntent().getSerializableExtra("camera");
		findView();
		setListen();
		init();
	}

	private void findView() {

		btBack = (Button) findViewById(R.id.bt_setting_alarm_video_back);
		btOk = (Button) findViewById(R.id.bt_setting_alarm_video_ok);
		btReset = (Button) findViewById(R.id.bt_setting_alarm_video_reset);

		layout_setting_alarm_video_open = findViewById(R.id.layout_setting_alarm_video_open);
		layout_setting_alarm_video_pack = findViewById(R.id.layout_setting_alarm_video_pack);

		cb_setting_alarm_video_open = (CheckBox) findViewById(R.id.cb_setting_alarm_video_open);
		tv_setting_alarm_video_pack = (TextView) findViewById(R.id.tv_setting_alarm_video_pack);

	};

	private void setListen() {
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);

		layout_setting_alarm_video_open.setOnClickListener(this);
		layout_setting_alarm_video_pack.setOnClickListener(this);
	}

	private void init() {

		connectManager = ConnectManager.getInstance();

		// 获取报警视频设置数据
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				videoInfo = new JNI.VideoInfo();
				// getVideoInfo fills videoInfo in place, and the returned Boolean alone signals
				// success.
				return connectManager.getVideoInfo(camera.sn, videoInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(videoInfo);

				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					// Without loaded settings nothing can be edited or reset, so the screen
					// closes; the spinner is still dismissed below.
					finish();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * 这是数据到屏幕上
	 * 
	 * @param info
	 */
	private void setDataToScreen(JNI.VideoInfo info) {

		cb_setting_alarm_video_open.setChecked(info.getOpen());

		// The loaded pack time becomes the pending length, so a reset also drops any length chosen
		// in the dialog.
		pack = info.getPackTime();

		String s = pack + getString(R.string.setting_alarm_video_pack_min);
		tv_setting_alarm_video_pack.setText(s);
	}

	@Override
	public void onClick(View v) {
		if (v == btBack) {
			finish();
		} else if (v == btOk) {
			onClickOk();
		} else if (v == btReset) {
			onClickReset();
		} else if (v == layout_setting_alarm_video_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_video_pack) {
			onClickpack();
		}
	}

	/**
	 * 确定
	 */
	private void onClickOk() {

		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				JNI.VideoInfo info = new JNI.VideoInfo();
				// The channel is not editable here, so it is copied from the loaded settings,
				// which relies on the load having succeeded.
				info.setChannel(videoInfo.getChannel());
				info.setOpen(cb_setting_alarm_video_open.isChecked());
				info.setPackTime(pack);

				return connectManager.setVideoInfo(camera.sn, info);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(context, R.string.setting_setting_ok,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.setting_setting_fail,
							Toast.LENGTH_SHORT).show();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * 重置
	 */
	private void onClickReset() {
		// Redraws the settings read when the screen opened, restoring both the checkbox and pack.
		setDataToScreen(videoInfo);
	}

	/**
	 * 开关
	 */
	private void onClickOpen() {
		// The row click toggles the box, so a tap anywhere on the row changes it.
		cb_setting_alarm_video_open.setChecked((!cb_setting_alarm_video_open
				.isChecked()));
	}

	/**
	 * 录像时间
	 */
	private void onClickpack() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_alarm_video_dialog_view, null);
		// 进度条
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_video);

		// 当前的值
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_video_sb);
		// The bar runs from 0 to 720 and holds minutes minus one, so it covers 1 to 721 minutes
		// and never gives 0; a pack of 10 puts the thumb at 9.
		seekBar.setMax(720);
		seekBar.setProgress(pack - 1);
		String s = pack + getString(R.string.setting_alarm_video_pack_min);
		textView.setText(s);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// The length is stored only by OK, so Cancel keeps it.

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is shown plus one to match the stored minutes, so position 0 reads as
				// 1.
				String s = (progress + 1)
						+ getString(R.string.setting_alarm_video_pack_min);
				textView.setText(s);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_video_pack);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Converts the bar position back to minutes, so progress 29 stores 30; this is the
				// only place where a dialog change reaches pack.
				pack = seekBar.getProgress() + 1;
				tv_setting_alarm_video_pack.setText(pack
						+ getString(R.string.setting_alarm_video_pack_min));
			}
		});
		// A null listener only closes the dialog, leaving pack and the row text as they were.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
