/*
 * Click handler that copies its fixed text to the system clipboard as plain text and briefly swaps
 * the given button's icon to a check mark as feedback.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.ImageButton
import com.valrovio.es.MainActivity
import com.valrovio.es.R

internal class ClipCopyListener(
    private val activity: MainActivity,
    private val code: String,
    private val button: ImageButton,
) : View.OnClickListener {
    override fun onClick(view: View) {
        (activity.getSystemService("clipboard") as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("code", code))
        button.setImageResource(R.drawable.ic_check)
        // Restores the copy icon 1500 ms after the click.
        button.postDelayed({ button.setImageResource(R.drawable.ic_copy) }, 1500L)
    }
}
