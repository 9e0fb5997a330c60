package app.quiz.ui;

/**
 * Column titles of the Leitner boxes 0 to 3.
 */
public class Headers {
	/**
	 * Index i is the title of box i, so any further box needs its own title here.
	 */
	public static final String[] values = { "Level 0", "Level 1", "Level 2", "Level 3" };
}
