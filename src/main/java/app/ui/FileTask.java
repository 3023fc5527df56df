/*
 * Reads a file off the main thread and hands its Base64 text to a web view. Mode 0 only schedules
 * a mode-1 copy of itself through HttpUtils.runInBackground. Mode 1 reads all the bytes, encodes
 * them without line breaks, and posts a FileReplyTask to the main handler carrying the web view
 * and the caller's parameter.
 */
package app.ui;

import android.util.Base64;

import com.valrovio.es.EsApp;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

import java.io.File;

public final class FileTask implements Function0 {
    public final int mode;

    public FileTask(File file, BridgeWebView callback, Object param, int mode) {
        this.mode = mode;
        this.file = file;
        this.callback = callback;
        this.data = param;
    }

    public final File file;
    public final BridgeWebView callback;
    public final Object data;

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Object param = this.data;
        BridgeWebView callback = this.callback;
        File file = this.file;
        switch (mode) {
            case 0:
                HttpUtils.runInBackground(new FileTask(file, callback, param, 1));
                return Unit.INSTANCE;
            default:
                // If the read or the encoding fails, a reply is still posted, carrying this
                // initial value.
                String str = "";
                try {
                    str = Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP);
                }catch(Exception e){}
                EsApp.mainHandler.post(new FileReplyTask(callback, param, str));
                return Unit.INSTANCE;
        }
    }
}
