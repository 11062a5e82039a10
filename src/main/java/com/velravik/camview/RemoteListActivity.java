/*
 * Lists the cameras found on the local Wi-Fi network and/or registered to the platform account,
 * opens a native connection to each one, and shows each camera's status in a pull-to-refresh list.
 * Taps on a row open live video, settings, a password dialog or a reconnect, depending on the
 * camera's state. initData and RefreshDataTask read the list on a background thread through
 * getDeviceInfo and hand it to deviceList on the UI thread through publishProgress.
 * connectAllDevice then queues one ConnectTask per camera on the shared pool. Each attempt writes
 * status codes into its CameraRec and posts a position-keyed message to mHandler, which restyles
 * the visible row. The back key and onDestroy close the connections and stop the push heartbeat.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.MediaFileUtil;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.VideoQuality;
import com.velravik.camview.util.XmlRequstTool;
import com.velravik.push.PushTools;
import com.lorrevio.IPCameraHA.R;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import spider.szc.ConnectManager;
import spider.szc.JNI;
import spider.szc.P2PLiveVideoActivity;

/**
 * The activity is its own listener for pull gestures, list taps, long presses and the two buttons.
 * All of these callbacks run on the UI thread.
 */
public class RemoteListActivity extends BaseActivity
        implements PullRefreshLayout.OnPullListener, PullRefreshLayout.OnPullStateListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private final String TAG = RemoteListActivity.class.getSimpleName();
    private Context context;
    /**
     * Set once in onCreate. When true, the platform is never queried, and only LAN-discovered
     * devices are listed.
     */
    private boolean isLocal = false;
    /**
     * Filled from the chosen camera just before SettingActivity is opened from a row's settings
     * button.
     */
    public String name = null;
    public String password = null;
    private MyAdapter adapter = null;
    /**
     * Replaced wholesale on the UI thread from onProgressUpdate. Its indexes are the positions
     * carried in every MSG_* message, in ViewHolder.position and in mPosition. It stays null until
     * the first load publishes, and MyAdapter is only created after that.
     */
    private List<CameraRec> deviceList = null;
    /**
     * Grows by one holder per inflated row view, not per camera. It is emptied only when a new
     * adapter is installed, because the old rows are discarded then.
     */
    private List<ViewHolder> holderList = new ArrayList<ViewHolder>();
    /**
     * Five core threads equal to the maximum, with an unbounded queue, so at most five connect,
     * destroy or HTTP jobs run at once and the rest wait in order. The 100 ms keep-alive does not
     * apply, because core threads are not timed out here.
     */
    private ExecutorService pool = new ThreadPoolExecutor(5, 5,
            100L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    private ConnectManager connectManager;
    private ListView mListView;
    private Button mVideoBitstream;  // 视频码流参数配置

    /**
     * Index of the row last tapped or opened for settings. onActivityResult uses it to find which
     * camera a returned result belongs to.
     */
    private int mPosition;

    // Pull refresh layout
    private PullRefreshLayout mPullLayout;
    private ProgressBar mProgressBar;  // 数据加载进度条

    private View mProgress;
    private View mActionImage;
    private TextView mActionText;
    private TextView mTimeText;
    private TextView mAddCameraText;

    private Animation mRotateUpAnimation;
    private Animation mRotateDownAnimation;

    /**
     * True from the moment a pull snaps to the top until dataLoaded runs. While it is set, the
     * pull animations are left alone and row settings buttons do nothing.
     */
    private boolean mInLoading = false;

    /**
     * Also used as the request code when SettingActivity is started, in addition to being a
     * handler message.
     */
    public static final int MSG_ADAPTER_UPDATE = 100;
    /**
     * Each of the messages from 101 to 106 carries the row position in msg.obj. The handler
     * restyles only that row's status text and button.
     */
    public static final int MSG_CONNECTTING = 101;
    public static final int MSG_CONNECTED = 102;
    public static final int MSG_CANNOT_CONNECTED = 103;
    public static final int MSG_OFFLINE = 104;
    public static final int MSG_PASSWORD_ERROR = 105;
    public static final int MSG_TIMEOUT = 106;

    /**
     * MSG_DELETE_SUCCESS carries the removed position in obj. MSG_DELETE_FAIL carries nothing.
     */
    public static final int MSG_DELETE_SUCCESS = 107;
    public static final int MSG_DELETE_FAIL = 108;

    public static final int MSG_MODIFY_OK = 109; // 修改成功
    public static final int MSG_MODIFY_FAIL = 110;  // 修改失败

    private int stream; // 码流选择

    /**
     * The no-argument Handler binds to the thread that builds the activity, which is the main
     * thread. That lets pool threads post status changes here safely instead of touching views
     * themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADAPTER_UPDATE:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_CONNECTTING: {
                    // getViewHolder returns null when no inflated row currently shows this
                    // position. In that case the update is dropped, and getView redraws the row
                    // from camera.isLoad when it scrolls into view.
                    ViewHolder viewHolder = getViewHolder((int) msg.obj);
                    if (viewHolder != null) {
                        viewHolder.tvIs.setText(R.string.tryconnect);
                        viewHolder.ib.setBackgroundResource(R.drawable.set00);
                    }
                    break;
                }
                case MSG_CONNECTED: {
                    ViewHolder viewHolder = getViewHolder((int) msg.obj);
                    if (viewHolder != null) {
                        viewHolder.tvIs.setText(R.string.connenction);
                        viewHolder.ib.setBackgroundResource(R.drawable.set);
                    }
                    break;
                }
                case MSG_CANNOT_CONNECTED: {
                    ViewHolder viewHolder = getViewHolder((int) msg.obj);
                    if (viewHolder != null) {
                        viewHolder.tvIs.setText(R.string.noonline);
                        viewHolder.ib.setBackgroundResource(R.drawable.set02);
                    }
                    break;
                }
                case MSG_OFFLINE: {
                    ViewHolder viewHolder = getViewHolder((int) msg.obj);
                    if (viewHolder != null) {
                        viewHolder.tvIs.setText(R.string.offline);
                        viewHolder.ib.setBackgroundResource(R.drawable.set02);
                    }
                    break;
                }
                case MSG_PASSWORD_ERROR: {
                    ViewHolder viewHolder = getViewHolder((int) msg.obj);
                    if (viewHolder != null) {
                        viewHolder.tvIs.setText(R.string.passworderror);
                        viewHolder.ib.setBackgroundResource(R.drawable.set02);
                    }
                    break;
                }
                case MSG_TIMEOUT: {
                    ViewHolder viewHolder = getViewHolder((int) msg.obj);
                    if (viewHolder != null) {
                        viewHolder.tvIs.setText(R.string.timeout);
                        viewHolder.ib.setBackgroundResource(R.drawable.set02);
                    }
                    break;
                }
                case MSG_DELETE_SUCCESS:
                    int position = (int) msg.obj;
                    // Removes by index, so the position must still match the list as it was when
                    // the delete was requested.
                    deviceList.remove(position);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(RemoteListActivity.this, R.string.deletesucceed,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_DELETE_FAIL:
                    Toast.makeText(RemoteListActivity.this, R.string.deletefail,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_MODIFY_OK:
                    Toast.makeText(RemoteListActivity.this, R.string.modifyok,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_MODIFY_FAIL:
                    Toast.makeText(RemoteListActivity.this, R.string.modifyfail,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Starts at construction time, so a pull made within 15 s of the activity opening finds
     * nothing to reload and only resets the pull header.
     */
    private long lastRefreshTime = System.currentTimeMillis();// 记录上一次刷新时间，防止频繁刷新

    /**
     * Zero makes the first back press always show the "press again" toast, because any current
     * time minus zero exceeds 2000 ms.
     */
    private long lastBackTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relist1);
        context = this;
        // Decides the mode for the whole life of the activity. It must be set before initData,
        // because getDeviceInfo reads it on the background thread.
        isLocal = "1".equals(ToolUtil.KEY);
        connectManager = ConnectManager.getInstance();
        initView();
        initData();
        // The token is read back if one was stored earlier, or a random UUID is generated and
        // saved. commit writes it synchronously, so the same token is reused on every later launch
        // and is set before the heartbeat starts.
        if (!isLocal) {  // a platform login: the heartbeat, with a token kept for this installation
            SharedPreferences preferences = getSharedPreferences(ToolUtil.SAVE_LOGIN, MODE_PRIVATE);
            String token = preferences.getString("token", UUID.randomUUID().toString());
            preferences.edit().putString("token", token).commit();
            PushTools.setToken(token);
            PushTools.startHeartbeat(this, ToolUtil.LOGIN_NAME, token);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Drops every camera that getDeviceInfo registered with the connection manager.
        connectManager.clearCamera();
        VideoQuality.uninitVideoQuality();
        // The logoff report and heartbeat stop are queued behind any pending pool jobs. shutdown
        // on the next line still lets queued jobs run, but it refuses new ones.
        pool.execute(new Runnable() {
            public void run() {
                PushTools.stopHeartbeat(context);
                PushTools.reportAccountState(ToolUtil.LOGIN_NAME, PushTools.STATE_LOGOFF);
            }
        });
        pool.shutdown();
        super.onDestroy();
    }

    /**
     * 设置密码框
     */
    private void setDialog(final CameraRec camera, final String username,
                           final String server, final int position) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View newView = inflater.inflate(R.layout.modifydialog, null);
        final EditText etName = (EditText) newView.findViewById(R.id.etmodifyuserid);
        final EditText etPassword = (EditText) newView.findViewById(R.id.etmodify);
        etName.setText(camera.getName());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.setpassword);
        dialog.setView(newView).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String userName = etName.getText().toString();
                        final String password = etPassword.getText().toString().trim();
                        pool.execute(new Runnable() {  // the platform is asked off the UI thread
                            public void run() {
                                boolean result = false;
                                // With no logged-in account there is no platform copy to update,
                                // so the change is accepted locally without a request.
                                if (TextUtils.isEmpty(ToolUtil.LOGIN_NAME)) {
                                    result = true;
                                } else {
                                    XmlRequstTool httpRequstTool = new XmlRequstTool();
                                    result = httpRequstTool.modifyPassword(camera, userName,
                                            ToolUtil.LOGIN_NAME, camera.username, password);
                                }
                                if (result) {
                                    // The record is updated before connectDevice, so the new
                                    // connection attempt uses the new username and password.
                                    camera.name = userName;
                                    camera.password = password;
                                    connectDevice(camera, position);
                                    mHandler.sendEmptyMessage(MSG_MODIFY_OK);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_MODIFY_FAIL);
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * 获取网络状态
     */
    private boolean getNetCheck() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
    }

    /**
     * 获取本地设备和平台的设备信息
     */
    private List<CameraRec> getDeviceInfo() {
        ArrayList<JNI.Device> localList = new ArrayList<JNI.Device>();
        XmlRequstTool httpRequstTool = new XmlRequstTool();
        if (getNetCheck()) { // 如果是在局域网环境
            // LAN discovery is skipped without Wi-Fi, so localList stays empty and only platform
            // devices can appear.
            localList = httpRequstTool.getLocalList(localList);
        }
        List<CameraRec> deviceList;
        if (!isLocal) {
            NodeList nodeList = httpRequstTool.reback();
            // The platform list is requested a second time if the first attempt returns null. If
            // both attempts fail, integrateDevice returns an empty list.
            if (nodeList == null) {
                nodeList = httpRequstTool.reback();
            }
            deviceList = integrateDevice(localList, nodeList); // 重组设备信息
        } else {
            deviceList = integrateDevice(localList);
        }
        // The manager's set is cleared first so that it holds exactly the merged list, with no
        // cameras left from a previous load.
        connectManager.clearCamera();
        connectManager.addCamera(deviceList);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * 整合局域网和平台设备信息
     */
    private List<CameraRec> integrateDevice(List<JNI.Device> localList,
                                            NodeList nodeList) {
        List<CameraRec> deviceList = new ArrayList<CameraRec>();
        // Keyed by SN. If two LAN devices report the same SN, the later one replaces the earlier.
        Map<String, CameraRec> localDevices = new HashMap<String, CameraRec>();
        if (nodeList != null) {
            if (localList != null) {
                for (int i = 0; i < localList.size(); i++) {
                    CameraRec camera = new CameraRec();
                    JNI.Device device = localList.get(i);
                    camera.name = device.name;
                    camera.host = device.getIp();
                    camera.port = device.getPort();
                    // LAN-found devices get fixed default credentials, because discovery does not
                    // report any.
                    camera.username = "admin";
                    camera.password = "admin";
                    camera.sn = device.getSn();
                    camera.mac = device.mac;
                    camera.netMask = device.netmask;
                    camera.mdns = device.mdns;
                    camera.sdns = device.sdns;
                    camera.ddnsuser = device.ddnsuser;
                    camera.ddnsp = device.ddnsp;
                    camera.ddn = device.ddn;
                    camera.gw = device.gw;
                    camera.version = device.version;
                    camera.dhcpen = device.dhcpen;
                    camera.istream = 1;
                    camera.channeName = device.dChanneName;
                    camera.channeNum = device.dChanneNum;
                    camera.udpPort = device.dUdpPort;
                    // key marks where a record came from. 1 means the platform only, 2 means the
                    // LAN only, and 3 means both. ConnectTask uses it to choose the connection
                    // type.
                    camera.key = 2;
                    camera.online = "1";
                    localDevices.put(camera.sn, camera);
                }
            }
            if (nodeList.getLength() > 0) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        CameraRec cr = new CameraRec();
                        cr.username = element.getAttribute("ViewUser");
                        cr.password = element.getAttribute("ViewUserPwd");
                        cr.name = element.getAttribute("RemoteName");
                        cr.host = element.getAttribute("DomainInfo");
                        // A TCPPort that is not numeric throws NumberFormatException out of this
                        // method. DevNum below instead falls back to 1.
                        cr.port = Integer.parseInt(element
                                .getAttribute("TCPPort"));
                        cr.istream = 1;
                        cr.online = element.getAttribute("Online");
                        cr.channeNum = element.getAttribute("ChannelNum");
                        cr.channeName = element.getAttribute("ChannelName");
                        cr.domainName = element.getAttribute("Domainname");
                        cr.udpPort = element.getAttribute("UdpPort");
                        cr.sn = element.getAttribute("SN");
                        cr.remoteID = element.getAttribute("RemoteID");
                        cr.service = element.getAttribute("server");
                        cr.key = 1;
                        cr.isLoad = 0;
                        cr.service = element.getAttribute("server");
                        cr.devType = element.getAttribute("DevType");
                        try {
                            cr.devNum = Integer.parseInt(element.getAttribute("DevNum"));
                        } catch (NumberFormatException e) {
                            cr.devNum = 1;
                        }
                        // Example: LAN SNs A and B with platform SNs A and C give the list A then
                        // C. A keeps its platform name and credentials but takes the LAN host,
                        // port and network settings, and its key becomes 3. C keeps key 1. B is
                        // not listed.
                        if (localDevices.containsKey(cr.sn)) {
                            CameraRec camera = localDevices.get(cr.sn);
                            cr.host = camera.host;
                            cr.port = camera.port;
                            cr.key = 3;
                            cr.istream = camera.istream;
                            cr.mac = camera.mac;
                            cr.netMask = camera.netMask;
                            cr.mdns = camera.mdns;
                            cr.sdns = camera.sdns;
                            cr.ddnsuser = camera.ddnsuser;
                            cr.ddnsp = camera.ddnsp;
                            cr.ddn = camera.ddn;
                            cr.gw = camera.gw;
                            cr.dhcpen = camera.dhcpen;
                            cr.isLoad = 0;
                            // An empty service makes connect use XmlRequstTool.DEFAULT_SERVICE for
                            // this merged camera.
                            cr.service = "";
                        }
                        // Platform records with DevType "1" are merged but never listed.
                        if (!"1".equals(cr.devType)) {
                            deviceList.add(cr);
                        }
                    }
                }
            }
        }
        return deviceList;
    }

    /**
     * 本地设备重组
     */
    private List<CameraRec> integrateDevice(List<JNI.Device> localList) {
        List<CameraRec> deviceList = new ArrayList<CameraRec>();
        for (int i = 0; i < localList.size(); i++) {
            CameraRec camera = new CameraRec();
            JNI.Device device = localList.get(i);
            camera.name = device.name;
            camera.host = device.getIp();
            camera.port = device.getPort();
            camera.username = "admin";
            camera.password = "admin";
            camera.sn = device.getSn();
            camera.mac = device.mac;
            camera.netMask = device.netmask;
            camera.mdns = device.mdns;
            camera.sdns = device.sdns;
            camera.ddnsuser = device.ddnsuser;
            camera.ddnsp = device.ddnsp;
            camera.ddn = device.ddn;
            camera.gw = device.gw;
            camera.version = device.version;
            camera.dhcpen = device.dhcpen;
            camera.istream = device.dhcpen;
            camera.channeName = device.dChanneName;
            camera.channeNum = device.dChanneNum;
            camera.udpPort = device.dUdpPort;
            camera.key = 2;
            camera.online = "1";
            camera.service = "";
            deviceList.add(camera);
        }
        return deviceList;
    }

    /**
     * Looks up the pull header views and the list, and registers this activity as the listener for
     * pulls, row taps, long presses and the context menu. It must run before initData, whose
     * callbacks touch mAddCameraText and mProgressBar.
     */
    private void initView() {
        mRotateUpAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_up);
        mRotateDownAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_down);

        mPullLayout = (PullRefreshLayout) findViewById(R.id.pull_container);
        mPullLayout.setOnActionPullListener(this);
        mPullLayout.setOnPullStateChangeListener(this);

        mProgress = findViewById(android.R.id.progress);
        mActionImage = findViewById(android.R.id.icon);
        mActionText = (TextView) findViewById(R.id.pull_note);
        mTimeText = (TextView) findViewById(R.id.refresh_time);
        mAddCameraText = (TextView) findViewById(R.id.addcam);
        mProgressBar = (ProgressBar) findViewById(R.id.pull_progressBar);
        mVideoBitstream = (Button) findViewById(R.id.bt_remote_list_video_bitstream);

        mTimeText.setText(R.string.note_not_update);
        mActionText.setText(R.string.note_pull_down);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnCreateContextMenuListener(this);  // 设置上下文菜单

        mAddCameraText.setOnClickListener(this);
        mVideoBitstream.setOnClickListener(this);  // 视频码流配置
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Performs a full reload. It is used at start-up and again when a child activity returns
     * result code 20. Unlike RefreshDataTask, it has no 15 s throttle and builds a new adapter.
     */
    private void initData() {
        new AsyncTask<Void, Void, Void>() {
            private List<CameraRec> list;  // the list read

            @Override
            protected void onPreExecute() {
                // With no login, the add-camera text switches to the hotspot (AP mode) entry,
                // matching the branch in onClick.
                if (TextUtils.isEmpty(ToolUtil.LOGIN_NAME)) {  // 免费帐号 通过AP模式添加摄像头
                    mAddCameraText.setText(R.string.ap_mode_enter);
                }
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                VideoQuality.initVideoQuality();
                list = getDeviceInfo();
                // publishProgress hands the list to the UI thread first, so deviceList is in place
                // before any connect message refers to one of its positions. connectAllDevice then
                // only queues work and sleeps on this background thread.
                publishProgress();
                connectAllDevice(list);
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                deviceList = list;  // bound on the UI thread, before its cameras connect
                // On the first load the adapter is still null, because it is only created in
                // onPostExecute. On a reload it exists and is refreshed at once.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            protected void onPostExecute(Void result) {
                holderList.clear();  // the last adapter's rows are gone
                // Connect tasks may still be running at this point. Their earlier status messages
                // found no holders, so new rows take their state from each camera's isLoad when
                // they are drawn.
                adapter = new MyAdapter(RemoteListActivity.this);
                mListView.setAdapter(adapter);
                mProgressBar.setVisibility(View.INVISIBLE);
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Closes the refresh started by onSnapToTop, and does nothing if no pull refresh is in
     * progress. If the finger still holds the list pulled out, the header returns to the "release
     * to refresh" state. Otherwise it returns to "pull down", and the update time is stamped
     * either way.
     */
    private void dataLoaded() {
        if (mInLoading) {
            mInLoading = false;
            mPullLayout.setEnableStopInActionView(false);
            mPullLayout.hideActionView();

            mActionImage.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            if (mPullLayout.isPullOut()) {
                mActionText.setText(R.string.note_pull_refresh);
                mActionImage.clearAnimation();
                mActionImage.startAnimation(mRotateUpAnimation);
            } else {
                mActionText.setText(R.string.note_pull_down);
            }
            mTimeText.setText(getString(R.string.note_update_at, DateFormat
                    .getTimeFormat(this).format(
                            new Date(System.currentTimeMillis()))));
        }
    }

    /**
     * The pull-to-refresh reload. Row taps are disabled while it runs. It re-reads the list at
     * most once per 15 s, closing the old connections first, and always ends by resetting the pull
     * header through dataLoaded.
     */
    private class RefreshDataTask extends AsyncTask<Void, Void, Void> {
        private List<CameraRec> list;  // the list read

        @Override
        protected void onPreExecute() {
            mListView.setOnItemClickListener(null);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            long refreshTime = System.currentTimeMillis();
            // Example: a pull 20 000 ms after the last refresh reloads, while one after 9 000 ms
            // returns at once and only the header is reset. lastRefreshTime is updated only on a
            // reload, so repeated quick pulls do not push the window back.
            if ((refreshTime - lastRefreshTime) > 15000) {
                for (final CameraRec camera : deviceList) {
                    // Only values above 10000 are treated as live connection handles and
                    // destroyed. Smaller values are status codes from a failed attempt.
                    if (camera.conn > 10000) {
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, Thread.currentThread().getName() + ":destroy:" + camera.name);
                                JNI.destroyConn(camera.conn);
                            }
                        });
                    }
                }
                try {
                    // Gives the queued destroy jobs time to run before the new list is read and
                    // new connections are opened.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                list = getDeviceInfo();
                publishProgress();
                connectAllDevice(list);
                lastRefreshTime = refreshTime;
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            deviceList = list;  // bound on the UI thread, before its cameras connect
            // Unlike initData, this assumes the adapter already exists, which holds once the first
            // load has finished.
            adapter.notifyDataSetChanged();
        }

        protected void onPostExecute(Void result) {
            dataLoaded();
            adapter.notifyDataSetChanged();
            // Row taps are restored only here, so a tap can never reach a list that is halfway
            // through being replaced.
            mListView.setOnItemClickListener(RemoteListActivity.this);
            super.onPostExecute(result);
        }
    }

    @Override
    public void onPullOut() {
        if (!mInLoading) {
            mActionText.setText(R.string.note_pull_refresh);
            mActionImage.clearAnimation();
            mActionImage.startAnimation(mRotateUpAnimation);
        }
    }

    @Override
    public void onPullIn() {
        if (!mInLoading) {
            mActionText.setText(R.string.note_pull_down);
            mActionImage.clearAnimation();
            mActionImage.startAnimation(mRotateDownAnimation);
        }
    }

    /**
     * Starts exactly one refresh per pull. mInLoading blocks repeats until dataLoaded clears it,
     * and setEnableStopInActionView keeps the header open while the spinner shows.
     */
    @Override
    public void onSnapToTop() {
        if (!mInLoading) {
            mInLoading = true;
            mPullLayout.setEnableStopInActionView(true);
            mActionImage.clearAnimation();
            mActionImage.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mActionText.setText(R.string.note_pull_loading);
            new RefreshDataTask().execute();
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    /**
     * Views of one list row, plus the deviceList index the row currently shows. getView updates
     * the index whenever a recycled row is rebound, so position-keyed messages reach the right
     * row.
     */
    public class ViewHolder {
        public TextView tvName;
        public TextView tvIs;
        public TextView tvSn;
        public ImageView iv;
        public ImageButton ib;
        public int position;
    }

    /**
     * Linear search over the inflated rows. It returns null when no visible row shows the
     * position, and the callers then skip the view update.
     */
    private ViewHolder getViewHolder(int position) {
        for (ViewHolder holder : holderList) {
            if (position == holder.position) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Presents deviceList. Status is derived from each camera's isLoad: 1 to 3 means connected, 4
     * means cannot connect, 5 means offline, 6 means wrong password, 7 means timeout, and any
     * other value means still trying.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mLayoutInflater;

        public MyAdapter(Context context) {
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return deviceList.size();
        }

        public Object getItem(int position) {
            return deviceList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Only newly inflated rows are added to holderList. Recycled rows reuse their tagged
            // holder, so each holder is listed once.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item5, null);
                ViewHolder holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvSn = (TextView) convertView.findViewById(R.id.tvSn);
                holder.tvIs = (TextView) convertView.findViewById(R.id.tvIs);
                holder.iv = (ImageView) convertView.findViewById(R.id.icon);
                holder.ib = (ImageButton) convertView.findViewById(R.id.skip);
                convertView.setTag(holder);
                holderList.add(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.position = position;
            final CameraRec camera = deviceList.get(position);
            // The snapshot cache is keyed by SN. When no image is cached, the default picture is
            // shown.
            Bitmap bm = MediaFileUtil.getImageCache(camera.getSn());
            if (bm == null) {
                holder.iv.setImageResource(R.drawable.picture_default);
            } else {
                holder.iv.setImageBitmap(bm);
            }
            if (!TextUtils.isEmpty(camera.name)) {
                holder.tvName.setText(camera.name);
            } else {
                holder.tvName.setText(R.string.noname);
            }
            holder.tvSn.setText(camera.sn);
            if (camera.isLoad == 1 || camera.isLoad == 2 || camera.isLoad == 3) {
                holder.tvIs.setText(R.string.connenction);
                holder.ib.setBackgroundResource(R.drawable.set);
            } else if (camera.isLoad == 4) {
                holder.tvIs.setText(R.string.noonline);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else if (camera.isLoad == 5) {
                holder.tvIs.setText(R.string.offline);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else if (camera.isLoad == 6) {
                holder.tvIs.setText(R.string.passworderror);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else if (camera.isLoad == 7) {
                holder.tvIs.setText(R.string.timeout);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else {
                holder.tvIs.setText(R.string.tryconnect);
                holder.ib.setBackgroundResource(R.drawable.set00);
            }
            // The click handler captures the position the row had when bound. A rebinding replaces
            // the listener, so a stale position is not kept.
            holder.ib.setTag(position);
            holder.ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mInLoading) {
                        CameraRec camera = deviceList.get(position);
                        Intent intent = new Intent();
                        intent.putExtra("camrec", camera);
                        // Settings open only for a connected camera (isLoad 1 to 3) whose ks is 1
                        // or 2. A camera that is not connected gets the wait toast, and ks values
                        // outside 1 and 2 do nothing.
                        if (camera.isLoad == 1 || camera.isLoad == 2 || camera.isLoad == 3) {
                            if (camera.ks == 1 || camera.ks == 2) {
                                // The camera's connection style chooses the global TYPE that the
                                // settings screen reads. Style 3 gives "1", styles 1 and 2 give
                                // "0", and anything else gives "2".
                                if (camera.style == 3) {
                                    ToolUtil.TYPE = "1";
                                    ToolUtil.USERID = ToolUtil.LOGIN_NAME;
                                    ToolUtil.SERVER = XmlRequstTool.PLATFORM;
                                } else if (camera.style == 1 || camera.style == 2) {
                                    ToolUtil.TYPE = "0";
                                    ToolUtil.USERID = ToolUtil.LOGIN_NAME;
                                    ToolUtil.SERVER = XmlRequstTool.PLATFORM;
                                } else {
                                    ToolUtil.TYPE = "2";
                                    ToolUtil.USERID = ToolUtil.LOGIN_NAME;
                                    ToolUtil.SERVER = XmlRequstTool.PLATFORM;
                                }
                                mPosition = position;
                                name = camera.name;
                                password = camera.password;
                                intent.setClass(RemoteListActivity.this, SettingActivity.class);
                                // Started with request code 100, and the result codes handled in
                                // onActivityResult decide what changes in the list.
                                startActivityForResult(intent, MSG_ADAPTER_UPDATE);
                            }
                        } else {
                            Toast.makeText(RemoteListActivity.this, R.string.wait, 500)
                                    .show();
                        }
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final CameraRec camera = deviceList.get(position);
        mPosition = position;
        if (camera != null) {
            final Intent intent = new Intent();
            intent.putExtra("camera", camera);
            if (camera.isLoad == 0) {
                Toast.makeText(RemoteListActivity.this, R.string.wait, Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (camera.ks == 1 || camera.ks == 2) {
                    // The live-video activity is launched from a pool thread after a 50 ms pause,
                    // rather than directly from the tap.
                    pool.execute(new Runnable() {
                        public void run() {
                            intent.setClass(RemoteListActivity.this, P2PLiveVideoActivity.class);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            startActivityForResult(intent, 0);
                        }
                    });
                } else if (camera.ks == 4) {
                    setDialog(camera, ToolUtil.LOGIN_NAME, XmlRequstTool.PLATFORM, position);
                } else {
                    connectDevice(camera, position);
                }
            }
        } else {
            Toast.makeText(RemoteListActivity.this, R.string.wait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from background tasks only, since it sleeps. Index i is the camera's position in
     * deviceList, because the same list was just published. The 100 ms gap staggers when the
     * attempts are queued.
     */
    private void connectAllDevice(List<CameraRec> list) {
        for (int i = 0; i < list.size(); i++) {  // 遍历摄像头列表
            CameraRec camera = list.get(i);
            connectDevice(camera, i);
            try {
                Thread.sleep(100);  // 隔开100ms建立连接
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接摄像头，在线程池中运行，连接顺序由自定义线程池的运行顺序决定
     */
    private void connectDevice(final CameraRec camera, final int position) {
        // Resetting isLoad to 0 makes the row show "trying" and makes taps on it show the wait
        // toast until connect records an outcome.
        camera.isLoad = 0;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTTING, position));
        Runnable task = new ConnectTask(camera, position);
        pool.execute(task);
    }

    /**
     * Chooses the connection type for one attempt. Without Wi-Fi it goes straight to type 3. A
     * platform-only camera (key 1) uses type 2. LAN and merged cameras use type 1.
     */
    private class ConnectTask implements Runnable {
        private CameraRec camera;
        private int position;

        public ConnectTask(CameraRec camera, int position) {
            this.camera = camera;
            this.position = position;
        }

        public void run() {
            if (!getNetCheck()) {// 如果没有网络
                connect(camera, position, 3);
                /**
                 * 有网络情况下
                 */
            } else {
                if (camera.key == 1) {  // 如果是平台设备
                    connect(camera, position, 2);
                } else {  // 如果是局域网设备
                    connect(camera, position, 1);
                }
            }
        }
    }

    /**
     * Runs on a pool thread. It opens a native connection and stores the result in camera.conn.
     * Any value above 10000 is a handle and counts as connected. Codes 7, 10 and 2 map to offline,
     * wrong password and timeout. Types 1 and 2 fall back to one retry with type 3, and with type
     * 3 any other code ends as "cannot connect".
     */
    private void connect(CameraRec camera, int position, int conntype) {
        String service = camera.service;
        if (TextUtils.isEmpty(service)) {
            service = XmlRequstTool.DEFAULT_SERVICE;
        }
        // This call blocks the pool thread until it returns, and with five threads, at most five
        // cameras are attempted at once.
        camera.conn = JNI.NewcreateConn(service, camera.sn, camera.username, camera.password, conntype);
        camera.connType = conntype;
        Log.d(TAG, Thread.currentThread().getName() + ":" + camera.sn + ":" + camera.connType + ":" + camera.conn);
        if (camera.conn > 10000) {
            camera.ks = 2;
            camera.isLoad = 1;
            camera.style = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, position));
        } else if (camera.conn == 555 && camera.connType <= 2) {
            connect(camera, position, 3);
        } else if (camera.conn == 1001 && camera.connType <= 2) {
            connect(camera, position, 3);
        } else if (camera.conn == 105) {
            if (camera.connType <= 2) {
                connect(camera, position, 3);
            } else {
                camera.ks = 2;
                camera.isLoad = 1;
                camera.style = 2;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, position));
            }
        } else if (camera.conn == 7) {
            // ks 3 marks a failed camera. A tap on it then reaches the else branch in onItemClick
            // and simply retries the connection.
            camera.ks = 3;
            camera.isLoad = 5;
            camera.style = 4;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OFFLINE, position));
        } else if (camera.conn == 10) { // 密码错误
            // ks 4 routes the next tap on this row to setDialog, so the user can enter new
            // credentials.
            camera.ks = 4;
            camera.isLoad = 6;
            camera.style = 4;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PASSWORD_ERROR, position));
        } else if (camera.conn == 2) { // 超时
            camera.ks = 3;
            camera.isLoad = 7;
            camera.style = 4;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMEOUT, position));
        } else if (camera.connType == 3) { // 连接类型
            camera.ks = 3;
            camera.isLoad = 4;
            camera.style = 4;
            Log.d(TAG, "SN:" + camera.name + " conn:" + camera.conn);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CANNOT_CONNECTED, position));
        } else {
            connect(camera, position, 3);
        }
    }

    private void arrange(CameraRec camera, int position) {
        if (position != 0 && ((camera.conn > 600) || (camera.conn == 555) || (camera.conn == 1001))) {
            for (int i = 0; i < position; i++) {
                CameraRec cam = deviceList.get(i);
                if ((cam.conn <= 600) && (cam.conn != 555) && (camera.conn != 1001)) {
                    ViewHolder holder1 = getViewHolder(position);
                    ViewHolder holder2 = getViewHolder(i);
                    if (holder1 != null) {
                        holder1.position = i;
                    }
                    if (holder2 != null) {
                        holder2.position = position;
                    }
                    deviceList.set(position, cam);
                    deviceList.set(i, camera);
                    mHandler.sendEmptyMessage(MSG_ADAPTER_UPDATE);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view,
                                   int position, long id) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == mListView) {
            getMenuInflater().inflate(R.menu.menu_file, menu);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Handles Delete from a row's context menu. A designated test account is refused with a toast.
     * Otherwise the platform delete runs in the background, and success removes the row through
     * MSG_DELETE_SUCCESS.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int id = item.getItemId();
        if (R.id.delete == id) {
            if (ToolUtil.LOGIN_NAME.equals("tester@mail.example")) {
                Toast.makeText(context, R.string.test_id_error, Toast.LENGTH_SHORT).show();
                return true;
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    CameraRec camera = deviceList.get(info.position);
                    // Only cameras with a platform RemoteID can be deleted. For a LAN-only camera,
                    // nothing is sent and no message or toast follows.
                    if (!TextUtils.isEmpty(camera.remoteID)) {
                        if (delete(camera, info.position)) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_SUCCESS, info.position));
                        } else {
                            mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    super.onPostExecute(result);
                }
            }.execute();
        }
        return true;
    }

    /**
     * Posts a PostDelRemoteReq XML packet for the account and the camera's RemoteID to the
     * platform's controlservlet. It returns true only when the reply is HTTP 200, the final host
     * equals the requested one, and the first Result element's text is "0". Any exception gives
     * false.
     */
    private boolean delete(CameraRec camera, int position) {
        String req = "<?xml   version='1.0' encoding=\"gbk\"?>";
        req = req + "<SPPacket><MsgType>PostDelRemoteReq</MsgType>";
        req = req + "<Version>1.0</Version>";
        req = req + "<UserID>";
        req = req + ToolUtil.LOGIN_NAME;
        req = req + "</UserID>";
        req = req + "<RemoteID>";
        req = req + camera.remoteID;
        req = req + "</RemoteID>";
        req = req + "</SPPacket>";
        HttpURLConnection conn = null;
        try {
            byte[] xmlbyte = req.getBytes("utf-8");
            String urlString = String.format("http://%s/controlservlet", XmlRequstTool.PLATFORM);
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(xmlbyte);
            os.flush();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // A redirect to another host leaves the reply unparsed, and the method then falls
                // through to return false.
                if (url.getHost().equals(conn.getURL().getHost())) {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(is);
                    Element rootElement = doc.getDocumentElement();
                    NodeList nodes = rootElement.getElementsByTagName("Result");
                    if (nodes != null && nodes.getLength() > 0) {
                        if ("0".equals(((Element) nodes.item(0)).getFirstChild().getNodeValue())) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                is.close();
                os.close();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Without a login, cameras are added through the phone's hotspot. With a login,
        // AddDeviceActivity is started for a result, because adding a camera changes the list.
        if (v == mAddCameraText) {
            if (TextUtils.isEmpty(ToolUtil.LOGIN_NAME)) {  // 未登录，使用手机热点添加摄像头
                Intent intent = new Intent(this, ApWifiListActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, AddDeviceActivity.class);
                startActivityForResult(intent, 100);// 此处操作会改变list中的数据
            }
        } else if (v == mVideoBitstream) {  // 视频码流配置
            showVideoParamsDialog();
        }
    }

    /**
     * 显示视频码流配置对话框
     */
    private void showVideoParamsDialog() {
        final String[] items = {
                getString(R.string.setting_stream_auto),
                getString(R.string.setting_stream_hd),
                getString(R.string.setting_stream_sd)
        };
        stream = ToolUtil.getVideoStream(false);  // OK without a new choice keeps the kept one
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_stream);
        builder.setSingleChoiceItems(items, ToolUtil.getVideoStream(false), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int stream) {
                RemoteListActivity.this.stream = stream;
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ToolUtil.setVideoStream(stream);
            }
        }).setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Acts on the result code alone, whatever the request code. 20 reloads everything. 70 copies a
     * returned name and password into the camera at mPosition. 80 replaces that camera with the
     * returned record. 90 reconnects it behind a one-second progress dialog.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (20 == resultCode) {
            initData();
        } else if (70 == resultCode) {
            String resultName = data.getExtras().getString("camname");
            String resultPass = data.getExtras().getString("campass");
            CameraRec camera = deviceList.get(mPosition);
            camera.name = resultName;
            camera.password = resultPass;
            adapter.notifyDataSetChanged();
        } else if (80 == resultCode) {
            CameraRec camera = (CameraRec) data.getSerializableExtra("camera");
            deviceList.set(mPosition, camera);
            Log.d(TAG, "onActivityResult:" + camera.conn);
            // A returned conn below 10000 is not a live handle, so the camera is reconnected. A
            // live handle is kept as it is.
            if (camera.conn < 10000) {
                connectDevice(camera, mPosition);
            }
            adapter.notifyDataSetChanged();
        } else if (90 == resultCode) {
            final ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setIndeterminate(false);
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.setMessage(getString(R.string.plsclose));
            progressDlg.show();
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    progressDlg.dismiss();
                    timer.cancel();
                }
            };
            // The dialog is dismissed by the timer one second later, while connectDevice starts
            // the reconnect at once.
            timer.schedule(task, 1000);
            connectDevice(deviceList.get(mPosition), mPosition);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first back press only arms a 2 s window. A second press inside it closes every live
     * connection, waits one second and finishes the activity. Both presses are consumed.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentBack = System.currentTimeMillis();
            // Example: presses at t and t+1500 ms exit. Presses at t and t+2500 ms just show the
            // toast again and restart the window.
            if ((currentBack - lastBackTime) > 2000) {  // 两次连续按返回键退出
                Toast.makeText(this, R.string.backagain, Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
                return true;
            }
            new AsyncTask<Void, Void, Void>() {
                private ProgressDialog dlg;

                @Override
                protected void onPreExecute() {
                    dlg = new ProgressDialog(context);
                    dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dlg.setIndeterminate(true);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setCancelable(false);
                    dlg.setMessage(getString(R.string.plslogout));
                    dlg.show();
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    for (final CameraRec camera : deviceList) {
                        if (camera.conn > 10000) {
                            // Each destroy gets its own thread, not a pool thread, so it is not
                            // queued behind pending connect jobs. The one-second sleep that
                            // follows is the only wait before finishing.
                            new Thread() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "destroy:" + camera.name);
                                    JNI.destroyConn(camera.conn);
                                }
                            }.start();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    dlg.dismiss();
                    RemoteListActivity.this.finish();
                    super.onPostExecute(result);
                }
            }.execute();
            return true;  // it leaves in onPostExecute, once the connections are closed
        }
        return super.onKeyDown(keyCode, event);
    }

}
