package app.scoreboard.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * A menu bar whose recent files menu lists the last opened banks, newest first; choosing one
 * opens it with the loader. The bank of the frame last activated moves to the top.
 */
public class RecentFileList extends JMenuBar implements InternalFrameListener {
	/**
	 * Once more than this many files are listed, the entries at the bottom are dropped.
	 */
	public static final int maxFiles = 5;
	protected final JMenu recentMenu = new JMenu("Recent Files");
	protected volatile ToolsController loader;

	public void setLoader(ToolsController loader) {
		this.loader = loader;
	}
	public void addRecentFile(String fileName, boolean top) {
		add(fileName, top);
	}
	/**
	 * Opens the file with the loader on a thread of its own, since loading waits for the file.
	 */
	public void open(final String fileName) {
		new Thread() {
			public void run() {
				try {
					// setLoader must have been called; otherwise the NullPointerException is
					// caught and reported like any failure.
					loader.openFile(fileName, null);
				} catch(Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(AppFrames.instance, "Unable to open file : " + fileName + " because of exception : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.start();
	}
	/**
	 * Puts the file first when top is true, else last; a file already listed only moves.
	 */
	public void add(final String fileName, boolean top) {
		for(int i = 0; i < recentMenu.getItemCount(); i++) {
			if(recentMenu.getItem(i).getText().equals(fileName)) {
				// A listed file added at the bottom keeps its place.
				if(!top) return;
				// Removed before it is inserted at the top, so no file is listed twice.
				recentMenu.remove(i);
				break;
			}
		}
		JMenuItem item = new JMenuItem(fileName);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				open(fileName);
			}
		});
		if(top) {
			recentMenu.insert(item, 0);
		} else {
			recentMenu.add(item);
		}
		// Trims from the bottom. Example: with 5 listed, a new file added at the bottom becomes
		// the sixth and is removed again at once.
		while(recentMenu.getItemCount() > maxFiles) {
			recentMenu.remove(recentMenu.getItemCount() - 1);
		}
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		// Only DocumentFrames may have this listener added, or the cast throws.
		add(((DocumentFrame)e.getSource()).getDocument().getFullFilePathWithExtension(), true);
	}
	public void internalFrameOpened(InternalFrameEvent e) {}
	public void internalFrameClosing(InternalFrameEvent e) {}
	public void internalFrameClosed(InternalFrameEvent e) {}
	public void internalFrameIconified(InternalFrameEvent e) {}
	public void internalFrameDeiconified(InternalFrameEvent e) {}
	public void internalFrameDeactivated(InternalFrameEvent e) {}
}
