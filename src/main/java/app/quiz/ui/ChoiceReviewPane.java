/*
 * Renders a read-only HTML review of a choice question's options, showing what the user selected,
 * which options are correct, and a verdict line. renderFromGrid and renderSelection both turn
 * their input into a selection array and an invalid-unselection flag array, then pass them to
 * renderChoices. renderChoices reorders the options, builds one row per option through
 * buildChoiceRow, sets the HTML as the pane's text and returns it. Each tick box is an object tag
 * naming RadioChoice or CheckChoice, which Swing's HTML view instantiates, and whose
 * checkedAsString parameter sets the checked state. Colors come from QuestionView's colors through
 * static font tags and the static bodyOpen, which the refresh methods rebuild and which every pane
 * shares.
 */
package app.quiz.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;

import app.core.WebUtils;
import app.scoreboard.ui.SwingStyle;
import quiz.model.BankManager;
import quiz.model.Choice;
import quiz.model.Choice2;
import quiz.model.McqPart;
import quiz.model.Question2;
import quiz.model.ScqPart;

public class ChoiceReviewPane extends JEditorPane {
	/**
	 * Fully qualified names of the two nested tick-box classes, filled by the static block and
	 * written into each option row's classid so the HTML view builds the matching component.
	 */
	private static String radioClassName;
	private static String checkClassName;
	private static String radioMethodName;
	private static String checkMethodName;
	/**
	 * Opening font tags carrying the current statement, comment and hint colors; initFontTags
	 * rebuilds them, and each rendered statement or comment is emitted as opening tag, text, then
	 * </font>.
	 */
	public static volatile String statementFontOpen = "";
	public static volatile String commentFontOpen = "";
	public static volatile String hintFontOpen = "";
	//default invalid-unselection flags
	boolean defaultSelection[] = new boolean[15];
	/**
	 * Built per instance while the field initializers run, so the body font size is that of the
	 * font the pane has right after the JEditorPane constructor; the constructor later swaps the
	 * .gbg highlight color for correctColor.
	 */
	String headerHtml = "<html>\n<head>\n<style>\n"
					+ "body {\n  font-size: " + this.getFont().getSize()+";\n"
					+ "   font-family: Verdana, Geneva, sans-serif;\n}\n"
					+ ".ht{color: " + SwingStyle.toHexString(QuestionView.textColor) + ";}\n"
					+ ".gt{color: green;}\n"
					+ ".rt{color: red;}\n"
					+ ".bt{color: blue;}\n"
					+ ".gbg{background-color: #29ff62;}\n"
					+ "</style>\n"
					+ "</head>\n";
	/**
	 * Inline style attributes spliced into the first <pre> tag of a correct option (plain or
	 * struck through) or of a struck incorrect option; they start with the default green and are
	 * rebuilt from correctColor.
	 */
	static String correctStyle;
	static String incorrectStyle;
	static String strikeStyle;
	private static String correctColor;
	
	/**
	 * Shared by all panes and replaced by refreshColors and refreshBackgroundColors; a change
	 * shows only in a pane's next renderChoices call, not in text already set.
	 */
	static volatile String bodyOpen = "<body>\n\n<table width='100%'>";
	String bodyClose ;
	
