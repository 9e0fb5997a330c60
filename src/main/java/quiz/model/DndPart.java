package quiz.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A drag-and-drop question. The associations map each target or text field name to the names
 * that are correct for it (a String or a String[] of alternatives).
 */
public class DndPart extends SpecificPart {
	private static final long serialVersionUID = 1L;
	/**
	 * Each value is a String or a String[]. Any other value counts as no names in
	 * Question2.evaluate.
	 */
	private volatile HashMap<String, Object> associations = new HashMap<String, Object>();
	private volatile List<DragItem> items = new ArrayList<DragItem>();
	private volatile int width;
	private volatile int height;

	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public HashMap<String, Object> getAssociations() {
		return associations;
	}
	public List<DragItem> getItems() {
		return items;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
}
