/*
 * PlatformServer: a small STAND-IN for the app's cloud platform, written for this project from the
 * app's own requests (not the real service). It keeps accounts and their cameras in memory only.
 *
 * Run:   java stubs/platform/PlatformServer.java user@mail.example:password ...
 *        (accounts "user:password"; more are registered through the app). It binds to the address
 *        in the system property camview.platform (default 127.0.0.1, loopback only), e.g.
 *        java -Dcamview.platform=127.0.0.1 stubs/platform/PlatformServer.java ...
 *   - HTTP port 80 /controlservlet and port 8080 /controlServlet: SPPacket XML requests (login,
 *     register, password recovery, camera list, add, delete, change; push reports).
 *   - TCP port 8886: push heartbeat. The app sends the line "HB <user> <token>" on connecting and
 *     then every 28 s; the server sends each pushed message as one line (JSON, or "1001" to an
 *     older connection when the account logs in with another token).
 * Send an alarm (as a camera would): an HTTP POST to port 8080 /alarm with sn and content, e.g.
 *        curl -d '' 'http://127.0.0.1:8080/alarm?sn=SN0001&content=Motion%20detected'
 *   It is pushed to the heartbeat of the account that holds that camera (200), or refused (404).
 * Tests: PlatformServer.start(accounts...) and stop(); acks() lists the acknowledgements received.
 * It is in the tests' package com.velravik.camview, not the default package: a class in the default
 * package cannot be named from a test in a package (java runs this one file all the same).
 */
