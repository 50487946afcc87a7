/*
 * Receives the album picker's list of files and compresses each file that exists on disk through
 * BitmapUtils.compressPicture. The callback then routes the result back into the activity. The
 * activity's actionCode and a stored crop preference decide whether the bitmap goes to
 * saveBitmapFile with a cropIndex or straight into contentEditText. If compression fails but still
 * returns a bitmap, that bitmap is written to a cache image and the same routing runs on the new
 * path. actionCode is read when each callback runs, so it must already hold the value the caller
 * meant when the picker result arrives.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.graphics.Bitmap;

import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Action;

import java.io.File;
import java.util.ArrayList;

import com.zxy.tiny.callback.FileWithBitmapCallback;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

/**
 * Holds only the owning activity; every field it reads or changes (actionCode, cropIndex,
 * isEditing) lives on that activity.
 */
class AlbumResultHandler implements Action {
    final SpanPicWordAddImmersiveActivity activity;

    AlbumResultHandler(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(Object object) {
        // The raw Object is cast without a check, so a result that is not an ArrayList throws
        // ClassCastException here.
        processPickedFiles((ArrayList) object);
    }

    public void processPickedFiles(ArrayList result) {
        // A null or empty selection returns without touching the activity.
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        // Each picked file is handled on its own: a missing one gets a toast and the loop moves on
        // to the next.
        for (AlbumFile file : (ArrayList<AlbumFile>) result) {
            String path = file.getPath();
            final File f = new File(path);
            if (!f.exists()) {
                ToastHelper.showShortToast(activity.getString(R.string.file_not_exist));
                continue;
            }
            // Holds the file's extension as returned by FileUtils.getFileExtension, and is used
            // only as the name argument of saveCacheImage when compression fails.
            final String name = FileUtils.getFileExtension(f);
            BitmapUtils.compressPicture(f, new FileWithBitmapCallback() {
                @Override
                public void callback(boolean success, Bitmap bitmap, String path, Throwable error) {
                    // The dialog is closed before any branch, so it closes on success and on
                    // failure alike.
                    activity.closeDialog();
                    if (success) {
                        // actionCode == 15 takes precedence over the crop preference: cropIndex 5
                        // and save, skipping the preference check.
                        boolean enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false);
                        // For example, with actionCode 15 and crop disabled, cropIndex becomes 5
                        // and saveBitmapFile gets the compressed path; with actionCode 0 and crop
                        // enabled, cropIndex becomes 0 instead.
                        if (activity.actionCode == 15) {
                            activity.cropIndex = 5;
                            activity.saveBitmapFile(bitmap, path, true);
                            return;
                        }
                        if (enable) {
                            activity.cropIndex = 0;
                            activity.saveBitmapFile(bitmap, path, true);
                        } else {
                            // Without cropping, isEditing is cleared and the photo is inserted
                            // into the editor at the path compressPicture reported.
                            activity.isEditing = false;
                            activity.contentEditText.insertPhoto(path, bitmap);
                        }
                    } else {
                        // A failed compression that still yields a bitmap is saved as a cache
                        // image, and the success routing is repeated on path2.
                        if (bitmap != null) {
                            String path2 = ShareImageUtils.saveCacheImage(activity, bitmap, name);
                            // A null path2 means the cache write returned nothing, which is
                            // reported the same way as a failed compression.
                            if (path2 != null) {
                                boolean enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false);
                                if (activity.actionCode == 15) {
                                    activity.cropIndex = 5;
                                    activity.saveBitmapFile(bitmap, path2, true);
                                    return;
                                }
                                if (enable) {
                                    activity.cropIndex = 0;
                                    activity.saveBitmapFile(bitmap, path2, true);
                                } else {
                                    activity.isEditing = false;
                                    activity.contentEditText.insertPhoto(path2, bitmap);
                                }
                            } else {
                                ToastHelper.showShortToast(activity.getString(R.string.compress_pic_failed));
                            }
                        } else {
                            // No bitmap at all ends with the compress-failed toast and nothing is
                            // inserted.
                            ToastHelper.showShortToast(activity.getString(R.string.compress_pic_failed));
                        }
                    }
                }
            });
        }
    }
}
