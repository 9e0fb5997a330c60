/*
 * Holds a link's id, name and url string in volatile fields, so values set on one thread are seen
 * by later reads on other threads.
 */
package quiz.model;

import java.io.Serializable;

public class UrlEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile int id;
	private volatile String name;
	private volatile String url;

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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
