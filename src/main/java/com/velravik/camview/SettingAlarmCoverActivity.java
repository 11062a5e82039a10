/*
 * Loads the alarm-cover settings of one camera, an on/off flag and a sensitivity level, and lets
 * the user edit and save them. init builds the sensitivity labels and then fetches a JNI.CoverInfo
 * through ConnectManager on a background thread, keeping it in serverInfo. setDataToScreen shows
 * the flag and uses the sensitivity value as an index into the labels. OK sends a new CoverInfo
 * built from the screen plus the fetched channel, and Reset reapplies serverInfo.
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

public class SettingAlarmCoverActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	private Button btBack;
	private Button btReset;
	private Button btOk;

	private View layout_setting_alarm_cover_open;
	private View layout_setting_alarm_cover_sensitivity;

	private CheckBox cb_setting_alarm_cover_open;
	private TextView tv_setting_alarm_cover_sensitivity;

	private ConnectManager connectManager;
	private CameraRec camera;
	/**
	 * Fetched values, reused by Reset and as the channel source for OK.
	 */
	private JNI.CoverInfo serverInfo;

	/**
	 * Doubles as the position in items, so the list dialog and the label stay in step with the
	 * value sent.
	 */
	private int sensitivity;// 灵敏度项

	/**
	 * Seven labels whose array positions 0..6 are the sensitivity values.
	 */
	private String[] items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_cover_layout);
		context = this;
		camera = (CameraRec) getIntent().getSerializableExtra("camera");
		findView();
		setListen();
		init();
	}

	private void findView() {
		btBack = (Button) findViewById(R.id.bt_setting_alarm_cover_back);
		btOk = (Button) findViewById(R.id.bt_setting_alarm_cover_ok);
		btReset = (Button) findViewById(R.id.bt_setting_alarm_cover_reset);
		layout_setting_alarm_cover_open = findViewById(R.id.layout_setting_alarm_cover_open);
		layout_setting_alarm_cover_sensitivity = findViewById(R.id.layout_setting_alarm_cover_sensitivity);
		cb_setting_alarm_cover_open = (CheckBox) findViewById(R.id.cb_setting_alarm_cover_open);
		tv_setting_alarm_cover_sensitivity = (TextView) findViewById(R.id.tv_setting_alarm_cover_sensitivity);
	}

	private void setListen() {
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);
		layout_setting_alarm_cover_open.setOnClickListener(this);
		layout_setting_alarm_cover_sensitivity.setOnClickListener(this);
	}

	private void init() {
		// The order defines the mapping, for example position 3 is the general level and 6 is
		// auto. The array must exist before the fetch completes, because setDataToScreen indexes
		// it.
		items = new String[] {
				getString(R.string.setting_alarm_sound_sensitivity_none),
				getString(R.string.setting_alarm_sound_sensitivity_lowest),
				getString(R.string.setting_alarm_sound_sensitivity_low),
				getString(R.string.setting_alarm_sound_sensitivity_general),
				getString(R.string.setting_alarm_sound_sensitivity_height),
				getString(R.string.setting_alarm_sound_sensitivity_heightest),
				getString(R.string.setting_alarm_sound_sensitivity_auto) };

		connectManager = ConnectManager.getInstance();
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				// Blocks interaction until serverInfo is set, since OK and Reset read it.
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// A fresh object for getCoverInfo; its boolean result picks between showing the
				// values and closing.
				serverInfo = new JNI.CoverInfo();
				return connectManager.getCoverInfo(camera.sn, serverInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(serverInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * The value is used directly as the label index, so it has to fall within 0..6; for example, 1
	 * shows the lowest label.
	 */
	private void setDataToScreen(JNI.CoverInfo info) {
		cb_setting_alarm_cover_open.setChecked(info.getOpen());
		tv_setting_alarm_cover_sensitivity.setText(items[info.getSensitivity()]);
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
		} else if (v == layout_setting_alarm_cover_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_cover_sensitivity) {
			onClickSensitivity();
		}
	}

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
				JNI.CoverInfo info = new JNI.CoverInfo();
				// The channel comes from the fetched object and is not editable on this screen.
				info.setChannel(serverInfo.channel);
				info.setOpen(cb_setting_alarm_cover_open.isChecked());
				// Sends the stored index, not the label text.
				info.setSensitivity(sensitivity);

				return connectManager.setCoverInfo(camera.sn, info);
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
				// The dialog is dismissed after either toast, and the screen stays open for
				// further edits.
				progressDlg.dismiss();
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Restores the fetched flag and sensitivity, discarding local choices.
	 */
	private void onClickReset() {
		setDataToScreen(serverInfo);
	}

	private void onClickOpen() {
		cb_setting_alarm_cover_open
				.setChecked(!cb_setting_alarm_cover_open.isChecked());
	}

	/**
	 * The tapped list position becomes the new sensitivity directly; for example, the seventh
	 * entry gives 6 (auto). It is sent only when OK is pressed.
	 */
	private void onClickSensitivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_cover_sensitivity);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sensitivity = which;
				tv_setting_alarm_cover_sensitivity.setText(items[which]);
			}
		}).show();
	}

}
