package app.scoreboard.ui;

import java.util.Observer;

import javax.swing.JPanel;

/**
 * An editing panel whose changes are written back only on commit.
 */
public abstract class CommittablePanel extends JPanel implements Observer {
	/**
	 * Called to write the panel's pending edits back.
	 */
	public abstract void commit();
}
