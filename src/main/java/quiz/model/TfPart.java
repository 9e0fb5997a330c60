package quiz.model;

/**
 * A single-choice part whose two options are True and False; True starts as the correct one.
 */
public class TfPart extends ScqPart {
	private static final long serialVersionUID = 1L;
	/**
	 * True is added first, so it is option 0 and starts correct; False is option 1.
	 */
	public TfPart() {
		Choice t = new Choice();
		t.setStatement("True");
		t.setCorrect(true);
		Choice f = new Choice();
		f.setStatement("False");
		getOptions().add(t);
		getOptions().add(f);
	}
}
