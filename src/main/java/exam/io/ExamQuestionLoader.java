/*
 * Builds a list of four-option questions from a plain-text paper and an answer file whose path is
 * the paper's path plus ".ans.txt". parseQuestions reads the whole paper and keys each regex match
 * by its leading number, and parseAnswerKey collects (number, letter) pairs. loadQuestions sorts
 * the questions by number through a TreeMap, then flags the matching option of each answered
 * question as correct. Each option is a three-slot string array of text, a null explanation slot
 * and a "true"/"false" flag. The question parse must come first, because the answer pass writes
 * into those arrays.
 */
package exam.io;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExamQuestionLoader implements QuestionSource {

	/**
	 * Group 1 is the question number, group 2 the stem up to "(a)", and groups 3 to 6 the four
	 * option texts. The lazy last option stops at the next "digits." or at the end of input.
	 * DOTALL lets a question span lines, and CASE_INSENSITIVE also accepts "(A)". For "3. Capital?
	 * (a) X (b) Y (c) Z (d) W 4." it yields number 3 and options X, Y, Z, W.
	 */
	static Pattern questionPattern = Pattern.compile("\\s*(\\d+)\\.\\s*(.+?)\\(a\\)(.+?)\\(b\\)(.+?)\\(c\\)(.+?)\\(d\\)(.+?)(?=\\d+\\.|$)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The class [a|b|c|d] also accepts '|', which would later give an option index past 'd'.
	 */
	static Pattern answerPattern = Pattern.compile("\\s*(\\d+)\\s*\\.\\s*\\(([a|b|c|d])\\).*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Returns a new, empty map on each call.
	 */
	@Override
	public HashMap<String, byte[]> getResources() throws Exception {
		return new HashMap<String, byte[]>();
	}

	/**
	 * Answers are applied in answer-file order. A second entry for the same number flags another
	 * option but never clears an earlier flag.
	 */
	@Override
	public ArrayList<Question> loadQuestions(String file) throws Exception {
		TreeMap<Integer, Question> choices = new TreeMap<Integer, Question>(parseQuestions(file));	//sort questions
		ArrayList<Object[]> answerKey = parseAnswerKey( file + ".ans.txt");
		
		for (Object[] obj : answerKey) {
			String letter = (String)obj[1];
			// The letter is turned into a zero-based option index, so 'a' or 'A' gives 0 and 'd'
			// gives 3.
			int index = Character.toLowerCase(letter.charAt(0)) - 'a';
			System.out.println("setting answer for " + obj[0]);
			// An answer number with no parsed question is skipped.
			if(!choices.containsKey(obj[0])) continue;
			// Each parsed question holds exactly four options, so an index outside 0 to 3 makes
			// get throw and aborts the whole load.
			String[] option = choices.get(obj[0]).getOptions().get(index);
			option[2] = "true";
		}
		
		// TreeMap values come out in ascending question-number order.
		return new ArrayList<Question>(choices.values());
	}
	
	public static void main(String [] args) throws Exception{
		ExamQuestionLoader loader =  new ExamQuestionLoader();
		ArrayList<Question> qs = loader.loadQuestions("C:\\temp\\LLB Papers V2\\UP CJ 2012\\MP CJ 2012.txt");
		
		System.out.println(qs.size());
	}

	/**
	 * The whole file is read in one go into a buffer sized by available(), then decoded with the
	 * platform default charset. When a question number repeats, the later match replaces the
	 * earlier question.
	 */
	public static HashMap<Integer, Question> parseQuestions(String file) throws Exception {
		HashMap<Integer, Question> choices = new HashMap<Integer, Question>();
		FileInputStream fin = new FileInputStream(file);
		byte [] bb = new byte[fin.available()];
		fin.read(bb);
		fin.close();
		String data = new String(bb);
		Matcher matcher = questionPattern.matcher(data);
		int i = 0; 
		while (matcher.find()) {
			i++;
			if (i==98) {
				System.out.println("doing 98");
			}
			Question q = new Question();
			q.setQuestionText(matcher.group(2).trim());
			ArrayList<String []> options = new ArrayList<String[]>();
			q.setOptions(options);
			
			// Slot 1 stays null as the explanation, and slot 2 stays "false" until the answer key
			// marks it.
			options.add(new String [] {matcher.group(3).trim(),null,"false"});
			options.add(new String [] {matcher.group(4).trim(),null,"false"});
			options.add(new String [] {matcher.group(5).trim(),null,"false"});
			options.add(new String [] {matcher.group(6).trim(),null,"false"});
			System.out.println(i + " --- " + matcher.group(1) );
			choices.put(Integer.parseInt(matcher.group(1)), q);
		}
		return choices;
	}
	
	/**
	 * Without DOTALL, the pattern's trailing ".*" stops at a line end, so each line gives at most
	 * one pair. For example, "12. (c) text" gives [12, "c"], with the letter's case kept.
	 * Duplicates are kept in file order.
	 */
	public static ArrayList<Object[]> parseAnswerKey(String file) throws Exception {
		ArrayList<Object[]> answerKey = new ArrayList<Object[]>();
		FileInputStream fin = new FileInputStream(file);
		byte [] bb = new byte[fin.available()];
		fin.read(bb);
		fin.close();
		String data = new String(bb);
		Matcher matcher = answerPattern.matcher(data);
		int i = 0; 
		while (matcher.find()) {
			i++;
			System.out.println("Ans - " + matcher.group(1) + " --- " + i + " " + matcher.group(2) );
			answerKey.add(new Object[] {Integer.parseInt(matcher.group(1)),matcher.group(2)});
		}
		return answerKey;
	}
}
