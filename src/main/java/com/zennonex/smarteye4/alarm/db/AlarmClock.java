/*
 * Holds one alarm row for the "naozhong" table. The constants name the table, its default sort
 * column and its columns, and AlarmClockDaoImpl uses them as ContentValues keys and cursor
 * lookups. The private fields carry one row's values between those two steps. BaseColumns supplies
 * the _ID key column, and Serializable lets instances pass through Java serialization.
 */
package com.zennonex.smarteye4.alarm.db;

import android.provider.BaseColumns;

import java.io.Serializable;

public class AlarmClock implements BaseColumns,Serializable {
	public static final String TABLENAME = "naozhong" ;
	/**
	 * Both query methods in AlarmClockDaoImpl pass this as the orderBy argument, so their rows
	 * come back in _id order.
	 */
	public static final String DEFAULTORDER = "_id" ;
	
	public static final String NAME = "name" ; 
	public static final String BFTIME = "bftime" ; 
	public static final String CFTIME = "cftime" ; 
	public static final String REPEATDATE = "repeatdate" ; 
	public static final String SHEXIANGTOU_ID = "shexiangtou_id" ; 
	public static final String ISOPEN = "isopen" ; 
	public static final String ISDELETE = "isdelete" ; 
	
	private String name  ; 
	private String bftime ;  //播放时间
	private String cftime ;//响铃时间
	private String repeatdate ;//重复时间
	/**
	 * Written to and read from the SHEXIANGTOU_ID column through getShexiangtou_id and
	 * setShexiangtou_id.
	 */
	private int camera_id; //摄像头
	private String isopen ; 
	private int _id ;
	/**
	 * Starts at 0, and NaoZhong2ContentValues writes it whenever it is >= 0, so a fresh object
	 * saves isdelete=0. The query methods never read this column back, so loaded objects also hold
	 * 0.
	 */
	private int isdelete = 0 ; 
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBftime() {
		return bftime;
	}
	public void setBftime(String bftime) {
		this.bftime = bftime;
	}
	public String getCftime() {
		return cftime;
	}
	public void setCftime(String cftime) {
		this.cftime = cftime;
	}
	public String getRepeatdate() {
		return repeatdate;
	}
	public void setRepeatdate(String repeatdate) {
		this.repeatdate = repeatdate;
	}
	public String getIsopen() {
		return isopen;
	}
	public void setIsopen(String isopen) {
		this.isopen = isopen;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public int getShexiangtou_id() {
		return camera_id;
	}
	public void setShexiangtou_id(int shexiangtou_id) {
		this.camera_id = shexiangtou_id;
	}
	public int getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}
}
