package app.quiz;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.table.TableModel;

import app.scoreboard.ui.BaseTable;
import app.scoreboard.ui.ReportPanel;
import app.scoreboard.ui.SwingStyle;

/**
 * A viewer report panel.
 */
public abstract class BasePanel extends ReportPanel {

	/**
	 * Lays the panel out as one read-only table of the model, and returns the table.
	 */
	protected BaseTable addReadOnlyTable(TableModel model) {
		BaseTable table = SwingStyle.createTable(model);
		// no editor for any cell: the list is read only
		table.setDefaultEditor(Object.class, null);
		// The scroll pane goes in the centre of a new BorderLayout, so the table fills the whole
		// panel.
		setBackground(Color.white);
		setLayout(new BorderLayout());
		add(SwingStyle.createScrollPane(table));
		return table;
	}
}
