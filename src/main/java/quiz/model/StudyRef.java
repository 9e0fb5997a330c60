package quiz.model;

import java.io.Serializable;

/**
 * A study reference document; its type is the file extension of its data (html, xml, pdf, ...).
 */
public class StudyRef implements Serializable {
	/**
	 * Kept in the bank's study reference map by id. type tells how data is to be read, for example
	 * pdf.
	 */
	private static final long serialVersionUID = 1L;
	private volatile int id;
	private volatile String name;
	private volatile String type;
	private volatile byte[] data;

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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
}
