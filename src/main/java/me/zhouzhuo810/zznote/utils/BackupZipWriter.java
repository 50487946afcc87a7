/*
 * Packs files and directory trees into zip archives and unpacks archives into a target directory.
 * Zipping walks each input recursively through addToZip, which builds each entry path from its
 * parent path plus the file name and writes one entry per file or empty directory into a single
 * shared ZipOutputStream. Unzipping enumerates the entries, optionally keeps only names containing
 * a given substring, and passes each one to extractEntry. extractEntry checks that the resolved
 * path stays under the target directory before it creates directories or copies bytes. Unzipping
 * stops at the first entry that fails or looks unsafe, while zipping lets IO errors propagate as
 * exceptions.
 */
package me.zhouzhuo810.zznote.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Abstract and made only of static members, so callers use the methods through the class instead
 * of creating an instance.
 */
public abstract class BackupZipWriter {

    /**
     * True when dir already exists as a directory or mkdirs creates it together with any missing
     * parents; false for null, for an existing plain file at that path, or when creation fails.
     */
    private static boolean ensureDirectory(File dir) {
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    /**
     * An existing regular file counts as success and is not truncated here; the later
     * FileOutputStream does that. An existing directory at the path gives false. Otherwise the
     * parent directories are made first, because createNewFile fails without them, and an
     * IOException is printed and reported as false.
     */
    private static boolean ensureFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return file.isFile();
        }
        if (!ensureDirectory(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null, empty or whitespace-only paths give null instead of a File.
     */
    private static File toFileOrNull(String path) {
        return isBlank(path) ? null : new File(path);
    }

    /**
     * Null, "" and whitespace-only strings all count as blank, e.g. "  \t" gives true and " a "
     * gives false at the first non-whitespace character.
     */
    private static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }

        final int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended to the base so sibling names do not match: with base /data/backup,
     * /data/backup/notes/a.json starts with /data/backup/ and is inside, while /data/backup2/x
     * does not start with that prefix and is outside. The directory itself also counts as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Returns false when the resolved path escapes targetDir or when the directory or file cannot
     * be created, and the caller then stops. The file is added to allFiles before it is created,
     * so an entry whose creation fails still appears in the list, and directory entries are listed
     * as well.
     */
    private static boolean extractEntry(File targetDir, List allFiles, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        File visibleFile = new File(targetDir, zipEntry.getName());
        if (!isInsideDirectory(targetDir, visibleFile)) {
            Log.e("ZipUtils", "it's dangerous!");
            return false;
        }
        allFiles.add(visibleFile);
        if (zipEntry.isDirectory()) {
            return ensureDirectory(visibleFile);
        }

        if (!ensureFile(visibleFile)) {
            return false;
        }

        // Move stream content to another file
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            // Opening the FileOutputStream truncates any existing file, so re-extracting over an
            // older copy replaces its content instead of appending to it.
            outputStream = new BufferedOutputStream(new FileOutputStream(visibleFile));
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return true;
    }

    /**
     * Extracts every entry; the null filter counts as blank in unzipWithFilter.
     */
    public static List unzip(File zipFile, File targetDirectory) throws IOException {
        return unzipWithFilter(zipFile, targetDirectory, null);
    }

    /**
     * Returns null, not an empty list, when either File is null. A non-blank filter keeps entries
     * whose full name contains it, e.g. "note" matches backup/note_1.json. Skipped entries count
     * as handled so the loop goes on. The returned list holds the created files and directories in
     * archive order.
     */
    public static List unzipWithFilter(File zipFile, File targetDirectory, String fileNameContained) throws IOException {

        if (zipFile == null || targetDirectory == null) {
            return null;
        }

        List allFiles = new ArrayList();
        // Opened outside the try, so a failure to open leaves nothing to close; once opened it is
        // closed in the finally block whatever happens in the loop.
        ZipFile zip = new ZipFile(zipFile);
        Enumeration iterator = zip.entries();
        try {
            while (iterator.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) iterator.nextElement();

                // A quick check on the raw name before any path resolution. It ends the whole
                // loop, so entries already extracted stay on disk and in the returned list.
                if (zipEntry.getName().contains("../")) {
                    Log.e("ZipUtils", "it's dangerous!");
                    break;
                }

                boolean handled;
                if (isBlank(fileNameContained)) {
                    handled = extractEntry(targetDirectory, allFiles, zip, zipEntry);
                } else {
                    String decompressFileName = zipEntry.getName();
                    if (decompressFileName.contains(fileNameContained)) {
                        handled = extractEntry(targetDirectory, allFiles, zip, zipEntry);
                    } else {
                        handled = true;
                    }
                }

                // The first entry that extractEntry rejects ends the loop, keeping everything
                // written before it.
                if (!handled) {
                    break;
                }
            }
        } finally {
            zip.close();
        }

        return allFiles;
    }

