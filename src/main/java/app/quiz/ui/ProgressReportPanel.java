/*
 * Shows a two-row progress report: overall scores per test on top and per-objective scores below,
 * each under an HTML label that copies that chart's data as CSV to the system clipboard when
 * clicked. Data arrives only through update(), which expects an ObservableWrapper holding a
 * ProgressReport plus the pass percentage as the argument. update() redraws both charts, rewrites
 * the overall label with the average score, and rebuilds the two CSV buffers. The click listeners
 * read those buffers only when clicked, so they always copy whatever the latest update produced.
 */
package app.quiz.ui;

import app.core.WebUtils;
import app.scoreboard.ui.AnswerPanel;
import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.ReportPanel;
import app.scoreboard.ui.ScoreListPanel;
import app.scoreboard.ui.SwingStyle;
import app.scoreboard.ui.ViewEvent;
import exam.session.ProgressReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ProgressReportPanel extends ReportPanel implements ActionListener {

	/**
	 * GridLayout(2,1) stacks components in add order, so leftPanel (overall chart) is the top row
	 * and rightPanel (objective chart) the bottom row despite their names.
	 */
	JPanel leftPanel = new JPanel(), 
		   rightPanel = new JPanel();
	ScoreListPanel overallChart = new ScoreListPanel();
	ScoreListPanel sectionChart = new ScoreListPanel();
	/**
	 * The title leaves its bold tag open and the footer closes it, so update() can splice "
	 * (Average : ...)" between them and the average appears in bold.
	 */
	final String overallTitleHtml = "<HTML><BODY><center>" +
		"<b>Overall Progress Report";
	volatile String overallFooterHtml = 
		"</b></center>This chart shows how you scored on the tests you have taken up till now." +
		" You must focus on the areas in which you scored less than the passing %. " +
		"<b>Click here to copy CSV data to clipboard.</b>" +
		"</BODY></HTML>";
	final JLabel overallLabel = SwingStyle.createLabel(overallTitleHtml + overallFooterHtml);
	
	/**
	 * Holds the overall rows from the most recent update(); null until the first one.
	 */
	ArrayList<Object[]> overallReport;

	/**
	 * Both buffers are replaced, not cleared, on each update(); before any update they are empty,
	 * so a click copies an empty string.
	 */
	StringBuilder sectionCsv = new StringBuilder(), 
		overallCsv = new StringBuilder();
	

	public ProgressReportPanel() {
		setBackground(Color.white);
		setLayout(new GridLayout(2,1));
		
		add(leftPanel);
		add(rightPanel);
		overallChart.handler = this;
		leftPanel.setBackground(Color.white);
		rightPanel.setBackground(Color.white);
		leftPanel.setLayout(new BorderLayout());
		JLabel expLbl = SwingStyle.createLabel("");
		JPanel toolbarPanel = new JPanel();
		toolbarPanel.setBackground(Color.white);
		
		toolbarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		AnswerPanel popupPanel = new AnswerPanel(this);
		popupPanel.attachTo(this);

		leftPanel.add(toolbarPanel, BorderLayout.NORTH);
		leftPanel.add(overallLabel, BorderLayout.SOUTH);
		leftPanel.add(SwingStyle.createScrollPane(overallChart));
		leftPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black), "Overall Progress Report"));
		leftPanel.setForeground(Theme.panelForeground);
		leftPanel.setBackground(Theme.panelBackground);
		rightPanel.setLayout(new BorderLayout());
		
		final JLabel sectionLabel = SwingStyle.createLabel(
			"<HTML><BODY><center>" +
			"<b>Exam Objective wise Progress Report</b></center>This chart shows your strong and weak areas. To score well in the real exam, you must study for all the exam objectives. " + 
			" <b>Click here to copy CSV data to clipboard.</b>" + 
			"</BODY></HTML>");
		rightPanel.setForeground(Theme.panelForeground);
		rightPanel.setBackground(Theme.panelBackground);
		rightPanel.add(sectionLabel, BorderLayout.SOUTH);
		rightPanel.add(SwingStyle.createScrollPane(sectionChart));
		rightPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black), "Exam Objective wise Progress Report"));
		
		// Clicking anywhere on the label copies the current section CSV with no clipboard owner,
		// then shows a confirmation dialog.
		sectionLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				StringSelection  st = new StringSelection(sectionCsv.toString());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(st, null);
				JOptionPane.showMessageDialog(ProgressReportPanel.this, "Copied to clipboard");
			}
		});
		
		overallLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				StringSelection  st = new StringSelection(overallCsv.toString());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(st, null);
				JOptionPane.showMessageDialog(ProgressReportPanel.this, "Copied to clipboard");
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void update(Observable o, Object obj) {
		// The observable must be an ObservableWrapper around a ProgressReport and obj must be an
		// Integer, or the casts throw; a null obj fails on unboxing.
		ProgressReport r = (ProgressReport) ((ObservableWrapper)o).getItem();
		int passPercent = (Integer) obj;
		overallReport = r.getOverallReport();
		overallChart.showDatedScores(passPercent, r.getOverallReport());
		int avgScore = WebUtils.averageScore(r.getOverallReport());
		// A computed average outside 0..100 is shown as "Not Available"; for example -1 gives "Not
		// Available" and 72 gives "72 %".
		String lbString = (avgScore < 0 || avgScore > 100) ? "Not Available" : "" + avgScore + " %"; 
		overallLabel.setText(overallTitleHtml + " (Average : " + lbString + ")" + overallFooterHtml);
		
		// A non-empty count report takes priority and is drawn as ratios; otherwise the plain
		// section score map is drawn.
		if (r.getSectionCountReport() != null && !r.getSectionCountReport().isEmpty()) {
			sectionChart.showRatioMap(passPercent, r.getSectionCountReport());
		} else {
			sectionChart.showScoreMap(passPercent, r.getSectionReport());
		}
		
		// Commas inside names become spaces so each row keeps exactly two columns, e.g. key
		// "Arrays, Loops" with score 80 becomes "Arrays  Loops,80"; rows follow the map's key
		// order and end with CRLF.
		sectionCsv = new StringBuilder();
		sectionCsv.append("Name,Score\r\n");
		Map<String,Integer> m = r.getSectionReport();
		for (String key : m.keySet()) {
			sectionCsv.append(key.replaceAll(",", " ")).append(",").append(m.get(key)).append("\r\n");
		}

		overallCsv = new StringBuilder();
		overallCsv.append("Test Type,Test,Score,Date,Attempt Name\r\n");
		// Row slots are reordered to match the header: 2 is test type, 3 test, 1 score, 0 date, 4
		// attempt name; each is stringified with commas replaced by spaces.
		for (Object row[] : r.getOverallReport()) {
			overallCsv.append(row[2].toString().replaceAll(",", " ")).append(",")
			.append(row[3].toString().replaceAll(",", " ")).append(",")
			.append(row[1].toString().replaceAll(",", " ")).append(",")
			.append(row[0].toString().replaceAll(",", " ")).append(",")
			.append(row[4].toString().replaceAll(",", " ")).append("\r\n");
		}

	}

	/**
	 * Removal is not done here; the event carries the item name to whatever listener handles
	 * REMOVE_FROM_PROGRESSREPORT.
	 */
	public void removeProgressItem(String name) {
		fireViewEvent(new ViewEvent(ViewEvent.ViewEventType.REMOVE_FROM_PROGRESSREPORT, ItemType.PROGRESSREPORT, this, null, null, name));
	}

}
