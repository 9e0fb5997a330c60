/*
 * Writes small question papers, and where needed their answer keys, into a temporary folder, runs
 * each text loader, and checks how questions are split and which options are marked correct. The
 * exam, alternative and numbered loaders read the key from a file named after the paper plus
 * .ans.txt; the dump loader reads an Answer line inside the paper itself.
 */
package exam.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LoadersTest {

	@TempDir
	Path dir;

	private String write(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.write(p, text.getBytes("UTF-8"));
		return p.toString();
	}

	/** Correct flags of the options in order, e.g. "0100". */
	private static String flags(Question q) {
		String s = "";
		for (String[] o : q.getOptions()) {
			s += "true".equals(o[2]) ? "1" : "0";
		}
		return s;
	}

	@Test
	public void examLoaderSortsByNumberTakesUpperCaseKeysAndSkipsKeysWithoutAQuestion() throws Exception {
		// Questions are written out of order; the loader returns them sorted by number.
		String f = write("paper.txt", "2. Second? (a) w (b) x (c) y (d) z\n1. First? (a) one (b) two (c) three (d) four\n");
		// Key 2 uses an upper-case D, and key 3 has no matching question, so it is ignored.
		write("paper.txt.ans.txt", "1. (b)\n2. (D)\n3. (a)\n");
		ArrayList<Question> qs = new ExamQuestionLoader().loadQuestions(f);
		assertEquals(2, qs.size());
		assertEquals("First?", qs.get(0).getQuestionText());
		assertEquals("two", qs.get(0).getOptions().get(1)[0]);
		assertEquals("0100", flags(qs.get(0)));
		assertEquals("0001", flags(qs.get(1)));
	}

	@Test
	public void examLoaderNeedsItsAnswerKey() throws Exception {
		String f = write("nokey.txt", "1. First? (a) one (b) two (c) three (d) four\n");
		// Without the .ans.txt key file the loader throws instead of returning unkeyed questions.
		assertThrows(FileNotFoundException.class, () -> new ExamQuestionLoader().loadQuestions(f));
	}

	@Test
	public void altLoaderReadsLetterOptionsAndKeys() throws Exception {
		String f = write("alt.txt", "1. Capital of France? a. Paris b. Rome c. Oslo d. Bern\n2. Two plus two? a. three b. five c. four d. one\n");
		// Key lines are a number and a letter; the upper-case C is accepted like a lower-case one.
		write("alt.txt.ans.txt", "1 a\n2 C");
		ArrayList<Question> qs = new ExamQuestionLoaderAlt().loadQuestions(f);
		assertEquals("Capital of France?", qs.get(0).getQuestionText());
		assertEquals("Paris", qs.get(0).getOptions().get(0)[0]);
		assertEquals("1000", flags(qs.get(0)));
		assertEquals("0010", flags(qs.get(1)));
	}

	@Test
	public void numberedLoaderMarksTheKeyedOption() throws Exception {
		String f = write("num.txt", "1. Largest? (1) 2 (2) 9 (3) 5 (4) 1\n");
		// The key 1-2 marks option (2) of question 1.
		write("num.txt.ans.txt", "1-2\n");
		ArrayList<Question> qs = new NumberedTextLoader().loadQuestions(f);
		assertEquals("Largest?", qs.get(0).getQuestionText());
		assertEquals("9", qs.get(0).getOptions().get(1)[0]);
		assertEquals("0100", flags(qs.get(0)));
	}

	@Test
	public void dumpLoaderKeepsIdsAndMarksAnswers() throws Exception {
		// The id comes from the Question # line, and Answer: ACE marks options 1, 3 and 5, giving
		// 10101.
		String f = write("dump.txt", "Question #: 7\nWhich are colours?\nA. red\nB. table\nC. blue\nD. chair\nE. green\nAnswer: ACE\n");
		ArrayList<Question> qs = new DumpTextLoader().loadQuestions(f);
		assertEquals(1, qs.size());
		assertEquals("7", qs.get(0).getQuestionId());
		assertEquals("Which are colours?", qs.get(0).getQuestionText().trim());
		assertEquals("10101", flags(qs.get(0)));
	}
}
