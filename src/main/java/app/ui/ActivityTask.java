/*
 * Runs one of three activity operations chosen by kind: 0 recreates the activity, 1 reports a
 * failed offline start, and any other value refreshes the window insets. It holds only the
 * activity and the kind, so it can be posted as a Runnable.
 */
package app.ui;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import util.AppLog;

public final class ActivityTask implements java.lang.Runnable {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void run() {
        int kind = this.kind;
        MainActivity activity = this.activity;
        String offlineUnavailable;
        switch(kind) {
            case 0 : 
                {
                    activity.recreate();
                    break;
                }
            case 1 : 
                {
                    // Acts only while the loading screen is still up and no app view has been
                    // built; once the app view exists, a late run of kind 1 does nothing.
                    if((activity.loadingView != null) && (activity.appView == null)) {
                        // With the connection disabled, shows an error whose button runs
                        // ActivityAction kind 2. Texts are Italian/English pairs.
                        if(!AppLog.app().isConnectionEnabled()) {
                            AppLog.log("launch: offline start failed");
                            // The view is read into a local so that the null check and the
                            // showError call both use the same reference.
                            LoadingView loadingView = activity.loadingView;
                            if(loadingView != null) {
                                offlineUnavailable = EsApp.localized("Modalit\u00E0 offline non disponibile", "Offline mode unavailable");
                                loadingView.showError(offlineUnavailable, null, EsApp.localized("Torna online", "Go online"), new ActivityAction(activity, 2));
                            }
                        }
                    }
                    break;
                }
            default : 
                {
                    activity.updateInsets();
                    break;
                }
        }
    }

    public ActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
