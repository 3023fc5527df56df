/*
 * Holds one RecyclerView row and the ImageView inside it; selectedIndex starts at -1, below any
 * page index.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class PageViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public int selectedIndex;

    public PageViewHolder(FrameLayout view, ImageView pageImage) {
        super(view);
        this.imageView = pageImage;
        this.selectedIndex = -1;
    }
}
