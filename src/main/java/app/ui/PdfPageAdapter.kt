/*
 * RecyclerView adapter that shows each page of the activity's open PDF as an image inside a padded
 * frame. Binding sizes the image from the page's height-to-width ratio, cached per position, then
 * either shows a bitmap from the activity's cache or clears the view and queues a PageRenderTask
 * on the activity's render executor. The item count follows the renderer, so it is zero until a
 * renderer is set.
 */
package app.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.valrovio.es.PdfActivity
import androidx.recyclerview.widget.RecyclerView
import util.AppLog

internal class PdfPageAdapter(private val activity: PdfActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Ratios per position, kept so each page is opened only once for measuring; this class never
     * clears them.
     */
    private val heightRatios = HashMap<Int, Float>()

    override fun getItemCount(): Int =
        activity.renderer?.pageCount ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val container = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(-1, -2)
            setPadding(
                AppLog.dp(activity, 12),
                AppLog.dp(activity, 6),
                AppLog.dp(activity, 12),
                AppLog.dp(activity, 6),
            )
        }

        val imageView = ImageView(parent.context).apply {
            setBackgroundColor(Color.WHITE)
            scaleType = ImageView.ScaleType.FIT_CENTER
            elevation = AppLog.dp(activity, 2).toFloat()
        }

        container.addView(imageView, FrameLayout.LayoutParams(-1, -2))
        return PageViewHolder(container, imageView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pageHolder = holder as PageViewHolder
        pageHolder.selectedIndex = position

        // Screen width less the 12 dp side padding on each side, clamped to at least 1 px.
        val screenWidth = activity.resources.displayMetrics.widthPixels - AppLog.dp(activity, 24)
        val renderWidth = screenWidth.takeIf { it >= 1 } ?: 1

        // Height-to-width ratio of the page; A4 proportions when the page cannot be measured.
        val heightRatio = heightRatios.getOrPut(position) {
            // Locked on the activity, since a PdfRenderer may have only one page open at a time.
            synchronized(activity) {
                val pdfRenderer = activity.renderer
                if (pdfRenderer == null) {
                    1.414f
                } else {
                    try {
                        pdfRenderer.openPage(position).use { page: PdfRenderer.Page ->
                            page.height.toFloat() / page.width
                        }
                    } catch (_: Exception) {
                        1.414f
                    }
                }
            }
        }

        pageHolder.imageView.layoutParams =
            (pageHolder.imageView.layoutParams as FrameLayout.LayoutParams).apply {
                // E.g. a 1000 px width with the fallback ratio 1.414 gives a 1414 px tall view, so
                // the space is reserved before the bitmap exists.
                height = (renderWidth * heightRatio).toInt()
            }
        pageHolder.imageView.contentDescription = (position + 1).toString()

        val cachedBitmap = activity.bitmapCache[position] as Bitmap?
        if (cachedBitmap != null) {
            pageHolder.imageView.setImageBitmap(cachedBitmap)
            return
        }

        // Clears any bitmap left from a recycled holder before the render task fills it.
        pageHolder.imageView.setImageDrawable(null)
        activity.renderExecutor.execute(PageRenderTask(activity, position, renderWidth, pageHolder))
    }
}
