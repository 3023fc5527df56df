/*
 * Renders one PDF page into a bitmap, caches it by page index and posts it to the row's image view
 * through ShowPageTask. Renderer access holds the activity's lock, since PdfRenderer allows only
 * one open page at a time, so renders sharing that activity run one after another.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;

import com.valrovio.es.PdfActivity;

import util.Closer;

public final class PageRenderTask implements java.lang.Runnable {
    public final PdfActivity activity;
    public final int pageIndex;
    public final int width;
    public final PageViewHolder holder;

    @Override
    public final void run() {
        Bitmap originalBitmap;
        PdfActivity activity = this.activity;
        final int pageIndex = this.pageIndex;
        final int zoomCap = 2400;
        int width = this.width;
        PageViewHolder holder = this.holder;
        synchronized(activity) {
            final PdfRenderer renderer = activity.renderer;
            originalBitmap = null;
            // With no renderer nothing is drawn, cached or posted.
            if(renderer != null) {
                try {
                    PdfRenderer.Page page = renderer.openPage(pageIndex);
                    int doubleWidth = width * 2;
                    Bitmap bitmap;
                    try {
                        // The bitmap is twice the given width, capped at 2400 pixels, with height
                        // keeping the page's aspect ratio. Example: width 1000 on a 612 x 792 page
                        // gives 2000 x 2588; width 1500 is capped to 2400 x 3105.
                        int scaledWidth = Math.min(doubleWidth, zoomCap);
                        bitmap = Bitmap.createBitmap(scaledWidth, ((int)(((float)scaledWidth) * ((float)page.getHeight()) / ((float)page.getWidth()))), Bitmap.Config.ARGB_8888);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
                        // Opaque white is drawn under the page.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                    catch(Throwable e) {
                        // On failure the page is closed before rethrowing and the outer catch
                        // drops the exception; on success it is closed before the bitmap is kept.
                        Closer.closeFinally(page, e);
                        throw e;
                    }
                    Closer.closeFinally(page, null);
                    originalBitmap = bitmap;
                }
                catch(Exception ignored) {
                    // A page that fails to render is left without a bitmap.
                }
            }
        }
        // Caching and posting run after the lock is released.
        if(originalBitmap != null) {
            activity.bitmapCache.put(pageIndex, originalBitmap);
            holder.imageView.post(new ShowPageTask(holder, pageIndex, originalBitmap));
        }
    }

    public PageRenderTask(PdfActivity activity, int pageIndex, int width, PageViewHolder holder) {
        this.activity = activity;
        this.pageIndex = pageIndex;
        this.width = width;
        this.holder = holder;
    }
}
