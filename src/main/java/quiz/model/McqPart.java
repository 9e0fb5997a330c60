package quiz.model;

/**
 * Multiple correct options.
 */
public class McqPart extends Choice2 {
	/**
	 * Right only when the ticked options equal the correct ones.
	 */
	private static final long serialVersionUID = 1L;
}
