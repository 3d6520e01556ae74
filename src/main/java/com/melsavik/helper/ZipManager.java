/*
 * Packs files into a flat zip archive and extracts an archive into a directory. zip writes each
 * input file as a top-level entry and lets IOExceptions reach the caller; unzip catches and logs
 * exceptions instead, and checks each entry's resolved path with ensureZipPathSafety before
 * writing, stopping the extraction at the first entry that would land outside the destination.
 */
package com.melsavik.helper;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private static final String TAG = "ZIP_MANAGER";

    /**
     * Size of the copy buffer and of each input's BufferedInputStream.
     */
    private static final int BUFFER_SIZE = 1024;

    public static void zip(String[] files, String zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    // Entries keep only the text after the last '/', so directories are dropped;
                    // two inputs with the same file name give the same entry name, which
                    // ZipOutputStream rejects with a ZipException.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input is closed before the next is opened, and out is closed even when
                    // a read fails, leaving a partly written archive.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }

    public static void unzip(String zipFile, String location) {
        try {
            File f = new File(location);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // Location is joined to the entry name without a separator, so it must end
                    // with one; e.g. "/data/out/" and "img/a.png" give "/data/out/img/a.png".
                    String path = location + ze.getName();
                    try {
                        // Reject entries whose path resolves outside the destination
                        ensureZipPathSafety(new File(path), location);
                    } catch(Exception e) {
                        e.printStackTrace();
                        // Returning here leaves entries already extracted on disk; the outer
                        // finally still closes the stream.
                        return;
                    }


                    if (ze.isDirectory()) {
                        File dir = new File(path);
                        try {
                            ensureZipPathSafety(dir,path);
                        } catch (Exception e){
                            e.printStackTrace();
                            return;
                        }
                        if(!dir.isDirectory()) {
                            dir.mkdirs();
                        }
                    } else {
                        // Overwrites existing files. Missing parent directories are created first.
                        File parent = new File(path).getParentFile();
                        if (parent != null && !parent.isDirectory()) {
                            parent.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(path, false);
                        try {
                            // Copies one byte at a time until read returns -1, which marks the end
                            // of the current entry rather than of the archive.
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }

                            zin.closeEntry();
                        }
                        finally {
                            fout.close();
                        }
                    }
                }
            }
            finally {
                zin.close();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
        }
    }

    /**
     * Throws when the canonical output path is neither the canonical destination path nor inside
     * it, with ".." and symbolic links already resolved.
     */
    private static void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {

        // Both paths are canonical, so a destination given with a trailing separator or relative
        // segments compares the same as its resolved form.
        final String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();

        final String outputFilCanonicalPath = outputFile.getCanonicalPath();

        // The separator keeps a sibling folder sharing the name prefix ("dest-other") outside.
        if (!outputFilCanonicalPath.equals(destDirCanonicalPath)
                && !outputFilCanonicalPath.startsWith(destDirCanonicalPath + File.separator)) {

            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s",outputFilCanonicalPath));
        }

    }
}
