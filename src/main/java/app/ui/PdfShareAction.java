/*
 * Runs one PDF viewer action chosen by kind: 0 closes the activity, 1 prints the document, and any
 * other value shares it.
 */
package app.ui;

import android.content.Intent;

import com.valrovio.es.PdfActivity;

public final class PdfShareAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final PdfActivity activity;

    @Override
    public final java.lang.Object invoke() {
        Intent intent;
        int kind = this.kind;
        Object object;
        PdfActivity activity = this.activity;
        switch(kind) {
            case 0 : 
                {
                    activity.finish();
                    object = kotlin.Unit.INSTANCE;
                    break;
                }
            case 1 : 
                {
                    activity.printDocument();
                    object = kotlin.Unit.INSTANCE;
                    break;
                }
            default : 
                {
                    // Throws NullPointerException here if activity is null, before the intent is
                    // built.
                    activity.getClass();
                    // The chosen app may read the document URI.
                    intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, activity.documentUri()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                    // A chooser with no title asks the user to pick the receiving app each time.
                    activity.startActivity(Intent.createChooser(intent, null));
                    object = kotlin.Unit.INSTANCE;
                    break;
                }
        }
        return object;
    }

    public PdfShareAction(PdfActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
