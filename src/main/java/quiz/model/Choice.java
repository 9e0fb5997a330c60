/*
 * Holds one option's statement, its short comment, whether it is correct and whether its text is
 * HTML, each in a volatile field.
 */
package quiz.model;

import java.io.Serializable;

/**
 * One option of a choice question, with the comment shown on review.
 */
public class Choice implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile String statement;
	private volatile String shortcomment;
	private volatile boolean correct;
	private volatile boolean HTML;

	public String getStatement() {
		return statement;
	}
	public void setStatement(String statement) {
		this.statement = statement;
	}
	public String getShortcomment() {
		return shortcomment;
	}
	public void setShortcomment(String shortcomment) {
		this.shortcomment = shortcomment;
	}
	/**
	 * Question2.evaluate compares this flag with the learner's selection for the option, so a
	 * right answer selects every correct option and no other.
	 */
	public boolean isCorrect() {
		return correct;
	}
	public void setCorrect(boolean correct) {
		this.correct = correct;
	}
	public boolean isHTML() {
		return HTML;
	}
	public void setHTML(boolean HTML) {
		this.HTML = HTML;
	}
}
