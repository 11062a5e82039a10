/*
 * Pairs a time-zone string with an area label. getTimeZones builds the list of these pairs from
 * the time_area string-array resource, in resource order.
 */
package com.velravik.camview.util;

import android.content.Context;

import com.lorrevio.IPCameraHA.R;

import java.util.ArrayList;
import java.util.List;

public class TimeZone {

	public static final String TAG = TimeZone.class.getSimpleName();

	private String timeZone;
	
	private String area;//区域

	public TimeZone(String timeZone, String area) {
		super();
		this.timeZone = timeZone;
		this.area = area;
	}

	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the area
	 */
	public String getArea() {
		return area;
	}

	/**
	 * @param area the area to set
	 */
	public void setArea(String area) {
		this.area = area;
	}

	public static List<TimeZone> getTimeZones(Context context) {
		List<TimeZone> data = new ArrayList<TimeZone>();
		String[] resource = context.getResources().getStringArray(R.array.time_area);// 获取
		for (String s : resource) {
			// Splits each entry on single spaces. "A B" gives timeZone "A" and area "B". A single
			// token such as "A" fills both fields, and any tokens after the second are dropped.
			String[] split = s.split(" ");// 以空格分割
			if (split.length == 1) {
				data.add(new TimeZone(split[0],split[0]));
			} else {
				data.add(new TimeZone(split[0],split[1]));
			}
		}
		return data;
	}

	
	

}
