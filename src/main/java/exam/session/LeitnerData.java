package exam.session;

import quiz.model.Question2;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Each question's Leitner box (0 to 3) and how often it was missed. A right answer moves a
 * question up one box, a wrong one sends it back to box 0 and counts a miss.
 */
public class LeitnerData implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, Integer> qidleitnerboxmap = new HashMap<String, Integer>();
	private final HashMap<String, Integer> missedmap = new HashMap<String, Integer>();

	/**
	 * Returns the map itself, not a copy, so changes made through it change this data.
	 */
	synchronized public HashMap<String, Integer> getQidleitnerboxmap() {
		return qidleitnerboxmap;
	}
	synchronized public Integer getLeitnerBox(String qid) {
		return qidleitnerboxmap.get(qid);
	}
	synchronized public Integer getMissedCount(String qid) {
		return missedmap.get(qid);
	}
	/**
	 * Moves the questions of an attempt by their answers; unanswered ones stay where they are.
	 */
	synchronized public void update(TestAttempt attempt) {
		for(String qid : attempt.getQids()) {
			Question2.AnswerStatus status = attempt.getAnswerStatus(qid);
			// A question not yet in the map goes to box 1 on its first right answer. Box 3 is the
			// top, so a question in box 3 stays there.
			if(status == Question2.AnswerStatus.CORRECT) {
				Integer box = qidleitnerboxmap.get(qid);
				qidleitnerboxmap.put(qid, box == null ? 1 : Math.min(box + 1, 3));
			} else if(status == Question2.AnswerStatus.INCORRECT) {
				Integer missed = missedmap.get(qid);
				qidleitnerboxmap.put(qid, 0);
				missedmap.put(qid, missed == null ? 1 : missed + 1);
			}
		}
	}
}
