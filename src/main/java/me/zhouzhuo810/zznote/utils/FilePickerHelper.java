/*
 * Runs the system picker and copies each chosen document into a local temp folder. pickFile starts
 * the request; the activity's onActivityResult must pass its result to handleResult. That call
 * replaces the file array with the new copies, which getFiles then returns.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks files with the system picker for an activity and hands them back as local files: each
 * picked document is copied into the "tempChoose" folder, which the user clears from settings.
 */
public class FilePickerHelper {

    /**
     * Tags this helper's picker request so handleResult can tell its result apart from the
     * activity's other results.
     */
    private static final int REQUEST_CODE_PICK = 23051;

    private final Activity activity;
    /**
     * Starts as an empty array, not null, so getFiles can be iterated before any pick.
     */
    private File[] files = new File[0];

    public FilePickerHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system picker for the MIME type (for example "image/*") under the given title;
     * allowMultiple lets the user take several files, localOnly keeps to files on the device.
     */
    public void pickFile(String mimeType, String title, boolean allowMultiple, boolean localOnly) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
        // copyUriToFile needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, localOnly);
        activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE_PICK);
    }

    /**
     * Takes the picker's result: true when it answers this helper's request and the user picked
     * something, after which getFiles holds the local copies. Other requests give false and leave
     * the files as they were.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK) {
            return false;
        }
        // Cleared before the result code is checked, so a cancelled pick leaves no files from the
        // previous one.
        files = new File[0];
        if (resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData and a single one through getData; ClipData is
        // checked first.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<File> copies = new ArrayList<>();
        File dir = new File(ShareImageUtils.getTempChooseDir());
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            String name = queryDisplayName(uri);
            // A missing name or one containing "/" (which would point into a subfolder) is
            // replaced by the current millis, an underscore and the item index, and the index
            // keeps names apart within one pick.
            if (name == null || name.contains("/")) {
                name = System.currentTimeMillis() + "_" + i;
            }
            File copy = new File(dir, name);
            // A failed copy is left out, so the method returns true when at least one copy
            // succeeded.
            if (FileUtils.copyUriToFile(activity, uri, copy)) {
                copies.add(copy);
            }
        }
        files = copies.toArray(new File[0]);
        return files.length > 0;
    }

    /**
     * The local copies of the last pick; empty when nothing was picked.
     */
    public File[] getFiles() {
        return files;
    }

    private String queryDisplayName(Uri uri) {
        // file: URIs are named from their path without asking a content resolver.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        // The cursor may be null or empty, in which case null comes back and the caller makes up a
        // name.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
