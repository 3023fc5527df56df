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

/**
 * One task type for three jobs, chosen by mode. Mode 0 writes a shared file, mode 1 moves a file,
 * and any other mode leaves a page. The three Object fields are cast differently in each mode.
 */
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
        Unit hVar = Unit.INSTANCE;
        Object c = this.third;
        Object b = this.second;
        Object a = this.first;
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) a;
                String sourcePath = (String) b;
                String mime = (String) c;
                File shareDir = new File(mainActivity.getCacheDir(), "share");
                File file = new File(shareDir, sourcePath);
                boolean b2 = false;
                try {
                    // The trailing separator stops a sibling folder such as "share2" from passing
                    // the prefix test. Canonical paths resolve ".." and symlinks first.
                    String sharePath = shareDir.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(sharePath)) {
                        throw new IOException("Path is outside the share folder");
                    }
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    // The third argument is the Base64 payload. Invalid Base64 throws and is
                    // swallowed below, leaving b2 false.
                    byte[] decode = Base64.decode(mime, 0);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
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
                    b2 = true;
                } catch (Exception unused) {

                }
                EsApp.mainHandler.post(new ShareFileTask(b2, mainActivity, file));
                return hVar;
            case 1:
                File file2 = (File) a;
                File file3 = (File) b;
                ResultCallback resultCallback = (ResultCallback) c;
                boolean b3 = FileUtils.copyFile(file2, file3);
                // The source is deleted whatever the copy result.
                file2.delete();
                if (!b3) {
                    FilesKt.deleteRecursively(file3);
                }
                EsApp.mainHandler.post(new DeferredTask(resultCallback, b3, 2));
                return hVar;
            default:
                PageStackView pageStackView = (PageStackView) a;
                PageView pageView = (PageView) b;
                PageView pageView2 = (PageView) c;
                ResponseCallback leaveCallback = new ResponseCallback(1, pageStackView, pageView);
                BridgeWebView webView = pageView.web;
                // A destroyed view cannot run JavaScript, so the leave callback gets null
                // directly. That skips the videoView call but still removes the page.
                if (webView.getDestroyed()) {
                    leaveCallback.invoke(null);
                } else {
                    webView.evaluateJavascript("app().leave()", new JsonValueCallback(leaveCallback));
                }
                // The next page is told to appear only if it is already marked appeared.
                if (pageView2.getAppeared()) {
                    pageView2.web.callFunction("appear");
                }
                return hVar;
        }
    }
}