	static {
		// Creating one instance of each tick-box class records its runtime class name for the
		// classid attributes; the CheckChoice instance also loads that class's icons.
		RadioChoice rc = new RadioChoice();
		radioClassName = rc.getClass().getName();
		radioMethodName = rc.getClass().getDeclaredMethods()[0].getName();
		CheckChoice cc = new CheckChoice();
		checkMethodName = cc.getClass().getDeclaredMethods()[0].getName();
		checkClassName = cc.getClass().getName();
		
		initFontTags();
		
		correctStyle = "style='background-color:#29ff62;'";
		incorrectStyle = "style='background-color:#29ff62; text-decoration: line-through;'";
		strikeStyle = "style='text-decoration: line-through;'";
		correctColor = "#29ff62";
		// The correctoptionbg system property overrides the highlight color. Six characters
		// without '#' get one prefixed, so 29ff62 becomes #29ff62. A value starting with '#' and
		// longer than six characters is used as given. Anything else prints a hint and keeps the
		// default. An exception here skips the rest of the block without reporting.
		try{
			String color = System.getProperty("correctoptionbg");
			if(color != null) {
				if(!color.startsWith("#") && color.length() == 6) {
					correctColor = "#"+color;
				} else if(color.startsWith("#") && color.length() > 6) {
					correctColor = color;
				} else {
					System.out.println("correctoptionbg should be something like 29ff62 or #29ff62");
				}
			}
			// Rebuilt even when the property is absent, in which case the values equal the
			// defaults set above.
			correctStyle = "style='background-color:" + correctColor + ";'";
			incorrectStyle = "style='background-color:" + correctColor + "; text-decoration: line-through;'";
		} catch(Exception e) {}
		
	}
	/**
	 * Reads QuestionView's current text, comment and hint colors, so calling it again after those
	 * colors change affects later renders.
	 */
	private static void initFontTags() {
		statementFontOpen = "<font color=\""+ SwingStyle.toHexString(QuestionView.textColor) +"\">";
		commentFontOpen = "<font color=\""+SwingStyle.toHexString(QuestionView.commentColor)+"\">";
		hintFontOpen = "<font color=\""+SwingStyle.toHexString(QuestionView.hintColor)+"\">";
	}
	
	public ChoiceReviewPane() {
		super();
		// Keeps the .gbg class used for correct options in the same color as the inline styles.
		this.headerHtml = this.headerHtml.replace("#29ff62", correctColor);
		this.bodyClose = "</table>\n\n</body>\n</html>";
		
		this.setBackground(QuestionView.backgroundColor);
		this.setForeground(QuestionView.textColor);
		this.setContentType("text/html");
		this.setEditable(false);
	}
	
	/**
	 * Each grid row holds the selection in column 0 and the invalid-unselection flag in column 1,
	 * so every row needs at least two entries; e.g. {{true,false},{false,true}} becomes selections
	 * {true,false} and flags {false,true}.
	 */
	public StringBuilder renderFromGrid(Question2 q, boolean singleOption, boolean[][] selectionGrid, Integer[] optionOrder, BankManager bank){
		boolean[] selections = new boolean[selectionGrid.length];
		boolean[] invalidUnselectionFlags = new boolean[selectionGrid.length];
		for(int i = 0; i < selectionGrid.length; i++) {
			selections[i] = selectionGrid[i][0];
			invalidUnselectionFlags[i] = selectionGrid[i][1]; 
		}
		return renderChoices(q, singleOption, selections, optionOrder, invalidUnselectionFlags, bank);
	}
	
