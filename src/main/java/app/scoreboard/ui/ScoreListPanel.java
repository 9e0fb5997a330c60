/*
 * Lays out score columns on a white GridBagLayout panel, with a ScoreCell in row 0 and a label
 * under it in row 1. Each of the four show methods clears the panel and rebuilds it: named scores
 * with an export button in column 0, dated entries sorted by date, a name-to-score map, and a
 * name-to-pair map sorted by ScoreComparator. The panel is the action listener for both the
 * popup's remove item and the export button. The remove item is forwarded to handler. Export
 * builds CSV from the names and scores kept by the last showNamedScores call.
 */
package app.scoreboard.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import app.quiz.ui.ProgressReportPanel;

public class ScoreListPanel extends JPanel implements ActionListener, MouseListener, Cloneable {
	/**
	 * Passed to every ScoreCell built by showNamedScores and showDatedScores; its one item reports
	 * back to this panel.
	 */
	JPopupMenu popupMenu;
	/**
	 * Must be set before the remove item fires, as actionPerformed calls it without a check.
	 */
	public ProgressReportPanel handler;
	JButton exportButton = SwingStyle.createIconButton("expl.png");
	/**
	 * Parallel to scores by index, and set only by showNamedScores.
	 */
	private ArrayList<String> names;
	private int[] scores;

	public ScoreListPanel() {
		super();
		setBackground(Color.white);
		setLayout(new GridBagLayout());
		JMenuItem mi = new JMenuItem("Remove From Progress Report", KeyEvent.VK_R);
		popupMenu = new JPopupMenu();
		popupMenu.add(mi);
		mi.addActionListener(this);
		addMouseListener(this);
		exportButton.setToolTipText("Copy csv to clipboard");
		exportButton.addActionListener(this);
	}

