package app.scoreboard.ui;

import javax.swing.JInternalFrame;

import quiz.model.BankManager;

/**
 * The window of one open bank inside the main frame's desktop.
 */
public class DocumentFrame extends JInternalFrame {
	protected final BankManager document;

	public DocumentFrame(BankManager document) {
		super(document.getFullFilePathWithExtension(), true, true, true, true);
		this.document = document;
	}
	public BankManager getDocument() {
		return document;
	}
	public void close() {
		dispose();
	}
}
