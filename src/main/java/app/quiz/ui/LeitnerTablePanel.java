/*
 * Shows questions laid out by Leitner box in a table whose column 0 numbers the rows and whose
 * columns 1 to 4 hold boxes 0 to 3, and lets the user step through them or open them. update,
 * called by an Observable, refills the four box lists from the qid-to-box map and sorts them. The
 * inner model then reads those lists and the stored LeitnerData to render each qid with a missed
 * or wrong marker, and prepareRenderer colours each cell by that marker. The Navigator methods and
 * the mouse and Enter handlers all work on the selected cell, taking the column minus one as the
 * box index.
 */
package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.BaseTable;
import app.scoreboard.ui.BaseTableModel;
import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.Navigator;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.TaskRunner;
import app.scoreboard.ui.ViewEvent;
import exam.session.LeitnerData;
import exam.session.LeitnerProvider;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Question2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class LeitnerTablePanel extends BaseTable implements Observer, ActionListener, Navigator {

    LeitnerTableModel model;

    public JMenuItem promoteItem;

    private TaskRunner taskRunner;

    private String[] columnNames;
    JPopupMenu popupMenu;
    private static HashMap<String, Method> methodCache = new HashMap<String, Method>();
    BasePanel parentPanel;
    BankManager bankData;
    LeitnerProvider leitnerProvider;
    LeitnerData leitnerData = null;
    /**
     * Header tooltips indexed by model column. Entry 0, for the row-number column, is null, so
     * that header shows no tooltip; entries 1 to 4 describe boxes 0 to 3.
     */
    String[] boxDescriptions = new String[] { null, "Never been attempted or answered incorrectly. \r\n" +
            "Move each q to at least Level 1",
            "Questions answered correctly once",
            "Questions answered correctly twice",
            "Questions answered correctly thrice" };

    String[] defaultColumnNames = new String[] { "No.", Headers.values[0],
            Headers.values[1],
            Headers.values[2], Headers.values[3] };
    /**
     * Preferred widths by column, one for each entry of defaultColumnNames. applyColumnWidths
     * indexes this array for every table column, so the two arrays must keep the same length.
     */
    int[] columnWidths = new int[] { 50, 100, 100, 100, 100 };

    List<Question2> questions = new ArrayList<Question2>();
    /**
     * One list for each Leitner box, index 0 to 3, shown in table columns 1 to 4. update clears
     * and refills these same lists rather than replacing them, so the model and the navigation
     * methods read the current contents.
     */
    ArrayList[] boxQuestions = new ArrayList[] { new ArrayList<Question2>(100),
            new ArrayList<Question2>(100), new ArrayList<Question2>(100), new ArrayList<Question2>(100) };
    /**
     * Box given to questions that have no entry in the qid-to-box map.
     */
    Integer zeroBox = new Integer(0);
    /**
     * Both markers begin with a space. getValueAt appends them to displayed qids and
     * prepareRenderer detects them with endsWith, so the two must stay in step.
     */
    private static String missedMarker = " *";
    private static String wrongMarker = " !";

    public LeitnerTablePanel(BasePanel panel, BankManager bankData, LeitnerProvider leitnerProvider) {
        this.bankData = bankData;
        this.leitnerProvider = leitnerProvider;
        this.parentPanel = panel;
        // columnNames has to be set before setModel below, because the auto-created columns take
        // their header text from the model's getColumnName, which reads this field.
        columnNames = getColumnNames();

        popupMenu = new JPopupMenu();
        promoteItem = new JMenuItem("Promote/Demote");
        popupMenu.add(promoteItem);
        promoteItem.setEnabled(false);
        promoteItem.addActionListener(this);

        // The model's constructor reads the qid prefix from bankData, so bankData must already be
        // assigned above.
        model = new LeitnerTableModel();
        this.setModel(model);
        this.setAutoCreateColumnsFromModel(true);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Widths are applied only after setModel has auto-created the five columns, since before
        // that the column model has no columns to size.
        this.applyColumnWidths();

        this.setCellSelectionEnabled(true);
        this.setBackground(Color.white);

        // Keeps the row selection to a single row; the navigation methods set the column and row
        // intervals separately to pick one cell.
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // listen for double click to edit the question details
        this.addMouseListener(new MouseAdapter() {
            // Popups are checked on both press and release because platforms differ on which of
            // the two events reports isPopupTrigger.
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openSelectedCell();
                }
            }

            // The menu opens only over a row, so a right-click on empty table space below the last
            // row does nothing.
            public void showPopupMenu(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                int selectedRow = rowAtPoint(e.getPoint());
                if (selectedRow != -1) {
                    popupMenu.show(LeitnerTablePanel.this, x, y);
                }
            }
        });

        // listen for ENTER to edit the question details
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    // consumed, so the table's own Enter key does not first move the selection down
                    ke.consume();
                    openCell(getSelectedRow(), getSelectedColumn());
                }
            }
        });
    }

    /**
     * The view column under the mouse is mapped to its model index, so the tooltips stay with the
     * right box after columns are dragged to new positions.
     */
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {

            public String getToolTipText(MouseEvent e) {
                String tip = null;
                Point p = e.getPoint();
                int index = columnModel.getColumnIndexAtX(p.x);
                // A point beyond the last column gives index -1, which has no tooltip.
                if (index == -1) {
                    return null;
                }
                int realIndex = columnModel.getColumn(index).getModelIndex();
                return boxDescriptions[realIndex];
            }
        };
    }

    /**
     * Sets each column's preferred width by view position. With AUTO_RESIZE_OFF these widths are
     * kept, and the table scrolls sideways instead of squeezing its columns.
     */
    private void applyColumnWidths() {
        int[] columnWidths = this.getColumnWidths();
        int columnCount = this.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }
    }

    public String[] getColumnNames() {
        return defaultColumnNames;
    }

    public int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * Double-click handler: it skips the row-number column and leaves the row checks to openCell.
     */
    public void openSelectedCell() {
        int row = getSelectedRow();
        int column = getSelectedColumn();
        if (column > 0) {
            openCell(row, column);
        }
    }

    /**
     * Maps a table cell to its question: column c shows box c - 1, and row r is the question at
     * index r of that box, so cell (2, 3) opens the third question of box 2. A blank cell below a
     * shorter box makes get throw IndexOutOfBoundsException, which the empty catch absorbs, so
     * nothing opens.
     */
    private void openCell(int row, int column) {
        if (row != -1 && column > 0) {
            try {
                Question2 question = (Question2) boxQuestions[column - 1].get(row);

                if (question != null) {
                    editQuestion(question);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Hands the question to the task runner as an edit event.
     * 
     * @param question
     */
    private void editQuestion(final Question2 question) {
        // The event is dispatched on a separate thread, off the Swing thread.
        if (taskRunner != null) {
            // A new thread is started for each edit. It reads the runner through getTaskRunner
            // when it runs, rather than reusing the reference checked above.
            new Thread() {
                public void run() {
                    ViewEvent ve = new ViewEvent(ViewEvent.ViewEventType.EDIT, ItemType.QUESTION, parentPanel, null,
                            null, question);
                    getTaskRunner().run(ve);
                }
            }.start();
        }
    }

    /**
     * Rebuilds the box lists from scratch on every notification. The observable's value must be an
     * ArrayList of questions. leitnerData is refreshed from the provider first because both the
     * bucketing here and the model's getValueAt read it. For example, with the map {Q1: 2} and
     * questions Q1 and Q2, Q1 goes to box 2 (table column 3) and Q2 goes to box 0 (column 1).
     */
    public void update(Observable w, Object argData) {
        ObservableWrapper wrapper = (ObservableWrapper) w;
        questions = (ArrayList<Question2>) wrapper.getValue();
        leitnerData = leitnerProvider.getLeitnerData();

        // for each leitner box, populate the questions that have entered this
        // box.
        for (ArrayList arrayList : boxQuestions) {
            arrayList.clear();
        }

        // Box numbers from this map index boxQuestions directly, so each one must lie in 0 to 3.
        HashMap<String, Integer> qidToBox = leitnerData.getQidleitnerboxmap();
        int i = 0;
        for (Question2 q : questions) {
            Integer box = qidToBox.get(q.getQid());// find the box for this
            // question
            if (box == null) {// this question has not been moved to any of
                // the leitner boxes yet, so it is bucketed to box 0.
                box = zeroBox;
            }
            // put this question into the proper bucket
            boxQuestions[box.intValue()].add(q);
            i++;
        }
        // Now, sort each box.
        for (ArrayList boxQuestion : boxQuestions) {
            // Questions with no box in LeitnerData sort by qid, ignoring case. Otherwise each qid
            // is prefixed with its marker and the two strings are compared. Both markers start
            // with a space, which sorts below letters and digits, so marked qids come first, and "
            // !" sorts before " *". For example, " !Q9" < " *Q1" < "Q2".
            Collections.sort(boxQuestion, new Comparator<Question2>() {
                public int compare(Question2 first, Question2 second) {
                    Integer firstBox = leitnerData.getLeitnerBox(first.getQid());
                    Integer secondBox = leitnerData.getLeitnerBox(second.getQid());
                    if (firstBox == null && secondBox == null) {
                        return first.getQid().compareToIgnoreCase(second.getQid());
                    } else {
                        Integer firstMissed = leitnerData.getMissedCount(first.getQid());
                        Integer secondMissed = leitnerData.getMissedCount(second.getQid());
                        String firstMarker = "";
                        String secondMarker = "";

                        // Initialize the missed markers
                        firstMarker = (firstMissed == null || firstMissed == 0) ? "" : "";
                        secondMarker = (secondMissed == null || secondMissed == 0) ? "" : "";

                        // If a box was missed, what we display depends on
                        // whether the box is >0 or 0
                        if (firstMissed != null && firstMissed.intValue() > 0) {
                            // A question with a missed count but no box would throw here, since
                            // firstBox is then null.
                            firstMarker = (firstBox.intValue() > 0) ? missedMarker : wrongMarker;
                        }
                        if (secondMissed != null && secondMissed.intValue() > 0) {
                            secondMarker = (secondBox.intValue() > 0) ? missedMarker : wrongMarker;
                        }

                        return (firstMarker + first.getQid()).compareTo(secondMarker + second.getQid());
                    }
                }
            });
        }

        // Now fire a data change event so the the updated list is displayed.
        model.fireTableDataChanged();

    }

    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == promoteItem) {
        }
    }

    public TaskRunner getTaskRunner() {
        return this.taskRunner;
    }

    public void setTaskRunner(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    /**
     * Read-only view over the outer box lists. It stores no rows of its own, so its row count is
     * the length of the longest box, and shorter boxes show blank cells below their last question.
     */
    private class LeitnerTableModel extends BaseTableModel {

        ObservableWrapper sourceData;

        String qidPrefix = "";

        public LeitnerTableModel() {

            qidPrefix = ((BankMetaData) bankData.getBankMetaData().getValue()).getQidPrefix();
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * For example, boxes of sizes 5, 2, 0 and 1 give 5 rows, and rows 2 to 4 are blank in the
         * column for box 1.
         */
        public int getRowCount() {
            return Math.max(Math.max(LeitnerTablePanel.this.boxQuestions[0].size(),
                    LeitnerTablePanel.this.boxQuestions[1].size()), Math.max(LeitnerTablePanel.this.boxQuestions[2].size(),
                            LeitnerTablePanel.this.boxQuestions[3].size()));
        }

        public int getColumnCount() {
            return LeitnerTablePanel.this.columnNames.length;
        }

        /**
         * Column 0 shows the 1-based row number; the other columns show the display qid plus its
         * marker. For example, with prefix "AB", qid "AB-7" in box 2 with a missed count of 1
         * shows "7 *", and the same qid in box 0 shows "7 !".
         */
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return "" + (row + 1);
            } else {
                String qid = "";
                // column minus 1 as we use col number 0 in this model for the
                // row number. Actual box # starts from col#1.
                ArrayList al = LeitnerTablePanel.this.boxQuestions[column - 1];
                if (row >= al.size()) {
                    return "";
                }
                qid = ((Question2) al.get(row)).getQid();
                String s = qid;
                // strip the qid prefix and the character that follows it
                if (qidPrefix.length() > 0 && qid.startsWith(qidPrefix)) {
                    // Strips the prefix plus one separator character, e.g. prefix "AB" turns
                    // "AB-12" into "12"; an empty prefix strips nothing. A qid equal to the
                    // prefix alone would throw.
                    s = qid.substring(qidPrefix.length() + 1);
                }
                if (qid.indexOf("827") > -1) {

                }
                // The box and the missed count are looked up with the full qid, not the stripped
                // display text.
                Integer b = leitnerData.getLeitnerBox(qid);
                if (b == null) {
                    return s;
                } else {
                    // A leitner box exists; questions that were missed get a
                    // marker.
                    Integer m = leitnerData.getMissedCount(qid);
                    if (m == null || m == 0) {
                        return s;
                    } else {
                        // If the box value is not 0, then the answer is
                        // correct.
                        // If not, indicate that the answer is wrong.
                        String marker = b.intValue() > 0 ? LeitnerTablePanel.missedMarker : LeitnerTablePanel.wrongMarker;
                        return s + marker;
                    }
                }
            }
        }

    }

    /**
     * True at any row but the first, including when nothing is selected (row -1). getPrevious
     * makes the stricter checks and can still return null.
     */
    public boolean hasPrevious() {
        if (this.getSelectedRow() == 0) {
            return false;
        }
        return true;
    }

    /**
     * False when column 0 (the row number), the last question of a box or a blank cell below it is
     * selected, as getNext then gives null.
     */
    public boolean hasNext() {
        int col = this.getSelectedColumn();
        col--;// in map, col 0 is Box1, so get box for col-1
        int row = this.getSelectedRow();
        if (col < 0) {
            return false;
        } else if (boxQuestions[col].size() <= row + 1) {
            return false;
        } else
            return true;
    }

    /**
     * Moves the selection one row up in the same column and returns that question. The column
     * interval is set again so that the selected cell stays in the same box.
     */
    public Object getPrevious() {
        int col = this.getSelectedColumn();
        int row = this.getSelectedRow();
        // of the blank cells below the end of a shorter box, only the first has a question above it
        if (row == 0 || col < 1 || row > boxQuestions[col - 1].size()) {
            return null;
        }

        Object obj = boxQuestions[col - 1].get(row - 1);// col 0 is Box 1, so col
        // minus 1
        if (obj != null) {
            this.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
            this.getSelectionModel().setSelectionInterval(row - 1, row - 1);
        } else {
            return null;
        }

        return obj;
    }

    /**
     * Mirror of getPrevious. Here col is the box index, so col + 1 turns it back into the table
     * column when selecting. For example, with a box of size 3, row 1 gives the question at row 2,
     * and row 2 gives null.
     */
    public Object getNext() {
        int col = this.getSelectedColumn() - 1;
        if (col < 0) {
            return null;
        }
        int row = this.getSelectedRow();
        if (boxQuestions[col] == null) {
            return null;
        } else if (boxQuestions[col].size() <= row + 1) {
            return null;
        }

        Object obj = boxQuestions[col].get(row + 1);
        if (obj != null) {
            this.getColumnModel().getSelectionModel().setSelectionInterval(col + 1, col + 1);
            this.getSelectionModel().setSelectionInterval(row + 1, row + 1);
        } else {
            return null;
        }

        return obj;

    }

    /**
     * Selects and returns the question at index within the selected box column. An index outside 0
     * to size-1, or no box column selected, gives null and leaves the selection unchanged.
     */
    public Object get(int index) {

        int col = this.getSelectedColumn();
        if (col < 1) {
            return null;
        } else if (index < 0 || index > boxQuestions[col - 1].size() - 1)
            return null;

        Object obj = boxQuestions[col - 1].get(index);
        this.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
        this.getSelectionModel().setSelectionInterval(index, index);
        return obj;
    }

    /**
     * Matches by identity (==), not equals, within the selected box, so only the very objects held
     * in the box list are found.
     */
    public int getIndex(Object element) {
        int col = this.getSelectedColumn();
        if (col < 1) {
            return -1;
        }
        int size = boxQuestions[col - 1].size();
        for (int i = 0; i < size; i++) {
            if (boxQuestions[col - 1].get(i) == element) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gives -1, distinct from 0 for an empty box, when the row-number column is selected or
     * nothing is selected.
     */
    public int getCount() {
        int col = this.getSelectedColumn();
        if (col < 1) {
            return -1;
        }
        return boxQuestions[col - 1].size();
    }

    /**
     * With no selection, this selects the first cell of box 0 and returns it; a blank cell (or an
     * empty box 0) gives null.
     */
    public Object getCurrentObject() {
        // Row and column are reset together, so a selected row in column 0 also falls back to the
        // first cell of box 0.
        int row = getSelectedRow();
        int column = getSelectedColumn();

        if (row < 0 || column < 1) {
            row = 0;
            column = 1;
            this.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
            this.getSelectionModel().setSelectionInterval(row, row);
        }
        if (row >= boxQuestions[column - 1].size()) {
            return null;
        }
        return boxQuestions[column - 1].get(row);
    }

    /**
     * Unlike getCurrentObject, this fills in the row and column separately: a missing column
     * becomes box 0 but a selected row is kept, and a missing row becomes 0. The row is returned
     * even when that cell is blank in the chosen box.
     */
    public int getCurrentIndex() {
        int row = getSelectedRow();
        int column = getSelectedColumn();
        if (column < 1) {
            column = 1;
        }

        if (row == -1) {
            row = 0;
        }

        this.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
        this.getSelectionModel().setSelectionInterval(row, row);

        return row;
    }

    /**
     * The cast holds because getValueAt returns a String in every branch.
     */
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        JComponent c = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);

        String s = (String) this.getValueAt(rowIndex, vColIndex);
        if (s.endsWith(missedMarker)) {
            c.setToolTipText("Answered incorrectly at least once earlier");

        } else if (s.endsWith(wrongMarker)) {
            c.setToolTipText("Answered incorrectly");
        } else if (vColIndex > 0) {
            c.setToolTipText("Answered correctly");
        } else {
            c.setToolTipText(null);
        }

        // The renderer component is shared across cells, so its background is reset to the table's
        // before marking; without the reset, a yellow or red cell would colour the cells drawn
        // after it. Selected cells keep the selection colour set by super.
        if (!isCellSelected(rowIndex, vColIndex)) {
            c.setBackground(super.getBackground());
            if (s.endsWith(missedMarker)) {
                c.setBackground(Color.YELLOW);
            } else if (s.endsWith(wrongMarker)) {
                c.setBackground(Color.RED);
            }
        }
        return c;
    }

    public class ColumnListener implements TableColumnModelListener {
        JTable table;

        public ColumnListener(JTable table) {
            this.table = table;
        }

        public void columnAdded(TableColumnModelEvent e) {
        }

        public void columnRemoved(TableColumnModelEvent e) {
        }

        public void columnMoved(TableColumnModelEvent e) {
        }

        public void columnSelectionChanged(ListSelectionEvent e) {
        }

        public void columnMarginChanged(ChangeEvent e) {
        }
    }

}
