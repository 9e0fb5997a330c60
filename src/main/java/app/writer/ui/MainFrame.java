package app.writer.ui;

/**
 * The editor's main window.
 */
public class MainFrame {
	public static final int MAJORVERSION = 4;
	public static final int MINORVERSION = 31;
}
