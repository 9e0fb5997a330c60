package app.scoreboard.ui;

import java.awt.Component;

/**
 * Told when the user has closed a tab of a TabContainer.
 */
public interface TabListener {

	/**
	 * The tab at index, which showed comp, has been removed.
	 */
	public void tabClosed(int index, Component comp);
}
