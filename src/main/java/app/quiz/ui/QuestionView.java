/*
 * A modeless dialog that shows one question of a Navigator at a time and, when the navigator is a
 * TestAttempt, keeps the learner's answers, counts down the time each second and scores the
 * attempt. Every move goes through showQuestion, which first keeps the answer and note of the
 * question leaving the screen, then has refreshContent rebuild each row from the current question
 * and from whether it is finished. The inner panels read the dialog's attempt, question and item
 * fields directly, so start must set them before anything is refreshed. The static colours are
 * shared by all open views and copied into Theme when the colour picker changes them.
 */
package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import app.core.WebUtils;
import app.scoreboard.ui.DndDialog;
import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.Navigator;
import app.scoreboard.ui.SwingStyle;
import exam.session.LeitnerProvider;
import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.Choice2;
import quiz.model.DndPart;
import quiz.model.Question2;
import quiz.model.ScqPart;
import quiz.model.Section;

/**
 * The window in which the questions of an attempt (or of any Navigator) are answered and reviewed:
 * a header, the statement, the drag-and-drop answer button, the options (a QuestionPanel while the
 * attempt runs, a ChoiceReviewPane once it is finished), the explanation and the learner's note,
 * above a bar to move, mark and finish, with the time left. Finishing scores the attempt and moves
 * its questions between the Leitner boxes.
 */
public class QuestionView extends JDialog {
	/**
	 * Static, so shared by every open view; panels read backgroundColor again on each refresh, so
	 * a change shows with the next refreshContent.
	 */
	public static volatile Color backgroundColor = Theme.backgroundColor;
	public static volatile Color foregroundColor = Theme.foregroundColor;
	public static volatile Color textColor = Theme.foregroundColor;
	public static volatile Color commentColor = SwingStyle.explanationColor;
	public static volatile Color hintColor = SwingStyle.explanationColor;

