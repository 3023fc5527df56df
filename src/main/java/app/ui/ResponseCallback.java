/*
 * Holds the follow-up code run when an asynchronous result comes back, choosing by mode and
 * casting the two stored objects and the incoming argument to that mode's types. Mode 0 turns an
 * HttpResult into the JSON reply for a web view's request. Mode 1 finishes a page's leave step.
 * Any other mode writes a string into a CacheStore and refreshes the LruStore with it. Any
 * throwable, checked or not, leaves invoke unchanged.
 */
package app.ui;

import cache.LruStore;
import kotlin.Unit;
import storage.CacheStore;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ResponseCallback implements Function1 {
    public final int mode;

    public ResponseCallback(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    public final Object first, second;
    @Override
    public final Object invoke(Object e) {
        try {
            int mode = this.mode;
            Object b = this.second;
            Object a = this.first;
            switch (mode) {
                case 0:
                    BridgeWebView bridgeWebView = (BridgeWebView) a;
                    JSONObject jSONObject = (JSONObject) b;
                    HttpResult httpResult = (HttpResult) e;
                    // opt gives null when the request has no "callback" key, and that null is
                    // still passed to sendCallback.
                    Object opt = jSONObject.opt("callback");
                    int status = httpResult.status;
                    JSONObject jSONObject2 = new JSONObject();
                    Object parseJson = httpResult.parseJson();
                    // A body that does not parse becomes an empty object, and with status 0 it
                    // gets connection "no". So a failed request with no body sends
                    // {"data":{"connection":"no"}}, plus statusText if a message exists.
                    if (parseJson == null) {
                        JSONObject emptyData = new JSONObject();
                        parseJson = emptyData;
                        if (status == 0) {
                            emptyData.put("connection", "no");
                        }
                    }
                    jSONObject2.put("data", parseJson);
                    // "status" and "date" are only sent for a nonzero status.
                    if (status != 0) {
                        jSONObject2.put("status", status);
                        String date = httpResult.date;
                        if (date != null) {
                            jSONObject2.put("date", date);
                        }
                    }
                    String message = httpResult.message;
                    if (message != null) {
                        jSONObject2.put("statusText", message);
                    }
                    bridgeWebView.sendCallback(opt, jSONObject2);
                    return Unit.INSTANCE;
                case 1:
                    PageStackView pageStackView = (PageStackView) a;
                    PageView pageView = (PageView) b;
                    JSONObject jSONObject3 = (JSONObject) e;
                    // A non-null answer from the page's leave script is forwarded as videoView to
                    // the activity's main web view, if that view exists.
                    if (jSONObject3 != null) {
                        BridgeWebView webView = pageStackView.activity.webView;
                        if (webView != null) {
                            webView.callFunction("videoView", jSONObject3);
                        }
                    }
                    // The page is removed and destroyed whatever the answer, including the null
                    // given for an already destroyed view.
                    pageStackView.removeView(pageView);
                    pageView.destroy();
                    return Unit.INSTANCE;
                default:
                    LruStore lruStore = (LruStore) a;
                    String str = (String) b;
                    CacheStore cacheStore = (CacheStore) e;
                    // The string is stored in the CacheStore under LruStore.KEY before the
                    // LruStore is updated with that store and string.
                    cacheStore.store(LruStore.KEY, str);
                    lruStore.update(cacheStore, str);
                    // This mode returns null, while the other modes return Unit.INSTANCE.
                    return null;
            }
        } catch (Throwable r) {
            // Lets checked exceptions such as JSONException leave invoke(), whose signature cannot
            // declare them.
            throw rethrow(r);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast does no check at run time, so the throwable leaves
        // unwrapped. The RuntimeException return type lets callers write throw rethrow(r), but
        // this line always throws before any return.
        throw (T) thrown;
    }
}
