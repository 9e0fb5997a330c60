package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.BaseTable;
import app.scoreboard.ui.ObservableWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;

/**
 * The learner's notes, one row per question, in question id order.
 */
public class NotesPanel extends BasePanel {
	final DefaultTableModel model = new DefaultTableModel(new Object[] { "Question", "Note" }, 0);
	final BaseTable table = addReadOnlyTable(model);

	/**
	 * The wrapper holds the notes, a HashMap of question id to note text.
	 */
	@Override
	public void update(Observable o, Object obj) {
		model.setRowCount(0);
		// The TreeMap copy sorts by question id in String order, so "Q10" comes before "Q2". The
		// wrapper's own map is left as it is.
		for (Map.Entry<String, String> me : new TreeMap<String, String>((HashMap<String, String>) ((ObservableWrapper) o).getValue()).entrySet()) {
			model.addRow(new Object[] { me.getKey(), me.getValue() });
		}
	}
}
