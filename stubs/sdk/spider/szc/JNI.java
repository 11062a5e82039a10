/*
 * Holds all simulated state in static maps shared by every call: cameras by serial, open
 * connections by handle, and playback threads by handle, with connection and playback handles
 * drawn from one counter. Most public entry points synchronize on the class, and the settings
 * getters and setters copy public fields reflectively between the caller's object and the camera's
 * object of the same class, so nested objects such as a DateTime are shared unless copied
 * separately. Live video and audio each run on their own thread, which keeps looping only while
 * the connection's field still points at it, so clearing that field ends it after its current
 * sleep. Each video frame is painted into the holder's buffer and, while a recording is open,
 * appended under the connection's own lock, which closeRecord also takes. A Player thread reads
 * the frames back, reopening the file and skipping forward on each seek.
 */
package spider.szc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * STAND-IN for the camera maker's native SDK, which cannot be had here: plain Java, no sockets.
 * It simulates the cameras listed in the file named by the system property camview.cameras, one
 * camera a line: "serial name ip port user password" (blank lines and lines starting with # are
 * skipped; the ip and port are only reported, never contacted). init() (re)reads the file and
 * drops every connection; before the first init() the file is read on first use. A test points
 * the SDK at its own cameras with:
 *
 *   System.setProperty("camview.cameras", file.getPath()); JNI.init();
 *
 * Handles above 10000 are open connections; NewcreateConn answers 10 for a wrong user or
 * password and 7 for an unknown serial. Settings calls answer 0 (or the value) when the handle is
 * open, -1 otherwise. Each camera keeps its settings until setInitInfo(conn, 1) restores the
 * start values; any other setInitInfo value reboots it, which drops its connections. Live video
 * is a generated picture (10 frames a second; stream 1 is 320x240, else 160x120) showing the
 * camera's flips and brightness/contrast; live audio is a 440 Hz tone, 8000 Hz 16-bit mono.
 * Recordings: a deflated stream of int magic, width, height, UTF label, then per frame its int
 * msec since the start and width*height ints of RGB_565 pixel pairs (half of them used). For tests: getLastPtz, getTalkBytes.
 */
public class JNI {
	private static final int MAGIC = 0x43565231;
	private static final String VERSION = "2.1.0";
	private static Map<String, Cam> cams;
	private static final Map<Integer, Conn> conns = new HashMap<Integer, Conn>();
	private static final Map<Integer, Player> players = new HashMap<Integer, Player>();
	private static int lastHandle = 10000;

	public static class Device {
		public String sn = "", name = "", ip = "", mac = "", netmask = "", mdns = "", sdns = "",
				ddnsuser = "", ddnsp = "", ddn = "", gw = "", version = "", dChanneName = "",
				dChanneNum = "", dUdpPort = "";
		public int port, dhcpen;

		public String getSn() { return sn; }
		public String getIp() { return ip; }
		public int getPort() { return port; }
	}

	public static class DateTime {
		public int year, mon, day, hour, min, sec;

		public static DateTime getDateTime(long millis) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			DateTime d = new DateTime();
			d.year = c.get(Calendar.YEAR);
			d.mon = c.get(Calendar.MONTH) + 1;
			d.day = c.get(Calendar.DAY_OF_MONTH);
			d.hour = c.get(Calendar.HOUR_OF_DAY);
			d.min = c.get(Calendar.MINUTE);
			d.sec = c.get(Calendar.SECOND);
			return d;
		}

