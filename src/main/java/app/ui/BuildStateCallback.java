/*
 * Handles results that arrive after three kinds of work, chosen by state. State 0 finishes a UI
 * build download: on failure it deletes the archive and falls back to the local launch, and on
 * success it hands the archive to UiArchiveInstaller on a background thread. State 1 does the same
 * for an offline stage download, reporting {"ok": false} to the callback on failure and passing
 * archive, stage directory and callback to a DispatchTask on success. Any other state edits a
 * MutablePreferences as a recently used key list, evicting one entry when the count would reach
 * 30.
 */
package app.ui;

import com.valrovio.es.MainActivity;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import util.AppLog;
import util.Closer;
import cache.LruStore;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

public final class BuildStateCallback implements kotlin.jvm.functions.Function1 {
    public final int state;
    /**
     * The Object fields are cast per state: in state 0 payload is the archive, label the build
     * name, context the activity and extra the expected checksum; state 1 uses archive, tray
     * label, stage directory and callback; other states use the store, the key, a name and the set
     * key.
     */
    public final Object payload;
    public final Object label;

    public final Object context;
    public final Object extra;

    @Override
    public final java.lang.Object invoke(java.lang.Object p0) {
        try {
            int state = this.state;
            Object payload = this.payload;
            Object label = this.label;
            String extra;
            ResultCallback callback;
            MainActivity activity;
            switch(state) {
                case 0 : 
                    {
                        final File tgz = (File)payload;
                        String build = (String)label;
                        activity = (MainActivity)this.context;
                        final String str = (String)this.extra;
                        HttpResult resp = (HttpResult)p0;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(resp, "response");
                        // On failure the archive is deleted before falling back to launchLocal, so
                        // no downloaded file is left behind.
                        if(!resp.isSuccess()) {
                            tgz.delete();
                            AppLog.log(("launch: build " + build + " not installed " + resp.message));
                            activity.launchLocal();
                        }
                        else {
                            // extra becomes the expected SHA-256 and label the tag that
                            // UiArchiveInstaller reports back when it finishes.
                            HttpUtils.runInBackground(new UiArchiveInstaller(activity, tgz, str, build));
                        }
                        return kotlin.Unit.INSTANCE;
                    }
                case 1 : 
                    {
                        final File tgz = (File)payload;
                        Object tray = label;
                        callback = (ResultCallback)this.extra;
                        File stage = (File)context;
                        HttpResult resp = (HttpResult)p0;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(resp, "response");
                        if(!resp.isSuccess()) {
                            tgz.delete();
                            String message = resp.message;
                            AppLog.log(("offline stage " + tray + ": " + message));
                            // The callback always receives a JSON object; a failed download is
                            // reported as ok false rather than thrown.
                            JSONObject json = new JSONObject().put("ok", false);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(json, "ok(...)");
                            callback.invoke(json);
                        }
                        else {
                            // The callback is passed on, so this branch sends no reply itself on
                            // success.
                            HttpUtils.runInBackground(new DispatchTask(tgz, stage, callback, 1));
                        }
                        return kotlin.Unit.INSTANCE;
                    }
                default : 
                    {
                        LruStore cacheStore = (LruStore)payload;
                        String key = (String)label;
                        extra = (String)this.extra;
                        Preferences.Key cacheKey = (Preferences.Key)context;
                        MutablePreferences prefs = (MutablePreferences)p0;
                        // A missing count reads as 0, so the first new key stores a count of 1.
                        final Long defaultLastUsed = 0L;
                        String currentKey = (String)Closer.getOrDefault(prefs, LruStore.LAST_KEY, "");
                        // The key matches the last one used: the entry is rebuilt only when the
                        // stored key's name differs from extra. The count and LAST_KEY stay
                        // unchanged.
                        if(currentKey.equals(key)) {
                            Preferences.Key storedKey = cacheStore.findKey(prefs, key);
                            if(storedKey != null && !storedKey.getName().equals(extra)) {
                                // Edits lock the store object, so callbacks sharing the same store
                                // do not interleave their read-modify-write steps.
                                synchronized(cacheStore) {
                                    cacheStore.removeEntry(prefs, key);
                                    // A copy of the stored set is edited and written back rather
                                    // than changing the set read from prefs.
                                    HashSet keys = new HashSet<>((Collection)Closer.getOrDefault(prefs, cacheKey, new HashSet<>()));
                                    keys.add(key);
                                    prefs.set(cacheKey, keys);
                                }
                            }
                        }
                        else {
                            Preferences.Key countKey = LruStore.COUNT_KEY;
                            long count = (Long)Closer.getOrDefault(prefs, countKey, defaultLastUsed);
                            // Drops the oldest entry when the count would reach 30.
                            if(count + 1L == 30L) {
                                synchronized(cacheStore) {
                                    // The count is read again inside the lock and the eviction
                                    // sets it to that value minus one; e.g. 29 becomes 28, and the
                                    // final update below stores 29 again.
                                    long lastUsed = (Long)Closer.getOrDefault(prefs, countKey, defaultLastUsed);
                                    String oldestSetName = "";
                                    Set value = new HashSet<>();
                                    String oldestKey = null;
                                    // Scans every preference whose value is a Set and keeps the
                                    // string that sorts first across all of them, with the name of
                                    // the set holding it; on ties the first one seen is kept.
                                    for(Object item : prefs.asMap().entrySet()) {
                                        Map.Entry entry = (Map.Entry)item;
                                        if(entry.getValue() instanceof Set) {
                                            Set dates = (Set)entry.getValue();
                                            for(String date : (Set<String>)dates) {
                                                if(oldestKey != null && oldestKey.compareTo(date) <= 0) {
                                                    continue;
                                                }
                                                oldestSetName = ((Preferences.Key)entry.getKey()).getName();
                                                oldestKey = date;
                                                value = dates;
                                            }
                                        }
                                    }
                                    // The chosen set is copied, the oldest string removed, and the
                                    // copy written back under a string-set key built from the
                                    // found name.
                                    HashSet cacheKey2 = new HashSet<>(value);
                                    cacheKey2.remove(oldestKey);
                                    prefs.set(AppLog.stringSetKey(oldestSetName), cacheKey2);
                                    Preferences.Key countKey2 = LruStore.COUNT_KEY;
                                    count = lastUsed - 1L;
                                    prefs.set(countKey2, count);
                                }
                            }
                            // A new key is added to the set under cacheKey, the count grows by one
                            // and the key becomes LAST_KEY, so a repeat call with the same key
                            // takes the first branch; adding a duplicate leaves the HashSet
                            // unchanged.
                            HashSet keys = new HashSet<>((Collection)Closer.getOrDefault(prefs, cacheKey, new HashSet<>()));
                            keys.add(key);
                            prefs.set(cacheKey, keys);
                            prefs.set(LruStore.COUNT_KEY, count + 1L);
                            prefs.set(LruStore.LAST_KEY, key);
                        }
                        // This state returns null while the other states return Unit.
                        return null;
                    }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Generic constructor: arguments come as payload, label, extra, context and then state, an
     * order that differs from the field order.
     */
    public BuildStateCallback(Object payload, Object label, Object extra, Object context, int state) {
        this.state = state;
        this.payload = payload;
        this.label = label;
        this.extra = extra;
        this.context = context;
    }

    /**
     * Builds a state 0 callback: the temp archive becomes payload, the build name label, the
     * activity context and the expected checksum extra.
     */
    public BuildStateCallback(MainActivity activity, java.io.File defaultTemp, String defaultDownloaded, String expectedSha) {
        this.state = 0;
        this.payload = defaultTemp;
        this.label = defaultDownloaded;
        this.context = activity;
        this.extra = expectedSha;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
