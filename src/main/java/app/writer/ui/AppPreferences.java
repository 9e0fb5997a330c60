/*
 * Holds the editor's single preference store, in the user preference node of this package;
 * getInstance returns it.
 */
package app.writer.ui;

import app.core.PreferenceStore;

import java.util.prefs.Preferences;

/**
 * The editor's preferences, in their own node.
 */
public class AppPreferences extends PreferenceStore {
	private static final AppPreferences instance = new AppPreferences();

	private AppPreferences() {
		prefs = Preferences.userNodeForPackage(AppPreferences.class);
	}
	public static AppPreferences getInstance() {
		return instance;
	}
}
