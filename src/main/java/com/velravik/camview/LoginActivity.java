/*
 * Signs a user in either to the remote platform or into local-only mode, then opens TabAct.
 * Credentials from the text fields, or a fixed test account, are checked by XmlRequstTool.check on
 * a worker thread. getNode turns the reply into a result code and, once ToolUtil reports its
 * native setup done, sends it to the UI-thread handler, which dismisses the progress dialog and
 * either shows a message or records the login in ToolUtil and opens TabAct. Remembered credentials
 * live in a private SharedPreferences file and are prefilled only when a network is available, and
 * pressing Home forces the app offline.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.ToolUtil.OnJniInitCompleteListener;
import com.velravik.camview.util.WiFiUtil;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends BaseActivity implements Runnable {
	private EditText edtUser, edtPswd;//用户名、密码输入框
	private CheckBox cbSave;//记住密码checkbox
	private Button mainLogin, bt_login_test, found, regist, bt_login_username_del, bt_login_password_del;//登陆、测试登陆、找回密码、注册、清除用户名、清除密码
	private String username, password;//用户名，密码
	private ProgressDialog mProgressDlg;//加载框
	/**
	 * Network state is captured once in onCreate and never refreshed, so every later connectivity
	 * check uses that snapshot.
	 */
	private NetworkInfo info;//当前网络连接信息
	private WiFiUtil wifiUtil;
	/**
	 * Taken from the launching intent and defaulting to true; when false, a Wi-Fi connection
	 * counts as no internet in checkIfRemeber.
	 */
	private boolean isInternet;
	private final String TAG = LoginActivity.class.getSimpleName();//日志标签
	int result;
	private NodeList nl = null;
	private Handler handler;
	private SharedPreferences preferences;
	private Editor editor;
	/**
	 * Preference file name and the two keys under which remembered credentials are stored.
	 */
	private String CamLogin = ToolUtil.SAVE_LOGIN;
	private String loginname = ToolUtil.SAVE_LOGIN_NAME;
	private String loginpassword = ToolUtil.SAVE_LOGIN_PASSWORD;
	private HomeKeyEventBroadCastReceiver receiver;
	public static final int SETVICE = 0;
	public static final int NATIVE = 1;
	private View progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.loginview);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiUtil = new WiFiUtil((WifiManager) getSystemService(Context.WIFI_SERVICE));
		this.info = con.getActiveNetworkInfo();
		isInternet = getIntent().getBooleanExtra("isInternet", true);
		Log.d(TAG, "isInternet:" + isInternet);
		initView();
		receiver = new HomeKeyEventBroadCastReceiver();
	    // Home presses arrive as a close-system-dialogs broadcast; the receiver is unregistered in
	    // onDestroy.
	    registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private void initView() {
		edtUser = (EditText) findViewById(R.id.us);
		edtPswd = (EditText) findViewById(R.id.pass);
		cbSave = (CheckBox) findViewById(R.id.cb);
		mainLogin = (Button) findViewById(R.id.mainLogin);
		bt_login_test = (Button) findViewById(R.id.bt_login_test);
		found = (Button) findViewById(R.id.found);
		regist = (Button) findViewById(R.id.loregist);
		progressBar = findViewById(R.id.progressbar);
		bt_login_username_del = (Button) findViewById(R.id.bt_login_username_del);
		bt_login_password_del = (Button) findViewById(R.id.bt_login_password_del);
		// Runs before the username TextWatcher is attached below; otherwise filling the username
		// here would trigger afterTextChanged and wipe the password just restored.
		checkIfRemeber();
		// Created on the UI thread so worker threads can post results to it. Every sender creates
		// mProgressDlg before posting, and handleMessage dismisses it first. Codes: 0 unknown
		// user, 1 wrong password, 2 and 4 failure, 3 success, 10 no reply.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				mProgressDlg.dismiss();
				switch (msg.what) {
				case 0:
					Toast.makeText(LoginActivity.this, R.string.nouser, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(LoginActivity.this, R.string.passworderror, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(LoginActivity.this, R.string.loginfail, Toast.LENGTH_SHORT).show();
					break;
				// KEY "0" marks a platform login, as opposed to "1" for the local login set in
				// onLogin.
				case 3:
					ToolUtil.KEY = "0";
					ToolUtil.LOGIN_NAME = username;
					ToolUtil.LOGIN_PASSWORD = password;
					Intent intent = new Intent(LoginActivity.this, TabAct.class);
					startActivity(intent);
					break;
				case 4:
					Toast.makeText(LoginActivity.this, R.string.loginfail, Toast.LENGTH_SHORT).show();
					break;
				case 10:
					Toast.makeText(LoginActivity.this, R.string.network, Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		found.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//密码找回界面
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, FindPasswordActivity.class);
				startActivity(intent);
			}
		});
		regist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//自由注册界面
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegistActivity.class);
				startActivity(intent);
			}
		});
		mainLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onLogin(v);
			}
		});
		bt_login_test.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signs in with a fixed account through the same check and result path as a normal
				// login, but saves nothing to preferences.
				username = "tester@mail.example";
				password = "TEST_PASSWORD_PLACEHOLDER";
				if (null != info && info.isConnected()) {
					mProgressDlg = new ProgressDialog(LoginActivity.this);
					mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDlg.setIndeterminate(false);
					mProgressDlg.setCanceledOnTouchOutside(false);
					mProgressDlg.setMessage(getString(R.string.plslogin));
					mProgressDlg.show();
					new Thread() {
						public void run() {
							nl = XmlRequstTool.check(XmlRequstTool.PLATFORM, username, password, mProgressDlg);
							getNode(nl);
						}
					}.start();

				} else {
					Toast.makeText(LoginActivity.this, R.string.network, Toast.LENGTH_SHORT).show();
				}
			}
		});
		edtUser.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String username = edtUser.getText().toString().trim();
				String passwrod = edtPswd.getText().toString().trim();
				// With both fields empty the main button switches to local login, matching the
				// branch onLogin takes for empty input.
				if (TextUtils.isEmpty(username) && TextUtils.isEmpty(passwrod)) {
					mainLogin.setText(R.string.locallogin);
					cbSave.setChecked(false);
				} else {
					mainLogin.setText(R.string.llogin);
				}
				// Any edit to the username clears the password, so a remembered password is not
				// kept under a changed username.
				edtPswd.setText("");
			}
		});
		edtUser.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				bt_login_username_del.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			}
		});
		edtPswd.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				bt_login_password_del.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);

			}
		});
		bt_login_username_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edtUser.setText("");
				edtPswd.setText("");
				// Clearing the username resets the form to local-login mode and unticks remember.
				cbSave.setChecked(false);
				mainLogin.setText(R.string.locallogin);
			}
		});
		bt_login_password_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edtPswd.setText("");
			}
		});
	}

	/**
	 * Picks one of three cases from the trimmed fields: both empty gives local login, exactly one
	 * empty gives a prompt, and both filled start a platform check on a worker thread if the
	 * network snapshot is connected.
	 */
	private void onLogin(View v) {
		username = edtUser.getText().toString().trim();
		password = edtPswd.getText().toString().trim();
		if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
			mProgressDlg = new ProgressDialog(LoginActivity.this);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDlg.setIndeterminate(false);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setMessage(getString(R.string.plslogin));
			mProgressDlg.show();
			//本地登陆
			ToolUtil.KEY = "1";
			ToolUtil.LOGIN_NAME = "";
			ToolUtil.LOGIN_PASSWORD = "";
			saveLoginData("", "");
			final Intent intent = new Intent();
			intent.putExtra("key", "1");
			intent.setClass(this, TabAct.class);
			// TabAct opens either right away when this call returns true, or later from
			// onComplete; getNode uses the same pattern before posting its result.
			boolean ret = ToolUtil.setOnJniInitCompleteListener(new OnJniInitCompleteListener() {
				@Override
				public void onComplete(boolean compelte) {
					mProgressDlg.dismiss();
					startActivity(intent);
				}
			});
			if (ret) {
				mProgressDlg.dismiss();
				startActivity(intent);
			}
		} else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.passwordnull, Toast.LENGTH_SHORT).show();
		} else {
			if (null != info && info.isConnected()) {
				mProgressDlg = new ProgressDialog(LoginActivity.this);
				mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDlg.setIndeterminate(false);
				mProgressDlg.setCanceledOnTouchOutside(false);
				mProgressDlg.setMessage(getString(R.string.plslogin));
				mProgressDlg.show();
				// Credentials are saved or cleared before the check, so they are stored even if
				// the login then fails.
				saveLoginData(username, password);
				// Runs run() below, which reads the fields again and posts the result through
				// getNode.
				new Thread(this).start();
			} else {
				Toast.makeText(this, R.string.network, Toast.LENGTH_SHORT).show();
			}

		}
	}

	public void checkIfRemeber() {
		// && binds tighter than ||, so this reads: no network, or not available, or (Wi-Fi and
		// isInternet false). In any of these the form stays in local-login mode with nothing
		// prefilled.
		if (info == null || !info.isAvailable() || info.getType() == ConnectivityManager.TYPE_WIFI && !isInternet) {
			cbSave.setChecked(false);
			mainLogin.setText(R.string.locallogin);
			return;
		}
		preferences = getSharedPreferences(CamLogin, MODE_PRIVATE);
		String username = preferences.getString(loginname, null);
		String password = preferences.getString(loginpassword, null);
		// Example: a saved username with a null password sets the button to platform login but
		// fills no fields; with both present, both are filled and remember is ticked.
		if (!TextUtils.isEmpty(username)) {
			if (!TextUtils.isEmpty(password)) {
				edtUser.setText(username);
				edtPswd.setText(password);
				cbSave.setChecked(true);
			}
			mainLogin.setText(R.string.llogin);
		} else {
			mainLogin.setText(R.string.locallogin);
			cbSave.setChecked(false);
		}
	}

	private void saveLoginData(String username, String password) {
		// commit writes synchronously. With remember unticked, putting null removes both keys, so
		// checkIfRemeber later finds an empty username.
		if (cbSave.isChecked()) {
			preferences = getSharedPreferences(CamLogin, MODE_PRIVATE);
			editor = preferences.edit();
			editor.putString(loginname, username);
			editor.putString(loginpassword, password);
			editor.commit();
		} else {
			preferences = getSharedPreferences(CamLogin, MODE_PRIVATE);
			editor = preferences.edit();
			editor.putString(loginname, null);
			editor.putString(loginpassword, null);
			editor.commit();
		}
	}

	/**
	 * Releases ToolUtil and the receiver, then kills the app's own process, so destroying this
	 * screen ends the whole app.
	 */
	public void onDestroy() {
		Log.d(TAG, "---uninit---");
		ToolUtil.uninit();
		unregisterReceiver(receiver);
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}

	@Override
	public void run() {
		// Reads the fields on this worker thread instead of using the username and password
		// fields; both hold the same trimmed text onLogin just read unless the fields change in
		// between.
		String user = edtUser.getText().toString().trim();
		String pass = edtPswd.getText().toString().trim();
        nl = XmlRequstTool.check(XmlRequstTool.PLATFORM, user, pass, mProgressDlg);
        getNode(nl);
	}

	/**
	 * Runs on a worker thread and reads only the first node's first child text: "0" maps to
	 * success (3), "1" and "2" to wrong password (1), anything else to failure (2). Example: reply
	 * text "2" shows the password-error toast. A null or empty list posts 10 at once, the
	 * network-error toast.
	 */
	private void getNode(NodeList nodes) {
		final Message msg=handler.obtainMessage();
        if (null != nodes && nodes.getLength() > 0) {
            Element ele = (Element) nodes.item(0);
            Log.i("ewd", "a:" + ele.getFirstChild().getNodeValue());
            if (ele.getFirstChild().getNodeValue().equals("0")) {
            	msg.what=3;
            } else if (ele.getFirstChild().getNodeValue().equals("1")) {
            	msg.what=1;
            } else if (ele.getFirstChild().getNodeValue().equals("2")) {
            	msg.what=1;
            } else {
            	msg.what=2;
            }
            // The result is held until ToolUtil's native init completes, so TabAct is not opened
            // before it; a true return posts now instead of waiting for the callback.
            boolean ret = ToolUtil.setOnJniInitCompleteListener(new OnJniInitCompleteListener() {
				@Override
				public void onComplete(boolean compelte) {
					handler.sendMessage(msg);
				}
			});
            if (ret) {
            	handler.sendMessage(msg);
    		}
        }else{
        	msg.what=10;
        	handler.sendMessage(msg);
        }
	}

	/**
	 * Only the "homekey" reason forces the app offline; recent-apps and any other reasons are
	 * ignored.
	 */
	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		static final String SYSTEM_RECENT_APPS = "recentapps";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						//按home键
						App.getInstance().forcedOffline();
					}
				}

			}
		}
	}
}
