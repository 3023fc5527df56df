/*
 * Runs when a document download finishes: it first hides the page's waiting indicator, then, for a
 * successful response with a non-empty temp file, moves the file to the target and asks the
 * activity to open it. Every other outcome deletes the temp file.
 */
package app.ui;

import com.valrovio.es.MainActivity;

import java.io.File;

import util.AppLog;
import kotlin.io.FilesKt;

/**
 * Moves a downloaded document into place and opens it. Any failure only logs the name, status and
 * message.
 */
public final class DocumentDownloadHandler implements kotlin.jvm.functions.Function1 {
    public final PageView page;
    public final File tmpFile;
    public final String documentName;
    public final File target;
    public final MainActivity activity;

    @Override
    public final java.lang.Object invoke(java.lang.Object p0) {
        HttpResult response = (HttpResult)p0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(response, "response");
        this.page.hideWaiting();
        if(response.isSuccess()) {
            long tmpLength = this.tmpFile.length();
            final long emptyLength = 0L;
            // A successful response that produced a zero-length file counts as a failure and falls
            // through to the log.
            if(tmpLength != emptyLength) {
                File targetParent = this.target.getParentFile();
                if(targetParent != null) {
                    targetParent.mkdirs();
                }
                // renameTo can fail, for example across file systems; the fallback copy uses
                // overwrite false, so it throws if the target exists, and the temp file is then
                // not deleted.
                if(!this.tmpFile.renameTo(this.target)) {
                    FilesKt.copyTo(this.tmpFile, this.target, false, 8192);
                }
                this.tmpFile.delete();
                this.activity.openFile(this.target);
                return kotlin.Unit.INSTANCE;
            }
        }
        this.tmpFile.delete();
        AppLog.log((("document not downloaded " + this.documentName + " " + response.status) + " " + response.message));
        return kotlin.Unit.INSTANCE;
    }

    public DocumentDownloadHandler(PageView page, File tmpFile, String documentName, File target, MainActivity activity) {
        this.page = page;
        this.tmpFile = tmpFile;
        this.documentName = documentName;
        this.target = target;
        this.activity = activity;
    }
}
