/*
 * Lists the cameras found on the local network, connects to each one to show its state, and opens
 * the settings screen for a chosen camera. On creation a spinner dialog is shown and an AsyncTask
 * waits three seconds, then fetches devices through XmlRequstTool and converts each JNI.Device
 * into a CameraRec. Back on the UI thread the adapter is bound and every camera gets its own
 * connect thread. Each thread records its outcome in the camera's isLoad, ks and style fields and
 * posts a status message with the row position to mHandler. The handler updates the matching
 * visible row, and getView rebuilds a row's status from isLoad on every redraw, so both paths must
 * map states the same way.
 */
package com.velravik.camview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.MediaFileUtil;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import spider.szc.JNI;

public class ApDeviceListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    // 连接状态消息
    public static final int MSG_CONNECTTING = 101;
    /**
     * Status codes posted to mHandler with the row position as msg.obj; MSG_CONNECTTING goes out
     * before each connect thread starts, and one of the others when that thread finishes.
     */
    public static final int MSG_CONNECTED = 102;
    public static final int MSG_CANNOT_CONNECTED = 103;
    public static final int MSG_OFFLINE = 104;
    public static final int MSG_PASSWORD_ERROR = 105;
    public static final int MSG_TIMEOUT = 106;

    // 定义TAG
    private final String TAG = ApDeviceListActivity.class.getSimpleName();

    // 定义View对象
    private Button bt_ap_mode_device_list; // 返回按钮
    private ListView lv_ap_mode_device_list; // 设备列表
    private ProgressBar pb_ap_mode_device_list; // 进度条

    // 定义需要的成员变量
    private Context context; // 上下文
    /**
     * Filled by the background task; the list itself is not changed after that, and the adapter,
     * item clicks and connect threads all index it by row position.
     */
    private List<CameraRec> deviceList; // 返回的设备列表对象
    private ArrayList<JNI.Device> localList = new ArrayList<JNI.Device>();
    private MyAdapter adapter; // 适配器对象

    // viewHolder中的控件
    private List<ViewHolder> holderList = new ArrayList<ViewHolder>();
    /**
     * Non-cancelable dialog that blocks the screen until onPostExecute or a connect call dismisses
     * it.
     */
    private ProgressDialog progressDlg;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.ap_mode_device_list); // 设置布局资源文件

        this.context = this;

        bt_ap_mode_device_list = (Button) findViewById(R.id.bt_ap_mode_device_list);
        lv_ap_mode_device_list = (ListView) findViewById(R.id.lv_ap_mode_device_list);
        pb_ap_mode_device_list = (ProgressBar) findViewById(R.id.pb_ap_mode_device_list);
        bt_ap_mode_device_list.setOnClickListener(this);
        lv_ap_mode_device_list.setOnItemClickListener(this);

        // Only starts the dialog and background task; the rows appear later, when onPostExecute
        // sets the adapter.
        loadData(); // 加载数据

        super.onCreate(savedInstanceState);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        if (v == bt_ap_mode_device_list) {
            finish();
        }
    }

    // 列表项单击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ap设置界面
        Intent i = new Intent(ApDeviceListActivity.this, ApSettingActivity.class);
        // Row positions match deviceList indexes because the adapter serves that same list in
        // order.
        i.putExtra("camera", deviceList.get(position));
        startActivity(i);
    }

    private void loadData() {
        progressDlg = new ProgressDialog(context);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDlg.setIndeterminate(true);
        progressDlg.setCancelable(false);
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setMessage(getString(R.string.ap_mode_connect_device));
        progressDlg.show();

        // 创建异步任务对象
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            // 预处理
            @Override
            protected void onPreExecute() {
                // 显示进度条
                pb_ap_mode_device_list.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            // 后台处理
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Fixed three-second pause before querying while the spinner shows; an
                    // interrupt only shortens the wait.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                }
                // Assigned on the background thread and read only from onPostExecute on, which
                // runs on the UI thread after this returns.
                deviceList = getDeviceInfo();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // 创建适配器对象
                adapter = new MyAdapter(ApDeviceListActivity.this);
                // 给ListView设置适配器对象
                lv_ap_mode_device_list.setAdapter(adapter);

                // Starts one thread per camera right after the adapter is set; rows drawn later
                // pick up each result through isLoad.
                connectAllDevice();
                // 关闭进度条
                pb_ap_mode_device_list.setVisibility(View.INVISIBLE);

                // With exactly one device the dialog stays up here. connect() dismisses it once the
                // connection has a result, and on success opens the settings screen directly.
                if (deviceList.size() != 1) {
                    progressDlg.dismiss();
                }

                super.onPostExecute(result);
            }
        };
        asyncTask.execute();
    }

    // 获取设备信息列表的方法
    private List<CameraRec> getDeviceInfo() {
        // The empty list passed in is replaced by whatever getLocalList returns, and only that
        // result is converted.
        ArrayList<JNI.Device> localList = new ArrayList<JNI.Device>();
        XmlRequstTool tool = new XmlRequstTool();
        localList = tool.getLocalList(localList);

        return integrateDevice(localList);
    }

    // 整合得到的设备信息为本地设备信息
    private List<CameraRec> integrateDevice(List<JNI.Device> deviceList) {
        // One CameraRec per device in the same order, so list positions follow discovery order; an
        // empty input gives an empty list and a screen with no rows.
        List<CameraRec> devices = new ArrayList<CameraRec>();
        for (int i = 0; i < deviceList.size(); i++) {
            // 创建CameraRec对象
            CameraRec camera = new CameraRec();
            // 得到设备信息
            JNI.Device d = deviceList.get(i);
            camera.name = d.name;
            camera.host = d.getIp();
            camera.port = d.getPort();
            // Every camera gets the same fixed username and password, which connect later passes
            // to NewcreateConn.
            camera.username = "admin";
            camera.password = "admin";
            camera.sn = d.getSn();
            camera.mac = d.mac;
            camera.netMask = d.netmask;
            camera.mdns = d.mdns;
            camera.sdns = d.sdns;
            camera.ddnsuser = d.ddnsuser;
            camera.ddnsp = d.ddnsp;
            camera.ddn = d.ddn;
            camera.gw = d.gw;
            camera.version = d.version;
            camera.dhcpen = d.dhcpen;
            camera.istream = d.dhcpen;
            camera.channeName = d.dChanneName;
            camera.channeNum = d.dChanneNum;
            camera.udpPort = d.dUdpPort;
            camera.key = 2;
            // The empty service makes connect fall back to XmlRequstTool.DEFAULT_SERVICE.
            camera.online = "1";
            camera.service = "";
            devices.add(camera);
        }

        return devices;
    }

    private void connectAllDevice() {
        for (int i = 0; i < deviceList.size(); i++) {
            CameraRec camera = deviceList.get(i);
            // The loop index travels with the camera so status messages can find its row.
            connectDevice(camera, i);
        }
    }

    private void connectDevice(final CameraRec camera, final int position) {
        // Reset to 0 so a redraw before the result shows the trying state; the message posted next
        // does the same for a row already on screen.
        camera.isLoad = 0;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTTING, position));
        // NewcreateConn returns its result directly, so each call runs on its own thread off the
        // UI thread; results can arrive in any order.
        new Thread() {
            @Override
            public void run() {
                connect(camera, position, 1);
            }
        }.start();
    }

    /**
     * Runs on a worker thread: opens a connection, retries once for most failures, then maps the
     * final code to status fields and posts the matching message. Example: a first call returning
     * 7 is at most 600 and neither 10 nor 105, so a second attempt runs; if that gives 601 the
     * camera is marked connected with style 1.
     */
    private void connect(CameraRec camera, int position, int conntype) {
        String service = camera.service;
        if (TextUtils.isEmpty(service)) {
            // A null or empty service falls back to the default, which is the case for every
            // camera built by integrateDevice.
            service = XmlRequstTool.DEFAULT_SERVICE;
        }
        camera.conn = JNI.NewcreateConn(service, camera.sn, camera.username, camera.password, conntype);
        // Failures other than 10 get one retry with type 1. A password error (10) is not retried,
        // since repeating the same credentials cannot change it, nor a connection (above 600 or 105).
        if (camera.conn <= 600 && camera.conn != 10 && camera.conn != 105) {
            camera.conn = JNI.NewcreateConn(service, camera.sn, camera.username, camera.password, 1);
        }
        // connType keeps the conntype argument, not the type used by the retry.
        camera.connType = conntype;
        Log.d(TAG, camera.sn + ":" + camera.connType + ":" + camera.conn);
        // Any code above 600 counts as success; isLoad 1 makes getView show the connected state on
        // later redraws.
        if (camera.conn > 600) {// 连接成功
            camera.ks = 2;
            camera.isLoad = 1;
            camera.style = 1;
            // 回调刷新界面
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, position));
            // Only with exactly one camera does the settings screen open on its own; the dialog
            // onPostExecute left up is closed first.
            if (deviceList.size() == 1) {
                // 关闭进度条
                progressDlg.dismiss();
                // ap设置界面
                Intent i = new Intent(ApDeviceListActivity.this, ApSettingActivity.class);
                i.putExtra("camera", camera);
                startActivity(i);
            }
        } else if (camera.conn == 105) {// 已连接
            // Also shown as connected, but style 2 instead of 1 sets it apart from a fresh
            // connection.
            camera.ks = 2;
            camera.isLoad = 1;
            camera.style = 2;
            // 回调刷新界面
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, position));
        } else if (camera.conn == 7) {// 设备不在线
            // The isLoad values set here and below, 5, 6, 7 and 4, are the ones getView maps back
            // to offline, password error, timeout and not-reachable text, so changing one side
            // needs the other.
            camera.ks = 3;
            camera.isLoad = 5;
            camera.style = 4;
            // 回调刷新界面
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OFFLINE, position));
        } else if (camera.conn == 10) {// 用户密码错误
            camera.ks = 4;
            camera.isLoad = 6;
            camera.style = 4;
            // 回调刷新界面
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PASSWORD_ERROR, position));
        } else if (camera.conn == 2) {
            camera.ks = 3;
            camera.isLoad = 7;
            camera.style = 4;
            // 回调刷新界面
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMEOUT, position));
        } else {// 不在此局域网
            // Any code at most 600 other than 2, 7, 10 and 105 lands here and is logged with the
            // camera name.
            camera.ks = 3;
            camera.isLoad = 4;
            camera.style = 4;
            Log.d(TAG, "SN:" + camera.name + " conn:" + camera.conn);
            // 回调刷新界面
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CANNOT_CONNECTED, position));
        }
        // Whatever the result, the dialog a single device keeps up ends here.
        progressDlg.dismiss();
    }

    // 根据列表位置查找对应的ViewHolder
    private ViewHolder getViewHolder(int position) {
        // Scans every holder ever created; holderList only grows, one entry per inflated row, and
        // holder.position is rewritten on each rebind, so the first holder now bound to the
        // position is returned. A row off screen has no match and yields null.
        Iterator<ViewHolder> iterator = holderList.iterator();
        while (iterator.hasNext()) {
            ViewHolder holder = iterator.next();
            if (position == holder.position) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Created with the activity on the UI thread, so messages posted by connect threads are
     * handled there; msg.obj carries the row position as an Integer.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CONNECTTING:
                ViewHolder viewHolder = getViewHolder((Integer) msg.obj);
                // A null holder means the row is not on screen; nothing is lost, because getView
                // redraws it from isLoad, which connect set before posting.
                if (viewHolder != null) {
                    viewHolder.tvIs.setText(R.string.tryconnect);
                    viewHolder.ib.setBackgroundResource(R.drawable.set00);
                }
                break;
            case MSG_CONNECTED:
                ViewHolder viewHolder1 = getViewHolder((Integer) msg.obj);
                if (viewHolder1 != null) {
                    viewHolder1.tvIs.setText(R.string.connenction);
                    viewHolder1.ib.setBackgroundResource(R.drawable.set);
                }
                break;
            case MSG_CANNOT_CONNECTED:
                ViewHolder viewHolder2 = getViewHolder((Integer) msg.obj);
                if (viewHolder2 != null) {
                    viewHolder2.tvIs.setText(R.string.noonline);
                    viewHolder2.ib.setBackgroundResource(R.drawable.set02);
                }
                break;
            case MSG_OFFLINE:
                ViewHolder viewHolder3 = getViewHolder((Integer) msg.obj);
                if (viewHolder3 != null) {
                    viewHolder3.tvIs.setText(R.string.offline);
                    viewHolder3.ib.setBackgroundResource(R.drawable.set02);
                }
                break;
            case MSG_PASSWORD_ERROR:
                ViewHolder viewHolder4 = getViewHolder((Integer) msg.obj);
                if (viewHolder4 != null) {
                    viewHolder4.tvIs.setText(R.string.passworderror);
                    viewHolder4.ib.setBackgroundResource(R.drawable.set02);
                }
                break;
            case MSG_TIMEOUT:
                ViewHolder viewHolder5 = getViewHolder((Integer) msg.obj);
                if (viewHolder5 != null) {
                    viewHolder5.tvIs.setText(R.string.timeout);
                    viewHolder5.ib.setBackgroundResource(R.drawable.set02);
                }
                break;
            }
            super.handleMessage(msg);
        };
    };

    // 自定义ViewHolder
    public class ViewHolder {
        public ImageView iv;
        public TextView tvName;
        public TextView tvSn;
        public TextView tvIs;
        public ImageButton ib;
        /**
         * Row index this holder currently shows; getView rewrites it on every bind and
         * getViewHolder matches on it.
         */
        public int position;
    }

    // 自定义适配器
    private class MyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mLayoutInflater;

        public MyAdapter(Context context) {
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Called only once onPostExecute has set the adapter, when deviceList is already
            // filled.
            return deviceList.size();
        }

        public Object getItem(int position) {
            return deviceList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no view is recycled, registering its holder in holderList; a
         * recycled row reuses its tagged holder and is fully rebound from its CameraRec.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { // 缓存对象不存在时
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
            CameraRec c = deviceList.get(position);

            // Uses a cached picture keyed by serial number when one exists, else the default
            // image.
            Bitmap bm = MediaFileUtil.getImageCache(c.getSn());
            if (bm == null) {
                holder.iv.setImageResource(R.drawable.picture_default);
            } else {
                holder.iv.setImageBitmap(bm);
            }
            // A null or empty name shows the noname string instead.
            if (!TextUtils.isEmpty(c.name)) {
                holder.tvName.setText(c.name);
            } else {
                holder.tvName.setText(R.string.noname);
            }
            holder.tvSn.setText(c.sn);
            // The settings button stays hidden, though its tag and background are still kept
            // current for the row.
            holder.ib.setVisibility(View.INVISIBLE);
            holder.ib.setTag(position);
            // connect only sets isLoad 1 for success, yet 2 and 3 also show as connected; any
            // unmapped value, including 0 from connectDevice, shows the trying state, the same as
            // MSG_CONNECTTING.
            if (c.isLoad == 1 || c.isLoad == 2 || c.isLoad == 3) {
                holder.tvIs.setText(R.string.connenction);
                holder.ib.setBackgroundResource(R.drawable.set);
            } else if (c.isLoad == 4) {
                holder.tvIs.setText(R.string.noonline);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else if (c.isLoad == 5) {
                holder.tvIs.setText(R.string.offline);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else if (c.isLoad == 6) {
                holder.tvIs.setText(R.string.passworderror);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else if (c.isLoad == 7) {
                holder.tvIs.setText(R.string.timeout);
                holder.ib.setBackgroundResource(R.drawable.set02);
            } else {
                holder.tvIs.setText(R.string.tryconnect);
                holder.ib.setBackgroundResource(R.drawable.set00);
            }
            return convertView;
        }
    }

}
