package app.ui;

import android.graphics.Bitmap;

/** mostra la pagina resa solo se il contenitore mostra ancora quell'indice. */
public final class ShowPageTask implements Runnable {
    public final PageViewHolder holder;
    public final int index;
    public final Bitmap bitmap;

    public ShowPageTask(PageViewHolder holder, int index, Bitmap bitmap) {
        this.holder = holder;
        this.index = index;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (holder.selectedIndex == index) {
            holder.imageView.setImageBitmap(bitmap);
        }
    }
}
