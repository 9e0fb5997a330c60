package app.quiz.ui;

/**
 * Held by each QuestionPanel for the question it shows; it has no members of its own yet.
 */
public class QuestionSupport {
}