    /**
     * Writes fileToCompress and, for a directory, everything below it under the given parent path,
     * sharing one comment on every entry. The result becomes false only when a nested call returns
     * false; IO failures surface as exceptions.
     */
    private static boolean addToZip(File fileToCompress, String replaceRootPath, ZipOutputStream zipOutputStream, String comment) throws IOException {
        // A blank root gives the bare name, so top-level items sit at the archive root: "" plus
        // notes gives notes, and a child a.txt then gives notes/a.txt.
        String path = replaceRootPath + (isBlank(replaceRootPath) ? "" : File.separator)
                + fileToCompress.getName();
        if (fileToCompress.isDirectory()) {
            File[] files = fileToCompress.listFiles();
            if (files != null && files.length > 0) {
                for (File fileItem : files) {
                    if (!addToZip(fileItem, path, zipOutputStream, comment)) {
                        return false;
                    }
                }
            } else {
                // The trailing slash marks a directory entry, which keeps empty directories in the
                // archive; a directory whose listing returns null is stored the same way.
                ZipEntry zipEntry = new ZipEntry(path + "/");
                zipEntry.setComment(comment);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.closeEntry();
            }
        } else {
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(fileToCompress));
                ZipEntry zipEntry = new ZipEntry(path);
                zipEntry.setComment(comment);
                zipOutputStream.putNextEntry(zipEntry);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    zipOutputStream.write(buffer, 0, length);
                }
                zipOutputStream.closeEntry();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        return true;
    }

    /**
     * Returns false without creating destFile when either argument is null. Each item in the
     * collection is stored at the archive root under its own name, and an existing destFile is
     * overwritten. finish and close run in the finally block, so the archive's directory is
     * written even when the method returns early or throws.
     */
    public static boolean zipFiles(Collection files, File destFile, String comment) throws IOException {
        if (files == null || destFile == null) {
            return false;
        }

        ZipOutputStream zos = null;

        try {
            zos = new ZipOutputStream(new FileOutputStream(destFile));

            for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                File toCompress = (File) iterator.next();

                if (!addToZip(toCompress, "", zos, comment)) {
                    return false;
                }
            }
        } finally {
            if (zos != null) {
                zos.finish();
                zos.close();
            }
        }
        return true;
    }

    /**
     * Same as zipFiles, except the collection holds path strings that are turned into Files one by
     * one and the destination is opened from a path string.
     */
    public static boolean zipFilesToPath(Collection filePaths, String destPath, String comment) throws IOException {

        if (filePaths == null || destPath == null) {
            return false;
        }

        ZipOutputStream zos = null;

        try {
            zos = new ZipOutputStream(new FileOutputStream(destPath));

            for (Iterator iterator = filePaths.iterator(); iterator.hasNext(); ) {
                String compressFilePath = (String) iterator.next();
                File toCompress = toFileOrNull(compressFilePath);
                if (!addToZip(toCompress, "", zos, comment)) {
                    return false;
                }
            }
        } finally {
            if (zos != null) {
                zos.finish();
                zos.close();
            }
        }
        return true;
    }
}
