package androidx.emoji2.text;

import app.ui.BridgeWebView;

/** consegna alla pagina il file letto (base64). */
public final class n_2 implements Runnable {
    public final BridgeWebView webView;
    public final Object callbackId;
    public final String data;
    public final int kind;

    public n_2(BridgeWebView webView, Object callbackId, String data, int kind) {
        this.webView = webView;
        this.callbackId = callbackId;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        webView.sendCallback(callbackId, data);
    }
}
