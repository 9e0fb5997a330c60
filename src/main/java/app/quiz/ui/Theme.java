package app.quiz.ui;

import java.awt.Color;

import app.scoreboard.ui.SwingStyle;

/**
 * The viewer's colours, from the -Dbgcolor and -Dtextcolor settings that SwingStyle reads.
 */
public class Theme {
	/**
	 * These are copied from SwingStyle once, when the class loads. QuestionView overwrites the
	 * first two when colours are picked.
	 */
	public static volatile Color backgroundColor = SwingStyle.backgroundColor;
	public static volatile Color foregroundColor = SwingStyle.textColor;
	public static volatile Color panelBackground = SwingStyle.backgroundColor;
	public static volatile Color panelForeground = SwingStyle.textColor;
}
