/*
 * Wraps one object of a bank's tree and takes its icon, tooltip, label and whether it can be taken
 * from the object's type. Tests and attempts get the leaf icon, and every other node gets the open
 * folder icon. Tests of type 3 show as online tests and skip the question count.
 */
package app.quiz.ui;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;

/**
 * A node of a bank's tree: the bank, a test environment, a test (criteria) or an attempt.
 */
public class TreeItem extends DefaultMutableTreeNode {
	private final BankManager bank;

	public TreeItem(Object item, BankManager bank) {
		super(item);
		this.bank = bank;
	}

	public Icon getNodeIcon() {
		return UIManager.getIcon(getUserObject() instanceof TestCriteria || getUserObject() instanceof TestAttempt ? "Tree.leafIcon" : "Tree.openIcon");
	}

	public Icon getDisabledNodeIcon() {
		return UIManager.getLookAndFeel().getDisabledIcon(null, getNodeIcon());
	}

	public String getTooltip() {
		Object item = getUserObject();
		if (item instanceof TestEnvironment) {
			TestEnvironment te = (TestEnvironment) item;
			return "Pass: " + te.getPasspercent() + "%, " + te.getSecsperq() + " seconds per question";
		} else if (item instanceof TestCriteria) {
			TestCriteria tc = (TestCriteria) item;
			// Counts the questions the criteria select from the bank, so criteria matching 20
			// questions show "20 questions".
			return tc.getType() == 3 ? "Online test" : bank.getQuestionsIds(tc, false).size() + " questions";
		} else if (item instanceof TestAttempt) {
			return ((TestAttempt) item).getStatusString();
		}
		// The bank node itself, and any other object, shows the bank's file path with its
		// extension.
		return bank.getFullFilePathWithExtension();
	}

	/**
	 * A test that selects no question of the bank cannot be taken.
	 */
	public boolean isActive() {
		Object item = getUserObject();
		// Only a test can be inactive. A type 3 test is always active, and any other test is
		// inactive when it selects no question.
		return !(item instanceof TestCriteria) || ((TestCriteria) item).getType() == 3 || !bank.getQuestionsIds((TestCriteria) item, false).isEmpty();
	}

	public String toString() {
		Object item = getUserObject();
		if (item instanceof TestEnvironment) return ((TestEnvironment) item).getName();
		if (item instanceof TestCriteria) return ((TestCriteria) item).getName();
		if (item instanceof TestAttempt) return ((TestAttempt) item).getName();
		// String.valueOf shows a null user object as "null" instead of failing.
		return String.valueOf(item);
	}
}
