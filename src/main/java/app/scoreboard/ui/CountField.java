package app.scoreboard.ui;

import javax.swing.JTextField;

/**
 * A text field for a count or a short value.
 */
public class CountField extends JTextField {
	public CountField() {
	}
	/**
	 * columns sets the preferred width in characters; it does not limit length.
	 */
	public CountField(int columns) {
		super(columns);
	}
}
