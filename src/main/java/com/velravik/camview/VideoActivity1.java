package com.velravik.camview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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
	private int mPicWidth, mPicHeight;

	public boolean dimensionChanged(int width, int height) {
		// The SDK fills mColors with ARGB ints; the bitmap is replaced so that it matches the new size.
		mPicWidth = width;
		mPicHeight = height;
		mColors = new int[width * height];
		mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
			mBmp.setPixels(mColors, 0, mPicWidth, 0, 0, mPicWidth, mPicHeight);
			canvas.drawBitmap(mBmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
}
