/*
 * Extracts each entry of a zip archive under a destination directory, creating folders for
 * directory entries and copying file entries in 1024-byte chunks. Entries whose resolved path
 * falls outside the destination are skipped. Returns true once the whole archive is read, and
 * false on any I/O error, which can leave earlier files already written.
 */
package com.soltarix.android.nativemenu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {

    public static boolean unzip(String destinationDirectory, String zipFile) {

        // The streams close on every way out, a failure included.
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {

            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Names are joined by plain concatenation, so destinationDirectory needs its
                // trailing separator: /data/menu/ plus a/b.txt gives /data/menu/a/b.txt.
                File target = new File(destinationDirectory + filename);
                if (!isInsideDestination(destinationDirectory, target)) {
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {

                    target.mkdirs();

                    continue;
                }

                // The parent folder must already exist, made by an earlier directory entry;
                // otherwise opening the file throws and the whole call returns false.
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    while ((count = zis.read(buffer)) != -1)
                        fos.write(buffer, 0, count);
                }
                zis.closeEntry();
            }

            return true;

        } catch (IOException ie) {
            ie.printStackTrace();
        }

        return false;
    }

    private static boolean isInsideDestination(String destinationDirectory, File target) throws IOException {
        // Canonical paths resolve .. parts and links, so an entry named ../x resolves outside the
        // base and is skipped.
        String base = new File(destinationDirectory).getCanonicalPath();
        String path = target.getCanonicalPath();
        // A destination ending in a separator is compared against base plus separator, so
        // /data/menu/ accepts /data/menu/a but not /data/menuX/a; otherwise a plain prefix test on
        // the canonical paths is used.
        if (destinationDirectory.endsWith("/") || destinationDirectory.endsWith(File.separator)) {
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }
        return path.startsWith(base);
    }
}
