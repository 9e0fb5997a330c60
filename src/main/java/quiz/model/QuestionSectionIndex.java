/*
 * Keeps each question's section ids in one map, guarded by the object lock. The reverse direction
 * is answered by scanning every entry, so a lookup by section takes time in proportion to the
 * number of questions.
 */
package quiz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Which sections each question is in. The question to sections lists are the only store, so the
 * section to questions direction, read from them, always agrees.
 */
public class QuestionSectionIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, List<Integer>> sectionsByQid = new HashMap<String, List<Integer>>();

	public synchronized List<Integer> getSectionIdsForQuestion(String qid) {
		return sectionsByQid.get(qid);
	}
	/**
	 * HashMap.put keeps the caller's list itself, so later changes the caller makes to that list
	 * show up here.
	 */
	public synchronized void setSectionIdsForQuestion(String qid, List<Integer> sectionIds) {
		sectionsByQid.put(qid, sectionIds);
	}
	public synchronized List<String> getQuestionIdsForSection(int sectionId) {
		List<String> qids = new ArrayList<String>();
		Iterator<Map.Entry<String, List<Integer>>> it = sectionsByQid.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, List<Integer>> me = it.next();
			// A question listed in the same section twice is still added only once, because each
			// map entry is visited once.
			if(me.getValue().contains(sectionId)) qids.add(me.getKey());
		}
		return qids;
	}
	public synchronized void removeSectionId(int sectionId) {
		Iterator<List<Integer>> it = sectionsByQid.values().iterator();
		while(it.hasNext()) {
			// The Integer cast makes List.remove(Object) drop the value rather than the element at
			// that index; only its first occurrence is removed.
			it.next().remove((Integer)sectionId);
		}
	}
	public synchronized void removeQuestion(String qid) {
		sectionsByQid.remove(qid);
	}
	public synchronized void renameQuestion(String oldQid, String newQid) {
		// When the old qid is missing, the map is left unchanged and no entry is made for the new
		// qid.
		List<Integer> ids = sectionsByQid.remove(oldQid);
		if(ids != null) sectionsByQid.put(newQid, ids);
	}
}
