/*
 * Given whether writing the file succeeded, either hands the file to the activity's shareFile or
 * logs its name through AppLog.
 */
package share;

import com.valrovio.es.MainActivity;

import java.io.File;

import util.AppLog;

/** condivide il file appena scritto, o registra l'errore. */
public final class ShareFileTask implements Runnable {
    public final boolean ok;
    public final MainActivity activity;
    public final File file;

    public ShareFileTask(boolean ok, MainActivity activity, File file) {
        this.ok = ok;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        if (ok) {
            activity.shareFile(file);
        } else {
            // Only the file name is logged, not its full path.
            AppLog.log("share: file not written " + file.getName());
        }
    }
}
