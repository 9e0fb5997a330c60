package app.scoreboard.ui;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * A tabbed pane with a close button on each tab. Its listeners are told of a tab closed that way
 * once the tab is removed.
 */
public class TabContainer extends JTabbedPane implements TabCloseHandler {
	ArrayList<TabListener> listeners = new ArrayList<TabListener>();
	/** The tab whose close button was used, until the UI removes it; -1 when none. */
	int closingIndex = -1;

	/**
	 * A look and feel whose own tab UI a close UI builds on gets that close UI; any other gets
	 * TabCloseUI, built on the basic tab UI.
	 */
	@Override
	public void updateUI() {
		// Called from the JTabbedPane constructor before this class's fields are set, so it must
		// not use them. It runs again when the look and feel changes.
		String id = UIManager.getLookAndFeel().getID();
		if (id.equals("Windows")) {
			setUI(new CloseableTabbedPaneUI2());
		} else if (id.equals("Metal")) {
			setUI(new CloseableTabbedPaneUI());
		} else {
			setUI(new TabCloseUI());
		}
	}

	public void addTabListener(TabListener l) {
		listeners.add(l);
	}

	public TabCloseHandler getCloseHandler() {
		return this;
	}

	public TabCloseHandler getCloseListener() {
		return this;
	}

	public TabCloseHandler getTabListener() {
		return this;
	}

	public void onTabClose(int index, Component comp) {
		// Only records the index; the listeners are told in removeTabAt.
		closingIndex = index;
	}

	/**
	 * Never vetoes; the listeners are told in removeTabAt, so one that throws cannot keep the tab.
	 */
	public void tabClosing(int index, Component comp) {
		closingIndex = index;
	}

	/**
	 * Removes the tab; when it is the one being closed, then tells the listeners.
	 */
	@Override
	public void removeTabAt(int index) {
		// Taken before removal, since afterwards the index no longer points to this tab.
		Component comp = getComponentAt(index);
		super.removeTabAt(index);
		// A removal at any other index, such as one made by code, tells no listener.
		if (index == closingIndex) {
			closingIndex = -1;
			for (TabListener l : listeners) {
				// index is where the tab was; it is no longer valid in the pane.
				l.tabClosed(index, comp);
			}
		}
	}
}
