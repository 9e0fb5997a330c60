/*
 * A ReportTabs panel is built over a bank of four two-option MCQs and two finished attempts, shown
 * in a real JFrame, and each test opens one tab and checks what it shows or sends. The test class
 * is itself the LeitnerProvider: ReportTabs gets the shared LeitnerData, filled from both attempts
 * during setup, and a ProgressReport built fresh from the attempt list on each call. show wraps a
 * value and its ItemType in an ObservableWrapper, calls showTab on the event thread and returns
 * the selected tab. The tabs' listener drops each ViewEvent into a blocking queue, which tests
 * poll with a five-second limit, and cells and text flatten tables and documents into strings for
 * comparison.
 */
package app.quiz.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.ScoreCell;
import app.scoreboard.ui.ShownDialogs;
import app.scoreboard.ui.ViewEvent;
import exam.session.LeitnerData;
import exam.session.LeitnerProvider;
import exam.session.ProgressReport;
import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Choice;
import quiz.model.McqPart;
import quiz.model.Question2;
import quiz.model.Section;
import quiz.model.StudyRef;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;
import quiz.model.ToughnessLevel;
import quiz.model.UrlEntry;

/**
 * The report tabs of a bank with four questions {right, wrong}, after two finished attempts:
 * "first" answers q0 right, q1 wrong, q2 right and marks q3; "second" answers q0 right, q1 and q2
 * wrong and marks q1.
 */
public class ReportTabsTest implements LeitnerProvider {

	@TempDir
	Path dir;
	BankManager bm;
	ArrayList<Question2> qs = new ArrayList<Question2>();
	List<TestAttempt> attempts;
	LeitnerData leitnerData = new LeitnerData();
	/**
	 * The tabs' listener fills this queue on the event thread while the test thread polls it,
	 * hence a blocking, thread-safe queue.
	 */
	LinkedBlockingQueue<ViewEvent> events = new LinkedBlockingQueue<ViewEvent>();
	ReportTabs tabs;
	JFrame frame;

