/*
 * Creates and versions the SQLite database "mydb": onCreate runs both CREATE TABLE statements,
 * shexiangtou and the AlarmClock table, and onUpgrade drops and recreates them.
 */
package com.zennonex.smarteye4.alarm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes all
	 * stored rows.
	 */
	private  static int DBVERSION = 3;
	private  static String DBNAME = "mydb";
	private  static SQLiteDatabase.CursorFactory cursorFactory = null ;
   
    private String sqlForSXT = "create table shexiangtou(" 
	         + "_id integer primary key autoincrement,name text,"
	         + "description text,other text" + ");" ;
    /**
     * Column names come from AlarmClock constants, so renaming one there changes only newly
     * created tables.
     */
    private String sqlForNaoZhong = "create table " + AlarmClock.TABLENAME + "(" 
    	 + AlarmClock._ID + " integer primary key autoincrement," + AlarmClock.NAME + " text,"
         + AlarmClock.BFTIME + " text," 
	     + AlarmClock.CFTIME + " text," 
	     + AlarmClock.REPEATDATE + " text,"
	     + AlarmClock.SHEXIANGTOU_ID + " integer,"
	     + AlarmClock.ISOPEN + " text,"
	     + AlarmClock.ISDELETE + " integer" 
	     + ");" ;
 
	public MyDBHelper(Context context) {
		super(context, DBNAME, cursorFactory, DBVERSION);
		System.out.println("----->");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlForSXT);
		db.execSQL(sqlForNaoZhong);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase discards data instead of migrating it; e.g. going from 2 to 3 drops
		// and rebuilds both tables.
		if(newVersion > oldVersion ){
			db.execSQL("drop table if exists shexiangtou");
			db.execSQL("drop table if exists " + AlarmClock.TABLENAME);
			db.execSQL(sqlForSXT);
			db.execSQL(sqlForNaoZhong);
		}
	}

}
