package app.ui;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import script.ScriptValues;

/** webview dell'interfaccia: ospita il bridge JS -> nativo e carica la pagina dagli asset locali. */
public final class BridgeWebView extends WebView {
    public final Object host;
    public boolean destroyed;

    static {
        // Runs once at class load and switches off content debugging for every WebView in the
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    public BridgeWebView(MainActivity context, WebHost host) {
        super(context);
        this.host = host;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A fixed text zoom keeps the system font-size setting from rescaling the page.
        settings.setTextZoom(100);
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // The injected download hook calls tap.postMessage, so this name must match the script.
        addJavascriptInterface(new JsBridge(this), "tap");
        setWebViewClient(new AssetWebViewClient(this));
        setWebChromeClient(host.createChromeClient());
    }

    /** chiama app().function(args...) nella pagina, se app è definita. */
    public void callFunction(String function, Object... args) {
        // e.g. callFunction("x", a, b) runs app().x(A,B), where A and B are the JS literals of a
        // and b. function is pasted in as is, so it must be a plain member name.
        StringBuilder js = new StringBuilder("if (typeof app === 'function') app()."
                + function + '(');
        int i = 0;
        for (Object arg : args) {
            if (i++ > 0) {
                js.append(',');
            }
            js.append(js(arg));
        }
        js.append(')');
        evaluateScript(js.toString());
    }

    /** ux().callback(id, data) nella pagina ospitata, solo se id è una stringa non vuota. */
    public void sendCallback(Object id, Object data) {
        if (id instanceof String s && !s.isEmpty()) {
            evaluateScript("ux().callback(" + js(id) + ',' + js(data) + ')');
        }
    }

    /** Esegue lo script nella pagina con un {@code post} su {@code mainHandler}. */
    public void evaluateScript(String script) {
        if (destroyed) {
            // webview già distrutta: niente da eseguire
            return;
        }
        // Always posted, even when already on the main thread, so calls from any thread run in
        // posting order.
        EsApp.mainHandler.post(() -> evaluateJavascript(script, null));
    }

    public void loadAppPage(String queryString) {
        // An empty queryString adds no '?'. queryString must not be null.
        loadUrl("https://appassets.androidplatform.net/ui/app.html"
                + (queryString.isEmpty() ? "" : "?" + queryString));
    }

    @Override
    public void destroy() {
        // prima di qualunque altra cosa: dopo questo evaluateScript è un no-op.
        destroyed = true;
        stopLoading();
        // The interface is removed before super.destroy(), while the webview is still usable.
        removeJavascriptInterface("tap");
        super.destroy();
    }

    public boolean getDestroyed() {
        return destroyed;
    }

    /** valore Java come letterale JS. */
    private static String js(Object value) {
        return ScriptValues.toLiteral(value);
    }
}
