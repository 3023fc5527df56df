/*
 * Click listener that forwards its fixed action number to MainActivity.selectTab, whichever view
 * was clicked; the view argument is ignored.
 */
package app.ui;

import android.view.View;

import com.valrovio.es.MainActivity;

/** Click che seleziona la scheda {@code action} dell'attività. */
public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public MainClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        activity.selectTab(this.action);
    }
}