	protected final BankManager bank;
	protected final LeitnerProvider leitnerProvider;
	/**
	 * A TestAttempt while an attempt is answered or reviewed; any other Navigator, such as the
	 * Leitner table, is only browsed.
	 */
	protected volatile Navigator attempt;
	protected volatile Question2 question;
	/**
	 * A new one per start; it holds the current question id and the learner's notes map.
	 */
	protected volatile StateHolder item;
	protected final JPanel contentPanel = new JPanel();
	protected final JScrollPane scrollPane = new JScrollPane(contentPanel);
	protected final HeaderPanel headerPanel = new HeaderPanel();
	protected final StatementPane statementPane = new StatementPane();
	protected final Dimension statementMinSize = new Dimension(100, 60);
	protected final AnswerButtonPanel answerPanel = new AnswerButtonPanel();
	protected final OptionsPanel optionsPanel = new OptionsPanel();
	protected final ExplanationPanel explanationPanel = new ExplanationPanel();
	protected final NoteEditor notesPanel = new NoteEditor();
	protected final NotesContainer notesContainer = new NotesContainer();
	protected final NavigationBar navigator = new NavigationBar();
	protected final StatusPanel statusPanel = new StatusPanel();
	protected GridBagConstraints optionsConstraints, explanationConstraints, notesConstraints;
	/**
	 * Scrolls to the top; refreshContent posts it with invokeLater so it runs after the new
	 * content is laid out, otherwise the old question's scroll position would stay.
	 */
	protected final Runnable pendingUpdate = new Runnable() {
		public void run() {
			scrollPane.getVerticalScrollBar().setValue(0);
		}
	};
	/**
	 * Ticks each 1000 ms and takes a second off a running attempt; the attempt is finished once
	 * the returned count is 0 or below.
	 */
	final Timer timer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Ticks do nothing for a finished attempt or for a navigator that is not an attempt.
			if (attempt instanceof TestAttempt && !((TestAttempt) attempt).isFinished()) {
				if (((TestAttempt) attempt).decrementSecondsremaining() <= 0) {
					finish();
				}
				statusPanel.refresh();
			}
		}
	});

	public QuestionView(JFrame mainFrame, BankManager bankmanager, LeitnerProvider leitnerProvider) {
		// Not modal, so start returns right after showing the dialog and callers go on at once.
		super(mainFrame, false);
		this.bank = bankmanager;
		this.leitnerProvider = leitnerProvider;
		// Called from the constructor, so an override in a subclass runs before that subclass's
		// own fields are set.
		layoutComponents();
		getContentPane().add(statusPanel, BorderLayout.NORTH);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(navigator, BorderLayout.SOUTH);
		setSize(750, 650);
		setLocationRelativeTo(mainFrame);
	}

	protected void layoutComponents() {
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.setBackground(backgroundColor);
		Component[] rows = {headerPanel, statementPane, answerPanel, optionsPanel, explanationPanel, notesContainer, Box.createVerticalGlue()};
		for (int i = 0; i < rows.length; i++) {
			// Seven rows stacked in one column; only the last, the vertical glue, gets a weight of
			// 1.0 instead of 0, so it takes the spare height and the rows above stay at the top.
			GridBagConstraints c = SwingStyle.gridBagConstraintsCopy(0, i, 1, 1, 1.0, i == rows.length - 1 ? 1.0 : 0, GridBagConstraints.HORIZONTAL);
			c.anchor = GridBagConstraints.NORTHWEST;
			contentPanel.add(rows[i], c);
		}
		// The scroll bar moves 16 pixels a unit.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Shows the navigator's current question. A test attempt starts its clock here; questions seen
	 * outside an attempt are shown finished when answers are shown by default.
	 */
	public void start(Navigator attempt, HashMap<String, String> notes) {
		this.attempt = attempt;
		item = new StateHolder();
		// The frame's own notes map, not a copy, so notes kept here are in what the frame saves.
		item.notes = notes;
		if (attempt instanceof TestAttempt) {
			TestAttempt ta = (TestAttempt) attempt;
			setTitle(ta.getEnvname() + " : " + ta.getName());
			// Only the first start of an attempt sets its start time and full time; a resumed
			// attempt keeps the seconds it had left.
			if (ta.getStarttime() == null) {
				ta.setStarttime(new Date());
				ta.setSecondsremaining(ta.getTotalsecs());
			}
			timer.start();
		} else {
			// For a navigator that is not an attempt this static flag decides review form: with
			// answers shown by default, questions open finished.
			SessionIds.finished = ViewerFrame.showAnswersByDefault;
		}
		showQuestion(attempt.getCurrentObject());
		setVisible(true);
	}

	void showQuestion(Object q) {
		// getPrevious or getNext gives null at either end; the current question then stays.
		if (q == null) return;
		// Must come before question is replaced, or the old answer would be stored under the new
		// id.
		keepAnswer();
		question = (Question2) q;
		item.qid = question.getQid();
		refreshContent();
	}

	/**
	 * Keeps the options' selection in the attempt and the note in the learner's notes.
	 */
	void keepAnswer() {
		// Nothing is on screen before the first question.
		if (question == null) return;
		// The selection is stored only while the QuestionPanel is on screen, that is for an
		// unfinished choice question; otherwise the stored response, such as one set by the
		// drag-and-drop dialog, is left alone.
		if (attempt instanceof TestAttempt && !((TestAttempt) attempt).isFinished() && optionsPanel.questionPanel.getParent() != null) {
			((TestAttempt) attempt).getUrmap().put(question.getQid(), optionsPanel.questionPanel.getSelectionStates());
		}
		String note = notesPanel.getText().trim();
		// A note that trims to nothing removes the entry, so a cleared note leaves no empty row in
		// the notes tab.
		if (note.length() > 0) {
			item.notes.put(question.getQid(), note);
		} else {
			item.notes.remove(question.getQid());
		}
	}

	/**
	 * Scores the attempt, moves its questions between the Leitner boxes and shows the result.
	 */
	void finish() {
		TestAttempt ta = (TestAttempt) attempt;
		// keepAnswer runs while the attempt is still unfinished, so the answer on screen is in
		// what evaluate scores.
		keepAnswer();
		timer.stop();
		ta.setFinishtime(new Date());
		ta.evaluate();
		// The Leitner boxes are updated only after evaluate has scored the attempt.
		leitnerProvider.getLeitnerData().update(ta);
		// The refresh shows the questions in review form now that the attempt is finished.
		refreshContent();
		JOptionPane.showMessageDialog(this, ta.getStatusString(), "Result", JOptionPane.INFORMATION_MESSAGE);
	}

	protected void resetView() {
		optionsPanel.removeAll();
		statementPane.setText("");
	}

	protected void refreshContent() {
		resetView();
		navigator.updateNavigation();
		headerPanel.refreshBackgroundColors();
		statementPane.refreshBackgroundColors();
		// An attempt's own finished state overrides the static flag.
		boolean finished = SessionIds.finished;
		if (attempt instanceof TestAttempt) {
			TestAttempt ta = (TestAttempt) attempt;
			finished = ta.isFinished();
			// A choice question with no stored order gets the order 0 to n-1, so four options give
			// 0, 1, 2, 3; it is stored so the same order is used on return and in review.
			if (question.getSpecificPart() instanceof Choice2 && ta.getOptionorder(question.getQid()) == null) {
				Integer[] order = new Integer[((Choice2) question.getSpecificPart()).getOptions().size()];
				for (int i = 0; i < order.length; i++) {
					order[i] = i;
				}
				ta.getOptionordermap().put(question.getQid(), order);
			}
			optionsPanel.showOptions(finished, ta.isShownoc(), ta.getUserresponse(question.getQid()), ta.getOptionorder(question.getQid()));
		} else {
			// Outside an attempt the correct options are shown and there is no response or order.
			optionsPanel.showOptions(finished, true, null, null);
		}
		explanationPanel.setFinished(finished);
		notesPanel.setNotes(item.getNotes(), ItemType.USERNOTES);
		notesContainer.update(notesPanel, finished);
		statusPanel.refresh();
		answerPanel.refresh();
		contentPanel.revalidate();
		contentPanel.repaint();
		javax.swing.SwingUtilities.invokeLater(pendingUpdate);
	}

	/**
	 * Called when the colour picker has changed foregroundColor.
	 */
	public void refreshForeground() {
		textColor = foregroundColor;
		// Keeps Theme in step with the picked colour.
		Theme.foregroundColor = foregroundColor;
		optionsPanel.questionPanel.applyForegrounds();
		refreshContent();
	}

	/**
	 * Called when the colour picker has changed backgroundColor.
	 */
	public void refreshBackground() {
		Theme.backgroundColor = backgroundColor;
		contentPanel.setBackground(backgroundColor);
		optionsPanel.questionPanel.applyBackgrounds();
		refreshContent();
	}

	/**
	 * Sets the colour on the component and on each of its descendants, depth first.
	 */
	static void applyBackground(Component c) {
		c.setBackground(backgroundColor);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				applyBackground(child);
			}
		}
	}

	/** Plain text is formatted for display with the bank's images; HTML is shown as it is. */
	String html(String text, boolean isHtml) {
		// Null text gives an empty string.
		return text == null ? "" : isHtml ? text : WebUtils.toDisplayHtml(bank.getBankid(), text);
	}

	/** Where the question is: its number in the navigator, its id and its sections. */
	class HeaderPanel extends JPanel {
		final JLabel label = SwingStyle.createLabel("");
		HeaderPanel() {
			super(new BorderLayout());
			add(label);
			add(new ColorPickerLabel(QuestionView.this), BorderLayout.EAST);
		}
		void refreshBackgroundColors() {
			applyBackground(this);
			// The navigator's index starts at 0, so the third question reads "Question 3 of" the
			// count.
			String text = "Question " + (attempt.getIndex(question) + 1) + " of " + attempt.getCount() + "   (" + question.getQid() + ")";
			for (Section sec : bank.getSectionsForQuestion(question)) {
				text += "   " + sec.getName();
			}
			label.setText(text);
		}
	}

	/** The problem statement, with the exhibit below it. */
	class StatementPane extends JEditorPane {
		StatementPane() {
			setContentType("text/html");
			setEditable(false);
		}
		void refreshBackgroundColors() {
			setBackground(backgroundColor);
			// The image cache lets the HTML pane show the bank's images from its local cache.
			getDocument().putProperty("imageCache", bank.getLocalImageCache().getCache());
			setText(html(question.getProblemstatement(), question.isHTML())
					+ (question.getExhibit() == null ? "" : "<br>" + html(question.getExhibit(), question.isExhibitHTML())));
		}
	}

	/** The button that opens a drag-and-drop question in its DndDialog. */
	class AnswerButtonPanel extends JPanel implements ActionListener {
		final JButton dndButton = SwingStyle.createLinkButton("Answer the Drag and Drop question");
		volatile DndDialog dialog;
		AnswerButtonPanel() {
			add(dndButton);
			dndButton.addActionListener(this);
		}
		void refresh() {
			applyBackground(this);
			// Shown only for a drag-and-drop question.
			setVisible(question.getSpecificPart() instanceof DndPart);
		}
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == dndButton) {
				// Read as finished for any navigator that is not an attempt; the saved response,
				// when there is one, goes to the dialog with a flag saying it exists.
				boolean finished = !(attempt instanceof TestAttempt) || ((TestAttempt) attempt).isFinished();
				Object mine = attempt instanceof TestAttempt ? ((TestAttempt) attempt).getUserresponse(question.getQid()) : null;
				// The dialog gets this panel as its listener, so its OK comes back into
				// actionPerformed with a source other than dndButton.
				dialog = new DndDialog(QuestionView.this, question.getQid(), this);
				dialog.setQuestion((DndPart) question.getSpecificPart(), finished, mine != null, (HashMap<String, Object>) mine);
				dialog.setLocationRelativeTo(QuestionView.this);
				dialog.setVisible(true);
			} else {
				// OK of the drag-and-drop dialog: its answers become the response.
				if (attempt instanceof TestAttempt && !((TestAttempt) attempt).isFinished()) {
					((TestAttempt) attempt).getUrmap().put(question.getQid(), dialog.getAnswers());
				}
				dialog.dispose();
				// The status is refreshed so it counts the new response.
				statusPanel.refresh();
			}
		}
	}

	/** The options: answered in a QuestionPanel, reviewed in a ChoiceReviewPane. */
	class OptionsPanel extends JPanel {
		final QuestionPanel questionPanel = new QuestionPanel();
		final ChoiceReviewPane reviewPane = new ChoiceReviewPane();
		OptionsPanel() {
			super(new BorderLayout());
		}
		void showOptions(boolean finished, boolean shownoc, Object response, Integer[] order) {
			removeAll();
			// A question without choice options leaves the panel empty.
			if (!(question.getSpecificPart() instanceof Choice2)) return;
			int n = ((Choice2) question.getSpecificPart()).getOptions().size();
			// Any response becomes an n-by-2 grid; a boolean[] fills column 0, so {true, false,
			// true} gives rows true-false, false-false, true-false; no response gives all false.
			boolean[][] grid = response instanceof boolean[][] ? (boolean[][]) response : new boolean[n][2];
			if (response instanceof boolean[]) {
				for (int i = 0; i < grid.length; i++) {
					grid[i][0] = ((boolean[]) response)[i];
				}
			}
			if (finished) {
				// The review pane is told whether the question is single-choice.
				reviewPane.renderFromGrid(question, question.getSpecificPart() instanceof ScqPart, grid, order, bank);
				add(reviewPane);
			} else {
				questionPanel.showQuestionMatrix(question, false, shownoc, grid, order, bank);
				add(questionPanel);
			}
			applyBackground(this);
		}
	}

	/** The explanation, shown once the question is finished. */
	class ExplanationPanel extends JPanel {
		final JEditorPane pane = SwingStyle.createHtmlPane();
		ExplanationPanel() {
			super(new BorderLayout());
			setBorder(BorderFactory.createTitledBorder("Explanation"));
			pane.setContentType("text/html");
			pane.setEditable(false);
			add(pane);
		}
		void setFinished(boolean finished) {
			setVisible(finished);
			if (finished) {
				pane.getDocument().putProperty("imageCache", bank.getLocalImageCache().getCache());
				// An HTML explanation goes through handleExpansion; plain text is formatted by
				// html.
				pane.setText(question.isExplHTML() ? bank.handleExpansion(question.getExplanation()) : html(question.getExplanation(), false));
				applyBackground(this);
			}
		}
	}

	/** The learner's note on the question. */
	class NoteEditor extends JTextArea {
		NoteEditor() {
			super(3, 40);
			setLineWrap(true);
			setWrapStyleWord(true);
		}
		void setNotes(String text, ItemType type) {
			// The type is not used; null shows as an empty editor.
			setText(text == null ? "" : text);
		}
	}

	/** Holds the note editor; it is shown once the question is finished. */
	class NotesContainer extends JPanel {
		NotesContainer() {
			super(new BorderLayout());
			setBorder(BorderFactory.createTitledBorder("My Notes"));
		}
		void update(NoteEditor editor, boolean finished) {
			removeAll();
			// A component has one parent, so adding the editor here moves it into this container
			// each refresh.
			add(editor);
			// Shown only once finished, so notes are written in review.
			setVisible(finished);
		}
	}

	/** Previous, Next, Mark and Finish. */
	class NavigationBar extends JPanel implements ActionListener {
		final JButton previousButton = SwingStyle.createLinkButton("Previous");
		final JButton nextButton = SwingStyle.createLinkButton("Next");
		final JCheckBox markBox = SwingStyle.createCheckBox("Mark");
		final JButton finishButton = SwingStyle.createLinkButton("Finish");
		NavigationBar() {
			for (javax.swing.AbstractButton b : new javax.swing.AbstractButton[] {previousButton, nextButton, markBox, finishButton}) {
				add(b);
				b.addActionListener(this);
			}
		}
		void updateNavigation() {
			previousButton.setEnabled(attempt.hasPrevious());
			nextButton.setEnabled(attempt.hasNext());
			boolean test = attempt instanceof TestAttempt;
			// Mark and Finish exist only for a test attempt.
			markBox.setVisible(test);
			finishButton.setVisible(test);
			if (test) {
				markBox.setSelected(((TestAttempt) attempt).isMarked(question.getQid()));
				// Finish is disabled once the attempt is finished.
				finishButton.setEnabled(!((TestAttempt) attempt).isFinished());
			}
		}
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == previousButton) {
				showQuestion(attempt.getPrevious());
			} else if (source == nextButton) {
				showQuestion(attempt.getNext());
			} else if (source == markBox) {
				((TestAttempt) attempt).setMarked(question.getQid(), markBox.isSelected());
			} else if (source == finishButton) {
				finish();
			}
		}
	}

	/** The attempt's status: answered so far and the time left, or the result. */
	class StatusPanel extends JPanel {
		final JLabel label = SwingStyle.createLabel("");
		StatusPanel() {
			add(label);
		}
		void refresh() {
			// Empty outside an attempt.
			label.setText(attempt instanceof TestAttempt ? ((TestAttempt) attempt).getStatusString() : "");
		}
	}
}
