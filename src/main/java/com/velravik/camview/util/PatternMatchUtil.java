package com.velravik.camview.util;

import java.util.regex.Pattern;

/**
 * Checks of typed input.
 */
public class PatternMatchUtil {

	private static final Pattern IP_ADDRESS = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|(1\\d|[1-9])?\\d)\\.){3}(25[0-5]|2[0-4]\\d|(1\\d|[1-9])?\\d)$");

	/**
	 * @return true for a dotted IPv4 address: four numbers 0..255 without leading zeros
	 */
	public static boolean isIpAddress(String ipAddress) {
		return IP_ADDRESS.matcher(ipAddress).matches();
	}
}
