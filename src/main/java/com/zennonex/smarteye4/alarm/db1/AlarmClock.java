/*
 * Describes one scheduled camera action as an ORMLite row: the camera (cameraSN), whether to open
 * or close it, when (actionTime), a weekly repeat string, and enabled and deletable flags. A new
 * instance defaults to the open action, enabled, time zero, an empty loop and deletable. These
 * Java defaults sit beside the column defaults declared in the annotations.
 */
package com.zennonex.smarteye4.alarm.db1;

import com.j256.ormlite.field.DatabaseField;

public class AlarmClock {

	/**
	 * The action column takes these two values in this class, and ACTION_OPEN also serves as that
	 * column's declared default.
	 */
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_CLOSE = "close";
	
	
	/**
	 * 闹钟编号
	 */
	@DatabaseField(generatedId = true)
	int clockID;
	
	/**
	 * 闹铃操作
	 */
	@DatabaseField(canBeNull = false,defaultValue = ACTION_OPEN,useGetSet=true)
	String action=ACTION_OPEN;
	
	
	/**
	 * 摄像机通信编号
	 */
	@DatabaseField(canBeNull = false,useGetSet=true)
	int cameraSN;
	
	
	/**
	 * 闹钟是否可用
	 */
	@DatabaseField(useGetSet=true)
	boolean enabled=true;
	
	
	/**
	 * 闹钟操作时间
	 */
	@DatabaseField(useGetSet=true)
	long actionTime=0;
	
	
	/**
	 * 该闹钟每周循环
	 */
	@DatabaseField(useGetSet=true)
	String loop="";
	
	//是可以删除的 初始化一个
	@DatabaseField(useGetSet=true)
	boolean isDelete=true;



	public int getClockID() {
		return clockID;
	}

	
	public void setClockID(int clockID) {
		this.clockID = clockID;
	}




	public String getAction() {
		return action;
	}



	public void setAction(String action) {
		this.action = action;
	}




	public int getCameraSN() {
		return cameraSN;
	}



	public void setCameraSN(int cameraSN) {
		this.cameraSN = cameraSN;
	}



	public boolean isEnabled() {
		return enabled;
	}



	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}



	public long getActionTime() {
		return actionTime;
	}



	public void setActionTime(long actionTime) {
		this.actionTime = actionTime;
	}



	public String getLoop() {
		return loop;
	}



	public void setLoop(String loop) {
		this.loop = loop;
	}



	public boolean isDelete() {
		return isDelete;
	}



	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	/**
	 * The getEnabled, getIsDelete and setIsDelete accessors reach the same enabled and isDelete
	 * fields as the isEnabled, isDelete and setDelete accessors above.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	public boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	
}
