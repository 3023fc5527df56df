/*
 * Receives JSON strings that page JavaScript sends on a WebView background thread and passes each
 * parsed object to the main thread as a MainThreadTask of mode 11.
 */
package app.ui;

import android.webkit.JavascriptInterface;

import com.valrovio.es.EsApp;

import org.json.JSONObject;

public final class JsBridge {
    public final BridgeWebView handler;

    public JsBridge(BridgeWebView handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public final void postMessage(String json) {
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            // Malformed JSON is dropped silently and nothing is posted.
            return;
        }
        EsApp.mainHandler.post(new MainThreadTask(11, handler, root));
    }
}
