package exam.session;

import quiz.model.BankManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The scores of the finished attempts: a row per attempt {date, score %, environment name,
 * criteria name, attempt name}, and per section the right and wrong answers of all of them with
 * the percentage right.
 */
public class ProgressReport {
	private final ArrayList<Object[]> overallReport = new ArrayList<Object[]>();
	private final TreeMap<String, Integer[]> sectionCountReport = new TreeMap<String, Integer[]>();
	private final TreeMap<String, Integer> sectionReport = new TreeMap<String, Integer>();

	public ProgressReport(List<TestAttempt> attempts, BankManager bm) {
		for(TestAttempt a : attempts) {
			// An unfinished attempt adds neither a row nor section counts.
			if(!a.isFinished()) continue;
			// Uses the finish time when it is set, and the creation date otherwise.
			overallReport.add(new Object[]{a.getFinishtime() == null ? a.getCreationDate() : a.getFinishtime(),
					a.getScore(), a.getEnvname(), a.getCrtname(), a.getName()});
			for(Map.Entry<String, Integer[]> me : a.getSectionwiseReportsNew(bm).entrySet()) {
				Integer[] counts = sectionCountReport.get(me.getKey());
				if(counts == null) {
					// The first attempt's array is kept as it is. Later sums go into a new array,
					// so that array is never written to here.
					sectionCountReport.put(me.getKey(), me.getValue());
				} else {
					sectionCountReport.put(me.getKey(), new Integer[]{counts[0] + me.getValue()[0], counts[1] + me.getValue()[1]});
				}
			}
		}
		for(Map.Entry<String, Integer[]> me : sectionCountReport.entrySet()) {
			Integer[] counts = me.getValue();
			// Integer division rounds down, so 2 right and 1 wrong gives 66.
			sectionReport.put(me.getKey(), counts[0] * 100 / (counts[0] + counts[1]));
		}
	}
	public ArrayList<Object[]> getOverallReport() {
		return overallReport;
	}
	public Map<String, Integer[]> getSectionCountReport() {
		return sectionCountReport;
	}
	public Map<String, Integer> getSectionReport() {
		return sectionReport;
	}
}
