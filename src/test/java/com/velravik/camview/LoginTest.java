/*
 * Drives the splash, login, register and recover screens, the tab bar and the Home-key broadcast
 * under Robolectric, against a PlatformServer that a test starts with its accounts given as
 * user:password strings. setUp puts one camera in place, undoes ToolUtil's native setup and clears
 * any saved login, so each test starts logged out; tearDown stops a platform left in the field.
 * The helpers type credentials in the order the login screen needs, click and then wait until
 * either a toast or a started activity appears, and read which screen the current tab holds.
 * Results are read from the latest toast, the next started intent and ToolUtil's static KEY and
 * LOGIN_NAME.
 */
package com.velravik.camview;

import static com.velravik.camview.TestSupport.cameras;
import static com.velravik.camview.TestSupport.setLogin;
import static com.velravik.camview.TestSupport.str;
import static com.velravik.camview.TestSupport.text;
import static com.velravik.camview.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Splash, login, test account, register, recover, the tab bar, the Home key. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Only tests that need the account server set it; a test that stops it early also nulls it, so
	 * tearDown does not stop it a second time.
	 */
	private PlatformServer platform;

	@Before
	public void setUp() throws Exception {
		// One camera is registered before any screen is built, so the list screens that a login
		// opens have something to show.
		cameras("VRK000001 Garden 192.0.2.20 80 admin admin");
		// Native setup left by an earlier test is undone, so only tests that call ToolUtil.initso
		// themselves run with it.
		ToolUtil.uninit();
		ToolUtil.setOnJniInitCompleteListener(null);
		// Any login an earlier test remembered is cleared, so the remember check in
		// platformLoginAnswersEachCaseAndRemembers sees only its own save.
		setLogin("", "", "");
	}

	@After
	public void tearDown() {
		if (platform != null) {
			platform.stop();
		}
	}

	/**
	 * Robolectric's connectivity shadow is told there is no active network, which is what the
	 * splash and the login screen check for offline mode.
	 */
	private static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * The login screen is opened the way the splash opens it when a network is present, with
	 * isInternet true; the offline path is covered by the splash test.
	 */
	private static LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("isInternet", true)).setup().get();
	}

	private static void type(Activity a, String user, String password) {
		// the account field's watcher empties the password field: the account first
		((EditText) a.findViewById(R.id.us)).setText(user);
		((EditText) a.findViewById(R.id.pass)).setText(password);
	}

	/** clicks the button and waits for the toast or the next screen */
	private static Intent click(final Activity a, int button) throws Exception {
		// Toasts are reset first, so a toast left by an earlier click cannot end the wait at once.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		// A one-slot array lets the lambda store the started intent it found, because
		// getNextStartedActivity hands each intent out only once.
		final Intent[] next = new Intent[1];
		// The wait ends on whichever comes first. A toast means the screen stayed, and the
		// returned intent is then null; platformLoginAnswersEachCaseAndRemembers asserts this for
		// a wrong password.
		waitFor(() -> ShadowToast.getLatestToast() != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void splashWithoutNetworkOpensTheLoginScreen() throws Exception {
		// The network is removed before the splash is built, so the intent the splash starts
		// carries isInternet false.
		noNetwork();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The splash starts the login screen from its own thread, so the test polls rather than
		// checking once.
		waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		// the splash's thread starts the login screen, then finishes
		waitFor("the splash's finish", welcome::isFinishing);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The default passed here is true, so reading false proves that the splash put the extra
		// itself.
		assertFalse(next[0].getBooleanExtra("isInternet", true));
		assertTrue(welcome.isFinishing());

		// The login screen is built from the splash's own intent, which puts it in offline mode.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
		// Offline, every control stays shown, including the platform buttons; only the main
		// button's label changes, to the local-login string.
		for (int id : new int[] {R.id.us, R.id.pass, R.id.cb, R.id.mainLogin, R.id.bt_login_test, R.id.found, R.id.loregist}) {
			assertTrue(login.findViewById(id).isShown());
		}
		assertEquals(str(R.string.locallogin), text(login, R.id.mainLogin));
	}

	@Test
	public void emptyFieldsLogInLocally() throws Exception {
		// Initialised for the tests that log in; the register and recover tests run without it.
		ToolUtil.initso();
		LoginActivity login = login();
		// With no account typed, the click goes straight to the tab screen and sets KEY to 1,
		// where a platform login sets 0.
		Intent next = click(login, R.id.mainLogin);
		assertEquals(TabAct.class.getName(), next.getComponent().getClassName());
		assertEquals("1", ToolUtil.KEY);

		TabAct tabs = Robolectric.buildActivity(TabAct.class, next).setup().get();
		// The local list is the first tab; its tag is the one the tab-bar test pairs with
		// RemoteListActivity.
		assertEquals("本地列表", tabs.getTabHost().getCurrentTabTag());
		assertEquals(RemoteListActivity.class, currentScreen(tabs));
	}

	/** the screen of the current tab (Robolectric's TabHost keeps the tab's intent, starts no activity) */
	private static Class<?> currentScreen(TabAct tabs) throws Exception {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getCurrentTabSpec();
		return Class.forName(shadowOf(spec).getContentAsIntent().getComponent().getClassName());
	}

	@Test
	public void platformLoginAnswersEachCaseAndRemembers() throws Exception {
		ToolUtil.initso();
		platform = PlatformServer.start("user@mail.example:secret");
		LoginActivity login = login();
		// A wrong password, an unknown user and an empty password each give their own toast and
		// start no screen.
		type(login, "user@mail.example", "wrong");
		assertEquals(null, click(login, R.id.mainLogin));
		assertEquals(str(R.string.passworderror), ShadowToast.getTextOfLatestToast());
		type(login, "nobody@mail.example", "secret");
		click(login, R.id.mainLogin);
		assertEquals(str(R.string.loginfail), ShadowToast.getTextOfLatestToast());
		type(login, "user@mail.example", "");
		click(login, R.id.mainLogin);
		assertEquals(str(R.string.passwordnull), ShadowToast.getTextOfLatestToast());

		// Remember is ticked before the click, so the next login screen comes up filled in.
		type(login, "user@mail.example", "secret");
		((CheckBox) login.findViewById(R.id.cb)).setChecked(true);
		Intent next = click(login, R.id.mainLogin);
		assertEquals(TabAct.class.getName(), next.getComponent().getClassName());
		// A platform login leaves KEY at 0 and the account name in LOGIN_NAME.
		assertEquals("0", ToolUtil.KEY);
		assertEquals("user@mail.example", ToolUtil.LOGIN_NAME);

		// A new login screen reads back the remembered name, password and tick.
		LoginActivity again = login();
		assertEquals("user@mail.example", text(again, R.id.us));
		assertEquals("secret", text(again, R.id.pass));
		assertTrue(((CheckBox) again.findViewById(R.id.cb)).isChecked());

		platform.stop(); // the platform does not answer
		platform = null;
		// With the server stopped, the same login ends in the network toast rather than a login
		// error.
		click(again, R.id.mainLogin);
		assertEquals(str(R.string.network), ShadowToast.getTextOfLatestToast());

		// With no active network at all, the same toast shows even though both fields are filled.
		noNetwork();
		LoginActivity offline = login();
		type(offline, "user@mail.example", "secret");
		click(offline, R.id.mainLogin);
		assertEquals(str(R.string.network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testAccountButtonLogsIn() throws Exception {
		ToolUtil.initso();
		// The test-account button logs in without any typing; the platform must hold the account
		// that button uses, and that name ends up in LOGIN_NAME.
		platform = PlatformServer.start("tester@mail.example:TEST_PASSWORD_PLACEHOLDER");
		Intent next = click(login(), R.id.bt_login_test);
		assertEquals(TabAct.class.getName(), next.getComponent().getClassName());
		assertEquals("tester@mail.example", ToolUtil.LOGIN_NAME);
	}

	@Test
	public void registerCreatesAnAccountOnce() throws Exception {
		// The platform starts with no accounts, so the address registered here is its only one.
		platform = PlatformServer.start();
		Intent intent = click(login(), R.id.loregist);
		RegistActivity reg = Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
		((EditText) reg.findViewById(R.id.resus)).setText("new@mail.example");
		((EditText) reg.findViewById(R.id.respass)).setText("pw1");
		((EditText) reg.findViewById(R.id.resrepass)).setText("pw2");
		// Passwords that differ give registpasserror, and the screen stays open.
		click(reg, R.id.regist);
		assertEquals(str(R.string.registpasserror), ShadowToast.getTextOfLatestToast());

		((EditText) reg.findViewById(R.id.resrepass)).setText("pw1");
		// Matching passwords register the account, toast registok and close the screen.
		click(reg, R.id.regist);
		assertEquals(str(R.string.registok), ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());

		// A second register screen with the same address: the platform already knows it, so
		// nameexist shows and the screen stays open.
		RegistActivity twice = Robolectric.buildActivity(RegistActivity.class).setup().get();
		((EditText) twice.findViewById(R.id.resus)).setText("new@mail.example");
		((EditText) twice.findViewById(R.id.respass)).setText("pw1");
		((EditText) twice.findViewById(R.id.resrepass)).setText("pw1");
		click(twice, R.id.regist);
		assertEquals(str(R.string.nameexist), ShadowToast.getTextOfLatestToast());
		assertFalse(twice.isFinishing());
	}

	@Test
	public void recoverAnswersKnownAndUnknownAccounts() throws Exception {
		platform = PlatformServer.start("user@mail.example:secret");
		Intent intent = click(login(), R.id.found);
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, intent).setup().get();
		// Nothing typed gives findempty, an unknown address gives findfail, and a known one gives
		// findok and closes the screen.
		click(find, R.id.find);
		assertEquals(str(R.string.findempty), ShadowToast.getTextOfLatestToast());
		((EditText) find.findViewById(R.id.findus)).setText("nobody@mail.example");
		click(find, R.id.find);
		assertEquals(str(R.string.findfail), ShadowToast.getTextOfLatestToast());
		((EditText) find.findViewById(R.id.findus)).setText("user@mail.example");
		click(find, R.id.find);
		assertEquals(str(R.string.findok), ShadowToast.getTextOfLatestToast());
		assertTrue(find.isFinishing());
	}

	@Test
	public void tabBarSwitchesByItsRadioButtons() throws Exception {
		// KEY 1 is the local mode that emptyFieldsLogInLocally leaves behind.
		ToolUtil.KEY = "1";
		TabAct tabs = Robolectric.buildActivity(TabAct.class).setup().get();
		TabHost host = tabs.getTabHost();
		int[] buttons = {R.id.main_tab_Image, R.id.main_tab_Recode, R.id.main_tab_About, R.id.main_tab_myCam};
		// Expected tab tags and screens, paired with the buttons by index.
		String[] tags = {"图片查看", "录像查看", "关于", "本地列表"};
		Class<?>[] screens = {ImageListActivity.class, RecodeFileListActivity.class, AboutActivity.class, RemoteListActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			tabs.findViewById(buttons[i]).performClick();
			assertEquals(tags[i], host.getCurrentTabTag());
			assertEquals(screens[i], currentScreen(tabs));
		}
		// The About screen is built on its own here, because the TabHost does not start the tab's
		// activity.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(hasText(about.getWindow().getDecorView(), str(R.string.version)));
	}

	/**
	 * Searches the view tree depth first. A matching TextView counts only if it is shown, and a
	 * hidden match returns false, so the search goes on through its siblings.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v.isShown();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void homeKeyOnTheLoginScreenForcesOffline() throws Exception {
		LoginActivity login = login();
		Context app = RuntimeEnvironment.getApplication();
		// The recentapps reason is ignored, and the screen stays.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		// The broadcast is delivered on the main looper, so the looper is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		// The homekey reason finishes the login screen.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}
}
