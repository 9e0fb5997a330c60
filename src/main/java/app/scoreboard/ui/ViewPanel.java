package app.scoreboard.ui;

import javax.swing.JPanel;

/**
 * A panel whose view events go to its listener, the task runner that carries them out.
 */
public class ViewPanel extends JPanel {
	protected volatile TaskRunner listener;

	public void setListener(TaskRunner listener) {
		this.listener = listener;
	}
	protected void fireViewEvent(ViewEvent ve) {
		// With no listener set, the event is dropped.
		if(listener != null) listener.run(ve);
	}
}
