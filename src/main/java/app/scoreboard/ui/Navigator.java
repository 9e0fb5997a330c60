package app.scoreboard.ui;

/**
 * Steps through an ordered set of items (the questions of a test attempt or of a Leitner box)
 * while keeping a current position.
 */
public interface Navigator {
	/**
	 * hasNext and hasPrevious tell whether getNext and getPrevious have an item to return.
	 */
	Object getNext();
	Object getPrevious();
	boolean hasNext();
	boolean hasPrevious();
	Object get(int i);
	int getIndex(Object item);
	int getCount();
	Object getCurrentObject();
	int getCurrentIndex();
}
