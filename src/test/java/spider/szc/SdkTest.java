/*
 * Runs ConnectManager's settings calls, looked up by serial, against a camera whose handle the
 * test opens itself, then checks that values are read back, that they are restored by a reset and
 * that calls fail without an open handle. ConnectManager is one shared instance, so setUp empties
 * it before adding the single camera.
 */
package spider.szc;

import com.velravik.camview.entity.CameraRec;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import static com.velravik.camview.TestSupport.cameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings screens' path: ConnectManager by serial, through the camera's connection, to the SDK. */
public class SdkTest {
	private ConnectManager manager;
	private CameraRec camera;

	@Before
	public void setUp() throws Exception {
		cameras("SN1 Porch 192.0.2.5 80 admin secret");
		manager = ConnectManager.getInstance();
		// The manager outlives each test, so a camera added by an earlier test is removed here.
		manager.clearCamera();
		camera = new CameraRec();
		camera.sn = "SN1";
		manager.addCamera(Collections.singletonList(camera));
	}

	private void connect(String password) {
		// The handle is stored on the same CameraRec the manager holds, so the manager's calls use
		// it from then on.
		camera.conn = JNI.NewcreateConn("", camera.sn, "admin", password, 1);
	}

	@Test
	public void aSettingWrittenIsReadBackUntilFactoryDefault() {
		connect("secret");
		assertTrue(camera.conn > 10000);
		JNI.MailInfo mail = new JNI.MailInfo();
		mail.setReceiverAddr("me@home.example");
		mail.setPort(465);
		mail.setEncryptionType(1);
		assertTrue(manager.setMailInfo("SN1", mail));
		assertTrue(manager.setOrientationInfo("SN1", 3));

		JNI.MailInfo read = new JNI.MailInfo();
		assertTrue(manager.getMailInfo("SN1", read));
		assertEquals("me@home.example", read.getReceiverAddr());
		assertEquals(465, read.getPort());
		assertEquals(1, read.getEncryptionType());
		assertEquals(3, manager.getOrientationInfo("SN1"));

		// 1 restores the start values, so the mail receiver comes back empty and the orientation
		// comes back as 0.
		assertTrue(manager.setInitInfo("SN1", 1));
		assertTrue(manager.getMailInfo("SN1", read));
		assertEquals("", read.getReceiverAddr());
		assertEquals(0, manager.getOrientationInfo("SN1"));
	}

	@Test
	public void aCameraNotConnectedFails() {
		// Before connect runs, camera.conn is still 0, which is no open handle.
		assertFalse(manager.getVideoColor("SN1", new JNI.VideoColor()));
		assertNull(manager.getWifiAp("SN1"));
		// SN9 was never added to the manager.
		assertFalse(manager.setScene("SN9", 1));
		assertEquals(-1, manager.getFrequency("SN9"));

		connect("secret");
		assertTrue(manager.setInitInfo("SN1", 0)); // reboot: the connection drops
		// After the reboot the stored handle is no longer open, so the read answers -1.
		assertEquals(-1, manager.getScene("SN1"));
	}
}
