package app.scoreboard.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A one pixel line across its width, in the foreground colour.
 */
public class Divider extends JComponent {
	public Divider() {
		setPreferredSize(new Dimension(10, 1));
		// Height stays 1 while width can stretch to fill a box layout.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
	}
	protected void paintComponent(Graphics g) {
		g.setColor(getForeground());
		g.drawLine(0, 0, getWidth(), 0);
	}
}
