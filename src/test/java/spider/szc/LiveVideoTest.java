/*
 * Drives P2PLiveVideoActivity under Robolectric against the one camera described in setUp, judging
 * each control by what it leaves behind: JNI state on the open handle, toasts, button backgrounds,
 * files on disk and the result intent. A test either opens the connection itself and hands the
 * handle over in the intent (startConnected) or passes conn 0 so the screen connects on its own.
 * Conditions that other threads bring about are awaited with waitFor rather than asserted at once.
 * tearDown destroys the activity and drops every JNI connection, so no handle outlives its test.
 */
package spider.szc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.Demo.view.VerticalSeekBar;
import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.MediaFileUtil;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.XmlRequstTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import static com.velravik.camview.TestSupport.cameras;
import static com.velravik.camview.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live video screen with a camera of the SDK stand-in, started as the list starts it. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
	/**
	 * Kept so tearDown can take the activity through pause, stop and destroy; it stays null if a
	 * test never started the screen.
	 */
	private ActivityController<P2PLiveVideoActivity> controller;
	private P2PLiveVideoActivity activity;
	private CameraRec camera;
	/**
	 * Wall-clock time the activity was set up; the back-key test measures its wait from it.
	 */
	private long started;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ToolUtil.LOGIN_NAME = "";
		new ToolUtil("").makeFile();
		// One camera line laid out as serial, name, ip, port, user and password; the CameraRec
		// fields below repeat its serial, name and user so the screen's connect can match it.
		cameras("CAM1 Garden 192.0.2.7 80 admin secret");
		// Clears toasts left by an earlier test, since the checks only ask whether a toast was
		// shown at all.
		ShadowToast.reset();
		camera = new CameraRec();
		camera.sn = "CAM1";
		camera.name = "Garden";
		camera.username = "admin";
	}

	@After
	public void tearDown() {
		// Null when the test failed before start ran.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Ends every open handle, including ones a test opened itself and never closed.
		JNI.uninit();
	}

	/**
	 * Password and conn are set before the intent is built, so the screen sees them on creation;
	 * setup() carries the activity through create, start and resume.
	 */
	private void start(String password, int conn) {
		camera.password = password;
		camera.conn = conn;
		Intent intent = new Intent().putExtra("camera", camera);
		controller = Robolectric.buildActivity(P2PLiveVideoActivity.class, intent).setup();
		activity = controller.get();
		started = System.currentTimeMillis();
	}

	private void startConnected() {
		// Opens the connection with the right credentials before the screen starts, so the
		// activity gets an already open handle; handles above 10000 mean success, while 10 and 7
		// are error codes.
		start("secret", JNI.NewcreateConn(XmlRequstTool.DEFAULT_SERVICE, "CAM1", "admin", "secret", 0));
		assertTrue(camera.conn > 10000);
		// The remote-video view being GONE is the sign used throughout that the connection has
		// come up.
		waitFor("the first frame", () -> view(R.id.view_remote_video).getVisibility() == View.GONE);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		assertTrue(view(id).performClick());
	}

	private boolean toast(int id) {
		return ShadowToast.showedToast(activity.getString(id));
	}

	private int background(int id) {
		// The drawable resource id the view's background was inflated from, so a toggle's state
		// can be compared with R.drawable ids.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private static File onlyFile(String dir) {
		// Files are kept per serial, in a subfolder named CAM1 under the given folder.
		File[] files = new File(dir, "CAM1").listFiles();
		// Null unless exactly one file exists and it already has bytes, so waitFor can keep
		// polling until a file has been both created and written to; null is also returned when
		// the folder is missing.
		return files != null && files.length == 1 && files[0].length() > 0 ? files[0] : null;
	}

	private void waitForResult() {
		waitFor("the result", () -> activity.isFinishing());
		// 80 is the result code every exit path of the screen is expected to set.
		assertEquals(80, shadowOf(activity).getResultCode());
	}

	@Test
	public void framesSnapshotRecordingSoundTalkAndBackButton() throws Exception {
		startConnected();
		waitFor("frames to keep the spinner hidden", () -> view(R.id.pb_remote_video).getVisibility() == View.GONE);

		waitFor("the controls to hide", () -> view(R.id.layout_remote_video_control).getVisibility() == View.GONE);
		// The surface is given a 480x800 size so that the tap at 240,400 lands at its centre.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view(R.id.sv_remote_video)).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(0, 480, 800);
		// A DOWN followed by an UP at the same point is a tap, which brings back the controls that
		// hid themselves.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_UP, 240, 400);
		waitFor("a tap to show the controls", () -> view(R.id.layout_remote_video_control).getVisibility() == View.VISIBLE);

		click(R.id.iv_remote_video_capture);
		waitFor("the snapshot", () -> toast(R.string.photook));
		FileInputStream in = new FileInputStream(onlyFile(ToolUtil.IMAGE_PATH));
		// A file starting with the bytes 0xFF 0xD8 is a JPEG.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();

		click(R.id.iv_remote_video_videotape);
		waitFor("the recording to start", () -> toast(R.string.recordstart) && onlyFile(ToolUtil.FILE_PATH) != null);
		click(R.id.iv_remote_video_videotape);
		// The end toast carries the camera name, here Garden, right after the string.
		waitFor("the recording to end", () -> ShadowToast.showedToast(activity.getString(R.string.recordend) + "Garden"));
		File recording = onlyFile(ToolUtil.FILE_PATH);
		// Only the extension is checked; getPlayFileTime below is what proves the file's content.
		assertTrue(recording.getName().endsWith(".v264"));
		assertTrue(JNI.getPlayFileTime(recording.getPath()) >= 0); // closed: it plays

		click(R.id.iv_remote_video_sound);
		waitFor("sound on", () -> toast(R.string.soundopen) && background(R.id.iv_remote_video_sound) == R.drawable.sound_on);
		click(R.id.iv_remote_video_sound);
		waitFor("sound off", () -> toast(R.string.soundclose) && background(R.id.iv_remote_video_sound) == R.drawable.sound_off);

		click(R.id.iv_remote_video_talk);
		waitFor("talk on", () -> toast(R.string.talkopened) && background(R.id.iv_remote_video_talk) == R.drawable.talk_on);
		click(R.id.iv_remote_video_talk);
		waitFor("talk off", () -> toast(R.string.talkclosed) && background(R.id.iv_remote_video_talk) == R.drawable.talk_off);

		int conn = camera.conn;
		click(R.id.iv_remote_video_back);
		waitForResult();
		CameraRec back = (CameraRec) shadowOf(activity).getResultIntent().getSerializableExtra("camera");
		assertEquals("CAM1", back.sn);
		// The same handle coming back shows that leaving the screen hands the connection over
		// instead of destroying it.
		assertEquals(conn, back.conn);
		// Leaving also caches a picture of the camera under its serial.
		assertNotNull(MediaFileUtil.getImageCache("CAM1"));
	}

	@Test
	public void flipsFollowTheRotationBits() {
		startConnected();
		// Each step is a button and the rotation expected after it: vertical toggles bit 1 and
		// horizontal bit 0, so from 0 the values are 2, 0, 1, 3 and then 2.
		int[][] steps = { { R.id.iv_remote_video_vertical, 2 }, { R.id.iv_remote_video_vertical, 0 },
				{ R.id.iv_remote_video_horizontal, 1 }, { R.id.iv_remote_video_vertical, 3 },
				{ R.id.iv_remote_video_horizontal, 2 } };
		for (final int[] step : steps) {
			click(step[0]);
			// The loop variable is final so that the lambda can read step.
			waitFor("rotation " + step[1], () -> JNI.getRotation(camera.conn, 0) == step[1]);
		}
		JNI.setRotation(camera.conn, 0, 7); // out of range: taken as 0
		click(R.id.iv_remote_video_horizontal);
		waitFor("rotation 1", () -> JNI.getRotation(camera.conn, 0) == 1);
	}

	@Test
	public void slidersResetGesturesAndBackKey() throws InterruptedException {
		startConnected();
		click(R.id.iv_remote_video_contrast);
		waitFor("the colour panel", () -> view(R.id.bt_remote_video_reset).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the sliders out
		VerticalSeekBar light = (VerticalSeekBar) view(R.id.vsb_remote_video_control_light);
		VerticalSeekBar contrast = (VerticalSeekBar) view(R.id.vsbremote_video_control_contrast);
		// 50 is the brightness the camera has at the start and after a reset.
		assertEquals(50, light.getProgress());
		// The bar's top is its high end: a touch a fifth of the way down should set light above
		// 65, and one four-fifths down should set contrast below 35.
		drag(light, 0.2f);
		drag(contrast, 0.8f);
		// Kept as final locals so that the lambda below can compare them with what the camera
		// holds.
		final int lightValue = light.getProgress(), contrastValue = contrast.getProgress();
		assertTrue(lightValue > 65 && contrastValue < 35);
		final JNI.VideoColor color = new JNI.VideoColor();
		// getVideoColor answers 0 only for an open handle, so this also proves the connection is
		// still up.
		waitFor("the colour set", () -> JNI.getVideoColor(camera.conn, 0, color) == 0
				&& color.brightness == lightValue && color.contrast == contrastValue);

		click(R.id.bt_remote_video_reset);
		// Reset must both report success and move both sliders back to the middle.
		waitFor("the colour reset", () -> toast(R.string.setok) && light.getProgress() == 50 && contrast.getProgress() == 50);
		// The reset must also reach the camera, not just the sliders.
		JNI.getVideoColor(camera.conn, 0, color);
		assertEquals(50, color.brightness);
		assertEquals(50, color.contrast);

		// swipe left, then up; lifting the finger stops
		swipe(200, 400, 107);
		// Every swipe and pinch starts at 240,400; 107 and 103 are the commands expected for left
		// and up, and 100 for stop.
		swipe(240, 340, 103);
		// pinch out, then in
		pinch(100, 140, 125);
		// Spreading the fingers from 100 to 140 apart is expected to send 125, and closing them
		// from 140 to 100 to send 127.
		pinch(140, 100, 127);

		int conn = camera.conn;
		// Sleeping until 1600 ms after start leaves 100 ms of margin over that window.
		Thread.sleep(Math.max(0, started + 1600 - System.currentTimeMillis())); // back is ignored for 1.5 s after entry
		// Called on the activity directly with a bare DOWN event; no UP follows.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForResult();
		assertEquals(conn, ((CameraRec) shadowOf(activity).getResultIntent().getSerializableExtra("camera")).conn);
	}

	@Test
	public void aCameraThatCannotConnectShowsTheFailureDialog() {
		// With conn 0 the screen opens the connection itself, and the wrong password makes
		// NewcreateConn answer 10.
		start("wrong", 0);
		waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connectfail), shadowOf(dialog).getMessage());
		// GONE here means that connecting has finished, not that it succeeded.
		assertEquals(View.GONE, view(R.id.view_remote_video).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForResult();
		// A failed connect hands back conn 0, not an error code.
		assertEquals(0, ((CameraRec) shadowOf(activity).getResultIntent().getSerializableExtra("camera")).conn);
	}

	@Test
	public void backWhileConnectingDestroysTheNewConnection() {
		// Handles are numbered in sequence, so the one opened here plus one is the handle the
		// screen's own connect will get; this handle is closed only by tearDown.
		int next = JNI.NewcreateConn(XmlRequstTool.DEFAULT_SERVICE, "CAM1", "admin", "secret", 0) + 1;
		// Every static synchronized JNI method locks JNI.class, so while the test holds it the
		// screen's NewcreateConn blocks on entry.
		synchronized (JNI.class) { // the SDK is busy until back is pressed
			start("secret", 0);
			// A thread whose top frame is NewcreateConn shows that the screen has reached the
			// blocked connect before back is pressed.
			waitFor("the connect", () -> Thread.getAllStackTraces().values().stream()
					.anyMatch(t -> t.length > 0 && t[0].getMethodName().equals("NewcreateConn")));
			click(R.id.iv_remote_video_back);
			waitForResult();
		}
		// Once the lock is released the connect completes, and the screen is expected to close the
		// handle it got.
		waitFor("the connect to end", () -> view(R.id.view_remote_video).getVisibility() == View.GONE);
		// -1 means that handle is no longer open.
		assertEquals(-1, JNI.getRotation(next, 0));
	}

	private void touch(int action, float x, float y) {
		// Down and event times are 0 and meta state is 0; recycle returns the event to the pool
		// once the view is done with it.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		view(R.id.sv_remote_video).dispatchTouchEvent(e);
		e.recycle();
	}

	private void drag(VerticalSeekBar bar, float fromTop) {
		assertTrue(bar.getHeight() > 0);
		// The seek bar must already be laid out, since the touch position is a fraction of its
		// measured height.
		float y = bar.getHeight() * fromTop;
		// DOWN, MOVE and UP are all at the same point, taken in the middle of the bar's width.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, y, 0);
			bar.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private void swipe(float toX, float toY, int command) {
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		// The finger stays down until the command has been seen, so the stop that follows is
		// caused by lifting it.
		waitFor("ptz " + command, () -> JNI.getLastPtz(camera.conn) == command);
		touch(MotionEvent.ACTION_UP, toX, toY);
		waitFor("ptz stop", () -> JNI.getLastPtz(camera.conn) == 100);
	}

	private void pinch(float from, float to, int command) {
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		// The second finger goes down as pointer index 1, encoded in the action's pointer-index
		// bits.
		twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from);
		twoFingers(MotionEvent.ACTION_MOVE, from); // the first move only takes the distance
		twoFingers(MotionEvent.ACTION_MOVE, from);
		twoFingers(MotionEvent.ACTION_MOVE, to);
		waitFor("ptz " + command, () -> JNI.getLastPtz(camera.conn) == command);
		// The second finger lifts before the first, as a real pinch ends.
		twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to);
		touch(MotionEvent.ACTION_UP, 240, 400);
		waitFor("ptz stop", () -> JNI.getLastPtz(camera.conn) == 100);
	}

	/** two fingers the given distance apart on a line */
	private void twoFingers(int action, float distance) {
		// Pointer ids 0 and 1 lie on y 400; the first is at x 240 and the second is distance to
		// its right.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 240 + i * distance;
			coords[i].y = 400;
		}
		// The arguments after the coordinates are meta state 0, button state 0, x and y precision
		// 1, device id 0, edge flags 0, source 0 and flags 0.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view(R.id.sv_remote_video).dispatchTouchEvent(e);
		e.recycle();
	}
}
