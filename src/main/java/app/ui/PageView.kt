/*
 * Builds the native chrome for one app page around a bridged web view and turns the page script's
 * messages into native actions. The constructor stacks a web container with a spinner, a top bar,
 * a hidden bottom bar and a touch-blocking overlay, registers a rebuild listener with the app,
 * then loads the page. buildBars regenerates both bars from conf, the title and per-name
 * visibility flags, and always ends in updateLayout. updateLayout sizes the bars and margins from
 * insets, keyboard and navigation heights, then reports the resulting safe area to the page.
 * Messages arrive in onBridgeMessage, and destroy must run to unregister the listener and release
 * the web view.
 */
package app.ui

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import com.valrovio.es.EsApp
import com.valrovio.es.MainActivity
import com.valrovio.es.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import script.ScriptValues
import util.AppLog

/**
 * Vista di una pagina dell'app: chrome nativo (top bar con barra di stato, bottom bar opzionale,
 * overlay di attesa) e una [BridgeWebView].
 */
@SuppressLint("ViewConstructor")
class PageView(
    context: MainActivity,
    @JvmField val activity: MainActivity,
    var stack: PageStackView?,
    query: String,
    @JvmField var conf: JSONObject?,
) : FrameLayout(context), WebHost {

    /**
     * Created with this view as its host, so messages from the page's script come back through
     * onBridgeMessage.
     */
    @JvmField val web = BridgeWebView(context, this)
    private val webContainer = FrameLayout(context)
    private val progressIndicator = CircularProgressIndicator(context)
    private val overlay = View(context)
    private val topBar = LinearLayout(context)
    private val bottomBar = LinearLayout(context)

    /**
     * Stored by the "title" message and drawn by buildBars only when no group header occupies the
     * top bar.
     */
    var title: String? = null; private set
    var appeared = false
    /**
     * Set once by "show" and never cleared here; until then a "title" message stores the text
     * without rebuilding the bars.
     */
    var shown = false; private set // ha ricevuto show
    /**
     * Changed only through setInterface; when true both bars are gone and the web container loses
     * its top margin.
     */
    var interfaceHidden = false; private set
    /**
     * Pixel height; when above zero it replaces the bottom inset plus navBarHeight as the bottom
     * bar's margin and zeroes the safe-area bottom.
     */
    var keyboardHeight = 0
    var navBarHeight = 0

    /**
     * Visibility per button name from "button" messages; only an explicit false hides a button,
     * and names never sent stay visible.
     */
    private val buttonStates = mutableMapOf<String, Boolean>()

    /** Vero se è la prima pagina dello stack (le altre mostrano il pulsante indietro al posto del gruppo). */
    val isFirstPage: Boolean get() = stack?.pages?.firstOrNull() === this

    /**
     * Pixel insets, NONE until assigned; read by updateLayout and pushSafeArea but never applied
     * by itself, so callers must follow a change with updateLayout.
     */
    var insets: Insets = Insets.NONE
    /**
     * JSON text of the last safe area sent, compared by pushSafeArea to skip unchanged sends.
     */
    private var lastSafeArea = ""

    /**
     * Kept in a field so destroy can remove the same instance it registered; a new lambda would
     * not match and would stay in the list.
     */
    private val listener: () -> Unit = { buildBars() }

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.es_background))
        // Stays invisible until the page sends "show", while the spinner drawn above it in the
        // container is visible from the start.
        web.alpha = 0f // visibile solo da "show"
        // Rubber-band controllato da conf.bounce (default elastico): off se esplicitamente false.
        web.overScrollMode = if (conf?.optBoolean("bounce", true) == false) View.OVER_SCROLL_NEVER else View.OVER_SCROLL_IF_CONTENT_SCROLLS
        // Web view and spinner share one container so the spinner stays centred over the web area
        // and removing the container in destroy detaches both.
        webContainer.addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        progressIndicator.isIndeterminate = true
        progressIndicator.setIndicatorColor(ContextCompat.getColor(context, R.color.es_secondary))
        webContainer.addView(progressIndicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(webContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setBackgroundColor(ContextCompat.getColor(context, R.color.es_background))
        // Starting height only; updateLayout adds the top inset to it.
        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, AppLog.dp(context, 56), Gravity.TOP))

        bottomBar.orientation = LinearLayout.HORIZONTAL
        bottomBar.gravity = Gravity.CENTER_VERTICAL
        bottomBar.setBackgroundColor(ContextCompat.getColor(context, R.color.es_background))
        // Hidden until updateLayout finds at least one child in it.
        bottomBar.visibility = View.GONE
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, AppLog.dp(context, 56), Gravity.BOTTOM))

        // Clickable so it swallows touches while waiting; added last, it lies above both bars.
        overlay.isClickable = true
        overlay.visibility = View.GONE
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Registered before the first build, so later app-wide changes rebuild the bars of every
        // live page.
        EsApp.instance.pendingListeners.add(listener)
        // Bars are built before loading so the chrome and the first safe-area send exist before
        // the page can send messages.
        buildBars()
        web.loadAppPage(query)
    }

    /**
     * Unregisters first so no rebuild can reach a page whose web view is being destroyed.
     */
    fun destroy() {
        EsApp.instance.pendingListeners.remove(listener)
        removeView(webContainer)
        web.destroy()
    }

    /**
     * Rebuilds both bars from scratch, so repeated calls are safe; it runs from init, the app
     * listener, "show", "title" after show, and "button".
     */
    fun buildBars() {
        topBar.removeAllViews()
        bottomBar.removeAllViews()

        // Intestazione del gruppo: solo nella prima pagina, in portrait e se l'attività ha un gruppo.
        val headerInTopBar = activity.isPortrait && isFirstPage && activity.hasGroup
        // Every page after the first gets a back button that pops this stack with true, and never
        // the group header.
        if (!isFirstPage) {
            topBar.addView(createButton(ContextCompat.getDrawable(topBar.context, R.drawable.ic_back), "back") {
                stack?.popPage(true)
            })
        } else if (headerInTopBar) {
            val header = activity.buildGroupHeader(context)
            topBar.addView(header, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = AppLog.dp(context, 12) })
        }
        // Titolo della pagina, se non c'è l'intestazione del gruppo.
        if (!headerInTopBar) {
            // The title takes weight 1 so following buttons are pushed to the end; its start
            // margin is 16dp on the first page and 4dp beside the back button.
            topBar.addView(TextView(topBar.context).apply {
                text = title ?: ""
                setTextColor(ContextCompat.getColor(context, R.color.es_on_surface))
                textSize = 20f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = AppLog.dp(context, if (isFirstPage) 16 else 4) })
        }
        // Pulsanti da conf.buttonGroups: top o bottom in base al campo position (default top).
        val groups = conf?.optJSONArray("buttonGroups") ?: JSONArray()
        for (i in 0 until groups.length()) {
            val group = groups.optJSONObject(i) ?: continue
            // Any position other than exactly "bottom", including a missing one, goes to the top
            // bar.
            val targetBar = if (group.optString("position", "top") == "bottom") bottomBar else topBar
            val buttons = group.optJSONArray("buttons") ?: continue
            for (j in 0 until buttons.length()) {
                val b = buttons.optJSONObject(j) ?: continue
                val type = b.optString("type")
                // "action" wins over "name"; the result is both the key checked in buttonStates
                // and the button's content description.
                val name = b.optString("action").ifEmpty { b.optString("name") }
                // An empty name can never be hidden by a "button" message.
                if (name.isNotEmpty() && buttonStates[name] == false) continue
                // Buttons marked network are left out while the app reports no network.
                if (b.optBoolean("network") && !EsApp.instance.networkAvailable) continue
                val view: View? = when (type) {
                    "button" -> {
                        // If no image loads, the button is skipped entirely rather than drawn
                        // empty.
                        val image = AppLog.loadImage(topBar.context, b.opt("image"), 24) ?: continue
                        // The whole button JSON, not just its name, is passed to the page's
                        // buttonAction.
                        createButton(image, name) { web.callFunction("buttonAction", b) }
                    }
                    "label" -> TextView(topBar.context).apply {
                        text = b.optString("text")
                        textSize = 15f
                        setTextColor(ContextCompat.getColor(topBar.context, R.color.es_secondary))
                        setPadding(AppLog.dp(topBar.context, 8), 0, AppLog.dp(topBar.context, 8), 0)
                    }
                    "space" -> View(topBar.context).apply {
                        // Width in dp defaulting to 8, height one pixel; it only adds horizontal
                        // gap.
                        layoutParams = LinearLayout.LayoutParams(AppLog.dp(topBar.context, b.optInt("width", 8)), 1)
                    }
                    "flexible-space" -> if (targetBar === bottomBar) {
                        View(topBar.context).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }
                    } else null // flexible-space ha senso solo in bottom bar
                    "segmented-control" -> {
                        val items = b.optJSONArray("items") ?: continue
                        // Uses "name" only, unlike the action-or-name key checked against
                        // buttonStates above.
                        val segName = b.optString("name")
                        val group = MaterialButtonToggleGroup(topBar.context).apply {
                            isSingleSelection = true
                            // With single, required selection one segment is always checked, so
                            // the page never sees an empty selection.
                            isSelectionRequired = true
                        }
                        var active = View.NO_ID
                        for (k in 0 until items.length()) {
                            val item = items.optJSONObject(k) ?: continue
                            val btn = MaterialButton(topBar.context, null, R.attr.materialButtonOutlinedStyle).apply {
                                id = View.generateViewId()
                                // When an image loads it replaces the text entirely; text is used
                                // only as fallback.
                                val image = AppLog.loadImage(topBar.context, item.opt("image"), 20)
                                if (image != null) {
                                    icon = image
                                    iconTint = android.content.res.ColorStateList.valueOf(
                                        ContextCompat.getColor(topBar.context, R.color.es_on_surface))
                                    iconPadding = 0
                                    iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                                    minWidth = AppLog.dp(topBar.context, 48)
                                    minimumWidth = AppLog.dp(topBar.context, 48)
                                    setPadding(AppLog.dp(topBar.context, 12), 0, AppLog.dp(topBar.context, 12), 0)
                                } else {
                                    text = item.optString("text")
                                    setTextColor(ContextCompat.getColor(topBar.context, R.color.es_on_surface))
                                }
                                insetTop = 0
                                insetBottom = 0
                                strokeColor = android.content.res.ColorStateList.valueOf(
                                    ContextCompat.getColor(topBar.context, R.color.es_divider))
                                backgroundTintList = ContextCompat.getColorStateList(topBar.context, R.color.es_segment)
                            }
                            group.addView(btn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AppLog.dp(topBar.context, 40)))
                            // If several items are marked active, the last one wins.
                            if (item.optBoolean("active")) active = btn.id
                        }
                        // A control whose items are all non-objects is dropped instead of adding
                        // an empty group.
                        if (group.childCount == 0) continue
                        // Checked before the listener is attached, so the initial selection is not
                        // reported to the page.
                        group.check(if (active != View.NO_ID) active else group.getChildAt(0).id)
                        group.addOnButtonCheckedListener { _, checkedId, isChecked ->
                            if (isChecked) {
                                // The index counts added buttons, not JSON items: for items [obj,
                                // null, obj] the last button reports index 1.
                                val index = group.indexOfChild(group.findViewById(checkedId))
                                web.callFunction("segmentedControl", JSONObject().put("name", segName).put("index", index))
                            }
                        }
                        group.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            marginStart = AppLog.dp(topBar.context, 4); marginEnd = AppLog.dp(topBar.context, 8)
                        }
                        group
                    }
                    else -> null
                }
                // Views are appended in JSON order, after any back button or title already in the
                // bar.
                view?.let { targetBar.addView(it) }
            }
        }
        // Pulsante utente, solo con l'intestazione del gruppo.
        if (headerInTopBar) {
            // Added after the configured buttons, so it always sits at the end of the top bar.
            topBar.addView(createButton(ContextCompat.getDrawable(topBar.context, R.drawable.ic_person), "user") {
                activity.openAccount()
            })
        }
        // Every rebuild ends with a layout pass, which may also send a changed safe area.
        updateLayout()
    }

    /** Pulsante della barra con area di tocco di 48dp e feedback ripple senza bordi. */
    fun createButton(image: android.graphics.drawable.Drawable?, action: String, onClick: () -> Unit): ImageButton {
        return ImageButton(topBar.context).apply {
            setImageDrawable(image)
            scaleType = ImageView.ScaleType.CENTER
            // The action name doubles as the accessibility label.
            contentDescription = action
            val outValue = android.util.TypedValue()
            // Resolves the theme's borderless ripple; the resulting resource id is used as
            // background.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            setBackgroundResource(outValue.resourceId)
            layoutParams = LinearLayout.LayoutParams(AppLog.dp(topBar.context, 48), AppLog.dp(topBar.context, 48))
            setOnClickListener { onClick() }
        }
    }

    /**
     * Recomputes bar visibility, sizes and margins from interfaceHidden, insets, keyboardHeight
     * and navBarHeight, then reports the safe area.
     */
    fun updateLayout() {
        topBar.visibility = if (interfaceHidden) View.GONE else View.VISIBLE
        val topLp = topBar.layoutParams as LayoutParams
        // Height grows by the top inset and the same inset becomes top padding, keeping buttons
        // below the status bar.
        topLp.height = AppLog.dp(topBar.context, 56) + insets.top
        topBar.setPadding(insets.left + AppLog.dp(topBar.context, 4), insets.top,
            insets.right + AppLog.dp(topBar.context, 4), 0)
        topBar.requestLayout()

        val wcLp = webContainer.layoutParams as LayoutParams
        // Hidden interface lets the web reach the top edge; pushSafeArea then reports the top
        // inset instead.
        wcLp.topMargin = if (interfaceHidden) 0 else AppLog.dp(topBar.context, 56) + insets.top
        // Shrinks the web area so content ends above an open keyboard.
        wcLp.bottomMargin = keyboardHeight
        // Reassigned so the changed margins trigger a new layout.
        webContainer.layoutParams = wcLp

        // Shown only when some group placed a view in it.
        bottomBar.visibility = if (interfaceHidden || bottomBar.childCount == 0) View.GONE else View.VISIBLE
        val bottomLp = bottomBar.layoutParams as LayoutParams
        // Con tastiera aperta la bottom bar si solleva sopra la tastiera (la safe area
        // inferiore sparisce con la tastiera), altrimenti resta sopra la barra di gesture.
        bottomLp.bottomMargin = if (keyboardHeight > 0) keyboardHeight else insets.bottom + navBarHeight
        bottomBar.layoutParams = bottomLp
        bottomBar.setPadding(insets.left + AppLog.dp(topBar.context, 8), 0, insets.right + AppLog.dp(topBar.context, 8), 0)

        // Not forced, so rebuilds that change nothing send nothing to the page.
        pushSafeArea(force = false)
    }

    /**
     * Invia alla pagina l'area sicura (inset e barre native che coprono il contenuto web);
     * senza force solo se è cambiata dall'ultimo invio.
     */
    fun pushSafeArea(force: Boolean) {
        // Pixel values are divided by density so the page receives density-independent units.
        val density = resources.displayMetrics.density
        // Bottom is the inset plus navigation height unless the keyboard is open, plus the bar
        // height when the bottom bar is visible. Without a bottom bar, navBarHeight 66 and bottom
        // inset 0 at density 2.75 give 24.
        val bottomInPx = (if (keyboardHeight > 0) 0 else insets.bottom + navBarHeight) +
            if (!interfaceHidden && bottomBar.childCount > 0) AppLog.dp(topBar.context, 56) else 0
        val json = JSONObject()
            .put("left", insets.left / density)
            .put("top", (if (interfaceHidden) insets.top else 0) / density)
            .put("right", insets.right / density)
            .put("bottom", bottomInPx / density)
        // The JSON text serves as the comparison key, so any change in a single edge value
        // triggers a new send.
        val signature = json.toString()
        if (!force && signature == lastSafeArea) return
        lastSafeArea = signature
        // Sent wrapped under "safeArea" to the page's safeArea function.
        web.callFunction("safeArea", JSONObject().put("safeArea", json))
    }

    /**
     * "toggle" takes precedence over "hidden"; with neither, the state stays but layout and
     * callback still run.
     */
    private fun setInterface(json: JSONObject) {
        when {
            json.optBoolean("toggle") -> interfaceHidden = !interfaceHidden
            json.has("hidden") -> interfaceHidden = json.optBoolean("hidden")
        }
        // Fullscreen changes apply only when this page is the activity's current one.
        if (this === activity.currentPage) activity.applyFullscreen(stack)
        updateLayout()
        val callback = json.opt("callback")
        // Posted so the callback reaches the page after the layout change is queued.
        post { web.sendCallback(callback, null) }
    }

    /**
     * The overlay blocks touches while the spinner fades in over half a second.
     */
    fun showWaiting() {
        overlay.visibility = View.VISIBLE
        progressIndicator.visibility = View.VISIBLE
        progressIndicator.animate().alpha(1f).setDuration(500).start()
    }

    fun hideWaiting() {
        overlay.visibility = View.GONE
        // The spinner is hidden only at the end of the fade, so the fade stays visible.
        progressIndicator.animate().alpha(0f).setDuration(500).withEndAction { progressIndicator.visibility = View.GONE }.start()
    }

    // --- WebHost ---

    override fun createChromeClient(): WebChromeHandler? = activity.bridgeHost

    /**
     * Deferred through the main handler instead of running within this callback.
     */
    override fun onPageClosed(bridge: BridgeWebView) {
        EsApp.mainHandler.post { activity.onPageClosed() }
    }

    /**
     * Dispatches on "what"; anything not handled here goes to the activity.
     */
    override fun onBridgeMessage(bridge: BridgeWebView, json: JSONObject) {
        when (json.optString("what")) {
            "subtitle" -> return

            "waitOn" -> showWaiting()
            "waitOff" -> hideWaiting()

            "show" -> {
                // Marks the page shown so later titles rebuild the bars immediately.
                shown = true
                // Ricostruisce le barre e forza l'invio dell'area sicura.
                buildBars()
                // Forced because the page may have missed or discarded earlier sends.
                pushSafeArea(force = true)
                web.animate().alpha(1f).setDuration(500).start()
            }

            "hide" -> web.animate().alpha(0f).setDuration(500).start()

            "back" -> stack?.popPage(true)

            "page" -> activity.handlePageRequest(this, json)

            "title" -> {
                title = json.optString("text")
                // Before "show" the title is only stored; the rebuild in "show" draws it.
                if (shown) buildBars()
            }

            "interface" -> setInterface(json)

            "button" -> {
                val name = json.optString("name")
                if (name.isNotEmpty()) {
                    // A missing "show" field reads as false and hides the button.
                    buttonStates[name] = json.optBoolean("show")
                    buildBars()
                }
            }

            "services" -> activity.webView?.callFunction("servicesRequest", json)

            "shell-http" -> activity.webView?.callFunction("httpRequest", json)

            "debug" -> activity.webView?.evaluateScript("appDebugReceive(" + ScriptValues.toLiteral(json) + ")")

            "pdf" -> {
                val urlStr = json.optString("url")
                // No URL means no download and no callback.
                if (urlStr.isEmpty()) return
                // The extension comes from the URL, falling back to pdf when it has none.
                val ext = MimeTypeMap.getFileExtensionFromUrl(urlStr).lowercase(Locale.ROOT).ifEmpty { "pdf" }
                // Nome dall'ultimo segmento dell'URL, senza i caratteri non ammessi nei nomi di file.
                val segment = Uri.decode(Uri.parse(urlStr).lastPathSegment ?: "")
                // Characters disallowed in file names become underscores, so "a:b.pdf" becomes
                // "a_b.pdf".
                val name = Pattern.compile("[\\\\/:*?\"<>|]").matcher(segment).replaceAll("_").trim()
                // An empty or dot-leading name becomes document.<ext>; a name without a dot gets
                // the extension, so "report" becomes "report.pdf".
                val fileName = if (name.isEmpty() || name.startsWith(".")) "document.$ext"
                    else if (name.indexOf('.') < 0) "$name.$ext" else name
                // Cache: files/documents/<primi 16 caratteri dell'hash dell'URL>/<nome>.<ext>.
                val dir = File(activity.filesDir, "documents").resolve(HttpUtils.sha256Hex(urlStr).take(16))
                val cached = dir.resolve(fileName)
                // A cached copy opens at once, with no download or waiting overlay.
                if (cached.isFile) {
                    activity.openFile(cached)
                    return
                }
                showWaiting()
                // The download goes to a unique temporary file; the handler receives both it and
                // the final cached path.
                val download = activity.cacheDir.resolve("document-" + UUID.randomUUID())
                HttpUtils.downloadToFile(urlStr, null, download, DocumentDownloadHandler(this, download, fileName, cached, activity))
            }

            "download-zip" -> {
                AppLog.log("download-zip non usato su Android")
                // Answered with null so the page's pending call still completes.
                web.sendCallback(json.opt("callback"), null)
            }

            "share-file" -> activity.shareFile(File(json.optString("path")))

            "share-pdf" -> {
                val base64 = json.optString("data")
                // Only the last path component is kept, so the file is written directly inside
                // cacheDir; an empty name falls back to "file".
                val filename = File(json.optString("filename", "file")).name.ifEmpty { "file" }
                // Decoding and writing run in the background; sharing returns to the UI thread.
                HttpUtils.runInBackground {
                    val tmp = activity.cacheDir.resolve(filename)
                    tmp.writeBytes(Base64.decode(base64, Base64.DEFAULT))
                    activity.runOnUiThread {
                        activity.shareFile(tmp)
                    }
                }
            }

            "options" -> {
                val options = json.optJSONArray("options") ?: JSONArray()
                // Non-object entries become empty objects and appear as blank actions.
                val items = (0 until options.length()).map { options.optJSONObject(it) ?: JSONObject() }
                val actions = items.filter { it.optString("type") != "cancel" }
                // Only the first cancel entry is used; further ones are dropped.
                val cancel = items.firstOrNull { it.optString("type") == "cancel" }
                MaterialAlertDialogBuilder(topBar.context).apply {
                    json.optString("title").takeIf { it.isNotEmpty() }?.let { setTitle(json.optString("title")) }
                    // The tapped index points into actions, so the callback gets that entry's
                    // "value".
                    setItems(actions.map { it.optString("text") }.toTypedArray()) { _, which ->
                        actions.getOrNull(which)?.let { action ->
                            web.sendCallback(json.opt("callback"), action.opt("value"))
                        }
                    }
                    // Cancelling sends no callback to the page.
                    cancel?.let { setNegativeButton(it.optString("text"), null) }
                }.show()
            }

            "prompt" -> {
                val input = EditText(topBar.context).apply {
                    hint = json.optString("placeholder")
                    setText(json.optString("value"))
                    setSingleLine()
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                }
                val container = FrameLayout(topBar.context).apply {
                    setPadding(AppLog.dp(topBar.context, 20), AppLog.dp(topBar.context, 8), AppLog.dp(topBar.context, 20), 0)
                    addView(input)
                }
                val cb = json.opt("callback")
                MaterialAlertDialogBuilder(topBar.context)
                    .setTitle(json.optString("title"))
                    .setView(container)
                    .setNegativeButton(json.optString("cancel", "Annulla"), null)
                    .setPositiveButton(json.optString("ok", "OK"), DialogClickListener(this, cb, input))
                    .show()
                // Focus is requested once the dialog is shown so the field is ready for typing.
                input.requestFocus()
            }

            else -> activity.handleBridgeMessage(bridge, json)
        }
    }
}
