/*
 * Turns each question into an HTML fragment and prints it to standard output, followed by a rule.
 * For each question it builds a header with the running number, topic and toughness label. It then
 * fills optionTemplate once per option, gathers the 1-based numbers of options flagged "true", and
 * replaces the placeholders in questionTemplate. Option arrays are read as text, explanation,
 * correct flag, text-is-HTML flag and explanation-is-HTML flag. Content whose flag is "false" goes
 * through WebUtils.formatHtmlText; otherwise it is inserted as is.
 */
package exam.io;

import app.core.WebUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class HtmlQuestionRenderer implements Exporter {

	/**
	 * export replaces the asterisk-wrapped placeholders. *QINDEX* occurs twice, and String.replace
	 * swaps every occurrence, so the button's toggleAnswer argument and the answer div id always
	 * carry the same number.
	 */
	public static String questionTemplate = 
			  "    <div class=\"ques\">\r\n"
			+ "    *PROBLEMSTATEMENT*\r\n"
			+ "<b><span class=\"head1\">*NOCS*</span></b><p>"
			+ "    <ol class=\"options\">\r\n"
			+ "*OPTIONS*     </ol>\r\n"
			+ "    <button class=\"showanswer\" onclick=\"toggleAnswer(*QINDEX*)\" >Show Answer</button>&nbsp;&nbsp;&nbsp;*DISCUSSLINK*\r\n"
		    + "    <div class=\"testanswer\" id=\"answer*QINDEX*\">\r\n"
			+ "*ANSWERANDEXPLANATION*"
		    + "</div>\r\n  </div>\r\n";
			
	public static String optionTemplate = "<li>*OPTIONHTML*\r\n          *OPTIONCOMMENTHTML*\r\n      </li>";
	
	/**
	 * Any exception, including a toughness that is not an integer, is rethrown as a
	 * RuntimeException. Questions printed before the failure stay printed.
	 */
	@Override
	public void export(ArrayList<Question> quests, HashMap<String, byte[]> resources, HashMap<String, String> knowledgeAreaMap,
			String outputFileName) {
		try {			
			int qnum = 1;
			for (Question quest : quests) {
				String qhtml = "";  // for current question
				// Values 0 to 3 map to named levels; any other integer, negative or above 3, shows
				// "Real Brainer".
				Integer tuffness = Integer.parseInt(quest.getToughness());
				String knowArea = quest.getKnowledgeArea();
				// A dash at index 1 to 3 is treated as a short prefix and dropped with the text
				// before it. For example, "12- Generics" has pos 2, so substring(3).trim() gives
				// "Generics". A dash at index 0 or beyond 3 leaves the topic whole.
				int pos = quest.getKnowledgeArea().indexOf("-");
				if(pos > 0 && pos < 4) knowArea = knowArea.substring(pos+1).trim();
				String tuffnessStr = tuffness==0?"Very Easy":
					tuffness==1?"Easy":
					tuffness==2?"Tough":
					tuffness==3?"Very Tough":"Real Brainer";
				
				if(quest.isTextHtml() == true) {
					qhtml = "<div class=\"qheader\"><span class=\"head1\">Question</span> " + qnum + ". &nbsp;&nbsp;&nbsp;&nbsp;<span class=\"head1\">Topic:</span> " + knowArea + " &nbsp;&nbsp;&nbsp;&nbsp;<span class=\"head1\">Toughness:</span> " + tuffnessStr + "</div><br>\r\n<p class=\"problemstatment\">" + quest.getQuestionText() + "\r\n</p>"; 
				}
				else {
					qhtml = "<div class=\"qheader\"><span class=\"head1\">Question</span> " + qnum + ". &nbsp;&nbsp;&nbsp;&nbsp;<span class=\"head1\">Topic:</span> " + knowArea + " &nbsp;&nbsp;&nbsp;&nbsp;<span class=\"head1\">Toughness:</span> " + tuffnessStr + "</div><br>\r\n<p class=\"problemstatment\">" + WebUtils.formatHtmlText(quest.getQuestionText()) + "\r\n</p>";					
				}
				
				StringBuilder optionsSB = new StringBuilder();
				String optionsCorrectNum = "";
				String ansAndExplHtml = "";
				ArrayList<String[]> options = quest.getOptions();
				int correctOptCount = 0;
				if (options != null && options.size() > 0) {
					int i = 0;
					boolean firstOptionCorrect = true;
					for (String[] option : options) {
						// Correct options are listed 1-based and comma-separated; flags on the
						// first and third options give "1, 3".
						if ("true".equals(option[2])) {
							correctOptCount++;
							if(firstOptionCorrect == true) {
								optionsCorrectNum += (i+1);
								firstOptionCorrect = false;
							} else {
								optionsCorrectNum += (", " + (i+1));
							}
						}
						String optHtml = optionTemplate;
						String expl = "";
						if("false".equals(option[3])) // Plain text option
						{
							optHtml = optHtml.replace("*OPTIONHTML*", WebUtils.formatHtmlText(option[0]));
						}
						else // Html text option
						{
							optHtml = optHtml.replace("*OPTIONHTML*", option[0]);
						}
						if("false".equals(option[4])) // Plain text opt explanation
						{
							// An explanation div is added only when the trimmed text is at least
							// two characters long. Its id pairs the question number with the
							// 0-based option index, as in "q5o0".
							if(option[1] != null && option[1].trim().length() > 1)
								expl = "        <div class=\"optionexplanation\" id=\"q" + qnum + "o" + i + "\">\n" + 
								WebUtils.formatHtmlText(option[1]) + "</div>";
						}
						else
						{
							if(option[1] != null && option[1].trim().length() > 1)
								expl = "        <div class=\"optionexplanation\" id=\"q" + qnum + "o" + i + "\">\n" + 
								option[1] + "</div>";
						}
						optHtml = optHtml.replace("*OPTIONCOMMENTHTML*", expl);
						optionsSB.append(optHtml).append("\r\n");
						i++;
					}
				}
				
				// This will come in bold. 
				ansAndExplHtml = "<span class=\"head1\"><b>Correct option is: " + optionsCorrectNum + "</b></span><br>";
				if(correctOptCount > 1) ansAndExplHtml = "<span class=\"head1\"><b>Correct options are: " + optionsCorrectNum + "</b></span><br>";
								
				
				// HTML explanations are used as is, plain text ones are formatted
				if(quest.isExplanationHtml() == true) {
					ansAndExplHtml += "\r\n" + quest.getExplanation();
				}
				else {
					String qexpl = WebUtils.formatHtmlText(quest.getExplanation());
					ansAndExplHtml += "\r\n" + qexpl;					
				}
					
				
				// stitch pieces together
				String finQHtml = questionTemplate.replace("*QINDEX*", "" + qnum);
				finQHtml = finQHtml.replace("*PROBLEMSTATEMENT*", qhtml);
				String examBankId = "com.enthuware.ets.trial.1z0-819";
				if(quest.getQuestionId().indexOf("ocpjp.v11") > -1) {
					examBankId = "com.enthuware.ets.1z0-819";
				}
				else if(quest.getQuestionId().indexOf("ocajp.i.v8") > -1) {
					examBankId = "com.enthuware.ets.oca-jp-i.v8";
				}
				else if (quest.getQuestionId().indexOf("jfcja.v8") > -1) {
					examBankId = "enthuware.jfcja8.1Z0-811";
				}
				String questLinkLabel = "Click to see discussion about this Question!";
				finQHtml = finQHtml.replace("*DISCUSSLINK*", "<a href=\"https://forum.quizvendor.example/ETSServer/ETSServlet?cmd=discuss&etsbankid=" + examBankId + "&qid=" + quest.getQuestionId() + "\">" + questLinkLabel + "</a>");
				finQHtml = finQHtml.replace("*OPTIONS*", optionsSB);
				finQHtml = finQHtml.replace("*ANSWERANDEXPLANATION*", ansAndExplHtml);
				// Exactly one correct option gives the "best option" wording. Zero or several use
				// the plural form, as in "Select 0 options:".
				if(correctOptCount == 1)
					finQHtml = finQHtml.replace("*NOCS*", "Select " + correctOptCount + " best option:");
				else
					finQHtml = finQHtml.replace("*NOCS*", "Select " + correctOptCount + " options:");
				
				System.out.println(finQHtml);
				System.out.println("\r\n<hr>");
				
				qnum++;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
}
