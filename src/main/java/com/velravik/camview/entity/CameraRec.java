package com.velravik.camview.entity;

import java.io.Serializable;

/**
 * One camera of the list: where it is, how to log in to it, and the state of its connection.
 */
public class CameraRec implements Serializable {
	private static final long serialVersionUID = 1L;

	public String sn;
	public String name;
	public String host;
	public int port;
	public String username;
	public String password;
	public String mac = "";
	public String netMask;
	public String mdns;
	public String sdns;
	public String ddnsuser;
	public String ddnsp;
	public String ddn;
	public String gw;
	public String version;
	public int dhcpen;
	public int istream;
	public String channeName;
	public String channeNum;
	public String udpPort;
	public String domainName;
	public String online;
	public String remoteID;
	public String service;
	public String devType;
	public int devNum;
	/** 1 platform camera, 2 LAN camera, 3 both */
	public int key;
	/** connection handle; above 10000 when connected */
	public int conn;
	public int connType;
	/** 0 connecting, 1-3 connected, 4 not in this network, 5 offline, 6 wrong password, 7 timeout */
	public int isLoad;
	public int ks;
	public int style;

	public String getSn() {
		return sn;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getMac() {
		return mac;
	}
}
