package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.HtmlViewer;
import app.scoreboard.ui.ObservableWrapper;
import exam.session.LeitnerProvider;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Section;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Observable;

/**
 * The bank's name and id, its number of questions and its sections. The constructor takes what
 * ReportTabs gives each bank report; the details come from the bank.
 */
public class BankDetailsPanel extends BasePanel {
	final BankManager dataStore;
	final HtmlViewer viewer = new HtmlViewer("Bank Details", true);

	public BankDetailsPanel(BankManager dataStore, LeitnerProvider reportService) {
		this.dataStore = dataStore;
		setBackground(Color.white);
		setLayout(new BorderLayout());
		add(viewer);
	}

	/**
	 * The wrapper holds the bank's BankMetaData.
	 */
	@Override
	public void update(Observable o, Object obj) {
		// Throws ClassCastException unless o is an ObservableWrapper that holds a BankMetaData.
		BankMetaData bmd = (BankMetaData) ((ObservableWrapper) o).getItem();
		StringBuilder sections = new StringBuilder();
		// Sections appear in the map's iteration order, one per line.
		for (Section s : ((HashMap<Integer, Section>) dataStore.getSections().getValue()).values()) {
			sections.append(s.getName()).append("<br>");
		}
		// The question count is the size of the whole question map, whether or not a question is
		// in a section.
		viewer.setContent(null, "<html><body><table>" +
				"<tr><td><b>Name</b></td><td>" + bmd.getBankname() + "</td></tr>" +
				"<tr><td><b>Bank ID</b></td><td>" + bmd.getBankid() + "</td></tr>" +
				"<tr><td><b>Questions</b></td><td>" + ((HashMap) dataStore.getQuestions().getValue()).size() + "</td></tr>" +
				"<tr><td valign='top'><b>Sections</b></td><td>" + sections + "</td></tr>" +
				"</table></body></html>", true, false);
	}
}
