package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.BaseTable;
import app.scoreboard.ui.ObservableWrapper;
import exam.session.LeitnerData;
import exam.session.LeitnerProvider;
import quiz.model.BankManager;
import quiz.model.Question2;

import java.util.ArrayList;
import java.util.Observable;

import javax.swing.table.DefaultTableModel;

/**
 * The questions, of those it is shown, that were answered incorrectly at least once, with how
 * often, as the Leitner data counts them.
 */
public class MissedQuestionsPanel extends BasePanel {
	final LeitnerProvider reportService;
	final DefaultTableModel model = new DefaultTableModel(new Object[] { "Question", "Times Missed" }, 0);
	final BaseTable table = addReadOnlyTable(model);

	public MissedQuestionsPanel(BankManager dataStore, LeitnerProvider reportService) {
		this.reportService = reportService;
	}

	/**
	 * The wrapper holds the questions to look at, an ArrayList of Question2.
	 */
	@Override
	public void update(Observable o, Object obj) {
		LeitnerData leitnerData = reportService.getLeitnerData();
		// Clearing first means each update rebuilds the table from the wrapper's current list, so
		// no rows are left over from earlier updates.
		model.setRowCount(0);
		for (Question2 q : (ArrayList<Question2>) ((ObservableWrapper) o).getValue()) {
			Integer missed = leitnerData.getMissedCount(q.getQid());
			// A null count means the Leitner data holds nothing for this question, and it gets no
			// row.
			if (missed != null) {
				model.addRow(new Object[] { q.getQid(), missed });
			}
		}
	}
}
