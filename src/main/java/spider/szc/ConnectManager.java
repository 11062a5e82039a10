package spider.szc;

import com.velravik.camview.entity.CameraRec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cameras of the list screen by serial number. Each get/set of a camera's settings goes to
 * the SDK through that camera's open connection (camera.conn): a camera not listed or not
 * connected gives false, or -1 for the int getters.
 */
public class ConnectManager {
	private static ConnectManager instance;
	private final Map<String, CameraRec> cameras = new LinkedHashMap<String, CameraRec>();

	private ConnectManager() {
	}

	public static synchronized ConnectManager getInstance() {
		if (instance == null) {
			instance = new ConnectManager();
		}
		return instance;
	}

	public synchronized void addCamera(List<CameraRec> list) {
		for (CameraRec camera : list) {
			cameras.put(camera.sn, camera);
		}
	}

	public synchronized void clearCamera() {
		cameras.clear();
	}

	public synchronized CameraRec getCamera(String sn) {
		return cameras.get(sn);
	}

	/** the camera's connection handle, 0 when it is not listed */
	private int conn(String sn) {
		CameraRec camera = getCamera(sn);
		return camera == null ? 0 : camera.conn;
	}

	public boolean getVideoColor(String sn, JNI.VideoColor color) {
		return JNI.getVideoColor(conn(sn), 0, color) == 0;
	}

	public boolean setVideoColor(String sn, JNI.VideoColor color) {
		return JNI.setVideoColor(conn(sn), 0, color) == 0;
	}

	public boolean getTimeInfo(String sn, JNI.TimeInfo info) {
		return JNI.getTimeInfo(conn(sn), info) == 0;
	}

	public boolean setTimeInfo(String sn, JNI.TimeInfo info) {
		return JNI.setTimeInfo(conn(sn), info) == 0;
	}

	public boolean getMailInfo(String sn, JNI.MailInfo info) {
		return JNI.getMailInfo(conn(sn), info) == 0;
	}

	public boolean setMailInfo(String sn, JNI.MailInfo info) {
		return JNI.setMailInfo(conn(sn), info) == 0;
	}

	public boolean getNetInfo(String sn, JNI.NetInfo info) {
		return JNI.getNetInfo(conn(sn), info) == 0;
	}

	public boolean setNetInfo(String sn, JNI.NetInfo info) {
		return JNI.setNetInfo(conn(sn), info) == 0;
	}

	public boolean getCurrentWifi(String sn, JNI.WifiCfg cfg) {
		return JNI.getCurrentWifi(conn(sn), cfg) == 0;
	}

	public boolean setCurrentWifi(String sn, JNI.WifiCfg cfg) {
		return JNI.setCurrentWifi(conn(sn), cfg) == 0;
	}

	/** @return the access points the camera sees, null when it cannot be asked */
	public JNI.WifiAp[] getWifiAp(String sn) {
		return JNI.getWifiAp(conn(sn));
	}

	public boolean getBaseInfo(String sn, JNI.BaseInfo info) {
		return JNI.getBaseInfo(conn(sn), info) == 0;
	}

	public boolean getMotionInfo(String sn, JNI.MotionInfo info) {
		return JNI.getMotionInfo(conn(sn), info) == 0;
	}

	public boolean setMotionInfo(String sn, JNI.MotionInfo info) {
		return JNI.setMotionInfo(conn(sn), info) == 0;
	}

	public boolean getSoundInfo(String sn, JNI.SoundInfo info) {
		return JNI.getSoundInfo(conn(sn), info) == 0;
	}

	public boolean setSoundInfo(String sn, JNI.SoundInfo info) {
		return JNI.setSoundInfo(conn(sn), info) == 0;
	}

	public boolean getIOInfo(String sn, JNI.IOInfo info) {
		return JNI.getIOInfo(conn(sn), info) == 0;
	}

	public boolean setIOInfo(String sn, JNI.IOInfo info) {
		return JNI.setIOInfo(conn(sn), info) == 0;
	}

	public boolean getCoverInfo(String sn, JNI.CoverInfo info) {
		return JNI.getCoverInfo(conn(sn), info) == 0;
	}

	public boolean setCoverInfo(String sn, JNI.CoverInfo info) {
		return JNI.setCoverInfo(conn(sn), info) == 0;
	}

	public boolean getCaptureInfo(String sn, JNI.CaptureInfo info) {
		return JNI.getCaptureInfo(conn(sn), info) == 0;
	}

	public boolean setCaptureInfo(String sn, JNI.CaptureInfo info) {
		return JNI.setCaptureInfo(conn(sn), info) == 0;
	}

	public boolean getVideoInfo(String sn, JNI.VideoInfo info) {
		return JNI.getVideoInfo(conn(sn), info) == 0;
	}

	public boolean setVideoInfo(String sn, JNI.VideoInfo info) {
		return JNI.setVideoInfo(conn(sn), info) == 0;
	}

	/** @return 0 50 Hz, 1 60 Hz, -1 failure */
	public int getFrequency(String sn) {
		return JNI.getFrequency(conn(sn));
	}

	public boolean setFrequency(String sn, int frequency) {
		return JNI.setFrequency(conn(sn), frequency) == 0;
	}

	/** @return 0 auto, 1 indoor, 2 outdoor, -1 failure */
	public int getScene(String sn) {
		return JNI.getScene(conn(sn));
	}

	public boolean setScene(String sn, int scene) {
		return JNI.setScene(conn(sn), scene) == 0;
	}

	/** @return 0 normal, 1 horizontal flip, 2 vertical flip, 3 both (the live screen's flips), -1 failure */
	public int getOrientationInfo(String sn) {
		return JNI.getRotation(conn(sn), 0);
	}

	public boolean setOrientationInfo(String sn, int orientation) {
		return JNI.setRotation(conn(sn), 0, orientation) == 0;
	}

	/** @param value 0 reboot, 1 factory default */
	public boolean setInitInfo(String sn, int value) {
		return JNI.setInitInfo(conn(sn), value) == 0;
	}

	/** @return 0 when the camera took the new password */
	public int changePassword(String sn, String password) {
		return JNI.changePassword(conn(sn), password);
	}
}
