/*
 * Installs a downloaded UI archive: it optionally checks the SHA-256, unpacks into a fresh cache
 * directory, and swaps the result in as the files directory's ui, keeping the old copy as ui-old
 * only during the swap. Each path that completes, installed or not, deletes the archive and posts
 * PostResult to the main handler with the outcome and the tag. An exception from hashing or
 * extraction leaves through sneakyThrow instead, skipping both.
 */
package app.ui;

import com.valrovio.es.EsApp;
import com.valrovio.es.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.UUID;

import format.HexTransform;
import launch.PostResult;
import util.AppLog;
import kotlin.io.FilesKt;
import util.Closer;

public final class UiArchiveInstaller implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final File file;
    public final String expectedSha;
    public final String tag;

    // Verifies the archive checksum, then swaps the extracted UI into place.
    @Override
    public final java.lang.Object invoke() {
        try {
            MainActivity activity = this.activity;
            final int bufferSize = 65536;
            boolean installed = false;
            File file = this.file;
            String expectedSha = this.expectedSha;
            String tag = this.tag;
            check: {
                // A null or empty expected checksum skips verification.
                if((expectedSha != null) && (expectedSha.length() > 0)) {
                    String actualSha;
                    // A missing file gives a null hash, which equalsIgnoreCase never matches, so
                    // it counts as a mismatch.
                    if(!file.isFile()) {
                        actualSha = null;
                    }
                    else {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        FileInputStream stream = new FileInputStream(file);
                        try {
                            byte[] buffer = new byte[bufferSize];
                            while(true) {
                                // Reads 64 KiB at a time until read returns -1, so the file never
                                // has to fit in memory at once.
                                int read = stream.read(buffer);
                                if(read < 0) {
                                    break;
                                }
                                digest.update(buffer, 0, read);
                            }
                        }
                        catch(Throwable e) {
                            kotlin.io.CloseableKt.closeFinally(stream, e);
                            throw e;
                        }
                        stream.close();
                        byte[] hash = digest.digest();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
                        // The digest becomes a hex string; the comparison ignores case, so
                        // expected values in either case match.
                        actualSha = kotlin.collections.ArraysKt.joinToString(hash, "", "", "", -1, "...", new HexTransform());
                    }
                    if(!expectedSha.equalsIgnoreCase(actualSha)) {
                        AppLog.log("launch: sha256 diverso");
                        // A mismatch skips unpacking and leaves installed false.
                        break check;
                    }
                }
                // The random suffix gives each install its own staging directory, so unpacking
                // never writes into the live ui folder.
                File ui = new File(activity.getCacheDir(), ("ui-" + UUID.randomUUID()));
                install: {
                    try {
                        // The archive must unpack and hold app.html at its root; otherwise the
                        // install stops with installed false and finally removes the staging
                        // directory.
                        if(!Closer.extractArchive(file, ui) || !new File(ui, "app.html").isFile()) {
                            break install;
                        }
                        File finalFile = new File(activity.getFilesDir(), "ui");
                        File backup = new File(activity.getFilesDir(), "ui-old");
                        FilesKt.deleteRecursively(backup);
                        // If the live ui cannot be moved aside, the install stops and leaves it in
                        // place.
                        if((finalFile.exists()) && !finalFile.renameTo(backup)) {
                            break install;
                        }
                        // Rename can fail between the cache and files directories, so a recursive
                        // copy follows; any copy error is rethrown.
                        if(!ui.renameTo(finalFile)) {
                            FilesKt.copyRecursively(ui, finalFile, false, (f, e) -> { throw sneakyThrow(e); });
                        }
                        FilesKt.deleteRecursively(backup);
                    }
                    finally {
                        FilesKt.deleteRecursively(ui);
                    }
                    // Reached only when no break left the block; the finally has already removed
                    // the staging directory.
                    installed = true;
                }
            }
            file.delete();
            EsApp.mainHandler.post(new PostResult(installed, activity, tag));
            return kotlin.Unit.INSTANCE;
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
