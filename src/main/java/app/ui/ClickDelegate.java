package app.ui;

import android.content.DialogInterface;

import t5.a_2;

public final class ClickDelegate implements DialogInterface.OnClickListener {
    public final a_2 action;

    public ClickDelegate(a_2 action) {
        this.action = action;
    }

    /**
     * Runs the action for any button; the dialog and button index are ignored.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.action.a();
    }
}
