package com.velravik.camview;

import static com.velravik.camview.TestSupport.setLogin;
import static com.velravik.camview.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.util.XmlRequstTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** J3/J8/J9/J12 against the platform stand-in (stubs/platform/PlatformServer). */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private static final String USER = "ann@mail.example";
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start(USER + ":secret");
		setLogin("0", USER, "secret");
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void loginCheckedByPlatform() throws Exception {
		assertEquals("0", XmlRequstTool.check(XmlRequstTool.PLATFORM, USER, "secret", null).item(0).getTextContent());
		assertEquals("1", XmlRequstTool.check(XmlRequstTool.PLATFORM, USER, "wrong", null).item(0).getTextContent());
		server.stop();
		server = null;
		assertNull(XmlRequstTool.check(XmlRequstTool.PLATFORM, USER, "secret", null));
	}

	@Test
	public void cameraAddedListedAndDeleted() throws Exception {
		final AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		((EditText) add.findViewById(R.id.deviceId)).setText("SN0100");
		((EditText) add.findViewById(R.id.deviceName)).setText("Hall");
		((EditText) add.findViewById(R.id.dpasswold)).setText("pw1");
		add.findViewById(R.id.addfinish).performClick();
		waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.addok), ShadowToast.getTextOfLatestToast());

		NodeList remotes = new XmlRequstTool().reback();
		assertEquals(1, remotes.getLength());
		Element remote = (Element) remotes.item(0);
		assertEquals("SN0100", remote.getAttribute("SN"));
		assertEquals("Hall", remote.getAttribute("RemoteName"));
		assertEquals("pw1", remote.getAttribute("ViewUserPwd"));

		RemoteListActivity list = Robolectric.buildActivity(RemoteListActivity.class).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		list.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(lv.getChildAt(0), 0, 0);
			}
		});
		waitFor(() -> lv.getAdapter().getCount() == 0);
		assertEquals(list.getString(R.string.deletesucceed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new XmlRequstTool().reback().getLength());
	}
}
