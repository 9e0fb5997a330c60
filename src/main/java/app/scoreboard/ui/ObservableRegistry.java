/*
 * Keeps one shared map from string keys to Observable objects, reached through the static
 * INSTANCE; the private constructor stops other instances being made.
 */
package app.scoreboard.ui;

import java.util.HashMap;
import java.util.Observable;

public class ObservableRegistry 
{
    public static ObservableRegistry INSTANCE = new ObservableRegistry();
    public HashMap<String,Observable> observables = new HashMap<String,Observable>();

    private Observable find(String key) 
    {
        return observables.get(key);
    }

    private ObservableRegistry() { }
}
