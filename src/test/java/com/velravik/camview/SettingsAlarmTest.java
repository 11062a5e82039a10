/*
 * Exercises the alarm hub and its six alarm screens against one connected camera, using
 * SettingsTest's static helpers and its shared cam field and opened list. A test opens a screen
 * with the camera under the camera key, changes switches, list entries or slider dialogs, and
 * presses OK. It then opens the screen again to see what the camera now reports, and checks that
 * Reset brings back the values read at opening. setUp connects a fresh camera before each test and
 * tearDown destroys every screen that was opened. A camera that the connection list lacks makes
 * the screen's read fail.
 */
package com.velravik.camview;

import static com.velravik.camview.SettingsTest.cam;
import static com.velravik.camview.SettingsTest.choose;
import static com.velravik.camview.SettingsTest.click;
import static com.velravik.camview.SettingsTest.dialog;
import static com.velravik.camview.SettingsTest.drag;
import static com.velravik.camview.SettingsTest.ok;
import static com.velravik.camview.SettingsTest.open;
import static com.velravik.camview.SettingsTest.started;
import static com.velravik.camview.SettingsTest.toast;
import static com.velravik.camview.TestSupport.str;
import static com.velravik.camview.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrevio.IPCameraHA.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alarm hub and its six screens against the SDK stand-in (helpers in SettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmTest {
	/**
	 * The order matches the hub's rows in the first test, so index i pairs a row with its screen.
	 */
	private static final Class<?>[] SCREENS = { SettingAlarmMotionActivity.class, SettingAlarmSoundActivity.class,
			SettingAlarmIOActivity.class, SettingAlarmCoverActivity.class, SettingAlarmCaptureActivity.class,
			SettingAlarmVideoActivity.class };

	@Before
	public void setUp() throws Exception {
		// The camera is stored in SettingsTest's static field because openAlarm reads cam from
		// there through the static import.
		SettingsTest.cam = SettingsTest.connectCamera();
	}

	@After
	public void tearDown() {
		SettingsTest.closeAll();
	}

	private static boolean isChecked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	@SuppressWarnings("unchecked")
	private static Activity openAlarm(Class<?> cls) {
		return open((Class<Activity>) cls, "camera", cam);
	}

	@Test
	public void hubOpensEachAlarmScreenAndAFailedReadClosesThem() {
		SettingAlarmActivity hub = open(SettingAlarmActivity.class, "camrec", cam);
		int[] rows = { R.id.layout_setting_alarm_motion, R.id.layout_setting_alarm_sound, R.id.layout_setting_alarm_io,
				R.id.layout_setting_alarm_cover, R.id.layout_setting_alarm_capture, R.id.layout_setting_alarm_video };
		for (int i = 0; i < rows.length; i++) {
			click(hub, rows[i]);
			// started checks that the next started screen received the camera, whose serial must
			// be SN0001.
			started(hub, SCREENS[i], "camera");
		}
		for (Class<?> cls : SCREENS) {
			@SuppressWarnings("unchecked")
			Activity a = open((Class<Activity>) cls, "camera", SettingsTest.unknownCamera());
			assertEquals(str(R.string.setting_getting_fail), toast());
			assertTrue(cls.getSimpleName(), a.isFinishing());
		}
	}

	@Test
	public void motionSwitchesAreWrittenAndResetShowsTheReadValues() {
		Activity a = openAlarm(SettingAlarmMotionActivity.class);
		// Motion detection starts off on a fresh camera.
		assertFalse(isChecked(a, R.id.cb_setting_alarm_motion_open));
		// Tapping a layout row toggles its check box. Open and alarm are turned on here, and email
		// is left off.
		click(a, R.id.layout_setting_alarm_motion_open);
		click(a, R.id.layout_setting_alarm_motion_alarm);
		click(a, R.id.bt_setting_alarm_motion_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		a = openAlarm(SettingAlarmMotionActivity.class);
		assertTrue(isChecked(a, R.id.cb_setting_alarm_motion_open));
		assertFalse(isChecked(a, R.id.cb_setting_alarm_motion_email));
		assertTrue(isChecked(a, R.id.cb_setting_alarm_motion_alarm));
		click(a, R.id.layout_setting_alarm_motion_open);
		click(a, R.id.layout_setting_alarm_motion_email);
		// After two toggles, Reset brings back what was read at opening: open on, email off.
		click(a, R.id.bt_setting_alarm_motion_reset);
		assertTrue(isChecked(a, R.id.cb_setting_alarm_motion_open));
		assertFalse(isChecked(a, R.id.cb_setting_alarm_motion_email));
	}

	@Test
	public void soundAndCoverSensitivityAreWritten() {
		Activity a = openAlarm(SettingAlarmSoundActivity.class);
		// A fresh camera's sound sensitivity shows general.
		assertEquals(str(R.string.setting_alarm_sound_sensitivity_general), text(a, R.id.tv_setting_alarm_sound_sensitivity));
		click(a, R.id.layout_setting_alarm_sound_sensitivity);
		// Entry 5 of the sensitivity list reads back as heightest after it is written.
		choose(5);
		click(a, R.id.layout_setting_alarm_sound_email);
		click(a, R.id.bt_setting_alarm_sound_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());
		a = openAlarm(SettingAlarmSoundActivity.class);
		assertEquals(str(R.string.setting_alarm_sound_sensitivity_heightest), text(a, R.id.tv_setting_alarm_sound_sensitivity));
		assertTrue(isChecked(a, R.id.cb_setting_alarm_sound_email));
		click(a, R.id.layout_setting_alarm_sound_sensitivity);
		// Entry 0 is picked but not written, so Reset shows the written heightest again.
		choose(0);
		click(a, R.id.bt_setting_alarm_sound_reset);
		assertEquals(str(R.string.setting_alarm_sound_sensitivity_heightest), text(a, R.id.tv_setting_alarm_sound_sensitivity));

		a = openAlarm(SettingAlarmCoverActivity.class);
		// The cover screen shows its sensitivity with the sound screen's strings.
		assertEquals(str(R.string.setting_alarm_sound_sensitivity_general), text(a, R.id.tv_setting_alarm_cover_sensitivity));
		click(a, R.id.layout_setting_alarm_cover_sensitivity);
		// Entry 6 of the cover list reads back as auto.
		choose(6);
		click(a, R.id.layout_setting_alarm_cover_open);
		click(a, R.id.bt_setting_alarm_cover_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());
		a = openAlarm(SettingAlarmCoverActivity.class);
		assertEquals(str(R.string.setting_alarm_sound_sensitivity_auto), text(a, R.id.tv_setting_alarm_cover_sensitivity));
		assertTrue(isChecked(a, R.id.cb_setting_alarm_cover_open));
	}

	@Test
	public void ioLevelStatePresetAndOutputTimeAreWritten() {
		Activity a = openAlarm(SettingAlarmIOActivity.class);
		// The seconds unit, with a space before it, as the interval label and dialog append it.
		String sec = " " + str(R.string.setting_alarm_io_interval_sec);
		assertEquals(str(R.string.setting_alarm_io_level_low), text(a, R.id.tv_setting_alarm_io_level));
		assertEquals(str(R.string.setting_alarm_io_status_close), text(a, R.id.tv_setting_alarm_io_status));
		assertEquals("0", text(a, R.id.tv_setting_alarm_io_PTZ));
		// A fresh camera has a low level, a closed state, preset 0 and a 10 s interval.
		assertEquals("10" + sec, text(a, R.id.tv_setting_setting_alarm_io_interval));
		click(a, R.id.layout_setting_alarm_io_level);
		choose(1);
		click(a, R.id.layout_setting_alarm_io_status);
		choose(1);
		click(a, R.id.layout_setting_alarm_io_PTZ);
		// The preset slider's label is its progress as it stands: 7 reads 7.
		drag(R.id.sb_setting_alarm_io_ptz, 7);
		ok();
		click(a, R.id.layout_setting_alarm_io_interval);
		// The interval slider shows progress plus one: it opens at 9 for 10 s, and dragging it to
		// 59 reads 60.
		assertEquals(9, ((android.widget.SeekBar) dialog().findViewById(R.id.sb_setting_alarm_io_interval)).getProgress());
		drag(R.id.sb_setting_alarm_io_interval, 59);
		assertEquals("60" + sec, ((TextView) dialog().findViewById(R.id.tv_setting_alarm_io_interval_sb)).getText().toString());
		ok();
		// Capture is turned on; open input is left untouched and so reads back off.
		click(a, R.id.layout_setting_alarm_io_capture);
		click(a, R.id.bt_setting_alarm_io_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		a = openAlarm(SettingAlarmIOActivity.class);
		assertEquals(str(R.string.setting_alarm_io_level_hight), text(a, R.id.tv_setting_alarm_io_level));
		assertEquals(str(R.string.setting_alarm_io_status_open), text(a, R.id.tv_setting_alarm_io_status));
		assertEquals("7", text(a, R.id.tv_setting_alarm_io_PTZ));
		assertEquals("60" + sec, text(a, R.id.tv_setting_setting_alarm_io_interval));
		assertTrue(isChecked(a, R.id.cb_setting_alarm_io_capture));
		assertFalse(isChecked(a, R.id.cb_setting_alarm_io_open_input));
	}

	@Test
	public void captureIntervalAndVideoLengthAreWritten() {
		Activity a = openAlarm(SettingAlarmCaptureActivity.class);
		String min = str(R.string.setting_alarm_capture_interval_min);
		// The capture interval opens at 5 minutes. Progress 29 becomes 30, one more than the
		// progress, as with the IO interval.
		assertEquals("5" + min, text(a, R.id.tv_setting_alarm_capture_interval));
		click(a, R.id.layout_setting_alarm_capture_interval);
		drag(R.id.sb_setting_alarm_capture, 29);
		ok();
		click(a, R.id.layout_setting_alarm_capture_email);
		click(a, R.id.bt_setting_alarm_capture_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());
		a = openAlarm(SettingAlarmCaptureActivity.class);
		assertEquals("30" + min, text(a, R.id.tv_setting_alarm_capture_interval));
		assertTrue(isChecked(a, R.id.cb_setting_alarm_capture_email));

		a = openAlarm(SettingAlarmVideoActivity.class);
		String packMin = str(R.string.setting_alarm_video_pack_min);
		// The video pack length works the same way: progress 14 shows 15, and the row's label
		// already shows it after OK in the dialog, before anything is written.
		assertEquals("5" + packMin, text(a, R.id.tv_setting_alarm_video_pack));
		click(a, R.id.layout_setting_alarm_video_pack);
		drag(R.id.sb_setting_alarm_video, 14);
		ok();
		assertEquals("15" + packMin, text(a, R.id.tv_setting_alarm_video_pack));
		click(a, R.id.layout_setting_alarm_video_open);
		click(a, R.id.bt_setting_alarm_video_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());
		a = openAlarm(SettingAlarmVideoActivity.class);
		assertEquals("15" + packMin, text(a, R.id.tv_setting_alarm_video_pack));
		assertTrue(isChecked(a, R.id.cb_setting_alarm_video_open));
		// Toggled off and then reset, the box goes back to the on state that was written.
		click(a, R.id.layout_setting_alarm_video_open);
		click(a, R.id.bt_setting_alarm_video_reset);
		assertTrue(isChecked(a, R.id.cb_setting_alarm_video_open));
	}

	/** a slider moved and then cancelled leaves the value that OK writes */
	@Test
	public void cancelledSliderKeepsTheValue() {
		Class<?>[] screens = { SettingAlarmIOActivity.class, SettingAlarmIOActivity.class,
				SettingAlarmCaptureActivity.class, SettingAlarmVideoActivity.class };
		int[][] ids = { // row, its dialog's seek bar, OK, the row's label
				{ R.id.layout_setting_alarm_io_PTZ, R.id.sb_setting_alarm_io_ptz, R.id.bt_setting_alarm_io_ok, R.id.tv_setting_alarm_io_PTZ },
				{ R.id.layout_setting_alarm_io_interval, R.id.sb_setting_alarm_io_interval, R.id.bt_setting_alarm_io_ok,
						R.id.tv_setting_setting_alarm_io_interval },
				{ R.id.layout_setting_alarm_capture_interval, R.id.sb_setting_alarm_capture, R.id.bt_setting_alarm_capture_ok,
						R.id.tv_setting_alarm_capture_interval },
				{ R.id.layout_setting_alarm_video_pack, R.id.sb_setting_alarm_video, R.id.bt_setting_alarm_video_ok,
						R.id.tv_setting_alarm_video_pack } };
		// The IO screen appears twice in screens because it has two slider dialogs.
		for (int k = 0; k < ids.length; k++) {
			Activity a = openAlarm(screens[k]);
			String shown = text(a, ids[k][3]);
			click(a, ids[k][0]);
			// The slider is dragged to 3 and then cancelled. OK must then write, and reading back
			// must give the label shown at opening.
			drag(ids[k][1], 3);
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			click(a, ids[k][2]);
			assertEquals(str(R.string.setting_setting_ok), toast());
			assertEquals(screens[k].getSimpleName(), shown, text(openAlarm(screens[k]), ids[k][3]));
		}
	}
}
