/*
 * Runs one of three jobs picked by mode, casting the three untyped arguments to the types that
 * mode expects, so a mismatch fails with ClassCastException. Mode 0 writes a Base64 payload into
 * the cache's share folder and posts the outcome to the main handler as a ShareFileTask. Mode 1
 * moves a file by copying it and then deleting the source, and posts the result to a callback. Any
 * other mode closes one page and calls appear on a second page. Each path returns Unit.INSTANCE.
 */
package app.ui;

import android.util.Base64;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import kotlin.Unit;
import kotlin.io.FilesKt;
import share.ShareFileTask;
import kotlin.jvm.functions.Function0;
import util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DispatchTask implements Function0 {
    public final int mode;

    public DispatchTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object first, second, third;
    @Override
    public final Object invoke() {
        int mode = this.mode;
        Object c = this.third;
        Object b = this.second;
        Object a = this.first;
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) a;
                String sourcePath = (String) b;
                String data = (String) c;
                File shareDir = new File(mainActivity.getCacheDir(), "share");
                File file = new File(shareDir, sourcePath);
                boolean written = false;
                try {
                    // Appending the separator means only a real child passes the prefix test. A
                    // name such as "../x", or a sibling folder like share2, canonicalises to a
                    // path that fails it, and the throw skips the write.
                    String sharePath = shareDir.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(sharePath)) {
                        throw new IOException("Path is outside the share folder");
                    }
                    // Nested names such as "a/b.txt" need their folders to exist before the stream
                    // opens.
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    // The third argument is the Base64 payload. Invalid Base64 throws and is
                    // swallowed below, leaving written false.
                    byte[] decode = Base64.decode(data, Base64.DEFAULT);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // On a write error the stream is closed with the first error kept, and that
                    // error then reaches the outer catch.
                    try {
                        fileOutputStream.write(decode);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                            throw th2;
                        }
                    }
                    fileOutputStream.close();
                    written = true;
                } catch (Exception unused) {

                }
                // This is posted whether or not the write worked, and written tells the task which
                // case happened.
                EsApp.mainHandler.post(new ShareFileTask(written, mainActivity, file));
                return Unit.INSTANCE;
            case 1:
                File source = (File) a;
                File target = (File) b;
                ResultCallback resultCallback = (ResultCallback) c;
                boolean copied = FileUtils.copyFile(source, target);
                // The source is deleted even when the copy failed. A failed copy also removes
                // whatever was written to the target.
                source.delete();
                if (!copied) {
                    FilesKt.deleteRecursively(target);
                }
                // The copy result goes back on the main handler through a mode-2 DeferredTask.
                EsApp.mainHandler.post(new DeferredTask(resultCallback, copied, 2));
                return Unit.INSTANCE;
            default:
                PageStackView pageStackView = (PageStackView) a;
                PageView pageView = (PageView) b;
                PageView pageView2 = (PageView) c;
                // This callback removes and destroys the leaving page once the page's leave
                // answer, or null, arrives.
                ResponseCallback leaveCallback = new ResponseCallback(1, pageStackView, pageView);
                BridgeWebView webView = pageView.web;
                // A destroyed web view cannot run script, so the callback runs at once with null.
                if (webView.getDestroyed()) {
                    leaveCallback.invoke(null);
                } else {
                    webView.evaluateJavascript("app().leave()", new JsonValueCallback(leaveCallback));
                }
                // The other page is told to appear only if it reports having appeared.
                if (pageView2.getAppeared()) {
                    pageView2.web.callFunction("appear");
                }
                return Unit.INSTANCE;
        }
    }
}
