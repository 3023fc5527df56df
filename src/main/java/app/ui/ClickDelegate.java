/*
 * Adapts a dialog button press to the stored no-argument action, ignoring which dialog and which
 * button index fired it.
 */
package app.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class ClickDelegate implements DialogInterface.OnClickListener {
    public final Function0 action;

    public ClickDelegate(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.action.invoke();
    }
}
