package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.BaseTable;
import app.scoreboard.ui.ObservableWrapper;
import exam.session.LeitnerProvider;
import exam.session.TestAttempt;
import quiz.model.BankManager;

import java.util.List;
import java.util.Observable;

import javax.swing.table.DefaultTableModel;

/**
 * The questions the learner marked, with the test run each was marked in. The constructor takes
 * what ReportTabs gives each question report; the marks come with the attempts in update.
 */
public class MarkedQuestionsPanel extends BasePanel {
	final DefaultTableModel model = new DefaultTableModel(new Object[] { "Test Run", "Question" }, 0);
	final BaseTable table = addReadOnlyTable(model);

	public MarkedQuestionsPanel(BankManager dataStore, LeitnerProvider reportService) {
	}

	/**
	 * The wrapper holds the attempts, a List of TestAttempt.
	 */
	@Override
	public void update(Observable o, Object obj) {
		// Cleared first, so each update shows only the attempts it is given.
		model.setRowCount(0);
		for (TestAttempt a : (List<TestAttempt>) ((ObservableWrapper) o).getValue()) {
			// A question marked in several attempts gets one row per attempt.
			for (String qid : a.getQids()) {
				if (a.isMarked(qid)) {
					model.addRow(new Object[] { a.getName(), qid });
				}
			}
		}
	}
}
