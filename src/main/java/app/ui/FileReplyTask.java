package app.ui;

/** consegna alla pagina il file letto (base64). */
public final class FileReplyTask implements Runnable {
    public final BridgeWebView webView;
    public final Object callbackId;
    public final String data;

    public FileReplyTask(BridgeWebView webView, Object callbackId, String data) {
        this.webView = webView;
        this.callbackId = callbackId;
        this.data = data;
    }

    @Override
    public void run() {
        webView.sendCallback(callbackId, data);
    }
}
