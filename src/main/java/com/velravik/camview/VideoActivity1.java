package com.velravik.camview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.IntBuffer;

import spider.szc.ColorArray;

/**
 * Base of a screen that shows video handed over by the SDK: the subclass sets msvContent and
 * mSurfaceHolder, and each frame is drawn on msvContent, scaled to fill it.
 */
public abstract class VideoActivity1 extends BaseActivity implements ColorArray {
	protected SurfaceView msvContent;
	protected SurfaceHolder mSurfaceHolder;
	private Bitmap mBmp;
	private int[] mColors;

	public boolean dimensionChanged(int width, int height) {
		// The SDK fills mColors with RGB_565 pixels; the bitmap is replaced so that it matches the new size.
		mColors = new int[width * height];
		mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		return true;
	}

	public int[] getColorBuffer() {
		return mColors;
	}

	public void frameReady() {
		if (mSurfaceHolder == null || mBmp == null) {
			return;
		}
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (canvas != null) {
			mBmp.copyPixelsFromBuffer(IntBuffer.wrap(mColors));
			canvas.drawBitmap(mBmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
}
