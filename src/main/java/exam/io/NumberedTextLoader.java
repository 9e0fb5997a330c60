/*
 * Loads numbered four-option questions from a text file and marks the correct options from a
 * companion answer-key file. parseQuestionFile maps each question number to a Question,
 * parseAnswerKey reads "number-option" pairs, and loadQuestions applies the pairs and returns the
 * questions sorted by number.
 */
package exam.io;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberedTextLoader implements QuestionSource {

	/**
	 * A 1- to 3-digit number and a dot, then text up to "(1)", then four options; the fourth runs
	 * until the next digits-and-dot or the end of input. Example: "12. Q? (1) a (2) b (3) c (4) d"
	 * gives number 12 and options a to d.
	 */
	static Pattern numberedQuestionPattern = Pattern.compile("\\s*(\\d|\\d\\d|\\d\\d\\d)\\.\\s*(.+?)\\(1\\)(.+?)\\(2\\)(.+?)\\(3\\)(.+?)\\(4\\)(.+?)(?=\\d+\\.|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * "12-3" means option 3 of question 12; only one option digit is read.
	 */
	static Pattern answerKeyPattern = Pattern.compile("(\\d+)-(\\d)", Pattern.CASE_INSENSITIVE);
	
	@Override
	public HashMap<String, byte[]> getResources() throws Exception {
		return(new HashMap<String, byte[]>());
	}

	@Override
	public ArrayList<Question> loadQuestions(String questionFileName) throws Exception {
		// The TreeMap orders questions by number whatever their order in the file.
		TreeMap<Integer, Question> questionMap = new TreeMap<Integer, Question>(parseQuestionFile(questionFileName));
		
		// For "paper.txt" the key is read from "paper.txt.ans.txt".
		String answerkeyFileName = questionFileName + ".ans.txt";
		ArrayList<Integer[]> answerKey = parseAnswerKey(answerkeyFileName);
		
		for(Integer[] answer: answerKey) {
			int correctOption = answer[1].intValue();
			System.out.println("setting answer for " + answer[0] + " = " + correctOption);
			// A key for an unknown question number is skipped; an option digit outside 1..4 throws
			// IndexOutOfBoundsException.
			if(!questionMap.containsKey(answer[0])) continue;
			questionMap.get(answer[0]).getOptions().get(correctOption - 1)[2] = "true";
		}
		
		return(new ArrayList<Question>(questionMap.values()));
	}

	public static void runSample(String[] args) throws Exception {
		HashMap<Integer, Question> questions = parseQuestionFile("C:\\temp\\LLB Papers V2\\UP CJ 2012\\Raj APP 2011.txt");
		System.out.println(questions.size());
	}

	public static HashMap<Integer, Question> parseQuestionFile(String file) throws Exception {
		
		HashMap<Integer, Question> questionMap = new HashMap<Integer, Question>();
		FileInputStream in = new FileInputStream(file);
		// Sized by available(), then filled by a single read; decoded with the platform default
		// charset.
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		in.close();
		
		String input = new String(bytes);
		
		Matcher m = numberedQuestionPattern.matcher(input);
		int i = 0;
		while(m.find()) {
			i++;
			if(i == 65) {
				System.out.println("doing 65");
			}
			Question question = new Question();
			question.setQuestionText(m.group(2).trim());
			ArrayList<String[]> options = new ArrayList<String[]>();
			question.setOptions(options);
			// Options here have three entries: text, no explanation, not correct.
			options.add(new String[] {m.group(3).trim(), null, "false"});
			options.add(new String[] {m.group(4).trim(), null, "false"});
			options.add(new String[] {m.group(5).trim(), null, "false"});
			options.add(new String[] {m.group(6).trim(), null, "false"});
			
			// A repeated number replaces the earlier question.
			questionMap.put(Integer.parseInt(m.group(1)), question);
			System.out.println("Putting " + m.group(1) + " as " + i);
		}
		
		return(questionMap);
	}
	
	public static ArrayList<Integer[]> parseAnswerKey(String file) throws Exception {
		
		ArrayList<Integer[]> answerKey = new ArrayList<Integer[]>();
		FileInputStream in = new FileInputStream(file);
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		in.close();
		
		String input = new String(bytes);
		
		Matcher m = answerKeyPattern.matcher(input);
		
		int i = 0;
		while(m.find()) {
			i++;
			System.out.println("------- Starting ----" + i);
			
			
			answerKey.add(new Integer[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
		}
		
		return(answerKey);
	}
}