	/**
	 * Uses the shared all-false defaultSelection, so no option is struck through.
	 */
	public StringBuilder renderSelection(Question2 q, boolean singleOption, boolean[] selections, Integer[] optionOrder, BankManager bank){
		return renderChoices(q, singleOption, selections, optionOrder, defaultSelection, bank);
	}
	
	
	/**
	 * Returns the complete HTML document and also sets it as this pane's text.
	 */
	public StringBuilder renderChoices(Question2 q, boolean singleOption, boolean[] selections, 
			Integer[] optionOrder, boolean[] invalidUnselectionFlags, BankManager bank){
		List<Choice> options = new ArrayList<Choice>();
		int optionSize;
		StringBuilder rets = new StringBuilder();
		int correctCount = 0;
		rets.append(headerHtml);
		rets.append(bodyOpen);
		
		// The global display mode overrides the caller: Show forces singleOption to true and Hide
		// forces it to false; any other mode keeps the argument.
		if(QuestionPanel.displayMode == QuestionPanel.DisplayMode.Show) {
			singleOption = true;
		} else if(QuestionPanel.displayMode == QuestionPanel.DisplayMode.Hide) {
			singleOption = false;
		}
		
		// Parallel lists indexed like options; index 1 of each entry holds the HTML fragment, and
		// the short comment may remain an empty string.
		List<Object[]> optionsFixed = new ArrayList<Object[]>();//Object[0] = Boolean isHTML
		List<Object[]> optionsShortcomment = new ArrayList<Object[]>();
		//Use this only to render SCQ and MCQ, not for questions without options.
		Choice2 c = (Choice2) q.getSpecificPart();
		McqPart mcq = null;
		if(c instanceof McqPart) mcq = (McqPart) c;
		ScqPart scq = null;
		if(c instanceof ScqPart) scq = (ScqPart) c;
		List<Choice> allOptions = c.getOptions();
		List<Choice> orderedOptions = null;
		
		options.clear();
		// optionOrder lists, for each display position, an index into the stored option list; e.g.
		// {2,0,1} over options A, B, C shows C, A, B.
		if(optionOrder != null) {
			orderedOptions = new ArrayList<Choice>(allOptions.size());
			for(Integer index : optionOrder) {
				if(index < allOptions.size())//skip indexes beyond the option count
					orderedOptions.add(allOptions.get(index));
			}
		} else {
			orderedOptions = allOptions;
		}
		options.addAll(orderedOptions);
		optionSize = options.size();
		for(int i = 0; i < options.size(); i++) {
			if(options.get(i).isCorrect()) correctCount++;
			
			Object[] opt = new Object[]{Boolean.FALSE, ""};
			Object[] optShortcomment = new Object[]{Boolean.FALSE, ""};
			// Plain-text statements and short comments are converted by WebUtils.toDisplayHtml
			// before wrapping. HTML statements are inserted as stored. Their short comment is
			// expanded by the bank only when both the comment and bank are non-null; otherwise it
			// stays empty.
			if(!options.get(i).isHTML()) {//plain text option statement
				opt = new Object[]{Boolean.TRUE, statementFontOpen + WebUtils.toDisplayHtml(null, options.get(i).getStatement())+"</font>"};
				optShortcomment = new Object[]{Boolean.TRUE, commentFontOpen + WebUtils.toDisplayHtml(null, options.get(i).getShortcomment())+"</font>"};
			} else {//html statement
				opt[0] = Boolean.TRUE;
				opt[1] = statementFontOpen + options.get(i).getStatement()+"</font>";
				if(options.get(i).getShortcomment() != null && bank != null) {
					String shortcommentHtml = bank.handleExpansion(options.get(i).getShortcomment());
					optShortcomment[0] = Boolean.TRUE;
					optShortcomment[1] = commentFontOpen + shortcommentHtml+"</font>";
				}
			}
			optionsFixed.add(opt);
			optionsShortcomment.add(optShortcomment);
		}
		//selection status
		String selectionStatus = "<span class='rt'><b><font size=\"+1\">&#33;</font> Left Unanswered</b></span>";//red
		// The status stays 'Left Unanswered' when selections is null or all false; otherwise
		// Question2.evaluate judges the selections together with the option order.
		if(selections != null) {
			boolean answered = false;
			for(boolean s : selections) {
				if(s) {
					answered = true;
					break;
				}
			}
			if(answered) {
				if(Question2.evaluate(c, selections, optionOrder)){
					selectionStatus = "<span class='gt'><b><font size=\"+1\">&#10003;</font> You answered correctly</b></span>";//green
				} else {
					selectionStatus = "<span class='rt'><b>&#10060; You answered incorrectly</b></span>";//red
				}
			}
		}
		
		rets.append("<tr><td width='100%' align='left'>").append(selectionStatus);
		String hasoptions = "<br><span class='ht'><b>";
		// Counts correct options among those displayed; e.g. 1 gives 'select 1 option' and 3 gives
		// 'select 3 options'.
		hasoptions += "You had to select " + correctCount + " option" + (correctCount == 1 ? "" : "s") ;
		hasoptions+= "</b></span>";
		rets.append(hasoptions).append("</td></tr>");
		
		
		//init variables for accessing 
		boolean[] selarr = selections;
		// A selections array of the wrong length is replaced by all-false, so e.g. 4 options with
		// 5 selections render with no ticks; the verdict above was already computed from the
		// original array.
		if(selarr == null || selarr.length != options.size()){
			selarr = new boolean[orderedOptions.size()];
		}
		
		boolean[] invalidUnselarr = invalidUnselectionFlags;
		// A flags array shorter than the option count (the 15 default flags, or a grid with fewer
		// rows) is replaced by all-false, as selections are; a longer one is kept.
		if(invalidUnselarr == null || invalidUnselarr.length < options.size()) {
			invalidUnselarr = new boolean[options.size()];
		}
		
		//choices
		boolean useCheckBox = correctCount > 1 || !singleOption; 
		for(int i = 0; i < optionsFixed.size(); i++) {
			StringBuilder optionxml = buildChoiceRow(useCheckBox, (String) optionsFixed.get(i)[1], 
					(String) optionsShortcomment.get(i)[1], selarr[i], 
					invalidUnselarr[i], options.get(i).isCorrect());
			rets.append("<tr><td width='100%'>").append(optionxml).append("<hr></td></tr>");
		}
		// Closes the table and the document opened by bodyOpen and headerHtml.
		rets.append("</table></body></html>");
		this.setText(rets.toString());
		return rets;
	}
	
