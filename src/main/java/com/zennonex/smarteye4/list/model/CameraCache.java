/*
 * ORMLite row caching one camera's number, password, name, type, permission string, account,
 * group, server IP and status, keyed by a generated cameraID. String fields start empty, so a new
 * object's getters return empty strings rather than null.
 */
package com.zennonex.smarteye4.list.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 摄像机列表本地缓存
 */
@DatabaseTable
public class CameraCache {

	/**
	 * The database assigns this key on insert. There is no setter, so a new object keeps 0 until
	 * ORMLite fills it in.
	 */
	@DatabaseField(generatedId = true)
	int cameraID;

	/** 摄像机编号 */
	@DatabaseField(defaultValue = "")
	String sn = "";

	/** 摄像机密码 */
	@DatabaseField(defaultValue = "")
	String pass = "";

	@DatabaseField(defaultValue = "")
	String cameraName = "";

	/** admin / camera / access */
	@DatabaseField(defaultValue = "")
	String type = "";

	/** 5位权限: 视频,回放,云台,对讲,报警 */
	@DatabaseField(defaultValue = "")
	String auth = "";

	/** 分享帐号 */
	@DatabaseField(defaultValue = "")
	String username = "";

	/** 分组名称 */
	@DatabaseField(defaultValue = "")
	String screenshot = "";

	/** 报告该摄像机的服务器IP */
	@DatabaseField(defaultValue = "")
	String ip = "";

	/** 0离线 1/2在线 */
	@DatabaseField
	int status;

	public CameraCache() {
	}

	public int getCameraID() {
		return cameraID;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The group name is stored in the screenshot field. ORMLite names columns after fields by
	 * default, so renaming that field would change the stored column.
	 */
	public String getGroupName() {
		return screenshot;
	}

	public void setGroupName(String groupName) {
		this.screenshot = groupName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
