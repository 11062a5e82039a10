/*
 * Shows and edits a camera's LAN settings: IP mode, address, mask and gateway, DNS mode and
 * servers, and HTTP port. The camera is found by the serial number in the "camrec" extra. The read
 * and write through ConnectManager follow the same background-task pattern, each behind a spinner.
 * The isAutoIp and isAutoDns flags tie the steps together: they decide which fields are editable,
 * which are validated and what is sent. They are set from the read result or from the two
 * pick-lists. A save that succeeds closes the screen, and Reset refills the form from the first
 * read.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

public class SettingLanActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	public static final String TAG = SettingLanActivity.class.getSimpleName();
	
	private Button btBack, btOk, btReset;
	private EditText etIpType, etIpAddress, etSubnetMask, etGateway,
			etDnsType, etMainDns, etAlternativeDns, etHttpPort;
	private View layoutIpType, layoutDnsType;

	/**
	 * The flags are true when the camera picks the value itself (type code 1). Their default of
	 * false means static.
	 */
	private boolean isAutoIp;
	private boolean isAutoDns;
	
	private String ipAddress;
	private String subnetMask;
	private String gateway;
	private String mainDns;
	private String alternativeDns;
	private String port;

	/**
	 * Settings as read from the camera, kept so Reset can restore them.
	 */
	private JNI.NetInfo netInfo;

	private Context context;

	private ConnectManager connectManager;

	private CameraRec camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_lan_layout);
		context = this;
		camera = (CameraRec) getIntent().getSerializableExtra("camrec");
		findView();
		setListener();
		init();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		btBack = (Button) findViewById(R.id.bt_setting_network_lan_back);
		btOk = (Button) findViewById(R.id.bt_setting_network_lan_ok);
		btReset = (Button) findViewById(R.id.bt_setting_network_lan_reset);
		etIpType = (EditText) findViewById(R.id.et_setting_network_lan_ip_type);
		etIpAddress = (EditText) findViewById(R.id.et_setting_network_lan_ip_address);
		etSubnetMask = (EditText) findViewById(R.id.et_setting_network_lan_subnet_mask);
		etGateway = (EditText) findViewById(R.id.et_setting_network_lan_gateway);
		etDnsType = (EditText) findViewById(R.id.et_setting_network_lan_dns_type);
		etMainDns = (EditText) findViewById(R.id.et_setting_network_lan_dns_main);
		etAlternativeDns = (EditText) findViewById(R.id.et_setting_network_lan_dns_alternative);
		etHttpPort = (EditText) findViewById(R.id.et_setting_network_lan_http_port);
		layoutIpType = findViewById(R.id.layout_setting_network_lan_ip_type);
		layoutDnsType = findViewById(R.id.layout_setting_network_lan_dns_type);
	}

	private void setListener() {
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btReset.setOnClickListener(this);
		etIpType.setOnTouchListener(this);
		etDnsType.setOnTouchListener(this);
		layoutIpType.setOnTouchListener(this);
		layoutDnsType.setOnTouchListener(this);
	}

	private void init() {
		connectManager = ConnectManager.getInstance();
		
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				// The dialog cannot be dismissed by the back key, so the form stays hidden until
				// the read finishes.
				progressDlg.setCancelable(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				netInfo = new JNI.NetInfo(); 
				return connectManager.getNetInfo(camera.sn, netInfo);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setDataToScreen(netInfo);
				} else {
					Toast.makeText(context, R.string.setting_getting_fail,
							Toast.LENGTH_SHORT).show();
					// A failed read closes the screen instead of showing an empty form.
					finish();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
			
		}.execute();
	}

	private void setDataToScreen(JNI.NetInfo netInfo) {
		int ipType = netInfo.getIpType();
		// Code 0 shows the stored addresses as editable. Code 1 fills the fields with the "auto"
		// text and disables them. Any other code leaves the fields and isAutoIp as they were.
		if (ipType == 0) {
			isAutoIp = false;
			etIpType.setText(R.string.setting_network_lan_ip_address_static);
			etIpAddress.setText(netInfo.getIp());
			etSubnetMask.setText(netInfo.getNetmask());
			etGateway.setText(netInfo.getGateway());
			etIpAddress.setEnabled(true);
			etSubnetMask.setEnabled(true);
			etGateway.setEnabled(true);
		} else if (1 == ipType) {
			isAutoIp = true;
			etIpType.setText(R.string.setting_network_lan_ip_address_auto);
			etIpAddress.setText(R.string.auto);
			etSubnetMask.setText(R.string.auto);
			etGateway.setText(R.string.auto);
			etIpAddress.setEnabled(false);
			etSubnetMask.setEnabled(false);
			etGateway.setEnabled(false);
		}
		int dnsType = netInfo.getDnsType();
		// The DNS code is decoded the same way. The secondary server goes into the alternative
		// field.
		if (dnsType == 0) {
			isAutoDns = false;
			etDnsType.setText(R.string.setting_network_lan_dns_static);
			etMainDns.setText(netInfo.getMainDns());
			etAlternativeDns.setText(netInfo.getSecondDns());
			etMainDns.setEnabled(true);
			etAlternativeDns.setEnabled(true);
		} else if (1 == dnsType) {
			isAutoDns = true;
			etDnsType.setText(R.string.setting_network_lan_dns_auto);
			etMainDns.setText(R.string.auto);
			etAlternativeDns.setText(R.string.auto);
			etMainDns.setEnabled(false);
			etAlternativeDns.setEnabled(false);
		}

		// The numeric port is turned into text by string concatenation.
		etHttpPort.setText(netInfo.getPort() + "");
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
		// Only the down event opens a picker. Returning true stops the EditText's own touch
		// handling for that event, so it acts as a selector.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == etIpType || v == layoutIpType) {
				onClickIpType();
				return true;
			} else if (v == etDnsType || v == layoutDnsType) {
				onClickDnsType();
				return true;
			}
		}
		return false;
	}

	/**
	 * In auto modes the fields hold the "auto" text, but checkInputData skips them and they are
	 * never sent.
	 */
	private void onClickOk() {
		ipAddress = etIpAddress.getText().toString().trim();
		subnetMask = etSubnetMask.getText().toString().trim();
		gateway = etGateway.getText().toString().trim();
		mainDns = etMainDns.getText().toString().trim();
		alternativeDns = etAlternativeDns.getText().toString().trim();
		port = etHttpPort.getText().toString().trim();
		if (!checkInputData()) {
			Toast.makeText(this, R.string.error_input, Toast.LENGTH_SHORT)
					.show();
		} else {
			JNI.NetInfo userSetting = new JNI.NetInfo();
			// Auto modes send empty strings instead of addresses, with type 1. Static modes send
			// the typed values with type 0.
			if (isAutoIp) {
				userSetting.setIpType(1);
				userSetting.setIp("");
				userSetting.setNetmask("");
				userSetting.setGateway("");
			} else {
				userSetting.setIpType(0);
				userSetting.setIp(ipAddress);
				userSetting.setNetmask(subnetMask);
				userSetting.setGateway(gateway);
			}
			if (isAutoDns) {
				userSetting.setDnsType(1);
				userSetting.setMainDns("");
				userSetting.setSecondDns("");
			} else {
				userSetting.setDnsType(0);
				userSetting.setMainDns(mainDns);
				userSetting.setSecondDns(alternativeDns);
			}
			// Parsed only after checkInputData has allowed 2 to 5 digits.
			userSetting.setPort(Integer.parseInt(port));

			new AsyncTask<JNI.NetInfo, Void, Boolean>() {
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
				protected Boolean doInBackground(JNI.NetInfo... params) {
					return connectManager.setNetInfo(camera.sn,
							params[0]);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						Toast.makeText(context, R.string.setting_setting_ok,
								Toast.LENGTH_SHORT).show();
						// A successful save closes the screen. A failed one leaves it open so the
						// input can be changed and sent again.
						finish();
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
		Log.d(TAG, "onClickReset");
		// Restores both modes, the addresses and the port from the last read, undoing any
		// pick-list changes.
		setDataToScreen(netInfo);
	}

	private void onClickIpType() {
		final String[] items = {
				getString(R.string.setting_network_lan_ip_address_static),
				getString(R.string.setting_network_lan_ip_address_auto) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_network_lan_ip_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the items order: 0 is static and 1 is automatic.
				if (which == 0) {
					setStaticIpStyle();
				} else if (1 == which) {
					setDhcpIpStyle();
				}
			}
		});

		builder.show();
	}

	private void onClickDnsType() {
		final String[] items = {
				getString(R.string.setting_network_lan_dns_static),
				getString(R.string.setting_network_lan_dns_auto) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_network_lan_dns_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the items order: 0 is static DNS and 1 is automatic.
				if (which == 0) {
					setStaticDnsStyle();
				} else if (1 == which) {
					setAutoDnsStyle();
				}
			}
		});

		builder.show();
	}

	private void setDhcpIpStyle() {
		isAutoIp = true;
		etIpType.setText(R.string.setting_network_lan_ip_address_auto);
		etIpAddress.setText(R.string.auto);
		etSubnetMask.setText(R.string.auto);
		etGateway.setText(R.string.auto);
		etIpAddress.setEnabled(false);
		etSubnetMask.setEnabled(false);
		etGateway.setEnabled(false);
	}

	/**
	 * Switching to static clears all three fields, so each must be typed again before OK will pass
	 * validation.
	 */
	private void setStaticIpStyle() {
		isAutoIp = false;
		etIpType.setText(R.string.setting_network_lan_ip_address_static);
		etIpAddress.setText("");
		etSubnetMask.setText("");
		etGateway.setText("");
		etIpAddress.setEnabled(true);
		etSubnetMask.setEnabled(true);
		etGateway.setEnabled(true);
	}

	private void setAutoDnsStyle() {
		isAutoDns = true;
		etDnsType.setText(R.string.setting_network_lan_dns_auto);
		etMainDns.setText(R.string.auto);
		etAlternativeDns.setText(R.string.auto);
		etMainDns.setEnabled(false);
		etAlternativeDns.setEnabled(false);
	}

	/**
	 * Switching to static DNS clears both fields. Only the main server must then be filled in.
	 */
	private void setStaticDnsStyle() {
		isAutoDns = false;
		etDnsType.setText(R.string.setting_network_lan_dns_static);
		etMainDns.setText("");
		etAlternativeDns.setText("");
		etMainDns.setEnabled(true);
		etAlternativeDns.setEnabled(true);
	}

	/**
	 * Every check runs because &= does not short-circuit, and any failure makes the result false.
	 * Address fields are checked only in static mode, and the alternative DNS only when it is not
	 * empty.
	 */
	private boolean checkInputData() {
		boolean result = true;
		if (!isAutoIp) {
			result &= isIpAddress(ipAddress);
			result &= isIpAddress(subnetMask);
			result &= isIpAddress(gateway);
		}
		if (!isAutoDns) {
			result &= isIpAddress(mainDns);
			if (!TextUtils.isEmpty(alternativeDns)) {
				result &= isIpAddress(alternativeDns);
			}
		}

		// port 80 or 1024..32767
		if (port.length() <= 5 && port.length() > 1
				&& TextUtils.isDigitsOnly(port)) {
			// The length test allows only 2 to 5 digits, so a one-digit port fails before parsing.
			// For example, "80" and "8080" pass, while "443" (below 1024) and "40000" (above
			// 32767) fail.
			int number = Integer.parseInt(port);
			if (number != 80) {
				if (number > 32767 || number < 1024) {
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	private boolean isIpAddress(String ipAddress) {
		String regex = "^((25[0-5]|2[0-4]\\d|(1\\d|[1-9])?\\d)\\.){3}(25[0-5]|2[0-4]\\d|(1\\d|[1-9])?\\d)$";
		return Pattern.matches(regex, ipAddress);
	}

}
