package app.core;

public class PlatformCheck {
	/**
	 * The native AWT file dialog is preferred on macOS, where Swing's file chooser looks foreign.
	 */
	public static boolean isAwtPreferred() {
		// A missing os.name gives false rather than a NullPointerException.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
