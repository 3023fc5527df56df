/*
 * Reports the newly checked button of a toggle group to the page as segmentedControl(id,
 * position), where position is the button's child index within the group.
 */
package app.ui;

import com.google.android.material.button.MaterialButtonToggleGroup;

import util.AppLog;

/** comunica alla pagina quale segmento del gruppo è selezionato. */
public final class SegmentChangeListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final MaterialButtonToggleGroup group;
    public final PageView owner;
    public final String id;

    public SegmentChangeListener(MaterialButtonToggleGroup group, PageView owner, String id) {
        this.group = group;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup toggleGroup, int checkedId, boolean isChecked) {
        // Unchecks are ignored, so a change between segments reports only the newly checked one.
        if (isChecked) {
            // posizione del bottone selezionato tra i figli del gruppo
            int index = 0;
            int pos = -1;
            // For example, if checkedId belongs to the third child, pos becomes 2; an id that
            // matches no child leaves -1 and nothing is sent.
            for (int j : AppLog.until(0, group.getChildCount())) {
                if (group.getChildAt(j).getId() == checkedId) {
                    pos = index;
                    break;
                }
                index++;
            }
            if (pos >= 0) {
                owner.web.callFunction("segmentedControl", id, pos);
            }
        }
    }
}
