package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.SwingStyle;
import app.scoreboard.ui.TaskRunner;
import exam.session.LeitnerProvider;
import quiz.model.BankManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Observable;

/**
 * The Leitner Mode tab: the questions it is shown, by box, in a LeitnerTablePanel. A double-click
 * or Enter on a question hands it to the task runner.
 */
public class LeitnerPanel extends BasePanel {
	final LeitnerTablePanel table;

	public LeitnerPanel(BankManager dataStore, LeitnerProvider reportService) {
		// The table is given this panel, which is the view that BankFrame's EDIT events check for.
		table = new LeitnerTablePanel(this, dataStore, reportService);
		setBackground(Color.white);
		setLayout(new BorderLayout());
		add(SwingStyle.createScrollPane(table));
	}

	@Override
	public void setListener(TaskRunner listener) {
		// The table needs the runner too, because its double-click and Enter hand questions
		// straight to it.
		super.setListener(listener);
		table.setTaskRunner(listener);
	}

	/**
	 * The wrapper holds the questions to place in the boxes, an ArrayList of Question2.
	 */
	@Override
	public void update(Observable o, Object obj) {
		table.update(o, obj);
	}
}