	/**
	 * scores must have at least as many entries as names, and so must testTimes if non-null; entry
	 * k feeds grid column k+1.
	 */
	public void showNamedScores(int threshold, ArrayList<String> names, int[] scores, String[] testTimes) {
		// Clearing first stops repeated calls from stacking columns.
		removeAll();
		this.names = names;
		this.scores = scores;
		// Column 0 holds the export button.
		add(exportButton, SwingStyle.gridBagConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE));
		// grid columns start at 1, data entries at 0
		int i = 1;
		for (String name : names) {

			// Weight 1 with vertical fill lets the cell stretch in height, while the label row
			// keeps its natural size.
			GridBagConstraints constraints = SwingStyle.gridBagConstraintsCopy(i, 0, 1, 1, 0, 1, GridBagConstraints.VERTICAL);
			constraints.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = SwingStyle.gridBagConstraintsCopy(i, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			// For the second name, i is 2, so testTimes[1] and scores[1] are used.
			ScoreCell sCell = new ScoreCell(threshold, popupMenu, testTimes == null ? null : testTimes[i - 1]);
			sCell.setPercentage(scores[i - 1]);
			JLabel name_label = SwingStyle.createLabel("<html><table width='75px'><tr><td align='center' valign='top'>" + name
					+ "</td></tr></table></html>");
			add(sCell, constraints);
			add(name_label, constraints2);
			i++;
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Any source other than the export button is taken as the popup item.
		if (e.getSource() != exportButton)
			handler.removeProgressItem(e.getActionCommand());
		else {
			// Nothing is copied when no named scores have been shown.
			if (names == null || names.size() < 1)
				return;
			try {
				// create csv string
				StringBuilder outbuff = new StringBuilder();
				outbuff.append("Name,Score\r\n");
				for (int i = 0; i < names.size(); i++) {
					// Commas become spaces so each line keeps two fields, e.g. "Smith, J" with 80
					// gives "Smith  J,80"; lines end in CRLF.
					outbuff.append(names.get(i).replaceAll(",", " ")).append(",").append(scores[i]).append("\r\n");
				}
				StringSelection stringSelection = new StringSelection(outbuff.toString());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
				JOptionPane.showMessageDialog(this, "Copied to clipboard");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {

	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Gives text such as "05 Oct, '04<br>03:15 PM": '' yields an apostrophe and the quoted <br>
	 * breaks the HTML label.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, ''yy'<br>'hh:mm aaa");
	DateComparator dateComparator = new DateComparator();

	/**
	 * Each entry holds a Date at [0] and an Integer percent at [1], plus three tooltip parts when
	 * longer; sorting a copy leaves the caller's list order intact.
	 */
	public void showDatedScores(int threshold, ArrayList<Object[]> dates) {
		ArrayList sorted = new ArrayList(dates.size());
		sorted.addAll(dates);
		Collections.sort(sorted, dateComparator);
		removeAll();
		int i = 1;
		SwingStyle.gridBagConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		for (Object[] dateObj : (ArrayList<Object[]>) sorted) {
			GridBagConstraints constraints = SwingStyle.gridBagConstraintsCopy(i, 0, 1, 1, 0, 1, GridBagConstraints.VERTICAL);
			constraints.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = SwingStyle.gridBagConstraintsCopy(i, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			// The date's millisecond value, as text, is the cell's third argument.
			ScoreCell sCell = new ScoreCell(threshold, popupMenu, ((Date) dateObj[0]).getTime() + "");
			sCell.setPercentage(((Integer) dateObj[1]).intValue());
			// Any entry longer than 2 must have at least 5 elements.
			if (dateObj.length > 2)
				sCell.setToolTipText(dateObj[1] + "% " + dateObj[2] + ":" + dateObj[3] + ":" + dateObj[4]);
			else
				sCell.setToolTipText("Test Name Not Available");
			JLabel name_label = SwingStyle.createLabel("<html><center>" + dateFormat.format(((Date) dateObj[0])) + "</center></html>");
			add(sCell, constraints);
			add(name_label, constraints2);
			i++;
		}
	}

	/**
	 * Columns start at 0 here, in the map's key iteration order, and the cells get no popup menu.
	 */
	public void showScoreMap(int threshold, Map<String, Integer> scoresMap) {
		removeAll();
		int i = 0;
		for (String name : scoresMap.keySet()) {
			GridBagConstraints constraints = SwingStyle.gridBagConstraintsCopy(i, 0, 1, 1, 0, 1, GridBagConstraints.VERTICAL);
			constraints.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = SwingStyle.gridBagConstraintsCopy(i, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			ScoreCell sCell = new ScoreCell(threshold, null, null);
			sCell.setPercentage(scoresMap.get(name).intValue());
			JLabel name_label;
			// Names over 15 characters get an 80px table so they wrap; shorter ones keep their
			// natural width.
			if (name.length() > 15)
				name_label = SwingStyle
						.createLabel("<html><table width='80px'><tr><td align='center' valign='top'>" + name + "</td></tr></table></html>");
			else
				name_label = SwingStyle
						.createLabel("<html><table><tr><td align='center' valign='top'>" + name + "</td></tr></table></html>");
			add(sCell, constraints);
			add(name_label, constraints2);
			i++;
		}
	}

	public void showRatioMap(int threshold, Map<String, Integer[]> scoresMap) {
		removeAll();
		ArrayList keyarr = new ArrayList();
		keyarr.addAll(scoresMap.keySet());
		Collections.sort(keyarr, new ScoreComparator(scoresMap));
		SwingStyle.gridBagConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		int i = 1;
		for (String name : (ArrayList<String>) keyarr) {
			GridBagConstraints constraints = SwingStyle.gridBagConstraintsCopy(i, 0, 1, 1, 0, 1, GridBagConstraints.VERTICAL);
			constraints.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = SwingStyle.gridBagConstraintsCopy(i, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			ScoreCell sCell = new ScoreCell(threshold, null, null);
			// The cell gets value [0] and the sum of [0] and [1] as its total.
			sCell.setScore(scoresMap.get(name)[0].intValue(), scoresMap.get(name)[0] + scoresMap.get(name)[1]);
			int percentage = 0;
			try {
				// Integer division truncates before rounding, e.g. 2 and 1 give 200/3 = 66; a zero
				// sum throws, is caught, and leaves 0.
				percentage = Math.round(scoresMap.get(name)[0] * 100 / (scoresMap.get(name)[0] + scoresMap.get(name)[1]));
			} catch (Exception e) {
			}
			sCell.setToolTipText(percentage + "% - " + scoresMap.get(name)[0] + " out of "
					+ (scoresMap.get(name)[0] + scoresMap.get(name)[1]));
			JLabel name_label;
			if (name.length() > 15)
				name_label = SwingStyle
						.createLabel("<html><table width='80px'><tr><td align='center' valign='top'>" + name + "</td></tr></table></html>");
			else
				name_label = SwingStyle
						.createLabel("<html><table><tr><td align='center' valign='top'>" + name + "</td></tr></table></html>");
			add(sCell, constraints);
			add(name_label, constraints2);
			i++;
		}
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400, 400);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ArrayList datesArr = new ArrayList();
		datesArr.add("05 Oct '04");
		datesArr.add("05 Oct '04");
		datesArr.add("05 Oct '04");
		int[] scores = new int[] { 50, 55, 60, 65 };
		String[] testTimes = { "1", "2", "3", "4" };
		ScoreListPanel vbox = new ScoreListPanel();
		vbox.showNamedScores(50, datesArr, scores, testTimes);
		JScrollPane scroller = new JScrollPane(vbox);
		scroller.getViewport().setBackground(Color.white);
		frame.add(scroller);
		frame.setVisible(true);
	}

	/**
	 * Orders keys by descending [1], then by ascending share of [0] in the sum; e.g. {1,4} sorts
	 * before {3,1}, and {1,1} at 50% before {3,1} at 75%. The int cast makes shares under one
	 * point apart equal.
	 */
	private class ScoreComparator implements Comparator {
		Map<String, Integer[]> scores;

		public ScoreComparator(Map<String, Integer[]> scores) {
			this.scores = scores;
		}

		public int compare(Object o1, Object o2) {
			Integer[] score1, score2;
			score1 = scores.get(o1);
			score2 = scores.get(o2);
			int comp = score2[1] - score1[1];
			if (comp != 0)
				return comp;
			return (int) (score1[0] * 100.0 / (score1[0] + score1[1]) - score2[0] * 100.0 / (score2[0] + score2[1]));
		}
	}

	private class DateComparator implements Comparator {
		public int compare(Object date1, Object date2) {
			try {
				// Entries that fail the cast compare as equal instead of stopping the sort.
				return ((Date) ((Object[]) date1)[0]).compareTo(((Date) ((Object[]) date2)[0]));
			} catch (ClassCastException e) {
				return 0;
			}
		}
	}
}
