/*
 * Lets the user view and change a camera's clock settings: its time zone, a time mode, and that
 * mode's values. On start, init fetches a TimeInfo for the camera's serial number in the
 * background. setDataToScreen then fills the form from it and starts a thread that ticks the
 * camera's reported time forward once a second. Touches on the form rows open pickers whose
 * choices update the shared fields timeMode, timeArea, setTime and interval, and the show...Layout
 * methods switch which rows are visible. OK copies those fields into a new TimeInfo and sends it
 * in the background, Reset redraws the form from the fetched TimeInfo, and background threads
 * change views only by posting messages to handler and stop once isShowTime turns false.
 */
package com.velravik.camview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.TimeZone;
import com.lorrevio.IPCameraHA.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import spider.szc.ConnectManager;
import spider.szc.JNI;
import spider.szc.JNI.DateTime;
import spider.szc.JNI.TimeInfo;

@SuppressLint("HandlerLeak")
public class SettingTimeActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	public static final String TAG = SettingTimeActivity.class.getSimpleName();

	private Context context;
	/**
	 * Passed in by the starting intent under "camrec"; its sn identifies the camera for both the
	 * get and the set call.
	 */
	private CameraRec camera;
	private ConnectManager connectManager;

	// Setting Time Object
	private JNI.TimeInfo timeInfo;

	// Component
	// Header
	private Button bt_setting_time_back;
	private Button bt_setting_time_ok;
	private Button bt_setting_time_reset;

	// Content
	// Time Zone
	private List<TimeZone> timeZoneList;
	private View layout_setting_time_timezone;
	private EditText et_setting_time_timezone;

	// Selected Mode
	// 0/1: keep current setting, 2: manual setup, 3: synchronize with phone, 4: NTP
	private View layout_setting_time_three;
	private TextView tv_setting_time_three;
	private EditText et_setting_time_three;
	/**
	 * After any layout method runs, this holds 1 to 4, since the keep-current layout stores 1 even
	 * when the device reported 0.
	 */
	private int timeMode = 0;

	// NTP Server
	private View layout_setting_time_four;
	private TextView tv_setting_time_four;
	private EditText et_setting_time_four;

	// Mode Argument
	private View layout_setting_time_five;
	private TextView tv_setting_time_five;
	private EditText et_setting_time_five;

	// Other EditText
	private EditText et_setting_time_now;

	/**
	 * Index into timeZoneList, taken from the device or from TimeZoneActivity's result; the same
	 * index is sent back on OK.
	 */
	private int timeArea;

	/**
	 * Manual-mode time with months running 1 to 12, because the dialog adds 1 to DatePicker's
	 * 0-based month.
	 */
	private DateTime setTime;

	/**
	 * Hours between NTP syncs, either loaded from the device in mode 4 or picked as 1, 2, 12 or
	 * 24; checkIsOk rejects 0 or less.
	 */
	private int interval;

	// Timer Update in Screen
	private boolean isShowTime;

	// Handler Msg
	private final int MSG_SET_VISIBILITY = 0;
	private final int MSG_SET_TEXT = 1;
	private final int MSG_SET_TIME_TEXT = 2;
	private final int MSG_SET_FIVE_TIME_TEXT = 3;
	private final int MSG_SHOW_TOAST = 4;

	/**
	 * Runs on the main thread and applies view changes posted by the clock threads and layout
	 * methods. For MSG_SET_VISIBILITY, arg1 is a View visibility constant and obj is the target
	 * view; for MSG_SET_TEXT, and for MSG_SHOW_TOAST with a null obj, arg1 is a string resource
	 * id.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_VISIBILITY:
				View view = (View) msg.obj;
				view.setVisibility(msg.arg1);
				break;
			case MSG_SET_TEXT:
				TextView tv = (TextView) msg.obj;
				tv.setText(msg.arg1);
				break;
			case MSG_SET_TIME_TEXT:
				et_setting_time_now.setText((String) msg.obj);
				break;
			case MSG_SET_FIVE_TIME_TEXT:
				et_setting_time_five.setText((String) msg.obj);
				break;
			case MSG_SHOW_TOAST:
				if (msg.obj == null) {
					Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up before listeners are attached and before init, because init's load
		// writes into them; the time zone list must also exist before that load finishes, since
		// setDataToScreen indexes it.
		setContentView(R.layout.setting_time_layout);
		context = this;

		// Get Camera Object
		camera = (CameraRec) getIntent().getSerializableExtra("camrec");

		// 获取系统的所有TimeZone
		timeZoneList = TimeZone.getTimeZones(context);

		// Init View And Share Component
		finView();
		setListener();
		init();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Ends both ticking loops, since each checks this flag on its next pass, at most about a
		// second later.
		isShowTime = false;
		super.onDestroy();
	}

	private void finView() {
		// Content
		et_setting_time_now = (EditText) findViewById(R.id.et_setting_time_now);
		et_setting_time_timezone = (EditText) findViewById(R.id.et_setting_time_timezone);
		et_setting_time_three = (EditText) findViewById(R.id.et_setting_time_three);
		et_setting_time_four = (EditText) findViewById(R.id.et_setting_time_four);
		et_setting_time_five = (EditText) findViewById(R.id.et_setting_time_five);

		tv_setting_time_three = (TextView) findViewById(R.id.tv_setting_time_three);
		tv_setting_time_four = (TextView) findViewById(R.id.tv_setting_time_four);
		tv_setting_time_five = (TextView) findViewById(R.id.tv_setting_time_five);

		// Header
		bt_setting_time_back = (Button) findViewById(R.id.bt_setting_time_back);
		bt_setting_time_ok = (Button) findViewById(R.id.bt_setting_time_ok);
		bt_setting_time_reset = (Button) findViewById(R.id.bt_setting_time_reset);

		// Content
		layout_setting_time_timezone = findViewById(R.id.layout_setting_time_timezone);
		layout_setting_time_three = findViewById(R.id.layout_setting_time_three);
		layout_setting_time_four = findViewById(R.id.layout_setting_time_four);
		layout_setting_time_five = findViewById(R.id.layout_setting_time_five);
	}

	private void setListener() {
		// Header
		bt_setting_time_back.setOnClickListener(this);
		bt_setting_time_ok.setOnClickListener(this);
		bt_setting_time_reset.setOnClickListener(this);

		// Content
		et_setting_time_timezone.setOnTouchListener(this);
		layout_setting_time_timezone.setOnTouchListener(this);
		et_setting_time_three.setOnTouchListener(this);
		layout_setting_time_three.setOnTouchListener(this);
		et_setting_time_five.setOnTouchListener(this);
		layout_setting_time_five.setOnTouchListener(this);
	}

	private void init() {
		connectManager = ConnectManager.getInstance();
		// Default Show Keep Current Setting Layout
		showKeepCurrentSettingLayout();

		// Loads the camera's current settings off the main thread; getTimeInfo fills the passed
		// TimeInfo and returns whether it succeeded. The keep-current layout is already shown, and
		// the non-cancelable spinner blocks the form meanwhile; on failure a toast appears and the
		// activity closes.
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
				timeInfo = new TimeInfo();
				return connectManager.getTimeInfo(camera.sn, timeInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(timeInfo);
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

	private void setDataToScreen(TimeInfo timeInfo) {

		timeArea = timeInfo.getTimeArea();
		// timeArea is used as a direct list index, so the device's value must fall within
		// timeZoneList.
		et_setting_time_timezone.setText(timeZoneList.get(timeArea)
				.getTimeZone());

		// Set before the mode's layout starts the phone-sync thread of mode 3, which needs it.
		isShowTime = true;
		timeMode = timeInfo.getTimeMode();
		// Modes 0 and 1 both map to the keep-current layout, which stores 1.
		if (timeMode == 0) {
			showKeepCurrentSettingLayout();
		} else if (1 == timeMode) {
			// Same as keep current setting
			showKeepCurrentSettingLayout();
		} else if (2 == timeMode) {
			showManualSetupLayout();
			// Assigned after showManualSetupLayout, which replaces setTime with a new DateTime and
			// clears row five; the reverse order would lose the device's time.
			setTime = timeInfo.getSetTime();
			String str = getNowFormatTime(setTime.getYear(),
					setTime.getMon(), setTime.getDay(), setTime.getHour(),
					setTime.getMin(), setTime.getSec());
			// 如果是手动设置，显示手动设置时间
			et_setting_time_five.setText(str);
		} else if (3 == timeMode) {
			showSynchronismTimeLayout();
		} else if (4 == timeMode) {
			interval = timeInfo.getInterval();
			showNTPLayout();
			// Written after showNTPLayout, which blanks both fields. For example, interval 12
			// shows as 12 followed by the hour suffix string.
			et_setting_time_four.setText(timeInfo.getTimeServer());
			et_setting_time_five.setText(interval
					+ getString(R.string.setting_time_interval_hour));
		}

		// Set Current Time To Screen
		DateTime nowTime = timeInfo.getNowTime();
		// Device months are 1-based and Calendar's are 0-based, hence the minus one: month 3
		// becomes index 2. Both this Calendar and the formatter use the phone's default time zone,
		// so the shown text matches the device's fields.
		Calendar cal = Calendar.getInstance();
		cal.set(nowTime.getYear(), nowTime.getMon() - 1, nowTime.getDay(),
				nowTime.getHour(), nowTime.getMin(), nowTime.getSec());
		final long timeMills = cal.getTimeInMillis();

		// Counts forward from the device's reported time rather than reading it again. One second
		// is added before each display, so the first text shown is the reported time plus 1 s.
		// Each call starts another thread, so isShowTime must be cleared and the old thread given
		// time to exit before calling again, as onClickReset does.
		new Thread() {
			@Override
			public void run() {
				long nowTime = timeMills;
				while (isShowTime) {
					nowTime = nowTime + 1000;
					String time = getNowFormatTime(new Date(nowTime));
					handler.sendMessage(handler.obtainMessage(MSG_SET_TIME_TEXT,
							time));
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	// ON CLICK Implements
	@Override
	public void onClick(View v) {
		if (v == bt_setting_time_back) {
			finish();
		} else if (v == bt_setting_time_ok) {
			onClickOk();
		} else if (v == bt_setting_time_reset) {
			onClickReset();
		}
	}

	/**
	 * Redraws the form from the TimeInfo fetched at start, discarding unsaved choices; the
	 * listener is detached meanwhile so a second reset can't start during this one.
	 */
	private void onClickReset() {
		// 为防止settingTime是正在旋转的
		bt_setting_time_reset.setOnClickListener(null);

		// 停止settingTime的显示
		isShowTime = false;

		// The 1500 ms wait is longer than the clock thread's 1000 ms sleep, so the old thread sees
		// isShowTime false and exits before setDataToScreen sets it true again and starts a new
		// one; otherwise two threads would tick the same field.
		try {
			// 等待Setting Time停止
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 重新显示状态
		setDataToScreen(timeInfo);

		bt_setting_time_reset.setOnClickListener(this);

	}

	private void onClickOk() {
		// 重新构造TimeInfo对象
		TimeInfo userSetting = new TimeInfo();
		// Fields the chosen mode does not use keep neutral values: an empty server, interval 0,
		// and freshly constructed DateTime objects.
		userSetting.setNowTime(new DateTime());
		userSetting.setTimeMode(timeMode);
		userSetting.setTimeArea(timeArea);
		userSetting.setSetTime(new DateTime());
		userSetting.setTimeServer("");
		userSetting.setInterval(0);
		// 对于不同的模式进行设置，对于selectMode在developing过程中可能为0
		if (timeMode == 0) {

		} else if (1 == timeMode) {
			// 手机仍然是强制更新，保持当前时间，等同于上面的 点击行为
		} else if (2 == timeMode) {
			// 手动模式，需要传入setTime变量
			userSetting.setSetTime(setTime);
		} else if (3 == timeMode) {
			// 手机同步模式，Set时间为手机当前时间
			userSetting.setSetTime(DateTime
					.getDateTime(System.currentTimeMillis()));
		} else if (4 == timeMode) {
			// NTP模式，需要服务器参数和间隔时间
			String timeServer = et_setting_time_four.getText().toString()
					.trim();
			// checkIsOk returns true when the input passes. The server and the chosen interval
			// are both checked.
			if (checkIsOk(timeServer)) {
				// Only reached when the server has a dot at neither end and the interval is above
				// 0; otherwise a toast is shown and nothing is sent.
				userSetting.setTimeServer(timeServer);
				userSetting.setInterval(interval);
			} else {
				Toast.makeText(this, R.string.error_input, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		// Sends the settings off the main thread and reports success or failure by toast; unlike
		// the load, the activity stays open either way.
		new AsyncTask<JNI.TimeInfo, Void, Boolean>() {
			private ProgressDialog progressDlg;;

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
			protected Boolean doInBackground(TimeInfo... params) {
				return connectManager.setTimeInfo(camera.sn, params[0]);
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

		}.execute(userSetting);
	}

	// 判断输入IP是否正确
	private boolean checkIsOk(String server) {

		// Checks only where the dots are, not the full syntax: "a.b" passes, while "localhost",
		// ".host" and "host." fail. The interval test makes an unchosen interval of 0 fail even
		// with a valid server.
		boolean result = true;

		if (!server.contains(".") || server.startsWith(".")
				|| server.endsWith(".")) {
			result = false;
		}

		if (interval <= 0) {
			result = false;
		}

		return result;
	}

	// ON Touch: Implements Start, When Click Will Show Choose Dialog...
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is handled, and other actions return false. The time zone row works in
		// every mode, and in modes 0 to 4 every DOWN is consumed, even on rows with no action. In
		// modes 0 and 1, row three is hidden, so the mode menu opens from row five instead.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "view:" + v.getClass().getName());
			if (v == layout_setting_time_timezone
					|| v == et_setting_time_timezone) {
				onTouchTimeZone();
				return true;
			}
			// 以下响应都是选择一个ModeShow对应的比如Mode
			// In a known mode the touch is consumed for any view
			if (timeMode == 0 || timeMode == 1) {
				if (v == et_setting_time_five
						|| v == layout_setting_time_five) {
					showModeMenu();
					return true;
				}
				return true;
			} else if (timeMode == 2) {
				if (v == et_setting_time_three
						|| v == layout_setting_time_three) {
					showModeMenu();
					return true;
				} else if (v == et_setting_time_five
						|| v == layout_setting_time_five) {
					showTimeDialog();
					return true;
				}
				return true;
			} else if (timeMode == 3) {
				if (v == et_setting_time_three
						|| v == layout_setting_time_three) {
					showModeMenu();
					return true;
				}
				return true;
			} else if (timeMode == 4) {
				if (v == et_setting_time_three
						|| v == layout_setting_time_three) {
					showModeMenu();
					return true;
				} else if (v == et_setting_time_five
						|| v == layout_setting_time_five) {
					showTimeIntervalMenu();
					return true;
				}
				return true;
			}
		}
		return false;
	}

	// 获取系统的timeZone时间描述
	private void onTouchTimeZone() {
		// Passes the current index under "timeArea" with request code 0; the answer arrives in
		// onActivityResult.
		Intent intent = new Intent(context, TimeZoneActivity.class);
		intent.putExtra("timeArea", timeArea);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 marks a chosen zone, and the index falls back to 0 if the extra is absent.
		// Only the field changes here; nothing is sent until OK.
		if (resultCode == 1) {
			timeArea = data.getIntExtra("timeArea", 0);
			// let et_setting_time_timezone settext from intent data..
			et_setting_time_timezone.setText(timeZoneList.get(timeArea)
					.getTimeZone());
		}
	}

	// 获取当前时间的格式化形式
	private String getNowFormatTime(Date date) {
		// Formats in the phone's default time zone, matching the Calendar used to build the
		// ticking clock's start.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	// 根据年月日获取一个格式化时间的形式
	private String getNowFormatTime(int year, int mon, int day, int hour,
			int min, int sec) {
		// Zero-pads every field but the year: month 3, day 5, hour 9, minute 7 and second 0 give
		// "-03-05 09:07:00" after the year.
		return String.format("%d-%02d-%02d %02d:%02d:%02d", year, mon, day,
				hour, min, sec);
	}

	// 显示TimeMode选择菜单
	private void showModeMenu() {

		// Item order fixes the which values below: 0 keep current, 1 manual, 2 phone sync, 3 NTP.
		// Each choice only switches the layout and timeMode; nothing is sent until OK.
		String[] items = new String[] { getString(R.string.setting_time_mode_now),
				getString(R.string.setting_time_mode_manual),
				getString(R.string.setting_time_mode_synchronism),
				getString(R.string.setting_time_mode_ntp) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_time_mode);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					showKeepCurrentSettingLayout();
				} else if (which == 1) {
					showManualSetupLayout();
				} else if (which == 2) {
					showSynchronismTimeLayout();
				} else if (which == 3) {
					showNTPLayout();
				}
			}
		});
		builder.show();
	}

	// 手机时间 仍然显示该布局
	// 显示KeepCurrentSetting布局，并且设置TimeMode为相应的值
	private void showKeepCurrentSettingLayout() {
		// Stores 1 even when entered for device mode 0. Row five shows the mode here, since row
		// three is hidden.
		timeMode = 1;
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.GONE, 0, layout_setting_time_three));
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.GONE, 0, layout_setting_time_four));
		tv_setting_time_five.setText(R.string.setting_time_mode);
		et_setting_time_five.setText(R.string.setting_time_mode_now);
	}

	// 显示手动设置布局
	private void showManualSetupLayout() {
		timeMode = 2;
		// Starts from a fresh DateTime, discarding any earlier manual pick; showTimeDialog writes
		// into this object in place.
		setTime = new DateTime();
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.VISIBLE, 0, layout_setting_time_three));
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.GONE, 0, layout_setting_time_four));
		tv_setting_time_three.setText(R.string.setting_time_mode);
		et_setting_time_three.setText(R.string.setting_time_mode_manual);
		tv_setting_time_five.setText(R.string.setting_time_mode_manual_time);
		et_setting_time_five.setText("");
		et_setting_time_five
				.setHint(R.string.setting_time_mode_manual_select);
	}

	// 显示选择源当前时间对话框供用户选择
	private void showTimeDialog() {
		// The pickers start at the phone's current time, not at setTime.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.time_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);
		builder.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		builder.setTitle(R.string.setting_time_mode_manual_select);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DatePicker months are 0-based, so 1 is added to match setTime's 1-based
						// month; seconds are fixed at 0 because the TimePicker has none. This
						// writes into setTime in place, which is reachable only in mode 2, where
						// showManualSetupLayout or setDataToScreen has set it.
						setTime.setYear(datePicker.getYear());
						setTime.setMon(datePicker.getMonth() + 1);
						setTime.setDay(datePicker.getDayOfMonth());
						setTime.setHour(timePicker.getCurrentHour());
						setTime.setMin(timePicker.getCurrentMinute());
						setTime.setSec(0);
						StringBuffer sb = new StringBuffer();
						sb.append(String.format(
								"%d-%02d-%02d %02d:%02d:%02d",
								setTime.getYear(), setTime.getMon(),
								setTime.getDay(), setTime.getHour(),
								setTime.getMin(), setTime.getSec()));
						et_setting_time_five.setText(sb);
					}
				}).show();
	}

	// 显示本地手机同步时间
	private void showSynchronismTimeLayout() {
		// Row five shows the phone's clock, refreshed each second by a thread. That shown value is
		// not what gets sent: onClickOk reads the phone's time again when OK is pressed.
		timeMode = 3;
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.VISIBLE, 0, layout_setting_time_three));
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.GONE, 0, layout_setting_time_four));
		tv_setting_time_three.setText(R.string.setting_time_mode);
		et_setting_time_three.setText(R.string.setting_time_mode_synchronism);
		tv_setting_time_five
				.setText(R.string.setting_time_mode_synchronism_mobile);
		et_setting_time_five.setText("");

		new Thread() {
			@Override
			public void run() {
				// This loop needs isShowTime to be true, which setDataToScreen sets before it
				// starts the clock. Leaving mode 3 also ends it.
				while (isShowTime && timeMode == 3) {
					// Reads the phone clock anew on each pass, unlike the device-time thread,
					// which counts from a fixed start.
					String time = getNowFormatTime(new Date());
					handler.sendMessage(handler.obtainMessage(
							MSG_SET_FIVE_TIME_TEXT, time));
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	// 显示NTP设置布局
	private void showNTPLayout() {
		// Both extra rows are shown and both fields are blanked, but interval keeps its last
		// value, so an interval loaded or chosen earlier still passes checkIsOk.
		timeMode = 4;
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.VISIBLE, 0, layout_setting_time_three));
		handler.sendMessage(handler.obtainMessage(MSG_SET_VISIBILITY,
				View.VISIBLE, 0, layout_setting_time_four));
		tv_setting_time_three.setText(R.string.setting_time_mode);
		et_setting_time_three.setText(R.string.setting_time_mode_ntp);
		tv_setting_time_four.setText(R.string.setting_time_server);
		et_setting_time_four.setText("");
		et_setting_time_four.setHint(R.string.setting_time_server_hint);
		tv_setting_time_five.setText(R.string.setting_time_interval);
		et_setting_time_five.setText("");
		et_setting_time_five
				.setHint(R.string.setting_time_interval_hint);
	}

	// 显示时间间隔选择菜单
	private void showTimeIntervalMenu() {
		// Item order maps which 0 to 3 onto 1, 2, 12 and 24 hours; for example, picking the third
		// item sets interval to 12.
		String[] items = new String[] {
				getString(R.string.setting_time_interval_hour_1),
				getString(R.string.setting_time_interval_hour_2),
				getString(R.string.setting_time_interval_hour_12),
				getString(R.string.setting_time_interval_hour_24) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_time_mode);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					interval = 1;
				} else if (1 == which) {
					interval = 2;
				} else if (2 == which) {
					interval = 12;
				} else if (3 == which) {
					interval = 24;
				}
				et_setting_time_five.setText(interval
						+ getString(R.string.setting_time_interval_hour));
			}
		});
		builder.show();
	}

}