	@BeforeEach
	public void makeBankAndAttempts() throws Exception {
		bm = new BankManager(dir.resolve("r.ets").toString(), true, null, 4, 31);
		bm.loggedinuser = bm.createNewAuthor("admin", "pw");
		bm.addNewAuthor(bm.loggedinuser);
		((BankMetaData) bm.getBankMetaData().getValue()).setBankid("report.bank");
		Section alpha = bm.createNewSection("Alpha");
		bm.addNewSection(alpha);
		// Only "Easy" is given to questions, so "Hard" stays empty and shows as the zero column of
		// the info matrix.
		ToughnessLevel easy = bm.createNewToughnessLevel("Easy");
		bm.addNewToughnessLevel(easy);
		bm.addNewToughnessLevel(bm.createNewToughnessLevel("Hard"));
		StudyRef sr = bm.createNewStudyReference("Guide");
		sr.setType("html");
		sr.setData("<html><body>Read chapter two</body></html>".getBytes());
		bm.addNewStudyReference(sr);
		// The URLs are created in the order Docs, Forum, Api, which gives them ids 1, 2 and 3; the
		// URL tests remove ids 1 and 2 and sort by id on that basis.
		for (String name : new String[] {"Docs", "Forum", "Api"}) {
			UrlEntry ue = bm.createNewURL(name);
			ue.setUrl("http://example.org/" + name);
			bm.addNewURL(ue);
		}
		for (int i = 0; i < 4; i++) {
			Question2 q = bm.createNewQuestion(Question2.QuestionType.MCQ);
			q.setToughness(easy.getId());
			// Option 0 is right and option 1 is wrong; the attempt helper answers with {right,
			// !right}, so true picks option 0.
			for (boolean correct : new boolean[] {true, false}) {
				Choice c = new Choice();
				c.setCorrect(correct);
				((McqPart) q.getSpecificPart()).getOptions().add(c);
			}
			bm.addNewQuestion(q);
			// q0, q1 and q2 go into section Alpha and q3 into none, which the info matrix lists as
			// " --- ".
			bm.updateSectionsForQuestion(q, new ArrayList<Section>(i < 3 ? Arrays.asList(alpha) : Arrays.asList()));
			qs.add(q);
		}
		TestEnvironment te = bm.createNewTestEnvironment("Standard Test");
		te.setPasspercent(60);
		bm.addNewTestEnvironment(te);
		TestCriteria tc = bm.addNewTestCriteria("Standard Test", "All");
		// The finish times, 1000 and 2000 ms, identify the attempts in the progress report.
		// "first" has q0 and q2 right, q1 wrong and q3 unanswered, giving 2/4 = 50; "second" has
		// only q0 right, giving 1/4 = 25.
		attempts = Arrays.asList(attempt(te, tc, "first", 1000, true, false, true), attempt(te, tc, "second", 2000, true, false, false));
		attempts.get(0).setMarked(qs.get(3).getQid(), true);
		attempts.get(1).setMarked(qs.get(1).getQid(), true);
		// Each attempt is evaluated before it updates the Leitner data, in time order. q0, right
		// twice, reaches Level 2; q1, wrong twice, is missed twice; q2, right then wrong, is
		// missed once and ends in Level 0.
		for (TestAttempt a : attempts) {
			a.evaluate();
			leitnerData.update(a);
		}
		// The tabs and frame are built on the event thread, and the listener turns every ViewEvent
		// into a queue entry.
		SwingUtilities.invokeAndWait(() -> {
			tabs = new ReportTabs(bm, this);
			tabs.setListener(ve -> events.add(ve));
			frame = new JFrame();
			frame.add(tabs);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}

	/** Option 0 (right) or 1 (wrong) for q0..q2 in turn; q3 is left unanswered. */
	private TestAttempt attempt(TestEnvironment te, TestCriteria tc, String name, long time, boolean... right) {
		String[] qids = new String[qs.size()];
		for (int i = 0; i < qids.length; i++) qids[i] = qs.get(i).getQid();
		TestAttempt a = new TestAttempt(name, te, tc, qids);
		a.allqmap = (HashMap<String, Question2>) bm.getQuestions().getValue();
		// Only the first right.length questions get an answer, so q3 stays unanswered.
		for (int i = 0; i < right.length; i++) a.getUrmap().put(qids[i], new boolean[] {right[i], !right[i]});
		a.setFinishtime(new Date(time));
		return a;
	}

	public LeitnerData getLeitnerData() {
		return leitnerData;
	}

	/**
	 * The report is rebuilt on each call, so it reflects the attempt list as it stands at that
	 * moment.
	 */
	public ProgressReport getProgressReport() {
		return new ProgressReport(attempts, bm);
	}

	@AfterEach
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Showing the same type again refreshes the panel already shown; the marked-questions test
	 * keeps using the table from its first call.
	 */
	private Component show(Object value, ItemType type, Object obj) throws Exception {
		ObservableWrapper w = new ObservableWrapper();
		w.set(value, type);
		SwingUtilities.invokeAndWait(() -> tabs.showTab(w, obj));
		return tabs.tabPane.getSelectedComponent();
	}

	/** The text the first editor pane under c shows. */
	private static String text(Component c) throws Exception {
		// Only the first JEditorPane found under c is read.
		Document d = ShownDialogs.find(c, JEditorPane.class, null).getDocument();
		return d.getText(0, d.getLength());
	}

	private static String cells(JTable t) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < t.getRowCount(); r++) {
			// Cells are joined by commas and each row ends with a semicolon, so a row holding "a"
			// and "b" becomes "a,b;".
			for (int c = 0; c < t.getColumnCount(); c++) sb.append(t.getValueAt(r, c)).append(c + 1 < t.getColumnCount() ? "," : ";");
		}
		return sb.toString();
	}

