/*
 * Each test builds a fresh bank of two three-option MCQs and one drag-and-drop question, opens it
 * in a BankFrame whose learner data is kept in a file beside the bank, and drives the QuestionView
 * by clicking its real Swing controls. Actions that open a modal dialog are queued with
 * invokeLater, which leaves the test thread free to find that dialog through ShownDialogs and
 * click it; other steps run with invokeAndWait through onEdt. Several tests then build a second
 * BankFrame on the same learner file to check what the first one stored. After each test every
 * QuestionView window is disposed, because openTest and the polling loops take the first showing
 * QuestionView among all windows.
 */
package app.quiz.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.PreferenceStore;
import app.core.WebUtils;
import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.ShownDialogs;
import app.scoreboard.ui.ViewEvent;
import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Choice;
import quiz.model.Choice2;
import quiz.model.DndPart;
import quiz.model.DragItem;
import quiz.model.Question2;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;

/** Tests taken in the real question view, from the bank window as the viewer opens them. */
public class QuestionViewTest {

	@TempDir
	Path dir;
	BankManager bm;
	BankFrame frame;
	TestCriteria tc;
	String[] qids;

	/** Two MCQs (options right, wrong, right) and a drag-and-drop question, ids prefixed "VS.". */
	@BeforeEach
	public void makeBank() throws Exception {
		// The settings object is static and shared with other test classes, so it is created here
		// only when no earlier test set it, with its preferences under a separate test node.
		if (WebUtils.settings == null) {
			WebUtils.settings = new PreferenceStore();
			WebUtils.settings.prefs = Preferences.userRoot().node("question-banks-test");
		}
		bm = new BankManager(dir.resolve("b.ets").toString(), true, null, 4, 31);
		bm.loggedinuser = bm.createNewAuthor("admin", "pw");
		bm.addNewAuthor(bm.loggedinuser);
		((BankMetaData) bm.getBankMetaData().getValue()).setQidPrefix("VS");
		// The "VS" qid prefix set above makes qids start with "VS.", the three characters that the
		// last-day test strips with substring(3).
		for (int i = 0; i < 2; i++) {
			Question2 q = bm.createNewQuestion(Question2.QuestionType.MCQ);
			q.setProblemstatement("Pick " + i);
			// Options come in the order right, wrong, right, so selecting options 0 and 2 answers
			// a question correctly and selecting option 1 alone answers it wrongly.
			for (boolean correct : new boolean[] {true, false, true}) {
				Choice c = new Choice();
				c.setStatement("option " + correct);
				c.setCorrect(correct);
				((Choice2) q.getSpecificPart()).getOptions().add(c);
			}
			bm.addNewQuestion(q);
		}
		Question2 dnd = bm.createNewQuestion(Question2.QuestionType.DND);
		DndPart part = (DndPart) dnd.getSpecificPart();
		part.getItems().add(new DragItem("M1", "Movable", "MOVABLE", 0, 0, 10, 10, true, false, false));
		part.getItems().add(new DragItem("T1", "Target", "TARGET", 80, 20, 10, 60, false, true, false));
		// Target T1 paired with movable M1 is the correct answer; the drag-and-drop test sends
		// exactly this pairing.
		part.getAssociations().put("T1", "M1");
		bm.addNewQuestion(dnd);
		TestEnvironment te = bm.createNewTestEnvironment("Standard Test");
		// With a pass mark of 60, one right answer out of three (33%) fails.
		te.setPasspercent(60);
		bm.addNewTestEnvironment(te);
		tc = bm.addNewTestCriteria("Standard Test", "All");
		// The tests rely on qids[0] and qids[1] being the MCQs and qids[2] being the drag-and-drop
		// question.
		qids = bm.getQuestionsIds(tc).toArray(new String[0]);
		// The learner file is the bank's name plus ".learner"; a second BankFrame built on the
		// same file reads back the attempts and Leitner data that this one stored.
		frame = new BankFrame(bm, dir.resolve("b.ets.learner").toFile());
	}

