package app.scoreboard.ui;

import javax.swing.JPanel;

/**
 * A panel whose view events go to its task runner.
 */
public class ViewPanel extends JPanel {
	private volatile TaskRunner taskRunner;

	public void setTaskRunner(TaskRunner taskRunner) {
		this.taskRunner = taskRunner;
	}
	protected void fireViewEvent(ViewEvent ve) {
		if(taskRunner != null) taskRunner.run(ve);
	}
}
