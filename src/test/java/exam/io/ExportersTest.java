/*
 * Builds small in-memory Question lists with the question helper, runs each exporter over them,
 * reads the output back as UTF-8 text and checks marker strings or exact text. Every exporter call
 * takes the same four arguments: the questions, resource bytes by name, topic descriptions by
 * area, and an output path. Two exporters are given null for the path and read back from their own
 * fixed file names. HtmlQuestionRenderer prints to standard output, which its test captures and
 * restores.
 */
package exam.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exporters with fixed output folders write them relative to the working folder (target/). */
public class ExportersTest {

	@TempDir
	Path dir;

	/**
	 * Options come as text and flag pairs, so an odd-length list would index past the end. Each
	 * option record is text, a null explanation, the correct flag and a fourth field set to false.
	 * Toughness is fixed at 1, which the renderer shows as Easy.
	 */
	private static Question question(String id, String area, String text, String... optionsAndFlags) {
		Question q = new Question();
		q.setQuestionId(id);
		q.setKnowledgeArea(area);
		q.setToughness("1");
		q.setQuestionText(text);
		ArrayList<String[]> options = new ArrayList<String[]>();
		for (int i = 0; i < optionsAndFlags.length; i += 2) {
			options.add(new String[] {optionsAndFlags[i], null, optionsAndFlags[i + 1], "false"});
		}
		q.setOptions(options);
		return q;
	}

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), "UTF-8");
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one equals the occurrences even
		// when the text ends with part; for example, "a,b," with part "," splits into three
		// pieces, giving 2. Quoting makes part literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void csvMarksCorrectOptionsQuotesTextAndSplitsEveryTwenty() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		// Twenty-one questions in all: q1 has correct options a and c, and q2 to q21 follow.
		qs.add(question("q1", "Area", "Say \"hi\"", "a", "true", "b", "false", "c", "true"));
		for (int i = 2; i <= 21; i++) {
			qs.add(question("q" + i, "Area", "Text " + i, "a", "true", "b", "false"));
		}
		Path out = dir.resolve("out.csv");
		new CsvExporter().export(qs, new HashMap<String, byte[]>(), new HashMap<String, String>(), out.toString());
		String first = read(out);
		assertTrue(first.startsWith("Question,Question Type"));
		// A double quote inside a field is written twice.
		assertTrue(first.contains("Say \"\"hi\"\""));
		// Correct options go into one quoted field as 1-based positions, so a and c give "1,3".
		assertTrue(first.contains(",multi-select,\"a\",\"b\",\"c\",,,,\"1,3\","));
		// Twenty-one questions are split into files of twenty; the second file's name carries 21,
		// the position of its first question.
		assertEquals(20, count(first, "QuestionID:"));
		String second = read(dir.resolve("out.21.csv"));
		assertEquals(1, count(second, "QuestionID:"));
		assertTrue(second.contains("QuestionID: q21"));
	}

	@Test
	public void csvExplainsEveryOptionThatHasAnExplanation() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		qs.add(question("q1", "Area", "Pick", "a", "true", "b", "false"));
		qs.get(0).getOptions().get(0)[1] = "Right because";
		qs.get(0).getOptions().get(1)[1] = "Wrong because";
		Path out = dir.resolve("expl.csv");
		new CsvExporter().export(qs, new HashMap<String, byte[]>(), new HashMap<String, String>(), out.toString());
		// Each option's explanation becomes an Option n is RIGHT or WRONG line; the lines are
		// separated by blank CRLF lines and followed by a General Explanation header, empty here.
		assertTrue(read(out).contains(",\"Option 1 is RIGHT. :Right because\r\n\r\nOption 2 is WRONG. :Wrong because\r\n\r\nGeneral Explanation:\r\n\","));
	}

	@Test
	public void htmlGroupsByAreaAndSetsCodeSpans() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		Question b = question("qb", "B", "t", "a", "true");
		// Text between triple slashes becomes a monospace span, with its content HTML-escaped.
		b.setExplanation("Use ///x < y/// here");
		qs.add(b);
		qs.add(question("qa", "A", "t", "a", "true"));
		Path out = dir.resolve("out.html");
		new HtmlExporter().export(qs, new HashMap<String, byte[]>(), new HashMap<String, String>(), out.toString());
		String html = read(out);
		// Areas come out sorted, so A precedes B although B was added first.
		assertTrue(html.indexOf("<h1>A</h1>") < html.indexOf("<h1>B</h1>"));
		assertTrue(html.contains("Use <font face=\"monospace\">x &lt; y</font> here"));
	}

	@Test
	public void setHtmlWritesOneSetPerTopicAndAnIndex() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		// Questions 1, 2 and 4 are in Law, the only area listed in topics; question 3 is in Other.
		qs.add(question("1", "Law", "First", "x", "false", "y", "true"));
		qs.add(question("2", "Law", "Second", "x", "true", "y", "false"));
		qs.add(question("3", "Other", "Third", "x", "true"));
		qs.add(question("4", "Law", "Fourth, with no key", "x", "false", "y", "false"));
		HashMap<String, String> topics = new HashMap<String, String>();
		topics.put("Law", "Law questions");
		new SetHtmlExporter().export(qs, new HashMap<String, byte[]>(), topics, null);
		String set = read(Paths.get("c:\\works\\CivilJudgeExam\\CJQuestHtmlQuestions\\dev_CJQCore_Law_set1.html"));
		assertTrue(set.contains("Q. No. 2"));
		assertFalse(set.contains("Third"));
		// Keys are written in white: b for question 1, whose second option is right, and - for
		// question 4, which has no correct option.
		assertTrue(set.contains("<font color=\"white\">b</font>"));
		assertTrue(set.contains("<font color=\"white\">-</font>"));
		String index = read(Paths.get("c:\\works\\CivilJudgeExam\\CJQuestHtmlQuestions\\index.html"));
		assertTrue(index.contains("<a href=\"/cjexampapers/dev_CJQCore_Law_set1.html\">Law Set 1</a>"));
	}

	@Test
	public void textWritesIdTextOptionsAndExplanation() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		Question q = question("q9", "A", "Pick one", "left", "true", "right", "false");
		q.setExplanation("Because.");
		qs.add(q);
		Path out = dir.resolve("out.txt");
		new TextExporter().export(qs, new HashMap<String, byte[]>(), new HashMap<String, String>(), out.toString());
		// The exact layout: id and colon, text, Options header, one option per line, Explanation
		// header, then a dashed separator, all with CRLF.
		assertEquals("q9: \r\nPick one\r\nOptions:\r\nleft\r\nright\r\nExplanation:\r\nBecause.\r\n\r\n-----------------\r\n\r\n", read(out));
	}

	@Test
	public void toughestSkipsUnlistedQuestionsAndWrapsLongLines() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		qs.add(question("not.listed", "A", "t", "a", "true", "b", "false"));
		new ToughestQuestionsExporter().export(qs, new HashMap<String, byte[]>(), new HashMap<String, String>(), null);
		String html = read(Paths.get("c:\\works\\SCBCD\\toughest_questions_ejb50_certification.html"));
		assertTrue(html.startsWith("<h3>Toughest Questions"));
		// The only question's id is not on the exporter's list, so no question block is written.
		assertFalse(html.contains("Q. No."));
		String line = "x".repeat(100) + " tail words";
		// A 100-character run with no space cannot be split, so the break comes at the first space
		// after it and each line ends with CRLF.
		assertEquals("x".repeat(100) + "\r\ntail words\r\n", ToughestQuestionsExporter.wrapText(line));
	}

	@Test
	public void xmlWritesQuestionsUnderTheirTopicAndResourcesAsGif() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		qs.add(question("q1", "T1", "Pick", "yes", "true", "no", "false"));
		// Contains < and &&; parsing the file back returns this text unchanged from the code
		// element, so these characters are written in a form XML accepts.
		qs.get(0).setExhibit("List<String> s = a && b;");
		// Its area T2 is not in topics, so this question is left out.
		qs.add(question("q2", "T2", "Unlisted", "yes", "true"));
		HashMap<String, String> topics = new HashMap<String, String>();
		topics.put("T1", "Topic one");
		HashMap<String, byte[]> resources = new HashMap<String, byte[]>();
		// Each resource is written beside the output as name.gif with its bytes unchanged.
		resources.put("fig1", new byte[] {1, 2, 3});
		Path out = dir.resolve("out.xml");
		new XmlExporter().export(qs, resources, topics, out.toString());
		String xml = read(out);
		assertTrue(xml.contains("<description><![CDATA[Topic one]]></description>"));
		assertTrue(xml.contains("providerQuestionId=\"q1\""));
		assertFalse(xml.contains("Unlisted"));
		// Checks the exact indentation and CRLF line breaks of an option block.
		assertTrue(xml.contains("<option correct=\"true\">\r\n                  <description><![CDATA[yes]]>"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("fig1.gif")));
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.toFile());
		assertEquals("List<String> s = a && b;", doc.getElementsByTagName("code").item(0).getTextContent());
	}

	@Test
	public void htmlRendererPrintsEachQuestionWithItsCorrectOptions() throws Exception {
		ArrayList<Question> qs = new ArrayList<Question>();
		// The area's numeric prefix is dropped when the topic is printed; three options are added
		// below, each record with five fields.
		qs.add(question("bank.ocpjp.v11.7", "12-Contracts", "Pick two"));
		qs.get(0).getOptions().add(new String[] {"a < b", "the reason", "true", "false", "false"});
		qs.get(0).getOptions().add(new String[] {"c", null, "false", "true", "false"});
		qs.get(0).getOptions().add(new String[] {"<b>d</b>", null, "true", "true", "false"});
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
		// Captured so the printed HTML can be checked; the finally block restores the real stream
		// even if export throws.
		System.setOut(new java.io.PrintStream(bout, true, "UTF-8"));
		try {
			new HtmlQuestionRenderer().export(qs, null, null, null);
		} finally {
			System.setOut(old);
		}
		String html = bout.toString("UTF-8");
		assertTrue(html.contains("<span class=\"head1\">Topic:</span> Contracts"));
		assertTrue(html.contains("Toughness:</span> Easy"));
		assertTrue(html.contains("Select 2 options:"));
		// Options 1 and 3 have true in the third field, which both lists them as correct and gives
		// the prompt Select 2 options.
		assertTrue(html.contains("Correct options are: 1, 3"));
		// Plain option text is escaped, but text holding a whole tag such as <b>d</b> is printed
		// as markup.
		assertTrue(html.contains("a &lt; b"));
		assertTrue(html.contains("<li><b>d</b>"));
		// Option ids join the question's position and the option's zero-based index.
		assertTrue(html.contains("id=\"q1o0\""));
		assertTrue(html.contains("etsbankid=com.enthuware.ets.1z0-819&qid=bank.ocpjp.v11.7"));
	}
}
