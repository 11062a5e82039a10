/*
 * Lists the Wi-Fi access points a camera can see and lets the user join one. On start, loadingData
 * reads the camera's current Wi-Fi setting and its access-point list through ConnectManager on a
 * background task. It then fills the shared list and refreshes WifiAdapter, which draws each entry
 * with a signal icon and puts a checkmark on the entry whose name matches nowConfig. Tapping an
 * entry opens a password dialog, and confirming calls settingWifi, which sends the new setting
 * and, on success, makes it the current one so the checkmark moves.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.lorrevio.IPCameraHA.R;

import java.util.ArrayList;
import java.util.List;

import spider.szc.ConnectManager;
import spider.szc.JNI;

public class SettingWifiActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Context context;

	private Button btBack;
	private ListView listView;

	private WifiAdapter adapter;
	/**
	 * Backs the adapter. It is changed only on the UI thread, in loadingData's onPostExecute,
	 * before notifyDataSetChanged is called.
	 */
	private List<JNI.WifiAp> list = new ArrayList<JNI.WifiAp>();

	private CameraRec camera;
	private ConnectManager manager;

	/**
	 * nowConfig is the setting the camera reported or last accepted, and getView compares names
	 * against it. setConfig holds the setting being sent until the camera answers.
	 */
	private JNI.WifiCfg nowConfig;
	private JNI.WifiCfg setConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi_layout);

		context = this;
		manager = ConnectManager.getInstance();
		// The camera's sn from this extra identifies the device in every ConnectManager call here.
		camera = (CameraRec) getIntent().getSerializableExtra("camrec");

		listView = (ListView) findViewById(R.id.lv_setting_wifi);
		btBack = (Button) findViewById(R.id.bt_setting_wifi_back);

		btBack.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		adapter = new WifiAdapter();
		listView.setAdapter(adapter);

		loadingData();
	}

	private void loadingData() {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;
			private JNI.WifiAp[] wifiList;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				nowConfig = new JNI.WifiCfg();
				// getCurrentWifi fills nowConfig in place. A null access-point array makes the
				// task report false whatever this call returned.
				boolean ret = manager.getCurrentWifi(camera.sn, nowConfig);
				wifiList = manager.getWifiAp(camera.sn);
				if (wifiList == null) {
					ret = false;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (wifiList != null) {
					// The list is replaced on the UI thread, and only when an array arrived. On
					// null, the previous entries stay.
					list.clear();
					for (JNI.WifiAp ap : wifiList) {
						list.add(ap);
					}
				}
				adapter.notifyDataSetChanged();
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v == btBack)
			finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The position indexes the same list the adapter shows, so it maps straight to the tapped
		// access point.
		final JNI.WifiAp wifi = list.get(position);
		View dialogView = getLayoutInflater().inflate(
				R.layout.setting_wifi_dialog, null);
		final EditText etSsid = (EditText) dialogView
				.findViewById(R.id.et_setting_wifi_dialog_ssid);
		final EditText etPassword = (EditText) dialogView
				.findViewById(R.id.et_setting_wifi_dialog_password);

		etSsid.setText(wifi.essid);

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(R.string.setting_network_wifi_setting);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The password is trimmed before sending. The name and encryption type are taken
				// from the tapped access point in settingWifi.
				settingWifi(wifi, etPassword.getText().toString().trim());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void settingWifi(final JNI.WifiAp wifi, final String password) {
		new AsyncTask<Void, Void, Boolean>() {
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
			protected Boolean doInBackground(Void... params) {
				setConfig = new JNI.WifiCfg();
				// Encryption type and name are copied from the scanned access point, so only the
				// password comes from the user.
				setConfig.encType = wifi.encType;
				setConfig.essid = wifi.essid;
				setConfig.password = password;
				return manager.setCurrentWifi(camera.sn, setConfig);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Adopting setConfig as the current setting and refreshing moves the checkmark
					// to the chosen network. On failure, nowConfig keeps the old setting.
					nowConfig = setConfig;
					adapter.notifyDataSetChanged();
					Toast.makeText(context, R.string.setok, Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(context, R.string.setfail, Toast.LENGTH_SHORT).show();
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Caches the row's views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView tvName;
		private ImageView iv;
		private ImageView iv1;
	}

	class WifiAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public WifiAdapter() {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wifilist_item, null);

				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.wifi_tv);
				holder.iv = (ImageView) convertView.findViewById(R.id.wifiimag);
				holder.iv1 = (ImageView) convertView.findViewById(R.id.wifisl);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JNI.WifiAp wifi = list.get(position);

			if (wifi != null) {
				if (!TextUtils.isEmpty(wifi.essid))
					holder.tvName.setText(wifi.essid);
				else
					holder.tvName.setText(R.string.noname);

				// Quality picks one of four icons by upper bound. For example, 45 is above 30 and
				// at most 60, so it shows wifi02. A value of 5 or below shows wifi0, and a value
				// above 60 shows wifi03.
				int quality = wifi.quality;
				if (quality <= 5)
					holder.iv.setBackgroundResource(R.drawable.wifi0);
				else if (quality <= 30)
					holder.iv.setBackgroundResource(R.drawable.wifi01);
				else if (quality <= 60)
					holder.iv.setBackgroundResource(R.drawable.wifi02);
				else
					holder.iv.setBackgroundResource(R.drawable.wifi03);
				// The checkmark goes on every row whose name equals the current setting's name.
				// All other rows get mm_trans, which also clears a mark left on a recycled view.
				if (wifi.essid != null && wifi.essid.equals(nowConfig.essid))
					holder.iv1.setBackgroundResource(R.drawable.wifi_checkmark);
				else
					holder.iv1.setBackgroundResource(R.drawable.mm_trans);
			}
			return convertView;
		}

	}

}
