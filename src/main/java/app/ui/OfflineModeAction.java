/*
 * Sets the app's connection-enabled flag from showLoading and then relaunches through the
 * activity; the flag is set first so the launch sees the new value.
 */
package app.ui;

import com.valrovio.es.MainActivity;

import util.AppLog;

public final class OfflineModeAction implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final boolean showLoading;

    @Override
    public final java.lang.Object invoke() {
        AppLog.app().setConnectionEnabled(this.showLoading);
        this.activity.launchApp();
        return kotlin.Unit.INSTANCE;
    }

    public OfflineModeAction(MainActivity activity, boolean showLoading) {
        this.activity = activity;
        this.showLoading = showLoading;
    }
}
