/*
 * Copies one file over another, creating the destination's missing parent folders first and
 * reporting any failure as false rather than throwing.
 */
package util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {
    }

    /** copia from in to (sostituendola); true se copiato. */
    public static boolean copyFile(File from, File to) {
        try {
            File parent = to.getParentFile();
            // A bare file name has no parent, so nothing is created.
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
