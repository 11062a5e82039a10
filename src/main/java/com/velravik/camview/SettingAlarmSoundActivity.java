/*
 * Shows and edits the sound-detection alarm settings of one camera. The camera record arrives as
 * the "camera" intent extra, and its sn keys each ConnectManager call. After the views are bound
 * and wired to one click handler, init fetches the current settings on a background task while a
 * spinner blocks the screen, and the screen closes if the fetch fails. The fetched serverInfo
 * stays as the baseline: reset redraws it, and OK copies its channel into a new SoundInfo built
 * from the checkboxes and the sensitivity field. Edits live only in the widgets and in sensitivity
 * until OK sends them.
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
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;
import spider.szc.JNI;

/**
 * 摄像机侦测设置
 */
public class SettingAlarmSoundActivity extends BaseActivity implements
		View.OnClickListener {

	private Context context;
	private ConnectManager connectManager;
	/**
	 * Set from the intent extra in onCreate; its sn names the camera in both the get and the set
	 * call.
	 */
	private CameraRec camera;

	private Button btBack;
	private Button btOk;
	private Button btReset;

	/**
	 * The whole rows are the click targets; each of the three toggle rows flips its own checkbox,
	 * and no listener is set on the checkboxes themselves.
	 */
	private View layout_setting_alarm_sound_open;// 开关
	private View layout_setting_alarm_sound_sensitivity;// 灵敏度
	private View layout_setting_alarm_sound_email;// email
	private View layout_setting_alarm_sound_alarm;// alarm

	private CheckBox cb_setting_alarm_sound_open;// 开关
	private CheckBox cb_setting_alarm_sound_email;// email
	private CheckBox cb_setting_alarm_sound_alarm;// alarm

	private TextView tv_setting_alarm_sound_sensitivity;// 灵敏度

	/**
	 * Settings as read when the screen opened; only the load task assigns it, so reset returns to
	 * these values even after a successful OK.
	 */
	private JNI.SoundInfo serverInfo;
	/**
	 * Labels for the seven sensitivity levels; a label's position in this array is the value kept
	 * in sensitivity and exchanged with the camera.
	 */
	private String[] items;
	/**
	 * Pending sensitivity index, set from the fetched data or by the chooser dialog and read when
	 * OK builds the request.
	 */
	private int sensitivity; // 灵敏度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_sound_layout);
		this.context = this;
		camera = (CameraRec) getIntent().getSerializableExtra("camera");
		findView();
		setListen();
		// init must come after findView, because its result callback writes into the bound
		// widgets.
		init();
	}

	private void findView() {

		btBack = (Button) findViewById(R.id.bt_setting_alarm_sound_back);
		btOk = (Button) findViewById(R.id.bt_setting_alarm_sound_ok);
		btReset = (Button) findViewById(R.id.bt_setting_alarm_sound_reset);

		layout_setting_alarm_sound_open = findViewById(R.id.layout_setting_alarm_sound_open);
		layout_setting_alarm_sound_sensitivity = findViewById(R.id.layout_setting_alarm_sound_sensitivity);
		layout_setting_alarm_sound_email = findViewById(R.id.layout_setting_alarm_sound_email);
		layout_setting_alarm_sound_alarm = findViewById(R.id.layout_setting_alarm_sound_alarm);

		cb_setting_alarm_sound_open = (CheckBox) findViewById(R.id.cb_setting_alarm_sound_open);
		cb_setting_alarm_sound_email = (CheckBox) findViewById(R.id.cb_setting_alarm_sound_email);
		cb_setting_alarm_sound_alarm = (CheckBox) findViewById(R.id.cb_setting_alarm_sound_alarm);

		tv_setting_alarm_sound_sensitivity = (TextView) findViewById(R.id.tv_setting_alarm_sound_sensitivity);

	};

	private void setListen() {
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);

		layout_setting_alarm_sound_open.setOnClickListener(this);
		layout_setting_alarm_sound_sensitivity.setOnClickListener(this);
		layout_setting_alarm_sound_email.setOnClickListener(this);
		layout_setting_alarm_sound_alarm.setOnClickListener(this);
	}

	private void init() {

		// Order matters: index 0 is the none label and index 6 the auto label, and these positions
		// are the sensitivity values sent to and read from the camera.
		items = new String[] {
				getString(R.string.setting_alarm_sound_sensitivity_none),
				getString(R.string.setting_alarm_sound_sensitivity_lowest),
				getString(R.string.setting_alarm_sound_sensitivity_low),
				getString(R.string.setting_alarm_sound_sensitivity_general),
				getString(R.string.setting_alarm_sound_sensitivity_height),
				getString(R.string.setting_alarm_sound_sensitivity_heightest),
				getString(R.string.setting_alarm_sound_sensitivity_auto) };

		connectManager = ConnectManager.getInstance();

		// 获取摄像机侦测设置数据
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				// Unlike the save spinner, this one cannot be dismissed with back, so no edits can
				// be made before the data arrives.
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// getSoundInfo fills this object in place, and the returned Boolean alone signals
				// success.
				serverInfo = new JNI.SoundInfo();
				return connectManager.getSoundInfo(camera.sn, serverInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(serverInfo);

				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					// Without fetched data there is nothing to edit or reset, so the screen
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
	private void setDataToScreen(JNI.SoundInfo info) {

		cb_setting_alarm_sound_open.setChecked(info.getOpen());
		cb_setting_alarm_sound_email.setChecked(info.getEmail());
		cb_setting_alarm_sound_alarm.setChecked(info.getOutput());
		// The camera's sensitivity is used directly as the position in items, so a value of 3
		// shows the label at index 3 and sets sensitivity to 3.
		tv_setting_alarm_sound_sensitivity.setText(items[info.getSensitivity()]);

		sensitivity = info.getSensitivity();
	}

	@Override
	public void onClick(View v) {
		if (v == btBack) {
			finish();
		} else if (v == btOk) {
			onClickOk();
		} else if (v == btReset) {
			onClickReset();
		} else if (v == layout_setting_alarm_sound_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_sound_sensitivity) {
			onClickSensitivity();
		} else if (v == layout_setting_alarm_sound_email) {
			onClickEmail();
		} else if (v == layout_setting_alarm_sound_alarm) {
			onClickAlarm();
		}
	}

	/**
	 * 确定
	 */
	private void onClickOk() {

		// The dialog stays up until the camera answers; this one keeps the default cancelable
		// setting.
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
				JNI.SoundInfo info = new JNI.SoundInfo();
				// The channel is not editable here, so it is carried over from the fetched
				// settings; this relies on the load having succeeded.
				info.setChannel(serverInfo.getChannel());
				info.setOpen(cb_setting_alarm_sound_open.isChecked());
				info.setEmail(cb_setting_alarm_sound_email.isChecked());
				info.setOutput(cb_setting_alarm_sound_alarm.isChecked());
				info.setSensitivity(sensitivity);

				return connectManager.setSoundInfo(camera.sn, info);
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
		// Discards unsaved edits by redrawing the fetched settings, which also restores the
		// sensitivity field.
		setDataToScreen(serverInfo);
	}

	/**
	 * 开关
	 */
	private void onClickOpen() {
		// The row click toggles the box, so a tap anywhere on the row changes it.
		cb_setting_alarm_sound_open.setChecked((!cb_setting_alarm_sound_open
				.isChecked()));
	}

	/**
	 * 灵敏度
	 */
	private void onClickSensitivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_sound_sensitivity);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped label's position in items, so picking the fourth label
				// stores 3; the value is only sent when OK is pressed.
				sensitivity = which;
				tv_setting_alarm_sound_sensitivity.setText(items[which]);
			}
		}).show();
	}

	/**
	 * email
	 */
	private void onClickEmail() {
		cb_setting_alarm_sound_email
				.setChecked((!cb_setting_alarm_sound_email.isChecked()));
	}

	/**
	 * alarm
	 */
	private void onClickAlarm() {
		cb_setting_alarm_sound_alarm
				.setChecked((!cb_setting_alarm_sound_alarm.isChecked()));
	}
}
