/*
 * Acts on the installed flag: true stores build under the config key build and resumes the
 * activity's launch, while false hands over to launchLocal instead.
 */
package launch;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

/** esito dell'installazione dell'interfaccia, sul thread principale. */
public final class PostResult implements Runnable {
    public final boolean installed;
    public final MainActivity activity;
    public final String build;

    public PostResult(boolean installed, MainActivity activity, String build) {
        this.installed = installed;
        this.activity = activity;
        this.build = build;
    }

    @Override
    public void run() {
        if (installed) {
            // Saved before continueLaunch, so anything the continued launch runs already reads the
            // new build.
            EsApp.instance.getConfig().set("build", build);
            activity.continueLaunch();
        } else {
            activity.launchLocal();
        }
    }
}
