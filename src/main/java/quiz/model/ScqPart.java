package quiz.model;

/**
 * Exactly one correct option.
 */
public class ScqPart extends Choice2 {
}
