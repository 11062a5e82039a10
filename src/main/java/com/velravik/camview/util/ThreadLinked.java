/*
 * Holds a handler that maps the status code in msg.what to a text and icon on the ViewHoder passed
 * as msg.obj. It also runs a background loop over the static mLink list. mState and mLink are
 * static, so every instance shares them. The constructor sets mState to true, starts mThread, and
 * then replaces the handler field with the one the caller supplies.
 */
package com.velravik.camview.util;

import android.os.Handler;
import android.os.Message;

import com.velravik.camview.entity.MyThread;
import com.velravik.camview.entity.ViewHoder;
import com.lorrevio.IPCameraHA.R;

import java.util.LinkedList;

public class ThreadLinked {
	public static  boolean mState = false;
	public static LinkedList<Object> mLink = new LinkedList<>();
	private ViewHoder hoder;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Codes 5 to 7 show the connection text with the set icon. Codes 8 and 9 show
			// noonline, 10 offline, 11 passworderror and 12 timeout, each with the set02 icon. Any
			// other code changes nothing.
			case 5:// 更新状态信息
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.connenction);
				hoder.ib.setBackgroundResource(R.drawable.set);
				break;
			case 6:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.connenction);
				hoder.ib.setBackgroundResource(R.drawable.set);
				break;
			case 7:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.connenction);
				hoder.ib.setBackgroundResource(R.drawable.set);
				break;
			case 8:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.noonline);
				hoder.ib.setBackgroundResource(R.drawable.set02);
				break;
			case 9:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.noonline);
				hoder.ib.setBackgroundResource(R.drawable.set02);
				break;
			case 10:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.offline);
				hoder.ib.setBackgroundResource(R.drawable.set02);
				break;
			case 11:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.passworderror);
				hoder.ib.setBackgroundResource(R.drawable.set02);
				break;
			case 12:
				hoder = (ViewHoder) msg.obj;
				hoder.tvIs.setText(R.string.timeout);
				hoder.ib.setBackgroundResource(R.drawable.set02);
				break;
			default:
				break;
			}

		};
	};
	Thread mThread = new Thread(){
		public void run() {
			// Loops while mState stays true. Each pass only looks at the head of mLink and checks
			// whether it is a MyThread, without removing it.
			while (mState) {
				if (mLink.size() > 0) {
					Object o = mLink.getFirst();
					boolean isMyThread = o instanceof MyThread;
				}
			}
		};
	};

	public ThreadLinked(Handler handler) {
		super();
		mState = true;
		mThread.start();

		// Assigned after mThread.start(), so the inline handler above is the field's value only
		// until this line runs.
		this.handler = handler;
	}
	
}
