/*
 * Static helpers for the push channel that report account state and message acknowledgements to
 * the platform server, start and stop the heartbeat service, and convert push messages to and from
 * JSON. Both reports take the same path: they build a GBK-encoded SPPacket XML body, POST it over
 * HTTP, and read the integer in the first rlt element of the reply, with -1 standing for any
 * failure. A static token, set through setToken, is shared by all of them. Until it is set, the
 * reports and stopHeartbeat return without doing anything, and it is sent as the TMID element of
 * each packet.
 */
package com.velravik.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.velravik.camview.App;
import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PushTools {

	public final static String TAG = PushTools.class.getSimpleName();
	public final static String SERVER = XmlRequstTool.PLATFORM;
	public final static int HEART_BEAT_PORT = 8886;
	public final static int HEART_BEAT_TIME = 28 * 1000;

	/**
	 * Used for the XML declaration, the serializer output, the HTTP body and the parsing of the
	 * reply, so request and reply are written and read with the same charset.
	 */
	public final static String ENCODING = "GBK";
	public final static String CLIENT_TYPE = "100";

	public final static String RESPONSE_MSG_TYPE_OPERATE = "Push_ClientOperateReq";
	public final static String RESPONSE_MSG_TYPE_ACK = "Push_ClientAckRecReq";

	/** 强制离线*/
	public final static int STATE_FORCED_LOGOFF = 2;
	/** 登出*/
	public final static int STATE_LOGOFF = 1;
	/** 登录*/
	public final static int STATE_LOGIN = 0;

	/**
	 * Connection and socket-read timeouts, in milliseconds, applied to each report POST.
	 */
	public static final int REQUEST_TIMEOUT = 8 * 1000;
	public static final int SO_TIMEOUT = 8 * 1000;

	private static String token = null;
	
	/**
	 * 向服务器报告当前账号状态
	 * @param username 帐号
	 * @param state 状态 STATE_LOGIN, STATE_LOGOFF, STATE_FORCED_LOGOFF
	 * @return 服务器返回的结果，失败时为-1
	 */
	public static int reportAccountState(String username, int state){
		// Without a token no request is sent and -1 is returned, which is the same value a failed
		// request or an unreadable reply gives.
		if(token == null){
			return -1;
		}
		int result = -1;
		String data = getOperateRequest(username, state);
		InputStream in = reportToServer(data);
		result = decodeReportResponse(in);
		Log.d(TAG, "report:" + result);
		// reportToServer returns null on a non-200 status or on any error; decodeReportResponse
		// then yields -1 and there is no stream to close.
		if(in != null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 报告推送已被确认
	 * @param username 帐号
	 * @param msgID 消息ID
	 */
	public static void reportACK(String username, String msgID){
		if(token == null){
			return;
		}
		String data = getConfirmRequest(username, msgID);
		InputStream in = reportToServer(data);
		int result = decodeReportResponse(in);
		if(in != null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "ack:" + result);
	}
	
	/**
	 * 启动心跳包服务
	 * @param context 上下文
	 * @param username 帐号
	 * @param token token
	 */
	public static void startHeartbeat(Context context, String username, String token){
		// This tests the token parameter, which hides the static field, so the heartbeat can start
		// before setToken has been called.
		if(token == null){
			return;
		}
		Intent i = new Intent(context, HeartBeatService.class);
		i.putExtra("username", username);
		i.putExtra("token", token);
		context.startService(i);
	}
	
	/**
	 * 停止心跳包服务
	 * @param context 上下文
	 */
	public static void stopHeartbeat(Context context){
		// Unlike startHeartbeat, this tests the static token set through setToken.
		if(token == null){
			return;
		}
		Intent i = new Intent(context, HeartBeatService.class);
		context.stopService(i);
	}
	
	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		PushTools.token = token;
	}

	/**
	 * Builds the state-report packet. For example, state STATE_FORCED_LOGOFF is written as Type 2,
	 * and CurrentTime holds System.currentTimeMillis(). If an IOException occurs, null is
	 * returned.
	 */
	private static String getOperateRequest(String username, int state) {
		String str = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(bos, ENCODING);
			// The true argument marks the declaration standalone, and the encoding named there
			// matches the bytes that setOutput writes.
			serializer.startDocument(ENCODING, true);
			serializer.startTag(null, "SPPacket");
			serializer.startTag(null, "MsgType");
			serializer.text(RESPONSE_MSG_TYPE_OPERATE);
			serializer.endTag(null, "MsgType");
			serializer.startTag(null, "Version");
			serializer.text("1.0");
			serializer.endTag(null, "Version");
			serializer.startTag(null, "UserName");
			serializer.text(username);
			serializer.endTag(null, "UserName");
			serializer.startTag(null, "TMID");
			serializer.text(token);
			serializer.endTag(null, "TMID");
			serializer.startTag(null, "ClientType");
			serializer.text(CLIENT_TYPE);
			serializer.endTag(null, "ClientType");
			serializer.startTag(null, "Type");
			serializer.text(state + "");
			serializer.endTag(null, "Type");
			serializer.startTag(null, "CurrentTime");
			serializer.text(System.currentTimeMillis() + "");
			serializer.endTag(null, "CurrentTime");
			serializer.endTag(null, "SPPacket");
			serializer.endDocument();
			str = bos.toString(ENCODING);
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Uses the same packet layout as getOperateRequest, but with the ACK message type and a
	 * MessageID element in place of Type.
	 */
	private static String getConfirmRequest(String username, String msgID){
		String str = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(bos, ENCODING);
			serializer.startDocument(ENCODING, true);
			serializer.startTag(null, "SPPacket");
			serializer.startTag(null, "MsgType");
			serializer.text(RESPONSE_MSG_TYPE_ACK);
			serializer.endTag(null, "MsgType");
			serializer.startTag(null, "Version");
			serializer.text("1.0");
			serializer.endTag(null, "Version");
			serializer.startTag(null, "UserName");
			serializer.text(username);
			serializer.endTag(null, "UserName");
			serializer.startTag(null, "TMID");
			serializer.text(token);
			serializer.endTag(null, "TMID");
			serializer.startTag(null, "ClientType");
			serializer.text(CLIENT_TYPE);
			serializer.endTag(null, "ClientType");
			serializer.startTag(null, "MessageID");
			serializer.text(msgID);
			serializer.endTag(null, "MessageID");
			serializer.startTag(null, "CurrentTime");
			serializer.text(System.currentTimeMillis() + "");
			serializer.endTag(null, "CurrentTime");
			serializer.endTag(null, "SPPacket");
			serializer.endDocument();
			str = bos.toString(ENCODING);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Each call creates a new DefaultHttpClient with its own timeouts and shuts its connection
	 * manager down afterwards, so no connection is reused between reports.
	 */
	private static InputStream reportToServer(String data){
		InputStream in = null;
		try {
			// The port 8080 and the servlet path are fixed; only the host comes from SERVER.
			String requestUrl = String.format("http://%s:8080/controlServlet", SERVER);
			HttpPost httpRequest = new HttpPost(requestUrl);
			httpRequest.addHeader("Content-Type", "application/xml");
			StringEntity strEntity = new StringEntity(data, ENCODING);
			httpRequest.setEntity(strEntity);
			BasicHttpParams httpConParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpConParams, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpConParams, SO_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpConParams);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int code = httpResponse.getStatusLine().getStatusCode();
			// The reply is read whole, so the connection can be let go before it is parsed.
			if(code == HttpStatus.SC_OK){
				in = new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
			}else{
				Log.i(TAG, "server http code:" + code);
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Timeouts and other errors are only logged, and in stays null, so the callers end up
			// with -1.
			e.printStackTrace();
		}
		return in;
	}
	
	/**
	 * Walks the reply's parser events until the first rlt start tag and parses its text as an int.
	 * Reaching the end of the document first, a non-numeric value, or any parser error leaves -1.
	 * For example, a reply containing <rlt>0</rlt> returns 0.
	 */
	private static int decodeReportResponse(InputStream in){
		int result = -1;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, ENCODING);
			int event = parser.getEventType();
			// The label lets the breaks inside the switch leave the whole loop rather than only
			// the switch.
			end:
			while (true) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("rlt".equals(parser.getName())) {
						result = Integer.parseInt(parser.nextText());
						break end;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break end;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * 生成推送消息的json数据
	 * @param devSn 设备序列号
	 * @param msgID 推送消息的ID
	 * @param msgType 推送消息的类型
	 * @param msgTime 推送消息的时间
	 * @param msgTitle 推送消息的标题
	 * @param msgContent 推送消息的内容
	 * @param picturePath 推送消息的图片全路径
	 * @return json
	 */
	public static String getMsg4Json(String devSn, String msgID, String msgType, long msgTime, String msgTitle, String msgContent, String picturePath){
		// JSONObject.quote escapes and quotes each string value, while MsgTime is written as a
		// bare number. The keys use single quotes, which JSONTokener accepts, so json4PushMessage
		// can read the result back.
		StringBuilder sb = new StringBuilder();
		sb.append("{")
		.append("'DevSn':").append(JSONObject.quote(devSn)).append(",")
		.append("'MsgID':").append(JSONObject.quote(msgID)).append(",")
		.append("'MsgType':").append(JSONObject.quote(msgType)).append(",")
		.append("'MsgTime':").append(msgTime).append(",")
		.append("'MsgTitle':").append(JSONObject.quote(msgTitle)).append(",")
		.append("'MsgContent':").append(JSONObject.quote(msgContent)).append(",")
		.append("'picturePath':").append(JSONObject.quote(picturePath)).append("}");
		return sb.toString();
	}
	
	/**
	 * 从json中解析消息数据<br>
	 * 强制离线的json数据为1001
	 * @param json
	 * @return
	 */
	public static PushMessage json4PushMessage(String json){
		PushMessage pushObj = new PushMessage();
		// The bare string 1001, with surrounding whitespace ignored, means a forced log-out. It
		// gets msgType 1001, which PushDialogActivity.onClick checks, plus the current time and
		// the localized title and text, but no device fields.
		if("1001".equals(json.trim())){
			pushObj.setMsgTime(System.currentTimeMillis());
			pushObj.setMsgType(1001);
			App app = App.getInstance();
			pushObj.setMsgTitle(app.getString(R.string.forced_to_log_out));
			pushObj.setMsgContent(app.getString(R.string.your_account_login_on_another_device));
		}else{
			try {
				JSONTokener parser = new JSONTokener(json);
				JSONObject obj = (JSONObject)parser.nextValue();
				pushObj.setDevSn(obj.getString("DevSn"));
				pushObj.setMsgID(obj.getString("MsgID"));
				// A MsgType that is not a decimal integer becomes 0 instead of failing the whole
				// parse.
				try{
					pushObj.setMsgType(Integer.parseInt(obj.getString("MsgType").trim()));
				}catch(NumberFormatException e){
					pushObj.setMsgType(0);
				}
				pushObj.setMsgTime(obj.getLong("MsgTime"));
				pushObj.setMsgTitle(obj.getString("MsgTitle"));
				pushObj.setMsgContent(obj.getString("MsgContent"));
				pushObj.setPicturePath(obj.getString("picturePath"));
			} catch (Exception e) {
				// Any other parse error is only logged, so the returned message keeps the fields
				// that were set before the failure and default values for the rest.
				e.printStackTrace();
			}
		}
		return pushObj;
	}
}
