package quiz.model;

import java.io.Serializable;

/**
 * The conditions of a test: seconds per question, pass percent and whether the number of
 * correct options is shown.
 */
public class TestEnvironment implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile String name;
	/**
	 * Defaults are 60 seconds per question, 70 percent to pass, and the number of correct options
	 * shown.
	 */
	private volatile int secsperq = 60;
	/**
	 * A percentage, so 70 means 70 out of 100.
	 */
	private volatile double passpercent = 70;
	private volatile boolean shownoc = true;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSecsperq() {
		return secsperq;
	}
	public void setSecsperq(int secsperq) {
		this.secsperq = secsperq;
	}
	public double getPasspercent() {
		return passpercent;
	}
	public void setPasspercent(double passpercent) {
		this.passpercent = passpercent;
	}
	public boolean isShownoc() {
		return shownoc;
	}
	public void setShownoc(boolean shownoc) {
		this.shownoc = shownoc;
	}
}
