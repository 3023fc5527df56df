/*
 * Handles two menu buttons: mode 0 opens the user panel, and any other mode builds and shows a
 * bottom sheet of sections. The sheet stacks an optional group header and one row per tab, both
 * built by the activity, inside a vertical LinearLayout. That layout is wrapped in a ScrollView so
 * long tab lists can scroll. The sheet is stored in activity.dialog before it is shown, and a
 * DismissListener clears that field when it closes.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrovio.es.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import util.AppLog;

public final class MenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public MenuClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.showUserPanel();
                return;
            default:
                AppLog.log("menu delle sezioni");
                BottomSheetDialog dialog = new BottomSheetDialog(activity);
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                // Padding is 12dp left and right, 4dp top and 16dp bottom, each converted through
                // AppLog.dp.
                container.setPadding(AppLog.dp(activity, 12), AppLog.dp(activity, 4), AppLog.dp(activity, 12), AppLog.dp(activity, 16));
                if (activity.hasGroup) {
                    View buildGroupHeader = activity.buildGroupHeader(activity);
                    // The header row is 48dp tall.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppLog.dp(activity, 48));
                    // The header is inset 16dp on each side and keeps 4dp of space below it.
                    layoutParams.setMarginStart(AppLog.dp(activity, 16));
                    layoutParams.setMarginEnd(AppLog.dp(activity, 16));
                    layoutParams.bottomMargin = AppLog.dp(activity, 4);
                    container.addView(buildGroupHeader, layoutParams);
                }
                int length = activity.tabs.length();
                // With zero tabs the sheet holds only the header, or nothing at all if there is no
                // group.
                for (int i = 0; i < length; i++) {
                    View tabRow = activity.buildTabRow(i);
                    // Each tab row sizes to its content.
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.bottomMargin = AppLog.dp(activity, 2);
                    container.addView(tabRow, layoutParams2);
                }
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(container);
                dialog.setContentView(scrollView);
                // Recording the sheet before its listener is attached lets DismissListener match
                // it by identity when it closes.
                activity.dialog = dialog;
                dialog.setOnDismissListener(new DismissListener(activity, dialog));
                dialog.show();
                return;
        }
    }
}
