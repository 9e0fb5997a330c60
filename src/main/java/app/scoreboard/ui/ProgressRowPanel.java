/*
 * Shows a vertical progress bar stacked above a text label, for use as one column in a row of such
 * panels. The bar turns red when the percentage is below the panel's threshold and dark green
 * otherwise. showProgress sets the bar value and colour and fills the label: short text goes into
 * a 100px HTML table, and very long text is cut short with the full text kept in the tooltip. main
 * builds nine panels in a horizontal box inside a scroll pane as a demo.
 */
package app.scoreboard.ui;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class ProgressRowPanel extends Box {
	JProgressBar bar;
	JLabel label;
	int threshold;
	/**
	 * Static and shared, so changing it affects later showProgress calls on every panel.
	 */
	public static Color goodColor = new Color(0, 93, 30);

	public ProgressRowPanel(int threshold) {
		// BoxLayout.Y_AXIS stacks the bar over the label.
		super(BoxLayout.Y_AXIS);
		// The 0 to 100 range lets percent be passed straight to setValue.
		bar = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
		bar.setBackground(Color.white);
		label = SwingStyle.createLabel("");
		this.threshold = threshold;
		setBackground(Color.white);
		bar.setBorder(null);
		bar.setBorderPainted(false);
		// Paints the percentage text on the bar itself.
		bar.setStringPainted(true);
		bar.setAlignmentX(CENTER_ALIGNMENT);
		label.setAlignmentX(CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);
		add(bar);
		add(label);
	}

	public void showProgress(String val, int percent) {
		bar.setValue(percent);
		// The comparison is strict: with threshold 50, a percent of 45 paints red and 50 paints
		// green.
		if (percent < threshold)
			bar.setForeground(Color.red);
		else
			bar.setForeground(goodColor);
		// val must be non-null; text over 1000 characters shows its first 7 characters plus "..."
		// and keeps the full text in the tooltip.
		if (val.length() > 1000) {
			label.setToolTipText(val);
			label.setText(val.substring(0, 7) + "...");
		} else {
			label.setText("<html> <table width=100px>" + val + "</table></html>");
			// Clears any tooltip left from an earlier long value.
			label.setToolTipText(null);
		}
	}

	public static void main(String[] args) throws Exception {
		JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400, 400);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Box hbox = new Box(BoxLayout.X_AXIS);
		ProgressRowPanel panel;
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 40);
		hbox.add(panel);
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 90);
		hbox.add(panel);
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 45);
		hbox.add(panel);

		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun kasdjhf akjdhsfk asdf kjhasdf kjadhf adfjh '04", 40);
		hbox.add(panel);
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 90);
		hbox.add(panel);
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 45);
		hbox.add(panel);

		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 40);
		hbox.add(panel);
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 90);
		hbox.add(panel);
		panel = new ProgressRowPanel(50);
		panel.showProgress("18 Jun '04", 45);
		hbox.add(panel);
		// Glue takes the spare width so the panels stay packed to the left.
		hbox.add(Box.createHorizontalGlue());
		JScrollPane vscroller = new JScrollPane(hbox);
		frame.add(vscroller);
		frame.setVisible(true);

	}
}
