/*
 * Shows a splash layout and probes connectivity in the background. After a fixed three-second
 * pause it opens LoginActivity and passes along whether the device was judged to be online.
 * checkNet runs first on the UI thread and may start one Task thread per host. Each Task calls
 * ping and, on success, sets the shared volatile isInternet flag. The delay thread reads that flag
 * once its sleep ends, so a probe still running at that moment no longer affects what
 * LoginActivity receives.
 */
package com.velravik.camview;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;

import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WelcomeActivity extends BaseActivity {
	private final String TAG = WelcomeActivity.class.getSimpleName();
	/**
	 * Volatile because several Task threads write it and the delayed launcher thread reads it; it
	 * only ever changes from false to true.
	 */
	private volatile boolean isInternet = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wellogo);
		checkNet();
		Thread thread = new Thread() {
			public void run() {
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// When no probe has succeeded within the three seconds, XmlRequstTool.SERVICE3 is
				// set to the loopback address before login starts.
				if (!isInternet) {
					XmlRequstTool.SERVICE3 = "127.0.0.1";
				}
				ToolUtil.initso();//初始化so库
				Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
				intent.putExtra("isInternet", isInternet);
				startActivity(intent);
				finish();
			}
		};
		thread.start();
	}
	/**
	 * 检查网络
	 */
	private void checkNet() {
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con != null) {
			NetworkInfo info = con.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// A mobile data connection is taken as online without probing. Any other connected
				// type is checked by pinging the hosts below in parallel.
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					// 当前使用2G/3G/4G网络
					// 默认认为已经联网
					isInternet = true;
				} else {
					String[] address = new String[] {"114.114.114.114",
				"114.114.115.115","208.67.222.222","208.67.220.220",
				"8.8.4.4","8.8.8.8","baidu.com","taobao.com","qq.com","163.com",
				"sina.com","12306.cn","360.cn","cctv.com","dnspod.cn","dnsv5.com","edu.cn",
				"google.com","amazon.com","yahoo.com","youtube.com","facebook.com","microsoft.com",
				"apple.com","samsung.com","android.com","bbc.com"};
					// Starts one thread per entry, all at once. A single success is enough, and a
					// later failure never clears the flag.
					for (String  addr: address) {
						new Task(addr).start();
					}
				}
			}
		}
	}
	class Task extends Thread {
		private String address;

		public Task(String address) {
			super();
			this.address = address;
		}

		@Override
		public void run() {
			boolean ret = ping(address, 1, 2000);
			if (ret) {
				isInternet = true;
			}
		}
	}

	/**
	 * 验证ip
	 */
	private boolean ping(final String address,final int count,final long delay) {
		BufferedReader bufferedReader = null;
		String result;
		boolean ret;
		// Captured so the watchdog below can interrupt this calling thread, which is the one
		// blocked in waitFor.
		final Thread mainThread = Thread.currentThread();
		// 超时后中断等待ping结果的线程
		Thread subThread = new Thread() {
			public void run() {
				try {
					// With delay 2000 the watchdog fires after 2300 ms. The interrupt makes
					// waitFor throw InterruptedException, the catch turns that into false, and the
					// finally block destroys the process.
					sleep(delay + 300);
					mainThread.interrupt();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		Process process = null;
		try {
			// "-c count" limits how many echo requests are sent, so with count 1 a single request
			// goes out.
			String command = "ping -i 0 -c " + count + " " + address;
			process = Runtime.getRuntime().exec(command);

			subThread.start();
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				while ((result = bufferedReader.readLine()) != null) {
					// A zero exit code alone is not taken as success: any output line containing
					// "100%" is read as every packet lost, and returns false.
					if (result.contains("100%")) {
						return false;
					}
				}
			} else {
				return false;
			}
			ret = true;
		} catch (Exception e) {
			ret = false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// also when the wait was cut off: ends the ping and closes its streams
			if (process != null) {
				process.destroy();
			}
		}
		return ret;
	}
}
