package cache;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import app.ui.BuildStateCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import storage.CacheStore;
import util.AppLog;

/**
 * Valore corrente e, per ogni valore, l'insieme dei giorni (yyyy-MM-dd) in cui è stato quello
 * corrente; COUNT_KEY conta i giorni registrati, LAST_KEY è l'ultimo.
 */
public final class LruStore {
    public static final Preferences.Key<String> KEY = PreferencesKeys.stringKey("value");
    public static final Preferences.Key<Long> COUNT_KEY = PreferencesKeys.longKey("count");
    public static final Preferences.Key<String> LAST_KEY = PreferencesKeys.stringKey("last");

    /** la chiave del cui insieme fa parte key, o null. */
    public Preferences.Key<Set<String>> findKey(Preferences prefs, String key) {
        for (Map.Entry<Preferences.Key<?>, Object> entry : prefs.asMap().entrySet()) {
            if (entry.getValue() instanceof Set<?> set && set.contains(key)) {
                return (Preferences.Key<Set<String>>) entry.getKey();
            }
        }
        return null;
    }

    /** toglie key dall'insieme che la contiene. */
    public void removeEntry(MutablePreferences prefs, String key) {
        Preferences.Key<Set<String>> found = findKey(prefs, key);
        if (found != null) {
            Set<String> set = new HashSet<>(prefs.get(found));
            set.remove(key);
            prefs.set(found, set);
        }
    }

    /** registra che oggi value è il valore corrente. */
    public void update(CacheStore store, String value) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        store.edit(new BuildStateCallback(this, today, value, AppLog.stringSetKey(value), 2));
    }
}
