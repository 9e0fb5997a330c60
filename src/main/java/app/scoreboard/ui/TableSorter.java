/*
 * Keeps an index array that maps each shown row to a model row. The array is rebuilt by sort when
 * the sorter is built, on every change of the wrapped model and on each header click; getValueAt
 * reads through it. Clicks sort only once install has been given the table's header, and until
 * then rows keep model order.
 */
package app.scoreboard.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows a table model's rows sorted by a column; a click on a column header sorts by it, a second
 * click reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
	private final TableModel model;
	private Integer[] viewToModel = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		sort();
	}

	public void install(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int viewColumn = header.columnAtPoint(e.getPoint());
				if (viewColumn == -1) return;
				int column = header.getColumnModel().getColumn(viewColumn).getModelIndex();
				// A new column starts ascending and the same column flips the order, so clicking
				// one column twice gives ascending, then descending.
				ascending = column != sortColumn || !ascending;
				sortColumn = column;
				sort();
				fireTableDataChanged();
			}
		});
	}

	public int convertRowIndexToModel(int viewRow) {
		// viewRow must be below getRowCount.
		return viewToModel[viewRow];
	}

	private void sort() {
		viewToModel = new Integer[model.getRowCount()];
		for (int i = 0; i < viewToModel.length; i++) {
			viewToModel[i] = i;
		}
		if (sortColumn == -1) return;
		Arrays.sort(viewToModel, new Comparator<Integer>() {
			public int compare(Integer r1, Integer r2) {
				Object v1 = model.getValueAt(r1, sortColumn);
				Object v2 = model.getValueAt(r2, sortColumn);
				int c;
				if (v1 == null || v2 == null) {
					// Nulls sort before any value, and two nulls are equal.
					c = v1 == v2 ? 0 : v1 == null ? -1 : 1;
				} else if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
					c = ((Comparable) v1).compareTo(v2);
				} else {
					// Values of different classes, or values that are not Comparable, compare as
					// text, so "10" sorts before "9".
					c = v1.toString().compareTo(v2.toString());
				}
				return ascending ? c : -c;
			}
		});
	}

	public void tableChanged(TableModelEvent e) {
		sort();
		fireTableDataChanged();
	}

	public int getRowCount() {
		return viewToModel.length;
	}
	public int getColumnCount() {
		return model.getColumnCount();
	}
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}
	public Object getValueAt(int row, int column) {
		return model.getValueAt(viewToModel[row], column);
	}
}
