/*
 * ORMLite row for one shared-account login: a generated id plus a username and password that start
 * empty rather than null.
 */
package com.zennonex.smarteye4.list.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 已登录的分享帐号
 */
@DatabaseTable
public class AccessLogin {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(defaultValue = "")
	String username = "";

	/** md5 */
	@DatabaseField(defaultValue = "")
	String password = "";

	/**
	 * ORMLite needs a no-argument constructor to build objects from stored rows.
	 */
	public AccessLogin() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
