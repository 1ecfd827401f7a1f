/*
 * Serializable record of one camera: an integer id, a name, a description and an extra text field.
 * Each has a plain get/set pair with no checks.
 */
package com.zennonex.smarteye4.alarm.db;

import java.io.Serializable;

/**
 * 摄像头 (表 shexiangtou)，name 为摄像机编号
 */
public class Camera implements Serializable {
	private int _id;
	private String name;
	private String description;
	private String other;

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOther() {
		return other;
	}
	public void setOther(String other) {
		this.other = other;
	}
}
