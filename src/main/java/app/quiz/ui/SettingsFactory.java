/*
 * A single preference store for the viewer, kept in the user preference node of this class's
 * package.
 */
package app.quiz.ui;

import app.core.PreferenceStore;

import java.util.prefs.Preferences;

/**
 * The viewer's preferences, in their own node.
 */
public class SettingsFactory extends PreferenceStore {
	public static final String bankKeyPrefix = "bankKeyPrefix";
	/**
	 * Built once when the class loads, and getInstance returns this same store.
	 */
	private static final SettingsFactory instance = new SettingsFactory();

	private SettingsFactory() {
		prefs = Preferences.userNodeForPackage(SettingsFactory.class);
	}
	public static SettingsFactory getInstance() {
		return instance;
	}
}
