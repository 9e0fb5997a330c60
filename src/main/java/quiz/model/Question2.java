/*
 * Stores a question's texts with their HTML flags, its author id and its SpecificPart. The static
 * methods grade a response object. getAnswerStatus first asks isAnswered and calls evaluate only
 * when something is chosen or placed. Both methods reduce the response to plain lists: selections
 * keeps the first column of any boolean rows, and names trims strings and drops blank ones.
 */
package quiz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A question of a bank. Its type-specific part holds the options or drag-and-drop items; the
 * statics here read a learner's response against that part.
 */
public class Question2 implements Serializable {
	private static final long serialVersionUID = 1L;
	public enum QuestionType {MCQ, SCQ, TF, FIB, DND}
	public enum AnswerStatus {NOT_ANSWERED, CORRECT, INCORRECT}

	private volatile String qid;
	private volatile int toughness;
	private volatile String problemstatement;
	private volatile boolean HTML;
	private volatile String explanation;
	private volatile boolean explHTML;
	private volatile String hint;
	private volatile boolean hintHTML;
	private volatile String exhibit;
	private volatile boolean exhibitHTML;
	private volatile int[] urls;
	private volatile int[] imgs;
	private volatile int authorid;
	private volatile SpecificPart specificPart;

	public Question2() {
	}
	/**
	 * Sets every field except exhibit and exhibitHTML, which stay null and false until setExhibit
	 * is called; exhibitHTML has no setter.
	 */
	public Question2(String qid, int toughness, String problemstatement, boolean HTML,
			String explanation, boolean explHTML, String hint, boolean hintHTML, int[] urls,
			int[] imgs, int authorid, SpecificPart specificPart) {
		this.qid = qid;
		this.toughness = toughness;
		this.problemstatement = problemstatement;
		this.HTML = HTML;
		this.explanation = explanation;
		this.explHTML = explHTML;
		this.hint = hint;
		this.hintHTML = hintHTML;
		this.urls = urls;
		this.imgs = imgs;
		this.authorid = authorid;
		this.specificPart = specificPart;
	}

	/**
	 * A response counts as answered when it selects an option (boolean[], or boolean[][] rows of
	 * {selected, struck}), or places at least one name (a drag-and-drop map).
	 */
	public static boolean isAnswered(SpecificPart sp, Object ur) {
		// A null response is never answered, so getAnswerStatus gives NOT_ANSWERED without calling
		// evaluate.
		if(ur == null) return false;
		if(ur instanceof boolean[] || ur instanceof boolean[][]) {
			for(boolean s : selections(ur)) {
				if(s) return true;
			}
			return false;
		}
		// A map whose values are all null, blank or of another type counts as unanswered.
		if(ur instanceof Map) {
			for(Object v : ((Map)ur).values()) {
				if(!names(v).isEmpty()) return true;
			}
			return false;
		}
		// Any other non-null response counts as answered, and evaluate returns false for it, so
		// its status is INCORRECT.
		return true;
	}

