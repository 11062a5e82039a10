/*
 * Drives the settings hub and the screens it opens against one camera, SN0001, which connectCamera
 * creates, connects and puts in ConnectManager; the account and rename screens also talk to a
 * PlatformServer. Every screen is built through start, which records its controller in the static
 * opened list and waits until no progress dialog shows. Tests therefore read values only after the
 * screen's background read has finished, and closeAll destroys those screens after each test. The
 * click, choose, ok, drag and toast helpers act on the latest dialog or toast and then settle
 * again; SettingsAlarmTest uses them through static imports. Most tests change values, press OK
 * and reopen the screen to read what the camera reports.
 */
package com.velravik.camview;

import static com.velravik.camview.TestSupport.cameras;
import static com.velravik.camview.TestSupport.post;
import static com.velravik.camview.TestSupport.row;
import static com.velravik.camview.TestSupport.str;
import static com.velravik.camview.TestSupport.text;
import static com.velravik.camview.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.MediaFileUtil;
import com.velravik.camview.util.PatternMatchUtil;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.VideoQuality;
import com.velravik.camview.util.XmlRequstTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import spider.szc.ConnectManager;
import spider.szc.JNI;

/**
 * The settings screens against the SDK stand-in (one camera, SN0001) and, for
 * the account and rename screens, the platform stand-in. The alarm screens are in
 * SettingsAlarmTest, which shares the helpers here.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The account used on the platform by addToPlatform and by the rename screens.
	 */
	static final String USER = "owner@mail.example";
	/**
	 * Shared with SettingsAlarmTest and emptied by closeAll after every test.
	 */
	static final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * Static so that SettingsAlarmTest's openAlarm can read it; each setUp replaces it with a
	 * freshly connected camera.
	 */
	static CameraRec cam;
	private PlatformServer platform;

	@Before
	public void setUp() throws Exception {
		cam = connectCamera();
	}

	@After
	public void tearDown() {
		closeAll();
		if (platform != null) {
			platform.stop();
		}
	}

	// ---- helpers (also used by SettingsAlarmTest) ----

	/** a fresh SDK with one camera, connected and listed as the list screen leaves it */
	static CameraRec connectCamera() throws Exception {
		cameras("SN0001 Garden 192.0.2.20 80 admin pass1");
		// The platform login fields are cleared and KEY is set to 0, so account screens see no
		// user until a test sets LOGIN_NAME.
		ToolUtil.KEY = "0";
		ToolUtil.LOGIN_NAME = "";
		ToolUtil.USERID = "";
		ToolUtil.SERVER = "";
		ToolUtil.TYPE = "";
		// Quality kept per camera on the phone is forgotten, which makes the quality dialog start
		// at auto.
		VideoQuality.uninitVideoQuality();
		// The manager is emptied, so after addCamera it holds only this camera.
		ConnectManager.getInstance().clearCamera();
		CameraRec c = new CameraRec();
		c.sn = "SN0001";
		c.name = "Garden";
		c.username = "admin";
		c.password = "pass1";
		c.isLoad = 1;
		c.conn = JNI.NewcreateConn(XmlRequstTool.DEFAULT_SERVICE, c.sn, c.username, c.password, 0);
		// The tests take a handle above 10000 as a connection that was made; the account test
		// checks a new password the same way.
		assertTrue(c.conn > 10000);
		ConnectManager.getInstance().addCamera(Collections.singletonList(c));
		return c;
	}

	/** a camera the list does not hold, so every read of it fails */
	static CameraRec unknownCamera() {
		CameraRec c = new CameraRec();
		c.sn = "SN0404";
		c.name = "Gone";
		c.username = "admin";
		c.password = "x";
		c.remoteID = "99";
		return c;
	}

	static <T extends Activity> T open(Class<T> cls, String key, Serializable value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra(key, value);
		return start(cls, i);
	}

	static <T extends Activity> T start(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		// The controller is added before setup, so closeAll still reaches it if setup throws.
		opened.add(c);
		c.setup();
		// Returns only after the screen's background read has ended and its progress dialog is
		// gone.
		settle();
		return c.get();
	}

	/** destroys what the tests opened (stops the time screen's clock threads) */
	static void closeAll() {
		for (ActivityController<?> c : opened) {
			try {
				// Pause, stop and destroy run in lifecycle order. A screen that already finished
				// itself may throw here, and that is ignored.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		opened.clear();
	}

	/** waits until no progress dialog shows (the screen's background task is done) */
	static void settle() {
		// Polls until the latest dialog is not a showing ProgressDialog; having no dialog at all
		// also counts as settled.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}

	static void set(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	static void touch(Activity a, int id) {
		// Some fields open their picker on a touch down rather than a click. The looper is idled
		// so the picker is showing before the next step.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** taps an entry of the latest list dialog */
	static void choose(int which) {
		shadowOf(dialog()).clickOnItem(which);
		settle();
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	static int checked() {
		// The checked row of the latest list dialog, which is the value the screen preselected
		// from what it read.
		return dialog().getListView().getCheckedItemPosition();
	}

	/** drags the latest dialog's seek bar to progress and lets go */
	static void drag(int seekBarId, int progress) {
		SeekBar sb = dialog().findViewById(seekBarId);
		sb.setProgress(progress);
		// setProgress alone does not reach onStopTrackingTouch, so the listener is called by hand,
		// as a finger lifting would call it.
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
	}

	/** the latest toast, consumed so that the next check needs a new one */
	static String toast() {
		String t = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return t;
	}

	/** the screen a started, checking that it got the camera's serial (or the camera) under key */
	static Intent started(Activity a, Class<?> cls, String key) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		Serializable extra = i.getSerializableExtra(key);
		// The extra is either the serial string or a whole CameraRec; either way it must name
		// SN0001.
		assertEquals("SN0001", extra instanceof CameraRec ? ((CameraRec) extra).sn : extra);
		return i;
	}

	static int resId(View v) {
		// The resource a view's background was created from, used to check the icons in rows.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** puts the camera on the account as the add screen does; its RemoteID */
	private String addToPlatform(CameraRec c) throws Exception {
		// Starts the platform with the owner's account and logs that account in.
		platform = PlatformServer.start(USER + ":secret");
		ToolUtil.LOGIN_NAME = USER;
		// The camera's serial, name, user and password go into the attributes of the Remote
		// element.
		String req = "<?xml version='1.0' encoding='utf-8'?><SPPacket><MsgType>PostActiveServerReq</MsgType>"
				+ "<UserID>" + USER + "</UserID><Remote ID=\"0\" SN=\"" + c.sn + "\" IpcName=\"" + c.name
				+ "\" ViewUser=\"" + c.username + "\" ViewPwd=\"" + c.password + "\" TcpPort=\"0\" UdpPort=\"0\""
				+ " ChannelNum=\"1\" ChannelName=\"1\" DevType=\"0\" DevNum=\"1\"/></SPPacket>";
		assertEquals(200, post("/controlservlet", req).getResponseCode());
		// The RemoteID that the platform gave, read back from the account's list of cameras.
		return remote(c.sn).getAttribute("RemoteID");
	}

	/** the account's record of a camera on the platform */
	private static Element remote(String sn) {
		// The elements that reback returns are searched by their SN attribute; if none matches,
		// the test fails.
		NodeList list = new XmlRequstTool().reback();
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (sn.equals(e.getAttribute("SN"))) {
				return e;
			}
		}
		throw new AssertionError("not on the platform: " + sn);
	}

	// ---- the hub ----

	@Test
	public void hubShowsTheCameraAndOpensEachPart() throws Exception {
		// The hub takes the camera under camrec.
		SettingActivity a = open(SettingActivity.class, "camrec", cam);
		assertEquals("Garden", text(a, R.id.text_setting_deviceName));
		assertEquals("SN0001", text(a, R.id.text_setting_sn));
		ImageView icon = a.findViewById(R.id.iv_setting_icon);
		// No snapshot is cached yet, so the default picture shows.
		assertEquals(R.drawable.picture_default, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The account screen gets the serial under sn; the other parts get the camera under
		// camrec.
		click(a, R.id.layout_setting_account_manage);
		Intent account = started(a, UsrPwdSettingActivity.class, "sn");
		click(a, R.id.layout_setting_device_info);
		started(a, DeviceBaseInfoSettingActivity.class, "camrec");
		click(a, R.id.layout_setting_alarm);
		started(a, SettingAlarmActivity.class, "camrec");
		// The network row opens a list dialog in which entry 0 opens Wi-Fi and entry 1 opens LAN.
		Class<?>[] network = { SettingWifiActivity.class, SettingLanActivity.class };
		for (int i = 0; i < network.length; i++) {
			click(a, R.id.layout_setting_network);
			choose(i);
			started(a, network[i], "camrec");
		}
		Class<?>[] params = { SettingChrominanceActivity.class, SettingTimeActivity.class, SettingEmailActivity.class };
		// Parameter entries 4 to 6 open the colour, time and e-mail screens; entries 0 to 3 are
		// dialogs, tested below.
		for (int i = 0; i < params.length; i++) {
			click(a, R.id.layout_setting_parameters);
			choose(4 + i);
			started(a, params[i], "camrec");
		}

		// the account screen hands back the renamed camera; Back hands name and password to the list
		CameraRec renamed = unknownCamera();
		renamed.sn = "SN0001";
		renamed.name = "Porch";
		renamed.password = "pass2";
		// Result code 1 with the camera extra, as the account screen's back button sets it.
		shadowOf(a).receiveResult(account, 1, new Intent().putExtra("camera", renamed));
		assertEquals("Porch", text(a, R.id.text_setting_deviceName));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the hub with code 70 and the new name and password as extras.
		assertEquals(70, shadowOf(a).getResultCode());
		assertEquals("Porch", shadowOf(a).getResultIntent().getStringExtra("camname"));
		assertEquals("pass2", shadowOf(a).getResultIntent().getStringExtra("campass"));
		assertTrue(a.isFinishing());

		// a cached snapshot replaces the default picture
		MediaFileUtil.saveImageCache("SN0001", Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888));
		a = open(SettingActivity.class, "camrec", cam);
		icon = a.findViewById(R.id.iv_setting_icon);
		assertNotEquals(R.drawable.picture_default, shadowOf(icon.getDrawable()).getCreatedFromResId());
		click(a, R.id.bt_setting_back); // the on-screen back hands them back too
		assertEquals(70, shadowOf(a).getResultCode());
	}

	// ---- parameters, default and reboot ----

	@Test
	public void parameterDialogsShowTheCameraValueAndWriteTheChoice() {
		SettingActivity a = open(SettingActivity.class, "camrec", cam);
		// quality is kept per camera on the phone: auto at first
		click(a, R.id.layout_setting_parameters);
		choose(0);
		// Quality starts at entry 5, auto. Entry 2 is then saved on the phone for this camera, and
		// the dialog preselects it next time.
		assertEquals(5, checked());
		choose(2);
		ok();
		assertEquals(2, VideoQuality.getVideoQuality(cam));
		click(a, R.id.layout_setting_parameters);
		choose(0);
		assertEquals(2, checked());
		dialog().dismiss();

		// frequency, scene and orientation are read from the camera (all 0 at first)
		int[] choice = { 1, 2, 3 };
		for (int item = 1; item <= 3; item++) {
			click(a, R.id.layout_setting_parameters);
			choose(item);
			assertEquals(0, checked());
			choose(choice[item - 1]);
			ok();
			assertEquals(str(R.string.setting_setting_ok), toast());
			click(a, R.id.layout_setting_parameters);
			choose(item);
			assertEquals(choice[item - 1], checked());
			dialog().dismiss();
		}
		assertEquals(3, JNI.getRotation(cam.conn, 0));

		// a camera that cannot be asked: the first entry is offered and the write fails
		ConnectManager.getInstance().clearCamera();
		click(a, R.id.layout_setting_parameters);
		choose(1);
		assertEquals(0, checked());
		ok();
		assertEquals(str(R.string.setting_setting_fail), toast());
	}

	@Test
	public void defaultRestoresTheCameraAndRebootDropsItsConnection() {
		ConnectManager manager = ConnectManager.getInstance();
		// The scene is set to 2 first, so that the restore can be seen setting it back to 0.
		assertTrue(manager.setScene("SN0001", 2));
		SettingActivity a = open(SettingActivity.class, "camrec", cam);
		click(a, R.id.layout_setting_init);
		// Entry 1 restores the camera's defaults.
		choose(1);
		assertEquals(str(R.string.setting_setting_ok), toast());
		assertEquals(0, manager.getScene("SN0001"));

		click(a, R.id.layout_setting_init);
		// Entry 0 reboots the camera; the manager then has no scene for it and returns -1.
		choose(0);
		assertEquals(str(R.string.setting_setting_ok), toast());
		assertEquals(-1, manager.getScene("SN0001"));
	}

	// ---- account, camera name and user ----

	@Test
	public void accountChangesPasswordOnCameraAndNameAndPasswordOnPlatform() throws Exception {
		// The camera gets a platform record first, so that the account screen can rename it there.
		cam.remoteID = addToPlatform(cam);
		UsrPwdSettingActivity a = open(UsrPwdSettingActivity.class, "sn", "SN0001");
		assertEquals("Garden", text(a, R.id.et_setting_usr_pwd_deviceName));
		assertEquals("admin", text(a, R.id.et_setting_usr_pwd_username));
		assertEquals("pass1", text(a, R.id.et_setting_usr_pwd_password));
		set(a, R.id.et_setting_usr_pwd_deviceName, "x");
		// Reset brings back the name read at opening.
		click(a, R.id.bt_setting_usr_pwd_reset);
		assertEquals("Garden", text(a, R.id.et_setting_usr_pwd_deviceName));

		set(a, R.id.et_setting_usr_pwd_deviceName, "Porch");
		set(a, R.id.et_setting_usr_pwd_password, "pass2");
		click(a, R.id.bt_setting_usr_pwd_finish);
		assertEquals(str(R.string.modifyok), toast());
		// A new connection now succeeds with pass2, and the platform record holds the new name and
		// password.
		assertTrue(JNI.NewcreateConn("", "SN0001", "admin", "pass2", 0) > 10000);
		assertEquals("Porch", remote("SN0001").getAttribute("RemoteName"));
		assertEquals("pass2", remote("SN0001").getAttribute("ViewUserPwd"));
		ToolUtil.LOGIN_NAME = "other@mail.example"; // the platform refuses, the camera takes it
		set(a, R.id.et_setting_usr_pwd_password, "pass3");
		click(a, R.id.bt_setting_usr_pwd_finish);
		assertEquals(str(R.string.modifyfail), toast());
		// Only the platform write failed, which gives modifyfail, but the manager's camera has
		// taken pass3.
		assertEquals("pass3", ConnectManager.getInstance().getCamera("SN0001").password);
		click(a, R.id.bt_setting_usr_pwd_back);
		// The screen's back button returns code 1 with the renamed camera.
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("Porch", ((CameraRec) shadowOf(a).getResultIntent().getSerializableExtra("camera")).name);

		ToolUtil.LOGIN_NAME = "tester@mail.example"; // as the test-account button logs in
		a = open(UsrPwdSettingActivity.class, "sn", "SN0001");
		click(a, R.id.bt_setting_usr_pwd_finish);
		// Logged in with the test-account name, Finish is refused with test_id_error.
		assertEquals(str(R.string.test_id_error), toast());
	}

	@Test
	public void nameAndUserEditRenameOnPlatform() throws Exception {
		cam.remoteID = addToPlatform(cam);
		// The known camera succeeds; unknownCamera is not on the platform and fails.
		CameraRec[] cams = { cam, unknownCamera() };
		// Expected toasts by index: on failure, the name screen shows modifyfail and the user
		// screen shows namemodifyfail.
		String[] cameraToast = { str(R.string.namemodifyok), str(R.string.modifyfail) };
		String[] userToast = { str(R.string.namemodifyok), str(R.string.namemodifyfail) };
		for (int k = 0; k < cams.length; k++) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraNameEdit.class);
			i.putExtra("camrec", cams[k]).putExtra("userId", USER).putExtra("server", XmlRequstTool.PLATFORM).putExtra("type", "0");
			CameraNameEdit n = start(CameraNameEdit.class, i);
			assertEquals(cams[k].name, text(n, R.id.editsetname));
			set(n, R.id.editsetname, "Porch");
			int shown = ShadowToast.shownToastCount();
			click(n, R.id.editnewCam);
			// The toast comes after a background answer, so the test waits until the toast count
			// rises above the count taken before the click.
			waitFor(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(cameraToast[k], toast());
			n.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Back returns code 10, with isModify 1 only after a successful rename.
			assertEquals(10, shadowOf(n).getResultCode());
			assertEquals(k == 0 ? "1" : "0", shadowOf(n).getResultIntent().getStringExtra("isModify"));

			i = new Intent(RuntimeEnvironment.getApplication(), UserNameEdit.class);
			i.putExtra("camrec", cams[k]).putExtra("userId", USER).putExtra("server", XmlRequstTool.PLATFORM);
			UserNameEdit u = start(UserNameEdit.class, i);
			assertEquals("admin", text(u, R.id.editusnameCam));
			set(u, R.id.editusnameCam, "viewer");
			int before = ShadowToast.shownToastCount();
			synchronized (platform) { // the platform answers once the tap has returned
				u.findViewById(R.id.editnewCam).performClick();
			}
			waitFor(() -> ShadowToast.shownToastCount() > before);
			assertEquals(userToast[k], toast());
		}
		// Only the known camera's record carries the new name and user.
		assertEquals("Porch", remote("SN0001").getAttribute("RemoteName"));
		assertEquals("viewer", remote("SN0001").getAttribute("ViewUser"));
	}

	// ---- device information and colour ----

	@Test
	public void deviceInfoShowsWhatTheCameraReports() {
		DeviceBaseInfoSettingActivity a = open(DeviceBaseInfoSettingActivity.class, "camrec", cam);
		assertEquals("SN0001", text(a, R.id.et_setting_device_info_sn));
		assertEquals("Garden", text(a, R.id.et_setting_device_info_name));
		assertEquals("admin", text(a, R.id.et_setting_device_info_mainuser));
		assertEquals("ipc", text(a, R.id.et_setting_device_info_type));
		assertEquals("1", text(a, R.id.et_setting_device_info_channel));
		assertEquals("1024m", text(a, R.id.et_setting_device_info_allsize));
		assertEquals("512m", text(a, R.id.et_setting_device_info_freesize));
		// Only the MAC address's prefix is fixed, so only the prefix is compared.
		assertTrue(text(a, R.id.et_setting_device_info_mac).startsWith("00:1A:"));
	}

	@Test
	public void colourSlidersWriteTheCameraAndResetToMiddle() {
		SettingChrominanceActivity a = open(SettingChrominanceActivity.class, "camrec", cam);
		assertEquals("50", text(a, R.id.tv_setting_chrominance_brightness));
		// Each slider dialog opens at the current value, and a drag is kept when the dialog is
		// dismissed.
		click(a, R.id.layout_setting_chrominance_brightness);
		assertEquals("50", ((TextView) dialog().findViewById(R.id.tv_setting_chrominance_dialog)).getText().toString());
		drag(R.id.sb_setting_chrominance_dialog, 70);
		dialog().dismiss();
		click(a, R.id.layout_setting_chrominance_hue);
		drag(R.id.sb_setting_chrominance_dialog, 20);
		dialog().dismiss();
		// The brightness label updates before OK; OK then writes every slider, and reading back
		// gives 70, 50 and 20.
		assertEquals("70", text(a, R.id.tv_setting_chrominance_brightness));
		click(a, R.id.bt_setting_chrominance_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		a = open(SettingChrominanceActivity.class, "camrec", cam);
		assertEquals("70", text(a, R.id.tv_setting_chrominance_brightness));
		assertEquals("50", text(a, R.id.tv_setting_chrominance_contrast));
		assertEquals("20", text(a, R.id.tv_setting_chrominance_hue));
		// Reset puts the sliders back to 50 rather than to the values that were read.
		click(a, R.id.bt_setting_chrominance_reset);
		assertEquals("50", text(a, R.id.tv_setting_chrominance_brightness));
		assertEquals("50", text(a, R.id.tv_setting_chrominance_hue));
	}

	/** back leaves the spinner up until the camera's values are there for OK and Reset */
	@Test
	@SuppressWarnings("unchecked")
	public void backLeavesTheLoadingSpinnerUp() {
		Class<?>[] screens = { SettingAlarmIOActivity.class, SettingAlarmCaptureActivity.class,
				SettingAlarmVideoActivity.class, SettingEmailActivity.class, SettingTimeActivity.class,
				SettingAlarmMotionActivity.class, SettingAlarmSoundActivity.class, SettingAlarmCoverActivity.class,
				SettingLanActivity.class };
		for (Class<?> cls : screens) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("camera", cam).putExtra("camrec", cam);
			// Holding the JNI class lock delays the camera's answer, so the spinner is still up
			// when Back is pressed and must stay up.
			synchronized (JNI.class) { // the camera answers once the test lets go
				ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) cls, i);
				opened.add(c);
				c.setup();
				ShadowDialog.getLatestDialog().onBackPressed();
				assertTrue(cls.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
			}
			// Once the lock is released, the read finishes and settle sees the spinner gone.
			settle();
		}
	}

	// ---- a read that fails ----

	@Test
	public void failedReadSaysSoAndClosesTheEditScreens() {
		Class<?>[] closing = { SettingTimeActivity.class, SettingEmailActivity.class, SettingLanActivity.class,
				DeviceBaseInfoSettingActivity.class, SettingChrominanceActivity.class };
		// The first three screens close after a failed read; k < 3 picks them out.
		for (int k = 0; k < closing.length; k++) {
			@SuppressWarnings("unchecked")
			Activity a = open((Class<Activity>) closing[k], "camrec", unknownCamera());
			assertEquals(str(R.string.setting_getting_fail), toast());
			// the information and colour screens stay open, showing nothing
			assertEquals(closing[k].getSimpleName(), k < 3, a.isFinishing());
		}
	}

	// ---- time ----

	@Test
	public void timeZoneAndNtpServerAreWritten() {
		SettingTimeActivity a = open(SettingTimeActivity.class, "camrec", cam);
		// A fresh camera reports zone GMT-12 and NTP mode, with pool.ntp.org polled every 24
		// hours.
		assertEquals("GMT-12", text(a, R.id.et_setting_time_timezone));
		assertEquals(str(R.string.setting_time_mode_ntp), text(a, R.id.et_setting_time_three));
		assertEquals("pool.ntp.org", text(a, R.id.et_setting_time_four));
		assertEquals("24" + str(R.string.setting_time_interval_hour), text(a, R.id.et_setting_time_five));

		// Touching the zone field starts TimeZoneActivity with the current zone's index; GMT-12 is
		// passed as 0.
		touch(a, R.id.et_setting_time_timezone);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(0, pick.getIntExtra("timeArea", -1));
		TimeZoneActivity z = start(TimeZoneActivity.class, pick);
		ListView list = z.findViewById(R.id.lv_setting_time_timezone);
		// The list holds 26 zones. Position 20 comes back as GMT+8, twenty steps on from the
		// GMT-12 at index 0.
		assertEquals(26, list.getAdapter().getCount());
		list.performItemClick(null, 20, 20);
		assertTrue(z.isFinishing());
		// The picker's result is handed to the time screen by hand with receiveResult.
		shadowOf(a).receiveResult(pick, shadowOf(z).getResultCode(), shadowOf(z).getResultIntent());
		assertEquals("GMT+8", text(a, R.id.et_setting_time_timezone));

		// the server needs an inner dot
		set(a, R.id.et_setting_time_four, "localhost");
		click(a, R.id.bt_setting_time_ok);
		assertEquals(str(R.string.error_input), toast());
		set(a, R.id.et_setting_time_four, "time.example.org");
		// Interval entry 2 reads back as 12 hours.
		touch(a, R.id.et_setting_time_five);
		choose(2);
		click(a, R.id.bt_setting_time_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		a = open(SettingTimeActivity.class, "camrec", cam);
		assertEquals("GMT+8", text(a, R.id.et_setting_time_timezone));
		assertEquals("time.example.org", text(a, R.id.et_setting_time_four));
		assertEquals("12" + str(R.string.setting_time_interval_hour), text(a, R.id.et_setting_time_five));
	}

	@Test
	public void timeModesManualPhoneAndKeep() {
		SettingTimeActivity a = open(SettingTimeActivity.class, "camrec", cam);
		// manual: the picked time becomes the camera's clock
		touch(a, R.id.et_setting_time_three);
		// Manual mode hides the server row and makes row five open a date and time dialog.
		choose(1);
		assertEquals(View.GONE, a.findViewById(R.id.layout_setting_time_four).getVisibility());
		touch(a, R.id.et_setting_time_five);
		((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(2030, 4, 6);
		TimePicker tp = dialog().findViewById(R.id.time_picker);
		tp.setHour(7);
		tp.setMinute(8);
		ok();
		assertEquals("2030-05-06 07:08:00", text(a, R.id.et_setting_time_five));
		click(a, R.id.bt_setting_time_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		SettingTimeActivity b = open(SettingTimeActivity.class, "camrec", cam);
		assertEquals(str(R.string.setting_time_mode_manual), text(b, R.id.et_setting_time_three));
		assertEquals("2030-05-06 07:08:00", text(b, R.id.et_setting_time_five));
		// The camera's clock runs on from the written time, so the now field is polled until it
		// shows that hour.
		waitFor(() -> text(b, R.id.et_setting_time_now).startsWith("2030-05-06 07:"));
		// Reset shows what was read at opening
		touch(b, R.id.et_setting_time_three);
		// Entry 0 is keep, which row five shows as the mode_now string.
		choose(0);
		assertEquals(str(R.string.setting_time_mode_now), text(b, R.id.et_setting_time_five));
		click(b, R.id.bt_setting_time_reset);
		assertEquals("2030-05-06 07:08:00", text(b, R.id.et_setting_time_five));

		// NTP chosen from another mode needs an interval
		touch(b, R.id.et_setting_time_three);
		// Entry 3 is NTP. Coming from manual mode, no interval has been chosen, so OK gives
		// error_input.
		choose(3);
		set(b, R.id.et_setting_time_four, "pool.ntp.org");
		click(b, R.id.bt_setting_time_ok);
		assertEquals(str(R.string.error_input), toast());

		// phone time puts the camera's clock back to today
		touch(b, R.id.et_setting_time_three);
		// Entry 2 takes the phone's time; after reopening, both the now field and row five start
		// with the current year.
		choose(2);
		click(b, R.id.bt_setting_time_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());
		SettingTimeActivity c = open(SettingTimeActivity.class, "camrec", cam);
		assertEquals(str(R.string.setting_time_mode_synchronism), text(c, R.id.et_setting_time_three));
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		waitFor(() -> text(c, R.id.et_setting_time_now).startsWith(year));
		waitFor(() -> text(c, R.id.et_setting_time_five).startsWith(year));

		// keep: the mode sits in row five and rows three and four hide
		touch(c, R.id.et_setting_time_three);
		choose(0);
		click(c, R.id.bt_setting_time_ok);
		SettingTimeActivity d = open(SettingTimeActivity.class, "camrec", cam);
		assertEquals(View.GONE, d.findViewById(R.id.layout_setting_time_three).getVisibility());
		assertEquals(str(R.string.setting_time_mode_now), text(d, R.id.et_setting_time_five));
	}

	// ---- e-mail ----

	@Test
	public void emailSettingsAreCheckedAndWritten() {
		SettingEmailActivity a = open(SettingEmailActivity.class, "camrec", cam);
		// Defaults on a fresh camera: port 25, certificate off, no encryption.
		assertEquals("25", text(a, R.id.et_setting_email_port));
		assertEquals(str(R.string.setting_email_cert_off), text(a, R.id.et_setting_email_cert));
		assertEquals(str(R.string.setting_email_encrypt_none), text(a, R.id.et_setting_email_encrypt));
		set(a, R.id.et_setting_email_receiver, "me@");
		set(a, R.id.et_setting_email_server, "smtp.mail.example");
		set(a, R.id.et_setting_email_username, "me");
		set(a, R.id.et_setting_email_password, "pw");
		set(a, R.id.et_setting_email_sender, "cam@mail.example");
		set(a, R.id.et_setting_email_port, "465");
		touch(a, R.id.et_setting_email_cert);
		choose(1);
		touch(a, R.id.layout_setting_email_encrypt);
		choose(1);
		// A receiver with nothing after the @ is refused. A plus sign before the @ is accepted.
		click(a, R.id.bt_setting_email_ok);
		assertEquals(str(R.string.error_input), toast());
		set(a, R.id.et_setting_email_receiver, "me+cam@mail.example");
		click(a, R.id.bt_setting_email_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		a = open(SettingEmailActivity.class, "camrec", cam);
		assertEquals("me+cam@mail.example", text(a, R.id.et_setting_email_receiver));
		assertEquals("smtp.mail.example", text(a, R.id.et_setting_email_server));
		assertEquals("465", text(a, R.id.et_setting_email_port));
		assertEquals(str(R.string.setting_email_cert_on), text(a, R.id.et_setting_email_cert));
		assertEquals(str(R.string.setting_email_encrypt_ssl), text(a, R.id.et_setting_email_encrypt));
		set(a, R.id.et_setting_email_server, "x");
		touch(a, R.id.et_setting_email_encrypt);
		choose(2);
		// Reset brings back the server and encryption read at opening.
		click(a, R.id.bt_setting_email_reset);
		assertEquals("smtp.mail.example", text(a, R.id.et_setting_email_server));
		assertEquals(str(R.string.setting_email_encrypt_ssl), text(a, R.id.et_setting_email_encrypt));
	}

	// ---- network ----

	@Test
	public void wifiListMarksTheJoinedNetworkAfterJoining() {
		SettingWifiActivity a = open(SettingWifiActivity.class, "camrec", cam);
		ListView list = a.findViewById(R.id.lv_setting_wifi);
		String[] names = { "HomeNet", "Office", "Guest" };
		// Signal icons run from strongest to weakest in list order, and no row carries the joined
		// mark at first.
		int[] signal = { R.drawable.wifi03, R.drawable.wifi02, R.drawable.wifi01 };
		for (int i = 0; i < names.length; i++) {
			View row = row(list, i);
			assertEquals(names[i], text(row, R.id.wifi_tv));
			assertEquals(signal[i], resId(row.findViewById(R.id.wifiimag)));
			assertEquals(R.drawable.mm_trans, resId(row.findViewById(R.id.wifisl)));
		}
		list.performItemClick(null, 1, 1);
		assertEquals("Office", ((TextView) dialog().findViewById(R.id.et_setting_wifi_dialog_ssid)).getText().toString());
		((TextView) dialog().findViewById(R.id.et_setting_wifi_dialog_password)).setText(" office-pw ");
		ok();
		assertEquals(str(R.string.setok), toast());

		a = open(SettingWifiActivity.class, "camrec", cam);
		list = a.findViewById(R.id.lv_setting_wifi);
		// After reopening, the joined network's row carries the checkmark and the others stay
		// blank.
		assertEquals(R.drawable.wifi_checkmark, resId(row(list, 1).findViewById(R.id.wifisl)));
		assertEquals(R.drawable.mm_trans, resId(row(list, 0).findViewById(R.id.wifisl)));
		JNI.WifiCfg now = new JNI.WifiCfg();
		assertTrue(ConnectManager.getInstance().getCurrentWifi("SN0001", now));
		assertEquals("office-pw", now.password);
		((JNI.WifiAp) list.getAdapter().getItem(2)).essid = null; // a hidden network
		assertEquals(str(R.string.noname), text(row(list, 2), R.id.wifi_tv));
	}

	@Test
	public void lanAddressIsWrittenAndAutoModesDisableTheFields() {
		SettingLanActivity a = open(SettingLanActivity.class, "camrec", cam);
		// Static addressing, showing the camera's address, mask, gateway and port.
		assertEquals(str(R.string.setting_network_lan_ip_address_static), text(a, R.id.et_setting_network_lan_ip_type));
		assertEquals("192.0.2.20", text(a, R.id.et_setting_network_lan_ip_address));
		assertEquals("255.255.255.0", text(a, R.id.et_setting_network_lan_subnet_mask));
		assertEquals("192.0.2.1", text(a, R.id.et_setting_network_lan_gateway));
		assertEquals("80", text(a, R.id.et_setting_network_lan_http_port));
		set(a, R.id.et_setting_network_lan_ip_address, "192.0.2.30");
		click(a, R.id.bt_setting_network_lan_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());
		// A successful write finishes the screen.
		assertTrue(a.isFinishing());

		a = open(SettingLanActivity.class, "camrec", cam);
		assertEquals("192.0.2.30", text(a, R.id.et_setting_network_lan_ip_address));
		touch(a, R.id.et_setting_network_lan_ip_type);
		// Entry 1 picks automatic, for the address and then for DNS. After reopening, the address
		// shows auto and the DNS field is disabled.
		choose(1);
		touch(a, R.id.layout_setting_network_lan_dns_type);
		choose(1);
		click(a, R.id.bt_setting_network_lan_ok);
		assertEquals(str(R.string.setting_setting_ok), toast());

		a = open(SettingLanActivity.class, "camrec", cam);
		assertEquals(str(R.string.setting_network_lan_ip_address_auto), text(a, R.id.et_setting_network_lan_ip_type));
		assertEquals(str(R.string.auto), text(a, R.id.et_setting_network_lan_ip_address));
		assertFalse(a.findViewById(R.id.et_setting_network_lan_dns_main).isEnabled());
		touch(a, R.id.et_setting_network_lan_ip_type);
		// Switching back to static empties the address; Reset then returns to automatic, as read,
		// with the field disabled.
		choose(0);
		assertEquals("", text(a, R.id.et_setting_network_lan_ip_address));
		click(a, R.id.bt_setting_network_lan_reset);
		assertEquals(str(R.string.auto), text(a, R.id.et_setting_network_lan_ip_address));
		assertFalse(a.findViewById(R.id.et_setting_network_lan_ip_address).isEnabled());
	}

	/** the LAN screen takes the addresses the AP screen's PatternMatchUtil takes, and its port rule */
	@Test
	public void lanChecksAddressesAsTheApScreenDoesAndThePort() {
		SettingLanActivity a = open(SettingLanActivity.class, "camrec", cam);
		// The rejected cases are an octet above 255, a leading zero, only three parts, and ports
		// 1023 and 32768; a good address with port 8080 is accepted.
		String[][] cases = { // gateway, port, accepted
				{ "256.1.1.1", "80", "no" }, { "01.2.3.4", "80", "no" }, { "1.2.3", "80", "no" },
				{ "10.0.0.9", "1023", "no" }, { "10.0.0.9", "32768", "no" }, { "10.0.0.9", "8080", "yes" } };
		for (String[] c : cases) {
			set(a, R.id.et_setting_network_lan_gateway, c[0]);
			set(a, R.id.et_setting_network_lan_http_port, c[1]);
			click(a, R.id.bt_setting_network_lan_ok);
			boolean accepted = c[2].equals("yes");
			assertEquals(c[0] + " " + c[1], str(accepted ? R.string.setting_setting_ok : R.string.error_input), toast());
			// With port 80, only the address decides the outcome, so the screen's verdict must
			// match PatternMatchUtil.isIpAddress.
			if (c[1].equals("80")) {
				assertEquals(accepted, PatternMatchUtil.isIpAddress(c[0]));
			}
		}
		// The last, accepted case wrote the settings and finished the screen.
		assertTrue(a.isFinishing());
	}
}
