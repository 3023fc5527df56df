package app.ui;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import java.io.File;

import log.AppLog;
import q5.l_2;

/**
 * kind 0 handles a server reply, 1 moves a download into place before an install task, and any
 * other value finishes a file download reported to a callback.
 */
public final class DownloadResponseHandler implements t5.l_2 {
    public final Object first;
    public final Object second;
    public final int kind;
    public final Object third;

    @Override
    public final java.lang.Object i(java.lang.Object p0) {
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
                        int marker = MainActivity.initMarker;
                        if(page != null) {
                            page.hideWaiting();
                        }
                        // A null reply means no answer: the bars are rebuilt and an OK-only dialog
                        // appears. The action runs only when a reply arrives.
                        if(json == null) {
                            if(page != null) {
                                page.buildBars();
                            }
                            q3.b_2 builder = new q3.b_2(activity);
                            g.b_2 params = (g.b_2)builder.h;
                            EsApp app = EsApp.instance;
                            AppLog.app();
                            String localized = EsApp.localized("Nessuna connessione", "No connection");
                            params.d = localized;
                            AppLog.app();
                            localized = EsApp.localized("Il server non risponde, resti offline.", "The server is not answering, you stay offline.");
                            params.f = localized;
                            params.g = "OK";
                            params.h = null;
                            builder.a().show();
                        }
                        else {
                            action.a();
                        }
                        break;
                    }
                case 1 : 
                    {
                        tmp = (java.io.File)first;
                        java.io.File extracted = (java.io.File)second;
                        InstallTask install = (InstallTask)third;
                        HttpResult response = (HttpResult)p0;
                        int marker = MainActivity.initMarker;
                        u5.g_2.e(response, "response");
                        // The file moves into place only after a successful, non-empty download;
                        // otherwise the existing extracted file is kept. The install runs either
                        // way.
                        if((response.isSuccess()) && (tmp.length() > 0)) {
                            File parent = extracted.getParentFile();
                            if(parent != null) {
                                parent.mkdirs();
                            }
                            if(!tmp.renameTo(extracted)) {
                                l_2.o0(tmp, extracted);
                            }
                        }
                        // Runs on every path; after a successful rename there is nothing left to
                        // delete.
                        tmp.delete();
                        install.a();
                        break;
                    }
                default : 
                    {
                        callback = (ResultCallback)first;
                        // Here second is the destination and third the downloaded file.
                        tmp = (java.io.File)second;
                        java.io.File file = (java.io.File)third;
                        HttpResult response = (HttpResult)p0;
                        u5.g_2.e(response, "response");
                        // 403 and 404 count as ok with missing set and 0 bytes, so the callback
                        // sees an absent file, not a failure.
                        if((response.status == 403) || (response.status == 404)) {
                            org.json.JSONObject json = new org.json.JSONObject().put("ok", true).put("missing", true).put("bytes", 0);
                            u5.g_2.d(json, "put(...)");
                            callback.i(json);
                        }
                        else if(!response.isSuccess()) {
                            org.json.JSONObject json = new org.json.JSONObject().put("ok", false);
                            u5.g_2.d(json, "ok(...)");
                            callback.i(json);
                        }
                        else {
                            File parent = tmp.getParentFile();
                            if(parent != null) {
                                parent.mkdirs();
                            }
                            // The size is read before the move, since the source is renamed away.
                            final long bytes = file.length();
                            if(!file.renameTo(tmp)) {
                                l_2.o0(file, tmp);
                            }
                            org.json.JSONObject json = new org.json.JSONObject().put("ok", true).put("bytes", bytes);
                            u5.g_2.b(json);
                            callback.i(json);
                        }
                        // The downloaded file is removed in all three outcomes.
                        file.delete();
                        break;
                    }
            }
            return i5.h.a;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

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
