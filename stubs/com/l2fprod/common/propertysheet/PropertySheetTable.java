package com.l2fprod.common.propertysheet;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the l2fprod property sheet's table, which no registry here serves: a name column
 * and a value column; an edited value is converted to the property's type and set on it.
 */
public class PropertySheetTable extends JTable {

	Property[] properties = new Property[0];

	PropertySheetTable(final PropertySheetPanel panel) {
		setModel(new AbstractTableModel() {

			public int getRowCount() {
				return properties.length;
			}

			public int getColumnCount() {
				return 2;
			}

			public String getColumnName(int column) {
				return column == 0 ? "Name" : "Value";
			}

			public Object getValueAt(int row, int column) {
				return column == 0 ? properties[row].getDisplayName() : properties[row].getValue();
			}

			public boolean isCellEditable(int row, int column) {
				return column == 1 && properties[row].isEditable();
			}

			public void setValueAt(Object value, int row, int column) {
				Property p = properties[row];
				Object old = p.getValue();
				// Only Integer is converted; other types get the raw cell value, unlike l2fprod's
				// per-type editors.
				if (p.getType() == Integer.class) {
					try {
						value = Integer.valueOf(value.toString().trim());
					} catch (NumberFormatException e) {
						return;
					}
				}
				p.setValue(value);
				panel.firePropertyChange(p, old, value);
			}
		});
	}

	/**
	 * Ends a cell edit in progress, keeping what was typed.
	 */
	public void commitEditing() {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
	}
}
