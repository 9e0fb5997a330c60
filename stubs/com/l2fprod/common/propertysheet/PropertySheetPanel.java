package com.l2fprod.common.propertysheet;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the l2fprod property sheet panel, which no registry here serves: a table of
 * name/value rows, one per Property, whose edits reach the properties and fire the change
 * listeners; below it the selected row's description.
 */
public class PropertySheetPanel extends JPanel {

	private PropertySheetTable table = new PropertySheetTable(this);
	private JLabel description = new JLabel(" ");
	private ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
	private int mode;

	public PropertySheetPanel() {
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(description, BorderLayout.SOUTH);
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			description.setText(row < 0 ? " " : table.properties[row].getShortDescription());
		});
	}

	/**
	 * This stub only sorts rows by category, with null first, and only in setProperties after
	 * setMode; l2fprod groups rows under category headers.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setProperties(Property[] properties) {
		table.properties = Arrays.stream(properties).filter(p -> p != null).toArray(Property[]::new);
		if (mode == PropertySheet.VIEW_AS_CATEGORIES) {
			Arrays.sort(table.properties, Comparator.comparing(Property::getCategory, Comparator.nullsFirst(Comparator.naturalOrder())));
		}
		((AbstractTableModel) table.getModel()).fireTableDataChanged();
	}

	public void setDescriptionVisible(boolean visible) {
		description.setVisible(visible);
	}

	public void addPropertySheetChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	void firePropertyChange(Property property, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(property, property.getName(), oldValue, newValue);
		for (PropertyChangeListener listener : listeners) {
			listener.propertyChange(event);
		}
	}

	/**
	 * Each property reads its value from the object.
	 */
	public void readFromObject(Object object) {
		for (Property p : table.properties) {
			p.readFromObject(object);
		}
		((AbstractTableModel) table.getModel()).fireTableDataChanged();
	}

	/**
	 * Each property writes its value into the object.
	 */
	public void writeToObject(Object object) {
		for (Property p : table.properties) {
			p.writeToObject(object);
		}
	}

	public PropertySheetTable getTable() {
		return table;
	}
}
