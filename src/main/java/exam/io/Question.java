/*
 * Mutable holder for one question as read by the loaders and written by the exporters. Each option
 * is a String[] where index 0 is the text, 1 an explanation or null, 2 "true" or "false" for
 * correctness and, where present, 3 whether the text is HTML. The three HTML flags tell exporters
 * whether question text, exhibit and explanation hold markup.
 */
package exam.io;

import java.util.ArrayList;

public class Question {
	private String questionId;
	/**
	 * Exporters group or filter questions by this value.
	 */
	private String knowledgeArea;
	private String toughness;
	private String questionText;
	private String explanation;
	private String exhibit;
	private String topic;
	private ArrayList<String[]> options;
	/**
	 * Image names; XmlExporter writes each one as a figure element.
	 */
	private ArrayList<String> images;
	private boolean flagged;
	private boolean textHtml;
	private boolean exhibitHtml;
	private boolean explanationHtml;
	
	
	public String getKnowledgeArea() {
		return knowledgeArea;
	}
	public void setKnowledgeArea(String knowledgeArea) {
		this.knowledgeArea = knowledgeArea;
	}
	public String getToughness() {
		return toughness;
	}
	public void setToughness(String toughness) {
		this.toughness = toughness;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getQuestionText() {
		return questionText;
	}
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}
	public String getExplanation() {
		return explanation;
	}
	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}
	public String getExhibit() {
		return exhibit;
	}
	public void setExhibit(String exhibit) {
		this.exhibit = exhibit;
	}
	public ArrayList<String[]> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<String[]> options) {
		this.options = options;
	}
	public ArrayList<String> getImages() {
		return images;
	}
	public void setImages(ArrayList<String> images) {
		this.images = images;
	}
	
	/**
	 * Requires options to be non-null; a null text or explanation appears as "null". Only the
	 * first three entries of each option are shown.
	 */
	public String format() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.questionText);
		
		for(String[] opt: this.options) {
			builder.append(" {" + opt[0] + ", " + opt[1] + ", " + opt[2] + "} ");
		}
		
		builder.append(this.explanation);
		
		return builder.toString();
	}
	
	public boolean isFlagged() {
		return flagged;
	}
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	public boolean isTextHtml() {
		return textHtml;
	}
	public void setTextHtml(boolean isHtml) {
		this.textHtml = isHtml;
	}
	public boolean isExhibitHtml() {
		return exhibitHtml;
	}
	public void setExhibitHtml(boolean isHtml) {
		this.exhibitHtml = isHtml;
	}
	public boolean isExplanationHtml() {
		return explanationHtml;
	}
	public void setExplanationHtml(boolean isHtml) {
		this.explanationHtml = isHtml;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	
}
