/*
 * Runs TestAttempt over a fresh three-question bank built before each test. Responses go into
 * urmap, keyed by question id; evaluate scores them against the bank's questions, which attempt
 * wires in through allqmap. Evaluated attempts then feed section reports, ProgressReport and
 * LeitnerData. Every question's options are right then wrong, so ticking the first option is the
 * correct answer.
 */
package exam.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quiz.model.BankManager;
import quiz.model.Choice;
import quiz.model.McqPart;
import quiz.model.Question2;
import quiz.model.Section;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;

public class TestAttemptTest {

	@TempDir
	Path dir;

	BankManager bm;
	TestEnvironment te;
	TestCriteria tc;
	String[] qids;

	/** Three questions whose options are {right, wrong}; the first two are in section "Alpha". */
	@BeforeEach
	public void makeBank() throws Exception {
		// true creates a new bank file; the first author becomes admin and is logged in, so the
		// adds below are allowed.
		bm = new BankManager(dir.resolve("b.ets").toString(), true, null, 4, 31);
		bm.loggedinuser = bm.createNewAuthor("admin", "pw");
		bm.addNewAuthor(bm.loggedinuser);
		Section alpha = bm.createNewSection("Alpha");
		bm.addNewSection(alpha);
		for (int i = 0; i < 3; i++) {
			Question2 q = bm.createNewQuestion(Question2.QuestionType.MCQ);
			for (boolean correct : new boolean[] {true, false}) {
				Choice c = new Choice();
				c.setCorrect(correct);
				((McqPart) q.getSpecificPart()).getOptions().add(c);
			}
			bm.addNewQuestion(q);
			// The third question gets no section and is reported under Miscellaneous.
			bm.updateSectionsForQuestion(q, i < 2 ? new ArrayList<Section>(Arrays.asList(alpha)) : null);
		}
		te = bm.createNewTestEnvironment("Standard Test");
		// With 30 seconds per question, three questions allow 90 seconds in total, and at least
		// 60% is needed to pass.
		te.setPasspercent(60);
		te.setSecsperq(30);
		bm.addNewTestEnvironment(te);
		tc = bm.addNewTestCriteria("Standard Test", "All");
		// The All criteria yields every question id, in the order the three were added.
		qids = bm.getQuestionsIds(tc).toArray(new String[0]);
	}

	private TestAttempt attempt(String name) {
		TestAttempt a = new TestAttempt(name, te, tc, qids);
		// evaluate finds each question's options through this map; an id missing from it counts as
		// wrong, as a later test shows.
		a.allqmap = (HashMap<String, Question2>) bm.getQuestions().getValue();
		return a;
	}

	@Test
	public void attemptIsAnsweredNavigatedMarkedAndScored() {
		TestAttempt a = attempt("first");
		assertEquals(90, a.getTotalsecs());
		assertEquals("Not yet started", a.getStatusString());
		// The shown order {1, 0} puts stored option 1 first, so ticking the second shown option
		// selects stored option 0, the right one, and question 0 counts as correct.
		a.getOptionordermap().put(qids[0], new Integer[] {1, 0});
		a.getUrmap().put(qids[0], new boolean[] {false, true});
		// In a two-dimensional response the first element of each pair is the tick, giving false
		// then true for question 1, which is wrong.
		a.getUrmap().put(qids[1], new boolean[][] {{false, true}, {true, false}});
		a.setMarked(qids[2], true);
		assertTrue(a.isMarked(qids[2]));
		assertFalse(a.isMarked(qids[0]));

		// Navigation starts at index 0: getNext returns 1, then 2, then null past the end, and
		// getPrevious goes back to 1.
		assertEquals(a.get(1), a.getNext());
		assertTrue(a.hasNext());
		assertEquals(a.get(2), a.getNext());
		assertNull(a.getNext());
		assertEquals(1, a.getIndex(a.getPrevious()));

		// Time taken is 90 total minus 50 remaining, which is 40.
		a.setSecondsremaining(50);
		// Only wrongly answered ids are returned; question 2 was not answered, so it is not
		// listed.
		assertEquals(Arrays.asList(qids[1]), a.evaluate());
		assertEquals(40, a.getSecondstaken());
		assertEquals(2, a.getNoattempted());
		// One right out of three gives 33 after integer division, below 60, hence Failed.
		assertEquals(33, a.getScore());
		assertFalse(a.isPassed());
		assertEquals("Failed - 33% 1/3", a.getStatusString());
		assertEquals(Question2.AnswerStatus.NOT_ANSWERED, a.getAnswerStatus(qids[2]));

		a.getUrmap().put(qids[1], new boolean[] {true, false});
		a.getUrmap().put(qids[2], new boolean[] {true, false});
		// All three right returns an empty list and passes.
		assertTrue(a.evaluate().isEmpty());
		assertTrue(a.isPassed());
		// Ticking both options is wrong, so two wrong answers leave 1 of 3 and the attempt fails
		// again.
		a.getUrmap().put(qids[2], new boolean[] {true, true});
		a.getUrmap().put(qids[1], new boolean[] {false, true});
		a.evaluate();
		assertFalse(a.isPassed());
	}

