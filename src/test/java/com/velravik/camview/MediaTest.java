/*
 * Checks the pictures and recordings tabs and the playback screen against files written into
 * ToolUtil's picture and recording folders. picturesTab writes JPEG snapshots into per-camera
 * folders and checks the folder list, the picture grid and the refresh after a pause and resume.
 * recordingsTabAndPlayback records live video through the JNI calls, lists it beside a file that
 * is no recording, and then drives PlaybackVideoActivity's clock, pause button and seek bar. The
 * clock is checked by idling the main looper until its text reads an expected value. record swaps
 * the camera list system property for its own camera and puts the old value back when it is done.
 */
package com.velravik.camview;

import static com.velravik.camview.TestSupport.cameras;
import static com.velravik.camview.TestSupport.row;
import static com.velravik.camview.TestSupport.str;
import static com.velravik.camview.TestSupport.text;
import static com.velravik.camview.TestSupport.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrevio.IPCameraHA.R;
import com.velravik.camview.util.ToolUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import spider.szc.ColorArray;
import spider.szc.JNI;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/** Pictures tab: one row a camera folder with its count; a row shows its pictures; a new snapshot shows on resume */
	@Test
	public void picturesTab() throws Exception {
		// The app's folders are prepared first, so that camera folders can be made under
		// ToolUtil.IMAGE_PATH.
		new ToolUtil("pictures").makeFile();
		File camA = new File(ToolUtil.IMAGE_PATH, "CAMA");
		camA.mkdirs();
		// An empty camera folder still gets a row, with a count of 0.
		new File(ToolUtil.IMAGE_PATH, "CAMB").mkdirs();
		snapshot(camA, "Garden20240101120000.jpg");
		snapshot(camA, "Garden20240101120005.jpg");

		ActivityController<ImageListActivity> controller = Robolectric.buildActivity(ImageListActivity.class).setup();
		ImageListActivity activity = controller.get();
		AbsListView folders = (AbsListView) activity.findViewById(R.id.imagelist);
		// Each row shows the folder name with its picture count in parentheses: CAMA holds the two
		// snapshots.
		assertEquals("CAMA(2)", text(row(folders, 0), R.id.tvSn));
		assertEquals("CAMB(0)", text(row(folders, 1), R.id.tvSn));

		// Picking a folder hides the folder list and shows that folder's pictures in the gallery.
		click(folders, 0);
		AbsListView pictures = (AbsListView) activity.findViewById(R.id.gallery);
		assertEquals(View.GONE, folders.getVisibility());
		assertEquals(View.VISIBLE, pictures.getVisibility());
		assertEquals(2, pictures.getAdapter().getCount());
		// The second snapshot written is the second cell, and it has a thumbnail drawn from the
		// JPEG.
		View cell = row(pictures, 1);
		assertEquals("Garden20240101120005.jpg", text(cell, R.id.tvName));
		assertNotNull(((ImageView) cell.findViewById(R.id.imageicon)).getDrawable());

		// the tab is left, a snapshot is taken, the tab is shown again
		controller.pause();
		snapshot(camA, "Garden20240101120010.jpg");
		// Resume reads the folder again, so the third snapshot is counted without reopening the
		// tab.
		controller.resume();
		assertEquals(3, pictures.getAdapter().getCount());
		// Back is consumed while the gallery shows. It returns to the folders, whose count for
		// CAMA now reads 3.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, folders.getVisibility());
		assertEquals("CAMA(3)", text(row(folders, 0), R.id.tvSn));
	}

	/** Recordings tab: a recording of the SDK lists with its length and plays: time runs, pause, seek, end rewinds and pauses */
	@Test
	public void recordingsTabAndPlayback() throws Exception {
		new ToolUtil("recordings").makeFile();
		File dir = new File(ToolUtil.FILE_PATH, "CAMR");
		dir.mkdirs();
		// About 2.8 seconds are recorded; the list shows this as 00:02 and passes 2 as tlen, in
		// whole seconds.
		record(new File(dir, "2024-01-01_12_00_00.v264"), 2800);
		// An empty file that is no recording is still counted in the folder, giving CAMR(2), but
		// its length cell shows filelisterror.
		new FileOutputStream(new File(dir, "notes.txt")).close();

		ActivityController<RecodeFileListActivity> list = Robolectric.buildActivity(RecodeFileListActivity.class).setup();
		AbsListView folders = (AbsListView) list.get().findViewById(R.id.filelist);
		assertEquals("CAMR(2)", text(row(folders, 0), R.id.tvSn));
		click(folders, 0);
		AbsListView files = (AbsListView) list.get().findViewById(R.id.filelv);
		View fileRow = row(files, 0);
		assertEquals("2024-01-01_12_00_00.v264", text(fileRow, R.id.filename));
		assertEquals("00:02", text(fileRow, R.id.tlen));
		// a file that is no recording says so and opens nothing
		assertEquals(str(R.string.filelisterror), text(row(files, 1), R.id.tlen));
		// Tapping that file shows a toast and starts no screen.
		click(files, 1);
		assertEquals(str(R.string.filelisterror), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		click(files, 0);
		// The recording opens playback with the folder name as sn and its whole seconds as tlen.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(PlaybackVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("CAMR", intent.getStringExtra("sn"));
		assertEquals(2, intent.getIntExtra("tlen", -1));

		ActivityController<PlaybackVideoActivity> play = Robolectric.buildActivity(PlaybackVideoActivity.class, intent).setup();
		PlaybackVideoActivity activity = play.get();
		TextView time = (TextView) activity.findViewById(R.id.tprogress);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar1);
		ImageButton pause = (ImageButton) activity.findViewById(R.id.pause);
		assertEquals("2024-01-01_12_00_00.v264", text(activity.getWindow().getDecorView(), R.id.vfinfo));
		// Playback starts on its own: within 4 s of idling, the clock reaches one second and the
		// seek bar moves off zero.
		assertTrue(waitFor(time, "00:01/00:02", 4000));
		assertTrue(seekBar.getProgress() > 0);

		// Pause swaps the icon to play and keeps both the time text and the seek bar still for 1.5
		// s.
		pause.performClick();
		assertEquals(R.drawable.viedio_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
		int progress = seekBar.getProgress();
		assertTrue(!waitFor(time, "00:02/00:02", 1500) && progress == seekBar.getProgress());
		pause.performClick();
		assertEquals(R.drawable.viedio_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

		// The seek is applied only when the touch ends, so onStopTrackingTouch is called by hand
		// after setProgress.
		seekBar.setProgress(0);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertTrue(waitFor(time, "00:00/00:02", 1500));

		// played to the end: back at the start, paused
		within(10000, () -> shadowOf(pause.getDrawable()).getCreatedFromResId() == R.drawable.viedio_play);
		assertEquals(R.drawable.viedio_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
		assertTrue(waitFor(time, "00:00/00:02", 1500));
		assertTrue(seekBar.getProgress() < 100);
		assertTrue(!waitFor(time, "00:01/00:02", 1500));
		play.destroy();

		// left at once: playback does not start afterwards
		play = Robolectric.buildActivity(PlaybackVideoActivity.class, intent).setup();
		time = (TextView) play.get().findViewById(R.id.tprogress);
		// The screen is destroyed right after setup; 3 s of idling afterwards must not bring its
		// clock to one second.
		play.destroy();
		assertTrue(!waitFor(time, "00:01/00:02", 3000));
	}

	/** a snapshot as the live screen writes it */
	private static void snapshot(File dir, String name) throws Exception {
		// Any JPEG the gallery can decode will do, so that the cell gets a thumbnail.
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 75, out);
		out.close();
	}

	/** records msec of a camera's live video through the SDK stand-in */
	private static void record(File file, long msec) throws Exception {
		// The cameras property is saved so that the other tests' camera list can be put back at
		// the end.
		String old = System.getProperty("camview.cameras", "");
		cameras("CAMR Door 127.0.0.9 80 admin pw");
		// A 160×120 pixel frame buffer, handed to the SDK through getColorBuffer.
		final int[] buf = new int[160 * 120];
		// CAMR is reached with the user and password set in the line above.
		int conn = JNI.NewcreateConn("", "CAMR", "admin", "pw", 0);
		// The callback accepts any frame size and ignores frames, audio and progress, because only
		// the recording is wanted.
		assertEquals(0, JNI.startLiveVideo(conn, 0, 2, new ColorArray() {
			public boolean dimensionChanged(int width, int height) { return true; }
			public int[] getColorBuffer() { return buf; }
			public void frameReady() {}
			public byte[] allocateAudioBuffer() { return null; }
			public void audioReady(int samples) {}
			public void onProgress(int permille, int msec) {}
		}));
		assertEquals(0, JNI.startRecord(conn, file.getPath(), "Door"));
		// The length of the recording is the time slept between startRecord and stopRecord.
		Thread.sleep(msec);
		JNI.stopRecord(conn);
		JNI.destroyConn(conn);
		// the other tests' cameras again
		System.setProperty("camview.cameras", old);
		JNI.init();
	}

	private static void click(AbsListView list, int position) {
		// The row's view, its position and an id equal to the position are passed, as a real tap
		// would pass them. The looper is then idled so the list's handler has run.
		list.performItemClick(row(list, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** idles the main looper up to msec until the time text reads text */
	private static boolean waitFor(TextView time, String text, long msec) {
		return within(msec, () -> text.equals(time.getText().toString()));
	}
}
