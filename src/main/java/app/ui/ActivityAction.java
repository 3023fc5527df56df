/*
 * Runs one activity-level action chosen by the integer kind when invoked as a Kotlin no-argument
 * function, and returns Unit for every kind so it can serve as a Function0 callback.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;

import com.valrovio.es.MainActivity;

import util.AppLog;

/** azioni dell'attività selezionate da {@code kind}. */
public final class ActivityAction implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final int kind;

    public ActivityAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kinds 0 and 1 both open the store URL from settings in a viewer. Kinds 2 and 5 set the
        // connection flag to true or false before calling startLaunch, and 3 calls startLaunch
        // alone. Kind 4 opens this app's notification settings, and any other value, including
        // negatives, falls to launchApp.
        switch (kind) {
            case 0 -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse(AppLog.settings().getStoreUrl())));
            case 1 -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse(AppLog.settings().getStoreUrl())));
            case 2 -> {
                AppLog.settings().setConnectionEnabled(true);
                activity.startLaunch();
            }
            case 3 -> activity.startLaunch();
            case 4 -> activity.startActivity(new Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            case 5 -> {
                AppLog.settings().setConnectionEnabled(false);
                activity.startLaunch();
            }
            default -> activity.launchApp();
        }
        return kotlin.Unit.INSTANCE;
    }
}
