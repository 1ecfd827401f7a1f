/*
 * Stores, per camera serial, three ORMLite-persisted flags: whether the camera is open, whether it
 * belongs to a super user and whether it is closed. Each column sets useGetSet, so ORMLite reads
 * and writes the columns through accessor methods rather than the fields directly. The class is
 * Serializable, so an instance can be passed whole between components.
 */
package com.zennonex.smarteye4.alarm.db1;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class AlarmCamera implements Serializable  {

 
	/**
	 * The database generates this key when a row is created, and ORMLite writes it back into the
	 * field.
	 */
	@DatabaseField(generatedId = true)
	int autoID;
	
	/**
	 * 摄像机编号
	 */
	@DatabaseField(canBeNull = false,defaultValue = "",useGetSet=true)
	String sn;
	
	
	/**
	 * 是否开启
	 */
	@DatabaseField(canBeNull = false,defaultValue = "",useGetSet=true)
	boolean isOpen=false;
	
	/**
	 * 是超级用户
	 */
	@DatabaseField(canBeNull = false,defaultValue = "",useGetSet=true)
	boolean isSuperUser=false;
	
	/**
	 * 是关闭
	 */
	@DatabaseField(canBeNull = false,defaultValue = "",useGetSet=true)
	boolean isClose=false;
	

	public int getAutoID() {
		return autoID;
	}

	public void setAutoID(int autoID) {
		this.autoID = autoID;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isSuperUser() {
		return isSuperUser;
	}

	public void setSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}

	public boolean isClose() {
		return isClose;
	}

	public void setClose(boolean isClose) {
		this.isClose = isClose;
	}

	/**
	 * These getIsX/setIsX pairs read and write the same fields as the isX/setX pairs above, so
	 * either naming style reaches one value.
	 */
	public boolean getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean getIsSuperUser() {
		return isSuperUser;
	}

	public void setIsSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}

	public boolean getIsClose() {
		return isClose;
	}

	public void setIsClose(boolean isClose) {
		this.isClose = isClose;
	}

	
	
	
}
