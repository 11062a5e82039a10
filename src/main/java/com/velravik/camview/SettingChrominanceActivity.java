/*
 * Reads a camera's brightness, contrast, saturation and hue through the shared ConnectManager,
 * shows them, lets the user change each one in a slider dialog, and writes the result back.
 * onCreate takes the CameraRec from the intent, binds the views and listeners, and then starts a
 * background fetch. When the fetch succeeds, its values are copied into four int fields. The
 * dialogs and the reset button change only those fields and their labels. Nothing reaches the
 * camera until OK runs onClickOk, which sends the fields and, on success, copies them into
 * videoColor.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;
import spider.szc.JNI;

public class SettingChrominanceActivity extends BaseActivity implements
		View.OnClickListener {

	private final String TAG = SettingChrominanceActivity.class
			.getSimpleName();

	/**
	 * Upper bound of every slider; the SeekBar minimum stays at 0, so each value the user picks
	 * falls in 0..100.
	 */
	private final int MAX_SETTING = 100;

	/**
	 * Value that reset gives all four settings, the midpoint of the 0..100 slider range.
	 */
	private final int DEFAULT_SETTING = 50;

	private Context context;

	private ConnectManager manager;

	private CameraRec camera;

	/**
	 * Object handed to getVideoColor by the fetch; after a successful save its fields are
	 * overwritten with the values just sent.
	 */
	private JNI.VideoColor videoColor;

	/**
	 * Working copies edited by the dialogs and reset and sent by OK; they stay 0 if the fetch
	 * fails, while the labels keep their layout text.
	 */
	private int brightness, contrast, saturation, hue;

	private View layout_setting_chrominance_brightness,
			layout_setting_chrominance_contrast,
			layout_setting_chrominance_saturation,
			layout_setting_chrominance_hue;

	private Button bt_setting_chrominance_back, bt_setting_chrominance_ok,
			bt_setting_chrominance_reset;

	private TextView tv_setting_chrominance_brightness,
			tv_setting_chrominance_contrast,
			tv_setting_chrominance_saturation, tv_setting_chrominance_hue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_chrominance_layout);

		context = this;

		// The "camrec" extra must be a CameraRec, since its sn field identifies the camera for
		// both the get and the set calls.
		camera = (CameraRec) getIntent().getSerializableExtra("camrec");

		// findView must run before setListener, which dereferences the views it binds; init comes
		// last because its completion writes to the text views.
		findView();

		setListener();

		init();

	}

	private void findView() {
		layout_setting_chrominance_brightness = findViewById(R.id.layout_setting_chrominance_brightness);
		layout_setting_chrominance_contrast = findViewById(R.id.layout_setting_chrominance_contrast);
		layout_setting_chrominance_saturation = findViewById(R.id.layout_setting_chrominance_saturation);
		layout_setting_chrominance_hue = findViewById(R.id.layout_setting_chrominance_hue);

		bt_setting_chrominance_back = (Button) findViewById(R.id.bt_setting_chrominance_back);
		bt_setting_chrominance_ok = (Button) findViewById(R.id.bt_setting_chrominance_ok);
		bt_setting_chrominance_reset = (Button) findViewById(R.id.bt_setting_chrominance_reset);

		tv_setting_chrominance_brightness = (TextView) findViewById(R.id.tv_setting_chrominance_brightness);
		tv_setting_chrominance_contrast = (TextView) findViewById(R.id.tv_setting_chrominance_contrast);
		tv_setting_chrominance_saturation = (TextView) findViewById(R.id.tv_setting_chrominance_saturation);
		tv_setting_chrominance_hue = (TextView) findViewById(R.id.tv_setting_chrominance_hue);

	}

	private void setListener() {
		layout_setting_chrominance_brightness.setOnClickListener(this);
		layout_setting_chrominance_contrast.setOnClickListener(this);
		layout_setting_chrominance_saturation.setOnClickListener(this);
		layout_setting_chrominance_hue.setOnClickListener(this);

		bt_setting_chrominance_back.setOnClickListener(this);
		bt_setting_chrominance_ok.setOnClickListener(this);
		bt_setting_chrominance_reset.setOnClickListener(this);
	}

	private void init() {

		manager = ConnectManager.getInstance();

		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread, so the native call does not block the screen.
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDlg;

			protected void onPreExecute() {

				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				// The dialog cannot be cancelled by a tap or the back key, so the screen stays
				// blocked until onPostExecute dismisses it.
				progressDlg.setCancelable(false);
				progressDlg
						.setMessage(getString(R.string.setting_getting));
				progressDlg.show();

				super.onPreExecute();
			};

			protected Boolean doInBackground(Void... params) {
				// A new object is created for each fetch; setDataToScreen later reads its fields,
				// so a true result from getVideoColor is relied on to mean it was filled.
				videoColor = new JNI.VideoColor();
				return manager.getVideoColor(camera.sn, videoColor);
			};

			protected void onPostExecute(Boolean result) {
				// On failure only a toast is shown and the fields keep their previous values,
				// which are 0 on the first load.
				if (result) {
					setDataToScreen(videoColor);
				} else {
					Toast.makeText(context,
							R.string.setting_getting_fail, Toast.LENGTH_SHORT)
							.show();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			};

		}.execute();

	}

	/**
	 * Copies the fetched values into the working fields so that each dialog opens at the camera's
	 * current setting, then shows them as decimal text.
	 */
	private void setDataToScreen(JNI.VideoColor videoColor) {
		brightness = videoColor.brightness;
		contrast = videoColor.contrast;
		saturation = videoColor.saturation;
		hue = videoColor.hue;

		tv_setting_chrominance_brightness
				.setText(brightness + "");
		tv_setting_chrominance_contrast.setText(contrast + "");
		tv_setting_chrominance_saturation.setText(saturation
				+ "");
		tv_setting_chrominance_hue.setText(hue + "");
	}

	@Override
	public void onClick(View v) {
		// Matches by reference against the stored view fields, so only the seven views bound in
		// setListener trigger an action.
		if (v == bt_setting_chrominance_back) {
			finish();
		} else if (v == bt_setting_chrominance_ok) {
			onClickOk();
		} else if (v == bt_setting_chrominance_reset) {
			onClickReset();
		} else if (v == layout_setting_chrominance_brightness) {
			onClickBrightness();
		} else if (v == layout_setting_chrominance_contrast) {
			onClickContrast();
		} else if (v == layout_setting_chrominance_saturation) {
			onClickSaturation();
		} else if (v == layout_setting_chrominance_hue) {
			onClickHue();
		}
	}

	/**
	 * Sends the working fields as they are when the worker runs, including edits from the dialogs
	 * or reset since the last load.
	 */
	private void onClickOk() {
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDlg;

			protected void onPreExecute() {

				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setCancelable(false);
				progressDlg
						.setMessage(getString(R.string.setting_setting));
				progressDlg.show();

				super.onPreExecute();
			};

			protected Boolean doInBackground(Void... params) {
				// The values go into a fresh object, so videoColor keeps the last confirmed values
				// until the camera reports success.
				JNI.VideoColor _videoColor = new JNI.VideoColor();
				_videoColor.brightness = brightness;
				_videoColor.contrast = contrast;
				_videoColor.hue = hue;
				_videoColor.saturation = saturation;
				return manager.setVideoColor(camera.sn, _videoColor);
			};

			protected void onPostExecute(Boolean result) {
				if (result) {
					// Only after a confirmed write does videoColor take the new values; on failure
					// it and the working fields are left unchanged.
					videoColor.brightness = brightness;
					videoColor.contrast = contrast;
					videoColor.saturation = saturation;
					videoColor.hue = hue;
					Toast.makeText(context, R.string.setting_setting_ok,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.setting_setting_fail,
							Toast.LENGTH_SHORT).show();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			};

		}.execute();
	}

	/**
	 * Builds a new dialog on each click. For example, if brightness is 37, the slider opens at 37;
	 * dragging to 60 updates only the dialog label, and releasing stores 60 and updates the screen
	 * label. The dialog has no buttons, so closing it keeps the last released value.
	 */
	private void onClickBrightness() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_chrominance_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_chrominance_dialog);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_chrominance_dialog);
		seekBar.setMax(MAX_SETTING);
		// SeekBar clamps progress to 0..max, so a fetched value of 120 would show as 100, while
		// the field stays 120 until the user releases the slider.
		seekBar.setProgress(brightness);
		textView.setText(brightness + "");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is committed on release, not on every progress change, so the field is
				// written once per drag.
				brightness = seekBar.getProgress();
				tv_setting_chrominance_brightness.setText(brightness
						+ "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "");
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_chrominance_brightness);
		builder.setView(view);
		builder.show();
	}

	/**
	 * Same dialog flow as brightness, bound to the contrast field and its screen label.
	 */
	private void onClickContrast() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_chrominance_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_chrominance_dialog);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_chrominance_dialog);
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(contrast);
		textView.setText(contrast + "");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				contrast = seekBar.getProgress();
				tv_setting_chrominance_contrast.setText(contrast
						+ "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "");
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_chrominance_contrast);
		builder.setView(view);
		builder.show();
	}

	/**
	 * Same dialog flow as brightness, bound to the saturation field and its screen label.
	 */
	private void onClickSaturation() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_chrominance_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_chrominance_dialog);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_chrominance_dialog);
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(saturation);
		textView.setText(saturation + "");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				saturation = seekBar.getProgress();
				tv_setting_chrominance_saturation.setText(saturation
						+ "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "");
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_chrominance_saturation);
		builder.setView(view);
		builder.show();
	}

	/**
	 * Same dialog flow as brightness, bound to the hue field and its screen label.
	 */
	private void onClickHue() {
		View view = getLayoutInflater().inflate(
				R.layout.setting_chrominance_dialog_view, null);
		final SeekBar seekBar = (SeekBar) view
				.findViewById(R.id.sb_setting_chrominance_dialog);
		final TextView textView = (TextView) view
				.findViewById(R.id.tv_setting_chrominance_dialog);
		seekBar.setMax(MAX_SETTING);
		seekBar.setProgress(hue);
		textView.setText(hue + "");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				hue = seekBar.getProgress();
				tv_setting_chrominance_hue.setText(hue + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "");
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.setting_chrominance_hue);
		builder.setView(view);
		builder.show();
	}

	/**
	 * Resets only the local fields and labels to 50; the camera keeps its old values until OK is
	 * pressed.
	 */
	private void onClickReset() {
		brightness = DEFAULT_SETTING;
		contrast = DEFAULT_SETTING;
		saturation = DEFAULT_SETTING;
		hue = DEFAULT_SETTING;

		tv_setting_chrominance_brightness
				.setText(brightness + "");
		tv_setting_chrominance_contrast.setText(contrast + "");
		tv_setting_chrominance_saturation.setText(saturation
				+ "");
		tv_setting_chrominance_hue.setText(hue + "");
	}

}