	/**
	 * Builds one option as a two-cell table. The first cell is an object tag whose classid names
	 * the tick-box class and whose checkedAsString param carries true or false. The second cell
	 * holds the statement. A non-blank short comment follows in its own blue table.
	 */
	StringBuilder buildChoiceRow(boolean useCheckBox, String statement, String shortcomment, 
			boolean selected, boolean invalidUnselected, boolean correct){
		StringBuilder choiceXml = new StringBuilder();
		choiceXml.append("<table>")//table1
			.append("<tr>");//row1
		if(useCheckBox) {
			choiceXml.append("<td width='20'>")
				.append("<object classid='").append(checkClassName).append("'>")//check
				.append("<param name='text' value=''>")
				.append("<param name='checkedAsString' value='").append(selected).append("'>")//check
				.append("</object>")//check
				.append("</td>");
		} else {
			choiceXml.append("<td width='20'>")
				.append("<object classid='").append(radioClassName).append("'>")//radio
				.append("<param name='text' value=''>")
				.append("<param name='checkedAsString' value='").append(selected).append("'>")//radio
				.append("</object>")//radio
				.append("</td>");
		}
		//options
		choiceXml.append("<td align='left'>");//value column
		// Correct options get the highlight span; its closing tag, like that of the plain span for
		// a selected incorrect option, is added further down under the matching condition.
		if(correct) {
			choiceXml.append("<span class='gbg'>");
			// Only the first <pre> tag is rewritten: the text up to '<pre' is kept, a space, the
			// style attribute and '>' are appended, and the text after '<pre>' follows; e.g.
			// a<pre>x becomes a<pre style='background-color:#29ff62;'>x.
			int indentBegin = statement.indexOf("<pre>");
			if(indentBegin > -1) {//copy correct style into indent tags too
				if(invalidUnselected) {
					statement = statement.substring(0, indentBegin+4) + " " + incorrectStyle + ">" 
							+ statement.substring(indentBegin+5);
				} else {
					statement = statement.substring(0, indentBegin+4) + " " + correctStyle + ">" 
						+ statement.substring(indentBegin+5);
				}
			}
		} else if(!correct && selected) {//incorrect option selected
			choiceXml.append("<span>");
		}
		// An incorrect option flagged as invalid-unselection gets only the strike style in its
		// <pre> tag, with no highlight.
		if(!correct && invalidUnselected) {//incorrect option unselected
			int indentBegin = statement.indexOf("<pre>");
			if(indentBegin > -1) {
				statement = statement.substring(0, indentBegin+4) + " " + strikeStyle + ">" 
						+ statement.substring(indentBegin+5);
			}
		}
		//render
		if(invalidUnselected) {
			choiceXml.append("<s><del>");
		}
		choiceXml.append(statement);
		if(invalidUnselected) {
			choiceXml.append("</del></s>");
		}
		
		// Matches the two branches that opened a span above, so the tags stay balanced.
		if(correct || (!correct && selected)) {//incorrect option selected
			choiceXml.append("</span>");
		}
		choiceXml.append("</td>");
		//end of value column
		
		choiceXml.append("</tr></table>\r\n");//close row1
		//end of table1
		//comment
		if(shortcomment != null && shortcomment.trim().length() > 0) {
			choiceXml.append("<table width='100%'><tr><td width='100%' class='bt' align='left'>");
			choiceXml.append(shortcomment);
			choiceXml.append("</td></tr>\r\n");
			choiceXml.append("</table>");
		}
		choiceXml.append("\r\n");
		return choiceXml; 
	}
	
	/**
	 * Maximum size shared by both tick-box components.
	 */
	static final Dimension choiceBoxSize = new Dimension(20, 20);
	
