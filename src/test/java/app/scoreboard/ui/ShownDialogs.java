package app.scoreboard.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Finds the dialogs a test's code shows and presses their buttons, as a user would. */
public class ShownDialogs {

	/** Waits up to 5 s for a showing dialog whose title contains the given text. */
	public static JDialog showing(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Window.getWindows also returns hidden and disposed windows, so isShowing picks
				// only the one on screen.
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) return (JDialog) w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	public static void click(JDialog d, String text) throws Exception {
		// The click runs on the event thread, and the call returns once its handlers have
		// finished.
		SwingUtilities.invokeAndWait(() -> find(d, JButton.class, text).doClick());
	}

	/** The first component of the type under c whose text, if given, is the text. */
	public static <T extends Component> T find(Component c, Class<T> type, String text) {
		// A text is matched only against JButton labels, so a non-null text never matches other
		// types. The search is depth-first and returns the first match.
		if (type.isInstance(c) && (text == null || c instanceof JButton && text.equals(((JButton) c).getText()))) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
