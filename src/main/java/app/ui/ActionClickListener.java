package app.ui;

import android.view.View;

import t5.a_2;

public final class ActionClickListener implements View.OnClickListener {
    public final a_2 action;
    public final int mode;

    public ActionClickListener(a_2 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    /**
     * Every mode runs the same action. The mode only tells instances apart.
     */
    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        a_2 action = this.action;
        switch (mode) {
            case 0:
                action.a();
                return;
            case 1:
                action.a();
                return;
            default:
                action.a();
                return;
        }
    }
}
