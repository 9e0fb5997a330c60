package quiz.model;

/**
 * Multiple correct options.
 */
public class McqPart extends Choice2 {
}
