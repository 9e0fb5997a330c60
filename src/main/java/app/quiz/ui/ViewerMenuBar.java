/*
 * Builds the File, Tools and Help menus, with RecentFileList's recentMenu placed between Open and
 * Close. The items do nothing until setLoader registers the loader as their action listener. The
 * two check boxes start from ViewerFrame's allowStrikeouts and showAnswersByDefault as they stand
 * when the bar is built.
 */
package app.quiz.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import app.scoreboard.ui.RecentFileList;
import app.scoreboard.ui.ToolsController;

/**
 * The viewer's menus: File (Open, recent files, Close, Exit), Tools and Help.
 */
public class ViewerMenuBar extends RecentFileList {
	final JMenuItem openItem = new JMenuItem("Open...");
	final JMenuItem closeItem = new JMenuItem("Close");
	final JMenuItem exitItem = new JMenuItem("Exit");
	final JMenuItem proxyItem = new JMenuItem("Proxy Settings...");
	final JMenuItem fontItem = new JMenuItem("Font Size...");
	final JCheckBoxMenuItem strikeoutsItem = new JCheckBoxMenuItem("Allow Strikeouts", ViewerFrame.allowStrikeouts);
	final JCheckBoxMenuItem showAnswersItem = new JCheckBoxMenuItem("Show Answers by Default", ViewerFrame.showAnswersByDefault);
	final JMenuItem updatesItem = new JMenuItem("Check for Updates");
	final JMenuItem helpItem = new JMenuItem("Help");

	public ViewerMenuBar() {
		JMenu file = new JMenu("File");
		file.add(openItem);
		file.add(recentMenu);
		file.add(closeItem);
		file.addSeparator();
		file.add(exitItem);
		JMenu tools = new JMenu("Tools");
		tools.add(proxyItem);
		tools.add(fontItem);
		tools.add(strikeoutsItem);
		tools.add(showAnswersItem);
		tools.add(updatesItem);
		JMenu help = new JMenu("Help");
		help.add(helpItem);
		add(file);
		add(tools);
		add(help);
	}

	/**
	 * The loader, a ToolsController, is the listener of every command.
	 */
	public void setLoader(ToolsController loader) {
		super.setLoader(loader);
		// Each call adds the loader to every item without removing an earlier one, so after two
		// calls each command reaches it twice.
		for (JMenuItem item : new JMenuItem[] {openItem, closeItem, exitItem, proxyItem, fontItem, strikeoutsItem, showAnswersItem, updatesItem, helpItem}) {
			item.addActionListener(loader);
		}
	}
}
