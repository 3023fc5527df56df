package app.ui;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import log.AppLog;

/**
 * Sets the connection flag to showLoading, then launches the app again.
 */
public final class OfflineModeAction implements t5.a_2 {
    public final MainActivity activity;
    public final boolean showLoading;

    @Override
    public final java.lang.Object a() {
        int marker = MainActivity.initMarker;
        EsApp app = EsApp.instance;
        AppLog.app().setConnectionEnabled(this.showLoading);
        this.activity.launchApp();
        return i5.h.a;
    }

    public OfflineModeAction(MainActivity activity, boolean showLoading) {
        this.activity = activity;
        this.showLoading = showLoading;
    }
}
