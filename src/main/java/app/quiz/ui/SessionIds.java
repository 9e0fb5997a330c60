package app.quiz.ui;

/**
 * State shared by the viewer's question views.
 */
public class SessionIds {
	/**
	 * Whether a question shown outside a test attempt is shown as finished (with its answers).
	 */
	public static volatile boolean finished = false;
}
