package com.velravik.camview.Demo.act;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velravik.camview.BaseActivity;
import com.lorrevio.IPCameraHA.R;

/**
 * Scans a QR code with the phone's camera: each preview frame is decoded on a worker thread until
 * one holds a code, which is returned with result code 20 under the extra "code".
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = CaptureActivity.class.getSimpleName();

	private static final int RESULT_CODE = 20;

	private SurfaceHolder surfaceHolder;
	private boolean hasSurface;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final QRCodeReader reader = new QRCodeReader();
	/** true while the worker decodes a frame; frames arriving meanwhile are dropped */
	private volatile boolean decoding;
	private volatile boolean found;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camre_view);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	private void openCamera() {
		if (camera != null || found) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				Log.d(TAG, "no back camera");
				finish();
				return;
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "camera: " + e);
			closeCamera();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || found) {
			return;
		}
		decoding = true;
		final int width = previewWidth;
		final int height = previewHeight;
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, width, height);
				decoding = false;
				if (text != null) {
					found = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onDecoded(text);
						}
					});
				}
			}
		});
	}

	/**
	 * @param data an NV21 preview frame, whose first width * height bytes are the luminance
	 * @return the text of the QR code in the frame, or null
	 */
	private String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		closeCamera();
		Intent data = new Intent();
		data.putExtra("code", text);
		setResult(RESULT_CODE, data);
		finish();
	}
}
