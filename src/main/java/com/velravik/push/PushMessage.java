package com.velravik.push;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A message pushed by the platform: an alarm of a camera, or the forced log-out (type 1001).
 */
public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String devSn;
	private String msgID;
	private int msgType;
	private long msgTime;
	private String msgTitle;
	private String msgContent;
	private String picturePath;

	public String getDevSn() {
		return devSn;
	}

	public void setDevSn(String devSn) {
		this.devSn = devSn;
	}

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * @return the message's time as a readable date and time, null when it has none
	 */
	public String getMsgTime() {
		if (msgTime <= 0) {
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(msgTime));
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}
}
