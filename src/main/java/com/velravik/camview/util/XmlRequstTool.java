package com.velravik.camview.util;

/**
 * Client of the cloud platform.
 */
public class XmlRequstTool {
	/** The platform's address: the system property camview.platform, by default the one the app names. */
	public static final String PLATFORM = System.getProperty("camview.platform", "203.0.113.10");
}
