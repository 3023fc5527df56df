package app.ui;

import android.content.DialogInterface;

import com.valrovio.es.MainActivity;

import j3.h;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final h dialog;

    public DismissListener(MainActivity activity, h dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Clears the activity's dialog only if it is still this one, so an older dialog's dismissal
     * never clears a newer dialog.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        h hVar = this.dialog;
        MainActivity activity = this.activity;
        if (activity.dialog == hVar) {
            activity.dialog = null;
        }
    }
}
