/*
 * Shows and edits a camera's alarm input and output settings. On create it reads the CameraRec
 * passed under the "camera" extra, binds views and click handlers, then loads the current IOInfo
 * from the camera through ConnectManager on a background thread while a spinner blocks the screen.
 * The fetched IOInfo is kept as the baseline: Reset redraws the screen from it, and OK sends a
 * fresh IOInfo built from its channel and the edited values. Checkbox rows toggle on tap, while
 * level, status, PTZ and interval live in int fields that are edited through dialogs and sent to
 * the camera only on OK. If the load fails, a toast is shown and the activity closes.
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

public class SettingAlarmIOActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btBack, bt_setting_alarm_io_ok, bt_setting_alarm_io_reset;
	/**
	 * Each row is the tap target for its setting; tapping a checkbox row flips the checkbox inside
	 * it, and tapping a value row opens that setting's dialog.
	 */
	private View layout_setting_alarm_io_open_input,
			layout_setting_alarm_io_level, layout_setting_alarm_io_link_mail,
			layout_setting_alarm_io_capture,
			layout_setting_alarm_io_link_output, layout_setting_alarm_io_PTZ,
			layout_setting_alarm_io_open_output, layout_setting_alarm_io_status,
			layout_setting_alarm_io_interval;

	private CheckBox cb_setting_alarm_io_open_input,
			cb_setting_alarm_io_link_mail, cb_setting_alarm_io_capture,
			cb_setting_alarm_io_link_output, cb_setting_alarm_io_open_output;
	private TextView tv_setting_alarm_io_level, tv_setting_alarm_io_PTZ,
			tv_setting_alarm_io_status, tv_setting_setting_alarm_io_interval;

	/**
	 * Assigned in the load task's background step. Reset and OK both read it later, and OK takes
	 * the channel from it.
	 */
	private JNI.IOInfo serverInfo;

	private ConnectManager connectManager;
	private CameraRec camera;
	private String[] levelItems, statusItems;
	/**
	 * level and status are indexes into levelItems and statusItems, so each must be 0 or 1. ptz
	 * ranges over 0..15 when set through its seek bar, and interval is in seconds, 1..720 when set
	 * through its dialog.
	 */
	private int level, status, ptz, interval;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_io_layout);
		this.context = this;

		// camera.sn is the key passed to every get and set call on the connection manager.
		camera = (CameraRec) getIntent().getSerializableExtra("camera");

		// findView must run first, because setListen and init both use the view fields it fills.
		findView();
		setListen();
		init();
	}

	private void findView() {
		btBack = (Button) findViewById(R.id.bt_setting_alarm_io_back);
		bt_setting_alarm_io_ok = (Button) findViewById(R.id.bt_setting_alarm_io_ok);
		bt_setting_alarm_io_reset = (Button) findViewById(R.id.bt_setting_alarm_io_reset);
		layout_setting_alarm_io_open_input = findViewById(R.id.layout_setting_alarm_io_open_input);
		layout_setting_alarm_io_level = findViewById(R.id.layout_setting_alarm_io_level);
		layout_setting_alarm_io_link_mail = findViewById(R.id.layout_setting_alarm_io_link_mail);
		layout_setting_alarm_io_capture = findViewById(R.id.layout_setting_alarm_io_capture);
		layout_setting_alarm_io_link_output = findViewById(R.id.layout_setting_alarm_io_link_output);
		layout_setting_alarm_io_PTZ = findViewById(R.id.layout_setting_alarm_io_PTZ);
		layout_setting_alarm_io_open_output = findViewById(R.id.layout_setting_alarm_io_open_output);
		layout_setting_alarm_io_status = findViewById(R.id.layout_setting_alarm_io_status);
		layout_setting_alarm_io_interval = findViewById(R.id.layout_setting_alarm_io_interval);
		cb_setting_alarm_io_open_input = (CheckBox) findViewById(R.id.cb_setting_alarm_io_open_input);
		cb_setting_alarm_io_link_mail = (CheckBox) findViewById(R.id.cb_setting_alarm_io_link_mail);
		cb_setting_alarm_io_capture = (CheckBox) findViewById(R.id.cb_setting_alarm_io_capture);
		cb_setting_alarm_io_link_output = (CheckBox) findViewById(R.id.cb_setting_alarm_io_link_output);
		cb_setting_alarm_io_open_output = (CheckBox) findViewById(R.id.cb_setting_alarm_io_open_output);
		tv_setting_alarm_io_level = (TextView) findViewById(R.id.tv_setting_alarm_io_level);
		tv_setting_alarm_io_PTZ = (TextView) findViewById(R.id.tv_setting_alarm_io_PTZ);
		tv_setting_alarm_io_status = (TextView) findViewById(R.id.tv_setting_alarm_io_status);
		tv_setting_setting_alarm_io_interval = (TextView) findViewById(R.id.tv_setting_setting_alarm_io_interval);
	}

	private void setListen() {
		btBack.setOnClickListener(this);
		bt_setting_alarm_io_ok.setOnClickListener(this);
		bt_setting_alarm_io_reset.setOnClickListener(this);
		layout_setting_alarm_io_open_input.setOnClickListener(this);
		layout_setting_alarm_io_level.setOnClickListener(this);
		layout_setting_alarm_io_link_mail.setOnClickListener(this);
		layout_setting_alarm_io_capture.setOnClickListener(this);
		layout_setting_alarm_io_link_output.setOnClickListener(this);
		layout_setting_alarm_io_PTZ.setOnClickListener(this);
		layout_setting_alarm_io_open_output.setOnClickListener(this);
		layout_setting_alarm_io_status.setOnClickListener(this);
		layout_setting_alarm_io_interval.setOnClickListener(this);
	}

	private void init() {
		// Array order must match the camera's numeric values: level 0 shows the low string and 1
		// the high string; status 0 shows close and 1 shows open.
		levelItems = new String[] {
				getString(R.string.setting_alarm_io_level_low),
				getString(R.string.setting_alarm_io_level_hight) };
		statusItems = new String[] {
				getString(R.string.setting_alarm_io_status_close),
				getString(R.string.setting_alarm_io_status_open) };

		connectManager = ConnectManager.getInstance();
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDlg;

			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				// The spinner cannot be dismissed by touching outside it or with back, so the
				// screen stays blocked until the load finishes.
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				// getIOInfo fills this object in place and returns whether the read succeeded.
				serverInfo = new JNI.IOInfo();
				return connectManager.getIOInfo(camera.sn, serverInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure the activity finishes without showing any data. The spinner is
				// dismissed on both paths.
				if (result)
					setDataToScreen(serverInfo);
				else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					finish();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			};

		}.execute();

	}

	/**
	 * Stores the four numeric values in fields as well as showing them, so the dialogs start from
	 * these values and OK sends them unchanged unless edited. For example, a put time of 30 shows
	 * as "30" followed by the seconds label.
	 */
	private void setDataToScreen(JNI.IOInfo info) {
		cb_setting_alarm_io_open_input.setChecked(info.getOpenInput());
		cb_setting_alarm_io_link_mail.setChecked(info.getLinkEmail());
		cb_setting_alarm_io_capture.setChecked(info.getLinkPic());
		cb_setting_alarm_io_link_output.setChecked(info.getLinkAlarm());
		cb_setting_alarm_io_open_output.setChecked(info.getOpenOutput());

		this.level = info.getLevel();
		tv_setting_alarm_io_level.setText(levelItems[level]);

		this.status = info.getPutType();
		tv_setting_alarm_io_status.setText(statusItems[status]);

		this.ptz = info.getLinkPTZ();
		tv_setting_alarm_io_PTZ.setText(ptz + "");

		this.interval = info.getPutTime();
		String intervalText = interval + " "
				+ getString(R.string.setting_alarm_io_interval_sec);
		tv_setting_setting_alarm_io_interval.setText(intervalText);
	}

	/**
	 * Dispatches by comparing object identity against the stored views, so every view registered
	 * in setListen needs a branch here.
	 */
	public void onClick(View v) {
		if (v == btBack)
			finish();
		else if (v == bt_setting_alarm_io_ok)
			onClickOk();
		else if (v == bt_setting_alarm_io_reset)
			onClickReset();
		else if (v == layout_setting_alarm_io_open_input)
			onClickOpenInput();
		else if (v == layout_setting_alarm_io_level)
			onClickLevel();
		else if (v == layout_setting_alarm_io_link_mail)
			onClickLinkMail();
		else if (v == layout_setting_alarm_io_capture)
			onClickCapture();
		else if (v == layout_setting_alarm_io_link_output)
			onClickLinkOutput();
		else if (v == layout_setting_alarm_io_PTZ)
			onClickPTZ();
		else if (v == layout_setting_alarm_io_open_output)
			onClickOpenOutput();
		else if (v == layout_setting_alarm_io_status)
			onClickStatus();
		else if (v == layout_setting_alarm_io_interval)
			onClickInterval();

	}

	/**
	 * Saves the current screen state to the camera on a background thread while a spinner is
	 * shown.
	 */
	private void onClickOk() {
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDlg;

			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				// A new object is built so serverInfo stays the values as loaded. The channel is
				// copied from serverInfo because the screen has no control for it.
				JNI.IOInfo info = new JNI.IOInfo();
				info.setChannel(serverInfo.getChannel());
				info.setLevel(level);
				info.setLinkPTZ(ptz);
				info.setPutTime(interval);
				info.setPutType(status);

				info.setLinkAlarm(cb_setting_alarm_io_link_output.isChecked());
				info.setLinkEmail(cb_setting_alarm_io_link_mail.isChecked());
				info.setLinkPic(cb_setting_alarm_io_capture.isChecked());
				info.setOpenInput(cb_setting_alarm_io_open_input.isChecked());
				info.setOpenOutput(cb_setting_alarm_io_open_output.isChecked());

				// The result is only reported by a toast and the activity stays open. serverInfo
				// is not updated, so a Reset after a successful save returns to the values read at
				// load time.
				return connectManager.setIOInfo(camera.sn, info);

			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result)
					Toast.makeText(context, R.string.setting_setting_ok,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(context, R.string.setting_setting_fail,
							Toast.LENGTH_SHORT).show();

				progressDlg.dismiss();
				super.onPostExecute(result);
			};

		}.execute();
	}

	/**
	 * Discards unsaved edits, including the int fields, because setDataToScreen rewrites them from
	 * the loaded values.
	 */
	private void onClickReset() {
		setDataToScreen(serverInfo);
	}

	private void onClickOpenInput() {
		cb_setting_alarm_io_open_input.setChecked(!cb_setting_alarm_io_open_input
				.isChecked());
	}

	/**
	 * Opens a list dialog. The tapped index (0 or 1) is stored directly as level, which is why
	 * levelItems order must match the camera's values.
	 */
	private void onClickLevel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_level);
		builder.setItems(levelItems, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				level = which;
				tv_setting_alarm_io_level.setText(levelItems[which]);
			}
		}).show();
	}

	private void onClickLinkMail() {
		cb_setting_alarm_io_link_mail.setChecked(!cb_setting_alarm_io_link_mail
				.isChecked());
	}

	private void onClickCapture() {
		cb_setting_alarm_io_capture.setChecked(!cb_setting_alarm_io_capture
				.isChecked());
	}

	private void onClickLinkOutput() {
		cb_setting_alarm_io_link_output.setChecked(!cb_setting_alarm_io_link_output
				.isChecked());
	}

	/**
	 * Shows a seek bar dialog whose label follows the bar live. The field and the row text change
	 * only when OK is pressed.
	 */
	private void onClickPTZ() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_alarm_io_ptz_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_io_ptz);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_ptz_sb);
		// Progress maps one to one onto ptz, so the range is 0..15.
		seekBar.setMax(15);
		seekBar.setProgress(ptz);
		textView.setText(ptz + "");

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				// ptz is committed only by the dialog's OK button, so Cancel keeps it.
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "");
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_PTZ);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						ptz = seekBar.getProgress();
						tv_setting_alarm_io_PTZ.setText(ptz + "");
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void onClickOpenOutput() {
		cb_setting_alarm_io_open_output
				.setChecked(!cb_setting_alarm_io_open_output.isChecked());
	}

	/**
	 * Same pattern as the level dialog: the tapped index (0 or 1) becomes status.
	 */
	private void onClickStatus() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_status);
		builder.setItems(statusItems, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				status = which;
				tv_setting_alarm_io_status.setText(statusItems[which]);
			}
		}).show();
	}

	/**
	 * Shows a seek bar dialog for the interval in seconds. Both directions apply the one-step
	 * offset described below.
	 */
	private void onClickInterval() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_alarm_io_interval_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_io_interval);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_io_interval_sb);
		// seek bar progress 0..719 maps to an interval of 1..720 seconds
		seekBar.setMax(719);
		// Shifts by one to match the mapping, so an interval of 30 puts the bar at 29.
		seekBar.setProgress(interval - 1);
		textView.setText(interval + " " + getString(R.string.setting_alarm_io_interval_sec));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				// interval is committed only by the dialog's OK button, so Cancel keeps it.
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Adds the offset back for display, so progress 0 reads as 1 second.
				textView.setText((progress + 1) + " "
						+ getString(R.string.setting_alarm_io_interval_sec));
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_io_interval);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The bar at its maximum of 719 commits an interval of 720 seconds.
						interval = seekBar.getProgress() + 1;
						tv_setting_setting_alarm_io_interval.setText(interval
								+ " "
								+ getString(R.string.setting_alarm_io_interval_sec));
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

}
