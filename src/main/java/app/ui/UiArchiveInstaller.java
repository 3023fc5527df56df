package app.ui;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import format.HexTransform;
import launch.PostResult;
import log.AppLog;
import q5.l_2;
import util.Closer;

/**
 * Runs in the background. It checks the archive, extracts it into the cache dir, swaps it into
 * files/ui and posts the outcome to the main handler.
 */
public final class UiArchiveInstaller implements t5.a_2 {
    public final MainActivity activity;
    public final File file;
    public final String expectedSha;
    public final String tag;

    // Verifies the archive checksum, then swaps the extracted UI into place.
    @Override
    public final java.lang.Object a() {
        try {
            int marker = MainActivity.initMarker;
            MainActivity activity = this.activity;
            final int bufferSize = 65536;
            boolean installed = false;
            File file = this.file;
            String expectedSha = this.expectedSha;
            String tag = this.tag;
            check: {
                // A null or empty expectedSha skips the check.
                if((expectedSha != null) && (expectedSha.length() > 0)) {
                    ExecutorService executor = HttpUtils.executor;
                    String actualSha;
                    // A missing file gives a null digest, which equalsIgnoreCase never matches.
                    if(!file.isFile()) {
                        actualSha = null;
                    }
                    else {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        FileInputStream stream = new FileInputStream(file);
                        try {
                            byte[] buffer = new byte[bufferSize];
                            while(true) {
                                int read = stream.read(buffer);
                                if(read < 0) {
                                    break;
                                }
                                digest.update(buffer, 0, read);
                            }
                        }
                        catch(Throwable e) {
                            f0.d_2.k(stream, e);
                            throw e;
                        }
                        stream.close();
                        byte[] hash = digest.digest();
                        u5.g_2.d(hash, "digest(...)");
                        // The digest is joined through HexTransform with no separator and compared
                        // ignoring case.
                        actualSha = j5.b_2.c0(hash, "", new HexTransform(3), 30);
                    }
                    if(!expectedSha.equalsIgnoreCase(actualSha)) {
                        EsApp app = EsApp.instance;
                        AppLog.log("launch: sha256 diverso");
                        break check;
                    }
                }
                // A random directory name keeps each extraction apart from leftovers.
                File ui = new File(activity.getCacheDir(), ("ui-" + UUID.randomUUID()));
                install: {
                    try {
                        // The archive must extract and hold app.html at its root; otherwise the
                        // current ui stays untouched.
                        if(!Closer.extractArchive(file, ui) || !new File(ui, "app.html").isFile()) {
                            break install;
                        }
                        File finalFile = new File(activity.getFilesDir(), "ui");
                        File backup = new File(activity.getFilesDir(), "ui-old");
                        l_2.p0(backup);
                        // The stale backup is cleared first. If the current ui cannot move aside,
                        // the install stops with it still in place.
                        if((finalFile.exists()) && !finalFile.renameTo(backup)) {
                            break install;
                        }
                        if(!ui.renameTo(finalFile)) {
                            l_2.n0(ui, finalFile);
                        }
                        l_2.p0(backup);
                    }
                    finally {
                        // The extraction directory is removed on every path, including when an
                        // exception escapes.
                        l_2.p0(ui);
                    }
                    installed = true;
                }
            }
            // The archive is deleted and the result posted whether or not the install succeeded.
            file.delete();
            EsApp.mainHandler.post(new PostResult(installed, activity, tag, 1));
            return i5.h.a;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public UiArchiveInstaller(MainActivity activity, File file, String expectedSha, String tag) {
        this.activity = activity;
        this.file = file;
        this.expectedSha = expectedSha;
        this.tag = tag;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
