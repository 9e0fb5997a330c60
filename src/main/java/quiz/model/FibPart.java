package quiz.model;

/**
 * Fill in the blank.
 */
public class FibPart extends SpecificPart {
	/**
	 * Question2.evaluate returns false for this part, whatever the response.
	 */
	private static final long serialVersionUID = 1L;
}
