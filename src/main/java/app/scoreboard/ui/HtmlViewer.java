package app.scoreboard.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import app.core.WebUtils;

/**
 * A titled HTML pane, in a scroll pane when asked. Links open in the browser.
 */
public class HtmlViewer extends JPanel {
	private final JEditorPane pane = SwingStyle.createHtmlPane();

	/**
	 * The title is drawn in the panel's border.
	 */
	public HtmlViewer(String title, boolean scrollable) {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(title));
		// Set before any setText, so the text is parsed as HTML rather than shown as plain text.
		pane.setContentType("text/html");
		// Without a scroll pane, the pane's preferred size sets the panel's size.
		add(scrollable ? SwingStyle.createScrollPane(pane) : pane, BorderLayout.CENTER);
	}

	/**
	 * HTML text is shown as it is, or only its body when docView is true; plain text is formatted
	 * with WebUtils.toDisplayHtml for the bank's images.
	 */
	public void setContent(String bankId, String text, boolean html, boolean docView) {
		pane.setText(html ? (docView ? WebUtils.toHtmlBody(text, true) : text) : WebUtils.toDisplayHtml(bankId, text));
	}

	public void setEditable(boolean editable) {
		pane.setEditable(editable);
	}
}
