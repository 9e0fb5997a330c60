package app.scoreboard.ui;

import java.util.Observer;

/**
 * A report view, fed by the wrapper of the data it shows.
 */
public abstract class ReportPanel extends ViewPanel implements Observer {
	public void refresh() {
		// revalidate lays the children out again, and repaint redraws the result.
		revalidate();
		repaint();
	}
}
