package app.scoreboard.ui;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

import quiz.model.BankManager;

/**
 * The window of one open bank inside the main frame's desktop.
 */
public class DocumentFrame extends JInternalFrame {
	protected final BankManager document;

	public DocumentFrame(BankManager document) {
		// The bank's full path is the title; the four flags make the frame resizable, closable,
		// maximizable and iconifiable.
		super(document.getFullFilePathWithExtension(), true, true, true, true);
		this.document = document;
	}
	public BankManager getDocument() {
		return document;
	}
	/**
	 * Unselected first: closing a selected frame selects the next one, which the controller
	 * would then take for the frame it is closing.
	 */
	public void close() {
		try {
			// A veto leaves the frame selected; dispose still goes ahead.
			setSelected(false);
		} catch (PropertyVetoException e) {
		}
		dispose();
	}
}
