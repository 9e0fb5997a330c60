/*
 * Holds an author's id, name, passwd and admin flag in volatile fields, so a value set on one
 * thread is seen by later reads on other threads.
 */
package quiz.model;

import java.io.Serializable;

public class Author implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Bank keys its authors map by an Integer; nothing here keeps that key equal to this id.
	 */
	private volatile int id;
	private volatile String name;
	private volatile String passwd;
	private volatile boolean admin;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public boolean isAdmin() {
		return admin;
	}
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
