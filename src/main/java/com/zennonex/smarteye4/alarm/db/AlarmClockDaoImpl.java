/*
 * Saves and loads AlarmClock rows in the AlarmClock.TABLENAME table, using database handles
 * obtained from AbstractDAO. Every write first goes through NaoZhong2ContentValues, which turns
 * the object into column values and leaves out unset fields. Reads walk a cursor and rebuild one
 * AlarmClock per row. Each database method opens its own handle and closes it before it returns
 * normally. add, update, query and delete wrap database errors in MyCustomException; getModelByID
 * lets them pass through unwrapped.
 */
package com.zennonex.smarteye4.alarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AlarmClockDaoImpl extends AbstractDAO implements AlarmClockDao{

	public AlarmClockDaoImpl(Context context) {
		super(context);
	}
    
	
	/*****
	 * 闹钟 ： 添加
	 */
	@Override
	public void add(AlarmClock naozhong) throws MyCustomException{
		// The values are built before the try block, so an error in the conversion reaches the
		// caller without being wrapped.
		ContentValues values = NaoZhong2ContentValues(naozhong);
		SQLiteDatabase db  = getWriteableDatabase();
		try{
			// The row id returned by insert is not kept.
			db.insert(AlarmClock.TABLENAME, null, values) ; 
		}catch(Exception ex){
			// The original exception is replaced by this message and is not attached as a cause.
			throw new MyCustomException("闹钟数据添加异常！") ; 
		}finally{
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*****
	 * 闹钟： 更新
	 */
	public void update(AlarmClock naozhong ,String whereClause, String whereArgs[]) throws MyCustomException {
		ContentValues values = NaoZhong2ContentValues(naozhong);
		SQLiteDatabase db  = null ;
		try{
			// The handle is opened inside the try block. If opening fails, db stays null, and the
			// close call in finally throws a NullPointerException that the inner catch prints.
			db = getWriteableDatabase();
			db.update(AlarmClock.TABLENAME, values , whereClause , whereArgs);
		}catch(Exception ex){
			throw new MyCustomException("闹钟数据更新异常！") ; 
		}finally{
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*****
	 * 闹钟： 查询
	 */
	@Override
	public List<AlarmClock> query(int shexiangtou_id , int id , String name , boolean isdelete) throws MyCustomException {
		SQLiteDatabase db = getReadableDatabase() ; 
		List<AlarmClock> list = new ArrayList<AlarmClock>();
		Cursor c = null ; 
		String queryString = "" ;
		String[] queryValues = null ; 
		if(shexiangtou_id != 0){
			queryString += " shexiangtou_id=" +shexiangtou_id;
		}else if(id != 0 ){
			queryString += " _id=" + id;	
		}else if(name != null){
			queryString += " name=?" ;
			queryValues = new String[]{name} ;
		}else{
			// This branch runs when every filter is unset, and it builds " name=null" as literal
			// SQL text.
			queryString += " name=" + name ;
		}
		if(isdelete){
			queryString += " and isdelete= 1" ;
		}else{
			queryString += " and isdelete= 0" ;
		}
		System.out.println("------------->"+queryString);
		try{
			c  = db.query(AlarmClock.TABLENAME, null, queryString, queryValues , null , null , AlarmClock.DEFAULTORDER) ; 
			System.out.println(c.getCount());
			// moveToFirst returns false on an empty result, so no match yields an empty list, not
			// null.
			if(c.moveToFirst()){
				do{
					// Columns are looked up by name for each row. isdelete is not read, so each
					// built object keeps its default of 0.
					int prop_id = c.getInt(c.getColumnIndex(AlarmClock._ID));
					String prop_name = c.getString(c.getColumnIndex(AlarmClock.NAME));
					String prop_bftime = c.getString(c.getColumnIndex(AlarmClock.BFTIME));
					String prop_cftime = c.getString(c.getColumnIndex(AlarmClock.CFTIME));
					String prop_repeatDate = c.getString(c.getColumnIndex(AlarmClock.REPEATDATE));
					String prop_isOpen = c.getString(c.getColumnIndex(AlarmClock.ISOPEN));
					int prop_xid = c.getInt(c.getColumnIndex(AlarmClock.SHEXIANGTOU_ID));
					System.out.println("prop_name="+prop_name);
					AlarmClock naozhong = new AlarmClock() ;
					naozhong.set_id(prop_id);
					naozhong.setName(prop_name);
					naozhong.setBftime(prop_bftime);
					naozhong.setCftime(prop_cftime);
					naozhong.setIsopen(prop_isOpen);
					naozhong.setRepeatdate(prop_repeatDate);
					naozhong.setShexiangtou_id(prop_xid);
					list.add(naozhong);
				}while(c.moveToNext());
			}
		}catch(Exception ex){
			throw new  MyCustomException("查询失败！") ; 
		}finally{
			try {
				// c is still null if db.query threw, which is why it is checked before closing.
				if(c != null){
					c.close();
				}
				if(db != null){
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list ;
	}
	/*****
	 * 闹钟： 查询
	 */
	public AlarmClock getModelByID(int id) {
		// The id is placed straight into the SQL and nothing is wrapped in try, so database errors
		// reach the caller as they are. Only the first row is used, and null is returned when
		// there is no match.
		SQLiteDatabase db = getReadableDatabase() ; 
		List<AlarmClock> list = new ArrayList<AlarmClock>();
		Cursor c = null ; 
		String queryString = "" ;
		queryString += " _id=" + id;	
		c  = db.query(AlarmClock.TABLENAME, null, queryString, null , null , null , AlarmClock.DEFAULTORDER) ; 
		System.out.println(c.getCount());
		if(c.moveToFirst()){
			int prop_id = c.getInt(c.getColumnIndex(AlarmClock._ID));
			String prop_name = c.getString(c.getColumnIndex(AlarmClock.NAME));
			String prop_bftime = c.getString(c.getColumnIndex(AlarmClock.BFTIME));
			String prop_cftime = c.getString(c.getColumnIndex(AlarmClock.CFTIME));
			String prop_repeatDate = c.getString(c.getColumnIndex(AlarmClock.REPEATDATE));
			String prop_isOpen = c.getString(c.getColumnIndex(AlarmClock.ISOPEN));
			int prop_xid = c.getInt(c.getColumnIndex(AlarmClock.SHEXIANGTOU_ID));
			System.out.println("prop_name="+prop_name);
			AlarmClock naozhong = new AlarmClock() ;
			naozhong.set_id(prop_id);
			naozhong.setName(prop_name);
			naozhong.setBftime(prop_bftime);
			naozhong.setCftime(prop_cftime);
			naozhong.setIsopen(prop_isOpen);
			naozhong.setRepeatdate(prop_repeatDate);
			naozhong.setShexiangtou_id(prop_xid);
			list.add(naozhong);
		}
		// These close calls run only on the normal path; if an exception is thrown above, they are
		// skipped.
		c.close();
		db.close();
		return list.isEmpty() ? null : list.get(0);
	}
	/*****************
	 * 闹钟 删除 
	 */
	@Override
	public void delete(String whereClause, String[] whereArgs)   throws MyCustomException{
		// A null whereClause makes SQLiteDatabase.delete remove every row in the table.
		SQLiteDatabase db = getWriteableDatabase() ;
		try{
			db.delete(AlarmClock.TABLENAME, whereClause, whereArgs)  ; 
		}catch(Exception ex){
			throw new MyCustomException("删除错误！") ; 
		}finally{
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * An _id of 0 and a shexiangtou_id of 0 are left out, and string fields are added only when
	 * isValid accepts them. For example, with _id 5, shexiangtou_id 0 and isdelete 0, the result
	 * holds _id=5 and isdelete=0 but no shexiangtou_id.
	 */
	public ContentValues NaoZhong2ContentValues(AlarmClock naozhong) {
		ContentValues values = new ContentValues() ;
		if(isValid(String.valueOf(naozhong.get_id())) && naozhong.get_id() != 0){
			values.put(AlarmClock._ID, naozhong.get_id());
		}
		if(isValid(naozhong.getName())){
			values.put(AlarmClock.NAME, naozhong.getName());
		}
		if(isValid(naozhong.getBftime())){
			values.put(AlarmClock.BFTIME, naozhong.getBftime());
		}
		if(isValid(naozhong.getCftime())){
			values.put(AlarmClock.CFTIME, naozhong.getCftime());
		}
		if(isValid(naozhong.getRepeatdate())){
			values.put(AlarmClock.REPEATDATE, naozhong.getRepeatdate());
		}
		if(isValid(naozhong.getIsopen())){
			values.put(AlarmClock.ISOPEN, naozhong.getIsopen());
		}
		if(naozhong.getShexiangtou_id() != 0){
			values.put(AlarmClock.SHEXIANGTOU_ID, naozhong.getShexiangtou_id());
		}
		if(naozhong.getIsdelete() >= 0){
			values.put(AlarmClock.ISDELETE, naozhong.getIsdelete());
		}
		return values ;
	}
}
