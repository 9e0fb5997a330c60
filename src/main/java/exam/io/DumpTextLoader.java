/*
 * Parses a plain-text dump of numbered questions into Question objects. loadQuestions finds each
 * block from "Question #:" through its "Answer:" line, hands the body to parseQuestion to split
 * the question text from the lettered options, then marks the options named on the answer line as
 * correct.
 */
package exam.io;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DumpTextLoader implements QuestionSource {

	ArrayList<HashMap> records = new ArrayList<HashMap>();
	HashMap<String,String> metadata = new HashMap<String,String>();
	boolean parsed = false;
	
	/**
	 * Group 1 is the number, group 2 the lazily matched body up to the next "Answer:", group 3 the
	 * answer letters up to the line break; DOTALL lets the body span lines.
	 */
	private static Pattern questionPattern = Pattern.compile("Question #:([\\s\\d]+)(.*?)Answer:(.*?)[\r\n]", Pattern.DOTALL);
	/**
	 * A to G are recognised as option labels, as in the answers; an option needs a trailing line
	 * break.
	 */
	private static Pattern optionPattern = Pattern.compile("[A-G]\\s*\\.(.*?)[\\r\\n]", Pattern.DOTALL);
	

	public static void runSample(String[] args) throws Exception {
		new DumpTextLoader().loadQuestions("C:\\works\\1z0-900\\dumps\\test.txt");
	}

	@Override
	public ArrayList<Question> loadQuestions(String file) throws Exception {
		ArrayList<Question> questions = new ArrayList<Question>();
		byte[] bytes = Files.readAllBytes(Paths.get(file));
		
		// Decoded with the platform default charset.
		String input = new String(bytes);
		
		Matcher m = questionPattern.matcher(input);
		int i = 0;
		while(m.find()) {
			i++;
			String rawQuestion = m.group(2);
			Question question = parseQuestion(rawQuestion);
			question.setQuestionId(m.group(1).trim());
			
			//mark the answer letters A..G as correct options
			for(char ansid : m.group(3).trim().toCharArray()) {
				// Other characters, such as the comma and space in "A, C", are skipped, and
				// letters beyond the parsed options are ignored.
				if(ansid >= 'A' && ansid <= 'G') {
					int index = (ansid - 'A');
					if(question.getOptions().size() > index) {
						question.getOptions().get(index)[2] = "true";
					}
				}
			}
			
			questions.add(question);
		}
		System.out.println("i = " + i);
		return(questions);
	}

	public static Question parseQuestion(String rawQuestion) {
		Question question = new Question();
		
		ArrayList<String[]> options = new ArrayList<String[]>();
		
		Matcher m = optionPattern.matcher(rawQuestion);
		// Text before the first option becomes the question text; with no option the text stays
		// unset and the list empty. Each option is stored as its text, no explanation, not
		// correct, not HTML.
		if(m.find()) {
			question.setQuestionText(rawQuestion.substring(0, m.start()));
			options.add(new String[] {m.group(1), null, "false", "false"});
		}
		
		while(m.find()) {
			options.add(new String[] {m.group(1), null, "false", "false"});
		}
		
		
		question.setOptions(options);
		
		return(question);
	}
	
	@Override
	public HashMap<String, byte[]> getResources() throws Exception {
		return(new HashMap<String, byte[]>());
	}
}
