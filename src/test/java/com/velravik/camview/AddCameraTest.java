/*
 * Robolectric tests for adding a camera. A logged-in user finds the camera by LAN search or by
 * scanning a QR code, then sends it to the PlatformServer. A logged-out user uses AP mode instead:
 * the phone joins the camera's open hotspot and passes it the home Wi-Fi settings. setUp defines
 * two simulated cameras and a blank login. logIn starts a PlatformServer, and tearDown stops it.
 * For the AP tests, phoneOnHomeWifi builds the phone's Wi-Fi state through ShadowWifiManager and
 * keeps the home network id in homeId. Screens are built one at a time, and their results or
 * started intents are handed on by hand.
 */
package com.velravik.camview;

import static com.velravik.camview.TestSupport.cameras;
import static com.velravik.camview.TestSupport.row;
import static com.velravik.camview.TestSupport.setLogin;
import static com.velravik.camview.TestSupport.str;
import static com.velravik.camview.TestSupport.text;
import static com.velravik.camview.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.IpConfiguration;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.Demo.act.CaptureActivity;
import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.XmlRequstTool;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import spider.szc.JNI;

/** Adding a camera to the account (LAN search, QR scan, send) and AP mode. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
	/**
	 * Only logIn sets this, so it stays null in the AP-mode tests and tearDown then has nothing to
	 * stop.
	 */
	private PlatformServer platform;

	@Before
	public void setUp() throws Exception {
		// Each string is one simulated camera, and its last word is the password that camera
		// accepts; the wrong-password cases in the list tests are built the same way.
		cameras("VRK000001 Garden 192.0.2.20 80 admin admin", "VRK000002 Hallway 192.0.2.21 81 admin admin");
		// All login values are blank, so every test starts logged out unless it calls logIn.
		setLogin("", "", "");
		// The signal level is static shadow state, and the AP join test raises it to 1, so
		// tearDown sets it back to 0.5 for the next test.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
	}

	@After
	public void tearDown() {
		if (platform != null) {
			platform.stop();
		}
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- logged in, add a camera to the account

	private void logIn() throws Exception {
		// The account is given as user:password, the same pair the next line stores as the app's
		// login.
		platform = PlatformServer.start("user@mail.example:secret");
		setLogin("0", "user@mail.example", "secret");
	}

	@Test
	public void lanSearchFillsTheSerialAndFinishAddsItOnce() throws Exception {
		logIn();
		final AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.layout_add_device_lan).performClick();
		final ListView lv = (ListView) add.findViewById(R.id.lvSn);
		// The search fills the list asynchronously, and both setUp cameras must be listed before a
		// row can be clicked.
		waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter().getCount() == 2);
		assertEquals("VRK000002", text(row(lv, 1), R.id.listname));
		// Clicking row 1 copies that camera's serial into the device ID field.
		shadowOf(lv).performItemClick(1);
		assertEquals("VRK000002", text(add, R.id.deviceId));

		((EditText) add.findViewById(R.id.deviceName)).setText("Hall");
		EditText user = (EditText) add.findViewById(R.id.dusername);
		// The user field has to be editable here, because the account stores whatever view user is
		// typed, as the ViewUser check below shows.
		assertTrue(user.isEnabled());
		user.setText("viewer");
		((EditText) add.findViewById(R.id.dpasswold)).setText("admin");
		add.findViewById(R.id.addfinish).performClick();
		// The add completes asynchronously, so the test waits for the screen to finish before it
		// reads the toast and the result.
		waitFor(() -> add.isFinishing());
		assertEquals(str(R.string.addok), toast());
		// 20 is the result code this screen returns after an add; the list tests pass the same
		// code to onActivityResult to make the list reload.
		assertEquals(20, shadowOf(add).getResultCode());
		CameraRec cam = (CameraRec) shadowOf(add).getResultIntent().getSerializableExtra("camera");
		assertEquals("Hall", cam.name);
		assertEquals("viewer", cam.username);
		// reback reads the account's camera list from the platform, and a single entry shows the
		// add reached it exactly once.
		NodeList remotes = new XmlRequstTool().reback();
		assertEquals(1, remotes.getLength());
		assertEquals("VRK000002", ((Element) remotes.item(0)).getAttribute("SN"));
		assertEquals("viewer", ((Element) remotes.item(0)).getAttribute("ViewUser"));

		// the same serial again: refused, the screen stays
		final AddDeviceActivity again = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		((EditText) again.findViewById(R.id.deviceId)).setText("VRK000002");
		// This is a fresh screen with the serial typed by hand, so the LAN search is skipped.
		again.findViewById(R.id.addfinish).performClick();
		// The refusal arrives later as a toast, so it is awaited rather than read at once.
		waitFor(() -> str(R.string.addfail_exist).equals(toast()));
		assertFalse(again.isFinishing());
	}

	/** An NV21 frame (white, chroma neutral) with a QR code of the text in its luminance plane. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter
		// resolution, so the buffer is width*height*3/2 bytes; a 640x480 preview gives 460800.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Luminance is set to 235, video-range white, and the chroma bytes to 128, no colour, so
		// only the dark modules drawn below carry any contrast.
		Arrays.fill(nv21, 0, width * height, (byte) 235);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		// A null text gives a blank frame, which shows that a frame without a code does not end
		// the scan.
		if (text != null) {
			// The code is square with side height-20, which leaves a 10-pixel margin; this assumes
			// width is at least height. At 640x480 the code is 460x460.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height - 20, height - 20);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					if (m.get(x, y)) {
						// Dark modules are written as 16, video-range black, shifted 10 pixels
						// right and down into the margin.
						nv21[(y + 10) * width + x + 10] = 16;
					}
				}
			}
		}
		return nv21;
	}

	@Test
	public void scanRowOpensCaptureWhichReturnsTheDecodedSerial() throws Exception {
		logIn();
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.layout_add_device_scan).performClick();
		// The scan row starts CaptureActivity for a result, and that intent is reused both to
		// build the capture screen and to hand its result back.
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		// The surface callbacks are invoked by hand, standing in for the surface being created;
		// that is what makes the activity open the camera and start the preview checked below.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		// The private camera field holds the camera the activity opened, and its shadow lets the
		// test push preview frames.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// Frames are built at the preview size so their length matches what the preview callback
		// delivers.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// a frame without a code is passed over, the next one with a code ends the scan
		shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
		// The pause and the idle give any decode of the blank frame time to finish and post back,
		// so a scan that ended wrongly would show up here.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(capture.isFinishing());
		byte[] qr = frame("VRK000777", size.width, size.height);
		// The QR frame is offered again on every poll until the activity finishes, so the test
		// does not depend on which delivery gets decoded.
		waitFor(() -> {
			if (!capture.isFinishing()) {
				shadowOf(camera).invokePreviewCallback(qr);
			}
			return capture.isFinishing();
		});
		// Finishing must release the camera as well as set result code 20.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(20, shadowOf(capture).getResultCode());

		// Robolectric does not route results between activities that were built separately, so the
		// capture result is passed to the add screen by hand.
		shadowOf(add).receiveResult(scan, 20, shadowOf(capture).getResultIntent());
		assertEquals("VRK000777", text(add, R.id.deviceId));
	}

	// ---- not logged in, AP mode

	private WifiManager wifi;
	/**
	 * This is the id addNetwork returned for Home, compared later with the network the phone
	 * re-enables.
	 */
	private int homeId;

	/** The phone is on its home Wi-Fi "Home" (by DHCP when dhcpServer is not 0) and sees the camera's open hotspot. */
	private void phoneOnHomeWifi(int dhcpServer) {
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		ShadowWifiManager sw = shadowOf(wifi);
		// There are two scan results: Home, secured with WPA2-PSK-CCMP, which becomes row 0, and
		// the camera's open hotspot IPCAM-AP, whose capabilities name no security.
		sw.setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
				ShadowScanResult.newInstance("IPCAM-AP", "00:1a:00:00:00:01", "[ESS]", -40, 2412)));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The connection info names Home, which is how the AP list tells that the phone is already
		// on that network.
		shadowOf(info).setSSID("Home");
		sw.setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ip(192, 168, 1, 23);
		dhcp.netmask = ip(255, 255, 255, 0);
		dhcp.gateway = dhcp.dns1 = ip(192, 168, 1, 1);
		// Passing the gateway here makes the settings screen show automatic addressing, as the AP
		// join test checks; the static-address test passes 0.
		dhcp.serverAddress = dhcpServer;
		sw.setDhcpInfo(dhcp);
		WifiConfiguration home = new WifiConfiguration();
		// WifiConfiguration takes the SSID in double quotes, and the hotspot's SSID is checked in
		// the same quoted form.
		home.SSID = "\"Home\"";
		// The id is kept so the tests can check that the phone returns to Home after configuring
		// the camera.
		homeId = wifi.addNetwork(home);
		// Clearing these App entries makes the app read this test's Wi-Fi and DHCP state rather
		// than values stored earlier under those keys.
		App.getInstance().setData("wifiInfo", null);
		App.getInstance().setData("dhcpInfo", null);
	}

	private static int ip(int a, int b, int c, int d) {
		// The first octet goes in the lowest byte, so ip(192,168,1,23) is 192 + 168*256 + 1*65536
		// + 23*16777216, which the app displays as 192.168.1.23.
		return a | b << 8 | c << 16 | d << 24;
	}

	@Test
	public void apModeJoinsTheHotspotSendsTheHomeWifiAndRejoins() throws Exception {
		// The gateway acts as DHCP server, so the phone holds its Home address by DHCP.
		phoneOnHomeWifi(ip(192, 168, 1, 1));
		// A single camera at the hotspot's address replaces the setUp pair, so the device list has
		// exactly one row.
		cameras("VRK000009 Porch 192.168.10.1 80 admin admin");
		// Full signal strength, which the hotspot row shows as the wifi03 icon.
		ShadowWifiManager.setSignalLevelInPercent(1f);

		final ApWifiListActivity list = Robolectric.buildActivity(ApWifiListActivity.class).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.lv_ap_mode_wifi_list);
		// There is one row per scan result.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		View ap = row(lv, 1);
		assertEquals("IPCAM-AP", text(ap, R.id.wifi_tv));
		ImageView icon = (ImageView) ap.findViewById(R.id.wifiimag);
		assertEquals(R.drawable.wifi03, shadowOf(icon.getBackground()).getCreatedFromResId());

		// the network the phone is already on is not joined again
		shadowOf(lv).performItemClick(0);
		assertEquals(ApDeviceListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(wifi).getLastEnabledNetwork());

		shadowOf(lv).performItemClick(1);
		// The first element of the last-enabled pair is the network id, and its configuration is
		// the one the app added for the hotspot.
		WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"IPCAM-AP\"", joined.SSID);
		// The hotspot is open, so its configuration allows no key management.
		assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// the state broadcast still tells of Home (as the sticky one does at once): no success yet
		Intent joinedNow = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The NetworkInfo says connected, but the connection info still names Home, so the app
		// must not treat the join as done yet.
		joinedNow.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
		list.sendBroadcast(joinedNow);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		// the phone reports the join
		WifiInfo onAp = ShadowWifiInfo.newInstance();
		shadowOf(onAp).setSSID("IPCAM-AP");
		shadowOf(wifi).setConnectionInfo(onAp);
		list.sendBroadcast(joinedNow);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(str(R.string.ap_mode_connect_success), toast());
		Intent devices = shadowOf(list).getNextStartedActivity();
		assertEquals(ApDeviceListActivity.class.getName(), devices.getComponent().getClassName());

		// the hotspot's one camera is listed, connected, and its settings open by themselves
		final ApDeviceListActivity devs = Robolectric.buildActivity(ApDeviceListActivity.class, devices).setup().get();
		final ListView dl = (ListView) devs.findViewById(R.id.lv_ap_mode_device_list);
		// The wait ends when the adapter exists and its first camera's isLoad field is 1, the
		// state in which its row reads connected.
		waitFor(() -> dl.getAdapter() != null && ((CameraRec) dl.getAdapter().getItem(0)).isLoad == 1);
		assertEquals("Porch", text(row(dl, 0), R.id.tvName));
		assertEquals(str(R.string.connenction), text(row(dl, 0), R.id.tvIs));
		// With one camera connected, the settings screen starts without a tap.
		Intent settings = shadowOf(devs).getNextStartedActivity();
		assertEquals(ApSettingActivity.class.getName(), settings.getComponent().getClassName());

		ApSettingActivity set = Robolectric.buildActivity(ApSettingActivity.class, settings).setup().get();
		// The fields come from the phone's Wi-Fi: the SSID from the connection info, the
		// encryption from Home's scan capabilities, and automatic addressing because the lease
		// came by DHCP.
		assertEquals("Home", text(set, R.id.et_ap_mode_setting_ssid));
		assertEquals(str(R.string.ap_mode_connect_encryption_wpa2_aes), text(set, R.id.et_ap_mode_setting_encryption));
		assertEquals(str(R.string.auto), text(set, R.id.et_ap_mode_setting_ip));
		((EditText) set.findViewById(R.id.et_ap_mode_setting_password)).setText("homepass");
		// OK sends the settings, and the outcome is an alert dialog, which the next line waits
		// for.
		set.findViewById(R.id.bt_ap_mode_setting_ok).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// the camera restarted (its connection dropped) and will join Home
		CameraRec cam = (CameraRec) settings.getSerializableExtra("camera");
		// A new connection to the same serial reads what the camera now holds: Home, the typed
		// password and encryption 6, the code getEnctype gives for Home's WPA2-PSK-CCMP in the
		// last test.
		int conn = JNI.NewcreateConn("", cam.sn, "admin", "admin", 1);
		JNI.WifiCfg cfg = new JNI.WifiCfg();
		assertEquals(0, JNI.getCurrentWifi(conn, cfg));
		assertEquals("Home", cfg.essid);
		assertEquals("homepass", cfg.password);
		assertEquals(6, cfg.encType);
		// The connection made before sending now answers -1, so the camera dropped it.
		assertEquals(-1, JNI.getCurrentWifi(cam.conn, cfg));
		// the phone rejoins Home by DHCP, then the app asks to log in again
		assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		AlertDialog relogin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.ap_mode_setting_success), shadowOf(relogin).getMessage().toString());
		// OK on the success dialog closes both the settings screen and the Wi-Fi list under it.
		relogin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(set.isFinishing());
		assertTrue(list.isFinishing());
	}

	@Test
	public void aSingleCameraThatDoesNotConnectClosesTheSpinner() throws Exception {
		// This camera accepts only the password other, so connecting fails and its row shows
		// passworderror.
		cameras("VRK000009 Porch 192.168.10.1 80 admin other");
		ApDeviceListActivity devs = Robolectric.buildActivity(ApDeviceListActivity.class).setup().get();
		// The connecting spinner must close even though no camera connected.
		waitFor("the spinner to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		ListView dl = (ListView) devs.findViewById(R.id.lv_ap_mode_device_list);
		assertEquals(str(R.string.passworderror), text(row(dl, 0), R.id.tvIs));
		// With no connected camera, the settings screen is not opened.
		assertNull(shadowOf(devs).getNextStartedActivity());
	}

	@Test
	public void leavingWhileJoiningStopsWatchingTheWifi() throws Exception {
		phoneOnHomeWifi(ip(192, 168, 1, 1));
		ActivityController<ApWifiListActivity> c = Robolectric.buildActivity(ApWifiListActivity.class).setup();
		final ListView lv = (ListView) c.get().findViewById(R.id.lv_ap_mode_wifi_list);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// Clicking the hotspot starts a join and registers a receiver for network state changes.
		shadowOf(lv).performItemClick(1);
		// Leaving before any join broadcast arrives must unregister that receiver.
		c.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
	}

	@Test
	public void staticAddressesAreCheckedSentAndThePhoneAvoidsTheCameraAddress() throws Exception {
		// A DHCP server of 0 makes the phone's lease count as static.
		phoneOnHomeWifi(0);
		CameraRec cam = new CameraRec();
		cam.sn = "VRK000001";
		cam.conn = JNI.NewcreateConn("", cam.sn, "admin", "admin", 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApSettingActivity.class).putExtra("camera", cam);
		ApSettingActivity set = Robolectric.buildActivity(ApSettingActivity.class, intent).setup().get();
		// choosing static fills in the phone's own lease
		set.findViewById(R.id.et_ap_mode_setting_ip_type).performClick();
		// The first item of the IP-type chooser is static, and choosing it copies the phone's own
		// address, mask and gateway into the fields.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("192.168.1.23", text(set, R.id.et_ap_mode_setting_ip));
		assertEquals("255.255.255.0", text(set, R.id.et_ap_mode_setting_mask));
		assertEquals("192.168.1.1", text(set, R.id.et_ap_mode_setting_gateway));

		((EditText) set.findViewById(R.id.et_ap_mode_setting_dns2)).setText("8.8.8.256");
		// 256 is outside the 0-255 octet range, so OK must refuse the form with error_input and
		// send nothing.
		set.findViewById(R.id.bt_ap_mode_setting_ok).performClick();
		assertEquals(str(R.string.error_input), toast());
		JNI.NetInfo net = new JNI.NetInfo();
		JNI.getNetInfo(cam.conn, net);
		assertEquals("192.0.2.20", net.ip);

		((EditText) set.findViewById(R.id.et_ap_mode_setting_dns2)).setText("");
		// An empty second DNS field is accepted.
		set.findViewById(R.id.bt_ap_mode_setting_ok).performClick();
		// The send is awaited until the success dialog shows its message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& str(R.string.ap_mode_setting_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The simulated SDK's first device now carries the static address and gateway that were
		// sent.
		JNI.Device d = JNI.enumDevices()[0];
		assertEquals("192.168.1.23", d.ip);
		assertEquals("192.168.1.1", d.gw);
		// the phone rejoins Home with the next address, not the camera's
		WifiConfiguration home = shadowOf(wifi).getWifiConfiguration(homeId);
		assertEquals(IpConfiguration.IpAssignment.STATIC, home.getIpAssignment());
		assertEquals("192.168.1.24/24", home.getStaticIpConfiguration().getIpAddress().toString());
	}

	@Test
	public void encryptionFollowsTheScanCapabilities() throws Exception {
		phoneOnHomeWifi(ip(192, 168, 1, 1));
		// An empty CameraRec is enough, because only getEnctype is called.
		ApSettingActivity set = Robolectric.buildActivity(ApSettingActivity.class,
				new Intent().putExtra("camera", new CameraRec())).setup().get();
		// The capability strings follow the scan-result format, including ones without [ESS] and
		// an empty string.
		String[] caps = { "[WPA2-PSK-TKIP+CCMP][ESS]", "[WPA2-PSK-TKIP][ESS]", "[WPA2-EAP-CCMP]", "[WPA-PSK-CCMP+TKIP]",
				"[WPA-PSK-TKIP][ESS]", "[WPA-EAP-TKIP]", "[WEP][ESS]", "[ESS]", "" };
		// The expected codes, in order: WPA2 with CCMP, alone or mixed with TKIP, and
		// WPA2-EAP-CCMP give 6; WPA2 with TKIP only gives 5; WPA with CCMP or EAP gives 4;
		// WPA-PSK-TKIP gives 3; WEP gives 2; open or empty gives 1.
		int[] codes = { 6, 5, 6, 4, 3, 4, 2, 1, 1 };
		for (int i = 0; i < caps.length; i++) {
			// The capability string is passed as the assertion message, so a failure names its
			// case.
			assertEquals(caps[i], codes[i], set.getEnctype(caps[i]));
		}
	}
}