	@Test
	public void progressReportRemovesAnItemAndCopiesItsCsv() throws Exception {
		ProgressReportPanel p = (ProgressReportPanel) show(getProgressReport(), ItemType.PROGRESSREPORT, 60);
		// The first score cell of the overall chart is the "first" attempt, at 50.
		ScoreCell first = ShownDialogs.find(p.overallChart, ScoreCell.class, null);
		assertEquals(50, first.getValue());
		// A right-button press with the popup-trigger flag set opens the cell's popup menu in the
		// frame's layered pane, and the first menu item found there removes the attempt.
		SwingUtilities.invokeAndWait(() -> first.dispatchEvent(new MouseEvent(first, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		JMenuItem remove = ShownDialogs.find(frame.getLayeredPane(), JMenuItem.class, null);
		SwingUtilities.invokeAndWait(() -> remove.doClick());
		ViewEvent ve = events.poll(5, TimeUnit.SECONDS);
		assertEquals(ViewEvent.ViewEventType.REMOVE_FROM_PROGRESSREPORT, ve.type);
		// The payload is the removed attempt's finish time, 1000 ms, as a string.
		assertEquals("1000", ve.payload);
		// Clicking the overall label copies the report to the system clipboard as CSV and then
		// shows a modal "Message", so the click is queued.
		SwingUtilities.invokeLater(() -> p.overallLabel.dispatchEvent(new MouseEvent(p.overallLabel, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		ShownDialogs.click(ShownDialogs.showing("Message"), "OK");
		String csv = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// The CSV has a header row and then one row per attempt, with CRLF line ends: "first" at
		// 50 comes before "second" at 25.
		assertTrue(csv.startsWith("Test Type,Test,Score,Date,Attempt Name\r\nStandard Test,All,50,"), csv);
		assertTrue(csv.contains(",first\r\nStandard Test,All,25,"), csv);
	}

	@Test
	public void markedQuestionsFollowNewMarks() throws Exception {
		// Each row holds the attempt name and a qid it marked.
		JTable t = ((MarkedQuestionsPanel) show(attempts, ItemType.MARKEDQUESTIONS, null)).table;
		assertEquals("first," + qs.get(3).getQid() + ";second," + qs.get(1).getQid() + ";", cells(t));
		// After q3 is unmarked in "first", showing the tab again drops that row.
		attempts.get(0).setMarked(qs.get(3).getQid(), false);
		show(attempts, ItemType.MARKEDQUESTIONS, null);
		assertEquals("second," + qs.get(1).getQid() + ";", cells(t));
	}

	@Test
	public void leitnerModeOpensQuestionsKeepsWholeQidsAndStopsAtColumnZero() throws Exception {
		// Column 0 holds row numbers, and columns 1 to 3 hold Levels 0 to 2.
		LeitnerTablePanel t = ((LeitnerPanel) show(qs, ItemType.LEITNERDATA, null)).table;
		SwingUtilities.invokeAndWait(() -> {
			// A double click on row 0, column 3 opens q0, the only question in Level 2, and sends
			// it as the event payload.
			t.changeSelection(0, 3, false, false);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		assertSame(qs.get(0), events.poll(5, TimeUnit.SECONDS).payload);
		SwingUtilities.invokeAndWait(() -> {
			// Enter on row 1, column 1 sends an EDIT event for q2, the second entry of Level 0.
			t.changeSelection(1, 1, false, false);
			t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		ViewEvent ve = events.poll(5, TimeUnit.SECONDS);
		assertEquals(ViewEvent.ViewEventType.EDIT, ve.type);
		assertSame(qs.get(2), ve.payload);
		// the rules: with the bank's empty qid prefix the qids stay whole (box 0 holds q1 and q2,
		// answered wrongly last, before q3, never answered); column 0 neither goes on nor back
		assertEquals("1," + qs.get(1).getQid() + " !,," + qs.get(0).getQid() + ",;2," + qs.get(2).getQid() + " !,,,;3," + qs.get(3).getQid() + ",,,;", cells(t));
		// Column 0 holds only row numbers, so it has no next cell and no previous object.
		SwingUtilities.invokeAndWait(() -> t.changeSelection(1, 0, false, false));
		assertFalse(t.hasNext());
		assertNull(t.getPrevious());
	}

	@Test
	public void bankDetailsDistributionAndStudyReferencesShowTheBank() throws Exception {
		// The bank details must show the bank id and the section name.
		String details = text(show(bm.getBankMetaData().getValue(), ItemType.BANKMETADATA, null));
		assertTrue(details.contains("report.bank") && details.contains("Alpha"), details);
		// questions per section (q3 has none: " --- ") and toughness level, with the totals
		String matrix = text(show(bm.getInfomatrix().getValue(), ItemType.INFOMATRIX, bm)).replaceAll("[\\s\u00a0]+", " ");
		assertTrue(matrix.contains("Easy Hard Total Alpha 3 0 3 --- 1 0 1 Total 4 0 4"), matrix);
		// The study-reference list shows names, and selecting one shows its HTML data in the
		// editor pane.
		Component p = show(bm.getStudyrefs().getValue(), ItemType.STUDYREFS, null);
		JList list = ShownDialogs.find(p, JList.class, null);
		assertEquals("Guide", list.getModel().getElementAt(0));
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		assertTrue(text(p).contains("Read chapter two"), text(p));
	}

	@Test
	public void urlViewerShowsTheSelectedRowAfterTheListShrinks() throws Exception {
		UrlListPanel p = (UrlListPanel) show(bm.getUrls().getValue(), ItemType.URLS, null);
		// Registering the panel as an observer of the URL list lets the table follow the removals
		// below.
		bm.getUrls().addObserver(p);
		// Rows start in name order, Api, Docs, Forum, so row 2 is Forum.
		SwingUtilities.invokeAndWait(() -> p.table.setRowSelectionInterval(2, 2));
		assertTrue(text(p).contains("http://example.org/Forum"), text(p));
		// Removing ids 1 and 2 (Docs and Forum) leaves Api alone at row 0, and the viewer must
		// show that row's URL.
		for (int id = 1; id <= 2; id++) bm.removeURL(bm.getURLInfo(id));
		SwingUtilities.invokeAndWait(() -> p.table.setRowSelectionInterval(0, 0));
		assertTrue(text(p).contains("http://example.org/Api"), text(p));
	}

	@Test
	public void missedQuestionsAndNotesListTheLearnersData() throws Exception {
		JTable t = ((MissedQuestionsPanel) show(qs, ItemType.MISSEDQUESTIONS, null)).table;
		// q1 was missed twice and q2 once; q0 was never missed, so it has no row.
		assertEquals(qs.get(1).getQid() + ",2;" + qs.get(2).getQid() + ",1;", cells(t));
		HashMap<String, String> notes = new HashMap<String, String>();
		notes.put(qs.get(2).getQid(), "recheck");
		notes.put(qs.get(0).getQid(), "easy");
		t = ((NotesPanel) show(notes, ItemType.USERNOTES, null)).table;
		// The rows come out in qid order, with q0 before q2 even though q0 was added second.
		assertEquals(qs.get(0).getQid() + ",easy;" + qs.get(2).getQid() + ",recheck;", cells(t));
	}

	@Test
	public void gettingStartedChatAndAverageScoresShowTheirPages() throws Exception {
		assertTrue(text(show(null, ItemType.GETTINGSTARTED, null)).contains("study session"));
		// This bank has no community chat, so the chat tab shows only a label saying so.
		assertTrue(ShownDialogs.find(show(null, ItemType.CHAT, null), JLabel.class, null).getText().contains("does not have community chat"));
		Component avg = show(null, ItemType.AVGSCORES, null);
		// The average scores load in the background, so the page is polled for up to about 5 s
		// until the server error text appears.
		for (int i = 0; i < 100 && !text(avg).contains("Unable to get data"); i++) Thread.sleep(50);
		assertTrue(text(avg).contains("Unable to get data from server."), text(avg));
	}

	@Test
	public void leitnerBlankCellsAndTheHeaderPastTheColumnsGiveNothing() throws Exception {
		LeitnerTablePanel t = ((LeitnerPanel) show(qs, ItemType.LEITNERDATA, null)).table;
		// row 2 of Level 2, which holds q0 alone
		SwingUtilities.invokeAndWait(() -> t.changeSelection(2, 3, false, false));
		// Row 2, column 3 is blank because Level 2 holds only q0, in row 0, so there is no current
		// object and no neighbours.
		assertFalse(t.hasNext());
		assertNull(t.getNext());
		assertNull(t.getPrevious());
		assertNull(t.getCurrentObject());
		// x = 1000 lies past the last column of the 800-wide frame, so the header gives no
		// tooltip.
		assertNull(t.getTableHeader().getToolTipText(new MouseEvent(t.getTableHeader(), MouseEvent.MOUSE_MOVED, 0, 0, 1000, 5, 0, false)));
	}

	@Test
	public void urlViewerShowsTheSelectedRowAfterAReSort() throws Exception {
		UrlListPanel p = (UrlListPanel) show(bm.getUrls().getValue(), ItemType.URLS, null);
		SwingUtilities.invokeAndWait(() -> p.table.setRowSelectionInterval(0, 0));
		assertTrue(text(p).contains("http://example.org/Api"), text(p));
		// a click on the ID header sorts by id, so Docs (id 1) comes first
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is selected again after the sort, and the viewer must follow the row now shown
			// there rather than the earlier one.
			p.table.getTableHeader().dispatchEvent(new MouseEvent(p.table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			p.table.setRowSelectionInterval(0, 0);
		});
		assertTrue(text(p).contains("http://example.org/Docs"), text(p));
	}
}