	//for checked status
	public static class RadioChoice extends JRadioButton {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Instantiated by the HTML view for single-choice rows; disabled so the review cannot be
		 * changed by clicking.
		 */
		public RadioChoice() {
			super();
			this.setMaximumSize(choiceBoxSize);
			this.setBackground(QuestionView.backgroundColor);
			this.setEnabled(false);
		}
		
		//get checked status
		public String selectedText() {
			return String.valueOf(isSelected());
		}
		
		/**
		 * Set from the checkedAsString object parameter; Boolean.parseBoolean gives true only for
		 * 'true' in any letter case, and anything else unchecks.
		 */
		public void setCheckedAsString(String selected) {
			this.setSelected(Boolean.parseBoolean(selected));
		}
	}
	
	public static class CheckChoice extends JCheckBox {
		/**
		 * Custom checked and unchecked icons, loaded once when the class is first used.
		 */
		static ImageIcon tickIcon = SwingStyle.readImageIcon("tick.gif");
		static ImageIcon untickedIcon = SwingStyle.readImageIcon("unticked.gif");
		private static final long serialVersionUID = 1L;
		
		/**
		 * Disabled like RadioChoice; opaque so the background color is painted behind the icon.
		 */
		public CheckChoice() {
			super();
			this.setMaximumSize(choiceBoxSize);
			this.setBackground(QuestionView.backgroundColor);
			this.setSelectedIcon(tickIcon);
			this.setIcon(untickedIcon);
			this.setOpaque(true);
			this.setEnabled(false);
		}
		
		//get checked status
		public String selectedText() {
			return String.valueOf(isSelected());
		}
		
		public void setCheckedAsString(String selected) {
			this.setSelected(Boolean.parseBoolean(selected));
		}
	}
	
	/**
	 * Rebuilds the font tags and the shared bodyOpen from QuestionView's colors, then sets the
	 * text color on this pane and every nested component. For example, background (255,255,255)
	 * and text (0,0,0) give bgcolor #ffffff and TEXT #000000. Rendered text changes only on the
	 * next renderChoices call.
	 */
	public void refreshColors() {
		initFontTags();
		backgroundHex = String.format("#%02x%02x%02x",
				  QuestionView.backgroundColor.getRed(),
				  QuestionView.backgroundColor.getGreen(),
				  QuestionView.backgroundColor.getBlue());
		
		foregroundHex = String.format("#%02x%02x%02x",
				QuestionView.textColor.getRed(),
				QuestionView.textColor.getGreen(),
				QuestionView.textColor.getBlue());
		bodyOpen = "<body bgcolor='" + backgroundHex + "' TEXT='" + foregroundHex + "'>\n\n<table width='100%'>";
		applyForeground(this);
	}
	/**
	 * Recurses depth-first through containers; initFontTags runs again at every level.
	 */
	public void applyForeground(Component c) {
		initFontTags();
		c.setForeground(QuestionView.textColor);
		if(c instanceof Container) {
			Component[] comps = ((Container)c).getComponents();
			for(Component cc : comps) {
				applyForeground(cc);
			}
		}
	}
	/**
	 * Shared by all panes and overwritten by both refresh methods.
	 */
	static volatile String backgroundHex = "#FFFFFF";
	static volatile String foregroundHex = "#000000";
	/**
	 * Does the same hex and bodyOpen rebuild as refreshColors, but pushes the background color
	 * instead and leaves the font tags unchanged.
	 */
	public void refreshBackgroundColors() {//refresh the components' background colors
		backgroundHex = String.format("#%02x%02x%02x",
				  QuestionView.backgroundColor.getRed(),
				  QuestionView.backgroundColor.getGreen(),
				  QuestionView.backgroundColor.getBlue());
		
		foregroundHex = String.format("#%02x%02x%02x",
				QuestionView.textColor.getRed(),
				QuestionView.textColor.getGreen(),
				QuestionView.textColor.getBlue());
		bodyOpen = "<body bgcolor='" + backgroundHex + "' TEXT='" + foregroundHex + "'>\n\n<table width='100%'>";
		applyBackground(this);
	}
	
	/**
	 * Recurses through containers like applyForeground.
	 */
	public void applyBackground(Component c) {
		c.setBackground(QuestionView.backgroundColor);
		if(c instanceof Container) {
			Component[] comps = ((Container)c).getComponents();
			for(Component cc : comps) {
				applyBackground(cc);
			}
		}
	}
}