package com.velravik.camview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PlatformServer {
	private static final Charset GBK = Charset.forName("GBK");

	static class Account {
		String password;
		final Map<String, Map<String, String>> cameras = new LinkedHashMap<>(); // RemoteID -> Remote attributes
		Socket beat;
		String token;
	}

	private final String host;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<String> acks = new ArrayList<>();
	private HttpServer http80, http8080;
	private ServerSocket push;
	private int nextRemoteId = 1, nextMsgId = 1;

	public static void main(String[] args) throws IOException {
		PlatformServer s = start(args);
		System.out.println("platform stand-in on " + s.host + ": HTTP 80 /controlservlet, 8080 /controlServlet and /alarm, heartbeat 8886; accounts " + s.accounts.keySet());
	}

	public static PlatformServer start(String... accounts) throws IOException {
		PlatformServer s = new PlatformServer(System.getProperty("camview.platform", "127.0.0.1"));
		for (String a : accounts) {
			int i = a.indexOf(':');
			if (i < 1) {
				throw new IllegalArgumentException("account is user:password, not " + a);
			}
			s.account(a.substring(0, i)).password = a.substring(i + 1);
		}
		InetAddress addr = InetAddress.getByName(s.host);
		if (!addr.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + s.host);
		}
		s.http80 = HttpServer.create(new InetSocketAddress(addr, 80), 0);
		s.http80.createContext("/controlservlet", s::handle);
		s.http8080 = HttpServer.create(new InetSocketAddress(addr, 8080), 0);
		s.http8080.createContext("/controlServlet", s::handle);
		s.http8080.createContext("/alarm", s::handle);
		s.push = new ServerSocket();
		s.push.setReuseAddress(true);
		s.push.bind(new InetSocketAddress(addr, 8886));
		s.http80.start();
		s.http8080.start();
		new Thread(s::acceptHeartbeats, "heartbeat-accept").start();
		return s;
	}

	private PlatformServer(String host) {
		this.host = host;
	}

	public void stop() {
		http80.stop(0);
		http8080.stop(0);
		synchronized (this) {
			close(push);
			for (Account a : accounts.values()) {
				close(a.beat);
			}
		}
	}

	/** the acknowledgements received, each "user msgID" */
	public synchronized List<String> acks() {
		return new ArrayList<>(acks);
	}

	/** whether the account holds a heartbeat connection */
	public synchronized boolean online(String user) {
		Account a = accounts.get(user);
		return a != null && a.beat != null;
	}

	private Account account(String user) {
		return accounts.computeIfAbsent(user, u -> new Account());
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		Charset cs = StandardCharsets.UTF_8;
		String reply;
		try {
			if (ex.getRequestURI().getPath().equals("/alarm")) {
				String q = ex.getRequestURI().getRawQuery() + "&" + new String(body, StandardCharsets.UTF_8);
				Map<String, String> p = new HashMap<>();
				for (String kv : q.split("&")) {
					String[] f = kv.split("=", 2);
					if (f.length == 2) {
						p.put(f[0], URLDecoder.decode(f[1], StandardCharsets.UTF_8));
					}
				}
				reply = alarm(p.getOrDefault("sn", ""), p.getOrDefault("content", "Alarm"));
				code = reply.startsWith("pushed") ? 200 : 404;
			} else {
				Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(decode(body)))).getDocumentElement();
				String type = text(req, "MsgType");
				if (type.startsWith("Push_")) {
					cs = GBK;
				}
				reply = "<?xml version=\"1.0\" encoding=\"" + cs.name() + "\"?><SPPacket><MsgType>" + type.replace("Req", "Rsp") + "</MsgType>" + answer(type, req) + "</SPPacket>";
			}
		} catch (Exception e) {
			code = 400;
			reply = "bad request: " + e;
		}
		byte[] out = reply.getBytes(cs);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** the app sends UTF-8 (its declarations say gbk) or GBK */
	private static String decode(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, GBK);
		}
	}

	private static String text(Element e, String tag) {
		NodeList n = e.getElementsByTagName(tag);
		return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private synchronized String answer(String type, Element req) {
		String user = text(req, "UserID");
		if (user == null) {
			user = text(req, "UserName");
		}
		Account a = user == null ? null : accounts.get(user);
		int r;
		switch (type) {
		case "PostLoginReq":
			r = a == null ? 3 : a.password.equals(text(req, "Password")) ? 0 : 1;
			break;
		case "PostRegistReq":
			String pw = text(req, "Password");
			r = a != null ? 1 : user == null || user.isEmpty() || pw == null || pw.isEmpty() ? 2 : 0;
			if (r == 0) {
				account(user).password = pw;
			}
			break;
		case "PostFindPwdReq":
			r = a == null ? 1 : 0;
			if (a != null) {
				System.out.println("(the password of " + user + " would be mailed to it now)");
			}
			break;
		case "GetRemoteListReq":
			if (a == null) {
				return "<Result>1</Result>";
			}
			StringBuilder sb = new StringBuilder("<Result>0</Result>");
			for (Map<String, String> cam : a.cameras.values()) {
				sb.append("<Remote");
				for (Map.Entry<String, String> e : cam.entrySet()) {
					sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
				}
				sb.append("/>");
			}
			log(type, user, a.cameras.size() + " cameras");
			return sb.toString();
		case "PostActiveServerReq":
			Element rem = (Element) req.getElementsByTagName("Remote").item(0);
			String sn = rem == null ? "" : rem.getAttribute("SN");
			r = a == null ? 2 : sn.isEmpty() ? 3 : held(sn) != null ? 1 : 0;
			if (r == 0) {
				Map<String, String> cam = new LinkedHashMap<>();
				String id = String.valueOf(nextRemoteId++);
				cam.put("RemoteID", id);
				cam.put("SN", sn);
				cam.put("RemoteName", rem.getAttribute("IpcName"));
				cam.put("ViewUser", rem.getAttribute("ViewUser"));
				cam.put("ViewUserPwd", rem.getAttribute("ViewPwd"));
				cam.put("DomainInfo", "");
				cam.put("Domainname", "");
				cam.put("TCPPort", rem.getAttribute("TcpPort").matches("\\d+") ? rem.getAttribute("TcpPort") : "0");
				cam.put("UdpPort", rem.getAttribute("UdpPort"));
				cam.put("ChannelNum", rem.getAttribute("ChannelNum"));
				cam.put("ChannelName", rem.getAttribute("ChannelName"));
				cam.put("DevType", rem.getAttribute("DevType"));
				cam.put("DevNum", rem.getAttribute("DevNum"));
				cam.put("Online", "1");
				cam.put("server", host);
				a.cameras.put(id, cam);
			}
			log(type, user, sn + " -> " + r);
			return "<Remote ID=\"" + esc(rem == null ? "0" : rem.getAttribute("ID")) + "\" Result=\"" + r + "\"/>";
		case "PostDelRemoteReq":
			r = a != null && a.cameras.remove(text(req, "RemoteID")) != null ? 0 : 1;
			break;
		case "PostModifyRemoteReq":
			Map<String, String> cam = null;
			if (a != null) {
				cam = a.cameras.get(text(req, "RemoteID"));
				for (Map<String, String> c : a.cameras.values()) {
					if (cam == null && c.get("SN").equals(text(req, "SN"))) {
						cam = c;
					}
				}
			}
			r = cam == null ? 1 : 0;
			for (String k : new String[] {"RemoteName", "ViewUser", "ViewUserPwd"}) {
				if (cam != null && text(req, k) != null) {
					cam.put(k, text(req, k));
				}
			}
			break;
		case "Push_ClientOperateReq":
		case "Push_ClientAckRecReq":
			r = a == null ? 1 : 0;
			if (a != null && type.equals("Push_ClientAckRecReq")) {
				acks.add(user + " " + text(req, "MessageID"));
			}
			log(type, user, type.equals("Push_ClientAckRecReq") ? "ack of message " + text(req, "MessageID") : "state " + text(req, "Type"));
			return "<rlt>" + r + "</rlt>";
		default:
			throw new IllegalArgumentException("unknown MsgType " + type);
		}
		log(type, user, String.valueOf(r));
		return "<Result>" + r + "</Result>";
	}

	private static void log(String type, String user, String what) {
		System.out.println(type + " " + user + ": " + what);
	}

	/** the account holding a camera, or null */
	private Account held(String sn) {
		for (Account a : accounts.values()) {
			for (Map<String, String> c : a.cameras.values()) {
				if (c.get("SN").equals(sn)) {
					return a;
				}
			}
		}
		return null;
	}

	private synchronized String alarm(String sn, String content) {
		Account a = held(sn);
		if (a == null) {
			return "no account holds camera " + sn + "\n";
		}
		String user = null;
		for (Map.Entry<String, Account> e : accounts.entrySet()) {
			if (e.getValue() == a) {
				user = e.getKey();
			}
		}
		if (a.beat == null) {
			return user + " has no heartbeat connection\n";
		}
		String id = String.valueOf(nextMsgId++);
		content = content.replaceAll("['\\\\\\r\\n]", " ");
		// the shape of PushTools.getMsg4Json
		send(a.beat, "{'DevSn':'" + sn + "','MsgID':'" + id + "','MsgType':'1','MsgTime':" + System.currentTimeMillis()
				+ ",'MsgTitle':'Alarm','MsgContent':'" + content + "','picturePath':''}");
		log("alarm", user, sn + " message " + id);
		return "pushed message " + id + " to " + user + "\n";
	}

	private void acceptHeartbeats() {
		while (!push.isClosed()) {
			try {
				Socket s = push.accept();
				new Thread(() -> heartbeat(s), "heartbeat").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void heartbeat(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), GBK));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split(" ");
				if (f.length != 3 || !f[0].equals("HB")) {
					continue;
				}
				synchronized (this) {
					Account a = accounts.get(f[1]);
					if (a == null) {
						return;
					}
					if (a.beat != s) {
						if (a.beat != null && !f[2].equals(a.token)) {
							send(a.beat, "1001");
							log("heartbeat", f[1], "logged in again: 1001 to the older connection");
						}
						close(a.beat);
						a.beat = s;
						a.token = f[2];
						log("heartbeat", f[1], "connected");
					}
				}
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			synchronized (this) {
				for (Account a : accounts.values()) {
					if (a.beat == s) {
						a.beat = null;
					}
				}
			}
			close(s);
		}
	}

	private static void send(Socket s, String line) {
		try {
			OutputStream os = s.getOutputStream();
			os.write((line + "\n").getBytes(GBK));
			os.flush();
		} catch (IOException e) {
			close(s);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
