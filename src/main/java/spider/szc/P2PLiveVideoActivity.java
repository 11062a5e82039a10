/*
 * Shows a remote camera's live stream over a native connection and lets the user control it:
 * sound, talk-back, snapshots, recording, image flips, brightness and contrast, and pan and zoom
 * gestures. One TaskQueue thread runs the blocking native calls in the order they are queued,
 * starting with the connect. Any thread changes views by sending the handler's message codes.
 * VideoHolder takes frames and audio from the native layer, draws frames on the SurfaceView, and
 * runs a watchdog that queues a reconnect after eight seconds without a frame. Flags such as
 * isOpenVideo, isShowing and isCloseAll are shared across these threads and decide which actions
 * may run.
 */
package spider.szc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.BaseActivity;
import com.velravik.camview.Demo.view.VerticalSeekBar;
import com.velravik.camview.RemoteListActivity;
import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.MediaFileUtil;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.VideoQuality;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The activity itself is the listener for button clicks, surface touches, gesture-detector
 * callbacks and slider changes; setListener wires each of these to it.
 */
public class P2PLiveVideoActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener,
		VerticalSeekBar.OnSeekBarChangeListener {

	public static final String TAG = P2PLiveVideoActivity.class.getSimpleName();

	/**
	 * Single worker thread for connecting, stream commands and PTZ, so these calls never run on
	 * the UI thread and never overlap each other.
	 */
	private TaskQueue queue;
	private CameraRec camera;
	/**
	 * isOpenVideo is set once startLiveVideo returns 0. isShowing is set only after the first
	 * frame's dimensions arrive, and the stream buttons are ignored until then.
	 */
	private boolean isOpenVideo, isOpenAudio, isOpenTalkBack, isRecording,
			isShowing;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private int surfaceWidth, surfaceHeight;
	/**
	 * Filled from the device by getVideoColor after a successful connect; the sliders and the
	 * reset button read and send this same object.
	 */
	private JNI.VideoColor color;
	/**
	 * Latest frame bitmap, created in dimensionChanged and refilled on every frame; snapshots and
	 * the image cache saved on leaving both read it.
	 */
	private Bitmap mBmp;
	private Context context;
	/**
	 * Set when the user leaves, so connect loops, first-frame handling and the failure dialog stop
	 * instead of retrying.
	 */
	private boolean isCloseAll;

	// 控件
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ProgressBar progressBar;
	private TextView textView;
	private ImageView iv_remote_video_capture,
			iv_remote_video_videotape, iv_remote_video_sound,
			iv_remote_video_talk, iv_remote_video_contrast,
			iv_remote_video_horizontal, iv_remote_video_vertical,
			iv_remote_video_back, iv_remote_video_dot, iv_remote_white;
	private View layoutControl, layout_remote_video_control_light,
			layout_remote_video_control_contrast, layout_remote_video_dot,
			layout_view_remote_video;
	private VerticalSeekBar vsb_remote_video_control_light,
			vsb_remote_video_control_contrast;
	private Button bt_remote_video_reset;

	// 控件显示消息what
	private final int MSG_VIEW_VISIBILITY = 160, MSG_SHOW_TOAST = 161,
			MSG_SET_TEXT = 162, MSG_SET_BACKGROUND = 163, MSG_SET_PROGRESS = 164;

	/**
	 * Replaced only when a startLiveVideo call returns 0, so it always refers to the holder of the
	 * stream that is currently running.
	 */
	private VideoHolder videoHolder;
	/**
	 * Created with the activity, so it runs on the main thread; worker, timer and native threads
	 * post view changes through it. arg1 carries a visibility, resource id or progress value, and
	 * obj carries the target view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VIEW_VISIBILITY:
				((View) msg.obj).setVisibility(msg.arg1);
				break;
			case MSG_SHOW_TOAST:
				// A null obj means arg1 is a string resource id; otherwise obj is a ready-made
				// String, as stopRecord sends.
				if (msg.obj == null) {
					Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_SET_TEXT:
				((TextView) msg.obj).setText(msg.arg1);
				break;
			case MSG_SET_BACKGROUND:
				((View) msg.obj).setBackgroundResource(msg.arg1);
				break;
			case MSG_SET_PROGRESS:
				((SeekBar) msg.obj).setProgress(msg.arg1);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for as long as the stream is on screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.remote_video_layout);
		context = this;
		// The camera arrives under the "camera" extra and is returned under the same key when the
		// user goes back, with its conn updated.
		camera = (CameraRec) getIntent().getSerializableExtra("camera");

		// Views must be looked up first, because init and setListener both use them.
		findView();
		init();
		setListener();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Drops pending tasks so the disconnect runs next. stopLoop then queues its end marker
		// after it, so the worker thread exits only after disconnecting.
		queue.deleteAllTask();
		queue.addTask(new Runnable() {
			@Override
			public void run() {
				disConnectDevice();
				// 返回时尚未播放而标记下来的连接在此销毁
				if (destroyConn > 10000) {
					JNI.destroyConn(destroyConn);
				}
			}
		});
		queue.stopLoop();
		super.onDestroy();
	}

	private void init() {
		isCloseAll = false;
		// 手势
		gestureDetector = new GestureDetector(context, this);

		// 加显示视频的部分
		surfaceHolder = surfaceView.getHolder();
		surfaceView.setLongClickable(true);
		// Only surfaceChanged matters: it records the surface size so refreshPosition stretches
		// each frame over the whole surface.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				surfaceWidth = width;
				surfaceHeight = height;
				if (videoHolder != null) {
					videoHolder.refreshPosition();
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});

		// The loading overlay stays visible until the first frame arrives or the connect fails.
		showProgressBar();
		// The control bar is shown at entry. A Timer thread hides it three seconds later, going
		// through the handler because it is not on the UI thread.
		handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
				View.VISIBLE, 0, layoutControl));
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
						View.GONE, 0, layoutControl));
			}
		};
		timer.schedule(task, 3 * 1000);

		// The connect is the first queued task, and the queue is started only after it is added.
		queue = new TaskQueue();
		queue.addTask(new Runnable() {
			@Override
			public void run() {
				connectDevice();
			}
		});
		queue.start();
	}

	private void findView() {
		surfaceView = (SurfaceView) findViewById(R.id.sv_remote_video);
		progressBar = (ProgressBar) findViewById(R.id.pb_remote_video);
		textView = (TextView) findViewById(R.id.text_remote_video);
		layoutControl = findViewById(R.id.layout_remote_video_control);
		layout_remote_video_control_light = findViewById(R.id.layout_remote_video_control_light);
		layout_remote_video_control_contrast = findViewById(R.id.layout_remote_video_control_contrast);
		layout_remote_video_dot = findViewById(R.id.layout_remote_video_dot);
		layout_view_remote_video = findViewById(R.id.view_remote_video);

		iv_remote_video_capture = (ImageView) findViewById(R.id.iv_remote_video_capture);
		iv_remote_video_videotape = (ImageView) findViewById(R.id.iv_remote_video_videotape);
		iv_remote_video_sound = (ImageView) findViewById(R.id.iv_remote_video_sound);
		iv_remote_video_talk = (ImageView) findViewById(R.id.iv_remote_video_talk);
		iv_remote_video_contrast = (ImageView) findViewById(R.id.iv_remote_video_contrast);
		iv_remote_video_horizontal = (ImageView) findViewById(R.id.iv_remote_video_horizontal);
		iv_remote_video_vertical = (ImageView) findViewById(R.id.iv_remote_video_vertical);
		iv_remote_video_back = (ImageView) findViewById(R.id.iv_remote_video_back);
		iv_remote_video_dot = (ImageView) findViewById(R.id.iv_remote_video_dot);
		iv_remote_white = (ImageView) findViewById(R.id.iv_remote_white);

		vsb_remote_video_control_light = (VerticalSeekBar) findViewById(R.id.vsb_remote_video_control_light);
		vsb_remote_video_control_contrast = (VerticalSeekBar) findViewById(R.id.vsbremote_video_control_contrast);
		bt_remote_video_reset = (Button) findViewById(R.id.bt_remote_video_reset);
	}

	private void setListener() {
		iv_remote_video_capture.setOnClickListener(this);
		iv_remote_video_videotape.setOnClickListener(this);
		iv_remote_video_sound.setOnClickListener(this);
		iv_remote_video_talk.setOnClickListener(this);
		iv_remote_video_contrast.setOnClickListener(this);
		iv_remote_video_horizontal.setOnClickListener(this);
		iv_remote_video_vertical.setOnClickListener(this);
		iv_remote_video_back.setOnClickListener(this);
		bt_remote_video_reset.setOnClickListener(this);
		vsb_remote_video_control_light.setOnSeekBarChangeListener(this);
		vsb_remote_video_control_contrast.setOnSeekBarChangeListener(this);
		surfaceView.setOnTouchListener(this);
	}

	public void onClick(final View v) {
		// Going back runs on its own thread: it caches the last frame, returns result code 80 with
		// the camera, waits 100 ms and then finishes.
		if (v == iv_remote_video_back) {
			isCloseAll = true; // 使队列中的连接能中止,不再无限连接
			new Thread() {
				@Override
				public void run() {
					// 存图片缓存
					MediaFileUtil.saveImageCache(camera.getSn(), mBmp);
					Intent intent = new Intent(context, RemoteListActivity.class);
					// When no frame has shown yet, the handle is parked in destroyConn and
					// camera.conn is zeroed. The caller then receives 0, and onDestroy tears the
					// connection down.
					if (!isShowing) { // 当还未播放而返回时销毁连接
						destroyConn = camera.conn; // 标记下来,在onDestroy销毁conn
						camera.conn = 0;
					}
					intent.putExtra("camera", camera);
					setResult(80, intent);
					// 延时finish
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					finish();
				}
			}.start();
			return;
		}

		// Other buttons work only while frames are showing, and each one runs on the queue so its
		// native call stays off the UI thread.
		if (isShowing) { // 当前连接到设备并显示数据才执行下列操作
			queue.addTask(new Runnable() {
				@Override
				public void run() {
					if (v == iv_remote_video_sound) {
						onClickSound();
					} else if (v == iv_remote_video_talk) {
						onClickTalk();
					} else if (v == iv_remote_video_capture) {
						onClickCapture();
					} else if (v == iv_remote_video_videotape) {
						onClickVideotape();
					} else if (v == iv_remote_video_vertical) {
						onClickVertical();
					} else if (v == iv_remote_video_horizontal) {
						onClickHorizontal();
					} else if (v == iv_remote_video_contrast) {
						onClickContrast();
					} else if (v == bt_remote_video_reset) {
						onClickDefault();
					}
				}
			});
		}
	}

	private Thread talkThread;

	// 控制音频
	private void onClickSound() {
		// settingSound blocks a second toggle while one is in progress. Turning sound on only
		// enables the stream; the AudioTrack is created lazily by audioReady.
		if (isOpenVideo && !settingSound) {
			settingSound = true;
			if (isOpenAudio) {
				Log.d("ewd", "stopLiveAudio");
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
						R.string.soundclose, 0));
				handler.sendMessage(handler.obtainMessage(MSG_SET_BACKGROUND,
						R.drawable.sound_off, 0, iv_remote_video_sound));
				JNI.stopLiveAudio(camera.conn);
				isOpenAudio = false;
				videoHolder.stopAudio();
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
						R.string.soundopening, 0));
				int ret = JNI.startLiveAudio(camera.conn);
				Log.i("ewd", "startLiveAudio:" + ret);
				if (ret == 0) {
					handler.sendMessage(handler.obtainMessage(
							MSG_SET_BACKGROUND, R.drawable.sound_on, 0,
							iv_remote_video_sound));
					handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
							R.string.soundopen, 0));
					isOpenAudio = true;
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
							R.string.soundopen_error, 0));
					isOpenAudio = false;
				}
			}
			settingSound = false;
		}
	}

	private boolean settingSound, settingTalking;

	// 手机对讲
	private void onClickTalk() {
		// Turning talk-back on starts a thread that records the microphone and streams it; turning
		// it off ends that thread and releases the recorder.
		if (isOpenVideo && !settingTalking) {
			settingTalking = true;
			if (isOpenTalkBack) {
				Log.d(TAG, "stopAudioRecord");
				// Cleared, then the recording thread is awaited, so the read loop has ended and any
				// recorder it made is set before it is released here.
				isOpenTalkBack = false; // 让录音线程的循环结束
				talkThread.interrupt();
				try {
					talkThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (audioRecord != null) {
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
				}
				handler.sendMessage(handler.obtainMessage(MSG_SET_BACKGROUND,
						R.drawable.talk_off, 0, iv_remote_video_talk));
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
						R.string.talkclosed, 0));
				JNI.stopAudio(camera.conn);
			} else {
				// Set before the thread starts, because its read loop runs only while this flag is
				// true.
				isOpenTalkBack = true;
				talkThread = new Thread() {
					public void run() {
						Log.d(TAG, "startAudioRecord");
						// Records 8000 Hz mono 16-bit PCM, using the smallest buffer the platform
						// allows for that format, and reads one buffer at a time.
						int recBufSize = AudioRecord.getMinBufferSize(8000,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						audioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, 8000,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, recBufSize);
						byte[] buffer = new byte[recBufSize];
						audioRecord.startRecording();
						handler.sendMessage(handler.obtainMessage(
								MSG_SET_BACKGROUND, R.drawable.talk_on, 0,
								iv_remote_video_talk));
						handler.sendMessage(handler.obtainMessage(
								MSG_SHOW_TOAST, R.string.talkopened, 0));
						while (isOpenTalkBack && audioRecord != null) {
							int lastBufSize = audioRecord.read(buffer, 0,
									recBufSize);
							// read can return 0 or a negative error code; only a positive byte
							// count is sent.
							if (lastBufSize > 0) {
								JNI.sendAudio(camera.conn, buffer,
										lastBufSize, 2);
							}
						}
					}
				};
				talkThread.start();
			}
			settingTalking = false;
		}
	}

	// 手机截图
	private void onClickCapture() {
		if (isOpenVideo) {
			if (mBmp == null) {
				return;
			}
			// Snapshots go in a folder named after the serial under IMAGE_PATH. If mkdir fails,
			// the code tries to create a plain file at that path instead.
			String pf = ToolUtil.IMAGE_PATH + "/";
			final File file = new File(pf, camera.sn);
			if (!file.exists()) {
				if (!file.mkdir()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The white flash overlay is animated on the UI thread, while the save continues on
			// the queue thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					photoAnimation(iv_remote_white);
				}
			});

			// The file name is the camera name followed by a 14-digit timestamp, ending in .jpg.
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			String s = f.format(new Date());
			File dr = new File(file, camera.name.toString() + s + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(dr);
				// Writes the current frame as a JPEG at quality 75; a failure shows the photofail
				// toast.
				mBmp.compress(Bitmap.CompressFormat.JPEG, 75, out);// 把数据写入文件
				out.close();
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
						R.string.photook, 0));
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
						R.string.photofail, 0));
			}
		}
	}

	private void photoAnimation(final ImageView imageView) {
		// Fades in from 0 to 1 over 300 ms, then repeats once in reverse, so the flash lasts about
		// 600 ms. The overlay is visible from start to end.
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(300);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
						View.VISIBLE, 0, imageView));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
						View.INVISIBLE, 0, imageView));
			}
		});
		imageView.startAnimation(animation);
		imageView.invalidate();
	}

	// 录像
	private void onClickVideotape() {
		if (isOpenVideo) {
			String fileName;
			// The label shown when recording stops is the camera name, or the serial when the name
			// is empty.
			if (!TextUtils.isEmpty(camera.name)) {
				fileName = camera.name;
			} else {
				fileName = camera.sn;
			}

			try {
				if (isRecording) {
					stopRecord(fileName);
				} else {
					startRecord(fileName);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 开始录像
	private void startRecord(String fileName) throws IOException {
		// Recording starts only when external storage is mounted; otherwise nothing happens and no
		// message is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String pf = ToolUtil.FILE_PATH + "/";
			File dir = new File(pf, camera.sn);
			if (!dir.exists()) {
				if (!dir.mkdir()) {
					dir.createNewFile();
				}
			}

			Calendar dt = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so 1 is added; a month index of 0 is written as 01 in
			// the name "yyyy-MM-dd_HH_mm_ss.v264".
			String filePath = String.format("%s/%04d-%02d-%02d_%02d_%02d_%02d.v264",
					dir.getAbsolutePath(), dt.get(Calendar.YEAR),
					dt.get(Calendar.MONTH) + 1, dt.get(Calendar.DAY_OF_MONTH),
					dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE),
					dt.get(Calendar.SECOND));
			int ret = JNI.startRecord(camera.conn, filePath, fileName);
			if (ret == 0) {
				handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
						R.string.recordstart, 0));
				handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
						View.VISIBLE, 0, layout_remote_video_dot));
				isRecording = true;
				// Blinks the red dot once per second while isRecording is true, then hides the
				// dot's layout when recording stops.
				new Thread() {
					public void run() {
						while (isRecording) {
							try {
								if (iv_remote_video_dot.isShown()) {
									handler.sendMessage(handler.obtainMessage(
											MSG_VIEW_VISIBILITY, View.INVISIBLE, 0,
											iv_remote_video_dot));
								} else {
									handler.sendMessage(handler.obtainMessage(
											MSG_VIEW_VISIBILITY, View.VISIBLE, 0,
											iv_remote_video_dot));
								}
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						handler.sendMessage(handler.obtainMessage(
								MSG_VIEW_VISIBILITY, View.INVISIBLE, 0,
								layout_remote_video_dot));
					}
				}.start();
			}
		}
	}

	// 停止录像
	private void stopRecord(String fileName) {
		// Cleared first, so the blink thread leaves its loop within about a second.
		isRecording = false;
		JNI.stopRecord(camera.conn);
		// Sends a String in obj, so the handler shows the recordend text followed by the file
		// label.
		handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,getString(R.string.recordend)+fileName));
		handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
				View.INVISIBLE, 0, layout_remote_video_dot));
	}

	// 上下翻转
	private void onClickVertical() {
		if (isOpenVideo) {
			// Rotation is handled as two bits, and any value above 3 counts as 0. This toggles bit
			// 1 and keeps bit 0: for example 1 becomes ((1&2)^2)|(1&1) = 3, and 3 becomes 1.
			int v = JNI.getRotation(camera.conn, 0);
			if (v > 3) {
				v = 0;
			}
			v = (v & 2) ^ 2 | (v & 1);
			JNI.setRotation(camera.conn, 0, v);
		}
	}

	// 左右翻转
	private void onClickHorizontal() {
		if (isOpenVideo) {
			// Toggles bit 0 and keeps bit 1: for example 2 becomes ((2&1)^1)|(2&2) = 3, and 0
			// becomes 1.
			int v = JNI.getRotation(camera.conn, 0);
			if (v > 3) {
				v = 0;
			}
			v = (v & 1) ^ 1 | (v & 2);
			JNI.setRotation(camera.conn, 0, v);
		}
	}

	private boolean isShowContrast = false;
	
	// 调整摄像头
	private void onClickContrast() {
		// Shows or hides the brightness slider, the contrast slider and the reset button together,
		// and flips isShowContrast to match.
		if (isShowContrast) {
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.GONE, 0, layout_remote_video_control_light));
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.GONE, 0, layout_remote_video_control_contrast));
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.GONE, 0, bt_remote_video_reset));
		} else {
			// Before the sliders appear, their ranges are set to the ToolUtil maximums and their
			// positions to the values read from the device.
			vsb_remote_video_control_light.setMax(ToolUtil.MAX_BRIGHTNESS);
			vsb_remote_video_control_contrast.setMax(ToolUtil.MAX_CONTRAST);
			vsb_remote_video_control_light.setProgress(color.brightness);
			vsb_remote_video_control_contrast.setProgress(color.contrast);

			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.VISIBLE, 0, layout_remote_video_control_light));
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.VISIBLE, 0, layout_remote_video_control_contrast));
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.VISIBLE, 0, bt_remote_video_reset));
		}
		isShowContrast = !isShowContrast;
	}

	@Override
	public void onProgressChanged(VerticalSeekBar verticalSeekBar,
			int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
		// The new value is sent only when the finger lifts. Clearing the queue first means only
		// the latest color setting is pending, but it also drops any other task still waiting.
		if (verticalSeekBar == vsb_remote_video_control_light) {
			color.brightness = verticalSeekBar.getProgress();
			queue.deleteAllTask();
			queue.addTask(new Runnable() {
				@Override
				public void run() {
					JNI.setVideoColor(camera.conn, 0, color);
				}
			});
		} else if (verticalSeekBar == vsb_remote_video_control_contrast) {
			color.contrast = verticalSeekBar.getProgress();
			queue.deleteAllTask();
			queue.addTask(new Runnable() {
				@Override
				public void run() {
					JNI.setVideoColor(camera.conn, 0, color);
				}
			});
		}
	}

	// 恢复默认
	private void onClickDefault() {
		// Both values go back to 50, and the sliders and the toast are updated only when the
		// device accepts the change with 0.
		color.brightness = 50;
		color.contrast = 50;
		int ret = JNI.setVideoColor(camera.conn, 0, color);
		if (ret == 0) {
			handler.sendMessage(handler.obtainMessage(MSG_SET_PROGRESS,
					color.brightness, 0, vsb_remote_video_control_light));
			handler.sendMessage(handler.obtainMessage(MSG_SET_PROGRESS,
					color.contrast, 0, vsb_remote_video_control_contrast));
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
					R.string.setok, 0));
		}
	}

	// 切换为标清的回调
	private void onClickSDPop() {
		// The watchdog is stopped first so it cannot start a reconnect while the stream is
		// restarted. This differs from onClickHDPop only in the stream argument, STREAM_SD here, and the
		// toast.
		videoHolder.stopCheckDataComming();
		// The new holder is kept only if startLiveVideo succeeds. On failure the old watchdog is
		// already stopped, so noDataComming starts the reconnect itself.
		JNI.stopLiveVideo(camera.conn);
		VideoHolder videoHolder = new VideoHolder();
		int ret = JNI.startLiveVideo(camera.conn,
				VideoQuality.getVideoQuality(camera), ToolUtil.STREAM_SD, videoHolder);
		if (ret == 0) {
			this.videoHolder = videoHolder;
			isOpenVideo = true;
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
					R.string.fbmodifyokb, 0));
		} else {
			isOpenVideo = false;
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
					R.string.fbmodifyfail, 0));
			noDataComming();
		}
	}

	// 切换为高清的回调
	private void onClickHDPop() {
		// Same steps as the SD switch, but it asks for ToolUtil.STREAM_HD and shows the
		// fbmodifyoka toast on success.
		videoHolder.stopCheckDataComming();
		JNI.stopLiveVideo(camera.conn);
		VideoHolder videoHolder = new VideoHolder();
		int ret = JNI.startLiveVideo(camera.conn,
				VideoQuality.getVideoQuality(camera), ToolUtil.STREAM_HD, videoHolder);
		if (ret == 0) {
			this.videoHolder = videoHolder;
			isOpenVideo = true;
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
					R.string.fbmodifyoka, 0));
		} else {
			isOpenVideo = false;
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST,
					R.string.fbmodifyfail, 0));
			noDataComming();
		}
	}

	/**
	 * Handle parked when the user leaves before any frame; onDestroy destroys it if it is above
	 * 10000.
	 */
	private int destroyConn = 0;

	private void connectDevice() {
		// Runs on the queue thread. It makes up to two attempts, each creating a connection when
		// needed and then starting the stream, and it stops early once isCloseAll is set.
		if (!isCloseAll) {
			Log.d(TAG, "connectDevice:" + camera.conn + " connType:" + camera.connType);
			String service = camera.service;
			if (TextUtils.isEmpty(service)) {
				service = XmlRequstTool.DEFAULT_SERVICE;
			}

			// With two attempts, i = 0 uses the camera's own connType. At i = 1, connType is
			// switched to 3 if LOGIN_NAME is not empty.
			final int reConnectCount = 2;
			for (int i = 0; i < reConnectCount; i++) {
				if (isCloseAll) { // 用户已中止时不再继续连接
					break;
				} else if (i >= reConnectCount - 1
						&& !TextUtils.isEmpty(ToolUtil.LOGIN_NAME)) {
					camera.connType = 3;
				}

				// A handle below 10000 counts as no connection, so a new one is created. A handle
				// already above 10000, for example one passed in with the camera, is reused.
				if (camera.conn < 10000) {
					handler.sendMessage(handler.obtainMessage(MSG_SET_TEXT,
							R.string.video_connect, 0, textView));
					camera.conn = JNI.NewcreateConn(service, camera.sn,
							camera.username, camera.password, camera.connType);
					Log.d(TAG, "NewcreateConn:" + camera.conn + " type:"
							+ camera.connType);
				}

				if (!isCloseAll) {
					if (camera.conn > 10000) {
						handler.sendMessage(handler.obtainMessage(MSG_SET_TEXT,
								R.string.plswait, 0, textView));
						VideoHolder videoHolder = new VideoHolder();
						// On success it returns right away. The watchdog starts later, when the
						// first frame's dimensions arrive through firstFrameComming.
						int ret = JNI.startLiveVideo(camera.conn, VideoQuality
								.getVideoQuality(camera), ToolUtil
								.getVideoStream(true), videoHolder);
						Log.d(TAG, "startLiveVideo:" + ret);
						if (ret == 0) {
							this.videoHolder = videoHolder;
							isOpenVideo = true;
							color = new JNI.VideoColor();
							JNI.getVideoColor(camera.conn, 0, color);
							return;
						} else {
							Log.d(TAG, "destroyConn:" + camera.conn);
							handler.sendMessage(handler.obtainMessage(
									MSG_SET_TEXT, R.string.video_connect, 0,
									textView));
							// A failed stream destroys the connection and zeroes the handle, so
							// the next attempt creates a new one.
							JNI.destroyConn(camera.conn);
							camera.conn = 0;
						}
					}
				} else {
					break;
				}
			}

			// Reached only when every attempt has failed or the user left. It cleans up the
			// handle, hides the overlay and offers a dialog whose OK acts like the back button.
			if (camera.conn > 10000) {
				JNI.destroyConn(camera.conn);
			}
			camera.conn = 0;
			hideProgressBar();

			// 连接失败
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.filetitle);
					builder.setMessage(R.string.connectfail);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									P2PLiveVideoActivity.this
											.onClick(iv_remote_video_back);
								}
							});
					// Checked again on the UI thread, because the user may have left while the
					// attempts were running.
					if (!isCloseAll) {
						builder.show();
					}
				}
			});
		}
	}

	private void disConnectDevice() {
		// A handle of 1001 returns at once. Otherwise work is done only for 555 or handles above
		// 600, so a zero handle does nothing.
		if (camera.conn == 1001) {
			return;
		} else if (camera.conn == 555 || camera.conn > 600) {
			Log.d(TAG, "disConnectDevice");
			if (videoHolder != null) {
				videoHolder.stopCheckDataComming();
			}
			// Each active feature is switched off through its own toggle: talk-back, then
			// recording, then sound. These toggles run inline here because this already runs on
			// the queue thread.
			if (isOpenTalkBack) {
				onClickTalk();
			}
			if (isRecording) {
				onClickVideotape();
			}
			if (isOpenAudio) {
				onClickSound();
			}
			if (isOpenVideo) {
				isOpenVideo = false;
				JNI.stopLiveVideo(camera.conn);
			}
		}
	}

	private boolean getNetCheck() {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info.isAvailable();
	}

	private long enterTime = System.currentTimeMillis();

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "BACK KEY DOWN");
			// A back press in the first 1.5 s is still consumed, because ret stays true, but it
			// does not leave the screen.
			if (System.currentTimeMillis() - enterTime > 1500) {// 刚进入页面时忽略返回键
				onClick(iv_remote_video_back);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Called from the native frame callback in dimensionChanged. It enables the stream buttons,
	 * hides the overlay and queues the start of the watchdog.
	 */
	private void firstFrameComming() {
		if (!isCloseAll) { // 不要在中止后执行
			isShowing = true;
			hideProgressBar();
			queue.addTask(new Runnable() {
				@Override
				public void run() {
					videoHolder.startCheckDataComming();
				}
			});
		}
	}

	private void noDataComming() {
		// Cleared right away, so button taps are ignored while the queued teardown and reconnect
		// run.
		isShowing = false;
		// 看门狗判断为不再有数据流,为了确保,发出关断流命令,这个过程要显示正在连接
		queue.addTask(new Runnable() {
			@Override
			public void run() {
				showProgressBar();
				disConnectDevice();
				// The handle is destroyed and zeroed here, so connectDevice creates a fresh
				// connection instead of reusing this one.
				if (camera.conn > 10000) {
					JNI.destroyConn(camera.conn);
					camera.conn = 0;
				}
				connectDevice();
			}
		});
	}

	/**
	 * A scroll counts as a pan only when one axis's distance is more than this many pixels larger
	 * than the other's.
	 */
	private int MIN_VELOCITY = 5;
	/**
	 * Each flag lets a direction or zoom command go out once per gesture. Lifting the finger sends
	 * the stop command and clears all the flags.
	 */
	private boolean turnLeft, turnRight, turnUp, turnDown, zoomIn, zoomOut;
	private double preDistance = 0;

	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			preDistance = 0; // each pinch measures from its own first move
		}
		// With two fingers, each move compares the finger spacing with the previous move. A change
		// of more than 10 px queues one zoom command.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 2) {
				float x_0 = event.getX(0);
				float y_0 = event.getY(0);
				float x_1 = event.getX(1);
				float y_1 = event.getY(1);
				final double distance = Math.sqrt((x_0 - x_1) * (x_0 - x_1)
						+ (y_0 - y_1) * (y_0 - y_1));
				final double ret = distance - preDistance;
				// Right after a reset, preDistance is 0, so the first move only records the
				// spacing. For example, 200 px then 215 px gives ret = 15 and one zoom-in.
				if (this.preDistance > 1) {
					queue.addTask(new Runnable() {
						public void run() {
							if (ret > 10 && !zoomIn) {
								zoomIn = true;
								zoomOut = false;
								JNI.ptzControl(camera.conn, 125, 0, 0);
								Log.d(TAG, "zoomIn:" + ret);
							} else if (ret < -10 && !zoomOut) {
								zoomOut = true;
								zoomIn = false;
								JNI.ptzControl(camera.conn, 127, 0, 0);
								Log.d(TAG, "zoomOut:" + ret);
							}
						}
					});
				}
				preDistance = distance;
				return result;
			} else {
				// Once a zoom has started, single-finger moves are consumed so the gesture
				// detector does not also pan.
				if (zoomIn || zoomOut) {
					return result;
				}
			}
		}

		// The stop command clears the queue when it runs, so movement tasks queued behind it are
		// dropped. It then resets every gesture flag and the pinch spacing.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& (turnLeft || turnRight || turnUp || turnDown || zoomIn || zoomOut)) {
			queue.addTask(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "onTouch up");
					queue.deleteAllTask();
					JNI.ptzControl(camera.conn, 100, 0, 0);
					turnLeft = false;
					turnRight = false;
					turnUp = false;
					turnDown = false;
					zoomIn = false;
					zoomOut = false;
					preDistance = 0;
				}
			});
		} else {
			result = gestureDetector.onTouchEvent(event);
		}
		return result;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d(TAG, "onFling");
		return false;
	}

	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "onDown");
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			final float distanceX, final float distanceY) {
		// distanceX is the previous x minus the current x, so it is positive when the finger moves
		// left. For example, distanceX 12 and distanceY 3 differ by 9, which is more than 5, so a
		// turnLeft command is sent.
		queue.addTask(new Runnable() {
			@Override
			public void run() {
				if (isOpenVideo) {
					float absX = Math.abs(distanceX);
					float absY = Math.abs(distanceY);
					if (absX > absY && (absX - absY) > MIN_VELOCITY) {
						if (distanceX > 0) {
							if (!turnLeft) { // 防止按住不放时多次通知,使操作不灵敏
								turnLeft = true;
								Log.d(TAG, "onScroll turnLeft");
								JNI.ptzControl(camera.conn, 107, 0, 0);
							}
						} else {
							if (!turnRight) {
								turnRight = true;
								Log.d(TAG, "onScroll turnRight");
								JNI.ptzControl(camera.conn, 105, 0, 0);
							}
						}
					} else if (absX < absY && (absY - absX) > MIN_VELOCITY) {
						if (distanceY > 0) {
							if (!turnUp) {
								turnUp = true;
								Log.d(TAG, "onScroll turnUp");
								JNI.ptzControl(camera.conn, 103, 0, 0);
							}
						} else {
							if (!turnDown) {
								turnDown = true;
								Log.d(TAG, "onScroll turnDown");
								JNI.ptzControl(camera.conn, 101, 0, 0);
							}
						}
					}
				}
			}
		});
		return false;
	}

	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "onLongPress");
	}

	public void onShowPress(MotionEvent e) {
		Log.d(TAG, "onShowPress");
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// Taps within 100 px of the top, left or right edge are ignored. On a 1080 px wide
		// surface, x must lie between 100 and 980.
		if (e.getY() < 100 || e.getX() < 100 || e.getX() > surfaceWidth - 100) {
			return false;
		}
		Log.d(TAG, "onSingleTapUp x:"+e.getX()+" y:"+e.getY());
		// Hiding the control bar also closes the slider panels and resets isShowContrast, so the
		// next contrast click opens them again.
		if (layoutControl.isShown()) {
			if (isShowContrast) {
				handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
						View.GONE, 0, layout_remote_video_control_light));
				handler
						.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
								View.GONE, 0,
								layout_remote_video_control_contrast));
				handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
						View.GONE, 0, bt_remote_video_reset));
				isShowContrast = false;
			}
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.GONE, 0, layoutControl));
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_VIEW_VISIBILITY,
					View.VISIBLE, 0, layoutControl));
		}
		return false;
	}

	private GestureDetector gestureDetector;

	/**
	 * Often called from the queue or native threads, so the overlay change is posted to the UI
	 * thread.
	 */
	private void showProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout_view_remote_video.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout_view_remote_video.setVisibility(View.GONE);
			}
		});
	}

	// 视频流数据回调
	private class VideoHolder implements ColorArray {

		/**
		 * Keeps the watchdog loop running; stopCheckDataComming clears it and interrupts the sleep
		 * so the loop ends quickly.
		 */
		private boolean isRun;
		// 视频用到的private Bitmap mBmp; 数据在surfaceView中显示
		private IntBuffer mBmpBuffer;
		/**
		 * The native layer writes each decoded frame into this array; IntBuffer wraps it so the
		 * pixels can be copied into mBmp.
		 */
		private int[] mColors;
		private int mPicWidth, mPicHeight;
		private RectF mDstR = new RectF();
		private byte[] mPcmAudio;
		/**
		 * Set by every frameReady and when the watchdog starts; the watchdog measures the silence
		 * from this time.
		 */
		private long lastInComming = 0;
		// 检查数据是否持续到来,超时则重新连接
		private Thread check = new Thread() {
			@Override
			@SuppressWarnings("static-access")
			public void run() {
				// Checks once per second. After more than 4 s without a frame it shows the
				// spinner, and after more than 8 s it stops and queues a reconnect; for example, 5
				// s of silence shows the spinner only.
				while (isRun) {
					long time = System.currentTimeMillis() - lastInComming;

					if (time > 4000) {
						handler.sendMessage(handler.obtainMessage(
								MSG_VIEW_VISIBILITY, View.VISIBLE, 0,
								progressBar));
					} else {
						handler.sendMessage(handler.obtainMessage(
								MSG_VIEW_VISIBILITY, View.GONE, 0, progressBar));
					}

					if (time > 8000) {
						isRun = false;
						noDataComming();
						return;
					} else {
						try {
							this.sleep(1000);
						} catch (InterruptedException e) {
							// 被中断后重新检查isRun
						}
					}
				}
			}
		};

		public void onProgress(int permille, int msec) {
		}

		/**
		 * Sizes the pixel array to width times height, for example 1280 × 720 gives 921,600 ints,
		 * and makes a matching bitmap. It then calls firstFrameComming, so each stream's first
		 * frame enables the controls.
		 */
		public boolean dimensionChanged(int width, int height) {
			Log.d(TAG, "dimensionChanged:." + width + " * " + height);
			this.mPicWidth = width;
			this.mPicHeight = height;
			this.mColors = new int[(this.mPicWidth * this.mPicHeight)];
			this.mBmpBuffer = IntBuffer.wrap(this.mColors);
			
			mBmp = Bitmap.createBitmap(this.mPicWidth, this.mPicHeight,
					Bitmap.Config.RGB_565);
			refreshPosition();
			firstFrameComming();
			return this.mColors != null;
		}

		/**
		 * Hands the array created in dimensionChanged to the native layer, which writes pixels
		 * into it.
		 */
		public int[] getColorBuffer() {
			Log.d(TAG, "getColorBuffer..." + this.mColors);
			return this.mColors;
		}

		/**
		 * The timestamp is updated before drawing, so the watchdog sees the stream as alive even
		 * if no canvas is available for that frame.
		 */
		public void frameReady() {
			lastInComming = System.currentTimeMillis();
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				if (this.mBmpBuffer != null) {
					this.mBmpBuffer.rewind();
					mBmp.copyPixelsFromBuffer(this.mBmpBuffer);
					canvas.drawBitmap(mBmp, null, this.mDstR, null);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

		/**
		 * 16,000 bytes is one second of 8000 Hz mono 16-bit audio, since 8000 × 2 = 16,000.
		 */
		public byte[] allocateAudioBuffer() {
			this.mPcmAudio = new byte[16000];
			Log.d(TAG, "allocateAudioBuffer:" + this.mPcmAudio.length);
			return this.mPcmAudio;
		}

		/**
		 * The first call only creates and starts the track, without writing that packet. Later
		 * calls pass samples to write as the byte count.
		 */
		public void audioReady(int samples) {
			if (audioTrack != null) {
				int err = audioTrack.write(this.mPcmAudio, 0, samples);
				if (err < 0) {
					Log.d(TAG, "AudioTrack::write: " + err);
				}
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 16 * 1000,
						AudioTrack.MODE_STREAM);
				audioTrack.play();
			}
		}

		/**
		 * The track is released and set to null, so the next audioReady builds a new one.
		 */
		public void stopAudio() {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
		}

		/**
		 * The timestamp is reset before the thread starts, so the watchdog does not see a stale
		 * gap at once.
		 */
		public void startCheckDataComming() {
			Log.d(TAG, "startCheckDataComming");
			isRun = true;
			lastInComming = System.currentTimeMillis();
			check.start();
		}

		public void stopCheckDataComming() {
			Log.d(TAG, "stopCheckDataComming");
			isRun = false;
			check.interrupt();
		}

		/**
		 * The destination rectangle covers the whole surface, so frames are stretched to its
		 * current size whatever their own dimensions are.
		 */
		public void refreshPosition() {
			this.mDstR.top = 0;
			this.mDstR.left = 0;
			this.mDstR.bottom = surfaceHeight;
			this.mDstR.right = surfaceWidth;
		}
	}

	/**
	 * A single consumer thread that runs Runnables one at a time in FIFO order from an unbounded
	 * blocking queue.
	 */
	private class TaskQueue extends Thread {

		private LinkedBlockingQueue<Runnable> queue;
		private boolean isLoop;

		public TaskQueue() {
			queue = new LinkedBlockingQueue<Runnable>();
			isLoop = true;
		}

		// 添加任务到队列中.
		public void addTask(Runnable runnable) {
			// offer on an unbounded LinkedBlockingQueue adds the task without blocking the caller.
			queue.offer(runnable);
		}

		// 中止任务,但要把queue里所有任务执行完
		public void stopLoop() {
			// The stop itself is a queued task, so everything queued before it still runs before
			// the loop ends.
			queue.offer(new Runnable() {
				@Override
				public void run() {
					isLoop = false;
				}
			});
		}

		// 中止任务,并不管queue里有没有未执行的任务
		public void stopLoopNow() {
			// A no-op task is queued after clearing, so a take that is waiting wakes up and sees
			// isLoop false.
			isLoop = false;
			queue.clear(); // 清空队列后放入空任务,唤醒阻塞的take
			queue.offer(new Runnable() {
				public void run() {
				}
			});
		}

		/**
		 * Removes only tasks that are still waiting; a task that is already running finishes.
		 */
		public void deleteAllTask() {
			queue.clear();
		}

		/**
		 * take blocks while the queue is empty. Exceptions are caught, so one failing task does
		 * not end the loop, and isLoop is checked after each task.
		 */
		public void run() {
			while (isLoop) {
				try {
					Runnable task = queue.take();
					task.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
