/*
 * Builds the editor's menu bar on top of RecentFileList, which supplies the recent-files submenu.
 * No item sets an action command, so Swing reports each item's label as its command, and the
 * listeners tell commands apart by that text. The File and Help items notify the controller and
 * every other item notifies the main frame.
 */
package app.writer.ui;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import app.scoreboard.ui.RecentFileList;

/**
 * The editor's menus. File and Help go to the controller, the editing menus to the main frame; a
 * null name is a separator.
 */
public class EditorMenuBar extends RecentFileList {

	public EditorMenuBar(ActionListener frame, ActionListener controller) {
		JMenu file = menu("File", controller, "New Bank...", "Open...", "Save", "Save As...", "Save Duplicate As...", "Backup...", "Close", null);
		// recentMenu comes from the superclass; it sits between the separator that ends the list
		// above and the one added below, just before Exit.
		file.add(recentMenu);
		file.addSeparator();
		file.add(item("Exit", controller));
		add(file);
		add(menu("Authors", frame, "Log In...", "Add Author..."));
		add(menu("Bank", frame, "Bank Details...", null, "Add Section...", "Remove Section...", null, "Add Toughness Level...", "Remove Toughness Level...", null,
				"Add URL...", "Remove URL...", "Add Image...", "Remove Image...", null,
				"Add Study Reference...", "Remove Study Reference...", "Add Expansion Point...", "Remove Expansion Point..."));
		add(menu("Tests", frame, "Add Test Environment...", "Remove Test Environment...", null,
				"Add Test Criteria...", "Move Test Criteria...", "Remove Test Criteria...", "Criteria Questions...", "Online Parameters..."));
		// The leading null adds a separator first, so the New submenu inserted at index 0 ends up
		// above that separator.
		JMenu question = menu("Question", frame, null, "Edit Question...", "Options...", "Sections...", "Add Drag Item...", "Drag Answers...", null,
				"Change Qid...", "Remove Question");
		question.insert(menu("New", frame, "MCQ", "SCQ", "TF", "FIB", "DND"), 0);
		add(question);
		add(menu("Help", controller, "Help"));
	}

	/**
	 * Example: menu("X", l, "A", null, "B") gives A, a separator, then B, and both items notify l.
	 */
	private static JMenu menu(String name, ActionListener l, String... items) {
		JMenu m = new JMenu(name);
		for(String s : items) {
			if(s == null) {
				m.addSeparator();
			} else {
				m.add(item(s, l));
			}
		}
		return m;
	}

	private static JMenuItem item(String name, ActionListener l) {
		JMenuItem mi = new JMenuItem(name);
		mi.addActionListener(l);
		return mi;
	}
}
