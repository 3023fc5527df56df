package androidx.activity;

import android.graphics.Bitmap;

import app.ui.PageViewHolder;

/** mostra la pagina resa solo se il contenitore mostra ancora quell'indice. */
public final class m_2 implements Runnable {
    public final PageViewHolder holder;
    public final int index;
    public final Bitmap bitmap;
    public final int kind;

    public m_2(PageViewHolder holder, int index, Bitmap bitmap, int kind) {
        this.holder = holder;
        this.index = index;
        this.bitmap = bitmap;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (holder.selectedIndex == index) {
            holder.imageView.setImageBitmap(bitmap);
        }
    }
}
