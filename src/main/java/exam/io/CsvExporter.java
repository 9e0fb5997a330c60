/*
 * Writes questions to UTF-8 CSV files under an 11-column header: question, type, six option
 * columns, correct option numbers, explanation and knowledge area. Text fields pass through
 * cleanForCsv, which turns HTML into plain text or drops "///" markers, and doubles quotes so
 * values can sit inside quoted fields. After every 20th question the current file is closed and a
 * new numbered one with its own header is started.
 */
package exam.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class CsvExporter implements Exporter {

	public static String tagPattern = "<[^>]*>";
	public static String delimiterPattern = "\\/\\/\\/";
	public static String quotePattern = "\"";
	
	/**
	 * Must run before tags are stripped, or these tags would vanish without leaving a break. Only
	 * these exact forms are converted; any other tag, such as "<br/>", is later removed with no
	 * break.
	 */
	private static String toLineBreaks(String source) {
		return(source.replace("<br>", "\r\n").replace("<p>", "\r\n\r\n").replace("<pre>", "\r\n\r\n").replace("</pre>", "\r\n\r\n"));
	}
	
	/**
	 * "&amp;" is replaced after "&lt;"/"&gt;", so "&amp;lt;" becomes "&lt;" rather than "<".
	 */
	private static String unescapeHtml(String source) {
		return(source.replace("&quot;", "\"").replace("&#47;", "/").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&nbsp;", " "));
	}
	
	
	/**
	 * Returns "" for null. For HTML, breaks are converted, tags stripped, then entities decoded;
	 * decoding after stripping keeps escaped markup such as "&lt;b&gt;" as literal text. Quotes
	 * are doubled last so decoded quotes are doubled too. Example: '<p>a &lt;b&gt; "x"' becomes
	 * two line breaks followed by 'a <b> ""x""'.
	 */
	public static String cleanForCsv(String source, boolean isHtml) {
		if(source == null) {
			return "";
		}else if(isHtml) {
			return(unescapeHtml(toLineBreaks(source).replaceAll(CsvExporter.tagPattern, "")).replaceAll(quotePattern, "\"\""));
		}else {
			return(source.replaceAll(CsvExporter.delimiterPattern, "").replaceAll(quotePattern, "\"\""));
		}
	}
	
	@Override
	public void export(ArrayList<Question> questions, HashMap<String, byte[]> resources, HashMap<String, String> topics, String filePath) {
		BufferedWriter bw = null;
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			
			bw.write("Question,Question Type (multiple-choice or multi-select),Answer Option 1,Answer Option 2,Answer Option 3,Answer Option 4,Answer Option 5,Answer Option 6,Correct Response,Explanation,Knowledge Area" + "\r\n");
			int i = 0;
			for(Question question: questions) {
				i++;
				String correctOpts = "";
				ArrayList<String[]> opts = question.getOptions();
				int correctOptsCount = 0;
				// Collects the 1-based numbers of options whose third entry parses as true;
				// options 1 and 3 give "1 3 ", which the next line turns into "1,3".
				for(int o = 0; o < opts.size(); o++) {
					if(Boolean.parseBoolean((opts.get(o))[2])) {
						correctOptsCount++;
						correctOpts += ((o + 1) + " ");
					}
				}
				correctOpts = correctOpts.trim().replace(' ', ',');
				
				String questionType = "multiple-choice";
				if(correctOptsCount > 1) {
					questionType = "multi-select";
				}
				
				String questionText = cleanForCsv("QuestionID: "+question.getQuestionId() + "\r\n" + question.getQuestionText(), question.isTextHtml());
				String exhibit = question.getExhibit();
				if(exhibit != null && exhibit.trim().length() > 0) {
					questionText += ("\r\n\r\nExhibit:\r\n\r\n" + cleanForCsv(question.getExhibit(), question.isExhibitHtml()));
					System.out.println(question.getQuestionId() + " has exhibit " + exhibit);
				}
				questionText += ("\r\nPlease select " + correctOptsCount + " option(s).");
				// Quoted because cleaned text can hold commas and line breaks; its quotes are
				// already doubled.
				bw.write("\"" + questionText + "\"" + ",");
				bw.write(questionType + ",");
				int j = 0;
				String optionText;
				// At most six options fit the six option columns; the fourth array entry says
				// whether the option text is HTML.
				for(j = 0; j < opts.size(); j++) {
					if(j >= 6) {
						break;
					}

					optionText = (opts.get(j))[0];
					bw.write("\"" + cleanForCsv(optionText, Boolean.parseBoolean((opts.get(j))[3])) + "\"" + ",");
				}
				// Pads the missing option columns: with four options j ends at 4 and two empty
				// fields follow, so every row keeps the same column count.
				for(; j < 6; j++) {
					bw.write(",");
				}
				
				if(opts.size() > 6) {
					System.out.println(question.getQuestionId() + " has more than 6 options " + opts.size());
				}

				// A list such as "1,3" contains a comma and must be quoted; a single number, or an
				// empty list, is written bare.
				if(correctOpts.length() > 1) {
					bw.write("\"" + correctOpts + "\"" + ",");
				}else {
					bw.write(correctOpts + "" + ",");
				}
				
				String explanation = "";
				boolean optsHaveExplanations = false;
				for(int o = 0; o < opts.size(); o++) {
					String optionExplanation = (opts.get(o))[1];
					// Each qualifying option adds its line, RIGHT or WRONG, with its explanation text.
					if(optionExplanation != null && optionExplanation.trim().length() > 1) { //skip explanations of a single character
						optionExplanation = cleanForCsv(optionExplanation, Boolean.parseBoolean((opts.get(o))[3]));
						if(Boolean.parseBoolean((opts.get(o))[2])) {
							explanation += ("Option " + ((o+1)) + " is RIGHT. :" + optionExplanation + "\r\n\r\n");
						}else {
							explanation += ("Option " + ((o+1)) + " is WRONG. :" + optionExplanation + "\r\n\r\n");
						}
						optsHaveExplanations = true;
					}
				}
				// The heading separates the per-option lines from the question's own explanation
				// and appears only when some option had one.
				if(optsHaveExplanations) {
					explanation += "General Explanation:\r\n";
				}
				if(question.getExplanation() != null && question.getExplanation().trim().length() > 0) {
					explanation += (cleanForCsv(question.getExplanation(), question.isExplanationHtml()));
				}
				bw.write("\"" + explanation + "\"" + ",");
				bw.write("\"" + cleanForCsv(question.getKnowledgeArea(), false) + "\"");
				bw.write("\r\n");
				
				if(question.getImages() != null && question.getImages().size() > 0) {
					System.out.println(question.getQuestionId() + " has images.");
				}
				
				// Every 20 questions a new file is started, named by inserting the next question
				// number before the extension: after question 20, "out.csv" becomes "out.21.csv".
				// A path without a dot gets the number appended: "out" becomes "out.21".
				if((i % 20) == 0) { //split on 20
					bw.flush();
					bw.close();
					
					String nextPath = filePath.replaceAll("(.+\\.)(\\S+)$", "$1" + (i+1) + ".$2");
					out = new FileOutputStream(nextPath.equals(filePath) ? filePath + "." + (i+1) : nextPath);
					bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
					bw.write("Question,Question Type (multiple-choice or multi-select),Answer Option 1,Answer Option 2,Answer Option 3,Answer Option 4,Answer Option 5,Answer Option 6,Correct Response,Explanation,Knowledge Area" + "\r\n");
				}
			}
			
			bw.flush();
			bw.close();
		} catch (Exception e) {
			// Close errors are ignored so the original failure becomes the cause of the thrown
			// RuntimeException.
			if(bw != null) {
				try {
					bw.close();
				} catch (Exception e2) {
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints a path rewritten with the same pattern as the split; "$13" is read as group 1
	 * followed by "3", because the pattern has only two groups, so "a.xml" becomes "a.3.xml".
	 */
	public static void runSample(String[] args) {
		
		String html = "<html> data <br> asdf<p>adsf</p> ads<pre>fakdjfha </pre>dk</html>";
		String regular = "data \r\n///adf \"ads\"///dsaf laskd fjkadf ad///adsf///";
		
		String file = "C:\\works\\1z0-900\\enthuware-1z0-900.ets-export.xml";
		String result = file.replaceAll("(.+\\.)(\\S+)$", "$13.$2");
		System.out.println(result);
	}

}
