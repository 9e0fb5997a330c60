package quiz.model;

/**
 * Told how far a background bank load has got, and once when the bank is read.
 */
public interface LoadListener {
	/**
	 * 0 to 100. It is called only when the whole percentage changes.
	 */
	void progressed(int percentage);
	/**
	 * bs.getBank() is null when the read failed.
	 */
	void done(BankStore bs);
}
