/*
 * Drives the writer's main frame through the same helpers its menus and dialogs call, then reloads
 * the written bank files with a separate BankManager to check what was persisted. One frame and
 * its BankController are built once in start and shared by every test. Each test therefore opens
 * its own bank in the JUnit temporary folder, and closeBank closes it afterward so the next test
 * starts with no bank open. Preferences go to a separate node, which stop deletes. The system
 * properties aid and pwd are set before the frame is built; reopening a saved bank then logs in
 * author 1, as the first test checks.
 */
package app.writer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.WebUtils;
import app.scoreboard.ui.AnswerEditorPanel;
import app.scoreboard.ui.ParamsPanel;
import app.scoreboard.ui.SelectorPanel;
import app.scoreboard.ui.ShownDialogs;
import quiz.model.BankManager;
import quiz.model.DndPart;
import quiz.model.DragItem;
import quiz.model.McqPart;
import quiz.model.Question2;
import quiz.model.Question2.QuestionType;
import quiz.model.Section;
import quiz.model.StudyRef;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;
import quiz.model.ToughnessLevel;

public class MainFrameTest {
	/**
	 * Static because it is built once in start and reused by every test; a test must not dispose
	 * it.
	 */
	static MainFrame frame;
	/**
	 * The controller behind the File menu; tests call its open, save and close methods directly
	 * instead of clicking menu items.
	 */
	static BankController files;

	/**
	 * JUnit gives each test a fresh folder, so bank names such as b.ets never clash between tests.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	public static void start() {
		// Set before MainFrame is constructed, so recent-file lists and other settings written
		// during the run go to this node, which stop removes.
		AppPreferences.getInstance().prefs = Preferences.userRoot().node("question-banks-editor-test");
		WebUtils.settings = AppPreferences.getInstance();
		// Author id and password that the first test relies on when it reopens a saved bank and
		// expects author 1 to be logged in.
		System.setProperty("aid", "1");
		System.setProperty("pwd", "pw");
		frame = new MainFrame();
		files = frame.files();
	}

	@AfterAll
	public static void stop() throws Exception {
		frame.dispose();
		// Deletes the test node so settings from this run do not carry over into the next one.
		AppPreferences.getInstance().prefs.removeNode();
	}

	@AfterEach
	public void closeBank() {
		// Without this the shared frame would still hold the previous test's bank, and
		// frame.bank() would return it.
		files.closeActiveFrame();
	}

	/**
	 * A new bank with its admin, who is logged in.
	 */
	private BankManager newBank(String name) throws Exception {
		files.newBank(dir.resolve(name).toString());
		// The first author of a new bank is created as admin without anyone logged in; logging in
		// as id 1 lets later calls that need an admin succeed.
		assertTrue(frame.addAuthor("Ann", "pw"));
		assertTrue(frame.login(frame.bank(), "1", "pw"));
		return frame.bank();
	}

	private static BankManager load(String path) throws Exception {
		// Opens an existing file (false) with no load listener; the tests read its maps as soon as
		// the constructor returns, so they see what is on disk rather than the frame's in-memory
		// bank.
		return new BankManager(path, false, null, MainFrame.MAJORVERSION, MainFrame.MINORVERSION);
	}

	@Test
	public void startShowsTheMenusAndLogsInTheAuthorFromTheCommandLine() throws Exception {
		assertTrue(frame.isShowing());
		String menus = "";
		// Each title is followed by a space, hence the trailing space in the expected string.
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) menus += frame.getJMenuBar().getMenu(i).getText() + " ";
		assertEquals("File Authors Bank Tests Question Help ", menus);
		// The Help menu's page must be on the classpath next to AppPreferences.
		assertNotNull(AppPreferences.class.getResource("help.html"));

		String path = dir.resolve("a.ets").toString();
		files.newBank(path);
		assertNull(frame.bank().loggedinuser);
		assertTrue(frame.addAuthor("Ann", "pw"));
		// Refused because a second author needs a logged-in admin, and nobody is logged in yet.
		assertFalse(frame.addAuthor("Bob", "pw2"));
		// A wrong password fails, so the bank is still saved with nobody logged in.
		assertFalse(frame.login(frame.bank(), "1", "wrong"));
		files.save();
		files.closeActiveFrame();

