/*
 * Stores a point offset and applies it to the three Verdana fonts the UI uses.
 */
package app.scoreboard.ui;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

/**
 * The number of points added to every UI font.
 */
public class FontConfig {
	/**
	 * Being volatile, a read from any thread sees the last offset stored.
	 */
	public static volatile int fontSizeOffset = 0;

	public static void applyFontSize(int offset) {
		fontSizeOffset = offset;
		// With offset 2 the sizes become bold 12, plain 12 and plain 14 points.
		SwingStyle.applyFonts(new FontUIResource("Verdana", Font.BOLD, 10 + offset),
				new FontUIResource("Verdana", Font.PLAIN, 10 + offset),
				new FontUIResource("Verdana", Font.PLAIN, 12 + offset));
	}
}
