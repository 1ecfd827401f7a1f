/*
 * Stores and queries saved username/password pairs in a local ORMLite table through one static DAO
 * that all instances share. The first instance gets that DAO from CacheDBHelper through
 * OpenHelperManager, and later instances reuse it, so the Context matters only on first
 * construction. Most query failures are printed and turned into false or null instead of being
 * thrown.
 */
package com.zennonex.smarteye4.list;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zennonex.smarteye4.list.model.AccessLogin;

import java.sql.SQLException;
import java.util.List;

/**
 * 访问用户历史名称密码本地BO
 * 
 * 
 */
public class BoAccessLogin {

	protected CacheDBHelper cacheDataHelper = null;

	/**
	 * Static and public, so it outlives any one instance and any one helper once it is set.
	 */
	public static RuntimeExceptionDao<AccessLogin, Integer> dao;

	private Context mContext;

	public BoAccessLogin(Context context) {
		this.mContext = context;

		// Later constructors skip getCacheHelper entirely, leaving their cacheDataHelper null.
		if (dao == null) {
			dao = this.getCacheHelper().getAccessLoginDao();
		}
	}

	protected CacheDBHelper getCacheHelper() {
		if (cacheDataHelper == null) {
			cacheDataHelper = OpenHelperManager.getHelper(mContext,
					CacheDBHelper.class);
		}
		return cacheDataHelper;
	}

	public long count() {
		return dao.countOf();
	}

	/**
	 * True if any stored row has this username, whatever its password.
	 */
	public boolean exist(String username) {
		long result = 0;
		try {
			result = dao.queryBuilder().where()
					.eq("username", username).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result > 0;
	}

	public boolean exist(String username, String password) {
		long result = 0;
		try {
			result = dao
					.queryBuilder()
					.where()
					.eq("username", username)
					.and()
					.eq("password",
							password).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result > 0;
	}

	/**
	 * Matches usernames that end in "@" followed by adminName. For example, adminName "root"
	 * matches "cam1@root" but not "root"; % or _ inside adminName still act as LIKE wildcards.
	 */
	public boolean existByAdmin(String adminName) {
		long result = 0;
		try {
			result = dao.queryBuilder().where()
					.like("username", "%@" + adminName).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result > 0;
	}

	public List<AccessLogin> getList() {
		return dao.queryForAll();
	}

	/**
	 * Uses the same suffix match as existByAdmin. Returns null, not an empty list, when the query
	 * fails.
	 */
	public List<AccessLogin> getListByAdmin(String adminName) {
		List<AccessLogin> list = null;
		try {
			list = dao.queryBuilder().where()
					.like("username", "%@" + adminName).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean add(String username, String password) {
		boolean result = false;
		AccessLogin model = new AccessLogin();
		model.setUsername(username);
		// A password shorter than 32 characters is refused and nothing is written; a null password
		// throws NullPointerException here.
		if (password.length() < 32) {
			result = false;
		} else {
			model.setPassword(password);
			dao.create(model);
			result = true;
		}
		return result;
	}

	public boolean del(String username) {
		boolean result = false;
		try {
			DeleteBuilder<AccessLogin, Integer> deleteBuilder = dao
					.deleteBuilder();
			deleteBuilder.where().eq("username", username);
			// Removes every row with that username; true is returned even if no row matched.
			deleteBuilder.delete();
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
