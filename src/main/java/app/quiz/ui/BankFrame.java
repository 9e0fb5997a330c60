package app.quiz.ui;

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
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;

import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.DocumentFrame;
import app.scoreboard.ui.SwingStyle;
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
public class BankFrame extends DocumentFrame implements LeitnerProvider {
	final File learnerFile;
	volatile ArrayList<TestAttempt> attempts = new ArrayList<TestAttempt>();
	volatile LeitnerData leitnerData = new LeitnerData();
	volatile HashMap<String, String> notes = new HashMap<String, String>();
	final TreeItem root;
	final DefaultTreeModel treeModel;
	final JTree tree;

	public BankFrame(BankManager bank, File learnerFile) throws Exception {
		super(bank);
		this.learnerFile = learnerFile;
		if (learnerFile.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(learnerFile));
			try {
				attempts = (ArrayList<TestAttempt>) in.readObject();
				leitnerData = (LeitnerData) in.readObject();
				notes = (HashMap<String, String>) in.readObject();
			} finally {
				in.close();
			}
		}
		// The question map and the environment are not saved with an attempt.
		for (TestAttempt a : attempts) {
			a.allqmap = (HashMap<String, Question2>) bank.getQuestions().getValue();
			a.setTestenv(findEnvironment(a.getEnvname()));
		}
		root = new TreeItem(((BankMetaData) bank.getBankMetaData().getValue()).getBankname(), bank);
		treeModel = new DefaultTreeModel(root);
		tree = SwingStyle.createTree(treeModel);
		tree.setCellRenderer(new TreeItemRenderer());
		ToolTipManager.sharedInstance().registerComponent(tree);
		refreshTree();
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) openSelected();
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) openSelected();
			}
		});
		getContentPane().add(SwingStyle.createScrollPane(tree));
		setSize(500, 400);
	}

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
			for (TestCriteria tc : tcs.get(te.getName())) {
				TreeItem tcItem = new TreeItem(tc, document);
				teItem.add(tcItem);
				for (TestAttempt a : attempts) {
					if (a.getEnvname().equals(te.getName()) && a.getCrtname().equals(tc.getName())) {
						tcItem.add(new TreeItem(a, document));
					}
				}
			}
		}
		treeModel.reload();
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * A test starts a new attempt at it; an attempt is resumed, or reviewed when finished.
	 */
	void openSelected() {
		TreeItem selected = (TreeItem) tree.getLastSelectedPathComponent();
		if (selected == null || !selected.isActive()) return;
		Object item = selected.getUserObject();
		if (item instanceof TestCriteria) {
			TestCriteria tc = (TestCriteria) item;
			if (tc.getType() == 3) {
				JOptionPane.showMessageDialog(this, tc.getName() + " is an online test.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			TestAttempt a = new TestAttempt(tc.getName() + " " + (attempts.size() + 1), findEnvironment(tc.getEnvname()), tc,
					document.getQuestionsIds(tc, false).toArray(new String[0]));
			a.allqmap = (HashMap<String, Question2>) document.getQuestions().getValue();
			attempts.add(a);
			refreshTree();
			takeAttempt(a);
		} else if (item instanceof TestAttempt) {
			takeAttempt((TestAttempt) item);
		}
	}

	/**
	 * Shows the attempt in a question view (MacQuestionView on macOS); when the view closes, the
	 * learner's data is saved and the tree shows the attempt's new status.
	 */
	public void takeAttempt(TestAttempt a) {
		QuestionView view = String.valueOf(ViewerFrame.osName).toLowerCase().contains("mac")
				? new MacQuestionView(AppFrames.instance, document, this) : new QuestionView(AppFrames.instance, document, this);
		view.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				view.keepAnswer();
				view.timer.stop();
				view.dispose();
				refreshTree();
				try {
					saveLearnerData();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		view.start(a, notes);
	}

	public LeitnerData getLeitnerData() {
		return leitnerData;
	}

	public ProgressReport getProgressReport() {
		return new ProgressReport(attempts, document);
	}

	public void saveLearnerData() throws IOException {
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
		super.close();
	}
}
