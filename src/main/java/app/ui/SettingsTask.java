/*
 * Runs one of three page actions chosen by kind when invoked as a Kotlin no-argument function:
 * rebuilding the page bars when its configuration has a network button, popping the page off its
 * stack, or showing the user panel. Unit is returned in every case.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** azioni della pagina selezionate da {@code kind}. */
public final class SettingsTask implements kotlin.jvm.functions.Function0 {
    public final PageView page;
    public final int kind;

    public SettingsTask(PageView page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0 -> {
                // ricostruisce le barre solo se la configurazione ha almeno un bottone "network"
                JSONObject conf = page.conf;
                // The labelled block lets the first button with network set to true trigger a
                // single buildBars call and skip every remaining group. Missing or non-object
                // groups and buttons are skipped, and a null configuration does nothing.
                rebuild:
                if (conf != null) {
                    JSONArray groups = conf.optJSONArray("buttonGroups");
                    if (groups != null) {
                        for (int i = 0, n = groups.length(); i < n; i++) {
                            JSONObject group = groups.optJSONObject(i);
                            JSONArray buttons = group != null ? group.optJSONArray("buttons") : null;
                            if (buttons == null) {
                                continue;
                            }
                            for (int j = 0, m = buttons.length(); j < m; j++) {
                                JSONObject button = buttons.optJSONObject(j);
                                if (button != null && button.optBoolean("network")) {
                                    page.buildBars();
                                    break rebuild;
                                }
                            }
                        }
                    }
                }
            }
            case 1 -> {
                PageStackView stack = page.getStack();
                // A null stack turns the call into a no-op; otherwise popPage receives true.
                if (stack != null) {
                    stack.popPage(true);
                }
            }
            // Any kind other than 0 or 1 shows the user panel.
            default ->
                    page.activity.showUserPanel();
        }
        // Every kind returns kotlin.Unit.INSTANCE.
        return kotlin.Unit.INSTANCE;
    }
}
