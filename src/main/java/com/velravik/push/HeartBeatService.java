/*
 * Runs one worker thread that onStartCommand starts and stopHeartbeat ends. That thread and the
 * service share running and socket, both volatile, so the loop sees stopHeartbeat's writes. Each
 * round opens a socket, has a Timer send the beat from the Timer's own thread, and reads pushed
 * lines until the socket closes or fails. It then waits HEART_BEAT_TIME before reconnecting.
 * Pushed lines are turned into PushMessage and posted to the main thread to open the dialog.
 */
package com.velravik.push;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velravik.camview.entity.CameraRec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import spider.szc.ConnectManager;

/**
 * Keeps the account's heartbeat connection to the push server (PushTools.SERVER, port
 * HEART_BEAT_PORT): a line "HB username token" on connecting and every HEART_BEAT_TIME. Each line
 * the server sends is a pushed message, a JSON alarm or "1001" (logged in on another device): it
 * is acknowledged and shown by PushDialogActivity.
 */
public class HeartBeatService extends Service implements Runnable {

	private static final String TAG = HeartBeatService.class.getSimpleName();

	private String username;
	private String token;
	private volatile boolean running = false;
	private volatile Socket socket;
	private Thread thread;
	private Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper so onPush can start the activity from the main thread.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String user = intent.getStringExtra("username");
			String tk = intent.getStringExtra("token");
			// A redelivered intent with the same username and token leaves the running loop
			// untouched. Any change restarts it with the new values.
			if (thread == null || !TextUtils.equals(user, username) || !TextUtils.equals(tk, token)) {
				stopHeartbeat();
				username = user;
				token = tk;
				running = true;
				thread = new Thread(this, TAG);
				thread.start();
			}
		}
		// After the process is killed, the system restarts the service with the last intent, so
		// the loop resumes with the same login.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		stopHeartbeat();
		super.onDestroy();
	}

	private void stopHeartbeat() {
		// Clearing running first stops the loop from reconnecting. Closing the socket unblocks
		// readLine or connect, and interrupt wakes the sleep between rounds.
		running = false;
		closeSocket();
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void closeSocket() {
		// Copied to a local because the worker may replace socket meanwhile.
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		PushTools.reportAccountState(username, PushTools.STATE_LOGIN);
		while (running) {
			Timer timer = new Timer(TAG + "-beat");
			try {
				Socket s = new Socket();
				// The socket is published before running is checked. A stopHeartbeat in between
				// either breaks here or closes this socket.
				socket = s;
				if (!running) {
					break;
				}
				s.connect(new InetSocketAddress(PushTools.SERVER, PushTools.HEART_BEAT_PORT), PushTools.REQUEST_TIMEOUT);
				final OutputStream out = s.getOutputStream();
				final byte[] beat = ("HB " + username + " " + token + "\n").getBytes(PushTools.ENCODING);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							out.write(beat);
							out.flush();
						} catch (IOException e) {
							closeSocket();
						}
					}
				}, 0, PushTools.HEART_BEAT_TIME);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), PushTools.ENCODING));
				String line;
				while (running && (line = in.readLine()) != null) {
					if (line.trim().length() > 0) {
						onPush(line);
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "heartbeat: " + e);
			} finally {
				// A new Timer each round, so cancelling it stops writes to this socket only.
				timer.cancel();
				closeSocket();
			}
			if (running) {
				try {
					Thread.sleep(PushTools.HEART_BEAT_TIME);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private void onPush(String line) {
		Log.d(TAG, "push: " + line);
		final PushMessage message = PushTools.json4PushMessage(line);
		handler.post(new Runnable() {
			public void run() {
				Intent i = new Intent(HeartBeatService.this, PushDialogActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("message", message);
				if (!TextUtils.isEmpty(message.getDevSn())) {
					CameraRec camera = ConnectManager.getInstance().getCamera(message.getDevSn());
					if (camera != null) {
						i.putExtra("camera", camera);
					}
				}
				startActivity(i);
			}
		});
		// running is cleared so the loop exits after this line instead of reconnecting. This
		// message is not acknowledged.
		if (message.getMsgType() == 1001) {
			// logged in on another device: no more heartbeats for this login
			running = false;
			PushTools.reportAccountState(username, PushTools.STATE_FORCED_LOGOFF);
		} else if (!TextUtils.isEmpty(message.getMsgID())) {
			PushTools.reportACK(username, message.getMsgID());
		}
	}
}
