/*
 * Lets the user register a camera with the remote platform, either by typing its serial number,
 * taking one back from the scanner activity, or picking one found by a LAN search. The LAN search
 * runs on a background task that fills the shared list, and the list adapter shows each entry's
 * serial number. Tapping an entry makes it the current camera and copies its serial into the ID
 * field. Tapping finish runs a background task in three steps: requestString builds the XML
 * request, reportToServer posts it, and getServerResult reads back the status code. A status of 0
 * returns the camera to the caller with result code 20.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.Demo.act.CaptureActivity;
import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import spider.szc.JNI;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
	
	private final String TAG = AddDeviceActivity.class.getSimpleName();
	
	private Context context;

	private Button addback;
	private Button addfinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_layout);
		context = this;
		
		// init must run before findView, because findView attaches the adapter that init creates
		// to the list view.
		init();
		findView();
		setListener();
	}

	private void init(){
		list = new ArrayList<CameraRec>();
		camera = new CameraRec();
		adapter = new DeviceAdapter();
	}
	
	private void findView() {
		addback = (Button) findViewById(R.id.addback);
		addfinish = (Button) findViewById(R.id.addfinish);
		etAddName = (EditText) findViewById(R.id.deviceName);
		etAddUseName = (EditText) findViewById(R.id.dusername);
		etAddUsePass = (EditText) findViewById(R.id.dpasswold);
		etAddId = (EditText) findViewById(R.id.deviceId);
		layout_add_device_scan = findViewById(R.id.layout_add_device_scan);
		layout_add_device_lan = findViewById(R.id.layout_add_device_lan);
		listView = (ListView) findViewById(R.id.lvSn);
		pb_add_device_lan = (ProgressBar) findViewById(R.id.pb_add_device_lan);
		listView.setAdapter(adapter);
	}

	private void setListener() {
		addback.setOnClickListener(this);
		addfinish.setOnClickListener(this);
		layout_add_device_lan.setOnClickListener(this);
		layout_add_device_scan.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				camera = (CameraRec)adapter.getItemAtPosition(position);
				etAddId.setText(camera.sn);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, not the request code. Any activity that finishes with
		// code 20 and a "code" extra fills the serial field.
		if (20 == resultCode) {
			String res = data.getExtras().getString("code");
			etAddId.setText(res);
		}
	}
	
	private EditText etAddName;
	private EditText etAddUseName;
	private EditText etAddUsePass;
	private EditText etAddId;
	
	private List<CameraRec> list = new ArrayList<CameraRec>();
	private DeviceAdapter adapter;
	
	/**
	 * This is the record sent to the server and handed back on success. It starts empty and is
	 * replaced whenever a LAN list entry is tapped, so its MAC address comes from that entry.
	 */
	private CameraRec camera;
	
	/**
	 * This runs on the background thread of onClickLan and mutates the list that the adapter
	 * reads. The adapter is told about the change only in onPostExecute. When the native search
	 * returns null, the method returns before clearing, so the previous results stay on screen.
	 */
	public void getLanDevice(){
		JNI.Device[] devs = JNI.enumDevices();
		if(devs == null){
			return;
		}
		list.clear();
		for(int i=0 ; i<devs.length ; i++){
			// Devices without a serial number are dropped, since the serial is what the list shows
			// and what the request sends.
			if(TextUtils.isEmpty(devs[i].sn)){
				continue;
			}
			CameraRec c = new CameraRec();
			c.name = devs[i].name;
			c.host = devs[i].ip;
			c.port = devs[i].port;
			// Every found device gets the same default credentials, and key 2 marks it as coming
			// from the LAN search.
			c.username = "admin";
			c.password = "admin";
			c.sn = devs[i].sn;
			c.mac = devs[i].mac;
			c.netMask = devs[i].netmask;
			c.mdns = devs[i].mdns;
			c.sdns = devs[i].sdns;
			c.ddnsuser = devs[i].ddnsuser;
			c.ddnsp = devs[i].ddnsp;
			c.ddn = devs[i].ddn;
			c.gw = devs[i].gw;
			c.version = devs[i].version;
			c.dhcpen = devs[i].dhcpen;
			// istream takes the DHCP flag, the same value as dhcpen.
			c.istream = devs[i].dhcpen;
			c.channeName = devs[i].dChanneName;
			c.channeNum = devs[i].dChanneNum;
			c.udpPort = devs[i].dUdpPort;
			c.key = 2;
			c.online = "1";
			list.add(c);
		}
	}
	
	/**
	 * Builds a PostActiveServerReq packet for the logged-in user, then copies the typed name and
	 * credentials onto the current camera, so the record returned on success matches what was
	 * registered. If serialization throws, the method returns null, but the camera fields are
	 * still updated.
	 */
	public String requestString() {
		String userID = ToolUtil.LOGIN_NAME;
		// The serial is not trimmed, unlike the other three fields.
		String camSerialNumber = etAddId.getText().toString();
		String ipcName = etAddName.getText().toString().trim();
		String ipcUsername = etAddUseName.getText().toString().trim();
		String ipcPass = etAddUsePass.getText().toString().trim();
		String requestXml = null;
		XmlSerializer serializer;
		try {
			StringWriter writer = new StringWriter();
			serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "SPPacket");
			serializer.startTag(null, "MsgType");
			serializer.text("PostActiveServerReq");
			serializer.endTag(null, "MsgType");

			serializer.startTag(null, "Version");
			serializer.text("1.0");
			serializer.endTag(null, "Version");

			serializer.startTag(null, "ServerID");
			serializer.text("2");
			serializer.endTag(null, "ServerID");

			serializer.startTag(null, "UserID");
			serializer.text(userID);
			serializer.endTag(null, "UserID");

			serializer.startTag(null, "Remote");
			serializer.attribute(null, "ID", "0");
			serializer.attribute(null, "MacAdr", camera.getMac()); 
			// The same serial is sent as both SN and ActiveID.
			serializer.attribute(null, "SN", camSerialNumber); 
			serializer.attribute(null, "ActiveID", camSerialNumber);
			serializer.attribute(null, "ViewUser", ipcUsername);
			serializer.attribute(null, "ViewPwd", ipcPass);
			serializer.attribute(null, "TcpPort", "0");
			serializer.attribute(null, "UdpPort", "0");
			serializer.attribute(null, "IpcName", ipcName); 
			serializer.attribute(null, "ChannelNum", "1");
			serializer.attribute(null, "ChannelName", "1"); 
			serializer.attribute(null, "DevType", "0");
			serializer.attribute(null, "DevNum", "1"); 

			serializer.endTag(null, "Remote");
			
			serializer.endTag(null, "SPPacket");
			serializer.endDocument();
			writer.flush();
			requestXml = writer.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Key 3 and an empty remoteID mark the record as added through the platform, in contrast
		// to key 2 for LAN results.
		camera.username = ipcUsername;
		camera.password = ipcPass;
		camera.name = ipcName;
		camera.remoteID ="";
		camera.key = 3;
		camera.devType = "0";
		camera.devNum = 1;
		return requestXml;
	}

	/**
	 * Posts the XML to the platform's controlservlet with 8-second connect and read timeouts. It
	 * returns null on any non-200 status and on any exception, so the caller always gets a
	 * readable stream or null.
	 */
	private InputStream reportToServer(String xmlFile) {
		InputStream inputStream = null;
		try {
			String httpUrl = String.format("http://%s/controlservlet", XmlRequstTool.PLATFORM);
			HttpPost httpRequest = new HttpPost(httpUrl);
			httpRequest.addHeader("Content-Type", "application/xml");
			StringEntity entity = new StringEntity(xmlFile, "utf-8");
			httpRequest.setEntity(entity);
			BasicHttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(httpRequest);
			int resCode = response.getStatusLine().getStatusCode();
			Log.e(TAG, "server http code:" + resCode);
			// The reply is read whole, so the connection can be let go before it is parsed.
			if (resCode == HttpStatus.SC_OK) {
				inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return inputStream;
	}

	/**
	 * Returns the Result attribute of the first Remote element whose ID is "0". For example,
	 * <Remote ID="0" Result="1"/> yields 1. If no such element exists, or if anything throws,
	 * including a null stream or a non-numeric Result, it returns -1.
	 */
	private int getServerResult(InputStream inputStream) {
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:

					if ("Remote".equals(xmlParser.getName())) {
						String remoteID = xmlParser.getAttributeValue(null,
								"ID");
						String remoteResult = xmlParser.getAttributeValue(null,
								"Result");

						// The ID checked here matches the ID "0" that requestString puts on its
						// single Remote element.
						if ("0".equals(remoteID)) {
							inputStream.close();
							return Integer.parseInt(remoteResult);
						}
						
					}
					break;
				}

				event = xmlParser.next();
			}

			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * This is the request code for the scanner. onActivityResult does not compare it.
	 */
	private static final int REQUEST_CAPTURE = 100;


	
	
	private View layout_add_device_scan, layout_add_device_lan;
	private ListView listView;
	private ProgressBar pb_add_device_lan;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.addback :
			finish();
			break;
		case R.id.addfinish :
			onClickFinish();
			break;
		case R.id.layout_add_device_lan :
			onClickLan();
			break;
		case R.id.layout_add_device_scan :
			Intent intent = new Intent(AddDeviceActivity.this, CaptureActivity.class);
			AddDeviceActivity.this.startActivityForResult(intent,
					REQUEST_CAPTURE);
			break;
		}
	}
	
	private void onClickFinish(){
		// One fixed login name is not allowed to add devices. It gets an error toast, and no
		// request is sent.
		if (ToolUtil.LOGIN_NAME.equals("tester@mail.example")) {
			Toast.makeText(AddDeviceActivity.this, R.string.test_id_error,
					Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, Integer>() {

				private ProgressDialog progressDlg;

				protected void onPreExecute() {
					progressDlg = new ProgressDialog(AddDeviceActivity.this.context);
					progressDlg
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDlg.setIndeterminate(false);
					progressDlg.setCanceledOnTouchOutside(false);
					progressDlg.setMessage(getString(R.string.adding));
					progressDlg.show();

					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// All three steps run off the UI thread, because reportToServer makes a
					// blocking network call. requestString still reads the EditText fields from
					// this thread.
					String requestXml = requestString();
					InputStream inputStream = reportToServer(requestXml);
					int result = getServerResult(inputStream);
					return result;
				}

				protected void onPostExecute(Integer result) {
					progressDlg.dismiss();
					// The codes map to messages as follows: 0 means added, 1 means the device
					// already exists, and 3, -1 and any other value show the generic failure
					// toast.
					if (result == 0) {
						Toast.makeText(AddDeviceActivity.this.context, R.string.addok,
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(AddDeviceActivity.this,SettingActivity.class);
						// The camera is sent back with result code 20, and the activity closes.
						// Only a status of 0 leaves this screen.
						intent.putExtra("camera", camera);
						setResult(20, intent);
						finish();
					} else if (result == 1) {
						Toast.makeText(AddDeviceActivity.this.context, R.string.addfail_exist,
								Toast.LENGTH_SHORT).show();
					} else if (result == 3) {
						Toast.makeText(AddDeviceActivity.this.context, R.string.addfailc,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AddDeviceActivity.this.context, R.string.addfailc,
								Toast.LENGTH_SHORT).show();
					}

					super.onPostExecute(result);
				};

			}.execute();
		}
	}
	
	private void onClickLan(){
		
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				// The LAN button stays disabled until onPostExecute. This stops a second search
				// from clearing and filling the shared list while the first one is still running.
				layout_add_device_lan.setEnabled(false);
				listView.setVisibility(View.GONE);
				pb_add_device_lan.setVisibility(View.VISIBLE);
				
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				getLanDevice();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				listView.setVisibility(View.VISIBLE);
				pb_add_device_lan.setVisibility(View.GONE);
				layout_add_device_lan.setEnabled(true);
				// The adapter is notified only here, on the UI thread, after getLanDevice has
				// finished changing the list.
				adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	/**
	 * Reads the activity's list directly, so it shows whatever the latest LAN search left there.
	 */
	private class DeviceAdapter extends BaseAdapter{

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
			// The position doubles as the ID, because entries have no stable key of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			TextView title=null;
			// A new row stores its TextView as the tag, and a recycled row reads it back, so
			// findViewById runs only once per row.
			if(v==null){
				v = LayoutInflater.from(context).inflate(R.layout.sn_list_item, null);
				title = (TextView)v.findViewById(R.id.listname);
				v.setTag(title);
			}
			else title=(TextView)v.getTag();
			
			title.setText(list.get(position).sn);
			
			return v;
		}
	}
}
