/*
 * Shows and edits a camera's outgoing mail settings, found by the serial number of the CameraRec
 * passed in the "camrec" extra. On creation, a background task reads the settings through
 * ConnectManager behind a spinner that cannot be dismissed, then fills the form, or shows a toast
 * and closes if the read fails. The certificate and encryption choices come from pick-lists and
 * are stored as numeric codes, not read back from text. OK validates the trimmed text, builds a
 * new MailInfo and writes it on a background thread. Reset refills the form from the settings
 * first read.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import java.util.regex.Pattern;

import spider.szc.ConnectManager;
import spider.szc.JNI;

public class SettingEmailActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	public static final String TAG = SettingEmailActivity.class.getSimpleName();

	private Button btBack;
	private Button btOk;
	private Button btReset;

	private EditText etReceiver;
	private EditText etServer;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etSender;
	private EditText etPort;
	private EditText etCert;
	private EditText etEncrypt;

	private View layoutCert;
	private View layoutEncrypt;

	/**
	 * Settings as read from the camera. doInBackground assigns it and onPostExecute reads it on
	 * the UI thread. Reset uses it again later.
	 */
	private JNI.MailInfo mailInfo;
	private String receiver;//收件人邮箱地址
	private String server;//服务器名称
	private String username;//登录账号
	private String password;//登录密码
	private String sender;//发件人邮箱地址
	private String port;//发送邮件端口
	private String cert;//是否启用安全证书
	private String encrypt;//邮件加密类型

	/**
	 * Codes that are sent back as is: authenticate is 0 off or 1 on, and encryptionType is 0 none,
	 * 1 SSL or 2 TLS. Only the fetch and the pick-list dialogs set them.
	 */
	private int authenticate = 0;
	private int encryptionType = 0;//加密类型

	private Context context;

	private ConnectManager connectManager;

	private CameraRec camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_email_layout);
		// camera.sn is the key for both the read and the write.
		camera = (CameraRec) getIntent().getSerializableExtra("camrec");
		context = this;
		findView();
		setListener();
		init();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		btBack = (Button) findViewById(R.id.bt_setting_email_back);
		btOk = (Button) findViewById(R.id.bt_setting_email_ok);
		btReset = (Button) findViewById(R.id.bt_setting_email_reset);

		etReceiver = (EditText) findViewById(R.id.et_setting_email_receiver);
		etServer = (EditText) findViewById(R.id.et_setting_email_server);
		etUsername = (EditText) findViewById(R.id.et_setting_email_username);
		etPassword = (EditText) findViewById(R.id.et_setting_email_password);
		etSender = (EditText) findViewById(R.id.et_setting_email_sender);
		etPort = (EditText) findViewById(R.id.et_setting_email_port);

		etCert = (EditText) findViewById(R.id.et_setting_email_cert);
		etEncrypt = (EditText) findViewById(R.id.et_setting_email_encrypt);

		layoutCert = findViewById(R.id.layout_setting_email_cert);
		layoutEncrypt = findViewById(R.id.layout_setting_email_encrypt);
	}

	private void setListener() {
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);

		etCert.setOnTouchListener(this);
		etEncrypt.setOnTouchListener(this);
		layoutCert.setOnTouchListener(this);
		layoutEncrypt.setOnTouchListener(this);
	}

	private void init() {
		connectManager = ConnectManager.getInstance();

		// doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it,
		// so views are touched only in those two.
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				// The dialog blocks the back key as well as outside touches, so the empty form
				// stays covered until the read result arrives.
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				mailInfo = new JNI.MailInfo(); 
				return connectManager.getMailInfo(camera.sn, mailInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(mailInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					// A failed read closes the screen rather than leaving an empty form that could
					// be saved.
					finish();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void setDataToScreen(JNI.MailInfo mailInfo) {
		etReceiver.setText(mailInfo.getReceiverAddr());
		etServer.setText(mailInfo.getServerAddr());
		etUsername.setText(mailInfo.getUsername());
		etPassword.setText(mailInfo.getPassword());
		etSender.setText(mailInfo.getSendAddr());
		etPort.setText(mailInfo.getPort() + "");

		authenticate = mailInfo.getAuthenticate();
		encryptionType = mailInfo.getEncryptionType();
		// A code outside 0 or 1 leaves the field text unchanged, but the code is still kept and
		// sent back on OK.
		if (authenticate == 0) {
			etCert.setText(R.string.setting_email_cert_off);
		} else if (1 == authenticate) {
			etCert.setText(R.string.setting_email_cert_on);
		}

		if (encryptionType == 0) {
			etEncrypt.setText(R.string.setting_email_encrypt_none);
		} else if (1 == encryptionType) {
			etEncrypt.setText(R.string.setting_email_encrypt_ssl);
		} else if (2 == encryptionType) {
			etEncrypt.setText(R.string.setting_email_encrypt_tls);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btBack) {
			finish();
		} else if (v == btOk) {
			onClickOk();
		} else if (v == btReset) {
			onClickReset();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down event opens a picker. Returning true keeps the view's own touch handling
		// from running for that event, so these fields act as selectors and not as text inputs.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == etCert || v == layoutCert) {
				onTouchCert();
				return true;
			} else if (v == etEncrypt || v == layoutEncrypt) {
				onTouchEncrypt();
				return true;
			}
		}
		return false;
	}

	/**
	 * The values are copied into fields first, because checkIsOk reads the fields, not the views.
	 */
	private void onClickOk() {
		receiver = etReceiver.getText().toString().trim();
		server = etServer.getText().toString().trim();
		username = etUsername.getText().toString().trim();
		password = etPassword.getText().toString().trim();
		sender = etSender.getText().toString().trim();
		port = etPort.getText().toString().trim();
		if (!checkIsOk()) {
			Toast.makeText(this, R.string.error_input, Toast.LENGTH_SHORT)
					.show();
		} else {
			JNI.MailInfo userSetting = new JNI.MailInfo();
			userSetting.setReceiverAddr(receiver);
			userSetting.setServerAddr(server);
			userSetting.setUsername(username);
			userSetting.setPassword(password);
			userSetting.setSendAddr(sender);
			// Parsed only after checkIsOk has limited port to 1 to 5 digits in the range 1..32767.
			userSetting.setPort(Integer.parseInt(port));
			userSetting.setAuthenticate(authenticate);
			userSetting.setEncryptionType(encryptionType);

			new AsyncTask<JNI.MailInfo, Void, Boolean>() {
				private ProgressDialog progressDlg;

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
				protected Boolean doInBackground(JNI.MailInfo... params) {
					// params[0] is the userSetting passed to execute.
					return connectManager.setMailInfo(camera.sn, params[0]);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// On success or failure the screen stays open and only a toast is shown.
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
	}

	private void onClickReset() {
		// Restores what was read from the camera, including the two codes, and not what was last
		// saved.
		setDataToScreen(mailInfo);
	}

	private void onTouchCert() {
		// 0 1 ------> off on
		final String[] items = { getString(R.string.setting_email_cert_off),
				getString(R.string.setting_email_cert_on) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_email_cert);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list index doubles as the code: 0 is off and 1 is on, matching the items
				// order.
				authenticate = which;
				if (which == 0) {
					etCert.setText(R.string.setting_email_cert_off);
				} else if (1 == which) {
					etCert.setText(R.string.setting_email_cert_on);
				}
			}
		});

		builder.show();
	}

	private void onTouchEncrypt() {
		// 0 1 2 ------> none ssl tls
		final String[] items = { getString(R.string.setting_email_encrypt_none),
				getString(R.string.setting_email_encrypt_ssl),
				getString(R.string.setting_email_encrypt_tls) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_email_encrypt);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				encryptionType = which;
				if (which == 0) {
					etEncrypt.setText(R.string.setting_email_encrypt_none);
				} else if (1 == which) {
					etEncrypt.setText(R.string.setting_email_encrypt_ssl);
				} else if (2 == which) {
					etEncrypt.setText(R.string.setting_email_encrypt_tls);
				}
			}
		});

		builder.show();
	}

	/**
	 * Every check runs because &= does not short-circuit, and any single failure makes the result
	 * false.
	 */
	private boolean checkIsOk() {
		boolean result = true;
		result &= isEmailAddress(receiver);
		result &= isEmailAddress(sender);
		// The server must contain a dot that is not at either end. For example, "smtp.mail.net"
		// passes, while "localhost" and ".net" fail.
		result &= server.contains(".") && !server.startsWith(".")
				&& !server.endsWith(".");
		result &= !TextUtils.isEmpty(username);
		result &= !TextUtils.isEmpty(password);
		// Port must be 1 to 5 digits and from 1 to 32767. For example, "25" and "587" pass, "0"
		// and "65535" fail on range, and "123456" fails on length.
		if (port.length() <= 5 && port.length() > 0
				&& TextUtils.isDigitsOnly(port)) {
			int number = Integer.parseInt(port);
			if (number > 32767 || number < 1) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	private boolean isEmailAddress(String email) {
		// the "+tag" part of the local name is optional
		String reg="^(\\w+((-\\w+)|(\\.\\w+))*)(\\+\\w+((-\\w+)|(\\.\\w+))*)?\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
		// Pattern.matches compiles the pattern on each call and needs the whole string to match.
		return Pattern.matches(reg, email);
	}

}
