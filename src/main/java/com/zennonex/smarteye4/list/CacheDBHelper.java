/*
 * Opens the SQLite file cache.db through ORMLite, creates the CameraCache and AccessLogin tables
 * when the file is new, and hands out DAOs for them. Each DAO is created once per helper and kept
 * in a field until close() clears it. BoAccessLogin and BoCameraCache get this helper through
 * OpenHelperManager.
 */
package com.zennonex.smarteye4.list;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zennonex.smarteye4.list.model.AccessLogin;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.sql.SQLException;

/**
 * Cached database
 * 
 * 
 */
public class CacheDBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "cache.db";
	/**
	 * A higher value than the one stored on the device makes onUpgrade run.
	 */
	private static final int DATABASE_VERSION = 2;

	private Dao<CameraCache, Integer> cameraDao = null;
	private RuntimeExceptionDao<CameraCache, Integer> cameraRuntimeDao = null;
	private RuntimeExceptionDao<AccessLogin, Integer> accessUserRuntimeDao = null;

	public CacheDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, CameraCache.class);
			TableUtils.createTable(connectionSource, AccessLogin.class);
		} catch (SQLException e) {
			// onCreate cannot throw the checked SQLException, so it is wrapped.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(CacheDBHelper.class.getName(), "onUpgrade");

			// Only the exact step from 1 to 2 is handled: the camera table is dropped, ignoring
			// errors, and rebuilt empty, while AccessLogin rows survive. Any other pair of
			// versions changes nothing.
			if (oldVersion == 1 && newVersion == 2) {
				// recreate the camera cache table
				TableUtils.dropTable(connectionSource, CameraCache.class, true);
				TableUtils.createTable(connectionSource, CameraCache.class);
			}
		} catch (SQLException e) {
			Log.e(CacheDBHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for Camera.
	 */
	public Dao<CameraCache, Integer> getCameraDao() throws SQLException {
		if (cameraDao == null) {
			cameraDao = getDao(CameraCache.class);
		}
		return cameraDao;
	}

	/**
	 * Cached per helper, so repeated calls return the same DAO until close().
	 */
	public RuntimeExceptionDao<CameraCache, Integer> getCameraCacheDao() {
		if (cameraRuntimeDao == null) {
			cameraRuntimeDao = getRuntimeExceptionDao(CameraCache.class);
		}
		return cameraRuntimeDao;
	}

	public RuntimeExceptionDao<AccessLogin, Integer> getAccessLoginDao() {
		if (accessUserRuntimeDao == null) {
			accessUserRuntimeDao = getRuntimeExceptionDao(AccessLogin.class);
		}
		return accessUserRuntimeDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// Clearing the fields after the superclass closes makes the next getter build a fresh DAO.
		super.close();
		cameraDao = null;
		cameraRuntimeDao = null;
		accessUserRuntimeDao = null;
	}

}
