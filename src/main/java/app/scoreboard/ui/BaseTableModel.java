/*
 * An abstract table model adding nothing to AbstractTableModel's defaults.
 */
package app.scoreboard.ui;

import javax.swing.table.AbstractTableModel;

public abstract class BaseTableModel extends AbstractTableModel {
}
