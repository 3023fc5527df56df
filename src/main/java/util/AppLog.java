/*
 * Static helpers with no state of their own; app and settings both return the same EsApp.instance,
 * and loadImage reuses dp to size the bitmap it decodes.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import com.valrovio.es.EsApp;

import java.io.File;
import java.util.Set;

import kotlin.ranges.IntRange;

/** piccoli aiuti condivisi: log, applicazione, dp, immagini delle barre. */
public final class AppLog {
    private AppLog() {
    }

    public static void log(String message) {
        Log.d("appsite", message);
    }

    public static EsApp app() {
        return EsApp.instance;
    }

    public static EsApp settings() {
        return EsApp.instance;
    }

    public static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, so 26.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** gli interi da from a to - 1. */
    public static IntRange until(int from, int to) {
        // IntRange is inclusive, hence to - 1; until(0, 3) covers 0, 1, 2 and until(2, 2) is
        // empty.
        return new IntRange(from, to - 1);
    }

    public static Preferences.Key<Set<String>> stringSetKey(String name) {
        return PreferencesKeys.stringSetKey(name);
    }

    /**
     * immagine di una barra: un file sotto l'interfaccia installata (filesDir/ui) o un URI data:,
     * quadrata di sizeDp; null se manca o non si legge.
     */
    public static Drawable loadImage(Context context, Object image, int sizeDp) {
        if (!(image instanceof String name) || name.isEmpty()) {
            return null;
        }
        Bitmap bitmap;
        try {
            if (name.startsWith("data:")) {
                // Decodes only what follows the first comma; with no comma indexOf is -1 and the
                // whole string goes to the decoder.
                byte[] bytes = Base64.decode(name.substring(name.indexOf(',') + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                File ui = new File(context.getFilesDir(), "ui");
                // Strips one leading slash and then one leading ui/, so /ui/a.png, ui/a.png and
                // a.png all name filesDir/ui/a.png.
                File file = new File(ui, name.replaceFirst("^/?(ui/)?", ""));
                // Canonical paths resolve .. and links, so ../x.png is refused; the trailing
                // separator also rejects the ui folder itself and siblings whose names start with
                // ui.
                if (!file.getCanonicalPath().startsWith(ui.getCanonicalPath() + File.separator)) {
                    return null;
                }
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Scaled to size by size pixels with filtering, ignoring the source aspect ratio.
        int size = dp(context, sizeDp);
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
    }
}
