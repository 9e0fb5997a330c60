/*
 * A bank's window that lists its test environments, their tests and the learner's attempts in a
 * tree beside a tabbed report area, and runs tests and study sessions from it. The learner's data
 * (the attempts list, the Leitner data and the notes map) is read in the constructor and written
 * by saveLearnerData in the same order, so the two must change together. Opening a test or
 * starting a session builds a TestAttempt, adds it to attempts and hands it to takeAttempt, whose
 * question view saves the data and rebuilds the tree when it closes. The frame also serves the
 * report tabs as their LeitnerProvider and as the TaskRunner that receives their view events.
 */
package app.quiz.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;

import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.DocumentFrame;
import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.OkCancelDialog;
import app.scoreboard.ui.SwingStyle;
import app.scoreboard.ui.TaskRunner;
import app.scoreboard.ui.ViewEvent;
import exam.session.LeitnerData;
import exam.session.LeitnerProvider;
import exam.session.ProgressReport;
import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Question2;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;

/**
 * A bank's window in the viewer: its test environments, their tests and the attempts at them in
 * a tree. The learner's data for the bank (attempts, Leitner boxes, notes) is read from its file
 * when the window opens and written when it closes.
 */
public class BankFrame extends DocumentFrame implements LeitnerProvider, TaskRunner {
	/**
	 * The one file the three learner objects are read from and written to; the caller chooses its
	 * folder and name.
	 */
	final File learnerFile;
	/**
	 * These three are replaced as a whole when a learner file is read; without a file the empty
	 * defaults stand, so a first open starts with no attempts, empty Leitner data and no notes.
	 */
	volatile ArrayList<TestAttempt> attempts = new ArrayList<TestAttempt>();
	volatile LeitnerData leitnerData = new LeitnerData();
	volatile HashMap<String, String> notes = new HashMap<String, String>();
	/**
	 * Labelled with the bank's name; refreshTree clears and refills its children.
	 */
	final TreeItem root;
	final DefaultTreeModel treeModel;
	final JTree tree;
	final ReportTabs reports;

