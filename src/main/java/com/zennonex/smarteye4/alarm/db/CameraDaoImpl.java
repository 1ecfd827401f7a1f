/*
 * Implements CameraDao against the "shexiangtou" table, using handles from AbstractDAO.
 * CameraContentValues turns a Camera into column values for add and update. query rebuilds Camera
 * objects from a cursor, and queryBySn reuses query to find rows by name. Each database method
 * opens its own handle and closes it in finally. Errors become MyCustomException, except in
 * queryBySn, which prints them and returns null.
 */
package com.zennonex.smarteye4.alarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CameraDaoImpl extends AbstractDAO implements CameraDao{

	public CameraDaoImpl(Context context) {
		super(context) ; 
	}
	
	@Override
	public long add(Camera sheXiangtou) throws MyCustomException  {
		System.out.println(sheXiangtou.getName()+"\t"+sheXiangtou.getDescription());
		ContentValues values = CameraContentValues(sheXiangtou) ; 
		SQLiteDatabase db = null ; 
		long id = 0 ;
		try{
			db = getWriteableDatabase();
			id = db.insert("shexiangtou", null, values) ;
		}catch(Exception ex){
			ex.printStackTrace();
			throw new MyCustomException("闹钟数据更新异常！") ; 
		}finally{
			if(db != null){
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id ; 
	}

	@Override
	public void update(Camera camera, String whereClause, String[] whereArgs) throws MyCustomException  {
		ContentValues values = CameraContentValues(camera);
		SQLiteDatabase db = null;
		try{
		    db = getWriteableDatabase() ; 
		    db.update("shexiangtou", values, whereClause, whereArgs) ;
		}catch(Exception ex){
			throw new MyCustomException("闹钟数据更新异常！") ; 
		}finally{
			if(db != null){
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * The sn argument is passed as the name filter. A null or empty sn leaves query unfiltered:
	 * queryBySn("") calls query(null, ""), which selects all rows, so the first one is returned.
	 */
	public Camera queryBySn(String sn) {
		Camera camera = null ; 
		List<Camera> list = null ; 
		try {
			list = this.query(null, sn) ;
		} catch (MyCustomException e) {
			e.printStackTrace();
		}
		if(list != null && list.size() > 0){
			camera = list.get(0) ;
		}
		return camera ; 
	}
	
	

	@Override
	public List<Camera> query(String id, String name) throws MyCustomException {
		// The handle is opened outside the try block, so an open failure is not wrapped in
		// MyCustomException.
		SQLiteDatabase db = getReadableDatabase() ;
		List<Camera> list = new ArrayList<Camera>();
		Cursor c = null ; 
		String queryString  ="" ; 
		String[] values = null ; 
		if(id != null && !id.equals("0") && !id.equals("")){
			queryString += "_id=?" ; 
			values = new String[]{id} ; 
		}else if(name != null && !name.equals("")){
			queryString += "name=?" ; 
			values = new String[]{name} ; 
		}
		System.out.println("queryString---->"+queryString);
		try {
			c = db.query("shexiangtou", null, queryString, values , null , null , null) ; 
			if(c.moveToFirst()){
				do{
					int prop_id = c.getInt(c.getColumnIndex("_id"));
					String prop_name = c.getString(c.getColumnIndex("name"));
					String prop_desc = c.getString(c.getColumnIndex("description"));
					String prop_other = c.getString(c.getColumnIndex("other"));
					Camera shexiangtou = new Camera() ;
					shexiangtou.set_id(prop_id);
					shexiangtou.setDescription(prop_desc);
					shexiangtou.setName(prop_name);
					shexiangtou.setOther(prop_other);
					list.add(shexiangtou);
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new  MyCustomException("查询失败！") ;
		}finally{
			if(c != null){
				c.close();
			}
			if(db != null){
				db.close();
			}
		}
		return list ; 
	}

	@Override
	public void delete(Camera camera, String whereClause, String[] whereArgs) throws MyCustomException {
		// With a null whereClause, every row in the table is removed.
		SQLiteDatabase db = getWriteableDatabase() ; 
		try{
			db.delete("shexiangtou", whereClause, whereArgs) ; 
		}catch(Exception ex){
			throw new MyCustomException("删除错误！") ; 
		}finally{
			if(db != null){
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
/***
 * 转换
 */
	public ContentValues CameraContentValues(Camera sxt) {
		ContentValues values = new ContentValues() ;
		if(sxt.get_id() != 0){
			values.put("_id", sxt.get_id());
		}
		if(isValid(sxt.getName())){
			values.put("name", sxt.getName());
		}
		if(isValid(sxt.getDescription())){
			values.put("description", sxt.getDescription());
		}
		if(isValid(sxt.getOther())){
			values.put("other", sxt.getOther());
		}
		return values ; 
	}

}
