/*
 * Runs an action for a page, chosen by kind. Kind 0 lets the page's script run app().leave()
 * before switching to offline mode, or switches at once when there is no page. Any other kind
 * takes an action JSON: a popover with a page name opens that page through the activity, and
 * everything else goes to the page script's action function.
 */
package app.ui;

import com.valrovio.es.MainActivity;

import callbacks.ActionCallback;

public final class JsActionHandler implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final PageView page;
    public final Object data;

    @Override
    public final java.lang.Object invoke() {
        try {
            kotlin.Unit unit;
            int kind = this.kind;
            Object data = this.data;
            PageView page = this.page;
            switch(kind) {
                case 0 : 
                    {
                        OfflineModeAction offlineAction = (OfflineModeAction)data;
                        // With no page there is nothing to leave, so the offline action runs
                        // directly.
                        if(page == null) {
                            offlineAction.invoke();
                        }
                        else {
                            final ActionCallback continuation = new ActionCallback(offlineAction);
                            BridgeWebView web = page.web;
                            // A destroyed web view cannot run script, so the continuation gets
                            // null at once; otherwise it runs when the script result comes back
                            // through JsonValueCallback.
                            if(web.getDestroyed()) {
                                continuation.invoke(null);
                            }
                            else {
                                web.evaluateJavascript("app().leave()", new JsonValueCallback(continuation));
                            }
                        }
                        break;
                    }
                default : 
                    {
                        org.json.JSONObject action = (org.json.JSONObject)data;
                        // Throws NullPointerException here if page is null, before any other use
                        // of it.
                        page.getClass();
                        // Example: {"behavior":"popover","page":"x"} opens page x with params {};
                        // a popover whose page name is empty falls through to the script call.
                        if(kotlin.jvm.internal.Intrinsics.areEqual(action.optString("behavior"), "popover")) {
                            String str = action.optString("page");
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "optString(...)");
                            if(str.length() > 0) {
                                MainActivity activity = page.activity;
                                org.json.JSONObject json = new org.json.JSONObject().put("page", action.optString("page"));
                                org.json.JSONObject params = action.optJSONObject("params");
                                // optJSONObject gives null for missing or non-object params, which
                                // become an empty object, so the request always carries params.
                                if(params == null) {
                                    params = new org.json.JSONObject();
                                }
                                json = json.put("params", ((Object)params));
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(json, "put(...)");
                                activity.handlePageRequest(page, json);
                                break;
                            }
                        }
                        page.web.callFunction("action", action.optString("action"));
                        break;
                    }
            }
            unit = kotlin.Unit.INSTANCE;
            return unit;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public JsActionHandler(PageView page, Object data, int kind) {
        this.kind = kind;
        this.page = page;
        this.data = data;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
