package app.ui;

import org.json.JSONObject;

/** ciò che il bridge si aspetta da chi lo ospita. */
public interface WebHost {
    /**
     * Called with the given webview and the parsed JSON of each bridge message.
     */
    void onBridgeMessage(BridgeWebView webView, JSONObject json);

    /** il processo di rendering della WebView è terminato. */
    void onPageClosed(BridgeWebView webView);

    /** il chrome client va costruito da chi ospita. */
    WebChromeHandler createChromeClient();
}
