/*
 * Function1 that sends a JSONObject back to a BridgeWebView as the reply to the message identified
 * by msgId; both mode branches do the same sendCallback and return Unit.
 */
package app.ui;

import org.json.JSONObject;

public final class ResultCallback implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final BridgeWebView owner;
    public final Object msgId;

    public ResultCallback(BridgeWebView owner, Object msgId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.msgId = msgId;
    }

    @Override
    public final Object invoke(Object o) {
        BridgeWebView webView = owner;
        // The argument must be a JSONObject or null, or this cast throws before anything is sent.
        JSONObject payload = (JSONObject) o;
        switch (mode) {
            case 0:
                {
                    webView.sendCallback(msgId, payload);
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    webView.sendCallback(msgId, payload);
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
