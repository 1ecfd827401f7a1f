/*
 * Base for data-access classes: holds a MyDBHelper made from a Context, gives subclasses writable
 * or readable database handles, and checks strings for content.
 */
package com.zennonex.smarteye4.alarm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractDAO {
	private MyDBHelper dbHelper ; 
	public AbstractDAO(){}
	public AbstractDAO(Context context){
		this.dbHelper = new MyDBHelper(context);
	}
	
    //如果调用次方法，注意资源的关闭
	protected SQLiteDatabase getWriteableDatabase(){
		SQLiteDatabase sqlite = null;
		try{
			// A failure is printed and null is returned, so callers must check for null.
			sqlite =  dbHelper.getWritableDatabase();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return sqlite;
	}
	//如果使用此方法，注意资源的关闭
	protected SQLiteDatabase getReadableDatabase(){
		return  dbHelper.getReadableDatabase() ;
	}
	protected boolean isValid(String value){
		boolean b = false ; 
		// Only null and "" fail; " " passes.
		if(value != null && !value.equals("")){
			b = true ;
			System.out.println(value);
		}
		return b ; 
	}
}
