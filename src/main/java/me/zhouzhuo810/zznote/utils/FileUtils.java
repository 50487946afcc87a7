/*
 * Gathers the note app's file work into static helpers: fixed folders in shared storage and in the
 * app's own storage, listing and sorting notes, fonts, PDFs and media, reading and writing text,
 * turning content Uris into paths, copying, deleting and cleanup. Most list methods follow one
 * path. On Android Q and later some of them first move files from an app folder into the shared
 * one. They then filter a folder by extension, sort it, and wrap each File in an OtherFileEntity.
 * Uri resolution runs through getPathFromUri and queryDataColumn, and falls back to
 * copyUriToTempFile, which copies the content to a local file when no path can be queried. The
 * class keeps no fields, so all state lives on disk and in preferences.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.yanzhenjie.andserver.util.IOUtils;
import com.zxy.tiny.Tiny;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;

/**
 * Holds no fields, and every member is static.
 */
public abstract class FileUtils {

    /**
     * Returns a raw List of OtherFileEntity for dirPath, or for the shared markdown folder when
     * dirPath is null. Subfolders are kept alongside .md files and get their isDir flag set,
     * unlike the PDF, font and audio lists, so a caller can browse nested folders.
     */
    public static List listMarkdownFiles(String dirPath) {
        if (dirPath == null) {
            dirPath = getMarkdownDir();
        }
        File dir = new File(dirPath);
        // On Android Q and later, files the app wrote into its own markdown folder are first
        // copied into the shared folder. A name that already exists there is skipped and not
        // overwritten. Each app file is then deleted only once its copy is complete.
        if (isAndroidQOrLater()) {
            //Android Q 及以上，将应用目录中的文件复制到公共目录
            String dirNew = getAppMarkdownDir();
            File tempDir = new File(dirNew);
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The destination keeps the source's name inside dir, so app file notes.md
                    // becomes <dir>/notes.md.
                    File file = new File(dir.getAbsolutePath() + File.separator + f.getName());
                    if (!file.exists()) {
                        copyFile(f, file);
                        // copyFile swallows IO errors, so the matching length is the only sign
                        // that the copy finished. The source is deleted only after that check, and
                        // a short copy leaves both files in place.
                        if (file.exists() && file.length() == f.length()) {
                            f.delete();
                        }
                    }
                }
            }
        }
        List<File> files = new ArrayList<>();
        if (dir.exists()) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.isDirectory() || f.getName().toLowerCase().endsWith(".md")) {
                        files.add(f);
                    }
                }
            }
        }

        //排序
        try {
            // Order: nulls first, then folders before files, then by the toPinyin form of the
            // names, with the raw name breaking ties. An exception thrown while sorting is
            // swallowed, and the list is then returned with no guaranteed order.
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }

                    if (file1.isDirectory() && !file2.isDirectory()) {
                        return -1;
                    }

                    if (!file1.isDirectory() && file2.isDirectory()) {
                        return 1;
                    }

                    // If both toPinyin results are non-null they decide the order, with equal
                    // results falling back to the raw names. If either is null, the raw names
                    // decide alone.
                    String name1 = PinyinUtils2.toPinyin(file1.getName());
                    String name2 = PinyinUtils2.toPinyin(file2.getName());

                    if (name1 != null && name2 != null) {
                        int cm = name1.compareTo(name2);
                        if (cm == 0) {
                            return file1.getName().compareTo(file2.getName());
                        }
                        return cm;
                    }

                    return file1.getName().compareTo(file2.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }


        // Each File becomes an entity holding its name, folder flag, modified time, absolute path
        // and length. For a folder, length is whatever File.length reports, not the size of its
        // contents.
        List<OtherFileEntity> dataList = new ArrayList<>();
        OtherFileEntity entity;
        for (File f : files) {
            entity = new OtherFileEntity();
            entity.setName(f.getName());
            entity.setDir(f.isDirectory());
            entity.setLastModifyTime(f.lastModified());
            entity.setPath(f.getAbsolutePath());
            entity.setLength(f.length());
            dataList.add(entity);
        }

        return dataList;
    }

    /**
     * Wraps listAllFontFiles in entities. That list arrives already in descending name order, and
     * the sort here applies the same order again. The folder flag is never set.
     */
    public static List listFontEntities() {
        List<File> files = listAllFontFiles();
        //排序
        try {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }
                    // Reverse order, because file2 is compared to file1: "b.ttf" comes before
                    // "a.ttf".
                    return file2.getName().compareTo(file1.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }

        List<OtherFileEntity> dataList = new ArrayList<>();
        OtherFileEntity entity;
        for (File f : files) {
            entity = new OtherFileEntity();
            entity.setName(f.getName());
            entity.setLastModifyTime(f.lastModified());
            entity.setPath(f.getAbsolutePath());
            entity.setLength(f.length());
            dataList.add(entity);
        }

        return dataList;
    }

    /**
     * Decodes with the platform default charset. Returns null when the file is null or missing, or
     * when its bytes cannot be read.
     */
    public static String readTextFile(File file) {
        return readTextFile(file, null);
    }

    /**
     * Lists only .pdf files from the shared pdf folder, in descending name order, with no folders
     * included. On Q and later it first moves files out of the app pdf folder, with the same
     * skip-existing and length-checked delete rules as listMarkdownFiles.
     */
    public static List listPdfFiles() {
        File dir = new File(getPdfDir());
        if (isAndroidQOrLater()) {
            //Android Q 及以上，将应用目录中的文件复制到公共目录
            String dirNew = getAppPdfDir();
            File tempDir = new File(dirNew);
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The target name matches the source name, for example <app pdf>/a.pdf goes to
                    // <shared pdf>/a.pdf. An existing target is never overwritten.
                    File file = new File(dir.getAbsolutePath() + File.separator + f.getName());
                    if (!file.exists()) {
                        copyFile(f, file);
                        // The source is deleted only if the copy exists and has the same length.
                        if (file.exists() && file.length() == f.length()) {
                            f.delete();
                        }
                    }
                }
            }
        }
        List<File> files = new ArrayList<>();
        if (dir.exists()) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.getName().toLowerCase().endsWith(".pdf")) {
                        files.add(f);
                    }
                }
            }
        }

        //排序
        try {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }
                    return file2.getName().compareTo(file1.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }

        List<OtherFileEntity> dataList = new ArrayList<>();
        OtherFileEntity entity;
        for (File f : files) {
            entity = new OtherFileEntity();
            entity.setName(f.getName());
            entity.setLastModifyTime(f.lastModified());
            entity.setPath(f.getAbsolutePath());
            entity.setLength(f.length());
            dataList.add(entity);
        }

        return dataList;
    }

    /**
     * Returns null when readFileBytes gives null. A blank charsetName uses the platform default.
     * An unknown charset name is logged and gives an empty string rather than null, because
     * content starts as "".
     */
    public static String readTextFile(File file, String charsetName) {
        byte[] bytes = readFileBytes(file);
        if (bytes == null) {
            return null;
        }

        String content = "";
        if (isBlank(charsetName)) {
            content = new String(bytes);
        } else {
            try {
                content = new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    public static Uri getFileUri(String filePath) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return FileProvider.getUriForFile(me.zhouzhuo810.magpiex.utils.AppContextHolder.getContext(), "me.zhouzhuo810.zznote.fileprovider", new File(filePath));
        } else {
            return Uri.fromFile(new File(filePath));
        }
    }

    /**
     * Follows the same version rule as the String overload, but takes a File.
     */
    public static Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return FileProvider.getUriForFile(me.zhouzhuo810.magpiex.utils.AppContextHolder.getContext(), "me.zhouzhuo810.zznote.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Null, empty and whitespace-only paths give null, which readTextFile then turns into a null
     * result.
     */
    public static File toFile(String p) {
        if (isBlank(p)) {
            return null;
        }

        return new File(p);
    }

    /**
     * Follows the same flow as listMarkdownFiles, using the txt folders and a .txt filter. App txt
     * files move to the shared folder on Q and later, folders sort before files, and names order
     * by their toPinyin form.
     */
    public static List listTxtFiles(String dirPath) {
        if (dirPath == null) {
            dirPath = getTxtDir();
        }
        File dir = new File(dirPath);
        if (isAndroidQOrLater()) {
            //Android Q 及以上，将应用目录中的文件复制到公共目录
            String dirNew = getAppTxtDir();
            File tempDir = new File(dirNew);
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    File file = new File(dir.getAbsolutePath() + File.separator + f.getName());
                    if (!file.exists()) {
                        copyFile(f, file);
                        if (file.exists() && file.length() == f.length()) {
                            f.delete();
                        }
                    }
                }
            }
        }
        List<File> files = new ArrayList<>();
        if (dir.exists()) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    // Folders are kept whatever their name. The .txt suffix is matched in any
                    // case, so "A.TXT" is listed.
                    if (f.isDirectory() || f.getName().toLowerCase().endsWith(".txt")) {
                        files.add(f);
                    }
                }
            }
        }

        //排序
        try {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }

                    if (file1.isDirectory() && !file2.isDirectory()) {
                        return -1;
                    }

                    if (!file1.isDirectory() && file2.isDirectory()) {
                        return 1;
                    }

                    String name1 = PinyinUtils2.toPinyin(file1.getName());
                    String name2 = PinyinUtils2.toPinyin(file2.getName());

                    if (name1 != null && name2 != null) {
                        int cm = name1.compareTo(name2);
                        if (cm == 0) {
                            return file1.getName().compareTo(file2.getName());
                        }
                        return cm;
                    }

                    return file1.getName().compareTo(file2.getName());
                }
            });

        } catch (Exception e) {
            //ignore
        }

        List<OtherFileEntity> dataList = new ArrayList<>();
        OtherFileEntity entity;
        for (File f : files) {
            entity = new OtherFileEntity();
            entity.setName(f.getName());
            entity.setDir(f.isDirectory());
            entity.setLastModifyTime(f.lastModified());
            entity.setPath(f.getAbsolutePath());
            entity.setLength(f.length());
            dataList.add(entity);
        }

        return dataList;
    }

    /**
     * Chains toFile, readTextFile and readFileBytes. A blank path or a missing file gives null.
     */
    public static String readTextFileByPath(String path) {
        return readTextFile(toFile(path));
    }

    /**
     * Lists .mp4 and .3gp files from Tiny's compress folder in descending name order. For each
     * file it saves a thumbnail JPEG and reads a duration string, so every call opens each video
     * at least twice.
     */
    public static List listVideoFiles() {
        // There is no dirPath parameter and no Q move here. The source is always Tiny's default
        // compress directory.
        File dir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        List<File> files = new ArrayList<>();
        if (dir.exists()) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.getName().toLowerCase().endsWith(".mp4") || f.getName().toLowerCase().endsWith(".3gp")) {
                        files.add(f);
                    }
                }
            }
        }

        //排序
        try {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }
                    return file2.getName().compareTo(file1.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }

        List<OtherFileEntity> dataList = new ArrayList<>();
        OtherFileEntity entity;
        // Called once, before the loop, ahead of the saveTempJpg calls that write this listing's
        // thumbnails.
        ShareImageUtils.clearTempBitmaps();
        for (File f : files) {
            entity = new OtherFileEntity();

            // getVideoThumbnail can return null, and the entity then carries no thumbnail path.
            // Once the bitmap is saved only its path is kept, so the bitmap is recycled right
            // away.
            Bitmap thumbnail = getVideoThumbnail(f);
            if (thumbnail != null) {
                String thumbPath = ShareImageUtils.saveTempJpg(thumbnail);
                entity.setThumbnail(thumbPath);
                if (!thumbnail.isRecycled()) {
                    thumbnail.recycle();
                }
            }
            // Null when the file has no duration metadata, and the entity then stores that null.
            String duration = getVideoDuration(f.getAbsolutePath());
            entity.setVideoDuration(duration);
            entity.setName(f.getName());
            entity.setLastModifyTime(f.lastModified());
            entity.setPath(f.getAbsolutePath());
            entity.setLength(f.length());
            dataList.add(entity);
        }

        return dataList;
    }

    /**
     * Returns newFilePath when File.renameTo succeeds. Returns null when the source is missing or
     * renameTo reports false, whatever the cause.
     */
    public static String renameFile(String filePath, String newFilePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        File newFile = new File(newFilePath);
        boolean success = file.renameTo(newFile);
        if (success) {
            return newFilePath;
        }
        return null;
    }

    /**
     * Queries the DATA column of the first matching row and returns its string. The result is null
     * when there is no row or the value is null. Any exception, including a missing column from
     * getColumnIndexOrThrow, makes it copy the Uri's content into a local file with overwrite on,
     * and return that local path instead. The finally block closes the cursor on every path.
     */
    private static String queryDataColumn(Context context, Uri imageUri, String imageSelection, String[] imageSelectionArgs) {
        Cursor cursor = null;
        String path = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(imageUri, projection, imageSelection, imageSelectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                path = cursor.getString(columnIndex);
                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
            //查询失败时，将 Uri 对应的文件拷贝到应用目录中
            return copyUriToTempFile(context, imageUri, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Creates dirPath if needed and writes the bytes that BytesUtils.encodeChunked returns for
     * chunk size 20000. It returns the full file path. A null encoding still leaves an empty file
     * behind. Exceptions from opening or writing reach the caller.
     */
    public static String writeStringToDir(String content, String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            System.gc();
        } catch (Exception e) {
            //ignore
        }

        // Adds a separator only when one is missing, so "a/b" with "x.md" becomes "a/b/x.md", and
        // "a/b/" does not become "a/b//x.md".
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        dirPath = dirPath + fileName;

        OutputStream fos = new FileOutputStream(dirPath);
        byte[] bytes = BytesUtils.encodeChunked(content, 20000);
        if (bytes != null) {
            fos.write(bytes);
        }
        fos.flush();
        fos.close();

        return dirPath;
    }

    /**
     * Builds <external storage>/ZzNote/markdown/ with a trailing separator and creates it on every
     * call when absent. A failed mkdirs is not reported, so the returned folder may not exist.
     */
    public static String getMarkdownDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ZzNote" + File.separator + "markdown" + File.separator;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Follows the same rule as getMarkdownDir, for ZzNote/txt/.
     */
    public static String getTxtDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ZzNote" + File.separator + "txt" + File.separator;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Follows the same rule as getMarkdownDir, for ZzNote/pdf/.
     */
    public static String getPdfDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ZzNote" + File.separator + "pdf" + File.separator;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Unlike the other shared folders, this one is not created here. collectFonts checks that it
     * exists before reading it.
     */
    public static String getFontsDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ZzNote" + File.separator + "fonts" + File.separator;

        return path;
    }

    /**
     * Reads line by line in the charset detectEncoding picks and appends "\n" after every line. So
     * "\r\n" endings become "\n", the result always ends with a newline unless the file is empty,
     * and an empty file gives "". An IOException, including a missing file, is logged and the text
     * read so far is returned.
     */
    public static String readFileContent(File file) {

        StringBuilder result = new StringBuilder();
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        try {
            String encode = detectEncoding(file);

            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(encode)));
            String s = null;
            while ((s = reader.readLine()) != null) {//使用readLine方法，一次读一行
                result.append(s);
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputStream);
        }
        return result.toString();
    }

    /**
     * Guesses a text file's charset. A byte-order mark decides UTF-16LE, UTF-16BE or UTF-8.
     * Without one, bytes are scanned up to the first non-ASCII lead, and UTF-8 is chosen only if
     * that lead starts a valid three-byte sequence. Everything else stays GBK: an empty or
     * unreadable file, text made only of valid two-byte sequences, or a stray continuation byte.
     */
    private static String detectEncoding(File file) {
        String code = "GBK";
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            in.mark(0);
            byte[] first3Bytes = new byte[3];
            boolean checked = false;
            if (in.read(first3Bytes, 0, 3) == -1) {
                return code;
            } else if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
                code = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
                code = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
                code = "UTF-8";
                checked = true;
            }
            // Rewinds to the first byte, so the scan below also inspects the three bytes just
            // read.
            in.reset();
            if (!checked) {
                while (true) {
                    // ASCII bytes below 0x80 match no branch, so the loop simply reads on.
                    int read = in.read();
                    // End of input, or a lead byte of 0xF0 or above, ends the scan with the
                    // current guess, GBK.
                    if (read == -1 || read >= 0xF0)
                        break;
                    // A continuation byte with no lead before it cannot start valid UTF-8, so
                    // scanning stops at GBK.
                    if (0x80 <= read && read <= 0xBF)
                        break;
                    // A two-byte lead followed by a continuation byte, such as C3 A9, is accepted
                    // and scanning goes on. It does not by itself switch the result to UTF-8.
                    if (0xC0 <= read && read <= 0xDF) {
                        read = in.read();
                        if (0x80 <= read && read <= 0xBF)
                            continue;
                        else
                            break;
                    } else if (0xE0 <= read && read <= 0xEF) {
                        // A three-byte lead followed by two continuation bytes, such as E4 B8 AD,
                        // sets UTF-8. Either way the scan ends at the first three-byte lead.
                        read = in.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = in.read();
                            if (0x80 <= read && read <= 0xBF) {
                                code = "UTF-8";
                            }
                        }
                        break;
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * Prefers the name DocumentFile reports. If fromSingleUri returns null, it falls back to the
     * last segment of the Uri path. If both give nothing, it resolves a full path with
     * getPathFromUri, ignoring any exception, and takes the text after the last '/'.
     */
    private static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        String fileName = null;
        DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
        if (documentFile == null) {
            String path = uri.getPath();
            if (path != null && path.contains("/")) {
                // This substring starts at the slash, so "/x/a.txt" gives "/a.txt".
                // toLocalFileName later reduces that to "a.txt".
                fileName = path.substring(path.lastIndexOf("/"));
            }
        } else {
            fileName = documentFile.getName();
        }
        if (fileName != null) {
            return fileName;
        }

        String path = null;
        try {
            path = getPathFromUri(context, uri);
        } catch (Exception e) {
            //ignore
        }
        if (path != null) {
            //从路径中获取
            int index = path.lastIndexOf('/');
            if (index != -1) {
                fileName = path.substring(index + 1);
            }
        }
        return fileName;
    }

    /**
     * Streams the Uri's content into file and overwrites any existing content. Returns false when
     * the resolver gives no stream or any exception occurs. Returns true only after both streams
     * have closed without error.
     */
    public static boolean copyUriToFile(Context context, Uri uri, File file) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) return false;
            FileOutputStream outputStream = new FileOutputStream(file);
            copyStream(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将uri文件拷贝到本地临时目录，并返回本地路径
     *
     * @param context 上下文对象
     * @param uri     文件的uri
     * @param cover   如果有同名文件，是否覆盖
     */
    public static String copyUriToTempFile(Context context, Uri uri, boolean cover) {
        //获取文件名，例如1.jpg/1.mp4之类的
        String fileName = toLocalFileName(getFileNameFromUri(context, uri));
        // A name that is missing, empty, "." or ".." ends here with null, before anything is
        // written.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        // Text and markdown files go to the tempTxt folder; everything else goes to Tiny's compress
        // folder. The suffix check is case-sensitive, so ".TXT" takes the second branch.
        if (fileName.endsWith(".txt") || fileName.endsWith(".md")) {
            // With cover false, an existing file of the same name is returned without copying, so
            // two Uris with the same name share one file. With cover true, that file is deleted
            // and copied again.
            File file = new File(getAppTempTxtDir().getAbsolutePath() + File.separator + fileName);
            if (cover && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                // A failed copy falls through to the final return null.
                boolean success = copyUriToFile(context, uri, file);
                if (success) {
                    return file.getAbsolutePath();
                }
            } else {
                return file.getAbsolutePath();
            }
        } else {
            // Follows the same cover and reuse rules as the text branch, but targets Tiny's
            // compress folder.
            File file = new File(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + fileName);
            if (cover && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                boolean success = copyUriToFile(context, uri, file);
                if (success) {
                    return file.getAbsolutePath();
                }
            } else {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Keeps only the last path part through File.getName, so "dir/../x.png" becomes "x.png" and
     * "/a.txt" becomes "a.txt". An empty result, ".", or ".." gives null. This way the copy always
     * lands directly inside its target folder.
     */
    private static String toLocalFileName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * 读取 assets 中的文本文件
     *
     * @param fileName assets 中的文件名
     */
    public static String readAssetFile(String fileName) {
        // Reads an asset with the platform default charset and appends "\n" after every line. An
        // IOException, such as a missing asset, is logged, and the text read so far, possibly "",
        // is returned.
        StringBuilder result = new StringBuilder();
        try {
            AssetManager assetManager = me.zhouzhuo810.magpiex.utils.AppContextHolder.getContext().getAssets();
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Returns the text from the last '.' onward, keeping its case, so "photo.PNG" gives ".PNG". A
     * null path or one with no '.' defaults to ".jpg".
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return ".jpg";
        }

        if (path.contains(".")) {
            return path.substring(path.lastIndexOf("."));
        }
        return ".jpg";
    }

    /**
     * Applies the same rule to the file name alone. "archive.tar.gz" gives ".gz", and a name
     * without a dot, or a null file, gives ".jpg".
     */
    public static String getFileExtension(File file) {
        if (file == null) {
            return ".jpg";
        }

        if (file.getName().contains(".")) {
            return file.getName().substring(file.getName().lastIndexOf("."));
        }

        return ".jpg";
    }

    /**
     * Maps a Uri to a filesystem path by provider. Primary-volume external storage documents
     * become paths under external storage. Download and media documents go through
     * queryDataColumn. Other content Uris are queried directly, and file Uris return their own
     * path. A null context or uri gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的 uri, 则通过document id来进行处理
            if (isExternalStorageDocument(uri)) {
                // 如果是 ExternalStorageProvider
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Document ids here look like "primary:Notes/a.md", which maps to <external
                // storage>/Notes/a.md. A volume id other than "primary" falls through to the final
                // null.
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // 如果是 DownloadsProvider
                String id = DocumentsContract.getDocumentId(uri);
                // Download ids may be a bare number or "prefix:number". Only the part after the
                // colon is parsed. A non-numeric id gives null.
                try {
                    if (id.contains(":")) {
                        String[] splits = id.split(":");
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(splits[1]));
                        return queryDataColumn(context, contentUri, null, null);
                    }
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                // 如果是 MediaProvider
                String id = DocumentsContract.getDocumentId(uri);
                // Media ids look like "image:57". The prefix selects the image, video or audio
                // table, and the number is matched against _ID. A prefix outside those three
                // leaves contentUri null.
                String[] split = id.split(":");
                Uri contentUri = null;
                String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = MediaStore.MediaColumns._ID + "=?";
                String[] selectionArgs = new String[]{split[1]};
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是 content 类型的 Uri
            if (isGooglePhotosDocument(uri)) {
                // 如果是 Google 相册
                return uri.getLastPathSegment();
            }
            //如果是其它类型的，直接查询
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是 file 类型的 Uri, 直接获取对应的路径
            return uri.getPath();
        }
        // Reached for document Uris with no matching provider, for non-primary volumes, and for
        // schemes other than content and file.
        return null;
    }

    /**
     * Each of these four checks compares the Uri's authority exactly, case included.
     * getPathFromUri uses them to pick a branch.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * For this authority, getPathFromUri returns the Uri's last path segment as the path without
     * querying.
     */
    private static boolean isGooglePhotosDocument(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * 获取应用的 markdown 目录
     *
     * @return markdown 目录
     */
    private static String getAppMarkdownDir() {
        // Takes the app's external files folder when storage is mounted, or the internal files
        // folder otherwise. It then uses a "markdown" folder beside it under the same parent, so
        // .../files becomes .../markdown/. The result ends with a separator and the folder is
        // created when absent.
        String appTempDir;
        String storageState = Environment.getExternalStorageState();
        File tempDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            tempDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (tempDir == null) {
            tempDir = Tiny.getInstance().getApplication().getFilesDir();
        }
        tempDir = new File(tempDir.getParentFile(), "markdown");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        appTempDir = tempDir.getAbsolutePath() + File.separator;

        return appTempDir;
    }

    /**
     * Follows the same resolution as getAppMarkdownDir, naming the sibling folder "pdf".
     */
    public static String getAppPdfDir() {
        String appTempDir;
        String storageState = Environment.getExternalStorageState();
        File tempDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            tempDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (tempDir == null) {
            tempDir = Tiny.getInstance().getApplication().getFilesDir();
        }
        tempDir = new File(tempDir.getParentFile(), "pdf");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        appTempDir = tempDir.getAbsolutePath() + File.separator;

        return appTempDir;
    }

    /**
     * Follows the same resolution as getAppMarkdownDir, naming the sibling folder "txt".
     */
    public static String getAppTxtDir() {
        String appTempDir;
        String storageState = Environment.getExternalStorageState();
        File tempDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            tempDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (tempDir == null) {
            tempDir = Tiny.getInstance().getApplication().getFilesDir();
        }
        tempDir = new File(tempDir.getParentFile(), "txt");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        appTempDir = tempDir.getAbsolutePath() + File.separator;

        return appTempDir;
    }

    public static String getImageBackupPath() {
        return getImageBackupPath(false);
    }

    /**
     * With relativePath true, returns the fixed relative form without touching the disk. Otherwise
     * returns the absolute ZzNote/imageBackup/ folder, created if missing and ending with a
     * separator.
     */
    public static String getImageBackupPath(boolean relativePath) {
        if (relativePath) {
            return "ZzNote/imageBackup/";
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ZzNote" + File.separator + "imageBackup" + File.separator;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    public static String getBackupPath() {
        return getBackupPath(false);
    }

    /**
     * Follows the same two modes as getImageBackupPath, for ZzNote/backup/.
     */
    public static String getBackupPath(boolean relativePath) {
        if (relativePath) {
            return "ZzNote/backup/";
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ZzNote" + File.separator + "backup" + File.separator;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 获取日志目录
     *
     * @return 日志目录
     */
    public static File getAppLogDir() {
        // Uses the same parent-folder rule as the app folders above, but returns the "log" folder
        // as a File rather than a string.
        String storageState = Environment.getExternalStorageState();
        File configDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            configDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (configDir == null) {
            configDir = Tiny.getInstance().getApplication().getFilesDir();
        }
        configDir = new File(configDir.getParentFile(), "log");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        return configDir;
    }

    /**
     * tiny包是否被清理，若被清理，将最新的备份恢复
     */
    public static void restoreLatestImageBackup() {
        // Restores only when Tiny's folder is empty or holds nothing but ".nomedia". A null
        // listing, for a missing or unreadable folder, returns at once, as does an empty backup
        // folder.
        File tinyDir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        File[] tinyFiles = tinyDir.listFiles();
        boolean enable = false;
        if (tinyFiles == null) {
            return;
        }
        if (tinyFiles.length == 0) {
            enable = true;
        } else {
            if (tinyFiles.length == 1) {
                File temp = tinyFiles[0];
                if (".nomedia".equals(temp.getName())) {
                    enable = true;
                }
            }
        }
        if (enable) {
            //查找最新的备份，查找到的话，恢复到tiny目录下
            String imageBackupPath = getImageBackupPath();
            File imageBackup = new File(imageBackupPath);
            File[] files = imageBackup.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            List<File> list = new ArrayList<>(Arrays.asList(files));
            //排序
            try {
                Collections.sort(list, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        if (file1 == null) {
                            if (file2 == null) {
                                return 0;
                            }
                            return -1;
                        }

                        if (file2 == null) {
                            return 1;
                        }

                        return file2.getName().compareTo(file1.getName());
                    }
                });
            } catch (Exception e) {
                //ignore
            }
            if (list.size() > 0) {
                // Descending order puts the greatest name first, so "b.zip" is chosen over
                // "a.zip". Unzip errors are ignored, which can leave the folder partly restored.
                File file = list.get(0);
                try {
                    BackupZipWriter.unzip(file, tinyDir);
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * 转换文件大小
     */
    public static String formatFileSize(long fileLen) {
        // Chooses the largest binary unit that fits: 1073741824 is 1024^3, 1048576 is 1024^2 and
        // 1024 is one KB. "###.0" keeps one decimal, so 1536 gives "1.5KB" and 1048576 gives
        // "1.0MB". Bytes below 1024 print as whole numbers, and zero or negative sizes give "0B".
        StringBuffer fileSizeString = new StringBuffer();
        DecimalFormat df = new DecimalFormat("###.0");
        if (fileLen >= 1073741824) {
            fileSizeString.append(df.format((double) fileLen / 1073741824));
            fileSizeString.append("GB");
        } else if (fileLen >= 1048576) {
            fileSizeString.append(df.format((double) fileLen / 1048576));
            fileSizeString.append("MB");
        } else if (fileLen >= 1024) {
            fileSizeString.append(df.format((double) fileLen / 1024));
            fileSizeString.append("KB");
        } else if (fileLen < 1024) {
            if (fileLen <= 0) {
                fileSizeString.append("0B");
            } else {
                fileSizeString.append((int) fileLen);
                fileSizeString.append("B");
            }
        }
        return fileSizeString.toString();
    }

    /**
     * 创建nomedia
     *
     * @return 创建nomedia路径
     */
    public static String createNoMediaFile() {
        // Creates the ".nomedia" marker in Tiny's compress folder when absent, so media scanners
        // skip that folder. The path is returned even when creation failed, since the IOException
        // is only logged.
        String appTempDir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath();
        File noMediaFile = new File(appTempDir + File.separator + ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return noMediaFile.getAbsolutePath();
    }

    /**
     * Makes sure <internal files>/cert exists and returns the fixed .pem path inside it. The file
     * itself is not created here.
     */
    public static String getCertPemPath(Context context) {
        String dirPath = context.getFilesDir().getAbsolutePath() + File.separator + "cert";
        me.zhouzhuo810.magpiex.utils.FileUtils.createDirs(dirPath);
        return dirPath + File.separator + "com.example.zznote.cert.pem";
    }

    /**
     * Returns the same folder as getCertPemPath, without a file name.
     */
    public static String getCertDir(Context context) {
        String dirPath = context.getFilesDir().getAbsolutePath() + File.separator + "cert";
        me.zhouzhuo810.magpiex.utils.FileUtils.createDirs(dirPath);
        return dirPath;
    }

    /**
     * Backslashes become '/'. A path without any '/' is treated as a bare file name and placed in
     * Tiny's compress folder; for example "a.png" becomes "<that folder>/a.png". An empty string is
     * returned as is.
     */
    public static String normalizePath(String path) {
        if (path == null) return null;
        if (path.isEmpty()) return path;
        String separator = "/";
        if (path.contains("\\")) { //Windows
            path = path.replace("\\", separator);
        }
        // This is checked after backslashes are swapped, so "C:\x.png" becomes "C:/x.png" and is
        // left where it is.
        if (!path.contains(separator)) {
            path = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + path;
        }
        return path;
    }

    /**
     * Returns the number of bytes copied, or -1 when the count is above Integer.MAX_VALUE, so the
     * int never wraps to a wrong value. Neither stream is closed here.
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        long count = copyStreamLong(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) count;
    }

    private static long copyStreamLong(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[4096];
        return copyStreamWithBuffer(input, output, buf);
    }

    private static long copyStreamWithBuffer(InputStream input, OutputStream output, byte[] buf) throws IOException {
        long count = 0;
        // Reads until end of stream and writes exactly the n bytes each read returned. count grows
        // by n after each write.
        for (int n; (n = input.read(buf)) != -1; count += n) {
            output.write(buf, 0, n);
        }
        return count;
    }

    /**
     * 根据 Uri 获取文件路径
     *
     * @param pathOrUri 文件路径或者文件Uri
     */
    public static String resolveFilePath(Uri pathOrUri) {
        // Scheme-less and file Uris return their path directly. Content Uris try the DATA column
        // first, which may give a local copy's path if the query throws. Only a null result moves
        // on to the document-aware getPathFromUri. Any other scheme gives null.
        if (pathOrUri == null) return null;
        String path = null;
        String scheme = pathOrUri.getScheme();
        if (scheme == null) {
            path = pathOrUri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = pathOrUri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            path = queryDataColumn(me.zhouzhuo810.magpiex.utils.AppContextHolder.getContext(), pathOrUri, null, null);
            if (path == null) {
                //查询不到时，再按 document 等类型解析
                return FileUtils.getPathFromUri(me.zhouzhuo810.magpiex.utils.AppContextHolder.getContext(), pathOrUri);
            }
        }

        return path;
    }

    /**
     * 保证目录存在，如果不存在则创建目录
     *
     * @param path 目录路径
     * @return true: 目录存在或创建成功
     */
    public static boolean ensureDir(String path) {
        // An existing plain file at path also counts as success here, unlike ensureDirectory,
        // which requires a directory.
        if (path == null) return false;
        File file = new File(path);
        if (file.exists()) return true;
        return file.mkdirs();
    }

    /**
     * 目录不存在时创建目录
     *
     * @param path 目录路径
     */
    public static void mkdirsIfMissing(String path) {
        // Works like ensureDir but ignores null and drops the result of mkdirs.
        if (path != null) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * 读取文件内容为字节数据
     *
     * @param file 文件
     */
    public static byte[] readFileBytes(File file) {
        // A null or missing file gives null. A directory passes the existence check, but opening
        // it fails, is logged, and also gives null.
        if (!isExistingFile(file)) return null;
        try {
            return readAllBytes(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取输入流为字节数组
     *
     * @param input 输入流
     */
    private static byte[] readAllBytes(InputStream input) {
        // Reads in 8 KB chunks into memory, so the whole file must fit on the heap. The input is
        // closed in every case, and a read error gives null rather than partial bytes.
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer , 0 , buffer.length)) != -1) {
                output.write(buffer , 0 , len);
            }
            byte[] bytes = output.toByteArray();
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 文件是否存在
     *
     * @param file 文件
     */
    private static boolean isExistingFile(File file) {
        return file != null && file.exists();
    }

    /**
     * 确保目录存在，不存在则创建
     *
     * @param file 目录
     */
    public static boolean ensureDirectory(File file) {
        // True when file is an existing directory or mkdirs creates it. An existing regular file
        // gives false, and so does a null file, such as the parent of a bare relative name.
        return (file != null) && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * 标识是否是Android Q及以上
     */
    private static boolean isAndroidQOrLater() {
        // API 29 and above. This gates the moves from app folders to shared folders in the list
        // methods.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * 创建文档
     *
     * @param file 文档
     */
    public static boolean createFileIfMissing(File file) {
        // True only when the path ends up as a regular file: an existing file gives true and an
        // existing directory gives false. Otherwise parent folders are made first and
        // createNewFile decides. A bare name like "a.txt" has a null parent, so it gives false.
        if (file == null) return false;
        if (file.exists()) return file.isFile();
        if (!ensureDirectory(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断当前图片是否为背景图片
     *
     * @return true: 在使用，不能删除
     * false: 没有在使用，可以删除
     */
    public static boolean isImagePathInPrefs(String path) {
        // Checks the six background image settings: list, folder and editor, each for day and
        // night. The match is by substring, so "a.jpg" matches any stored value that contains it,
        // and an empty path matches every non-null value.
        String noteListPicPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path");
        String noteListPicPathNig = PreferenceUtils.getString2("sp_key_of_note_list_pic_path_night");
        String dirPicPath = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path");
        String dirPicPathNig = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path_night");
        String notePicPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
        String notePicPathNig = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");

        return (noteListPicPath != null && noteListPicPath.contains(path)) ||
                (noteListPicPathNig != null && noteListPicPathNig.contains(path)) ||
                (dirPicPath != null && dirPicPath.contains(path)) ||
                (dirPicPathNig != null && dirPicPathNig.contains(path)) ||
                (notePicPath != null && notePicPath.contains(path)) ||
                (notePicPathNig != null && notePicPathNig.contains(path));
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete cannot remove a
     * non-empty directory. A null listing is treated like an empty folder. Failures are not
     * reported, and file must not be null.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }

            for (File subFile : files) {
                deleteRecursively(subFile);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A null path is ignored. A folder path removes the folder and everything in it.
     */
    public static void deleteFile(String path) {
        if (path == null) return;

        File deleteFile = new File(path);
        deleteRecursively(deleteFile);
    }

    /**
     * 删除单个文件
     */
    public static int deleteFileStatus(String path) {
        // 未找到目标文件
        if (path == null || "".equals(path)) {
            return 2;
        }
        // Returns 3 only when the file existed and was deleted. A blank path, a missing file and a
        // failed delete all give 2.
        File file = new File(path);
        if (file.exists() && file.delete()) {
            // 文件删除成功
            return 3;
        }
        // 文件删除失败
        return 2;
    }

    /**
     * Status codes: 1 when path is not a directory or is missing, 2 when it is empty or cannot be
     * listed, 3 when every direct child was deleted, and 4 when any delete failed. Only direct
     * children are targeted, so a non-empty subfolder fails to delete and gives 4.
     */
    public static int deleteDirContents(String path) {
        File dir = new File(path);
        boolean success = true;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return 2;
            }
            for (File f : files) {
                // Using &= lets the loop keep deleting the remaining files after one fails, while
                // still remembering the failure.
                success &= f.delete();
            }
        } else {
            return 1;
        }
        return success ? 3 : 4;
    }

    /**
     * Scans Tiny's folder and keeps files still in use. It checks the name against
     * NoteRepository.isFileReferenced and hasThemeContaining, compares the absolute path to the
     * six background settings exactly (unlike isImagePathInPrefs), and keeps ".nomedia". With
     * justCalc true it sums the sizes of the other files. Otherwise it deletes them and the
     * returned size stays 0.
     */
    public static long cleanTinyDir(boolean justCalc) {
        File tinyDir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        int fileSize = 0;
        if (tinyDir.exists()) {
            File[] files = tinyDir.listFiles();
            if (files != null) {
                String noteListPicPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path");
                String noteListPicPathNig = PreferenceUtils.getString2("sp_key_of_note_list_pic_path_night");
                String dirPicPath = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path");
                String dirPicPathNig = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path_night");
                String notePicPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
                String notePicPathNig = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    if (NoteRepository.isFileReferenced(file.getName()) ||
                            NoteRepository.hasThemeContaining(file.getName())
                            || path.equals(noteListPicPath)
                            || path.equals(noteListPicPathNig)
                            || path.equals(dirPicPath)
                            || path.equals(dirPicPathNig)
                            || path.equals(notePicPath)
                            || path.equals(notePicPathNig)
                            || ".nomedia".equals(file.getName())
                    ) {
                        // A kept file of zero length is deleted anyway before moving on.
                        if (file.length() == 0) {
                            file.delete();
                        }
                        continue;
                    }

                    if (justCalc) {
                        fileSize += file.length();
                    } else {
                        file.delete();
                    }
                }
            }
        }

        return fileSize;
    }

    /**
     * Uses the same parent-folder rule as the app folders, named "tempTxt". copyUriToTempFile puts
     * .txt and .md copies here.
     */
    public static File getAppTempTxtDir() {
        String storageState = Environment.getExternalStorageState();
        File externalDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            externalDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (externalDir == null) {
            externalDir = Tiny.getInstance().getApplication().getFilesDir();
        }

        File tempAudioDir = new File(externalDir.getParentFile(), "tempTxt");
        if (!tempAudioDir.exists()) {
            tempAudioDir.mkdirs();
        }
        return tempAudioDir;
    }

    /**
     * Uses the same parent-folder rule, for a folder named "tempTheme".
     */
    public static File getTempThemeDir() {
        String storageState = Environment.getExternalStorageState();
        File externalDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            externalDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (externalDir == null) {
            externalDir = Tiny.getInstance().getApplication().getFilesDir();
        }

        File tempAudioDir = new File(externalDir.getParentFile(), "tempTheme");
        if (!tempAudioDir.exists()) {
            tempAudioDir.mkdirs();
        }
        return tempAudioDir;
    }

    /**
     * Uses the same parent-folder rule, for a folder named "tempBackup".
     */
    public static File getTempBackupDir() {
        String storageState = Environment.getExternalStorageState();
        File externalDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            externalDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (externalDir == null) {
            externalDir = Tiny.getInstance().getApplication().getFilesDir();
        }

        File tempAudioDir = new File(externalDir.getParentFile(), "tempBackup");
        if (!tempAudioDir.exists()) {
            tempAudioDir.mkdirs();
        }
        return tempAudioDir;
    }

    /**
     * Copies in 4 KB chunks and overwrites dest. IO errors are swallowed, so callers can only
     * learn of success by checking dest afterward, as the list methods do with their length check.
     */
    private static void copyFile(File f, File dest) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(f);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();

        } catch (IOException e) {
            //ignore
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                //ignore
            }

        }
    }

    /**
     * Uses the same parent-folder rule, for a folder named "share".
     */
    public static File getShareDir() {
        String storageState = Environment.getExternalStorageState();
        File externalDir = null;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            externalDir = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (externalDir == null) {
            externalDir = Tiny.getInstance().getApplication().getFilesDir();
        }

        File shareDir = new File(externalDir.getParentFile(), "share");
        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }
        return shareDir;
    }

    /**
     * Copies files from the older Download/ZzNote backup folders into the current ZzNote ones.
     * Names already present are skipped, the old files stay in place, and copy errors are silent.
     */
    public static void copyLegacyBackups() {
        String oldPathBackup = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + "ZzNote" + File.separator + "backup";
        String oldPathImgBackup = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + "ZzNote" + File.separator + "imageBackup";
        String newPathBackup = getBackupPath();
        String newPathImgBackup = getImageBackupPath();

        File dir = new File(oldPathBackup);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // newPathBackup already ends with a separator, so this joins with a doubled
                    // one. java.io.File collapses it to a single separator.
                    File file = new File(newPathBackup + File.separator + f.getName());
                    if (!file.exists()) {
                        copyFile(f, file);
                    }
                }
            }
        }

        dir = new File(oldPathImgBackup);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    File file = new File(newPathImgBackup + File.separator + f.getName());
                    if (!file.exists()) {
                        copyFile(f, file);
                    }
                }
            }
        }
    }

    /**
     * Suffix test in any case: "A.TTF" and "b.otf" both pass.
     */
    public static boolean isFontFile(String fileName) {
        if (fileName == null) return false;
        return fileName.toLowerCase().endsWith(".ttf") || fileName.toLowerCase().endsWith(".otf");
    }

    /**
     * Accepts five extensions, more than listImageFiles, which skips .gif and .webp.
     */
    public static boolean isImageFile(String fileName) {
        if (fileName == null) return false;
        return fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png")
                || fileName.toLowerCase().endsWith(".gif") || fileName.toLowerCase().endsWith(".webp")
                || fileName.toLowerCase().endsWith(".jpeg");
    }

    /**
     * Recorded audio: the extensions listAudioFiles picks up.
     */
    public static boolean isVoiceFile(String fileName) {
        if (fileName == null) return false;
        String name = fileName.toLowerCase();
        return name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".pcm");
    }

    /**
     * Video: the extensions listVideoFiles picks up.
     */
    public static boolean isVideoFile(String fileName) {
        if (fileName == null) return false;
        String name = fileName.toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".3gp");
    }

    /**
     * Asks the media scanner to index the path (a file, or a folder and the files directly in
     * it), so new files show up in other apps.
     */
    public static void scanFile(String path) {
        if (path == null) return;
        File file = new File(path);
        List<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        // Only direct children that are files are added, and subfolders are not descended. A plain
        // file gives a one-element array.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    paths.add(child.getAbsolutePath());
                }
            }
        }
        // No MIME types and no callback are passed, so the caller is not told when scanning ends.
        android.media.MediaScannerConnection.scanFile(me.zhouzhuo810.magpiex.utils.AppContextHolder.getContext(),
                paths.toArray(new String[0]), null, null);
    }

    /**
     * Gathers .ttf and .otf files recursively from five folders, in the order listed. collectFonts
     * skips a name it already has, so the first folder holding a name wins: Download/x.ttf hides
     * ZzNote/fonts/x.ttf. The result is in descending name order, and this sort is not wrapped in
     * a try.
     */
    public static List<File> listAllFontFiles() {
        File downloadFontsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download");
        File qqFontsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv");
        File wechatFontsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent/QQfile_recv");
        File fontsFontsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Fonts");
        File zzFontsDir = new File(getFontsDir());
        List<File> files = new ArrayList<>();
        collectFonts(files, downloadFontsDir);
        collectFonts(files, qqFontsDir);
        collectFonts(files, wechatFontsDir);
        collectFonts(files, fontsFontsDir);
        collectFonts(files, zzFontsDir);

        Collections.sort(files, new Comparator<File>() {
            public int compare(File file1, File file2) {
                if (file1 == null) {
                    if (file2 == null) {
                        return 0;
                    }
                    return -1;
                }

                if (file2 == null) {
                    return 1;
                }
                return file2.getName().compareTo(file1.getName());
            }
        });

        return files;
    }

    /**
     * Walks every subfolder depth-first, so a large tree such as Download is scanned in full on
     * each call.
     */
    private static void collectFonts(List<File> fontFiles, File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            collectFonts(fontFiles, file);
                        } else {
                            // The duplicate check compares names only and scans the list each
                            // time, so n fonts cost about n² comparisons.
                            if (file.exists() && isFontFile(file.getName()) && !containsFileName(fontFiles, file.getName())) {
                                fontFiles.add(file);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean containsFileName(List<File> files, String name) {
        for (File f : files) {
            if (f.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists .mp3, .wav and .pcm files from Tiny's compress folder, in descending name order.
     */
    public static List listAudioFiles() {
        File dir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        List<File> files = new ArrayList<>();
        if (dir.exists()) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.getName().toLowerCase().endsWith(".mp3")
                            || f.getName().toLowerCase().endsWith(".wav")
                            || f.getName().toLowerCase().endsWith(".pcm")) {
                        files.add(f);
                    }
                }
            }
        }

        //排序
        try {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }
                    return file2.getName().compareTo(file1.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }

        // Entities carry name, time, path and length only, with no thumbnail or duration, unlike
        // listVideoFiles.
        List<OtherFileEntity> dataList = new ArrayList<>();
        OtherFileEntity entity;
        for (File f : files) {
            entity = new OtherFileEntity();
            entity.setName(f.getName());
            entity.setLastModifyTime(f.lastModified());
            entity.setPath(f.getAbsolutePath());
            entity.setLength(f.length());
            dataList.add(entity);
        }

        return dataList;
    }

    /**
     * Null, "" and strings made only of whitespace such as " \t\n" count as blank.
     * Character.isWhitespace does not count the non-breaking space U+00A0, so a string of those is
     * not blank.
     */
    public static boolean isBlank(String c) {
        if (c == null) {
            return true;
        }

        int len = c.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace(c.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds up File.length of the direct entries only. A subfolder contributes its own entry
     * length, not the size of its contents.
     */
    public static long getDirSize(File dir) {
        if (!dir.exists()) {
            return 0;
        }
        File[] files = dir.listFiles();
        int length = 0;
        if (files != null) {
            for (File f : files) {
                length += f.length();
            }
        }
        return length;
    }

    /**
     * Returns the File objects, not entities, filtered to .jpg, .png and .jpeg in Tiny's folder
     * and sorted descending by name.
     */
    public static List listImageFiles() {
        File dir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        List<File> files = new ArrayList<>();
        if (dir.exists()) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png")
                            || f.getName().toLowerCase().endsWith(".jpeg")) {
                        files.add(f);
                    }
                }
            }
        }

        //排序
        try {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1 == null) {
                        if (file2 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (file2 == null) {
                        return 1;
                    }
                    return file2.getName().compareTo(file1.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }

        return files;
    }

    /**
     * Copies file into Tiny's folder under a timestamp-based name ending in .mp3, whatever the
     * source format, and returns the new path. A missing source gives null.
     */
    public static String importAudioFile(File file) {
        String ret = null;
        try {
            String outputPath = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + ".mp3";
            FileInputStream inputStream = new FileInputStream(file);
            FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
            try {
                int result = copyStream(inputStream, fileOutputStream);
                // A result of 0 for an empty source, or -1 for a source over Integer.MAX_VALUE
                // bytes, counts as failure and leaves ret null.
                if (result > 0) {
                    ret = outputPath;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Works like importAudioFile, but names the copy with .mp4.
     */
    public static String importVideoFile(File file) {
        String ret = null;
        try {
            String outputPath = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + ".mp4";
            FileInputStream inputStream = new FileInputStream(file);
            FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
            try {
                int result = copyStream(inputStream, fileOutputStream);
                if (result > 0) {
                    ret = outputPath;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the duration as mm:ss or h:mm:ss. A file without duration metadata gives null.
     */
    public static String getVideoDuration(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);

        String timeString = null;
        try {
            // extractMetadata returns milliseconds as text. A null value makes parseLong throw
            // NumberFormatException, which leaves timeString null.
            timeString = formatDuration(Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return timeString;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds by integer division and drops leftover
     * milliseconds. 3723000 gives "1:02:03" and 65000 gives "01:05". Minutes are zero-padded in
     * both forms, and hours are never padded.
     */
    public static String formatDuration(long duration) {
        String time;
        long hour = duration / 3600000;
        long rest = duration - 3600000 * hour;
        long minute = rest / 60000;
        long second = (rest - 60000 * minute) / 1000;
        if (hour > 0) {
            if (minute < 10) {
                time = hour + ":0" + minute;
            } else {
                time = hour + ":" + minute;
            }
        } else {
            if (minute < 10) {
                time = "0" + minute;
            } else {
                time = String.valueOf(minute);
            }

        }
        if (second < 10) {
            return time + ":0" + second;
        }
        return time + ":" + second;
    }

    public static Bitmap getVideoThumbnail(File file) {
        Bitmap videoThumbnail;
        // On Q and later the thumbnail is sized to the video's own width and height. If that
        // throws an IOException or the size metadata is missing, it falls back to the older
        // MINI_KIND path API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                videoThumbnail = ThumbnailUtils.createVideoThumbnail(file,
                        getVideoSize(file.getAbsolutePath()), null);
            } catch (IOException | NumberFormatException ex) {
                videoThumbnail = ThumbnailUtils.
                        createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }
        } else {
            videoThumbnail = ThumbnailUtils.
                    createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }

        // Can be null when no frame is produced. listVideoFiles checks for that.
        return videoThumbnail;
    }

    /**
     * Reads width and height from the metadata. Missing values make parseInt throw
     * NumberFormatException, which getVideoThumbnail catches as well.
     */
    public static Size getVideoSize(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);

        String videoWidth = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

        String videoHeight = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        // Released before parsing, because only the two strings are needed afterward.
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new Size(Integer.parseInt(videoWidth), Integer.parseInt(videoHeight));
    }

    /**
     * Counts every entry in the backup folder, including subfolders. getBackupPath creates the
     * folder, so the existence check rarely returns 0.
     */
    public static int countBackupFiles() {
        String path = getBackupPath();
        File dir = new File(path);
        if (!dir.exists()) {
            return 0;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        return files.length;
    }

    /**
     * Rejects names that contain any of / \ : * ? < > |, so "a:b.png" fails and "a b.png" passes.
     * Only characters are checked, so an empty string passes.
     */
    public static boolean isValidFileName(String imageName) {
        if (imageName == null) {
            return false;
        }
        if (Pattern.compile("[/\\\\:*?<>|]").matcher(imageName).find()) {
            return false;
        }
        return true;
    }

}
