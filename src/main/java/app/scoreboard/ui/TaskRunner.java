package app.scoreboard.ui;

/**
 * Carries out what a view asks for (open, edit, remove, ...).
 */
public interface TaskRunner {
	/**
	 * ViewPanel calls this on the thread that fires the event.
	 */
	void run(ViewEvent ve);
}
