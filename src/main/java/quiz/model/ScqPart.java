package quiz.model;

/**
 * Exactly one correct option.
 */
public class ScqPart extends Choice2 {
	/**
	 * Graded like McqPart, so the selection must match the correct options exactly.
	 */
	private static final long serialVersionUID = 1L;
}
