/*
 * Lists URL entries in a sortable ID and Name table, with an HTML viewer below that shows the URL
 * of the one selected entry as a link. update receives a map of entries from an Observable, copies
 * its values into a list sorted by name, and refreshes the model, which reads its rows from that
 * list. A TableSorter sits between the model and the table, so header clicks reorder only the
 * view, and every view row is converted to a model index before the list is read. valueChanged
 * keeps the last single selected view row so the viewer is redrawn only when a different row is
 * chosen.
 */
package app.quiz.ui;

import app.core.WebUtils;
import app.quiz.BasePanel;
import app.scoreboard.ui.BaseTableModel;
import app.scoreboard.ui.HtmlViewer;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.SwingStyle;
import app.scoreboard.ui.TableSorter;
import quiz.model.BankManager;
import quiz.model.UrlEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class UrlListPanel extends BasePanel implements ActionListener, ListSelectionListener {

    JTable table;
    UrlTableModel tableModel;
    TableSorter sorter;
    ObservableWrapper registry;
    HashMap<Integer, UrlEntry> urlMap;
    /**
     * urls holds the map's values sorted by name and gives the model's row order, while urlMap
     * supplies the row count, so update refreshes the two together.
     */
    ArrayList<UrlEntry> urls;
    Comparator nameComparator;
    JScrollPane scrollPane;
    HtmlViewer urlViewer;
    /**
     * View index of the last single selected row, or -1 when there is none. valueChanged compares
     * against it to skip redrawing the viewer for the same row.
     */
    int selectedRow = -1;

    boolean ready = false;

    public UrlListPanel() {
        this.setBackground(Color.white);
        tableModel = new UrlTableModel();
        // The table is built on the sorter, not on tableModel, and install hooks the header so
        // that clicking a column re-sorts the view.
        sorter = new TableSorter(tableModel);
        table = SwingStyle.createTable(sorter);
        sorter.install(table.getTableHeader());
        urlViewer = new HtmlViewer("URL Value", true);
        urlViewer.setContent(null, "", false, false);
        urlViewer.setEditable(false);

        // Orders entries by name with String.compareTo, so the order is case-sensitive and an
        // entry whose name is null throws NullPointerException.
        nameComparator = new Comparator() {

            public int compare(Object o1, Object o2) {
                UrlEntry first = (UrlEntry) o1;
                UrlEntry second = (UrlEntry) o2;
                return first.getName().compareTo(second.getName());
            }
        };

        scrollPane = new JScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Color.white);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.getSelectionModel().addListSelectionListener(this);

        this.layoutComponents();
    }

    private void layoutComponents() {
        this.setLayout(new GridBagLayout());
        GridBagConstraints gc = SwingStyle.gridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
        gc.anchor = GridBagConstraints.WEST;
        this.add(SwingStyle.createLabel("URLs"), gc);

        gc = SwingStyle.gridBagConstraintsCopy(0, 1, 2, 1, 1, 1, GridBagConstraints.BOTH);
        this.add(scrollPane, gc);
        scrollPane.setPreferredSize(new Dimension(400, 100));

        gc = SwingStyle.gridBagConstraintsCopy(0, 2, 2, 1, 1, 1, GridBagConstraints.BOTH);
        this.add(urlViewer, gc);
        urlViewer.setPreferredSize(new Dimension(400, 100));

        // With AUTO_RESIZE_OFF the widths set below are kept and a wide table scrolls sideways.
        // Both columns already exist at this point because the model reports two columns even
        // before any data arrives.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        TableColumn column = table.getColumnModel().getColumn(0);
        column.setMinWidth(30);
        column.setMaxWidth(40);
        column.setPreferredWidth(30);
        column = table.getColumnModel().getColumn(1);
        column.setPreferredWidth(300);
    }

    public void valueChanged(ListSelectionEvent e) {
        int[] selectedRows = table.getSelectedRows();
        // show the URL only if exactly one row is selected
        if (!e.getValueIsAdjusting() && selectedRows.length == 1) {
            int currentRow = table.getSelectedRow();

            if (currentRow != selectedRow) { // A new row has been selected
                // A row at or beyond the list size clears the viewer rather than reading past the
                // end of the list.
                if (currentRow < this.urls.size()) {
                    // After a sort, view row 0 may be model row 4, for example; showUrl then
                    // receives 4 and reads urls.get(4).
                    int oldRow = (selectedRow == -1) ? -1 : sorter.convertRowIndexToModel(selectedRow);
                    int nextRow = (currentRow == -1) ? -1
                            : sorter.convertRowIndexToModel(currentRow);
                    showUrl(oldRow, nextRow);

                } else {
                    urlViewer.setContent(null, "", false, false);
                }

            }
            // Stored as a view index; a header re-sort or new data drops the table's selection,
            // which resets it below.
            selectedRow = currentRow;
        } else if (selectedRows.length > 1) {
            urlViewer.setContent(null, "", false, false);
        }
        // With several rows or none selected (after a re-sort, new data or a deselect), the next
        // single row is new whatever its index.
        if (selectedRows.length != 1) {
            selectedRow = -1;
        }
    }

    public void actionPerformed(ActionEvent arg0) {
    }

    /**
     * Both indexes are model indexes into urls, and prev only picks the branch. When next is -1,
     * the viewer is cleared if prev names a row, and left as it is if prev is -1.
     */
    private void showUrl(int prev, int next) {
        String text;
        // First time we reach here?
        if (prev == -1) {
            if (next != -1) {
                UrlEntry urlEntry = this.urls.get(next);
                // A null URL shows an empty viewer. The URL goes into the href and link text
                // escaped.
                text = urlEntry.getUrl() == null ? "" : "<html><a href=\"" + WebUtils.escapeHtmlOnly(urlEntry.getUrl()) + "\">"
                        + WebUtils.escapeHtmlOnly(urlEntry.getUrl()) + "</a></html>";
                urlViewer.setContent(null, text, true, false);

            }
        } else {
            // Other times, after the first time
            if (next != -1) {

                UrlEntry urlEntry = this.urls.get(next);
                text = urlEntry.getUrl() == null ? "" : "<html><a href=\"" + WebUtils.escapeHtmlOnly(urlEntry.getUrl()) + "\">"
                        + WebUtils.escapeHtmlOnly(urlEntry.getUrl()) + "</a></html>";
                urlViewer.setContent(null, text, true, false);

            } else {
                urlViewer.setContent(null, "", false, false);

            }
        }
    }

    /**
     * The value must be a HashMap of entries keyed by Integer. The map's own order is not used,
     * since the list is sorted by name before the model is told to redraw.
     */
    public void update(Observable w, Object o) {
        registry = (ObservableWrapper) w;
        urlMap = (HashMap<Integer, UrlEntry>) registry.getValue();
        urls = new ArrayList<UrlEntry>(this.urlMap.values());
        Collections.sort(urls, nameComparator);
        tableModel.fireTableDataChanged();
        // the table has dropped its selection, so an old row index must not be converted later
        selectedRow = -1;
    }

    /**
     * Collects the entry under each selected view row, converting each row to a model index first
     * because the sorter may have reordered the rows. With no selection the set is empty.
     */
    public Set<UrlEntry> getSelectedUrls() {

        Set selectedUrls = new HashSet(2);

        int[] selectedRows = table.getSelectedRows();
        for (int row: selectedRows) {
            row = sorter.convertRowIndexToModel(row);
            selectedUrls.add(urls.get(row));
        }

        return selectedUrls;
    }

    private class UrlTableModel extends BaseTableModel {

        String[] columnNames;

        public UrlTableModel() {
            columnNames = new String[2];
            columnNames[0] = "ID";
            columnNames[1] = "Name";
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * The map holds as many values as urls, and the count is 0 before the first update, so the
         * model never reads the list while it is still null.
         */
        public int getRowCount() {
            if (urlMap == null) {
                return 0;
            } else {
                return urlMap.size();
            }
        }

        public int getColumnCount() {
            return 2;
        }

        /**
         * row is a model index. Column 0 shows the numeric ID as text and column 1 shows the name.
         */
        public Object getValueAt(int row, int col) {
            UrlEntry urlEntry = urls.get(row);
            if (col == 0) {
                return "" + urlEntry.getId();
            } else {
                return urlEntry.getName();
            }
        }
    }

    /**
     * Loads a bank with BankManager, passes its URL observable straight to update without
     * registering the panel as an observer, and shows the panel in a frame that exits the JVM when
     * closed.
     */
    public static void showDemo(String[] args) throws Exception {
        BankManager mgr = new BankManager("c:\\temp\\scmad.ets", false, null, 2, 0);
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setTitle("asdf");
        f.setSize(400, 400);
        UrlListPanel panel = new UrlListPanel();
        panel.update(mgr.getUrls(), null);
        f.add(panel, BorderLayout.CENTER);
        f.setVisible(true);
    }

}
