/*
 * Connects WebView chrome events to MainActivity state. Console messages are consumed. A
 * fullscreen custom view is laid over rootLayout with the system bars hidden. File chooser
 * requests go through the activity's filePickerLauncher, and the pending callback is stored on the
 * activity.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valrovio.es.MainActivity;

public final class WebChromeHandler extends WebChromeClient {
    public final MainActivity activity;

    public WebChromeHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage msg) {
        // Returning true marks the message as handled, so WebView skips its default console
        // logging.
        return true;
    }

    @Override
    public final void onHideCustomView() {
        activity.hideCustomView();
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Any custom view already shown is cleared before this one is stored and attached.
        activity.hideCustomView();
        activity.customView = view;
        activity.customViewCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        activity.rootLayout.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setSystemBarsHidden(true);
    }

    @Override
    public final boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // WebView expects each file chooser callback to receive a value, so a still-pending older
        // one is cancelled with null before the new one replaces it.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = callback;
        try {
            androidx.activity.result.ActivityResultLauncher<Intent> launcher = activity.filePickerLauncher;
            Intent intent = params.createIntent();
            launcher.launch(intent);
            return true;
        } catch (Exception e) {
            // Returning false tells WebView that this callback will not be invoked, so the stored
            // reference is cleared as well.
            activity.fileChooserCallback = null;
            return false;
        }
    }
}
