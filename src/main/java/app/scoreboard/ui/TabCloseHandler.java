package app.scoreboard.ui;

import java.awt.Component;

/**
 * A tabbed pane whose tab UI draws close buttons. The UI asks the pane for the handler to tell
 * before it removes the tab; a tabClosing that throws vetoes the close.
 */
public interface TabCloseHandler {

	/**
	 * The handler TabCloseUI tells through onTabClose.
	 */
	public TabCloseHandler getCloseHandler();

	/**
	 * The handler CloseableTabbedPaneUI2 tells through tabClosing.
	 */
	public TabCloseHandler getCloseListener();

	/**
	 * The handler CloseableTabbedPaneUI tells through tabClosing.
	 */
	public TabCloseHandler getTabListener();

	/**
	 * The close button of the tab at index was used; the UI removes the tab next.
	 */
	public void onTabClose(int index, Component comp);

	/**
	 * The close button of the tab at index was used; the UI removes the tab next unless this
	 * throws.
	 */
	public void tabClosing(int index, Component comp);
}
