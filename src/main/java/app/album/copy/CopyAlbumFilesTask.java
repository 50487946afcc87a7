/*
 * Copies picked image files into a private temp folder on a background thread and returns the same
 * list with their paths rewritten. The caller builds the task with a list of AlbumFile objects and
 * a CopyCallback. onStart fires on the main thread before the work starts. doInBackground then
 * clears the temp folder and copies each image, and onPostExecute hands the list to onCopied. Only
 * images on Android Q (API 29) or later are copied; every other entry comes back untouched. The
 * static stream helpers do the byte copying and do not depend on the task's state.
 */
package app.album.copy;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The type arguments mean no input parameters, no progress updates and an untyped ArrayList
 * result. Every element of albumFiles must be an AlbumFile, or the cast in copyAlbumFiles throws
 * ClassCastException.
 */
public class CopyAlbumFilesTask extends AsyncTask<Void, Void, ArrayList> {

    /**
     * Bytes read per chunk by copyStreams; for example, a 10,000-byte stream takes three reads of
     * 4096, 4096 and 1808 bytes.
     */
    private static final int IO_BUFFER_SIZE = 4096;

    private Context context;
    /**
     * Changed in place: copyAlbumFiles rewrites paths inside this list and returns this same
     * object as the result.
     */
    private ArrayList albumFiles;
    private CopyCallback callback;
    private TempDirHolder tempDir;

    public CopyAlbumFilesTask(Context context, ArrayList albumFiles, CopyCallback cb) {
        this.context = context;
        this.albumFiles = albumFiles;
        this.callback = cb;

        // Building the holder creates the AlbumUtils root folder as a side effect, before the task
        // ever runs.
        this.tempDir = new TempDirHolder(context);
    }

    /**
     * Returns the byte count as an int, or -1 once it passes Integer.MAX_VALUE. The bytes are
     * still fully written in that case, so a 3 GB copy completes and returns -1.
     */
    public static int copyStreamInt(InputStream input, OutputStream output)
            throws IOException {
        final long count = copyStreams(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Returns true after the whole stream has been copied. A null stream from the resolver, or any
     * exception such as a missing source file, yields false instead. The destination file is
     * created or overwritten.
     */
    public static boolean copyUriToFile(Context context, Uri uri, File desFile){
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null){
                return false;
            }
            FileOutputStream fos = new FileOutputStream(desFile);
            copyStreamInt(is, fos);
            is.close();
            fos.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Allocates a fresh buffer on each call, so concurrent copies never share one.
     */
    private static long copyStreams(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[IO_BUFFER_SIZE];
        return copyStreamBuffered(input, output, buffer);
    }

    /**
     * Reads until read returns -1 and adds each chunk length to a long, so streams larger than 2
     * GB are counted without overflow.
     */
    private static long copyStreamBuffered(final InputStream input, final OutputStream output, final byte[] buffer) throws IOException {
        long count = 0;
        while (true) {
            final int n = input.read(buffer);

            if (-1 == n) {
                break;
            } else {
                output.write(buffer, 0, n);
                count += n;
            }
        }
        return count;
    }

    /**
     * Removes only the direct children of the temp folder. File.delete fails on a non-empty
     * subfolder, so such folders stay.
     */
    private void deleteTempFiles(){
        File dir = new File(getTempDirPath());
        if (dir.isDirectory()){
            File[] subFiles = dir.listFiles();
            if (subFiles == null || subFiles.length == 0){
                return;
            }
            for (File subFile : subFiles){
                subFile.delete();
            }
        }
    }

    @Override
    protected ArrayList doInBackground(Void... objects) {
        return copyAlbumFiles(objects);
    }

    protected ArrayList copyAlbumFiles(Void... objects) {
        // Clearing first removes every copy made by an earlier run, so paths handed out by a
        // previous result no longer point at files.
        deleteTempFiles();
        int index = 0;
        for (Object object : albumFiles){
            AlbumFile albumFile = ((AlbumFile) object);
            // Videos and other media types, and every entry on API levels below Q, skip this block
            // and keep their original path.
            if (albumFile.getMediaType() == AlbumFile.TYPE_IMAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // album 2.1.3 gives a file path only
                Uri uri = Uri.fromFile(new File(albumFile.getPath()));

                // The extension follows the MIME type. Exactly image/png gives .png, and any type
                // containing gif gives .gif. Anything else, such as image/webp, or a null type
                // gives .jpg.
                String ext;
                String t = albumFile.getMimeType();
                if (t != null) {
                    if ("image/png".equals(t)) {
                        ext = ".png";
                    } else if (t.contains("gif")) {
                        ext = ".gif";
                    } else {
                        ext = ".jpg";
                    }
                }else {
                    ext = ".jpg";
                }

                // The file name is the current time in milliseconds plus a running index, so two
                // copies within the same millisecond still get distinct names.
                String desPath = getTempDirPath() + File.separator + System.currentTimeMillis() + "_" + (index++) + ext;
                File desFile = new File(desPath);
                // When the copy fails, the entry keeps its old path, so the returned list may mix
                // copied and original paths.
                boolean copyRes = copyUriToFile(context, uri, desFile);
                if (copyRes){
                    albumFile.setPath(desPath);
                }
            }
        }
        return albumFiles;
    }

    protected void deliverResult(ArrayList result) {
        this.callback.onCopied(result);
    }

    /**
     * Uses the app's external files folder when storage is mounted and that folder is available,
     * otherwise the internal files folder. It then builds a tempChoose folder beside it under the
     * same parent: a root of <app>/files gives <app>/tempChoose. The folder is created on each
     * call if it is missing.
     */
    public String getTempDirPath() {
        String state = Environment.getExternalStorageState();
        File rootDir = Environment.MEDIA_MOUNTED.equals(state) ? context.getApplicationContext().getExternalFilesDir(null) : null;
        if (rootDir == null) {
            rootDir = context.getApplicationContext().getFilesDir();
        }
        File appDir = new File(rootDir.getParentFile(), "tempChoose");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        // Runs on the main thread after doInBackground returns, so onCopied may update views.
        this.deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the copy starts, so onStart can show progress UI.
        this.callback.onStart();
    }


    public interface CopyCallback {

        void onStart();

        void onCopied(ArrayList result);
    }
}
