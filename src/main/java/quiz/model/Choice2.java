package quiz.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A question part answered by ticking options, in stored order.
 */
public abstract class Choice2 extends SpecificPart {
	private static final long serialVersionUID = 1L;
	/**
	 * This is stored order. Question2.evaluate maps displayed positions to it through an order
	 * array.
	 */
	private volatile List<Choice> options = new ArrayList<Choice>();

	public List<Choice> getOptions() {
		return options;
	}
	public void setOptions(List<Choice> options) {
		this.options = options;
	}
}