	/**
	 * Choice parts: the selections are in displayed order, where displayed option i is stored
	 * option order[i] (order entries past the option count are skipped); the response is right
	 * when exactly the correct options are selected. Drag-and-drop parts: every target's placed
	 * names must be among the names associated with it.
	 */
	public static boolean evaluate(SpecificPart sp, Object ur, Integer[] order) {
		if(sp instanceof Choice2 && (ur instanceof boolean[] || ur instanceof boolean[][])) {
			List<Choice> opts = ((Choice2)sp).getOptions();
			// Example: with three options and order {2, 0, 1}, the displayed list is option 2,
			// option 0, option 1. An entry such as 5 is skipped, which shortens the list the
			// selections must match.
			if(order != null) {
				List<Choice> shown = new ArrayList<Choice>(opts.size());
				for(Integer i : order) {
					if(i < opts.size()) shown.add(opts.get(i));
				}
				opts = shown;
			}
			boolean[] sel = selections(ur);
			// A selection array whose length differs from the displayed option count is graded
			// wrong rather than raising an error.
			if(sel.length != opts.size()) return false;
			for(int i = 0; i < sel.length; i++) {
				// Example: if the correct flags are {T, F, T}, selections {T, F, T} pass and {T,
				// F, F} fail at index 2.
				if(sel[i] != opts.get(i).isCorrect()) return false;
			}
			return true;
		}
		if(sp instanceof DndPart && ur instanceof Map) {
			Map answers = (Map)ur;
			// Only keys that have associations are checked, so names placed under any other key
			// are ignored.
			for(Map.Entry<String, Object> e : ((DndPart)sp).getAssociations().entrySet()) {
				List<String> ok = names(e.getValue());
				List<String> got = names(answers.get(e.getKey()));
				// An empty placement is wrong only when the key has correct names; otherwise every
				// placed name must be among them. Example: with ok [A, B], got [B] passes and got
				// [C] fails; with ok empty, got [A] fails.
				if(got.isEmpty() ? !ok.isEmpty() : !ok.containsAll(got)) return false;
			}
			return true;
		}
		// A part and a response of mismatched kinds, or a null part, are graded wrong.
		return false;
	}

	public static AnswerStatus getAnswerStatus(SpecificPart sp, Object ur, Integer[] order) {
		if(!isAnswered(sp, ur)) return AnswerStatus.NOT_ANSWERED;
		return evaluate(sp, ur, order) ? AnswerStatus.CORRECT : AnswerStatus.INCORRECT;
	}

	private static boolean[] selections(Object ur) {
		if(ur instanceof boolean[]) return (boolean[])ur;
		boolean[][] rows = (boolean[][])ur;
		boolean[] sel = new boolean[rows.length];
		for(int i = 0; i < rows.length; i++) {
			// Takes column 0 of each row, the selected flag, and ignores the struck column.
			sel[i] = rows[i][0];
		}
		return sel;
	}

	private static List<String> names(Object v) {
		// A single String gives one entry and a String[] gives its alternatives; null or any other
		// type gives none.
		String[] arr = v instanceof String ? new String[]{(String)v} : v instanceof String[] ? (String[])v : new String[0];
		List<String> ret = new ArrayList<String>();
		for(String s : arr) {
			// Trimming lets " A " match "A" in evaluate, and null or blank entries are dropped.
			if(s != null && s.trim().length() > 0) ret.add(s.trim());
		}
		return ret;
	}

	public String getQid() {
		return qid;
	}
	public void setQid(String qid) {
		this.qid = qid;
	}
	public int getToughness() {
		return toughness;
	}
	public void setToughness(int toughness) {
		this.toughness = toughness;
	}
	public String getProblemstatement() {
		return problemstatement;
	}
	public void setProblemstatement(String problemstatement) {
		this.problemstatement = problemstatement;
	}
	public boolean isHTML() {
		return HTML;
	}
	public String getExplanation() {
		return explanation;
	}
	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}
	public boolean isExplHTML() {
		return explHTML;
	}
	public String getHint() {
		return hint;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	public boolean isHintHTML() {
		return hintHTML;
	}
	public String getExhibit() {
		return exhibit;
	}
	public void setExhibit(String exhibit) {
		this.exhibit = exhibit;
	}
	public boolean isExhibitHTML() {
		return exhibitHTML;
	}
	public int[] getUrls() {
		return urls;
	}
	public void setUrls(int[] urls) {
		this.urls = urls;
	}
	public int[] getImgs() {
		return imgs;
	}
	public void setImgs(int[] imgs) {
		this.imgs = imgs;
	}
	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}
	public SpecificPart getSpecificPart() {
		return specificPart;
	}
	public void setSpecificPart(SpecificPart specificPart) {
		this.specificPart = specificPart;
	}
}
