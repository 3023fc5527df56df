package app.ui;

import android.view.View;

import org.json.JSONObject;

/** 11 consegna un messaggio del bridge, 14 chiude un pop animato, 15 chiude un push animato. */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public MainThreadTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11 -> {
                BridgeWebView web = (BridgeWebView) first;
                ((WebHost) web.host).onBridgeMessage(web, (JSONObject) second);
            }
            case 14 -> {
                ((PageStackView) first).animating = false;
                ((DispatchTask) second).invoke();
            }
            default -> {
                ((PageStackView) first).animating = false;
                View previous = (View) second;
                previous.setVisibility(View.INVISIBLE);
                previous.setTranslationX(0f);
            }
        }
    }
}