	@Test
	public void sectionReportsCountRightAndWrongPerSection() {
		TestAttempt a = attempt("first");
		a.getUrmap().put(qids[0], new boolean[] {true, false});
		a.getUrmap().put(qids[2], new boolean[] {true, false});
		a.evaluate();
		// Alpha holds question 0, right, and question 1, unanswered, giving 50; Miscellaneous
		// holds question 2, right, giving 100.
		assertEquals("{Alpha=50, Miscellaneous=100}", a.getSectionwiseReportsOld(bm).toString());
		Map<String, Integer[]> counts = a.getSectionwiseReportsNew(bm);
		// One right and one wrong, with the unanswered question counted as wrong.
		assertArrayEquals(new Integer[] {1, 1}, counts.get("Alpha"));
		assertArrayEquals(new int[] {1, 1}, a.getSectionwiseReportsForWebversion(bm).get(0));
	}

	@Test
	public void aQuestionMissingFromTheBankCountsAsWrong() {
		TestAttempt a = attempt("gone");
		// The second id has no question in the bank.
		a.setQids(new String[] {qids[0], "not.in.bank"});
		a.getUrmap().put(qids[0], new boolean[] {true, false});
		a.getUrmap().put("not.in.bank", new boolean[] {true});
		// The unknown id is not returned as wrong, yet it is scored wrong: 1 of 2 gives 50.
		assertTrue(a.evaluate().isEmpty());
		assertEquals(2, a.getNoattempted());
		assertEquals(50, a.getScore());
		assertFalse(a.isAnsweredRight("not.in.bank"));
	}

	@Test
	public void progressReportAndLeitnerBoxesFollowTheAttempts() {
		TestAttempt a = attempt("first");
		a.getUrmap().put(qids[0], new boolean[] {true, false});
		a.getUrmap().put(qids[1], new boolean[] {false, true});
		a.evaluate();
		TestAttempt open = attempt("open");
		// The open attempt was never evaluated and is left out of the overall report.
		ProgressReport r = new ProgressReport(Arrays.asList(a, open), bm);
		assertEquals(1, r.getOverallReport().size());
		Object[] row = r.getOverallReport().get(0);
		// Fields 1 to 4 of a row are the score, environment, criteria and attempt name.
		assertEquals(Arrays.asList(33, "Standard Test", "All", "first"), Arrays.asList(row).subList(1, 5));
		assertEquals(50, r.getSectionReport().get("Alpha"));
		// Question 2, the only Miscellaneous question, was unanswered, so it counts as 0 right and
		// 1 wrong.
		assertArrayEquals(new Integer[] {0, 1}, r.getSectionCountReport().get("Miscellaneous"));

		LeitnerData ld = new LeitnerData();
		// Each update with question 0 right raises its box by one; question 1, wrong both times,
		// stays in box 0 with two misses.
		ld.update(a);
		ld.update(a);
		assertEquals(2, ld.getLeitnerBox(qids[0]));
		assertEquals(0, ld.getLeitnerBox(qids[1]));
		assertEquals(2, ld.getMissedCount(qids[1]));
		// An unanswered question gets no box.
		assertNull(ld.getLeitnerBox(qids[2]));
		// Five updates in all leave question 0 in box 3, not 5.
		for (int i = 0; i < 3; i++) ld.update(a);
		assertEquals(3, ld.getLeitnerBox(qids[0]));
	}
}