	public BankFrame(BankManager bank, File learnerFile) throws Exception {
		super(bank);
		this.learnerFile = learnerFile;
		if (learnerFile.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(learnerFile));
			try {
				// The objects must be read in the order saveLearnerData writes them; a different
				// order makes these casts fail.
				attempts = (ArrayList<TestAttempt>) in.readObject();
				leitnerData = (LeitnerData) in.readObject();
				notes = (HashMap<String, String>) in.readObject();
			} finally {
				// The stream is closed even when a read fails; the exception still leaves the
				// constructor, so no frame is built.
				in.close();
			}
		}
		// The question map and the environment are not saved with an attempt.
		for (TestAttempt a : attempts) {
			a.allqmap = (HashMap<String, Question2>) bank.getQuestions().getValue();
			// Gives null when no environment of the bank has the attempt's environment name.
			a.setTestenv(findEnvironment(a.getEnvname()));
		}
		root = new TreeItem(((BankMetaData) bank.getBankMetaData().getValue()).getBankname(), bank);
		treeModel = new DefaultTreeModel(root);
		tree = SwingStyle.createTree(treeModel);
		tree.setCellRenderer(new TreeItemRenderer());
		// A JTree shows its renderer's tooltips only once registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);
		// The tree is filled, and all its rows expanded, before any listener is attached.
		refreshTree();
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click and Enter both go through openSelected, so both act the same.
				if (e.getClickCount() == 2) openSelected();
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) openSelected();
			}
		});
		// The frame is passed as the tabs' LeitnerProvider and set as their TaskRunner, so the
		// tabs read its learner data and send their view events to run.
		reports = new ReportTabs(bank, this);
		reports.setListener(this);
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, SwingStyle.createScrollPane(tree), reports));
		setJMenuBar(createMenus());
		setSize(800, 500);
	}

	/**
	 * Study (a study session), Reports (a tab each) and License (the licence information).
	 */
	private JMenuBar createMenus() {
		JMenuBar bar = new JMenuBar();
		JMenu study = new JMenu("Study");
		JMenuItem session = new JMenuItem("Start Study Session...");
		session.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SessionSetupPanel p = new SessionSetupPanel(document);
				TestAttempt a = null;
				// The dialog is shown again as long as studyAttempt rejects the settings by
				// returning null, so the learner can correct them; Cancel leaves the loop with a
				// null attempt and nothing is added.
				while (a == null && OkCancelDialog.showDialogWithHeader(BankFrame.this, p, "Study Session", null, null)) {
					a = studyAttempt(p);
				}
				if (a != null) {
					attempts.add(a);
					// The tree is rebuilt when the session's view closes, not here.
					takeAttempt(a);
				}
			}
		});
		study.add(session);
		bar.add(study);
		JMenu menu = new JMenu("Reports");
		// Twelve report types; INFOMATRIX gets its own menu title, each other type the title
		// ReportTabs gives its tab.
		for (final ItemType t : new ItemType[] {ItemType.PROGRESSREPORT, ItemType.MISSEDQUESTIONS, ItemType.MARKEDQUESTIONS, ItemType.LEITNERDATA,
				ItemType.BANKMETADATA, ItemType.STUDYREFS, ItemType.URLS, ItemType.USERNOTES, ItemType.GETTINGSTARTED, ItemType.INFOMATRIX,
				ItemType.CHAT, ItemType.AVGSCORES}) {
			JMenuItem item = new JMenuItem(t == ItemType.INFOMATRIX ? "Question Distribution" : ReportTabs.tabTitles.get(t));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// t is final, so each listener keeps the type of its own menu item.
					showReport(t);
				}
			});
			menu.add(item);
		}
		bar.add(menu);
		JMenu license = new JMenu("License");
		JMenuItem info = new JMenuItem("License Information");
		info.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LicenseDialog d = new LicenseDialog(AppFrames.instance, document);
				d.pack();
				d.setLocationRelativeTo(AppFrames.instance);
				d.setVisible(true);
			}
		});
		license.add(info);
		bar.add(license);
		return bar;
	}

	/**
	 * Shows a report tab with the data it reads: the bank's own wrappers, or the learner's data.
	 */
	public void showReport(ItemType t) {
		// A fresh wrapper for the tabs that read learner or question data; the metadata, study
		// references, URLs and info matrix tabs replace it with the bank's own wrapper.
		ObservableWrapper w = new ObservableWrapper();
		Object obj = null;
		// A copy of every question in the bank; the missed-questions and Leitner tabs pick from
		// this list.
		ArrayList<Question2> all = new ArrayList<Question2>(((HashMap<String, Question2>) document.getQuestions().getValue()).values());
		switch (t) {
		case PROGRESSREPORT:
			List<TestEnvironment> tes = (List<TestEnvironment>) document.getTestEnvironments().getValue();
			w.set(getProgressReport(), t);
			// The progress tab's extra object is the pass percent of the first test environment as
			// an int, or 0 when the bank has no environment.
			obj = tes.isEmpty() ? 0 : (int) tes.get(0).getPasspercent();
			break;
		case MISSEDQUESTIONS:
		case LEITNERDATA:
			w.set(all, t);
			break;
		case MARKEDQUESTIONS:
			// The live attempts list, so the marked-questions tab sees the marks of every attempt
			// so far.
			w.set(attempts, t);
			break;
		case USERNOTES:
			w.set(notes, t);
			break;
		case BANKMETADATA:
			w = document.getBankMetaData();
			break;
		case STUDYREFS:
			w = document.getStudyrefs();
			break;
		case URLS:
			w = document.getUrls();
			break;
		case INFOMATRIX:
			w = document.getInfomatrix();
			// The info matrix tab also gets the bank itself as its extra object.
			obj = document;
			break;
		default:
			// Every other type gets a wrapper that carries only its type.
			w.set(null, t);
		}
		reports.showTab(w, obj);
	}

	/**
	 * The questions a study session asks: those of the chosen Leitner focus in the chosen
	 * objectives (questions of the last-day test only when asked for), in random order; a number
	 * of them, or as many as the minutes given allow. Null, after a message, when the count is not
	 * a number or no question matches.
	 */
	TestAttempt studyAttempt(SessionSetupPanel p) {
		// The pool starts with the questions of the selected sections.
		HashSet<Question2> pool = document.getQuestionsForSections(p.sectionList.getSelectedValues());
		// The last entry of the section list stands for questions in no section; choosing it adds
		// each of those. pool is a HashSet, so a question already in it is not added twice.
		if (p.sectionList.isSelectedIndex(p.sectionCount - 1)) {
			for (Question2 q : (Collection<Question2>) ((HashMap) document.getQuestions().getValue()).values()) {
				if (document.getSectionsForQuestion(q).isEmpty()) pool.add(q);
			}
		}
		TestCriteria lastDayTest = new TestCriteria();
		lastDayTest.setType(2);
		lastDayTest.setQuestionIds(document.getLastDayTestQuestions().toArray(new String[0]));
		// The ids of the last-day test; a pool question among them is left out unless the last-day
		// box is ticked.
		List<String> lastDay = document.getQuestionsIds(lastDayTest, false);
		ArrayList<String> qids = new ArrayList<String>();
		for (Question2 q : pool) {
			Integer box = leitnerData.getLeitnerBox(q.getQid());
			Integer missed = leitnerData.getMissedCount(q.getQid());
			boolean wanted;
			// Focus index 0 takes questions with no box or box 0, 4 those missed at least once, 5
			// those missed and in box 0, 6 those marked in any attempt; any other index n takes
			// questions in box n, so 1 to 3 pick boxes 1 to 3.
			switch (p.focusCombo.getSelectedIndex()) {
			case 0: wanted = box == null || box == 0; break;
			case 4: wanted = missed != null; break;
			case 5: wanted = missed != null && box == 0; break;
			case 6: wanted = isMarked(q.getQid()); break;
			default: wanted = box != null && box == p.focusCombo.getSelectedIndex();
			}
			if (wanted && (p.lastDayBox.isSelected() || !lastDay.contains(q.getQid()))) qids.add(q.getQid());
		}
		// Shuffling before the cut makes a shortened session a random subset of the matches.
		Collections.shuffle(qids);
		int count;
		try {
			// A non-number, such as an empty field, shows the warning and returns null, which
			// keeps the setup dialog open.
			count = Integer.parseInt(p.countField.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Please enter a number of minutes or questions.", "ETS Alert", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// In questions mode the list is cut to count: with count 20 and 35 matches, ids from index
		// 20 on are cleared and 20 remain; with fewer matches all stay. A count of 0 clears them
		// all and the session is refused below.
		if (p.questionsButton.isSelected() && qids.size() > count) {
			qids.subList(count, qids.size()).clear();
		}
		if (qids.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No question matches the chosen settings.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		TestEnvironment te = new TestEnvironment();
		te.setName("Study Session");
		te.setShownoc(p.showCorrectBox.isSelected());
		// Named by the attempt count plus one, so with two attempts kept the session is "Study
		// Session 3"; it has no test criteria.
		TestAttempt a = new TestAttempt("Study Session " + (attempts.size() + 1), te, null, qids.toArray(new String[0]));
		if (p.minutesButton.isSelected()) {
			// In minutes mode count is minutes: 15 gives 900 seconds.
			a.setTotalsecs(count * 60);
		}
		a.allqmap = (HashMap<String, Question2>) document.getQuestions().getValue();
		a.setLeitner(true);
		return a;
	}

	/**
	 * True when any attempt so far has the question marked; focus 6 relies on it.
	 */
	private boolean isMarked(String qid) {
		for (TestAttempt a : attempts) {
			if (a.isMarked(qid)) return true;
		}
		return false;
	}

	/**
	 * A question opened from the Leitner tab is shown in a question view that moves through its
	 * box; removing a progress report item removes its attempt.
	 */
	public void run(final ViewEvent ve) {
		// Only an EDIT event from the Leitner tab opens a view; invokeLater runs it after the
		// current event is handled.
		if (ve.type == ViewEvent.ViewEventType.EDIT && ve.view instanceof LeitnerPanel) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					QuestionView view = newView();
					// The Leitner table is the view's navigator, so the view walks the table's
					// questions rather than an attempt.
					view.start(((LeitnerPanel) ve.view).table, notes);
				}
			});
		} else if (ve.type == ViewEvent.ViewEventType.REMOVE_FROM_PROGRESSREPORT) {
			// Iterating over a copy lets attempts be removed inside the loop without a
			// ConcurrentModificationException.
			for (TestAttempt a : new ArrayList<TestAttempt>(attempts)) {
				Date d = a.getFinishtime() == null ? a.getCreationDate() : a.getFinishtime();
				// A finished attempt is removed when its finish time, or its creation date when it
				// has none, in milliseconds as decimal text equals the payload; every such attempt
				// is removed.
				if (a.isFinished() && String.valueOf(d.getTime()).equals(ve.payload)) attempts.remove(a);
			}
			refreshTree();
			// The tree and the progress tab are both rebuilt so neither shows the removed attempt.
			showReport(ItemType.PROGRESSREPORT);
		}
	}

	/**
	 * The first environment with that exact name, or null when none has it.
	 */
	private TestEnvironment findEnvironment(String name) {
		for (TestEnvironment te : (List<TestEnvironment>) document.getTestEnvironments().getValue()) {
			if (te.getName().equals(name)) return te;
		}
		return null;
	}

	/**
	 * Rebuilds the tree: each test environment with its tests, each test with its attempts.
	 */
	public void refreshTree() {
		root.removeAllChildren();
		HashMap<String, List<TestCriteria>> tcs = (HashMap<String, List<TestCriteria>>) document.getTestCriterias().getValue();
		for (TestEnvironment te : (List<TestEnvironment>) document.getTestEnvironments().getValue()) {
			TreeItem teItem = new TreeItem(te, document);
			root.add(teItem);
			// Each environment's tests are looked up by its name in the bank's criteria map.
			for (TestCriteria tc : tcs.get(te.getName())) {
				TreeItem tcItem = new TreeItem(tc, document);
				teItem.add(tcItem);
				for (TestAttempt a : attempts) {
					// An attempt shows only under the test whose environment name and criteria
					// name both match its own.
					if (a.getEnvname().equals(te.getName()) && a.getCrtname().equals(tc.getName())) {
						tcItem.add(new TreeItem(a, document));
					}
				}
			}
		}
		// reload makes the tree redraw from the changed structure.
		treeModel.reload();
		// getRowCount grows as rows expand, so the loop also reaches the rows it uncovers and the
		// whole tree ends up expanded.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * A test starts a new attempt at it; an attempt is resumed, or reviewed when finished.
	 */
	void openSelected() {
		TreeItem selected = (TreeItem) tree.getLastSelectedPathComponent();
		// Nothing happens without a selection or on an inactive item.
		if (selected == null || !selected.isActive()) return;
		Object item = selected.getUserObject();
		if (item instanceof TestCriteria) {
			TestCriteria tc = (TestCriteria) item;
			// Tests of type 3 are not run here; the learner only gets a message.
			if (tc.getType() == 3) {
				JOptionPane.showMessageDialog(this, tc.getName() + " is an online test.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Named by the test plus the attempt count plus one: the fourth attempt of a test
			// named Mock is "Mock 4".
			TestAttempt a = new TestAttempt(tc.getName() + " " + (attempts.size() + 1), findEnvironment(tc.getEnvname()), tc,
					document.getQuestionsIds(tc, false).toArray(new String[0]));
			a.allqmap = (HashMap<String, Question2>) document.getQuestions().getValue();
			attempts.add(a);
			// The tree is rebuilt before the view opens, so the new attempt already shows under
			// its test.
			refreshTree();
			takeAttempt(a);
		} else if (item instanceof TestAttempt) {
			// A finished or unfinished attempt goes to the same view, which chooses review or
			// answering from isFinished.
			takeAttempt((TestAttempt) item);
		}
	}

	/**
	 * Shows the attempt in a question view (MacQuestionView on macOS); when the view closes, the
	 * learner's data is saved and the tree shows the attempt's new status.
	 */
	public void takeAttempt(TestAttempt a) {
		final QuestionView view = newView();
		view.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The answer and note on screen are kept first so they are in the data that is
				// saved; the timer is stopped so a closed view no longer counts down.
				view.keepAnswer();
				view.timer.stop();
				view.dispose();
				refreshTree();
				try {
					// A failed save is only printed here; close reports a failure to the learner.
					saveLearnerData();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		// The listener is added before start, since start makes the view visible.
		view.start(a, notes);
	}

	private QuestionView newView() {
		// String.valueOf turns a null name into "null", which has no "mac" in it, so a null name
		// gets a plain QuestionView.
		return String.valueOf(ViewerFrame.osName).toLowerCase().contains("mac")
				? new MacQuestionView(AppFrames.instance, document, this) : new QuestionView(AppFrames.instance, document, this);
	}

	public LeitnerData getLeitnerData() {
		return leitnerData;
	}

	public ProgressReport getProgressReport() {
		// Built anew from the current attempts on each call.
		return new ProgressReport(attempts, document);
	}

	public void saveLearnerData() throws IOException {
		// Overwrites the learner file; the write order must match the read order in the
		// constructor.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(learnerFile));
		try {
			out.writeObject(attempts);
			out.writeObject(leitnerData);
			out.writeObject(notes);
		} finally {
			out.close();
		}
	}

	public void close() {
		try {
			saveLearnerData();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Unable to save your data to " + learnerFile + " : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
		// The frame closes even when saving failed, after the error message.
		super.close();
	}
}
