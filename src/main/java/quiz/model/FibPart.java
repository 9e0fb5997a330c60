package quiz.model;

/**
 * Fill in the blank.
 */
public class FibPart extends SpecificPart {
}