		public int getYear() { return year; }
		public int getMon() { return mon; }
		public int getDay() { return day; }
		public int getHour() { return hour; }
		public int getMin() { return min; }
		public int getSec() { return sec; }
		public void setYear(int v) { year = v; }
		public void setMon(int v) { mon = v; }
		public void setDay(int v) { day = v; }
		public void setHour(int v) { hour = v; }
		public void setMin(int v) { min = v; }
		public void setSec(int v) { sec = v; }
	}

	/** timeMode: 0/1 keep, 2 manual (setTime), 3 phone time (setTime), 4 NTP (timeServer, interval hours) */
	public static class TimeInfo {
		public int timeArea, timeMode, interval;
		public String timeServer = "";
		public DateTime setTime, nowTime;

		public int getTimeArea() { return timeArea; }
		public int getTimeMode() { return timeMode; }
		public int getInterval() { return interval; }
		public String getTimeServer() { return timeServer; }
		public DateTime getSetTime() { return setTime; }
		public DateTime getNowTime() { return nowTime; }
		public void setTimeArea(int v) { timeArea = v; }
		public void setTimeMode(int v) { timeMode = v; }
		public void setInterval(int v) { interval = v; }
		public void setTimeServer(String v) { timeServer = v; }
		public void setSetTime(DateTime v) { setTime = v; }
		public void setNowTime(DateTime v) { nowTime = v; }
	}

	public static class VideoColor {
		public int brightness, contrast, saturation, hue;
	}

	/** Wi-Fi the camera joins after AP mode; enctype 1 open .. 6 WPA2 AES */
	public static class WifiInfo {
		public String ssid = "", key = "", ip = "", netmask = "", gateway = "", dns1 = "", dns2 = "";
		public int enctype;
		public boolean dhcp;
	}

	public static class WifiAp {
		public String essid = "";
		public int encType, quality;
	}

	public static class WifiCfg {
		public String essid = "", password = "";
		public int encType;
	}

	public static class BaseInfo {
		public String sSn, mac, name, version, mainuser, daID, versionApi;
		public int type, chnum, AllSize, FreeSize;
	}

	/** ipType and dnsType: 0 static, 1 auto */
	public static class NetInfo {
		public int ipType, dnsType, port;
		public String ip = "", netmask = "", gateway = "", mainDns = "", secondDns = "";

		public int getIpType() { return ipType; }
		public int getDnsType() { return dnsType; }
		public int getPort() { return port; }
		public String getIp() { return ip; }
		public String getNetmask() { return netmask; }
		public String getGateway() { return gateway; }
		public String getMainDns() { return mainDns; }
		public String getSecondDns() { return secondDns; }
		public void setIpType(int v) { ipType = v; }
		public void setDnsType(int v) { dnsType = v; }
		public void setPort(int v) { port = v; }
		public void setIp(String v) { ip = v; }
		public void setNetmask(String v) { netmask = v; }
		public void setGateway(String v) { gateway = v; }
		public void setMainDns(String v) { mainDns = v; }
		public void setSecondDns(String v) { secondDns = v; }
	}

	/** authenticate 0 off 1 on; encryptionType 0 none 1 SSL 2 TLS */
	public static class MailInfo {
		public String receiverAddr = "", serverAddr = "", username = "", password = "", sendAddr = "";
		public int port, authenticate, encryptionType;

		public String getReceiverAddr() { return receiverAddr; }
		public String getServerAddr() { return serverAddr; }
		public String getUsername() { return username; }
		public String getPassword() { return password; }
		public String getSendAddr() { return sendAddr; }
		public int getPort() { return port; }
		public int getAuthenticate() { return authenticate; }
		public int getEncryptionType() { return encryptionType; }
		public void setReceiverAddr(String v) { receiverAddr = v; }
		public void setServerAddr(String v) { serverAddr = v; }
		public void setUsername(String v) { username = v; }
		public void setPassword(String v) { password = v; }
		public void setSendAddr(String v) { sendAddr = v; }
		public void setPort(int v) { port = v; }
		public void setAuthenticate(int v) { authenticate = v; }
		public void setEncryptionType(int v) { encryptionType = v; }
	}

	/** what the alarm screens share: the channel and the switch */
	public static class Alarm {
		public int channel;
		public boolean open;

		public int getChannel() { return channel; }
		public boolean getOpen() { return open; }
		public void setChannel(int v) { channel = v; }
		public void setOpen(boolean v) { open = v; }
	}

	public static class MotionInfo extends Alarm {
		public boolean email, output;

		public boolean getEmail() { return email; }
		public boolean getOutput() { return output; }
		public void setEmail(boolean v) { email = v; }
		public void setOutput(boolean v) { output = v; }
	}

	/** sensitivity 0 none .. 5 highest, 6 auto */
	public static class SoundInfo extends MotionInfo {
		public int sensitivity;

		public int getSensitivity() { return sensitivity; }
		public void setSensitivity(int v) { sensitivity = v; }
	}

	public static class CoverInfo extends Alarm {
		public int sensitivity;

		public int getSensitivity() { return sensitivity; }
		public void setSensitivity(int v) { sensitivity = v; }
	}

	/** interval in minutes */
	public static class CaptureInfo extends Alarm {
		public boolean email;
		public int interval;

		public boolean getEmail() { return email; }
		public int getInterval() { return interval; }
		public void setEmail(boolean v) { email = v; }
		public void setInterval(int v) { interval = v; }
	}

	/** packTime: minutes a recording lasts */
	public static class VideoInfo extends Alarm {
		public int packTime;

		public int getPackTime() { return packTime; }
		public void setPackTime(int v) { packTime = v; }
	}

	/** level 0/1, putType 0/1, linkPTZ preset, putTime seconds */
	public static class IOInfo {
		public int channel, level, putType, linkPTZ, putTime;
		public boolean openInput, openOutput, linkEmail, linkPic, linkAlarm;

		public int getChannel() { return channel; }
		public int getLevel() { return level; }
		public int getPutType() { return putType; }
		public int getLinkPTZ() { return linkPTZ; }
		public int getPutTime() { return putTime; }
		public boolean getOpenInput() { return openInput; }
		public boolean getOpenOutput() { return openOutput; }
		public boolean getLinkEmail() { return linkEmail; }
		public boolean getLinkPic() { return linkPic; }
		public boolean getLinkAlarm() { return linkAlarm; }
		public void setChannel(int v) { channel = v; }
		public void setLevel(int v) { level = v; }
		public void setPutType(int v) { putType = v; }
		public void setLinkPTZ(int v) { linkPTZ = v; }
		public void setPutTime(int v) { putTime = v; }
		public void setOpenInput(boolean v) { openInput = v; }
		public void setOpenOutput(boolean v) { openOutput = v; }
		public void setLinkEmail(boolean v) { linkEmail = v; }
		public void setLinkPic(boolean v) { linkPic = v; }
		public void setLinkAlarm(boolean v) { linkAlarm = v; }
	}

	/** one simulated camera: what the file says, and its settings by data class */
	private static class Cam {
		final String sn, name, ip, user, startPassword, mac;
		final int port;
		String password;
		volatile int rotation;
		int frequency, scene;
		long clock; // camera time minus phone time, msec
		volatile Map<Class<?>, Object> set;
		final WifiAp[] aps = { ap("HomeNet", 6, 80), ap("Office", 4, 45), ap("Guest", 1, 20) };

		Cam(String[] f) {
			sn = f[0];
			name = f[1];
			ip = f[2];
			port = Integer.parseInt(f[3]);
			user = f[4];
			startPassword = f[5];
			int h = sn.hashCode();
			mac = String.format("00:1A:%02X:%02X:%02X:%02X", h >>> 24, h >>> 16 & 255, h >>> 8 & 255, h & 255);
			defaults();
		}

		void defaults() {
			password = startPassword;
			rotation = 0;
			frequency = 0;
			scene = 0;
			clock = 0;
			Map<Class<?>, Object> m = new HashMap<Class<?>, Object>();
			VideoColor c = new VideoColor();
			c.brightness = c.contrast = c.saturation = c.hue = 50;
			m.put(VideoColor.class, c);
			TimeInfo t = new TimeInfo();
			t.timeMode = 4;
			t.timeServer = "pool.ntp.org";
			t.interval = 24;
			t.setTime = DateTime.getDateTime(System.currentTimeMillis());
			m.put(TimeInfo.class, t);
			MailInfo mail = new MailInfo();
			mail.port = 25;
			m.put(MailInfo.class, mail);
			NetInfo n = new NetInfo();
			n.ip = ip;
			n.netmask = "255.255.255.0";
			n.gateway = n.mainDns = gateway(ip);
			n.port = port;
			m.put(NetInfo.class, n);
			m.put(WifiCfg.class, new WifiCfg());
			m.put(MotionInfo.class, new MotionInfo());
			SoundInfo s = new SoundInfo();
			s.sensitivity = 3;
			m.put(SoundInfo.class, s);
			CoverInfo cover = new CoverInfo();
			cover.sensitivity = 3;
			m.put(CoverInfo.class, cover);
			CaptureInfo cap = new CaptureInfo();
			cap.interval = 5;
			m.put(CaptureInfo.class, cap);
			VideoInfo v = new VideoInfo();
			v.packTime = 5;
			m.put(VideoInfo.class, v);
			IOInfo io = new IOInfo();
			io.putTime = 10;
			m.put(IOInfo.class, io);
			set = m;
		}
	}

	private static class Conn {
		final int handle;
		final Cam cam;
		volatile Thread video, audio;
		ColorArray holder;
		int w, h, lastPtz = -1;
		long talkBytes, recStart;
		DataOutputStream rec;

		Conn(int handle, Cam cam) {
			this.handle = handle;
			this.cam = cam;
		}
	}

	private static WifiAp ap(String essid, int encType, int quality) {
		WifiAp a = new WifiAp();
		a.essid = essid;
		a.encType = encType;
		a.quality = quality;
		return a;
	}

	private static String gateway(String ip) {
		return ip.substring(0, ip.lastIndexOf('.') + 1) + "1";
	}

	private static void load() {
		if (cams != null) {
			return;
		}
		cams = new LinkedHashMap<String, Cam>();
		String file = System.getProperty("camview.cameras");
		if (file == null) {
			return;
		}
		try {
			BufferedReader r = new BufferedReader(new FileReader(file));
			try {
				for (String line; (line = r.readLine()) != null;) {
					String[] f = line.trim().split("\\s+");
					if (f.length >= 6 && !f[0].startsWith("#")) {
						cams.put(f[0], new Cam(f));
					}
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			System.err.println("camview.cameras: " + e);
		}
	}

	/** (Re)reads the camera file; every connection is dropped. */
	public static synchronized int init() {
		uninit();
		cams = null;
		load();
		return 0;
	}

	public static synchronized int uninit() {
		for (Conn k : conns.values()) {
			end(k);
		}
		conns.clear();
		return 0;
	}

	public static synchronized Device[] enumDevices() {
		load();
		List<Device> list = new ArrayList<Device>();
		for (Cam c : cams.values()) {
			NetInfo n = (NetInfo) c.set.get(NetInfo.class);
			boolean fixed = n.ipType == 0 && n.ip.length() > 0;
			Device d = new Device();
			d.sn = c.sn;
			d.name = d.dChanneName = c.name;
			d.ip = fixed ? n.ip : c.ip;
			d.netmask = fixed ? n.netmask : "255.255.255.0";
			d.gw = fixed ? n.gateway : gateway(c.ip);
			d.mdns = n.mainDns;
			d.sdns = n.secondDns;
			d.port = n.port;
			d.mac = c.mac;
			d.version = VERSION;
			d.dhcpen = n.ipType;
			d.dChanneNum = "1";
			d.dUdpPort = String.valueOf(n.port);
			list.add(d);
		}
		return list.toArray(new Device[list.size()]);
	}

	/** @return a handle above 10000, 10 wrong user or password, 7 unknown serial */
	public static synchronized int NewcreateConn(String service, String sn, String user, String password, int connType) {
		load();
		Cam c = sn == null ? null : cams.get(sn);
		if (c == null) {
			return 7;
		}
		if (!c.user.equals(user) || !c.password.equals(password)) {
			return 10;
		}
		Conn k = new Conn(++lastHandle, c);
		conns.put(k.handle, k);
		return k.handle;
	}

	public static synchronized int destroyConn(int conn) {
		Conn k = conns.remove(conn);
		if (k == null) {
			return -1;
		}
		end(k);
		return 0;
	}

	private static void end(Conn k) {
		k.video = null;
		k.audio = null;
		closeRecord(k);
	}

	private static Cam cam(int conn) {
		Conn k = conns.get(conn);
		return k == null ? null : k.cam;
	}

	/** copies every public field (strings and numbers; nested objects are shared) */
	private static int copy(Object from, Object to) {
		try {
			for (Field f : from.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.set(to, f.get(from));
				}
			}
			return 0;
		} catch (IllegalAccessException e) {
			return -1;
		}
	}

	private static synchronized int get(int conn, Object info) {
		Cam c = cam(conn);
		return c == null ? -1 : copy(c.set.get(info.getClass()), info);
	}

	private static synchronized int set(int conn, Object info) {
		Cam c = cam(conn);
		return c == null ? -1 : copy(info, c.set.get(info.getClass()));
	}

	public static int getVideoColor(int conn, int channel, VideoColor color) { return get(conn, color); }
	public static int setVideoColor(int conn, int channel, VideoColor color) { return set(conn, color); }
	public static int getMailInfo(int conn, MailInfo info) { return get(conn, info); }
	public static int setMailInfo(int conn, MailInfo info) { return set(conn, info); }
	public static int getNetInfo(int conn, NetInfo info) { return get(conn, info); }
	public static int setNetInfo(int conn, NetInfo info) { return set(conn, info); }
	public static int getCurrentWifi(int conn, WifiCfg cfg) { return get(conn, cfg); }
	public static int setCurrentWifi(int conn, WifiCfg cfg) { return set(conn, cfg); }
	public static int getMotionInfo(int conn, MotionInfo info) { return get(conn, info); }
	public static int setMotionInfo(int conn, MotionInfo info) { return set(conn, info); }
	public static int getSoundInfo(int conn, SoundInfo info) { return get(conn, info); }
	public static int setSoundInfo(int conn, SoundInfo info) { return set(conn, info); }
	public static int getIOInfo(int conn, IOInfo info) { return get(conn, info); }
	public static int setIOInfo(int conn, IOInfo info) { return set(conn, info); }
	public static int getCoverInfo(int conn, CoverInfo info) { return get(conn, info); }
	public static int setCoverInfo(int conn, CoverInfo info) { return set(conn, info); }
	public static int getCaptureInfo(int conn, CaptureInfo info) { return get(conn, info); }
	public static int setCaptureInfo(int conn, CaptureInfo info) { return set(conn, info); }
	public static int getVideoInfo(int conn, VideoInfo info) { return get(conn, info); }
	public static int setVideoInfo(int conn, VideoInfo info) { return set(conn, info); }

	public static synchronized WifiAp[] getWifiAp(int conn) {
		Cam c = cam(conn);
		if (c == null) {
			return null;
		}
		WifiAp[] aps = new WifiAp[c.aps.length];
		for (int i = 0; i < aps.length; i++) {
			copy(c.aps[i], aps[i] = new WifiAp());
		}
		return aps;
	}

	/** the camera's clock follows modes 2 and 3 (setTime) and 4 (NTP: the true time) */
	public static synchronized int getTimeInfo(int conn, TimeInfo info) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		TimeInfo t = (TimeInfo) c.set.get(TimeInfo.class);
		copy(t, info);
		copy(t.setTime, info.setTime = new DateTime());
		info.nowTime = DateTime.getDateTime(System.currentTimeMillis() + c.clock);
		return 0;
	}

	public static synchronized int setTimeInfo(int conn, TimeInfo info) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		TimeInfo t = (TimeInfo) c.set.get(TimeInfo.class);
		DateTime setTime = t.setTime;
		copy(info, t);
		t.nowTime = null;
		t.setTime = setTime;
		if (info.setTime != null) {
			copy(info.setTime, t.setTime = new DateTime());
		}
		if (t.timeMode == 2 || t.timeMode == 3) {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(t.setTime.year, t.setTime.mon - 1, t.setTime.day, t.setTime.hour, t.setTime.min, t.setTime.sec);
			c.clock = cal.getTimeInMillis() - System.currentTimeMillis();
		} else if (t.timeMode == 4) {
			c.clock = 0;
		}
		return 0;
	}

	public static synchronized int getBaseInfo(int conn, BaseInfo info) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		info.sSn = info.daID = c.sn;
		info.mac = c.mac;
		info.name = c.name;
		info.version = VERSION;
		info.versionApi = "1.0";
		info.type = 0;
		info.mainuser = c.user;
		info.chnum = 1;
		info.AllSize = 1024;
		info.FreeSize = 512;
		return 0;
	}

	/** @return the flips, bit 0 horizontal and bit 1 vertical, or -1 */
	public static synchronized int getRotation(int conn, int channel) {
		Cam c = cam(conn);
		return c == null ? -1 : c.rotation;
	}

	public static synchronized int setRotation(int conn, int channel, int value) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		c.rotation = value;
		return 0;
	}

	/** @return 0 50 Hz, 1 60 Hz, or -1 */
	public static synchronized int getFrequency(int conn) {
		Cam c = cam(conn);
		return c == null ? -1 : c.frequency;
	}

	public static synchronized int setFrequency(int conn, int value) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		c.frequency = value;
		return 0;
	}

	/** @return 0 auto, 1 indoor, 2 outdoor, or -1 */
	public static synchronized int getScene(int conn) {
		Cam c = cam(conn);
		return c == null ? -1 : c.scene;
	}

	public static synchronized int setScene(int conn, int value) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		c.scene = value;
		return 0;
	}

	/** the camera's password for its user; later connections need the new one */
	public static synchronized int changePassword(int conn, String password) {
		Cam c = cam(conn);
		if (c == null || password == null) {
			return -1;
		}
		c.password = password;
		return 0;
	}

	/** the home Wi-Fi (and its addresses) the camera joins when it restarts out of AP mode */
	public static synchronized int setApWifi(int conn, WifiInfo info) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		WifiCfg w = (WifiCfg) c.set.get(WifiCfg.class);
		w.essid = info.ssid;
		w.password = info.key;
		w.encType = info.enctype;
		NetInfo n = (NetInfo) c.set.get(NetInfo.class);
		n.ipType = n.dnsType = info.dhcp ? 1 : 0;
		if (!info.dhcp) {
			n.ip = info.ip;
			n.netmask = info.netmask;
			n.gateway = info.gateway;
			n.mainDns = info.dns1;
			n.secondDns = info.dns2;
		}
		return 0;
	}

	/** 1 restores the camera's start values; any other value restarts it (its connections drop) */
	public static synchronized int setInitInfo(int conn, int value) {
		Cam c = cam(conn);
		if (c == null) {
			return -1;
		}
		if (value == 1) {
			c.defaults();
			return 0;
		}
		for (Iterator<Conn> it = conns.values().iterator(); it.hasNext();) {
			Conn k = it.next();
			if (k.cam == c) {
				end(k);
				it.remove();
			}
		}
		return 0;
	}

	public static synchronized int ptzControl(int conn, int command, int param1, int param2) {
		Conn k = conns.get(conn);
		if (k == null) {
			return -1;
		}
		k.lastPtz = command;
		return 0;
	}

	/** for tests: the last ptzControl command on the handle, -1 if none */
	public static synchronized int getLastPtz(int conn) {
		Conn k = conns.get(conn);
		return k == null ? -1 : k.lastPtz;
	}

	/** talk: the phone's PCM to the camera's speaker */
	public static synchronized int sendAudio(int conn, byte[] data, int length, int type) {
		Conn k = conns.get(conn);
		if (k == null) {
			return -1;
		}
		k.talkBytes += length;
		return 0;
	}

	/** for tests: the talk bytes the handle has taken */
	public static synchronized long getTalkBytes(int conn) {
		Conn k = conns.get(conn);
		return k == null ? -1 : k.talkBytes;
	}

	/** ends talk */
	public static synchronized int stopAudio(int conn) {
		return conns.containsKey(conn) ? 0 : -1;
	}

	public static synchronized int startLiveVideo(int conn, int quality, int stream, final ColorArray holder) {
		final Conn k = conns.get(conn);
		if (k == null || holder == null) {
			return -1;
		}
		closeRecord(k);
		final int w = stream == 1 ? 320 : 160, h = w * 3 / 4;
		k.w = w;
		k.h = h;
		k.holder = holder;
		k.video = new Thread("camera video " + conn) {
			public void run() {
				if (!holder.dimensionChanged(w, h)) {
					return;
				}
				for (int n = 0; k.video == this; n++) {
					int[] buf = holder.getColorBuffer();
					if (buf != null && buf.length >= w * h) {
						paint(k.cam, buf, w, h, n);
						record(k, buf);
						holder.frameReady();
					}
					try {
						sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		k.video.start();
		return 0;
	}

	public static synchronized int stopLiveVideo(int conn) {
		Conn k = conns.get(conn);
		if (k == null) {
			return -1;
		}
		k.video = null;
		closeRecord(k);
		return 0;
	}

	/** the picture: a gradient in 8-pixel steps, a red corner mark and a moving white bar, flipped and toned */
	private static void paint(Cam c, int[] buf, int w, int h, int n) {
		VideoColor col = (VideoColor) c.set.get(VideoColor.class);
		int rot = c.rotation, bar = n * 4 % w;
		for (int y = 0, i = 0; y < h; y++) {
			int sy = (rot & 2) != 0 ? h - 1 - y : y;
			for (int x = 0; x < w; x++, i++) {
				int sx = (rot & 1) != 0 ? w - 1 - x : x;
				int r = (sx & ~7) * 255 / w, g = (sy & ~7) * 255 / h, b = n * 5 & 255;
				if (sx < w / 8 && sy < h / 8) {
					r = 255;
					g = b = 0;
				} else if (sx >= bar && sx < bar + w / 10) {
					r = g = b = 255;
				}
				// RGB_565, two pixels an int (the first in the low half), as the screens copy it into their bitmaps
				int px = tone(r, col) >> 3 << 11 | tone(g, col) >> 2 << 5 | tone(b, col) >> 3;
				buf[i / 2] = (i & 1) == 0 ? px : buf[i / 2] | px << 16;
			}
		}
	}

	private static int tone(int v, VideoColor c) {
		v = ((v - 128) * c.contrast / 50 + 128) * c.brightness / 50;
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	public static synchronized int startLiveAudio(int conn) {
		final Conn k = conns.get(conn);
		if (k == null || k.video == null) {
			return -1;
		}
		final ColorArray holder = k.holder;
		k.audio = new Thread("camera audio " + conn) {
			public void run() {
				byte[] pcm = holder.allocateAudioBuffer();
				for (int n = 0; pcm != null && k.audio == this;) {
					int len = Math.min(1600, pcm.length) & ~1;
					for (int i = 0; i < len; i += 2, n++) {
						int s = (int) (3000 * Math.sin(2 * Math.PI * 440 * n / 8000));
						pcm[i] = (byte) s;
						pcm[i + 1] = (byte) (s >> 8);
					}
					holder.audioReady(len);
					try {
						sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		k.audio.start();
		return 0;
	}

	public static synchronized int stopLiveAudio(int conn) {
		Conn k = conns.get(conn);
		if (k == null) {
			return -1;
		}
		k.audio = null;
		return 0;
	}

	/** records the live frames of the handle to path (label: name) until stopRecord */
	public static synchronized int startRecord(int conn, String path, String name) {
		Conn k = conns.get(conn);
		if (k == null || k.video == null) {
			return -1;
		}
		closeRecord(k);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(
					new FileOutputStream(path), new Deflater(Deflater.BEST_SPEED), 65536), 65536));
			out.writeInt(MAGIC);
			out.writeInt(k.w);
			out.writeInt(k.h);
			out.writeUTF(name == null ? "" : name);
			synchronized (k) {
				k.rec = out;
				k.recStart = System.currentTimeMillis();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int stopRecord(int conn) {
		Conn k = conns.get(conn);
		if (k == null) {
			return -1;
		}
		closeRecord(k);
		return 0;
	}

	private static void record(Conn k, int[] frame) {
		synchronized (k) {
			if (k.rec != null) {
				try {
					ByteBuffer b = ByteBuffer.allocate(k.w * k.h * 4);
					b.asIntBuffer().put(frame, 0, k.w * k.h);
					k.rec.writeInt((int) (System.currentTimeMillis() - k.recStart));
					k.rec.write(b.array());
				} catch (IOException e) {
					closeRecord(k);
				}
			}
		}
	}

	private static void closeRecord(Conn k) {
		synchronized (k) {
			if (k.rec != null) {
				try {
					k.rec.close();
				} catch (IOException e) {
					System.err.println("recording: " + e);
				}
				k.rec = null;
			}
		}
	}

	/** opens a recording and reads its header: {width, height} */
	private static DataInputStream open(String path, int[] size) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(new FileInputStream(path)), 65536));
		if (in.readInt() != MAGIC) {
			in.close();
			throw new IOException("not a recording: " + path);
		}
		size[0] = in.readInt();
		size[1] = in.readInt();
		in.readUTF();
		return in;
	}

	/** @return the next frame's msec (its pixels in frame), -1 at the end */
	private static int next(DataInputStream in, byte[] frame) throws IOException {
		try {
			int t = in.readInt();
			in.readFully(frame);
			return t;
		} catch (EOFException e) {
			return -1;
		}
	}

	/** @return the length of a recording in msec, -1 if it is none */
	public static int getPlayFileTime(String path) {
		try {
			int[] size = new int[2];
			DataInputStream in = open(path, size);
			try {
				byte[] frame = new byte[size[0] * size[1] * 4];
				int last = 0;
				for (int t; (t = next(in, frame)) >= 0;) {
					last = t;
				}
				return last;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Plays a recording through holder: dimensionChanged, then each frame at its time with
	 * onProgress(permille, msec); at the end onProgress(1000, length) and it pauses there.
	 * @return a playback handle, 0 if the file is no recording
	 */
	public static synchronized int startPlayFile(int conn, String path, ColorArray holder) {
		int length = getPlayFileTime(path);
		if (length < 0 || holder == null) {
			return 0;
		}
		Player p = new Player(path, holder, Math.max(1, length));
		players.put(++lastHandle, p);
		p.start();
		return lastHandle;
	}

	public static synchronized int pausePlayFile(int handle) {
		Player p = players.get(handle);
		if (p == null) {
			return -1;
		}
		p.paused = true;
		return 0;
	}

	public static synchronized int continuePlayFile(int handle) {
		Player p = players.get(handle);
		if (p == null) {
			return -1;
		}
		p.paused = false;
		return 0;
	}

	/** moves to the frame at msec (shown at once, also when paused) */
	public static synchronized int seekPlayback(int handle, int msec) {
		Player p = players.get(handle);
		if (p == null) {
			return -1;
		}
		p.seek = Math.max(0, msec);
		p.interrupt();
		return 0;
	}

	public static synchronized int stopPlayFile(int handle) {
		Player p = players.remove(handle);
		if (p == null) {
			return -1;
		}
		p.stopped = true;
		p.interrupt();
		return 0;
	}

	private static class Player extends Thread {
		final String path;
		final ColorArray holder;
		final int length;
		volatile boolean paused, stopped;
		volatile int seek = -1;

		Player(String path, ColorArray holder, int length) {
			super("playback");
			this.path = path;
			this.holder = holder;
			this.length = length;
		}

		public void run() {
			int[] size = new int[2];
			DataInputStream in = null;
			try {
				in = open(path, size);
				if (!holder.dimensionChanged(size[0], size[1])) {
					return;
				}
				byte[] frame = new byte[size[0] * size[1] * 4];
				int last = 0;
				while (!stopped) {
					int t, s = seek;
					if (s >= 0) {
						seek = -1;
						in.close();
						in = open(path, size);
						while ((t = next(in, frame)) >= 0 && t < s) {
						}
					} else if (paused) {
						pause(50);
						continue;
					} else if ((t = next(in, frame)) >= 0) {
						pause(Math.min(1000, t - last));
					}
					if (stopped) {
						return;
					}
					if (t < 0) {
						paused = true;
						holder.onProgress(1000, length);
						continue;
					}
					last = t;
					int[] buf = holder.getColorBuffer();
					if (buf != null && buf.length >= size[0] * size[1]) {
						ByteBuffer.wrap(frame).asIntBuffer().get(buf, 0, size[0] * size[1]);
						holder.frameReady();
					}
					holder.onProgress((int) Math.min(999, t * 1000L / length), t);
				}
			} catch (IOException e) {
				System.err.println("playback: " + e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					System.err.println("playback: " + e);
				}
			}
		}

		private void pause(long msec) {
			try {
				if (msec > 0) {
					sleep(msec);
				}
			} catch (InterruptedException e) {
				// a seek or stop: the loop looks at them next
			}
		}
	}
}
