package app.scoreboard.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;

/**
 * The bar of one score column, coloured like ProgressRowPanel's bar: red below the threshold,
 * ProgressRowPanel.goodColor from it on. When given a popup menu, a right click shows it with the
 * cell's id as the action command of its items.
 */
public class ScoreCell extends JProgressBar {
	private final int threshold;

	public ScoreCell(int threshold, final JPopupMenu popupMenu, final String id) {
		// Vertical and 0 to 100, so setPercentage can pass percentages directly.
		super(JProgressBar.VERTICAL, 0, 100);
		this.threshold = threshold;
		setBackground(Color.white);
		setBorderPainted(false);
		setStringPainted(true);
		if (popupMenu != null) {
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					showPopup(e);
				}
				public void mouseReleased(MouseEvent e) {
					showPopup(e);
				}
				private void showPopup(MouseEvent e) {
					// Checked on both press and release, since platforms differ in which one is
					// the popup trigger.
					if (!e.isPopupTrigger()) return;
					for (Component c : popupMenu.getComponents()) {
						// The menu can be shared, so each cell sets its own id just before showing
						// it.
						if (c instanceof JMenuItem) ((JMenuItem) c).setActionCommand(id);
					}
					popupMenu.show(ScoreCell.this, e.getX(), e.getY());
				}
			});
		}
	}

	public void setPercentage(int percent) {
		setValue(percent);
		setForeground(percent < threshold ? Color.red : ProgressRowPanel.goodColor);
	}

	/**
	 * Shows right out of total as "right/total".
	 */
	public void setScore(int right, int total) {
		// The new maximum stays; a later setPercentage is measured against it, not against 100.
		setMaximum(total);
		setValue(right);
		setString(right + "/" + total);
		// Cross-multiplied to avoid division. Example: 7/10 with threshold 70 gives 700 < 700,
		// false, so good. A total of 0 is also good.
		setForeground(right * 100 < threshold * total ? Color.red : ProgressRowPanel.goodColor);
	}
}
