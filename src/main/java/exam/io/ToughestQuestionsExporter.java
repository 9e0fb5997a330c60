/*
 * Writes one HTML page listing only questions whose id is in a fixed id list. Each entry shows the
 * question text, an optional exhibit, lettered options and a button that shows the correct letters
 * in an alert. Plain-text question text and exhibits are escaped with escapeHtml and broken near
 * 100 characters by wrapText inside pre blocks; HTML ones are written as given. Questions keep the
 * order of the input list, not of the id list, and any with null options or fewer than two options
 * are skipped.
 */
package exam.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class ToughestQuestionsExporter implements Exporter {

	private String outputDir = "c:\\works\\SCBCD\\";
	private HashMap<String, ArrayList<String>> filesByTopic = new HashMap<String, ArrayList<String>>();
	
	int count =0;
	/**
	 * Each call opens the same fixed file anew, replacing its contents, and writes only a heading
	 * line.
	 */
	private BufferedWriter  createWriter() throws Exception {
		
		String filePath = outputDir + "toughest_questions_ejb50_certification.html";
		
		FileOutputStream fout = new FileOutputStream(filePath);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout));
		bw.write("<h3>Toughest Questions for - Oracle EJB 5.0 (SCBCD) Certification</h3>\r\n");
		return bw;
		
	}
	

	@Override
	public void export(ArrayList<Question> quests, HashMap<String, byte[]> resources,
			HashMap<String, String> knowledgeAreaMap, String outputFileName) {
		
		String[] qids = "com.enthuware.ets.scbcd.v5.2.102,com.enthuware.ets.scbcd.v5.2.119,com.enthuware.ets.scbcd.v5.2.333,com.enthuware.ets.scbcd.v5.2.75,com.enthuware.ets.scbcd.v5.2.297,com.enthuware.ets.scbcd.v5.2.258,com.enthuware.ets.scbcd.v5.2.81,com.enthuware.ets.scbcd.v5.2.251,com.enthuware.ets.scbcd.v5.2.204,com.enthuware.ets.scbcd.v5.2.287,com.enthuware.ets.scbcd.v5.2.267,com.enthuware.ets.scbcd.v5.2.188,com.enthuware.ets.scbcd.v5.2.61,com.enthuware.ets.scbcd.v5.2.230,com.enthuware.ets.scbcd.v5.2.148,com.enthuware.ets.scbcd.v5.2.138,com.enthuware.ets.scbcd.v5.2.327,com.enthuware.ets.scbcd.v5.2.269,com.enthuware.ets.scbcd.v5.2.311,com.enthuware.ets.scbcd.v5.2.118,com.enthuware.ets.scbcd.v5.2.96,com.enthuware.ets.scbcd.v5.2.11,com.enthuware.ets.scbcd.v5.2.329,com.enthuware.ets.scbcd.v5.2.48,com.enthuware.ets.scbcd.v5.2.88,com.enthuware.ets.scbcd.v5.2.276,com.enthuware.ets.scbcd.v5.2.290,com.enthuware.ets.scbcd.v5.2.278,com.enthuware.ets.scbcd.v5.2.144,com.enthuware.ets.scbcd.v5.2.256".split(",");
		// The set gives constant-time id checks for each question; a repeated id in the list would
		// count once.
		HashSet<String> set = new HashSet<String>();
		set.addAll(Arrays.asList(qids));
		
		try {
			BufferedWriter bw = createWriter();
			
				int i = 0;
				for (Question quest : quests) {
					
					if(!set.contains(quest.getQuestionId()))
						continue;
					if (quest.getOptions() == null) {
						continue;
					}
					if (quest.getOptions().size() <= 1) {
						continue;
					}
					bw.write("\r\n<span class='question'><b>Q. No. " + (i+1) + "</b><br>\r\n");
					if(quest.isTextHtml() == true)
						bw.write("<span class=\"pstmt\">"+quest.getQuestionText()+"</span><br>\r\n");
					else {
						String prstmt=quest.getQuestionText();
						bw.write("<span class=\"pstmt\"><pre>"+wrapText(escapeHtml(prstmt))+"</pre></span><br>\r\n");
					}
					// An exhibit is written only when it is longer than five characters.
					if(quest.getExhibit()!=null && quest.getExhibit().length() > 5) {
						bw.write("<span class=\"exhibit\">");
						if(quest.isExhibitHtml())
							bw.write(""+quest.getExhibit()+"</span><br>\r\n");
						else
							bw.write("<pre>"+wrapText(escapeHtml(quest.getExhibit()))+"</pre></span><br>\r\n");
					}
					char ch = 'a';
					ArrayList<String[]> options = quest.getOptions();
					String aStr="";
					
					if (options != null && options.size() > 0) {
					
						for (String[] option : options) {
							// Option text is always escaped, whatever the question's HTML flags
							// say.
							bw.write("("+ ch + ") " + escapeHtml(option[0]) + "<br>");
							if ("true".equals(option[2])) {
								// Each correct letter is followed by a space, so flags on the
								// first and third options give "a c ". The result is placed inside
								// the alert's single-quoted string.
								aStr=aStr+ch+" ";
							}
							ch++;
						}
					}
					bw.write("<br><input type='button' class=\"showans\" onClick=\"javascript:alert('Right Option(s) is/are : "+aStr+"')\" value=\"Click here to see the correct answer(s).\"></span>\r\n");
					bw.write("<br><hr>\r\n");					
					// i counts only written questions, so numbering skips nothing, and the final
					// printout reports that count.
					i++;
				}
				bw.flush();
				bw.close();
				System.out.println("Total q " + i);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only <, > and & are replaced, one character at a time; every other character is copied
	 * unchanged. A null argument throws NullPointerException at length().
	 */
	public static final String escapeHtml(String vStr)
	{
	      StringBuilder sb = new StringBuilder();
	      int n = vStr.length ();
	      for (int i = 0; i < n; i++)
	      {
	         char c = vStr.charAt (i);
	         switch (c)
	         {
	         case '<':
	            sb.append("&lt;");
	            break;
	         case '>':
	            sb.append("&gt;");
	            break;
	         case '&':
	            sb.append("&amp;");
	            break;
	         default:
	            sb.append (c);
	            break;
	         }
	      }
	      return (sb.toString());
	 }
	
	/**
	 * Splits on \n or \r\n and wraps each line on its own, so every output line, the last
	 * included, ends in \r\n. String.split drops trailing empty strings, so blank lines at the end
	 * of the text disappear.
	 */
	public static String wrapText(String text) {
		
		System.out.println("Shorting:" + text);
		String[] lines = text.split("[\\r]?\\n");
	    StringBuilder sb = new StringBuilder();
	    for (String line : lines) {
	        appendWrapped(sb, line);
	    }
	    System.out.println("Shorted:" + sb.toString());
	    return sb.toString();
	}
	
	   /**
	    * Breaks at the first space at or after index 100, so a piece can exceed 100 characters and
	    * a word is never split. Text with no such space is appended whole. A 150-character line
	    * with spaces at 95 and 104 gives a 104-character piece, then the remaining 45 characters.
	    */
	   private static void appendWrapped(StringBuilder sb, String text) {
	        while (text.length() > 100) {
	        	int idx = text.indexOf(' ', 100);
	            if (idx == -1) {
	                sb.append(text).append("\r\n");
	                return;
	            }
	            sb.append(text.substring(0, idx)).append("\r\n");
	            text = text.substring(idx + 1);  // also remove the 'space'
	        } // end while
	        sb.append(text).append("\r\n"); // also append last part..
	    } // end appendWrapped

		
	/**
	 * Prints the wrapped form of a sample with two long lines, so the break points can be checked
	 * by eye.
	 */
	public static void main(String[] args) {
		
		String test = "akjhk faskdjhfk jahkdj fkajdhf kajk akdjshfkjah dskfjhakjdhf akjdhfka jk adkfjhakjhdf line\r\n"
				+ "line kajdhfkjahdkfjha kjdfha ksdfjhakd fkajdh fkaj fkajhdfkj adkfjhadk fkaj dfhka jdfkajhdfk adhfk akjfhak dfkjahdkf akj dhfka dfkah dfkajdhfkajd line\r\n"
				+ "line hfk adfkj ";
		System.out.println(wrapText(test));
	}

}
