package quiz.model;

import java.util.HashMap;

/**
 * A drag-and-drop question. The associations map each target or text field name to the names
 * that are correct for it (a String or a String[] of alternatives).
 */
public class DndPart extends SpecificPart {
	private volatile HashMap<String, Object> associations = new HashMap<String, Object>();

	public HashMap<String, Object> getAssociations() {
		return associations;
	}
}
