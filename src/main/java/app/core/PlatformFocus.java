package app.core;

public class PlatformFocus {
	/**
	 * On macOS a window does not take the keyboard focus back by itself after a modal dialog.
	 */
	public static boolean shouldRequestFocus() {
		// The same test as the file dialog choice, so true only on macOS.
		return PlatformCheck.isAwtPreferred();
	}
}
