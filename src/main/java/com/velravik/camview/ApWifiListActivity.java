/*
 * Scans for nearby Wi-Fi networks in the background, lists them, and on a tap either opens
 * ApDeviceListActivity at once or first joins the chosen network as an open hotspot. The scan task
 * also captures the current connection info and DHCP info. These are stored in App under
 * "wifiInfo" and "dhcpInfo" before the device list opens. A join registers WifiStateReceiver and
 * arms a 15-second Timer, and these and onDestroy all read isConnected, which is false only while
 * a join is pending. The receiver and the timeout both run on the main thread, and each acts only
 * while the flag is false, so only one of them closes the attempt.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.util.WiFiUtil;
import com.lorrevio.IPCameraHA.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WIFI网络列表
 *
 */
public class ApWifiListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private final String TAG=ApWifiListActivity.class.getSimpleName();
	private Context context;
	private Button btBack;
	private ListView lvWifiList;
	private WifiAdapter adapter;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private DhcpInfo dhcpInfo;
	/**
	 * Replaced as a whole when the scan finishes; WifiAdapter reads this field directly and
	 * onItemClick indexes it by list position.
	 */
	private List<ScanResult> list=new ArrayList<ScanResult>();
	private WiFiUtil wifiUtil;
	private ProgressDialog progressDlg;
	private WifiStateReceiver wifiStateReceiver;
	/**
	 * Starts true so that onDestroy leaves the receiver and timer alone when no join was started;
	 * it is set false only after connectAp returns true.
	 */
	private boolean isConnected=true;//判断是否已连接  true该判断结果为连接上了
	private Timer timer;
	private TimerTask timerTask;
	private App app;
	/**
	 * The hotspot picked in onItemClick; WifiStateReceiver compares the connected SSID against it.
	 */
	private ScanResult apWifi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context=this;//上下文对象
		app=App.getInstance();//单例模式
		wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiUtil=new WiFiUtil(wifiManager);//设置wifi
		setContentView(R.layout.ap_mode_layout);
		// Views must be found before setListener and initView use them; initView also starts the
		// scan.
		findView();
		setListener();
		initView();
		super.onCreate(savedInstanceState);
	}
	private void findView(){
		btBack=(Button)findViewById(R.id.bt_ap_mode_wifi_list);
		lvWifiList=(ListView)findViewById(R.id.lv_ap_mode_wifi_list);
	}
	private void setListener(){
		btBack.setOnClickListener(this);
		lvWifiList.setOnItemClickListener(this);
	}
	private void initView(){
		adapter=new WifiAdapter();
		lvWifiList.setAdapter(adapter);

		// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
		// dismisses it.
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDlg;
			private List<ScanResult> found;
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(false);// 不响应back键
				progressDlg.setCanceledOnTouchOutside(false);// 不响应其它键
				progressDlg.setMessage(getString(R.string.ap_mode_search_wifi));
				progressDlg.show();
				super.onPreExecute();
			};

			@Override
			protected Void doInBackground(Void... params) {
				// The scan is handed to the list field on the UI thread, just before
				// notifyDataSetChanged, so a layout pass never sees it change unannounced.
				found=wifiUtil.searchWifi();	
				// Taken once, at scan time, and not refreshed afterwards; onItemClick compares
				// against this SSID and passes these objects on.
				wifiInfo=wifiManager.getConnectionInfo();			    
				dhcpInfo=wifiManager.getDhcpInfo();
				return null;
			}

			protected void onPostExecute(Void result) {
				list=found;
				// An empty result shows a toast, but the adapter is still notified, so the list
				// redraws empty.
				if (list.size() == 0)
					Toast.makeText(context, R.string.ap_mode_search_fail,
							Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if(v==btBack){
			this.finish();
		}
	}
	/**
	 * 点击其中一个wifi
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Item ids equal positions, so the tapped position indexes the same list the adapter
		// draws.
		apWifi=list.get(position);//连接wifi的热点
		//如果选中的是当前已连接的wifi，直接进入设备列表
		if(apWifi.SSID.equals(wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1"))){
			app.setData("wifiInfo", wifiInfo);
			app.setData("dhcpInfo", dhcpInfo);
			Intent intent=new Intent(context,ApDeviceListActivity.class);
			startActivity(intent);
		}else{
			// Registered before connectAp so that a state change arriving while the call runs is
			// not missed.
			IntentFilter filter =new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			wifiStateReceiver=new WifiStateReceiver();
			registerReceiver(wifiStateReceiver,filter);

			progressDlg = new ProgressDialog(context);
			progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(false);// 不响应back键
			progressDlg.setCanceledOnTouchOutside(false);// 不响应其它键
			progressDlg.setMessage(getString(R.string.ap_mode_connect_wifi));
			progressDlg.show();
			//连接AP，这里使用WIFICIPHER_NOPASS
			boolean flag=  wifiUtil.connectAp(apWifi.SSID,"",WiFiUtil.WifiCipherType.WIFICIPHER_NOPASS);
			if(!flag){
				// isConnected is still true on this path, so the receiver has to be removed here;
				// onDestroy will not do it.
				unregisterReceiver(wifiStateReceiver);
				Toast.makeText(context, R.string.ap_mode_connect_fail, Toast.LENGTH_SHORT).show();
				progressDlg.dismiss();
			}else{
				// From here on, the receiver, the timeout and onDestroy treat the join as pending.
				isConnected=false;
				timerTask=new TimerTask(){

					@Override
					public void run() {
						// A TimerTask runs on the Timer's own thread; posting to the UI thread
						// lets it touch the dialog and read isConnected on the same thread as the
						// receiver.
						ApWifiListActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// If the receiver already handled the connection, isConnected is
								// true and the timeout does nothing.
								if(!isConnected){
									isConnected=true;
									timer.cancel();
									unregisterReceiver(wifiStateReceiver);
									Toast.makeText(context, R.string.ap_mode_connect_fail, Toast.LENGTH_SHORT).show();
									progressDlg.dismiss();
								}
							}

						});	
					}

				};
				
				timer=new Timer();
				// One-shot delay of 15 * 1000 = 15000 ms; a new Timer is made for each join
				// attempt.
				timer.schedule(timerTask, 15*1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A pending connection attempt's receiver and timeout end with the screen.
		if(!isConnected){
			unregisterReceiver(wifiStateReceiver);
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Holds no data of its own: it reads the outer list on each call, so replacing list and then
	 * calling notifyDataSetChanged is what refreshes the rows.
	 */
	class WifiAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WifiAdapter() {
			inflater = LayoutInflater.from(ApWifiListActivity.this.context);
		}

		@Override
		public int getCount() {
			return ApWifiListActivity.this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return ApWifiListActivity.this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when no old one is offered, and its
			// looked-up views travel with it as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wifilist_item, null);
				holder = new ViewHolder();//new 一个ViewHolder对象
				holder.tvName = (TextView) convertView.findViewById(R.id.wifi_tv);
				holder.iv  = (ImageView) convertView.findViewById(R.id.wifiimag);
				holder.iv1 = (ImageView) convertView.findViewById(R.id.wifisl);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ScanResult wifi = ApWifiListActivity.this.list.get(position);	
		
			// Networks with an empty SSID show a placeholder name instead of a blank row.
			if (!TextUtils.isEmpty(wifi.SSID)) {
				holder.tvName.setText(wifi.SSID);
			} else {
				holder.tvName.setText(R.string.noname);
			}
			int signalLevel;
			// With 4 levels the result runs from 0 to 3, weakest to strongest; the switch maps 0,
			// 1 and 2 to their icons and the default takes 3.
			signalLevel = WifiManager.calculateSignalLevel(wifi.level, 4);//WIFI信号强度
			switch(signalLevel){
			case 0:
				holder.iv.setBackgroundResource(R.drawable.wifi0);
				break;
			case 1:
				holder.iv.setBackgroundResource(R.drawable.wifi01);
				break;
			case 2:
				holder.iv.setBackgroundResource(R.drawable.wifi02);
				break;		
			default:
				holder.iv.setBackgroundResource(R.drawable.wifi03);
				break;
			}		
			return convertView;
		}
	}

	private class ViewHolder {
		private TextView tvName;
		private ImageView iv;
		private ImageView iv1;
	}
	/**
	 * WIFI状态监听广播
	 */
	public class WifiStateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b=intent.getExtras();
			b.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
			b.getInt(WifiManager.EXTRA_WIFI_STATE);
			// Wi-Fi state broadcasts are also received, but only network state changes lead to any
			// action.
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {  
	            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);  
	            if (null != parcelableExtra) {
	            	// The live connection is read on every network-state broadcast for the SSID
	            	// check. wifiInfo and dhcpInfo keep the network the phone was on, which
	            	// ApSettingActivity offers the camera and rejoins.
	            	WifiInfo now=wifiManager.getConnectionInfo();
	    			System.out.println(">>>wifiInfo="+now.toString());
	    			System.out.println(">>>dhcpInfo="+dhcpInfo.toString());
	    			// Without an SSID the connection cannot be matched to the hotspot, so the
	    			// broadcast is ignored.
	    			if(!TextUtils.isEmpty(now.getSSID())){
		                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;  
		                NetworkInfo.State state = networkInfo.getState();  
		                switch (state) {
		    			case CONNECTED:
		    				Log.d(TAG, "CONNECTED");
		    				// Only the chosen hotspot counts; the sticky broadcast at registering
		    				// tells of the network the phone is still on.
		    				if(!isConnected && apWifi.SSID.equals(now.getSSID().replaceAll("^\"(.*)\"$", "$1"))){
		    					isConnected=true;
		    					// The receiver is removed and the timer cancelled in this branch
		    					// because isConnected is now true, so neither the timeout nor
		    					// onDestroy will do it.
		    					unregisterReceiver(wifiStateReceiver);
		    					Toast.makeText(context, R.string.ap_mode_connect_success, Toast.LENGTH_SHORT).show();
		    					progressDlg.dismiss();
		    					timer.cancel();
		    					timerTask.cancel();
		    					app.setData("wifiInfo", wifiInfo);
		    					app.setData("dhcpInfo", dhcpInfo);
		    					Intent intent2=new Intent(context,ApDeviceListActivity.class);
		    					startActivity(intent2);
		    				}
		    				break;
		    			case CONNECTING:
		    				Log.d(TAG, "CONNECTING");
		    				break;
		    			case DISCONNECTED:
		    				Log.d(TAG, "DISCONNECTED");
		    				break;
		    			case DISCONNECTING:
		    				Log.d(TAG, "DISCONNECTING");
		    				break;
		    			case SUSPENDED:
		    				Log.d(TAG, "SUSPENDED");
		    				break;
		    			case UNKNOWN:
		    				Log.d(TAG, "UNKNOWN");
		    				break;
		    			default:
		    				break;
		    			}
	    			}
	            }  
	        }  
		}
	}
}
