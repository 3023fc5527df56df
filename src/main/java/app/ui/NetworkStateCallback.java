/*
 * Relays connectivity callbacks, which arrive off the main thread, to EsApp as DeferredTask mode 0
 * posts: true when a network appears, false when one is lost.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import com.valrovio.es.EsApp;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final EsApp app;

    public NetworkStateCallback(EsApp app) {
        super();
        this.app = app;
    }

    @Override
    public final void onAvailable(Network network) {
        EsApp.mainHandler.post(new DeferredTask(app, true, 0));
    }

    @Override
    public final void onLost(Network network) {
        EsApp.mainHandler.post(new DeferredTask(app, false, 0));
    }
}
