/*
 * Holds a local user's name in u and password in p; equals and hashCode compare only u, so two
 * users with the same name but different passwords count as equal.
 */
package com.zennonex.smarteye4.config.model;

/**
 * 本地用户模型
 * 
 * 
 */
public class User {

	private String u;
	private String p;

	public User() {
	}

	public User(String name, String password) {
		this.u = name;
		this.p = password;
	}

	public String getName() {
		return u;
	}

	public void setName(String name) {
		this.u = name;
	}

	public String getPassword() {
		return p;
	}

	public void setPassword(String password) {
		this.p = password;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The password is left out to stay consistent with equals; a null name gives 31 * 1 + 0 =
		// 31.
		result = prime * result + ((u == null) ? 0 : u.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (u == null) {
			if (other.u != null)
				return false;
		} else if (!u.equals(other.u))
			return false;
		return true;
	}

}
