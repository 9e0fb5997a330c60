package quiz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Everything a bank file holds. The getters hand out the live collections, which the
 * BankManager's wrappers share.
 */
public class Bank implements Serializable {
	private static final long serialVersionUID = 1L;
	private final BankMetaData metaData = new BankMetaData();
	private final HashMap<Integer, Section> sections = new HashMap<Integer, Section>();
	private final HashMap<Integer, ToughnessLevel> toughnessLevels = new HashMap<Integer, ToughnessLevel>();
	private final ArrayList<TestEnvironment> testEnvironments = new ArrayList<TestEnvironment>();
	private final HashMap<String, List<TestCriteria>> testcriteria = new HashMap<String, List<TestCriteria>>();//test environment name ==> its criteria in order
	private final HashMap<String, Question2> questions = new HashMap<String, Question2>();
	private final HashMap<Integer, Author> authors = new HashMap<Integer, Author>();
	private final HashMap<Integer, ImageInfo> imgs = new HashMap<Integer, ImageInfo>();
	private final HashMap<Integer, UrlEntry> urls = new HashMap<Integer, UrlEntry>();
	private final HashMap<Integer, StudyRef> studyrefs = new HashMap<Integer, StudyRef>();
	/**
	 * Holds only what the last computeInfoMatrix counted.
	 */
	private final HashMap<String, Integer> infomatrix = new HashMap<String, Integer>();
	private final QuestionSectionIndex questionSectionIndex = new QuestionSectionIndex();
	private volatile String toughnessLabel = "Toughness";
	private volatile String sectionLabel = "Section";

	public BankMetaData getMetaData() {
		return metaData;
	}
	public HashMap<Integer, Section> getSections() {
		return sections;
	}
	public HashMap<Integer, ToughnessLevel> getToughnessLevels() {
		return toughnessLevels;
	}
	public ArrayList<TestEnvironment> getTestEnvironments() {
		return testEnvironments;
	}
	public HashMap<String, List<TestCriteria>> getTestcriteria() {
		return testcriteria;
	}
	public HashMap<String, Question2> getQuestions() {
		return questions;
	}
	public HashMap<Integer, Author> getAuthors() {
		return authors;
	}
	public HashMap<Integer, ImageInfo> getImgs() {
		return imgs;
	}
	public HashMap<Integer, UrlEntry> getUrls() {
		return urls;
	}
	public HashMap<Integer, StudyRef> getStudyrefs() {
		return studyrefs;
	}
	public HashMap<String, Integer> getInfomatrix() {
		return infomatrix;
	}
	public QuestionSectionIndex getQuestionSectionIndex() {
		return questionSectionIndex;
	}
	public String getToughnessLabel() {
		return toughnessLabel;
	}
	public String getSectionLabel() {
		return sectionLabel;
	}

	/**
	 * Refills the info matrix with question counts: "<sectionId>_<toughnessId>" for each section
	 * a question is in, "-1_<toughnessId>" for questions in no section and "_<toughnessId>" for
	 * each level's total.
	 */
	public synchronized void computeInfoMatrix() {
		infomatrix.clear();
		Iterator<Question2> it = questions.values().iterator();
		while(it.hasNext()) {
			Question2 q = it.next();
			List<Integer> secIds = questionSectionIndex.getSectionIdsForQuestion(q.getQid());
			// A question with no section entry, or with an empty list, is counted under -1.
			if(secIds == null || secIds.size() == 0) {
				count("-1_" + q.getToughness());
			} else {
				for(Integer secId : secIds) {
					count(secId + "_" + q.getToughness());
				}
			}
			// The level total is counted once per question. For example, a toughness 2 question in
			// sections 4 and 7 adds 1 to each of 4_2, 7_2 and _2.
			count("_" + q.getToughness());
		}
	}
	/**
	 * A key is set to 1 the first time it is seen.
	 */
	private void count(String key) {
		Integer n = infomatrix.get(key);
		infomatrix.put(key, n == null ? 1 : n + 1);
	}

	public List<String> getQuestionIds(TestCriteria tc) {
		return getQuestionIds(tc, false);
	}
	/**
	 * Type 2 lists ids that may lack "<qid prefix>."; each is given as the bank's key. An id that
	 * is not in the bank is left out, or kept as listed when includeDetails is true. Type 3 selects
	 * nothing here; any other type selects every question, ordered by qid.
	 */
	public List<String> getQuestionIds(TestCriteria tc, boolean includeDetails) {
		List<String> ret = new ArrayList<String>();
		if(tc.getType() == 3) return ret;
		if(tc.getType() != 2) {
			ret.addAll(questions.keySet());
			// This is string order, so "10" sorts before "9".
			Collections.sort(ret);
			return ret;
		}
		// The listed order is kept, and so are repeats.
		for(String id : tc.getQuestionIds()) {
			String qid = resolveQid(id);
			if(qid != null) {
				ret.add(qid);
			} else if(includeDetails) {
				ret.add(id);
			}
		}
		return ret;
	}
	private String resolveQid(String id) {
		// An exact key wins over the prefixed form. With prefix "P", id "7" becomes "P.7" only
		// when "7" is not itself a key.
		if(questions.containsKey(id)) return id;
		String qid = metaData.getQidPrefix() + "." + id;
		return questions.containsKey(qid) ? qid : null;
	}

	/**
	 * Lists what is wrong with a criteria: listed ids that are not in the bank or are listed
	 * twice, and a local criteria that selects no question. Empty when it is fine.
	 */
	public List<String> validate(TestCriteria tc) {
		List<String> problems = new ArrayList<String>();
		if(tc.getType() == 2) {
			HashSet<String> seen = new HashSet<String>();
			for(String id : tc.getQuestionIds()) {
				String qid = resolveQid(id);
				if(qid == null) {
					problems.add("Question id " + id + " is not in the bank");
				} else if(!seen.add(qid)) {
					problems.add("Question id " + id + " is listed more than once");
				}
			}
		}
		// Type 3 always selects nothing here, so it is not checked for emptiness.
		if(tc.getType() != 3 && getQuestionIds(tc).isEmpty()) {
			problems.add("No questions are selected");
		}
		return problems;
	}
}
