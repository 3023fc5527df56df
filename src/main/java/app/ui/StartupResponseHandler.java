/*
 * Function1 that handles JSON replies for MainActivity in one of two modes. Mode 0 queues the
 * object with a FALSE flag on pendingPayloads and drains the queue. Any other mode treats the
 * object as the launch check reply and takes exactly one path: server unavailable, a
 * required-update dialog, a build download, or continuing the launch.
 */
package app.ui;

import com.valrovio.es.MainActivity;

import org.json.JSONObject;

import util.AppLog;

public final class StartupResponseHandler implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final MainActivity activity;

    public StartupResponseHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object o) {
        MainActivity act = activity;
        JSONObject obj = (JSONObject) o;
        switch (mode) {
            case 0:
                {
                    act.pendingPayloads.add(new kotlin.Pair(obj, Boolean.FALSE));
                    act.drainPendingPayloads();
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    // A null reply is the only case treated as the server not answering.
                    if (obj == null) {
                        AppLog.log("launch: server not answering");
                        act.onServerUnavailable();
                    } else {
                        JSONObject update = obj.optJSONObject("update");
                        if (update != null && update.optBoolean("required")) {
                            AppLog.log("launch: update required");
                            DialogHelper dialogHelper = act.dialogHelper;
                            // Without a dialogHelper, a required update ends here: the launch
                            // neither continues nor downloads.
                            if (dialogHelper != null) {
                                dialogHelper.show(update.optString("title"), update.optString("text"),
                                        update.optString("ok"), new ActivityAction(act, 1));
                            }
                        } else {
                            JSONObject build = obj.optJSONObject("build");
                            if (build != null) {
                                Object id = build.opt("id");
                                // The id is compared as text, so a numeric id 42 matches a
                                // configured build "42"; a missing id gives null, which differs
                                // from any non-null configured value and so leads to a download.
                                String buildId = id != null ? id.toString() : null;
                                if (!kotlin.jvm.internal.Intrinsics.areEqual(buildId, AppLog.app().getConfig().getString("build"))) {
                                    String url = build.optString("url");
                                    act.downloadUpdate(url, build.optString("sha256"), buildId);
                                    // Returning here skips continueLaunch and leaves the launch to
                                    // the download path.
                                    return kotlin.Unit.INSTANCE;
                                }
                            }
                            act.continueLaunch();
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
