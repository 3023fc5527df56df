/*
 * Handles three kinds of completion, chosen by kind, casting its three Object fields to match.
 * Kind 0 receives a JSON reply or null: null means the server gave no answer, so the page bars are
 * rebuilt and an offline notice is shown; otherwise the stored JsActionHandler runs. Kind 1 moves
 * a downloaded file into place and then always resumes a UiArchiveInstaller. Any other kind stores
 * a downloaded file and reports the outcome to a callback as JSON.
 */
package app.ui;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import java.io.File;

import util.AppLog;
import kotlin.io.FilesKt;

public final class DownloadResponseHandler implements kotlin.jvm.functions.Function1 {
    public final Object first;
    public final Object second;
    public final int kind;
    public final Object third;

    @Override
    public final java.lang.Object invoke(java.lang.Object p0) {
        try {
            int kind = this.kind;
            Object first = this.first;
            Object second = this.second;
            Object third = this.third;
            ResultCallback callback;
            java.io.File tmp;
            MainActivity activity;
            switch(kind) {
                case 0 : 
                    {
                        PageView page = (PageView)first;
                        activity = (MainActivity)second;
                        JsActionHandler action = (JsActionHandler)third;
                        org.json.JSONObject json = (org.json.JSONObject)p0;
                        // The page may be null; waiting is hidden first in either outcome.
                        if(page != null) {
                            page.hideWaiting();
                        }
                        // A null reply is the only case shown to the user; the dialog's OK button
                        // has no action, so nothing else changes.
                        if(json == null) {
                            if(page != null) {
                                page.buildBars();
                            }
                            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                            String localized = EsApp.localized("Nessuna connessione", "No connection");
                            builder.setTitle(localized);
                            localized = EsApp.localized("Il server non risponde, resti offline.", "The server is not answering, you stay offline.");
                            builder.setMessage(localized);
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        }
                        else {
                            action.invoke();
                        }
                        break;
                    }
                case 1 : 
                    {
                        tmp = (java.io.File)first;
                        java.io.File extracted = (java.io.File)second;
                        UiArchiveInstaller install = (UiArchiveInstaller)third;
                        HttpResult response = (HttpResult)p0;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(response, "response");
                        // The file is moved only for a success with content; an empty or failed
                        // download leaves extracted untouched.
                        if((response.isSuccess()) && (tmp.length() > 0)) {
                            File parent = extracted.getParentFile();
                            if(parent != null) {
                                parent.mkdirs();
                            }
                            if(!tmp.renameTo(extracted)) {
                                FilesKt.copyTo(tmp, extracted, false, 8192);
                            }
                        }
                        // The temp file is deleted and the installer resumed whatever the outcome,
                        // so the install step runs even when this download failed; after a rename
                        // the delete finds no file.
                        tmp.delete();
                        install.invoke();
                        break;
                    }
                default : 
                    {
                        callback = (ResultCallback)first;
                        tmp = (java.io.File)second;
                        java.io.File file = (java.io.File)third;
                        HttpResult response = (HttpResult)p0;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(response, "response");
                        // 403 and 404 count as an absent file, not an error: the callback gets ok
                        // true, missing true and 0 bytes, so callers can tell it apart from a
                        // failed transfer, which gets ok false.
                        if((response.status == 403) || (response.status == 404)) {
                            org.json.JSONObject json = new org.json.JSONObject().put("ok", true).put("missing", true).put("bytes", 0);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(json, "put(...)");
                            callback.invoke(json);
                        }
                        else if(!response.isSuccess()) {
                            org.json.JSONObject json = new org.json.JSONObject().put("ok", false);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(json, "ok(...)");
                            callback.invoke(json);
                        }
                        else {
                            File parent = tmp.getParentFile();
                            if(parent != null) {
                                parent.mkdirs();
                            }
                            // The length is read before the move, since after a rename the source
                            // path no longer exists and length() would return 0.
                            final long bytes = file.length();
                            // Here the downloaded file is the source and tmp the destination; if
                            // rename fails, the copy throws when tmp already exists.
                            if(!file.renameTo(tmp)) {
                                FilesKt.copyTo(file, tmp, false, 8192);
                            }
                            org.json.JSONObject json = new org.json.JSONObject().put("ok", true).put("bytes", bytes);
                            kotlin.jvm.internal.Intrinsics.checkNotNull(json);
                            callback.invoke(json);
                        }
                        // The downloaded file is deleted in every branch; after a successful
                        // rename nothing remains at that path.
                        file.delete();
                        break;
                    }
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * kind comes last; each branch expects first, second and third in its own order and types.
     */
    public DownloadResponseHandler(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
