package com.velravik.camview.util;

import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: scans for networks, joins a camera's open hotspot and rejoins a saved network.
 */
public class WiFiUtil {
	private static final String TAG = WiFiUtil.class.getSimpleName();

	/** how long searchWifi waits for the first scan results */
	private static final int SCAN_WAIT_MS = 5000;
	private static final int SCAN_POLL_MS = 500;

	/** A camera's hotspot is open: it is joined without a password. */
	public enum WifiCipherType {
		WIFICIPHER_NOPASS
	}

	private WifiManager wifiManager;

	public WiFiUtil(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/**
	 * Turns Wi-Fi on when it is off, starts a scan and waits up to 5 s for results. Blocks: call it
	 * off the UI thread.
	 *
	 * @return the networks seen, never null
	 */
	public List<ScanResult> searchWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();
		for (int waited = 0; (results == null || results.isEmpty()) && waited < SCAN_WAIT_MS; waited += SCAN_POLL_MS) {
			try {
				Thread.sleep(SCAN_POLL_MS);
			} catch (InterruptedException e) {
				break;
			}
			results = wifiManager.getScanResults();
		}
		return results == null ? new ArrayList<ScanResult>() : results;
	}

	/**
	 * Saves the network (replacing an earlier entry of the same SSID) and asks the phone to join it.
	 * The join itself is reported later by the NETWORK_STATE_CHANGED broadcast.
	 *
	 * @param ssid     the SSID as a scan shows it (without quotes)
	 * @param password not used by an open network
	 * @return true when the network was saved and enabled
	 */
	public boolean connectAp(String ssid, String password, WifiCipherType type) {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiConfiguration old = findConfigured(ssid);
		if (old != null) {
			wifiManager.removeNetwork(old.networkId);
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quote(ssid);
		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = wifiManager.addNetwork(config);
		if (netId == WifiConfiguration.INVALID_NETWORK_ID) {
			Log.d(TAG, "addNetwork failed: " + ssid);
			return false;
		}
		return wifiManager.enableNetwork(netId, true);
	}

	/**
	 * Rejoins a network the phone has saved.
	 *
	 * @param ssid    with or without quotes (WifiInfo.getSSID gives it quoted)
	 * @param ip      empty: the address comes by DHCP; else the phone's static address
	 * @param netmask of the static address, as DhcpInfo holds it
	 * @return false when no saved network has this SSID or the phone refused it
	 */
	public boolean connectHistorySSID(String ssid, String ip, int netmask) {
		WifiConfiguration config = findConfigured(ssid);
		if (config == null) {
			Log.d(TAG, "not saved: " + ssid);
			return false;
		}
		if (TextUtils.isEmpty(ip)) {
			config.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
		} else {
			try {
				config.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
				config.setStaticIpConfiguration(new StaticIpConfiguration.Builder()
						.setIpAddress(new LinkAddress(InetAddress.getByName(ip), Integer.bitCount(netmask)))
						.build());
			} catch (Exception e) {
				Log.d(TAG, "static address " + ip + ": " + e);
				return false;
			}
		}
		wifiManager.updateNetwork(config);
		boolean ret = wifiManager.enableNetwork(config.networkId, true);
		wifiManager.reconnect();
		return ret;
	}

	/**
	 * @param ip an IPv4 address as WifiInfo and DhcpInfo hold it (first byte lowest)
	 * @return the dotted form, e.g. "192.168.1.10"
	 */
	public static String IntToString(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	private WifiConfiguration findConfigured(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		String quoted = quote(ssid);
		for (WifiConfiguration config : configs) {
			if (quoted.equals(config.SSID)) {
				return config;
			}
		}
		return null;
	}

	private static String quote(String ssid) {
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid;
		}
		return "\"" + ssid + "\"";
	}
}
