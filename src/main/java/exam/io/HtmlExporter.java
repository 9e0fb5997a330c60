/*
 * Writes an HTML page of question explanations grouped by knowledge area. export buckets the
 * questions into a TreeMap, so topics appear in sorted order while each topic keeps the input
 * order of its questions, then writes each question's ID and formatted explanation. formatText
 * passes HTML through, keeping only the inside of a body or html element, and escapes plain text,
 * setting each "///"-delimited span in the code font via applyCodeFont.
 */
package exam.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExporter implements Exporter {

	/**
	 * Greedy, so it spans from the first opening tag to the last closing tag; group 2 is the
	 * content.
	 */
	static Pattern bodyPattern = Pattern.compile("(<body>)(.*)(</body>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern htmlPattern = Pattern.compile("(<html>)(.*)(</html>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Replaces only spaces next to another space, so single spaces stay breakable and "a   b"
	 * becomes "a&nbsp;&nbsp;&nbsp;b".
	 */
	static Pattern spacePattern = Pattern.compile(" (?= )|(?<= ) ");
	static Pattern tabPattern = Pattern.compile("\\t");
	static Pattern newlinePattern = Pattern.compile("(\\r\\n|\\r|\\n)");
	static Pattern lineEndPattern = Pattern.compile("(\\r\\n|\\r|\\n)");
	
	public static String codeFont = "monospace";
	static {
		// Read from the codefont system property when the class loads, replacing the field's
		// default.
		codeFont = System.getProperty("codefont", "monospace");
	}
	
	@Override
	public void export(ArrayList<Question> questions, HashMap<String, byte[]> resources, HashMap<String, String> topics, String filePath) {
		//sort
		TreeMap<String, List<Question>> topicBasedQuestions = new TreeMap<String, List<Question>>();
		// Knowledge areas must be non-null: a TreeMap with natural ordering throws
		// NullPointerException on a null key.
		for(Question question: questions) {
			String area = question.getKnowledgeArea();
			List<Question> areaQuestions = topicBasedQuestions.get(area);
			if(areaQuestions == null) {
				areaQuestions = new ArrayList<Question>();
				topicBasedQuestions.put(area, areaQuestions);
			}
			
			areaQuestions.add(question);
		}
		
		//then write preserving order
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			// Uses the platform default charset; topic names are written without escaping.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
			bw.write("<html><body>");
			for(String topic: topicBasedQuestions.keySet()) {
				bw.write("<h1>" + topic + "</h1>: <br/>\r\n");
				
				for(Question question: topicBasedQuestions.get(topic)) {
					bw.write("<b>" + question.getQuestionId() + "</b>: <br/>\r\n");
					
					if(question.getExplanation() != null && question.getExplanation().length() > 0) {
						bw.write(formatText(question.getExplanation(), question.isExplanationHtml()) + "\r\n<br/>\r\n");
					}
					bw.write("\r\n<hr/>\r\n\r\n");
				}
			}
			
			bw.write("</body></html>");
			bw.flush();
			bw.close();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static String formatText(String input, boolean html) {
		if(input == null) {
    		return("");
    	}
    	input = input.trim();
    	
    	if(html) {
    		
    			Matcher m = bodyPattern.matcher(input);
    			if(m.find()){
    				return(m.group(2));
    			}else {
	    			Matcher h = htmlPattern.matcher(input);
	    			if(h.find()){
	    				return(h.group(2));
	    			}else {
	    				return(input);
	    			}
    			}
    		
    		
    	}else {
	    	// When code spans were applied the text is already escaped; otherwise it is escaped
	    	// whole.
	    	Object[] result = applyCodeFont(input);
			if(Boolean.TRUE.equals(result[0])) {
				return((String)result[1]);
			}else {
				//translate to correct html, lines etc
				return(escapeHtml((String)result[1]));
			}
    	}
	}
	

 	/**
 	 * Returns {Boolean, String}: true with escaped HTML when a complete "///...///" pair exists,
 	 * otherwise false with the input unchanged and unescaped, which the caller must escape. Later
 	 * pairs are handled by recursion on the rest. Example: "a ///b/// c" gives start 2, end 6 and
 	 * "a <font face="monospace">b</font> c".
 	 */
 	public static Object[] applyCodeFont(String exhibit) {
		if(exhibit == null) {
			return(new Object[] {false, ""});
		}
		
		int start = exhibit.indexOf("///");
		if(start == -1) {
			return(new Object[] {false, exhibit});
		}
		// An opening marker at the very end has nothing to wrap.
		if(exhibit.length() <= (start + 3)) {
			return(new Object[] {false, exhibit});
		}
		int end = exhibit.indexOf("///", start + 3);
		if(end == -1) {
			return(new Object[] {false, exhibit});
		}
	
		StringBuilder builder = new StringBuilder(escapeHtml(exhibit.substring(0,start)));
		builder.append("<font face=\"" + codeFont + "\">").append(escapeHtml(exhibit.substring(start + 3, end))).append("</font>");
		if(exhibit.length() > (end + 3)) {
			Object[] result = applyCodeFont(exhibit.substring(end + 3));
			if(Boolean.TRUE.equals(result[0])) {
				builder.append(result[1]);
			}else {
				builder.append(escapeHtml(exhibit.substring(end + 3)));
			}
		}
		return(new Object[] {true, builder.toString()});
	}

	/**
	 * Escaping must precede whitespace conversion, or the "&" in "&nbsp;" would itself be escaped.
	 */
	public static String escapeHtml(String string) {
		if ((string == null) || (string.length() == 0)) {
			return string;
		}
		StringBuilder builder = escapeSpecialChars(string);
		return convertWhitespace(builder.toString());
	}
	
	public static String convertWhitespace(String input) {
	    String out = spacePattern.matcher(input).replaceAll("&nbsp;");
    	out = tabPattern.matcher(out).replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;");
    	// $1 keeps the original break after the inserted tag, so "a\nb" becomes "a<br/>\nb".
    	out = newlinePattern.matcher(out).replaceAll("<br/>$1");
    	return(out);
    }
	

    /**
     * Its five entities are all among those CsvExporter.unescapeHtml decodes back.
     */
    private static StringBuilder escapeSpecialChars(String string) {
        StringBuilder out = new StringBuilder();
        int length = string.length();
        for (int i = 0; i < length; ++i) {
            char c = string.charAt(i);
            switch (c) {
            case '"':
                out.append("&quot;");
                break;
            case '&':
                out.append("&amp;");
                break;
            case '/':
                out.append("&#47;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            default:
                out.append(c);
            }
        }
        return out;
    }

}