	@AfterEach
	public void closeViews() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof QuestionView) w.dispose();
			}
		});
	}

	/**
	 * Row 2 of the bank tree is the "All" test criteria. Because invokeAndWait returns only after
	 * openSelected has run, the view is expected to be showing by the time the windows are
	 * scanned.
	 */
	private QuestionView openTest() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame.tree.setSelectionRow(2);
			frame.openSelected();
		});
		for (Window w : Window.getWindows()) {
			if (w instanceof QuestionView && w.isShowing()) return (QuestionView) w;
		}
		throw new AssertionError("no question view");
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void testIsAnsweredMarkedFinishedScoredAndReviewed() throws Exception {
		QuestionView view = openTest();
		TestAttempt a = frame.attempts.get(0);
		onEdt(() -> {
			// Options 0 and 2 answer the first MCQ correctly. Option 1 alone then answers the
			// second MCQ wrongly, and that question is marked. The last next click moves to the
			// drag-and-drop question, where the answer panel takes the place of the options.
			view.optionsPanel.questionPanel.toggleButtons.get(0).doClick();
			view.optionsPanel.questionPanel.toggleButtons.get(2).doClick();
			view.navigator.nextButton.doClick();
			view.optionsPanel.questionPanel.toggleButtons.get(1).doClick();
			view.navigator.markBox.doClick();
			view.navigator.nextButton.doClick();
		});
		assertTrue(a.isMarked(qids[1]));
		assertTrue(view.answerPanel.isVisible());
		// The finish button opens a modal "Result" dialog that would block an invokeAndWait call,
		// so the click is queued and the test thread waits for the dialog.
		SwingUtilities.invokeLater(() -> view.navigator.finishButton.doClick());
		JDialog result = ShownDialogs.showing("Result");
		ShownDialogs.click(result, "OK");
		// Only the first MCQ is right and the drag question is unanswered: 1 of 3 gives 33%, below
		// the pass mark of 60, hence "Failed".
		assertEquals("Failed - 33% 1/3", a.getStatusString());
		// The right answer lifts the first question into Leitner box 1, and the wrong answer
		// counts one miss against the second.
		assertEquals(1, frame.getLeitnerData().getLeitnerBox(qids[0]));
		assertEquals(1, frame.getLeitnerData().getMissedCount(qids[1]));
		// Two steps back from the drag question reach the first MCQ, whose review pane reports the
		// correct answer; runs of whitespace are collapsed before the match.
		onEdt(() -> view.navigator.previousButton.doClick());
		onEdt(() -> view.navigator.previousButton.doClick());
		assertTrue(view.optionsPanel.reviewPane.getText().replaceAll("\\s+", " ").contains("You answered correctly"));
		assertTrue(view.explanationPanel.isVisible());
		// The reopened frame below expects the attempt's score and mark to be in the learner file
		// once this window has closed.
		onEdt(() -> view.dispatchEvent(new java.awt.event.WindowEvent(view, java.awt.event.WindowEvent.WINDOW_CLOSING)));

		BankFrame reopened = new BankFrame(bm, dir.resolve("b.ets.learner").toFile());
		TestAttempt again = reopened.attempts.get(0);
		assertEquals(33, again.getScore());
		assertTrue(again.isMarked(qids[1]));
		// In the reopened frame, row 3 of the tree reads "All 1" and the progress report holds
		// that single attempt.
		assertEquals("All 1", reopened.tree.getPathForRow(3).getLastPathComponent().toString());
		assertEquals(1, reopened.getProgressReport().getOverallReport().size());
	}

	@Test
	public void dragAndDropAnswerIsScoredAndAnUnfinishedTestResumes() throws Exception {
		QuestionView view = openTest();
		TestAttempt a = frame.attempts.get(0);
		onEdt(() -> {
			// Two next clicks move from the first MCQ to the drag-and-drop question.
			view.navigator.nextButton.doClick();
			view.navigator.nextButton.doClick();
		});
		// The drag button opens a modal dialog titled with the question's qid, so it is clicked
		// from a queued task.
		SwingUtilities.invokeLater(() -> view.answerPanel.dndButton.doClick());
		JDialog dnd = ShownDialogs.showing(qids[2]);
		HashMap<String, Object> answer = new HashMap<String, Object>();
		answer.put("T1", "M1");
		// The answer map is set on the dialog directly, without dragging. T1 receives M1, which
		// matches the stored association, so evaluate returns true.
		onEdt(() -> view.answerPanel.dialog.setAnswers(answer));
		ShownDialogs.click(dnd, "OK");
		assertEquals("M1", ((HashMap) a.getUserresponse(qids[2])).get("T1"));
		assertTrue(a.evaluate(qids[2]));
		// The test is left unfinished when the window closes; the reopened attempt is still open,
		// has time left and keeps the drag answer.
		onEdt(() -> view.dispatchEvent(new java.awt.event.WindowEvent(view, java.awt.event.WindowEvent.WINDOW_CLOSING)));

		BankFrame reopened = new BankFrame(bm, dir.resolve("b.ets.learner").toFile());
		TestAttempt again = reopened.attempts.get(0);
		assertFalse(again.isFinished());
		assertTrue(again.getSecondsremaining() > 0);
		assertTrue(again.evaluate(qids[2]));
	}

	@Test
	public void shownNumberOfCorrectOptionsLimitsTheSelectionAndStrikeOutsNeedPermission() throws Exception {
		QuestionView view = openTest();
		QuestionPanel qp = view.optionsPanel.questionPanel;
		onEdt(() -> {
			// Two options are selected, as many as the question has correct ones.
			qp.toggleButtons.get(0).doClick();
			qp.toggleButtons.get(2).doClick();
		});
		// A third selection goes past the shown number of correct options, so an "Alert" appears
		// and the selection is undone. The empty onEdt call lets queued event-thread work finish
		// before the assertion.
		SwingUtilities.invokeLater(() -> qp.toggleButtons.get(1).doClick());
		ShownDialogs.click(ShownDialogs.showing("Alert"), "OK");
		onEdt(() -> {});
		assertFalse(qp.toggleButtons.get(1).isSelected());

		// A right-button (BUTTON3) click on the second option's statement view asks for a
		// strike-out.
		MouseEvent rightClick = new MouseEvent(qp.statementViews.get(1), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON3);
		// allowStrikeouts is static and shared, so it is set explicitly both ways here and left
		// true at the end.
		ViewerFrame.allowStrikeouts = false;
		SwingUtilities.invokeLater(() -> qp.mouseClicked(rightClick));
		// Without permission an Alert appears, and cancelling it leaves the strike-out flag false;
		// that flag is the second entry of the option's selection state.
		ShownDialogs.click(ShownDialogs.showing("Alert"), "Cancel");
		onEdt(() -> {});
		assertFalse(qp.getSelectionStates()[1][1]);
		ViewerFrame.allowStrikeouts = true;
		onEdt(() -> qp.mouseClicked(rightClick));
		// With permission the same click strikes the option out without a dialog, giving the state
		// {not selected, struck}.
		assertArrayEquals(new boolean[] {false, true}, qp.getSelectionStates()[1]);
	}

	@Test
	public void studySessionAsksTheChosenFocusAndMovesTheLeitnerBoxes() throws Exception {
		// A panel built outside any dialog checks the all-objectives box: the first click clears
		// the section list's selection, and the second click checks the box again.
		SessionSetupPanel p = new SessionSetupPanel(bm);
		p.allObjectives.doClick();
		assertEquals(0, p.sectionList.getSelectedIndices().length);
		p.allObjectives.doClick();
		assertTrue(p.allObjectives.isSelected());
		// Putting the first question in Leitner box 1 keeps it out of the study session started
		// below.
		frame.getLeitnerData().getQidleitnerboxmap().put(qids[0], 1);

		// Item 0 of the first menu opens the modal "Study Session" setup dialog, so it is clicked
		// from a queued task.
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		JDialog setup = ShownDialogs.showing("Study Session");
		SessionSetupPanel shown = ShownDialogs.find(setup, SessionSetupPanel.class, null);
		// Five questions are asked for, but only the second MCQ and the drag question qualify, so
		// the attempt holds 2.
		onEdt(() -> shown.countField.setText("5"));
		ShownDialogs.click(setup, "OK");
		QuestionView view = null;
		// The view opens after the dialog closes, so the windows are polled up to 100 times at 50
		// ms each, about 5 s.
		for (int i = 0; i < 100 && view == null; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof QuestionView && w.isShowing()) view = (QuestionView) w;
			}
			Thread.sleep(50);
		}
		TestAttempt a = (TestAttempt) view.attempt;
		assertEquals(2, a.getCount());
		assertFalse(java.util.Arrays.asList(a.getQids()).contains(qids[0]));
		QuestionView v = view;
		onEdt(() -> {
			// The session may start on either question, so next is clicked only when the second
			// MCQ is not shown; option 1 then answers it wrongly.
			if (!v.question.getQid().equals(qids[1])) v.navigator.nextButton.doClick();
			v.optionsPanel.questionPanel.toggleButtons.get(1).doClick();
		});
		SwingUtilities.invokeLater(() -> v.navigator.finishButton.doClick());
		ShownDialogs.click(ShownDialogs.showing("Result"), "OK");
		// The miss leaves the second question in box 0 with one missed count, while the first
		// question stays in box 1.
		assertEquals(0, frame.getLeitnerData().getLeitnerBox(qids[1]));
		assertEquals(1, frame.getLeitnerData().getMissedCount(qids[1]));
		assertEquals(1, frame.getLeitnerData().getLeitnerBox(qids[0]));
	}

	@Test
	public void studySessionAsksForANumberAndLeavesOutLastDayQuestionsListedWithoutThePrefix() throws Exception {
		// A criteria of type 2 lists the first qid whole and the other two without their "VS."
		// prefix. The session must still leave all three out, so no question remains.
		TestCriteria lastDay = bm.addNewTestCriteria("Standard Test", "Last Day Test");
		lastDay.setType(2);
		lastDay.setQuestionIds(new String[] {qids[0], qids[1].substring(3), qids[2].substring(3)});
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		// The setup dialog shows again after each alert, so one menu click serves both rounds:
		// "ten" is refused as not a number, and "10" finds no question.
		for (String count : new String[] {"ten", "10"}) {
			JDialog setup = ShownDialogs.showing("Study Session");
			onEdt(() -> ShownDialogs.find(setup, SessionSetupPanel.class, null).countField.setText(count));
			ShownDialogs.click(setup, "OK");
			JDialog alert = ShownDialogs.showing("Alert");
			assertEquals(count.equals("ten") ? "Please enter a number of minutes or questions." : "No question matches the chosen settings.",
					ShownDialogs.find(alert, javax.swing.JOptionPane.class, null).getMessage());
			ShownDialogs.click(alert, "OK");
		}
		// Cancelling the reshown dialog ends without an attempt; the empty onEdt call flushes the
		// event queue before the check.
		ShownDialogs.click(ShownDialogs.showing("Study Session"), "Cancel");
		onEdt(() -> {});
		assertTrue(frame.attempts.isEmpty());
	}

	@Test
	public void leitnerQuestionsOpenInTheViewAndARemovedProgressItemTakesItsAttempt() throws Exception {
		// An attempt with no answers is built and evaluated directly, then added to the frame so
		// that it can be removed below.
		TestAttempt a = new TestAttempt("done", (TestEnvironment) ((java.util.List) bm.getTestEnvironments().getValue()).get(0), tc, qids);
		a.allqmap = (HashMap<String, Question2>) bm.getQuestions().getValue();
		a.evaluate();
		frame.attempts.add(a);
		onEdt(() -> frame.showReport(ItemType.LEITNERDATA));
		LeitnerPanel lp = (LeitnerPanel) frame.reports.panelsByType.get(ItemType.LEITNERDATA);
		// The cell at row 1, column 1 of the Leitner report holds a question, and opening it is
		// expected to bring up a QuestionView.
		onEdt(() -> {
			lp.table.changeSelection(1, 1, false, false);
			lp.table.openSelectedCell();
		});
		QuestionView view = null;
		// The view opens asynchronously, so the windows are polled for up to about 5 s.
		for (int i = 0; i < 100 && view == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof QuestionView && w.isShowing()) view = (QuestionView) w;
			}
		}
		assertEquals(lp.table.getCurrentObject(), view.question);
		// A question opened from the Leitner table shows in the view without a finish button.
		assertFalse(view.navigator.finishButton.isVisible());

		// The remove event names the attempt by its creation time in milliseconds, as a string,
		// and that attempt leaves the frame's list.
		frame.run(new ViewEvent(ViewEvent.ViewEventType.REMOVE_FROM_PROGRESSREPORT, ItemType.PROGRESSREPORT, null, null, null, "" + a.getCreationDate().getTime()));
		assertTrue(frame.attempts.isEmpty());
	}

	@Test
	public void reviewPaneShowsAQuestionWithMoreOptionsThanItsDefaultFlags() throws Exception {
		Question2 q = bm.createNewQuestion(Question2.QuestionType.MCQ);
		// Seventeen options are added with their flags left at the defaults, and the rendered
		// review must still reach the last one, "option 16".
		for (int i = 0; i < 17; i++) {
			Choice c = new Choice();
			c.setStatement("option " + i);
			((Choice2) q.getSpecificPart()).getOptions().add(c);
		}
		StringBuilder[] html = new StringBuilder[1];
		onEdt(() -> html[0] = new ChoiceReviewPane().renderSelection(q, false, null, null, bm));
		assertTrue(html[0].toString().contains("option 16"));
	}
}
