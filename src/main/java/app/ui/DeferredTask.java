/*
 * Runs one of three main-thread actions chosen by mode on an untyped target: updating EsApp's
 * network flag and notifying its pending listeners, showing or hiding a View, or answering a
 * ResultCallback with an {"ok": flag} object. Callers must pair each mode with the matching target
 * type, or the cast inside run throws a ClassCastException.
 */
package app.ui;

import android.view.View;

import com.valrovio.es.EsApp;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;

    public DeferredTask(Object target, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    final EsApp app_ = (EsApp) target;
                    final boolean nowAvailable = flag;
                    // Listeners fire only on a real transition, so a repeated report of the same
                    // state notifies nobody.
                    final boolean changed = app_.networkAvailable != nowAvailable;
                    if (changed) {
                        app_.networkAvailable = nowAvailable;
                        // Iterating a copy made by toList lets a listener add or remove entries
                        // without disturbing this loop.
                        Iterator iterator = kotlin.collections.CollectionsKt.toList(app_.getPendingListeners()).iterator();
                        while (iterator.hasNext()) {
                            ((kotlin.jvm.functions.Function0) iterator.next()).invoke();
                        }
                    }
                    return;
                }
            case 1:
                {
                    View view = (View) target;
                    view.setVisibility(flag ? View.VISIBLE : View.GONE);
                    return;
                }
            default:
                {
                    ResultCallback callback = (ResultCallback) target;
                    JSONObject result;
                    try {
                        result = new JSONObject().put("ok", flag);
                    } catch (JSONException e) {
                        // Writing throw here makes the compiler treat this branch as ending, so
                        // result counts as assigned; sneakyThrow itself throws before it could
                        // return.
                        throw sneakyThrow(e);
                    }
                    callback.invoke(result);
                    return;
                }
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
