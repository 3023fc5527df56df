/*
 * Full-screen overlay that first shows a centred indeterminate progress indicator and can switch
 * to an error panel with a title, an optional message and one action button. The constructor
 * builds both layers and leaves the panel hidden. showError hides the spinner, fills and reveals
 * the panel, and stores the action in onRetry, which the button reads only when clicked.
 */
package app.ui;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovio.es.MainActivity;
import com.valrovio.es.R;
import com.google.android.material.button.MaterialButton;

import util.AppLog;

/** spinner centrale a tutto schermo, sostituibile da un messaggio di errore con bottone. */
public final class LoadingView extends FrameLayout {
    public final com.google.android.material.progressindicator.CircularProgressIndicator progressIndicator;
    public final LinearLayout container;
    public final TextView titleView;
    public final TextView messageView;
    public final MaterialButton actionButton;
    /**
     * Action run by the button; null makes a click do nothing. Each showError call replaces it.
     */
    public kotlin.jvm.functions.Function0 onRetry;

    public LoadingView(MainActivity activity) {
        super(activity);
        progressIndicator = new com.google.android.material.progressindicator.CircularProgressIndicator(activity);
        container = new LinearLayout(activity);
        titleView = new TextView(activity);
        messageView = new TextView(activity);
        // The outlined button style attribute is passed as defStyleAttr so the button takes that
        // style.
        actionButton = new MaterialButton(activity, null,
                R.attr.materialButtonOutlinedStyle);
        setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity, R.color.es_background));
        // Being clickable, the overlay consumes taps so they do not reach views beneath it.
        setClickable(true);

        progressIndicator.setIndeterminate(true);
        progressIndicator.setIndicatorColor(
                androidx.core.content.ContextCompat.getColor(activity, R.color.es_secondary));
        addView(progressIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Side padding of 32 dp on each edge keeps long text away from the screen borders.
        container.setPadding(AppLog.dp(activity, 32), 0,
                AppLog.dp(activity, 32), 0);
        titleView.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.es_on_surface));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setGravity(Gravity.CENTER);
        messageView.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.es_secondary));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setGravity(Gravity.CENTER);
        actionButton.setOnClickListener(v -> {
            // The field is read at click time, so a later showError changes what an existing click
            // does.
            kotlin.jvm.functions.Function0 retry = onRetry;
            if (retry != null) {
                retry.invoke();
            }
        });
        container.addView(titleView);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = AppLog.dp(activity, 12);
        container.addView(messageView, messageParams);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = AppLog.dp(activity, 16);
        container.addView(actionButton, buttonParams);
        // The error panel starts hidden; only showError makes it visible.
        container.setVisibility(View.GONE);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /** mostra un messaggio di errore + bottone di azione al posto dello spinner. */
    public void showError(String title, String message, String actionTitle, kotlin.jvm.functions.Function0 onAction) {
        progressIndicator.setVisibility(View.GONE);
        titleView.setText(title != null ? title : "");
        messageView.setText(message != null ? message : "");
        // A null or empty message hides the message line, so the button follows the title
        // directly.
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        actionButton.setText(actionTitle != null ? actionTitle : "");
        actionButton.setVisibility(View.VISIBLE);
        // Passing null as onAction leaves a visible button that does nothing when tapped.
        onRetry = onAction;
        container.setVisibility(View.VISIBLE);
    }
}
