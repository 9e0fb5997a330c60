/*
 * Handles papers whose options are labelled "a." to "d." and whose answer keys are number-letter
 * runs such as "12 c". Questions are parsed and keyed by number, then sorted through a TreeMap.
 * Each answer pair then sets one option's third slot to "true". The answer file's path is the
 * paper's path plus ".ans.txt".
 */
package exam.io;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExamQuestionLoaderAlt implements QuestionSource {

	/**
	 * The number has one to three digits, and the option labels must be lowercase letters followed
	 * by a dot, since no case flag is set. Groups 3 to 6 hold the options. The last option ends at
	 * the next "digits." or at the end of input.
	 */
	static Pattern questionPattern = Pattern.compile("\\s*(\\d|\\d\\d|\\d\\d\\d)\\.\\s*(.+?)a\\.(.+?)b\\.(.+?)c\\.(.+?)d\\.(.+?)(?=\\d+\\.|$)", Pattern.DOTALL);
	/**
	 * An answer entry needs whitespace or the end of the file after its letter.
	 */
	static Pattern answerPattern = Pattern.compile("(\\d+)\\s*([abcd])(?:\\s+|$)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Returns a new, empty map on each call.
	 */
	@Override
	public HashMap<String, byte[]> getResources() throws Exception {
		return new HashMap<String, byte[]>();
	}

	/**
	 * Questions with no matching answer entry keep all options "false". Answer numbers that match
	 * no question are skipped at the containsKey check.
	 */
	@Override
	public ArrayList<Question> loadQuestions(String file) throws Exception {
		TreeMap<Integer, Question> choices = new TreeMap<Integer, Question>(parseQuestions(file));	//sort questions
		ArrayList<Object[]> answerKey = parseAnswerKey( file + ".ans.txt");
		
		for (Object[] obj : answerKey) {
			String letter = (String)obj[1];
			int index = Character.toLowerCase(letter.charAt(0)) - 'a';
			System.out.println("setting answer for " + obj[0] + " = " + obj[1] + " " + index);
			if((Integer)obj[0] == 46) {
				System.out.println("88");
			}
			if(!choices.containsKey(obj[0])) continue;
			// The answer pattern only admits a to d in either case, and the letter is lowercased
			// first. So the index is always 0 to 3; for example, "C" gives 'c' - 'a' = 2, the
			// third option.
			String[] option = choices.get(obj[0]).getOptions().get(index);
			option[2] = "true";
		}
		
		return new ArrayList<Question>(choices.values());
	}
	
	public static void main(String [] args) throws Exception{
		ExamQuestionLoaderAlt loader =  new ExamQuestionLoaderAlt();
		ArrayList<Question> qs = loader.loadQuestions("C:\\temp\\LLB Papers V2\\UP CJ 2012\\P&H CJ 2013.txt");
		
		System.out.println(qs.size());
	}

	/**
	 * Reads the whole file in one go and decodes it with the platform default charset. When a
	 * question number repeats, the later match replaces the earlier question in the map.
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
			if (i==65) {
				System.out.println("doing 65");
			}
			
			Question q = new Question();
			q.setQuestionText(matcher.group(2).trim());
			ArrayList<String []> options = new ArrayList<String[]>();
			q.setOptions(options);
			
			options.add(new String [] {matcher.group(3).trim(),null,"false"});
			options.add(new String [] {matcher.group(4).trim(),null,"false"});
			options.add(new String [] {matcher.group(5).trim(),null,"false"});
			options.add(new String [] {matcher.group(6).trim(),null,"false"});
			choices.put(Integer.parseInt(matcher.group(1)), q);
			System.out.println("Putting " +  matcher.group(1) + " as " + i);
		}
		return choices;
	}
	
	/**
	 * Because "\s*" sits between number and letter, a pair may span a line break, as in "12\nc".
	 * The trailing whitespace-or-end rule rejects "12 cat". For "1 a 2 b" the pairs are [1,"a"]
	 * and [2,"b"].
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
			
			System.out.println("------- Starting ----" + i + " " + matcher.group(1) + " " + matcher.group(2) );
			answerKey.add(new Object[] {Integer.parseInt(matcher.group(1)),matcher.group(2)});
		}
		return answerKey;
	}
}
