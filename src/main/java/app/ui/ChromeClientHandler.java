package app.ui;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.valrovio.es.MainActivity;

import p0.t1_2;
import p0.v1_2;

/**
 * Riceve il risultato del selettore di file e gli insets della finestra per
 * {@link MainActivity}.
 */
public final class ChromeClientHandler implements d.b_2, p0.p_2 {
    public final MainActivity activity;

    public ChromeClientHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object o) {
        // The pending callback gets the chooser result once and is then cleared, so a second
        // result finds nothing waiting.
        d.a_2 result = (d.a_2) o;
        ValueCallback<Uri[]> callback = activity.fileChooserCallback;
        if (callback != null) {
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                    result.g, result.h));
        }
        activity.fileChooserCallback = null;
    }

    @Override
    public v1_2 c(View v, v1_2 insets) {
        t1_2 impl = insets.a;
        h0.c_2 bars = impl.f(135);
        // updateInsets must run only after both insets and topInset are set.
        activity.insets = bars;
        // tipo 8: se visibile, ne conserva il margine inferiore
        activity.topInset = impl.o(8) ? impl.f(8).d : 0;
        activity.updateInsets();
        return v1_2.b;
    }
}
