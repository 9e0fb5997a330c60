/*
 * Pairs an image's id and name with its raw bytes; BankStore.save writes the bytes of the image
 * whose id matches the metadata's imageid.
 */
package quiz.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile int id;
	private volatile String name;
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
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
}
