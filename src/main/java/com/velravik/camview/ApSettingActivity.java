/*
 * Sends Wi-Fi client settings (SSID, key, encryption code, DHCP or static addresses) to a camera
 * over JNI, then rejoins the phone to the network it was on before. onCreate takes the phone's
 * connection details, preferring values cached in App over live WifiManager values, and initView
 * fills the form from them. The encryption and isDHCP fields are shared state: the dialogs and
 * initView write them and onOk reads them. onOk checks static addresses, then a background task
 * calls setApWifi, then setInitInfo, then setOriginalWifi. On success a dialog forces the app
 * offline.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.PatternMatchUtil;
import com.velravik.camview.util.WiFiUtil;
import com.lorrevio.IPCameraHA.R;

import java.util.List;

import spider.szc.JNI;

public class ApSettingActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	
	private App app;
	/**
	 * Snapshot of the phone's network, used to fill the form and later to rejoin that network in
	 * setOriginalWifi.
	 */
	private DhcpInfo dhcpInfo;
	private WifiInfo wifiInfo;
	/**
	 * Scan results from the last finished scan, searched by initView for the current SSID.
	 */
	private List<ScanResult> wifiList;
	
	private CameraRec camera;
	
	/**
	 * When true the address fields hold the "auto" text and onOk skips checking them.
	 */
	private boolean isDHCP = true;
	/**
	 * Encryption code 1 to 6, where code n labels items[n - 1]; it stays 0 until a scan match or a
	 * dialog choice sets it, and onOk sends it as enctype.
	 */
	private int encryption;
	/**
	 * Encryption labels in code order, filled in onCreate and indexed by code minus one in
	 * setEncryption.
	 */
	private String[] items = null;
	
	private WiFiUtil wifiUtil;
	private WifiManager wifiManager;
	
	//widget
	private EditText et_ap_mode_setting_ssid;
	private EditText et_ap_mode_setting_encryption;
	private EditText et_ap_mode_setting_password;
	private EditText et_ap_mode_setting_ip_type;
	private EditText et_ap_mode_setting_ip;
	private EditText et_ap_mode_setting_mask;
	private EditText et_ap_mode_setting_gateway;
	private EditText et_ap_mode_setting_dns1;
	private EditText et_ap_mode_setting_dns2;
	private Button bt_ap_mode_setting_back;
	private Button bt_ap_mode_setting_ok;
	private Button bt_ap_mode_setting_ssid;
	private View layout_ap_mode_setting_ip_type;
	private View layout_ap_mode_setting_encryption;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ap_setting_layout);
		camera = (CameraRec) getIntent().getSerializableExtra("camera");
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiUtil = new WiFiUtil(wifiManager);
		// startScan works in the background, so getScanResults returns results already held, which
		// may be empty or old.
		wifiManager.startScan();
		wifiList = wifiManager.getScanResults();
		context = this;
		app = App.getInstance();
		items = new String[]{
				getString(R.string.ap_mode_connect_encryption_open), 
				getString(R.string.ap_mode_connect_encryption_wep), 
				getString(R.string.ap_mode_connect_encryption_wpa_tkip),
				getString(R.string.ap_mode_connect_encryption_wpa_aes),  
				getString(R.string.ap_mode_connect_encryption_wpa2_tkip), 	
				getString(R.string.ap_mode_connect_encryption_wpa2_aes)};
		// Values cached in App win; the live connection is read only for a value that is missing.
		wifiInfo = (WifiInfo)app.getData("wifiInfo");
		dhcpInfo = (DhcpInfo)app.getData("dhcpInfo");
		if(wifiInfo == null)wifiInfo = wifiManager.getConnectionInfo();
		if(dhcpInfo == null)dhcpInfo = wifiManager.getDhcpInfo();
	
		findView();
		setListener();
		initView();
		super.onCreate(savedInstanceState);
	}

	private void findView() {
		bt_ap_mode_setting_back = (Button)findViewById(R.id.bt_ap_mode_setting_back);
		bt_ap_mode_setting_ok = (Button)findViewById(R.id.bt_ap_mode_setting_ok);
		bt_ap_mode_setting_ssid = (Button)findViewById(R.id.bt_ap_mode_setting_ssid);
		et_ap_mode_setting_ssid = (EditText)findViewById(R.id.et_ap_mode_setting_ssid);
		et_ap_mode_setting_encryption = (EditText)findViewById(R.id.et_ap_mode_setting_encryption);
		et_ap_mode_setting_password = (EditText)findViewById(R.id.et_ap_mode_setting_password);
		et_ap_mode_setting_ip_type = (EditText)findViewById(R.id.et_ap_mode_setting_ip_type);
		et_ap_mode_setting_ip = (EditText)findViewById(R.id.et_ap_mode_setting_ip);
		et_ap_mode_setting_mask = (EditText)findViewById(R.id.et_ap_mode_setting_mask);
		et_ap_mode_setting_gateway = (EditText)findViewById(R.id.et_ap_mode_setting_gateway);
		et_ap_mode_setting_dns1 = (EditText)findViewById(R.id.et_ap_mode_setting_dns1);
		et_ap_mode_setting_dns2 = (EditText)findViewById(R.id.et_ap_mode_setting_dns2);
		layout_ap_mode_setting_ip_type = findViewById(R.id.layout_ap_mode_setting_ip_type);
		layout_ap_mode_setting_encryption = findViewById(R.id.layout_ap_mode_setting_encryption);
	}

	private void setListener() {
		bt_ap_mode_setting_back.setOnClickListener(this);
		bt_ap_mode_setting_ok.setOnClickListener(this);
		bt_ap_mode_setting_ssid.setOnClickListener(this);
		layout_ap_mode_setting_ip_type.setOnClickListener(this);
		et_ap_mode_setting_ip_type.setOnClickListener(this);
		layout_ap_mode_setting_encryption.setOnClickListener(this);
		et_ap_mode_setting_encryption.setOnClickListener(this);
	}

	private void initView() {
		// A serverAddress of 0 means no DHCP server was reported, so the form starts in static
		// mode.
		if(dhcpInfo.serverAddress == 0){
			setStaticIpStyle();
		}else{
			setDhcpIpStyle();
		} 
		// If no scan result matches the current SSID, encryption stays 0 and the encryption field
		// stays blank.
		// getSSID() gives a name in quotes; scan results and the camera take it bare
		String ssid = wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
		for(ScanResult sr : wifiList){
			if(sr.SSID.equals(ssid)){
				encryption = getEnctype(sr.capabilities);
				setEncryption(encryption);
				break;
			}
		}
		et_ap_mode_setting_ssid.setText(ssid);
		et_ap_mode_setting_password.requestFocus();
	}
	
	
	/**
	 * Maps a scan capabilities string to an encryption code, case-insensitively. Order matters:
	 * "WPA2-PSK-TKIP" is a substring of "WPA2-PSK-TKIP+CCMP", and "WPA" is a substring of "WPA2",
	 * so the longer patterns come first. "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives 6,
	 * "[WPA-PSK-TKIP][ESS]" gives 3, "[WEP][ESS]" gives 2 and "[ESS]" gives 1.
	 */
	public int getEnctype(String capabilities){
		int enctype = 0;
		capabilities = capabilities.toUpperCase();
		if(capabilities.contains("WPA2-PSK-CCMP") || capabilities.contains("WPA2-PSK-TKIP+CCMP") || capabilities.contains("WPA2-PSK-CCMP+TKIP")){
			enctype = 6;
		}else if(capabilities.contains("WPA2-PSK-TKIP")){
			enctype = 5;
		}else if(capabilities.contains("WPA2")){
			enctype = 6;
		}else if(capabilities.contains("WPA-PSK-CCMP") || capabilities.contains("WPA-PSK-TKIP+CCMP") || capabilities.contains("WPA-PSK-CCMP+TKIP")){
			enctype = 4;
		}else if(capabilities.contains("WPA-PSK-TKIP")){
			enctype = 3;
		}else if(capabilities.contains("WPA")){
			enctype = 4;
		}else if(capabilities.contains("WEP")){
			enctype = 2;
		}else{
			enctype = 1;
		}
		return enctype;
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched by identity; each row and its edit text open the same dialog.
		if(v == bt_ap_mode_setting_back){
			finish();
		}else if(v == bt_ap_mode_setting_ok){
			onOk();
		}else if(v == bt_ap_mode_setting_ssid){
			getWiFi();
		}else if(v == layout_ap_mode_setting_ip_type || v == et_ap_mode_setting_ip_type){
			onShowIpTypeDialog();
		}else if(v == layout_ap_mode_setting_encryption || v == et_ap_mode_setting_encryption){
			onShowEncryptionDialog();
		}
	}

	/**
	 * In DHCP mode the address fields still hold the "auto" text, and it is sent unchecked.
	 */
	private void onOk() {
		final JNI.WifiInfo apWifi = new JNI.WifiInfo();
		apWifi.ssid = et_ap_mode_setting_ssid.getText().toString().trim();
		apWifi.key = et_ap_mode_setting_password.getText().toString().trim();
		apWifi.enctype = encryption;
		apWifi.dhcp = isDHCP;
		apWifi.ip = et_ap_mode_setting_ip.getText().toString().trim();
		apWifi.netmask = et_ap_mode_setting_mask.getText().toString().trim();
		apWifi.gateway= et_ap_mode_setting_gateway.getText().toString().trim();
		apWifi.dns1 = et_ap_mode_setting_dns1.getText().toString().trim();
		apWifi.dns2 = et_ap_mode_setting_dns2.getText().toString().trim();
		if(!isDHCP){
			// The &= chain evaluates every address, so one bad field fails the whole check. Only
			// dns2 may be left empty: ip, mask, gateway and dns1 must all pass.
			boolean ret = true;
			ret &= PatternMatchUtil.isIpAddress(apWifi.ip);
			ret &= PatternMatchUtil.isIpAddress(apWifi.netmask);
			ret &= PatternMatchUtil.isIpAddress(apWifi.gateway);
			ret &= PatternMatchUtil.isIpAddress(apWifi.dns1);
			if(!TextUtils.isEmpty(apWifi.dns2)){
				ret &= PatternMatchUtil.isIpAddress(apWifi.dns2);
			}
			
			if(!ret){
				Toast.makeText(context, R.string.error_input, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// The progress dialog can't be cancelled, which blocks further taps until onPostExecute
		// dismisses it.
		new AsyncTask<Void, Void, Integer>(){
			private ProgressDialog progressDlg; 
			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				
				// The calls are chained. setInitInfo runs only if setApWifi returns 0, and the
				// phone rejoins its old network only if both return 0. Otherwise the first
				// non-zero code is returned.
				int ret = JNI.setApWifi(camera.conn, apWifi);
				if(ret == 0){
					ret = JNI.setInitInfo(camera.conn, 0);
					if(ret == 0){
						setOriginalWifi();
					}
				}
				return ret;
			}
			@Override
			protected void onPostExecute(Integer result) {
				progressDlg.dismiss();
				// 0 means both camera calls succeeded; any other value shows the failure toast.
				if(result == 0){
					showReLoginDialog();
				}else{
					Toast.makeText(context, R.string.ap_mode_setting_fail, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * The dialog can't be cancelled, so the user can only leave it with OK, which calls
	 * forcedOffline.
	 */
	private void showReLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.ap_mode_setting_success);
		builder.setCancelable(false);
		builder.setInverseBackgroundForced(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.getInstance().forcedOffline();
			}
		});
		builder.show();
	}

	/**
	 * The list shown comes from the last finished scan. The scan started here only refreshes the
	 * results for the next tap.
	 */
	private void getWiFi(){
		wifiList = wifiManager.getScanResults();
		wifiManager.startScan();
		onShowSsidDialog(wifiList);
	}
	
	/**
	 * The local items array shadows the encryption labels. Its index matches wifiList, so a tap on
	 * entry n reads the capabilities of ScanResult n.
	 */
	private void onShowSsidDialog(final List<ScanResult> wifiList) {
		if(wifiList == null || wifiList.size() == 0){
			Toast.makeText(context, R.string.ap_mode_connect_not_detected_wifi, Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] items = new String[wifiList.size()];
		for(int i = 0; i < items.length; i++){
			items[i] = wifiList.get(i).SSID;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ap_mode_connect_list);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_ap_mode_setting_ssid.setText(items[which]);
				encryption = getEnctype(wifiList.get(which).capabilities);
				setEncryption(encryption);
			}
		});
		builder.show();
	}

	/**
	 * Index 0 is static and index 1 is DHCP, the same order as the items array.
	 */
	private void onShowIpTypeDialog(){
		final String[] items = new String[]{getString(R.string.setting_network_lan_ip_address_static), getString(R.string.setting_network_lan_ip_address_auto)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_network_lan_ip_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					setStaticIpStyle();
				}else if(1 == which){
					setDhcpIpStyle();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * In DHCP mode the camera gets its addresses from the network, so the fields show "auto" and
	 * can't be edited.
	 */
	private void setDhcpIpStyle() {
		isDHCP = true;
		et_ap_mode_setting_ip_type.setText(R.string.setting_network_lan_ip_address_auto);
		et_ap_mode_setting_ip.setText(R.string.auto);
		et_ap_mode_setting_mask.setText(R.string.auto);
		et_ap_mode_setting_gateway.setText(R.string.auto);
		et_ap_mode_setting_dns1.setText(R.string.auto);
		et_ap_mode_setting_dns2.setText(R.string.auto);
		et_ap_mode_setting_ip.setEnabled(false);
		et_ap_mode_setting_mask.setEnabled(false);
		et_ap_mode_setting_gateway.setEnabled(false);
		et_ap_mode_setting_dns1.setEnabled(false);
		et_ap_mode_setting_dns2.setEnabled(false);
	}
	
	/**
	 * Switches the form to static addressing and makes the address fields editable.
	 */
	private void setStaticIpStyle() {
		isDHCP = false;
		et_ap_mode_setting_ip_type.setText(R.string.setting_network_lan_ip_address_static);
		// The phone's current addresses are filled in only when the SSID field names the network
		// the phone is on, quotes stripped. For any other SSID the fields are cleared for the user
		// to fill in.
		if(et_ap_mode_setting_ssid.getText().toString().trim().equals(wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1"))){
			et_ap_mode_setting_ip.setText(WiFiUtil.IntToString(dhcpInfo.ipAddress));
			et_ap_mode_setting_mask.setText(WiFiUtil.IntToString(dhcpInfo.netmask));
			et_ap_mode_setting_gateway.setText(WiFiUtil.IntToString(dhcpInfo.gateway));
			et_ap_mode_setting_dns1.setText(WiFiUtil.IntToString(dhcpInfo.dns1));
			et_ap_mode_setting_dns2.setText(WiFiUtil.IntToString(dhcpInfo.dns2));
		}else{
			et_ap_mode_setting_ip.setText("");
			et_ap_mode_setting_mask.setText("");
			et_ap_mode_setting_gateway.setText("");
			et_ap_mode_setting_dns1.setText("");
			et_ap_mode_setting_dns2.setText("");
		}
		et_ap_mode_setting_ip.setEnabled(true);
		et_ap_mode_setting_mask.setEnabled(true);
		et_ap_mode_setting_gateway.setEnabled(true);
		et_ap_mode_setting_dns1.setEnabled(true);
		et_ap_mode_setting_dns2.setEnabled(true);
	}

	private void onShowEncryptionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ap_mode_connect_encryption);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A dialog row 0 to 5 becomes code 1 to 6, the same numbering getEnctype uses.
				encryption = which + 1;
				setEncryption(encryption);
			}
		});
		builder.show();
	}
	
	/**
	 * Code 1 is the open network: the password is cleared and disabled, so onOk sends an empty
	 * key.
	 */
	private void setEncryption(int encryption) {
		et_ap_mode_setting_encryption.setText(items[encryption - 1]);
		if(encryption == 1){
			et_ap_mode_setting_password.setText("");
			et_ap_mode_setting_password.setHint(R.string.ap_mode_connect_password_empty);
			et_ap_mode_setting_password.setEnabled(false);
		}else{
			et_ap_mode_setting_password.setHint(R.string.ap_mode_connect_password_hint);
			et_ap_mode_setting_password.setEnabled(true);
		}
	}

	/**
	 * Rejoins the phone's earlier network. If that network uses DHCP, it passes an empty address
	 * and a netmask of 0; if not, it passes the phone's old static address and netmask.
	 */
	private void setOriginalWifi() {
		if(dhcpInfo.serverAddress != 0){
			wifiUtil.connectHistorySSID(wifiInfo.getSSID(), "", 0);
		}else{
			String ip = WiFiUtil.IntToString(dhcpInfo.ipAddress);
			// avoid reusing the address just assigned to the camera
			if(et_ap_mode_setting_ip.getText().toString().trim().equals(ip)){
				String[] nets = ip.split("\\.");
				int lastip = Integer.parseInt(nets[3]);
				if(lastip == 254){
					lastip--;
				}else{
					lastip++;
				}
				ip = nets[0] + "." + nets[1] + "." + nets[2] + "." + lastip;
			}
			wifiUtil.connectHistorySSID(wifiInfo.getSSID(), ip, dhcpInfo.netmask);
		}
	}

}
