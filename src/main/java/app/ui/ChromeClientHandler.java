package app.ui;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.valrovio.es.MainActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Riceve il risultato del selettore di file e gli insets della finestra per
 * {@link MainActivity}.
 */
public final class ChromeClientHandler implements ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public ChromeClientHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The pending callback gets the chooser result once and is then cleared, so a second
        // result finds nothing waiting.
        ValueCallback<Uri[]> callback = activity.fileChooserCallback;
        if (callback != null) {
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                    result.getResultCode(), result.getData()));
        }
        activity.fileChooserCallback = null;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat impl) {
        Insets bars = impl.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // updateInsets must run only after both insets and keyboardHeight are set.
        activity.insets = bars;
        // tastiera: se visibile, ne conserva il margine inferiore
        activity.keyboardHeight = impl.isVisible(WindowInsetsCompat.Type.ime()) ? impl.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
        activity.updateInsets();
        return WindowInsetsCompat.CONSUMED;
    }
}
