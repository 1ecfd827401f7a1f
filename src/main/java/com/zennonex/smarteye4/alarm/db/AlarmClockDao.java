/*
 * Contract for AlarmClock storage: add, update and delete take SQL where clauses with arguments,
 * query filters by shexiangtou_id, id, name and isdelete, and each may throw MyCustomException.
 */
package com.zennonex.smarteye4.alarm.db;

import java.util.List;

//闹钟
public interface AlarmClockDao {
	void add(AlarmClock naozhong) throws MyCustomException ;
	void update(AlarmClock naozhong , String whereClause, String whereArgs[]) throws MyCustomException ; 
	List<AlarmClock> query(int shexiangtou_id ,  int id , String name , boolean isdelete) throws MyCustomException ; 
	void delete(String whereClause, String[] whereArgs)   throws MyCustomException ; 
}
