package exam.session;

/**
 * Gives a bank's learner data to the views that show it.
 */
public interface LeitnerProvider {
	/**
	 * The Leitner boxes and miss counts of the bank.
	 */
	LeitnerData getLeitnerData();
	/**
	 * The scores of the bank's finished attempts.
	 */
	ProgressReport getProgressReport();
}
