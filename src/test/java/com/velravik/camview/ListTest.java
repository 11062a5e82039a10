/*
 * Robolectric tests for RemoteListActivity, the camera list. They cover merging the platform
 * account with the simulated SDK cameras, pull-to-refresh, leaving with two back presses, delete
 * by long press, re-entering a wrong password, and the stream choice. setUp defines two simulated
 * cameras, clears ConnectManager's cameras and logs out. platformList starts a PlatformServer,
 * posts three cameras to the account in the XML form AddDeviceActivity uses, and opens the list.
 * Tests that set ToolUtil.KEY to "1" get a list built from the LAN cameras instead. Rows are read
 * from the ListView's laid-out children, so the screen height is raised to fit them all.
 */
package com.velravik.camview;

import static com.velravik.camview.TestSupport.cameras;
import static com.velravik.camview.TestSupport.post;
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrevio.IPCameraHA.R;
import com.sun.net.httpserver.HttpServer;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import spider.szc.ConnectManager;
import spider.szc.JNI;

/** The camera list, delete, a wrong-password camera, the stream choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // room for every row
public class ListTest {
	/**
	 * This account name is used for the platform and the login, and in the delete test as the
	 * LOGIN_NAME allowed to delete.
	 */
	private static final String USER = "user@mail.example";

	private PlatformServer platform;

	@Before
	public void setUp() throws Exception {
		// Hallway accepts only hall42, so the "wrong" password stored on the account fails until
		// the password test types hall42.
		cameras("VRK000001 Garden 192.0.2.20 80 admin admin", "VRK000002 Hallway 192.0.2.21 81 admin hall42");
		// Cameras kept in the ConnectManager singleton by an earlier test would otherwise carry
		// their states into this one.
		ConnectManager.getInstance().clearCamera();
		setLogin("", "", "");
	}

	@After
	public void tearDown() {
		if (platform != null) {
			platform.stop();
		}
	}

	/** each shown row as "name serial state" */
	private static String rows(RemoteListActivity a) {
		// Only laid-out children are read, which is why the class asks for a 900dp-high screen.
		ListView lv = (ListView) a.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			sb.append(text(row, R.id.tvName)).append(' ').append(text(row, R.id.tvSn)).append(' ').append(text(row, R.id.tvIs)).append('\n');
		}
		return sb.toString();
	}

	/** waits until the list shows n rows, none of them still connecting */
	private static void waitForRows(final RemoteListActivity a, final int n) throws Exception {
		final ListView lv = (ListView) a.findViewById(R.id.list);
		try {
			// A row that still reads tryconnect has not reached its final state.
			waitFor(() -> lv.getAdapter() != null && lv.getChildCount() == n && !rows(a).contains(str(R.string.tryconnect)));
		} catch (AssertionError e) {
			// On timeout, the error lists the rows shown and the adapter's count.
			throw new AssertionError(lv.getChildCount() + " rows:\n" + rows(a) + " of " + lv.getAdapter().getCount(), e);
		}
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Click handlers may post work to the main looper, and idling runs it before the caller
		// checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** adds a camera to the account as AddDeviceActivity does */
	private static void addToAccount(String sn, String name, String password) throws Exception {
		// This is a PostActiveServerReq with one Remote element, the same form AddDeviceActivity
		// sends.
		String req = "<?xml version='1.0' encoding=\"utf-8\"?><SPPacket><MsgType>PostActiveServerReq</MsgType><UserID>" + USER
				+ "</UserID><Remote ID=\"1\" SN=\"" + sn + "\" IpcName=\"" + name + "\" ViewUser=\"admin\" ViewPwd=\"" + password
				+ "\" TcpPort=\"80\" DevType=\"0\" DevNum=\"1\"/></SPPacket>";
		// A Result="0" in the answer is taken as success.
		assertTrue(new String(post("/controlservlet", req).getInputStream().readAllBytes(), "utf-8").contains("Result=\"0\""));
	}

	/** logged in: Garden (also on the LAN), Hallway with a wrong password, Attic unknown to the SDK */
	private RemoteListActivity platformList() throws Exception {
		platform = PlatformServer.start(USER + ":secret");
		addToAccount("VRK000001", "Garden", "admin");
		// Garden uses the camera's real password, Hallway a wrong one, and Attic's serial matches
		// none of the setUp cameras, so Attic stays offline.
		addToAccount("VRK000002", "Hallway", "wrong");
		addToAccount("VRK000009", "Attic", "admin");
		setLogin("0", USER, "");
		RemoteListActivity a = Robolectric.buildActivity(RemoteListActivity.class).setup().get();
		// All three rows must reach a final state before the list is returned.
		waitForRows(a, 3);
		return a;
	}

	private static void touch(View v, int action, float y) {
		// This is a single-pointer event at x 100 and the given y, with the current time as both
		// down time and event time.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void platformListMergesConnectsRefreshesAndLeavesOnSecondBack() throws Exception {
		final RemoteListActivity a = platformList();
		assertEquals("Garden VRK000001 " + str(R.string.connenction) + "\n"
				+ "Hallway VRK000002 " + str(R.string.passworderror) + "\n"
				+ "Attic VRK000009 " + str(R.string.offline) + "\n", rows(a));

		// pull down past the action view and let go: the list is read again, Hallway gone from the account and Porch added
		post("/controlservlet", "<SPPacket><MsgType>PostDelRemoteReq</MsgType><UserID>" + USER + "</UserID><RemoteID>2</RemoteID></SPPacket>").getResponseCode();
		addToAccount("VRK000003", "Porch", "admin");
		ReflectionHelpers.setField(a, "lastRefreshTime", 0L); // a refresh within 15 s of the last is skipped
		View pull = a.findViewById(R.id.pull_container);
		// The finger goes down at 10 and moves to 40, then 400, a drag of 390 pixels.
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 40);
		touch(pull, MotionEvent.ACTION_MOVE, 400);
		final View list = a.findViewById(R.id.list);
		// The list is pushed down to 180 and no further, however far the drag went.
		assertEquals(180, list.getTop());
		assertEquals(str(R.string.note_pull_refresh), text(a, R.id.pull_note));
		// Releasing past the threshold starts the reload, and the note changes to loading.
		touch(pull, MotionEvent.ACTION_UP, 400);
		assertEquals(str(R.string.note_pull_loading), text(a, R.id.pull_note));
		waitFor(() -> {
			assertFalse(rows(a).contains("Hallway VRK000002 " + str(R.string.offline))); // no row shows another camera's state
			return text(a, R.id.pull_note).equals(str(R.string.note_pull_down)) && list.getTop() == 0;
		});
		waitForRows(a, 3);
		assertEquals("Garden VRK000001 " + str(R.string.connenction) + "\n"
				+ "Attic VRK000009 " + str(R.string.offline) + "\n"
				+ "Porch VRK000003 " + str(R.string.offline) + "\n", rows(a));
		// After a reload, the refresh time line is stamped.
		assertTrue(text(a, R.id.refresh_time).startsWith("Refreshed at"));

		// With a platform login the add button opens AddDeviceActivity; the local list opens the
		// AP-mode Wi-Fi list instead.
		a.findViewById(R.id.addcam).performClick();
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		back(a);
		// The first back press only warns with a toast.
		assertEquals(str(R.string.backagain), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertFalse(a.isFinishing()); // not before the connections are closed
		// The second back press shows a dialog while the connections close, and that dialog must
		// be dismissed once the activity finishes.
		Dialog logout = ShadowAlertDialog.getLatestDialog();
		assertTrue(logout.isShowing());
		waitFor(() -> a.isFinishing());
		assertFalse(logout.isShowing());
	}

	private static void back(RemoteListActivity a) {
		// Both halves of the key press are dispatched, as real hardware sends them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void localListShowsTheLanCamerasAndAddsThroughTheHotspot() throws Exception {
		// With KEY set to "1" the list is built from the two LAN cameras and no platform is
		// started.
		ToolUtil.KEY = "1";
		RemoteListActivity a = Robolectric.buildActivity(RemoteListActivity.class).setup().get();
		waitForRows(a, 2);
		assertEquals("Garden VRK000001 " + str(R.string.connenction) + "\n"
				+ "Hallway VRK000002 " + str(R.string.passworderror) + "\n", rows(a));
		assertNull(shadowOf(a).getNextStartedService()); // a local login starts no heartbeat
		// In local mode the add button reads ap_mode_enter and opens the Wi-Fi list.
		assertEquals(str(R.string.ap_mode_enter), text(a, R.id.addcam));
		a.findViewById(R.id.addcam).performClick();
		assertEquals(ApWifiListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** an SDK whose every connection answers 555 */
	@Implements(JNI.class)
	public static class JNI555 {
		@Implementation
		protected static int NewcreateConn(String service, String sn, String user, String password, int connType) {
			// This returns 555 for every serial and connection type, so every attempt the list
			// makes gets the same answer.
			return 555;
		}
	}

	/**
	 * The shadow takes effect only because spider.szc is listed as instrumented; Robolectric
	 * shadows only instrumented classes.
	 */
	@Test
	@Config(shadows = JNI555.class, instrumentedPackages = "spider.szc")
	public void aCameraAnswering555OnEveryConnectionTypeIsShownUnreachable() throws Exception {
		ToolUtil.KEY = "1";
		RemoteListActivity a = Robolectric.buildActivity(RemoteListActivity.class).setup().get();
		waitForRows(a, 2);
		// Both cameras end as noonline, not passworderror.
		assertEquals("Garden VRK000001 " + str(R.string.noonline) + "\n"
				+ "Hallway VRK000002 " + str(R.string.noonline) + "\n", rows(a));
	}

	private static void deleteRow(RemoteListActivity a, int position) throws Exception {
		// The toast history is reset so the wait below sees only this delete's toast.
		ShadowToast.reset();
		ListView lv = (ListView) a.findViewById(R.id.list);
		// A long press opens a menu whose first item is delete.
		lv.getChildAt(position).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void longPressDeletesAPlatformCameraExceptForTheTestAccountOrThePlatformDown() throws Exception {
		RemoteListActivity a = platformList();
		// With the test account logged in, the delete is refused with test_id_error.
		ToolUtil.LOGIN_NAME = "tester@mail.example";
		deleteRow(a, 1);
		assertEquals(str(R.string.test_id_error), ShadowToast.getTextOfLatestToast());

		ToolUtil.LOGIN_NAME = USER;
		deleteRow(a, 1);
		assertEquals(str(R.string.deletesucceed), ShadowToast.getTextOfLatestToast());
		// The deleted row leaves the list, and the platform keeps two cameras.
		waitForRows(a, 2);
		assertFalse(rows(a).contains("VRK000002"));
		NodeList remotes = new XmlRequstTool().reback();
		assertEquals(2, remotes.getLength());

		// the platform does not answer: deleting fails and the row stays
		platform.stop();
		// Cleared so that tearDown does not stop the server a second time.
		platform = null;
		// Row 1 is now Attic, the camera after Garden once Hallway is gone.
		deleteRow(a, 1);
		assertEquals(str(R.string.deletefail), ShadowToast.getTextOfLatestToast());
		// nor when it answers without a Result
		HttpServer noResult = HttpServer.create(new InetSocketAddress(XmlRequstTool.PLATFORM, 80), 0);
		noResult.createContext("/controlservlet", x -> {
			x.sendResponseHeaders(200, 11);
			x.getResponseBody().write("<SPPacket/>".getBytes());
			x.close();
		});
		noResult.start();
		deleteRow(a, 1);
		noResult.stop(0);
		assertEquals(str(R.string.deletefail), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(a).contains("VRK000009"));
	}

	@Test
	public void wrongPasswordCameraAsksForThePasswordAndReconnectsAlsoAfterAReload() throws Exception {
		RemoteListActivity a = platformList();
		final ListView lv = (ListView) a.findViewById(R.id.list);
		final ListAdapter first = lv.getAdapter();
		// Request 100 with result 20, which the add screen returns, makes the list read the
		// account again.
		a.onActivityResult(100, 20, null); // as after adding a camera: the list is read again
		// A new adapter marks the reload, and the password dialog must then work against the
		// reloaded rows.
		waitFor(() -> lv.getAdapter() != first);
		waitForRows(a, 3);
		// Tapping Hallway, whose row reads passworderror, opens a dialog showing its name and a
		// password field.
		shadowOf(lv).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hallway", ((EditText) dialog.findViewById(R.id.etmodifyuserid)).getText().toString());
		((EditText) dialog.findViewById(R.id.etmodify)).setText("hall42");
		synchronized (platform) { // the platform answers only once OK has returned: it is asked off the UI thread
			press(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		waitFor(() -> rows(a).contains("Hallway VRK000002 " + str(R.string.connenction)));
		assertEquals(str(R.string.modifyok), ShadowToast.getTextOfLatestToast());
		Element hallway = (Element) new XmlRequstTool().reback().item(1);
		// The platform now stores the new password under ViewUserPwd.
		assertEquals("hall42", hallway.getAttribute("ViewUserPwd"));
	}

	@Test
	public void streamDialogKeepsItsChoice() throws Exception {
		ToolUtil.KEY = "1";
		RemoteListActivity a = Robolectric.buildActivity(RemoteListActivity.class).setup().get();
		View button = a.findViewById(R.id.bt_remote_list_video_bitstream);
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no stored choice, the dialog checks STREAM_AUTO.
		assertEquals(ToolUtil.STREAM_AUTO, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(ToolUtil.STREAM_HD);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// getVideoStream(false) returns the stored choice itself; the true variant is checked
		// separately and gives 1 for HD.
		assertEquals(ToolUtil.STREAM_HD, ToolUtil.getVideoStream(false));
		assertEquals(1, ToolUtil.getVideoStream(true));

		// a choice given up with Cancel is not kept, nor taken by a later OK
		button.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(ToolUtil.STREAM_SD);
		// Cancel after picking SD must leave HD stored, so the next dialog opens on HD and its OK
		// keeps HD.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		button.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ToolUtil.STREAM_HD, dialog.getListView().getCheckedItemPosition());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ToolUtil.STREAM_HD, ToolUtil.getVideoStream(false));
	}
}
