/*
 * Defines add, update, query and delete for Camera rows; add returns a long, and failures surface
 * as MyCustomException.
 */
package com.zennonex.smarteye4.alarm.db;

import java.util.List;

public interface CameraDao {
	long add(Camera sheXiangtou) throws MyCustomException ;
	void update(Camera sheXiangtou, String whereClause, String[] whereArgs)    throws MyCustomException ;
	List<Camera> query(String id , String name) throws MyCustomException ;
	void delete(Camera sheXiangtou, String whereClause, String[] whereArgs) throws MyCustomException ;
}
