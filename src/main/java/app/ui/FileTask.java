package app.ui;

import android.util.Base64;

import androidx.emoji2.text.n_2;

import com.valrovio.es.EsApp;

import i5.h;
import q5.l_2;
import t5.a_2;

import java.io.File;

/**
 * Mode 0 re-queues this task as mode 1 in the background. Mode 1 reads and encodes the file, then
 * posts the result to the main thread.
 */
public final class FileTask implements a_2 {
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
    public final Object a() {
        int mode = this.mode;
        h hVar = h.a;
        Object param = this.data;
        BridgeWebView callback = this.callback;
        File file = this.file;
        switch (mode) {
            case 0:
                HttpUtils.runInBackground(new FileTask(file, callback, param, 1));
                return hVar;
            default:
                // On a read failure the empty string is posted, so the callback always gets a
                // reply.
                String str = "";
                try {
                    // Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
                    str = Base64.encodeToString(l_2.s0(file), 2);
                }catch(Exception e){}
                EsApp.mainHandler.post(new n_2(callback, param, str, 3));
                return hVar;
        }
    }
}
