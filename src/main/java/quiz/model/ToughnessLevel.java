/*
 * Names one toughness level; the name is fixed at construction, while the id starts at 0 and is
 * set later through setId.
 */
package quiz.model;

import java.io.Serializable;

public class ToughnessLevel implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile int id;
	private volatile String name;

	public ToughnessLevel(String name) {
		this.name = name;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
}
