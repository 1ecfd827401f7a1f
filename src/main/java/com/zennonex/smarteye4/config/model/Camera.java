/*
 * Holds one camera's configuration as a mutable bean: login name and password, serial number,
 * orientation, user map, Wi-Fi settings, network addressing, 3G flag, zoom, DNS mode, version
 * string and recording mode. Most accessors store and return fields unchanged. Only the Wi-Fi SSID
 * is transformed on the way in and on the way out.
 */
package com.zennonex.smarteye4.config.model;

import com.zennonex.common.utils.ByteUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 摄像机配置信息模型
 * 
 *
 */
public class Camera {

	/** 始终录像 **/
	public static final int VIDEO_24HOUR = 0;
	/** 变化录像 **/
	public static final int VIDEO_CHANGE = 1;

	private Map<String, User> userList;
	private String name, pass;
	private int ori;
	private String sn;

	private String wifiSSID, wifiPass;
	private String ip, port, dns1, dns2;
	private int net3g;
	private int zoom, dnsMode;
	private List<CameraWifiInfo> wifiList;
	private String sver;
	/**
	 * Starts as VIDEO_CHANGE (1), so a new camera records on change until setVideoMode is called.
	 */
	private int videoMode = VIDEO_CHANGE;
	/**
	 * Unlike name and pass, which start null, these login fields have preset defaults.
	 */
	private String logU = "admin", logP = "123456";
	
	public Camera() {

	}

	public Camera(String name, String pass) {
		this.name = name;
		this.pass = pass;
	}

	public Camera(String name, String pass, int ori) {
		this.name = name;
		this.pass = pass;
		this.ori = ori;
	}

	/**
	 * Takes the serial number first; the two-argument constructor leaves sn null.
	 */
	public Camera(String serialNO, String name, String pass) {
		this.sn = serialNO;
		this.name = name;
		this.pass = pass;
	}

	public Map<String, User> getUserList() {
		return userList;
	}

	public void setUserList(Map<String, User> userList) {
		this.userList = userList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public int getOri() {
		return ori;
	}

	public void setOri(int ori) {
		this.ori = ori;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String serialNO) {
		this.sn = serialNO;
	}

	public String getWifiSSID() {
		// Removes any double quotes again on read; a null SSID is returned as null.
		return wifiSSID == null ? null : wifiSSID.replace("\"", "");
	}

	public void setWifiSSID(String ssid) {
		// Matches characters in the U+4E00 to U+9FA5 range; the pattern is compiled on every call.
		Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]+");
		// A null ssid throws NullPointerException here, before anything is stored.
		Matcher m = pattern.matcher(ssid);
		String s = ssid.replace("\"", "");
		// Checks the raw ssid, but quotes cannot affect the match. For example, "\"Home\"" is
		// stored as Home, while an SSID containing Chinese characters is stored as
		// ByteUtil.ToHexString of its unquoted text.
		this.wifiSSID = m.find() ? ByteUtil.ToHexString(s) : s;
	}

	public String getWifiPass() {
		return wifiPass;
	}

	public void setWifiPass(String wifiPass) {
		this.wifiPass = wifiPass;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDns1() {
		return dns1;
	}

	public void setDns1(String dns1) {
		this.dns1 = dns1;
	}

	public String getDns2() {
		return dns2;
	}

	public void setDns2(String dns2) {
		this.dns2 = dns2;
	}

	public List<CameraWifiInfo> getWifiList() {
		return wifiList;
	}

	public void setWifiList(List<CameraWifiInfo> wifiList) {
		this.wifiList = wifiList;
	}

	public int getNet3g() {
		return net3g;
	}

	public void setNet3g(int net3g) {
		this.net3g = net3g;
	}

	public String getSver() {
		return sver;
	}

	public void setSver(String sver) {
		this.sver = sver;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getDnsMode() {
		return dnsMode;
	}

	public void setDnsMode(int dnsMode) {
		this.dnsMode = dnsMode;
	}

	public String getLogU() {
		return logU;
	}

	public void setLogU(String logU) {
		this.logU = logU;
	}

	public String getLogP() {
		return logP;
	}

	public void setLogP(String logP) {
		this.logP = logP;
	}

	public int getVideoMode() {
		return videoMode;
	}

	/**
	 * Any int is accepted; it is not checked against VIDEO_24HOUR or VIDEO_CHANGE.
	 */
	public void setVideoMode(int videoMode) {
		this.videoMode = videoMode;
	}

}
