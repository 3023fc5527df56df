/*
 * Clears the activity's current-dialog field when a bottom sheet closes, but only if that field
 * still points at this same sheet. A newer sheet stored there in the meantime is left in place.
 */
package app.ui;

import android.content.DialogInterface;

import com.valrovio.es.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;

    public DismissListener(MainActivity activity, BottomSheetDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        if (activity.dialog == dialog) {
            activity.dialog = null;
        }
    }
}
