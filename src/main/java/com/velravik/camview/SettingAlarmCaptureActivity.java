/*
 * Loads the alarm-capture settings of one camera, shows them for editing and writes them back.
 * init fetches a JNI.CaptureInfo through the shared ConnectManager on a background thread and
 * keeps it in serverInfo. setDataToScreen copies that object into the two checkboxes and the
 * interval field. The user then toggles rows or picks an interval in a seek-bar dialog. OK builds
 * a fresh CaptureInfo from the screen state plus the fetched channel, and Reset reapplies
 * serverInfo. OK and Reset depend on the initial fetch having succeeded; a failed fetch closes the
 * screen.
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

public class SettingAlarmCaptureActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	private Button btBack;
	private Button btReset;
	private Button btOk;

	private View layout_setting_alarm_capture_open;
	private View layout_setting_alarm_capture_interval;
	private View layout_setting_alarm_capture_email;

	private CheckBox cb_setting_alarm_capture_open;
	private TextView tv_setting_alarm_capture_interval;
	private CheckBox cb_setting_alarm_capture_email;

	private ConnectManager connectManager;
	private CameraRec camera;
	/**
	 * Last values fetched from the camera. Reset reads it to undo edits, and OK takes the channel
	 * from it, so it must not be replaced after loading.
	 */
	private JNI.CaptureInfo serverInfo;

	/**
	 * Interval in minutes, kept apart from the label so OK sends the number rather than parsing
	 * text; the dialog limits it to 1..720.
	 */
	private int interval;// 间隔项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_capture_layout);
		context = this;
		// The serial number in this record identifies the device for both the fetch and the save.
		camera = (CameraRec) getIntent().getSerializableExtra("camera");
		findView();
		setListen();
		// findView has to run before setListen, because listeners attach to the views it finds;
		// init runs last so the screen exists when the fetch result arrives.
		init();
	}

	private void findView() {
		btBack = (Button) findViewById(R.id.bt_setting_alarm_capture_back);
		btOk = (Button) findViewById(R.id.bt_setting_alarm_capture_ok);
		btReset = (Button) findViewById(R.id.bt_setting_alarm_capture_reset);
		layout_setting_alarm_capture_open = findViewById(R.id.layout_setting_alarm_capture_open);
		layout_setting_alarm_capture_interval = findViewById(R.id.layout_setting_alarm_capture_interval);
		layout_setting_alarm_capture_email = findViewById(R.id.layout_setting_alarm_capture_email);

		cb_setting_alarm_capture_open = (CheckBox) findViewById(R.id.cb_setting_alarm_capture_open);
		cb_setting_alarm_capture_email = (CheckBox) findViewById(R.id.cb_setting_alarm_capture_email);
		tv_setting_alarm_capture_interval = (TextView) findViewById(R.id.tv_setting_alarm_capture_interval);
	}

	private void setListen() {
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);
		layout_setting_alarm_capture_open.setOnClickListener(this);
		layout_setting_alarm_capture_interval.setOnClickListener(this);
		layout_setting_alarm_capture_email.setOnClickListener(this);
	}

	private void init() {
		connectManager = ConnectManager.getInstance();
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				// Not cancelable, so no row or button can be used before serverInfo is filled.
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// A new object is handed to getCaptureInfo, whose boolean result decides whether
				// it is shown.
				serverInfo = new JNI.CaptureInfo();
				return connectManager.getCaptureInfo(camera.sn, serverInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Without fetched values there is nothing to edit, so a failure closes the
				// activity after a toast.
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
	 * Shared by the initial load and Reset, so Reset drops every unsaved change, including an
	 * interval chosen in the dialog.
	 */
	private void setDataToScreen(JNI.CaptureInfo info) {
		cb_setting_alarm_capture_open.setChecked(info.getOpen());
		cb_setting_alarm_capture_email.setChecked(info.getEmail());
		interval = info.getInterval();
		String str = interval
				+ getString(R.string.setting_alarm_capture_interval_min);
		tv_setting_alarm_capture_interval.setText(str);

	}

	@Override
	public void onClick(View v) {
		// Every listener is this activity, so the clicked view is matched by identity.
		if (v == btBack) {
			finish();
		} else if (v == btOk) {
			onClickOk();
		} else if (v == btReset) {
			onClickReset();
		} else if (v == layout_setting_alarm_capture_open) {
			onClickOpen();
		} else if (v == layout_setting_alarm_capture_interval) {
			onClickinterval();
		} else if (v == layout_setting_alarm_capture_email) {
			onClickEmail();
		}
	}

	/**
	 * Sends the current screen state on a background thread and reports only success or failure;
	 * the screen stays open either way.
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
				JNI.CaptureInfo info = new JNI.CaptureInfo();
				// The channel is not editable here and is copied from the fetched values.
				info.setChannel(serverInfo.getChannel());
				info.setOpen(cb_setting_alarm_capture_open.isChecked());
				info.setEmail(cb_setting_alarm_capture_email.isChecked());
				// Uses the interval field, which only the dialog's OK button changes.
				info.setInterval(interval);
				return connectManager.setCaptureInfo(camera.sn, info);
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

	private void onClickReset() {
		setDataToScreen(serverInfo);
	}

	/**
	 * The whole row acts as the toggle, so a tap anywhere on it flips the checkbox.
	 */
	private void onClickOpen() {
		cb_setting_alarm_capture_open
				.setChecked(!cb_setting_alarm_capture_open.isChecked());
	}

	private void onClickinterval() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_alarm_capture_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_alarm_capture);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_alarm_capture_sb);
		// The bar runs 0..719 and every read adds 1, giving 1..720 minutes; for example, an
		// interval of 30 sets progress 29, and a full bar means 720.
		seekBar.setMax(719);
		seekBar.setProgress(interval - 1);
		textView.setText(interval + " "
				+ getString(R.string.setting_alarm_capture_interval_min));

		// 拖动监听
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// interval is written only by OK, so Cancel keeps it. onProgressChanged updates only
				// the preview text.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The same +1 offset is used, so the preview matches the value OK stores.
				textView.setText((progress + 1)
						+ " "
						+ getString(R.string.setting_alarm_capture_interval_min));
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_alarm_capture_interval);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the chosen interval and copies it into the screen label.
						interval = seekBar.getProgress() + 1;
						tv_setting_alarm_capture_interval.setText(interval
								+ " "
								+ getString(R.string.setting_alarm_capture_interval_min));
					}
				});
		// With no listener, Cancel just closes the dialog and interval keeps its old value.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Same row-toggle pattern as the open setting.
	 */
	private void onClickEmail() {
		cb_setting_alarm_capture_email
				.setChecked(!cb_setting_alarm_capture_email.isChecked());
	}

}
