package app.ui;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.functions.Function0;

/** dialogo con un solo bottone che esegue l'azione. */
public final class DialogHelper {
    public final Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, String text, String ok, Function0 action) {
        new MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(ok, new ClickDelegate(action)).show();
    }
}
