/*
 * Tests push delivery after a platform login. The long test drives login, the camera list, the
 * heartbeat service, an alarm that is shown and acknowledged, the OK that opens live video, and a
 * second login elsewhere that forces logout; each step waits on server or app state from the step
 * before. The short test checks PushTools' JSON round trip and its bare "1001" message. setUp
 * starts a fresh PlatformServer and clears cameras for each test, and tearDown resets the static
 * push token.
 */
package com.velravik.push;

import static com.velravik.camview.TestSupport.post;
import static com.velravik.camview.TestSupport.text;
import static com.velravik.camview.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.LoginActivity;
import com.velravik.camview.PlatformServer;
import com.velravik.camview.RemoteListActivity;
import com.velravik.camview.TabAct;
import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import spider.szc.ConnectManager;
import spider.szc.P2PLiveVideoActivity;

/** Push from a platform login, against the platform stand-in (stubs/platform/PlatformServer). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String USER = "bob@mail.example";
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		// The "user:pw" account matches the name and password the test types into the login
		// screen.
		server = PlatformServer.start(USER + ":pw");
		// The camera list is a singleton, so cameras left by earlier tests are cleared here.
		ConnectManager.getInstance().clearCamera();
	}

	@After
	public void tearDown() throws Exception {
		// The token is static; clearing it keeps a later test from starting with this one's.
		PushTools.setToken(null);
		server.stop();
	}

	private static Intent nextActivity(final Application app) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so the first one found is kept in the array,
		// and the short-circuit stops any further polling once it is set.
		waitFor(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void platformLoginStartsTheHeartbeatAlarmIsShownAcknowledgedAndSecondLoginForcesLogout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the account holds camera SN0200 on the platform
		assertEquals(200, post("/controlservlet", "<SPPacket><MsgType>PostActiveServerReq</MsgType><UserID>"
				+ USER + "</UserID><Remote ID=\"0\" SN=\"SN0200\" IpcName=\"Door\" ViewUser=\"admin\" ViewPwd=\"pw\"/></SPPacket>").getResponseCode());

		// logged in through the login screen, the list as the tabs open it
		ToolUtil.initso();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.us)).setText(USER);
		((EditText) login.findViewById(R.id.pass)).setText("pw");
		// The click does not build the next screen; nextActivity waits for the started TabAct
		// intent.
		login.findViewById(R.id.mainLogin).performClick();
		TabAct tabs = Robolectric.buildActivity(TabAct.class, nextActivity(app)).setup().get();
		// The tab host's current content intent is built into its activity by hand.
		Intent listIntent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		RemoteListActivity list = Robolectric.buildActivity(RemoteListActivity.class, listIntent).setup().get();
		// A non-null adapter marks the end of the list's asynchronous load.
		waitFor("the list's load", () -> ((ListView) list.findViewById(R.id.list)).getAdapter() != null);

		// the list started the heartbeat service; the host runs it
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1.
		ServiceController<HeartBeatService> service = Robolectric.buildService(HeartBeatService.class, started).create().startCommand(0, 1);
		// Waiting until the server reports the user online shows that heartbeats reach it before
		// the alarm is sent.
		waitFor(() -> server.online(USER));

		// With TestSupport.post's path trick, ":8080" sends this request to port 8080 on the
		// platform host.
		assertEquals(200, post(":8080/alarm?sn=SN0200&content=Motion", "").getResponseCode());
		Intent shown = nextActivity(app);
		assertEquals(PushDialogActivity.class.getName(), shown.getComponent().getClassName());
		final PushMessage message = (PushMessage) shown.getSerializableExtra("message");
		assertEquals("SN0200", message.getDevSn());
		assertEquals("Door", ((CameraRec) shown.getSerializableExtra("camera")).name);
		// The acknowledgment the server records has the form "<user> <msgID>".
		waitFor(() -> server.acks().contains(USER + " " + message.getMsgID()));

		PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, shown).setup().get();
		String text = text(dialog, R.id.tv_push_dialog_content);
		assertTrue(text, text.contains("SN0200") && text.contains("Motion"));
		dialog.findViewById(R.id.bt_push_dialog_ok).performClick();
		// The live view intent is read straight after the click, with no wait.
		Intent live = shadowOf(app).getNextStartedActivity();
		assertEquals(P2PLiveVideoActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("SN0200", ((CameraRec) live.getSerializableExtra("camera")).sn);

		// the account logs in on another device: this one gets "1001", and its OK forces the app offline
		Socket other = new Socket(XmlRequstTool.PLATFORM, PushTools.HEART_BEAT_PORT);
		// A heartbeat line for the same user with a different token, encoded in GBK, acts as the
		// second device's login.
		other.getOutputStream().write(("HB " + USER + " token2\n").getBytes("GBK"));
		Intent forced = nextActivity(app);
		assertEquals(1001, ((PushMessage) forced.getSerializableExtra("message")).getMsgType());
		Robolectric.buildActivity(PushDialogActivity.class, forced).setup().get()
				.findViewById(R.id.bt_push_dialog_cancel).performClick();
		// Cancel on the forced-logout dialog must finish both the list and the login screen.
		assertTrue(list.isFinishing() && login.isFinishing());
		service.destroy();
		other.close();
	}

	@Test
	public void json4PushMessageReadsAlarmAndForcedLogout() {
		// The type is passed as the string "2" and read back as int 2.
		PushMessage m = PushTools.json4PushMessage(PushTools.getMsg4Json("SN1", "7", "2", 1700000000000L, "Alarm", "Motion", ""));
		assertEquals("SN1", m.getDevSn());
		assertEquals("7", m.getMsgID());
		assertEquals(2, m.getMsgType());
		assertEquals("Alarm", m.getMsgTitle());
		assertEquals("Motion", m.getMsgContent());
		// Only the date prefix is checked, which leaves the time-of-day part unchecked.
		assertTrue(m.getMsgTime(), m.getMsgTime().startsWith("2023-11-1"));
		// A non-numeric type such as "motion" is read as type 0.
		assertEquals(0, PushTools.json4PushMessage(PushTools.getMsg4Json("SN1", "8", "motion", 1L, "", "", "")).getMsgType());
		// The Java literal holds one backslash; it and the apostrophe must survive the JSON round
		// trip unchanged.
		assertEquals("Door's \\ open", PushTools.json4PushMessage(PushTools.getMsg4Json("SN1", "9", "1", 1L, "", "Door's \\ open", "")).getMsgContent());

		// A bare " 1001" with surrounding whitespace, not JSON, is read as type 1001 with the
		// app's localized title and content.
		PushMessage f = PushTools.json4PushMessage(" 1001\n");
		assertEquals(1001, f.getMsgType());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.forced_to_log_out), f.getMsgTitle());
		assertEquals(app.getString(R.string.your_account_login_on_another_device), f.getMsgContent());
	}
}
