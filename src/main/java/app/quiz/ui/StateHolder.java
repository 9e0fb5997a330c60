package app.quiz.ui;

import java.util.HashMap;

/**
 * The learner's own state of the question being shown: the note kept for it.
 */
public class StateHolder {
	volatile String qid;
	volatile HashMap<String, String> notes;

	public String getNotes() {
		// Null when no notes map is set or no note exists for qid.
		return notes == null ? null : notes.get(qid);
	}
}
