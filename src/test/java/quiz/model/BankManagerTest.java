/*
 * Works BankManager directly, without the UI. Each test creates a bank file in the temporary
 * folder with an admin logged in, then changes its authors, sections, levels, URLs, images,
 * questions, environments, criteria or study references. Many tests then save and reopen the file
 * to check what was written. The last test calls the static Question2 helpers on bare McqPart and
 * DndPart objects to show how responses are matched against a key, including shown order and
 * nested arrays.
 */
package quiz.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BankManagerTest {

	@TempDir
	Path dir;

	private BankManager newBank(String name) throws Exception {
		// true creates a new file; the same version pair is passed to every open in this class.
		BankManager bm = new BankManager(dir.resolve(name).toString(), true, null, 4, 31);
		// The first author is added without anyone logged in and becomes admin; setting
		// loggedinuser first lets later admin-only calls succeed.
		bm.loggedinuser = bm.createNewAuthor("admin", "pw");
		assertTrue(bm.addNewAuthor(bm.loggedinuser));
		return bm;
	}

	private BankManager reopen(BankManager bm) throws Exception {
		// false opens the existing file with no load listener.
		return new BankManager(bm.getFullFilePathWithExtension(), false, null, 4, 31);
	}

	private static HashMap map(BankManager bm, String what) {
		if (what.equals("sections")) return (HashMap) bm.getSections().getValue();
		if (what.equals("urls")) return (HashMap) bm.getUrls().getValue();
		if (what.equals("imgs")) return (HashMap) bm.getImgs().getValue();
		if (what.equals("authors")) return (HashMap) bm.getAuthors().getValue();
		// Any other name, such as questions, returns the question map.
		return (HashMap) bm.getQuestions().getValue();
	}

	private Question2 addQuestion(BankManager bm, int toughness, Section... secs) {
		Question2 q = bm.createNewQuestion(Question2.QuestionType.MCQ);
		q.setToughness(toughness);
		bm.addNewQuestion(q);
		// Section order is kept, which getFirstSectionNameForQuestion relies on.
		bm.updateSectionsForQuestion(q, new ArrayList<Section>(Arrays.asList(secs)));
		return q;
	}

	@Test
	public void newBankIsSavedAndOpensWithAndWithoutAListener() throws Exception {
		BankManager bm = newBank("b.ets");
		bm.addNewSection(bm.createNewSection("Basics"));
		bm.save();
		assertEquals(1, map(reopen(bm), "sections").size());

		AtomicInteger done = new AtomicInteger();
		ArrayList<Integer> progress = new ArrayList<Integer>();
		CountDownLatch latch = new CountDownLatch(1);
		// With a listener the load reports progress percentages and calls done with the loaded
		// store; the test waits on the latch instead of reading right away.
		BankManager bm2 = new BankManager(bm.getFullFilePathWithExtension(), false, new LoadListener() {
			public void progressed(int percentage) {
				progress.add(percentage);
			}
			public void done(BankStore bs) {
				done.incrementAndGet();
				latch.countDown();
			}
		}, 4, 31);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		// Gives any second done call time to arrive before checking that done was called exactly
		// once.
		Thread.sleep(100);
		assertEquals(1, done.get());
		assertTrue(bm2.isLoaded());
		// The first section added to a bank gets id 1.
		assertEquals("Basics", ((Section) map(bm2, "sections").get(1)).getName());
		assertTrue(progress.contains(100));
	}

	@Test
	public void saveAsDuplicateAndBackupWriteTheGivenFiles() throws Exception {
		BankManager bm = newBank("b.ets");
		String original = bm.getFullFilePathWithExtension();
		bm.addNewSection(bm.createNewSection("S"));
		// The backup gets the unsaved section, but the bank keeps its own path and its file is
		// still unsaved, with no sections.
		bm.saveBakup(dir.resolve("backup.ets").toString());
		assertEquals(original, bm.getFullFilePathWithExtension());
		assertEquals(0, map(reopen(bm), "sections").size());
		assertEquals(1, map(new BankManager(dir.resolve("backup.ets").toString(), false, null, 4, 31), "sections").size());

		// The copy reopens with no sections, so it reflects the last file written rather than the
		// unsaved section.
		BankManager copy = bm.saveDuplicateAs(dir.resolve("copy.ets").toString());
		assertEquals(dir.resolve("copy.ets").toString(), copy.getFullFilePathWithExtension());
		assertEquals(0, map(reopen(copy), "sections").size());

		// saveAs writes the current state and moves the bank to the new path.
		bm.saveAs(dir.resolve("as.ets").toString());
		assertEquals(dir.resolve("as.ets").toString(), bm.getFullFilePathWithExtension());
		assertEquals(1, map(reopen(bm), "sections").size());
	}

	@Test
	public void bankFileStartsWithFormatAndInfoImage() throws Exception {
		BankManager bm = newBank("b.ets");
		ImageInfo ii = bm.createNewImg("info");
		ii.setData(new byte[] {1, 2, 3});
		bm.addNewImage(ii);
		((BankMetaData) bm.getBankMetaData().getValue()).setImageid(ii.getId());
		bm.save();
		BankStore bs = BankStore.load(bm.getFullFilePathWithExtension(), null);
		// The image chosen in the metadata is returned as the store's init data, alongside the
		// bank.
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) bs.getInitdata());
		assertNotNull(bs.getBank());

		Path bad = dir.resolve("bad.ets");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bad.toFile()));
		// A serialized file starting with a format string the loader does not accept is rejected,
		// and the message names that string.
		out.writeObject("9_9");
		out.close();
		Exception e = assertThrows(Exception.class, () -> BankStore.load(bad.toString(), null));
		assertTrue(e.getMessage().contains("9_9"));
		// A file that is not serialized Java objects fails with not a bank file.
		Files.write(bad, "plain text".getBytes());
		e = assertThrows(Exception.class, () -> new BankManager(bad.toString(), false, null, 4, 31));
		assertTrue(e.getMessage().contains("not a bank file"));
	}

	@Test
	public void authorsAfterTheFirstNeedALoggedInAdmin() throws Exception {
		BankManager bm = newBank("b.ets");
		assertTrue(bm.loggedinuser.isAdmin());
		Author second = bm.createNewAuthor("second", "pw");
		// The second author gets id 2 and is not an admin.
		assertEquals(2, second.getId());
		assertTrue(bm.addNewAuthor(second));
		assertFalse(second.isAdmin());
		bm.loggedinuser = second;
		// A non-admin cannot add an author or remove author 1, but removing second while second is
		// logged in succeeds.
		assertFalse(bm.addNewAuthor(bm.createNewAuthor("third", "pw")));
		assertFalse(bm.removeAuthor(bm.getAuthor(1)));
		assertTrue(bm.removeAuthor(second));
		assertEquals(1, map(bm, "authors").size());
	}

	@Test
	public void sectionsToughnessUrlsAndImagesAreAddedAndRemovedEverywhere() throws Exception {
		BankManager bm = newBank("b.ets");
		Section s1 = bm.createNewSection("One");
		bm.addNewSection(s1);
		ToughnessLevel easy = bm.createNewToughnessLevel("Easy");
		bm.addNewToughnessLevel(easy);
		ToughnessLevel hard = bm.createNewToughnessLevel("Hard");
		bm.addNewToughnessLevel(hard);
		UrlEntry ue = bm.createNewURL("docs");
		bm.addNewURL(ue);
		ImageInfo ii = bm.createNewImg("pic");
		ii.setData(new byte[0]);
		bm.addNewImage(ii);
		Question2 q = addQuestion(bm, hard.getId(), s1);
		// The question refers to the URL and image by id, so the removals below must scrub these
		// arrays.
		q.setUrls(new int[] {ue.getId()});
		q.setImgs(new int[] {ii.getId()});

		// Each removal also updates the question: its ids are dropped, its level becomes easy, and
		// its section is gone.
		bm.removeURL(ue);
		bm.removeImage(ii);
		bm.removeToughnessLevel(hard, easy);
		bm.removeSection(s1);
		assertEquals(0, q.getUrls().length);
		assertEquals(0, q.getImgs().length);
		assertEquals(easy.getId(), q.getToughness());
		assertTrue(bm.getSectionsForQuestion(q).isEmpty());
		// With a null replacement the last level is not removed, so one level remains.
		bm.removeToughnessLevel(easy, null);
		assertEquals(1, ((HashMap) bm.getToughnessLevels().getValue()).size());
		bm.save();
		// The question itself survives all the removals and the save.
		assertEquals(1, map(reopen(bm), "questions").size());
	}

	@Test
	public void testEnvironmentsAndCriteriaKeepTheirOrder() throws Exception {
		BankManager bm = newBank("b.ets");
		TestEnvironment te = bm.createNewTestEnvironment("Exam");
		bm.addNewTestEnvironment(te);
		// A duplicate environment name is rejected when creating it, returning null.
		assertNull(bm.createNewTestEnvironment("Exam"));
		bm.addNewTestCriteria("Exam", "A");
		bm.addNewTestCriteria("Exam", "B");
		bm.addNewTestCriteria("Exam", "C");
		// A duplicate criteria name, or an environment that does not exist, returns null.
		assertNull(bm.addNewTestCriteria("Exam", "B"));
		assertNull(bm.addNewTestCriteria("None", "X"));
		// Returns A's old index, 0; target 3 is one past the last of three entries, and A ends up
		// last, after B and C.
		assertEquals(0, bm.moveTestCriteria("Exam", "A", 3));
		bm.save();
		HashMap tcs = (HashMap) reopen(bm).getTestCriterias().getValue();
		List<TestCriteria> list = (List<TestCriteria>) tcs.get("Exam");
		assertEquals("B", list.get(0).getName());
		assertEquals("A", list.get(2).getName());
		bm.removeTestEnvironment(te);
		assertTrue(((List) bm.getTestEnvironments().getValue()).isEmpty());
	}

	@Test
	public void questionsGetNewIdsTypesQidChangesAndSections() throws Exception {
		BankManager bm = newBank("b.ets");
		((BankMetaData) bm.getBankMetaData().getValue()).setQidPrefix("bank");
		Section s1 = bm.createNewSection("One");
		bm.addNewSection(s1);
		Section s2 = bm.createNewSection("Two");
		bm.addNewSection(s2);
		Question2 q = addQuestion(bm, 0, s2, s1);
		assertEquals("bank.1.1", q.getQid());
		assertEquals("bank.1.2", bm.getNewQuestionId());
		assertTrue(bm.createNewQuestion(Question2.QuestionType.TF).getSpecificPart() instanceof TfPart);
		assertTrue(bm.createNewQuestion(Question2.QuestionType.DND).getSpecificPart() instanceof DndPart);
		bm.loggedinuser = null;
		// With nobody logged in, U takes the place of the author id.
		assertTrue(bm.createNewQuestion(Question2.QuestionType.MCQ).getQid().startsWith("bank.U."));
		assertEquals("Two", bm.getFirstSectionNameForQuestion(q));

		// Changing an id to itself is refused.
		assertFalse(bm.changeQid(q.getQid(), q.getQid(), true));
		assertTrue(bm.changeQid("bank.1.1", "bank.x", true));
		// After the change, lookups use x without the bank. prefix and still find the question and
		// both its sections.
		assertEquals(s2.getId(), bm.getFirstSectionIdForQuestion("x"));
		assertEquals(2, bm.getSectionsForQuestion(q).size());
		assertTrue(bm.questionExists("x"));
		// Sections are chosen by name; only q is in One.
		assertEquals(1, bm.getQuestionsForSections(new Object[] {"One"}).size());

		// Removing the question also takes it out of its sections.
		bm.removeQuestion(q, true);
		assertFalse(bm.questionExists("x"));
		assertTrue(bm.getQuestionsForSections(new Object[] {"One", "Two"}).isEmpty());
	}

	@Test
	public void infoMatrixCountsSectionsLevelsAndTotals() throws Exception {
		BankManager bm = newBank("b.ets");
		Section s1 = bm.createNewSection("One");
		bm.addNewSection(s1);
		Section s2 = bm.createNewSection("Two");
		bm.addNewSection(s2);
		addQuestion(bm, 1, s1, s2);
		addQuestion(bm, 1, s1);
		addQuestion(bm, 2);
		// m is the live map, fetched before the removal below. Keys are section id_level for each
		// section, -1_level for questions with no section, and _level for totals: two level-1
		// questions in One give 1_1 = 2, and the level-2 question with no section gives -1_2 = 1.
		HashMap m = (HashMap) bm.getInfomatrix().getValue();
		assertEquals(2, m.get("1_1"));
		assertEquals(1, m.get("2_1"));
		assertEquals(1, m.get("-1_2"));
		assertEquals(2, m.get("_1"));
		assertEquals(1, m.get("_2"));
		bm.removeSection(s1);
		// The second question lost its only section, so it moves to -1_1, and section 1 has no
		// entries left.
		assertEquals(1, m.get("-1_1"));
		assertNull(m.get("1_1"));
	}

	@Test
	public void criteriaSelectListedIdsWithOrWithoutPrefix() throws Exception {
		BankManager bm = newBank("b.ets");
		((BankMetaData) bm.getBankMetaData().getValue()).setQidPrefix("bank");
		TestEnvironment te = bm.createNewTestEnvironment("Exam");
		bm.addNewTestEnvironment(te);
		Question2 q1 = addQuestion(bm, 0);
		Question2 q2 = addQuestion(bm, 0);
		TestCriteria all = bm.addNewTestCriteria("Exam", "All");
		// The default criteria selects every question, in the order they were added.
		assertEquals(Arrays.asList(q1.getQid(), q2.getQid()), bm.getQuestionsIds(all, false));

		TestCriteria listed = bm.addNewTestCriteria("Exam", "Listed");
		listed.setType(2);
		// Listed ids may omit the prefix and come back in list order.
		listed.setQuestionIds(new String[] {"1.2", "bank.1.1", "1.9"});
		// With false, ids that are not in the bank, such as 1.9, are dropped; by default they are
		// kept.
		assertEquals(Arrays.asList(q2.getQid(), q1.getQid()), bm.getQuestionsIds(listed, false));
		assertEquals(Arrays.asList(q2.getQid(), q1.getQid(), "1.9"), bm.getQuestionsIds(listed));
		assertEquals(q2, ((List) bm.getQuestions(listed).getValue()).get(0));
		assertEquals(Arrays.asList("Question id 1.9 is not in the bank"), bm.validate(listed));
		listed.setQuestionIds(new String[] {"1.1", "bank.1.1"});
		// 1.1 and bank.1.1 name the same question, so it counts as listed twice.
		assertEquals(Arrays.asList("Question id bank.1.1 is listed more than once"), bm.validate(listed));
		listed.setQuestionIds(new String[0]);
		assertEquals(Arrays.asList("No questions are selected"), bm.validate(listed));

		TestCriteria online = bm.addNewTestCriteria("Exam", "Online");
		online.setType(3);
		// Online criteria list no ids: null by default, and an empty list when the flag is true;
		// validation reports nothing.
		assertNull(bm.getQuestionsIds(online));
		assertTrue(bm.getQuestionsIds(online, true).isEmpty());
		assertTrue(bm.validate(online).isEmpty());
	}

	@Test
	public void studyRefExpansionPointsAreAddedRemovedAndExpanded() throws Exception {
		BankManager bm = newBank("b.ets");
		StudyRef sr = bm.createNewStudyReference("Guide");
		sr.setType("html");
		// The literal $1 in the span text must come through expansion unchanged.
		sr.setData("<p><span id=\"a\">Alpha $1</span><span id=\"close_a\"/></p>".getBytes());
		bm.addNewStudyReference(sr);
		// Finding a reference by name ignores case.
		assertEquals(sr, bm.getStudyReference("guide"));
		String expl = "See <a href=\"sref:" + sr.getId() + "_a\">a</a> and <a href=\"sref:" + sr.getId() + "_b\">b</a>";
		// Links are sref:id_point; each link with no matching point is returned followed by a
		// comma, and the result is null once all links resolve.
		assertEquals(sr.getId() + "_b,", bm.validateExpansions(expl));

		bm.addExpansionPoint(sr.getId(), "a", "b", "Beta");
		assertNull(bm.validateExpansions(expl));
		// Each link is replaced by its text: point a from the span, b from the cache, and $1 stays
		// as written.
		assertEquals("See Alpha $1 and Beta", bm.handleExpansion(expl));
		bm.removeExpansionPoint(sr.getId(), "a");
		assertNull(bm.getExpansionCache(sr.getId(), "a"));
		// Removing a point that no longer exists throws.
		assertThrows(Exception.class, () -> bm.removeExpansionPoint(sr.getId(), "a"));

		bm.save();
		BankManager again = reopen(bm);
		assertEquals("Beta", again.getExpansionCache(sr.getId(), "b"));
		sr.setType("pdf");
		// Expansion points can only be added to html references, so a pdf reference throws.
		assertThrows(Exception.class, () -> bm.addExpansionPoint(sr.getId(), "b", "c", "x"));
		bm.removeStudyReference(sr);
		// Removing the reference clears all of its cached expansions.
		assertTrue(bm.getExpansionCache().isEmpty());
	}

	@Test
	public void responsesAreReadInDisplayedOrder() {
		McqPart mcq = new McqPart();
		for (boolean correct : new boolean[] {true, false, true}) {
			Choice c = new Choice();
			c.setCorrect(correct);
			mcq.getOptions().add(c);
		}
		// order[i] is the stored option shown at position i. Reversed, the symmetric response
		// true, false, true still matches.
		Integer[] order = {2, 1, 0};
		assertTrue(Question2.evaluate(mcq, new boolean[] {true, false, true}, order));
		assertTrue(Question2.evaluate(mcq, new boolean[][] {{true, false}, {false, true}, {true, false}}, null));
		// Reversed, stored option 0 takes the last response, false, so a correct option is left
		// unticked.
		assertFalse(Question2.evaluate(mcq, new boolean[] {true, false, false}, order));
		// A response shorter than the options list is wrong.
		assertFalse(Question2.evaluate(mcq, new boolean[] {true, false}, null));
		// A nested response whose pairs all start with false counts as not answered.
		assertEquals(Question2.AnswerStatus.NOT_ANSWERED, Question2.getAnswerStatus(mcq, new boolean[][] {{false, true}}, null));
		assertEquals(Question2.AnswerStatus.INCORRECT, Question2.getAnswerStatus(mcq, new boolean[] {false, true, false}, null));

		DndPart dnd = new DndPart();
		// A target lists the items it accepts, and a field holds the expected typed text.
		dnd.getAssociations().put("T1", new String[] {"M1", "M2"});
		dnd.getAssociations().put("Field", "typed");
		HashMap<String, Object> answers = new HashMap<String, Object>();
		assertFalse(Question2.isAnswered(dnd, answers));
		// One accepted item is enough for T1, and the typed answer, sent in an array with spaces
		// around it, still matches.
		answers.put("T1", "M2");
		answers.put("Field", new String[] {" typed "});
		assertEquals(Question2.AnswerStatus.CORRECT, Question2.getAnswerStatus(dnd, answers, null));
		// Leaving the field unanswered makes the whole question wrong.
		answers.remove("Field");
		assertFalse(Question2.evaluate(dnd, answers, null));
	}
}
