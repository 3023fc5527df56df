package app.ui;

import android.webkit.ValueCallback;

import org.json.JSONObject;

/** converte la stringa ricevuta in JSONObject (null se non è un oggetto JSON) e la passa al callback. */
public final class JsonValueCallback implements ValueCallback<String> {
    public final kotlin.jvm.functions.Function1 callback;

    public JsonValueCallback(kotlin.jvm.functions.Function1 callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(String s) {
        JSONObject config = null;
        try {
            // Only text starting with '{' is parsed. Arrays, other values, null and invalid JSON
            // all yield null, and callback.i runs exactly once either way.
            if (s != null && s.startsWith("{")) {
                config = new JSONObject(s);
            }
        } catch (Exception ignored) {
            // JSON non valido: si consegna null
        }
        callback.invoke(config);
    }
}
