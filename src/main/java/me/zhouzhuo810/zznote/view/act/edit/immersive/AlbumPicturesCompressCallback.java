/*
 * Compresses each image picked in the album screen, then either opens the crop view or inserts it
 * straight into the note editor. onAction casts the picker result and passes it to
 * compressAndCropPictures, which starts one compression per existing file. Each compression
 * answers through its own callback, so results arrive per image. The callback reads editMode and
 * the crop preference from the activity and sets cropIndex or isSaved there.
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
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;

class AlbumPicturesCompressCallback implements Action {
    final SpanPicWordDetailImmersiveActivity activity;

    AlbumPicturesCompressCallback(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(Object selectedImages) {
        // A selection that is not an ArrayList makes this cast throw ClassCastException before any
        // work starts.
        compressAndCropPictures((ArrayList<AlbumFile>) selectedImages);
    }

    public void compressAndCropPictures(ArrayList<AlbumFile> selectedImages) {
        // Null or empty selections end here with no toast and no dialog change.
        if (CollectionUtils.isEmpty(selectedImages)) {
            return;
        }
        for (AlbumFile imgFile : selectedImages) {
            String imgPath = imgFile.getPath();
            final File file = new File(imgPath);
            // A path that no longer exists gets an error toast, and the loop moves on to the next
            // image.
            if (file.exists()) {
                // The extension is taken now because the failure branch needs it later to save the
                // fallback bitmap under the same type.
                final String mimeTypeFileName = FileUtils.getFileExtension(file);
                BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {
                    @Override
                    public void callback(boolean success, Bitmap bt, String savePath, Throwable throwable) {
                        // The dialog is closed on every callback, success or failure, so with
                        // several images it is closed once per image.
                        activity.closeDialog();
                        if (success) {
                            boolean isCrop = PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false);
                            // editMode 15 is checked before the crop preference, so with editMode
                            // 15 and cropping turned off the image is still cropped, with
                            // cropIndex 5 instead of 0.
                            if (activity.editMode == 15) {
                                activity.cropIndex = 5;
                                ImageCropper.startCropWithView(activity, bt, savePath, true, false);
                            } else if (isCrop) {
                                activity.cropIndex = 0;
                                ImageCropper.startCropWithView(activity, bt, savePath, true, false);
                            } else {
                                activity.isSaved = false;
                                activity.editText.insertPhoto(savePath, bt);
                            }
                        } else {
                            // When compression fails but still returns a bitmap, that bitmap is
                            // written to the cache and the same three-way choice runs with the
                            // cached path. With no bitmap, or no saved path, only an error toast
                            // is shown.
                            if (bt != null) {
                                String pathToInsert = ShareImageUtils.saveCacheImage(activity, bt, mimeTypeFileName);
                                if (pathToInsert != null) {
                                    boolean isCrop2 = PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false);
                                    if (activity.editMode == 15) {
                                        activity.cropIndex = 5;
                                        ImageCropper.startCropWithView(activity, bt, pathToInsert, true, false);
                                    } else if (isCrop2) {
                                        activity.cropIndex = 0;
                                        ImageCropper.startCropWithView(activity, bt, pathToInsert, true, false);
                                    } else {
                                        activity.isSaved = false;
                                        activity.editText.insertPhoto(pathToInsert, bt);
                                    }
                                } else {
                                    ToastHelper.showShortToast(activity.getString(R.string.note_image_saved_error));
                                }
                            } else {
                                ToastHelper.showShortToast(activity.getString(R.string.note_image_saved_error));
                            }
                        }
                    }
                });
            } else {
                ToastHelper.showShortToast(activity.getString(R.string.note_image_path_error));
            }
        }
    }
}