		// Reopening with the aid and pwd properties from start logs in author 1, so the second
		// author is now accepted and comes out as a non-admin with id 2.
		files.openFile(path, null);
		assertEquals("Ann", frame.bank().loggedinuser.getName());
		assertTrue(frame.addAuthor("Bob", "pw2"));
		assertFalse(frame.bank().getAuthor(2).isAdmin());
	}

	@Test
	public void banksAreSavedAsDuplicatedBackedUpAndReopened() throws Exception {
		BankManager bm = newBank("b.ets");
		frame.addSection("Basics");
		// The fifth argument, true, is read back as isLicensed and the fourth as the chat server
		// URL on the duplicate below.
		frame.setBankDetails("bank.id", "bk", "http://localhost:1/scores", "http://localhost:1/chat", true, "a2V5", null);
		assertTrue(bm.isChanged());
		files.save();
		assertFalse(bm.isChanged());
		String as = dir.resolve("as.ets").toString(), dup = dir.resolve("dup.ets").toString(), bak = dir.resolve("bak.ets").toString();
		// Added after the save, so b.ets on disk keeps one section while the three files written
		// next carry two.
		frame.addSection("More");
		// saveAs moves the open bank to the new path and retitles the window; saveDuplicateAs and
		// backup only write copies, so the bank still points at as.ets afterward.
		files.saveAs(as);
		assertEquals(as, frame.frame().getTitle());
		files.saveDuplicateAs(dup);
		files.backup(bak);
		assertEquals(as, bm.getFullFilePathWithExtension());
		assertEquals(1, ((Map)load(dir.resolve("b.ets").toString()).getSections().getValue()).size());
		for (String p : new String[] {as, dup, bak}) {
			assertEquals(2, ((Map)load(p).getSections().getValue()).size());
		}
		assertTrue(((quiz.model.BankMetaData)load(dup).getBankMetaData().getValue()).isLicensed());
		assertEquals("http://localhost:1/chat", ((quiz.model.BankMetaData)load(dup).getBankMetaData().getValue()).getChatserverurl());
		// Recent files are kept newest first and separated by semicolons; the duplicate was
		// written after saveAs, so it comes first, and the backup is not placed ahead of them.
		assertTrue(AppPreferences.getInstance().prefs.get("recentfiles", "").startsWith(dup + ";" + as + ";"));
		files.closeActiveFrame();
		assertNull(frame.bank());
		files.openFile(dup, null);
		assertEquals(dup, frame.bank().getFullFilePathWithExtension());
	}

	@Test
	public void sectionsLevelsUrlsImagesAndStudyReferences() throws Exception {
		BankManager bm = newBank("b.ets");
		Section s = frame.addSection("Basics");
		// A section removed straight after being added leaves the section map empty.
		frame.removeSection(s);
		assertTrue(((Map)bm.getSections().getValue()).isEmpty());
		ToughnessLevel easy = frame.addToughnessLevel("Easy"), hard = frame.addToughnessLevel("Hard");
		Question2 q = frame.newQuestion(QuestionType.TF);
		frame.editQuestion(q, "Sky is blue", "", hard);
		// Removing the level with a replacement moves the question from hard to easy; removing
		// easy with a null replacement is refused and returns false.
		assertTrue(frame.removeToughnessLevel(hard, easy));
		assertEquals(easy.getId(), q.getToughness());
		assertFalse(frame.removeToughnessLevel(easy, null));

		frame.removeUrl(frame.addUrl("Docs", "https://docs.example"));
		// Two arbitrary bytes; the test only needs an existing file to add and remove as an image.
		Path img = Files.write(dir.resolve("pic.png"), new byte[] {1, 2});
		frame.removeImage(frame.addImage(img.toFile()));
		assertTrue(((Map)bm.getUrls().getValue()).isEmpty());
		assertTrue(((Map)bm.getImgs().getValue()).isEmpty());

		// A span with id a closed by a span with id close_a; the text between them, Alpha, is the
		// content of expansion point a.
		Path html = Files.write(dir.resolve("guide.html"), "<p><span id=\"a\">Alpha</span><span id=\"close_a\"/></p>".getBytes());
		StudyRef sr = frame.addStudyRef(html.toFile());
		assertEquals("html", sr.getType());
		// Point a is expanded into a new point b with cached text Beta; once a is removed,
		// expanding from it again throws.
		frame.addExpansionPoint(sr, "a", "b", "Beta");
		frame.removeExpansionPoint(sr, "a");
		assertThrows(Exception.class, () -> frame.addExpansionPoint(sr, "a", "c", "Gamma"));
		files.save();
		// The cached text for b survives the save and reload.
		assertEquals("Beta", load(bm.getFullFilePathWithExtension()).getExpansionCache(sr.getId(), "b"));
		// The details pane lists the reference's file name followed by its expansion points in
		// brackets.
		assertTrue(frame.frame().details.getText().contains("guide.html [ b ]"));
		frame.removeStudyRef(sr);
		// Removing the study reference also clears every cached expansion that belonged to it.
		assertTrue(bm.getExpansionCache().isEmpty());
	}

	@Test
	public void testEnvironmentsAndTheirCriteria() throws Exception {
		BankManager bm = newBank("b.ets");
		Question2 q1 = frame.newQuestion(QuestionType.MCQ), q2 = frame.newQuestion(QuestionType.SCQ);
		assertNotNull(frame.addTestEnvironment("Exam", 90, 65));
		// A second environment with an existing name is refused and returns null.
		assertNull(frame.addTestEnvironment("Exam", 60, 70));
		TestCriteria all = frame.addTestCriteria("Exam", "All", 1, "");
		TestCriteria picked = frame.addTestCriteria("Exam", "Picked", 2, "");
		// Each parameter is a pipe-separated record, and records are joined by semicolons; the
		// fifth field of n is the value that setOnlineParams later rewrites from 10 to 25.
		TestCriteria online = frame.addTestCriteria("Exam", "Online", 3, "n|Count|How many|int|10|true;lang|Language|Which|string|en");
		// A criteria name already used in the same environment returns null.
		assertNull(frame.addTestCriteria("Exam", "Picked", 1, ""));
		// Returns the old index of Online, 2; moving it to index 0 shifts the other two down to
		// give Online, All, Picked.
		assertEquals(2, frame.moveTestCriteria(online, 0));
		assertEquals(Arrays.asList(online, all, picked), ((Map)bm.getTestCriterias().getValue()).get("Exam"));

		SelectorPanel sp = new SelectorPanel(Arrays.asList(q1.getQid(), q2.getQid()));
		sp.selectItems(new String[] {q2.getQid()});
		// Criteria of type 2 then list exactly the selected id, q2.
		frame.setCriteriaQuestions(picked, sp.getSelectedItems());
		assertEquals(Arrays.asList(q2.getQid()), bm.getQuestionsIds(picked));

		ParamsPanel pp = new ParamsPanel(online);
		pp.commit();
		pp.getValues().put("n", 25);
		frame.setOnlineParams(online, pp.getValues());
		// Only n's value changed; every other field and the lang record come back as given.
		assertEquals("n|Count|How many|int|25|true;lang|Language|Which|string|en", online.getOnlineparams());

		frame.removeTestCriteria(all);
		assertEquals(2, ((List)((Map)bm.getTestCriterias().getValue()).get("Exam")).size());
		// Removing the environment also drops its whole criteria list, leaving the criteria map
		// empty.
		frame.removeTestEnvironment((TestEnvironment)((List)bm.getTestEnvironments().getValue()).get(0));
		assertTrue(((Map)bm.getTestCriterias().getValue()).isEmpty());
	}

	@Test
	public void questionsOfEachTypeWithAnswersSectionsAndQids() throws Exception {
		BankManager bm = newBank("b.ets");
		Section s1 = frame.addSection("One"), s2 = frame.addSection("Two");
		Question2 mcq = frame.newQuestion(QuestionType.MCQ);
		// A new question becomes the selected question in the bank's window.
		assertEquals(mcq, frame.frame().getSelectedQuestion());
		frame.editQuestion(mcq, "Pick the even numbers", "2 and 4 are even", null);
		// The blank fourth option is dropped, leaving three options; flags pair with options by
		// position, so 2 and 4 are correct.
		frame.setOptions(mcq, new String[] {"2", "3", "4", " "}, new boolean[] {true, false, true, false});
		// Sections are given as Two then One, and the reloaded bank reports Two first, so the list
		// order is kept.
		frame.setQuestionSections(mcq, new ArrayList<Section>(Arrays.asList(s2, s1)));
		assertEquals(3, ((McqPart)mcq.getSpecificPart()).getOptions().size());
		// The details pane marks correct options with [x].
		assertTrue(frame.frame().details.getText().contains("[x] 4"));

		Question2 dnd = frame.newQuestion(QuestionType.DND);
		// The two numbers passed after each item are sizes for the question, of which the first is
		// read back from the reloaded part as getWidth, 300.
		frame.addDragItem(dnd, new DragItem("M1", "Paris", "MOVABLE", 0, 0, 0, 0, true, false, false), 300, 150);
		frame.addDragItem(dnd, new DragItem("T1", "Capital of France", "TARGET", 0, 0, 0, 60, false, true, false), 300, 150);
		frame.addDragItem(dnd, new DragItem("F1", "", "TEXTFIELD", 80, 20, 0, 100, false, false, false), 300, 150);
		HashMap<String, Object> answers = new HashMap<String, Object>();
		// The key: target T1 takes movable item M1, and text field F1 expects the typed text
		// Seine.
		answers.put("T1", new String[] {"M1"});
		answers.put("F1", "Seine");
		AnswerEditorPanel ap = new AnswerEditorPanel(((DndPart)dnd.getSpecificPart()).getItems());
		ap.setAnswers(answers, false);
		frame.setDragAnswers(dnd, ap.getAnswers());

		Question2 fib = frame.newQuestion(QuestionType.FIB);
		// Refused because the id already belongs to the MCQ question.
		assertFalse(frame.changeQid(fib, mcq.getQid()));
		assertTrue(frame.changeQid(fib, "fib.1"));
		// Removing the renamed question leaves two questions in the saved file.
		frame.removeQuestion(fib);
		files.save();

		BankManager again = load(bm.getFullFilePathWithExtension());
		Question2 m = (Question2)((Map)again.getQuestions().getValue()).get(mcq.getQid());
		assertEquals("Pick the even numbers", m.getProblemstatement());
		// A null order means the responses are in stored order; true, false, true matches the
		// saved correct flags, so both the options and their flags were written.
		assertTrue(Question2.evaluate(m.getSpecificPart(), new boolean[] {true, false, true}, null));
		assertEquals("Two", again.getFirstSectionNameForQuestion(m));
		DndPart dp = (DndPart)((Question2)((Map)again.getQuestions().getValue()).get(dnd.getQid())).getSpecificPart();
		assertEquals(300, dp.getWidth());
		HashMap<String, Object> mine = new HashMap<String, Object>();
		// A single string for T1 is accepted in place of the one-element array used in the key.
		mine.put("T1", "M1");
		mine.put("F1", "Seine");
		assertTrue(Question2.evaluate(dp, mine, null));
		assertEquals(2, ((Map)again.getQuestions().getValue()).size());
	}

	@Test
	public void closeAsksToSaveAChangedBank() throws Exception {
		BankManager bm = newBank("c.ets");
		frame.addSection("Basics");
		BankFrame f = frame.frame();
		// Posted with invokeLater so the Close action runs on the event thread while this thread
		// stays free to find the Alert dialog and click it.
		SwingUtilities.invokeLater(() -> files.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Close")));
		// Cancel aborts the close, so the window is still showing below.
		ShownDialogs.click(ShownDialogs.showing("Alert"), "Cancel");
		// An empty task queued behind the Close action returns only after that action has
		// finished, so the asserts see its result.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(f.isShowing());
		SwingUtilities.invokeLater(() -> files.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Close")));
		// Yes saves the changed bank, so the file on disk now holds the added section.
		ShownDialogs.click(ShownDialogs.showing("Alert"), "Yes");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, ((Map)load(bm.getFullFilePathWithExtension()).getSections().getValue()).size());
	}
}
