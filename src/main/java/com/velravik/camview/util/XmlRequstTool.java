package com.velravik.camview.util;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;

import com.velravik.camview.entity.CameraRec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import spider.szc.JNI;

/**
 * Client of the cloud platform: each request is an SPPacket XML document sent by HTTP POST to
 * http://PLATFORM/controlservlet; the reply is an SPPacket too.
 */
public class XmlRequstTool {
	private static final String TAG = XmlRequstTool.class.getSimpleName();

	/** The platform's address: the system property camview.platform, by default the one the app names. */
	public static final String PLATFORM = System.getProperty("camview.platform", "203.0.113.10");

	/** P2P service address handed to JNI.NewcreateConn when a camera names none */
	public static String DEFAULT_SERVICE = PLATFORM;
	/** P2P service address; WelcomeActivity sets the loopback address when no network answered */
	public static String SERVICE3 = PLATFORM;

	private static final int TIMEOUT = 8000;

	/** result of the last getReback: the platform's Result, "-1" when it did not answer */
	public String result;

	/**
	 * Login. Returns the reply's Result nodes (the first holds 0 accepted, 1 or 2 wrong password,
	 * anything else failure), null when the platform did not answer.
	 */
	public static NodeList check(String server, String user, String password, ProgressDialog dlg) {
		String req = head("PostLoginReq") + tag("UserID", user) + tag("Password", password) + "</SPPacket>";
		Document doc = post(server, req);
		if (doc == null) {
			return null;
		}
		return doc.getDocumentElement().getElementsByTagName("Result");
	}

	/**
	 * Registers an account: 0 registered, 1 account exists, other failure, -1 no answer.
	 */
	public static int regist(String userName, String password) {
		String req = head("PostRegistReq") + tag("UserID", userName) + tag("Password", password) + "</SPPacket>";
		return resultOf(post(PLATFORM, req));
	}

	/**
	 * Asks the platform to send an account's password to it: 0 account found (password sent),
	 * 1 no such account, -1 no answer.
	 */
	public static int findPassword(String userName) {
		String req = head("PostFindPwdReq") + tag("UserID", userName) + "</SPPacket>";
		return resultOf(post(PLATFORM, req));
	}

	/**
	 * The logged-in account's cameras: the reply's Remote elements, null when the platform did not
	 * answer.
	 */
	public NodeList reback() {
		String req = head("GetRemoteListReq") + tag("UserID", ToolUtil.LOGIN_NAME) + "</SPPacket>";
		Document doc = post(PLATFORM, req);
		if (doc == null) {
			return null;
		}
		return doc.getDocumentElement().getElementsByTagName("Remote");
	}

	/**
	 * Adds the cameras found on the LAN to list and returns it.
	 */
	public ArrayList<JNI.Device> getLocalList(ArrayList<JNI.Device> list) {
		JNI.Device[] devs = JNI.enumDevices();
		if (devs != null) {
			for (JNI.Device d : devs) {
				if (d != null && !TextUtils.isEmpty(d.sn)) {
					list.add(d);
				}
			}
		}
		return list;
	}

	/**
	 * Stores a camera's new name and password on the platform. A camera the platform does not
	 * hold (no remote id) or a local login has nothing to store there, which counts as done.
	 */
	public boolean modifyPassword(CameraRec camera, String name, String userId, String username, String password) {
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(camera.remoteID)) {
			return true;
		}
		String req = head("PostModifyRemoteReq") + tag("UserID", userId) + tag("RemoteID", camera.remoteID)
				+ tag("SN", camera.sn) + tag("RemoteName", name) + tag("ViewUser", username)
				+ tag("ViewUserPwd", password) + "</SPPacket>";
		return resultOf(post(PLATFORM, req)) == 0;
	}

	/**
	 * Renames a camera and its user on the platform; sets result.
	 */
	public void getReback(CameraRec camera, String userId, String server) {
		String req = head("PostModifyRemoteReq") + tag("UserID", userId) + tag("RemoteID", camera.remoteID)
				+ tag("SN", camera.sn) + tag("RemoteName", camera.name) + tag("ViewUser", camera.username)
				+ "</SPPacket>";
		result = String.valueOf(resultOf(post(TextUtils.isEmpty(server) ? PLATFORM : server, req)));
	}

	private static String head(String msgType) {
		return "<?xml version='1.0' encoding=\"utf-8\"?><SPPacket>" + tag("MsgType", msgType) + tag("Version", "1.0");
	}

	private static String tag(String name, String value) {
		if (value == null) {
			value = "";
		}
		value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + value + "</" + name + ">";
	}

	/** the first Result of a reply, -1 when there is none */
	private static int resultOf(Document doc) {
		if (doc != null) {
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("Result");
			if (nodes.getLength() > 0) {
				try {
					return Integer.parseInt(nodes.item(0).getTextContent().trim());
				} catch (NumberFormatException e) {
					return -2;
				}
			}
		}
		return -1;
	}

	/** Posts req to http://server/controlservlet; the parsed reply, null when none came. */
	private static Document post(String server, String req) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(String.format("http://%s/controlservlet", server));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type", "application/xml");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			OutputStream os = conn.getOutputStream();
			os.write(req.getBytes("utf-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "server http code:" + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(bos.toByteArray()));
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
