package quiz.model;

import java.io.Serializable;

/**
 * An item of a drag-and-drop question: a LABEL, a MOVABLE, a TARGET or a TEXTFIELD, placed at
 * x, y. Width and height of 0 let the item take its preferred size.
 */
public class DragItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String value;
	private final String type;
	private final int width;
	private final int height;
	private final int x;
	private final int y;
	private final boolean reusable;
	/**
	 * When true, toString gives the help string instead of the name.
	 */
	public volatile boolean helpMode = true;

	/**
	 * Every field except helpMode is final, so only the way an item prints can change after it is
	 * built.
	 */
	public DragItem(String name, String value, String type, int width, int height, int x, int y,
			boolean movable, boolean target, boolean reusable) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.reusable = reusable;
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public String getType() {
		return type;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public boolean isReusable() {
		return reusable;
	}
	/**
	 * For example, name "A" with value "x" gives "A : x".
	 */
	public String toHelpString() {
		return name + " : " + value;
	}
	/**
	 * helpMode starts true, so an item prints as name : value until it is set false.
	 */
	public String toString() {
		return helpMode ? toHelpString() : name;
	}
}
