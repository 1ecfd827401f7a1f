/*
 * Holds one Wi-Fi network name, exposed only through getSsid.
 */
package com.zennonex.smarteye4.config.model;

/**
 * 摄像机搜索到的Wifi信息
 */
public class CameraWifiInfo {

	private String ssid;

	public String getSsid() {
		return ssid;
	}
}
