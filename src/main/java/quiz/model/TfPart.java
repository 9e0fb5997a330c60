package quiz.model;

/**
 * A single-choice part whose two options are True and False; True starts as the correct one.
 */
public class TfPart extends ScqPart {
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
