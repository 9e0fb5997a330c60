package app.scoreboard.ui;

import java.util.Observable;

/**
 * Holds one value of a bank (a map, a list or an item) with its item type, and tells its
 * observers when the value or its contents change.
 */
public class ObservableWrapper extends Observable {
	public volatile ItemType itemType;
	private volatile Object value;

	public void set(Object value, ItemType itemType) {
		this.value = value;
		this.itemType = itemType;
		// notifyObservers() goes through the override below, so observers are told even when the
		// value is unchanged.
		notifyObservers();
	}
	public Object get() {
		return value;
	}
	public Object getValue() {
		return value;
	}
	public Object getItem() {
		return value;
	}
	public void notifyObservers(Object arg) {
		// Observable skips observers unless changed is set, so every call here notifies them.
		setChanged();
		super.notifyObservers(arg);
	}
}
