/*
 * Utility methods with no shared state; the largest is a tar reader that walks 512-byte headers
 * over a gzip stream and writes folders and regular files under a target directory.
 */
package util;

import androidx.datastore.preferences.core.Preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class Closer {
    private Closer() {
    }

    public static Object getOrDefault(Preferences prefs, Preferences.Key<?> key, Object fallback) {
        Object value = prefs.get(key);
        return value != null ? value : fallback;
    }

    /** chiude c; un errore di chiusura si aggiunge a cause, se c'è. */
    public static void closeFinally(AutoCloseable c, Throwable cause) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            if (cause == null) {
                // With no cause to attach to, the close failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
            cause.addSuppressed(e);
        }
    }

    /** estrae un .tar.gz in dir; false per qualunque errore o per una voce che uscirebbe da dir. */
    public static boolean extractArchive(File tgz, File dir) {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(tgz)))) {
            // The trailing separator stops a sibling folder sharing the prefix from passing the
            // containment check.
            String root = dir.getCanonicalPath() + File.separator;
            byte[] header = new byte[512];
            String longName = null;
            // A short read or a header starting with a zero byte, as in the closing zero blocks,
            // ends the loop as success.
            while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
                // A name read from a preceding L entry replaces this header's 100-byte name, once.
                String name = longName != null ? longName : field(header, 0, 100);
                longName = null;
                String prefix = field(header, 345, 155);
                // The prefix at offset 345 counts only when the magic at 257 starts with u; prefix
                // a/b and name c.html give a/b/c.html.
                if (!prefix.isEmpty() && header[257] == 'u') {
                    name = prefix + "/" + name;
                }
                String octal = field(header, 124, 12).trim();
                // Size is octal text: 17 means 15 bytes, and a blank field means 0.
                long size = octal.isEmpty() ? 0 : Long.parseLong(octal, 8);
                char type = (char) header[156];
                // Data fills whole 512-byte blocks: 15 bytes occupy 512, 513 bytes occupy 1024.
                long padded = (size + 511) / 512 * 512;
                if (type == 'L') {
                    longName = new String(in.readNBytes((int) size), StandardCharsets.UTF_8).replace("\0", "");
                    in.skipNBytes(padded - size);
                    continue;
                }
                File target = new File(dir, name);
                if (!(target.getCanonicalPath() + File.separator).startsWith(root)) {
                    return false;
                }
                if (type == '5') {
                    target.mkdirs();
                } else if (type == '0' || type == 0) {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        out.write(in.readNBytes((int) size));
                    }
                    in.skipNBytes(padded - size);
                    continue;
                }
                in.skipNBytes(padded);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }
}
