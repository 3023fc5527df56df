/*
 * When the toggle changes, this first closes the bottom sheet and then passes the inverse of the
 * new checked state to the activity's setMode. Checking the switch gives setMode(false), and
 * unchecking it gives setMode(true).
 */
package app.ui;

import android.widget.CompoundButton;

import com.valrovio.es.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final BottomSheetDialog dialog;
    public final MainActivity activity;

    public CheckedChangeListener(MainActivity activity, BottomSheetDialog dialog) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.dialog.dismiss();
        this.activity.setMode(!z);
    }
}
