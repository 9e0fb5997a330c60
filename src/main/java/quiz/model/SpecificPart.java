package quiz.model;

import java.io.Serializable;

/**
 * The part of a question that depends on its type: options, blanks or drag-and-drop items.
 */
public abstract class SpecificPart implements Serializable {
	/**
	 * Subclass fields are serialized with the bank, so they must be Serializable themselves.
	 */
	private static final long serialVersionUID = 1L;
}
