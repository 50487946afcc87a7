/*
 * Starts an image crop for a file path or, when no path is given, for a bitmap first saved as a
 * temporary PNG. The "sp_key_of_note_crop_style" preference chooses the library: 0 uses uCrop, any
 * other value uses Android Image Cropper. The library's crop screen is started from the given
 * activity, writing over the source file when withAspectRatio is true and otherwise to a new
 * timestamped file in the same folder. startCropWithView takes the aspect ratio from the measured
 * size of the iv_image view.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import me.zhouzhuo810.zznote.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import me.zhouzhuo810.zznote.view.act.BaseActivity;

public abstract class ImageCropper {
    public static void startCrop(BaseActivity activity, Bitmap bitmap, String path, boolean withAspectRatio, boolean keepAspect, int parentWidth, int parentHeight) {
        // Not keeping the aspect zeroes both sizes, which later selects free cropping in both
        // libraries.
        if (!keepAspect) {
            parentWidth = 0;
            parentHeight = 0;
        }
        // A given path wins; the bitmap is saved only when there is no path.
        if (path == null && bitmap != null) {
            path = ShareImageUtils.saveTempPng(bitmap);
        }

        // With no path, including a failed save, nothing starts and the bitmap is not recycled.
        if (path != null) {
            Uri uri;
            try {
                uri = Uri.fromFile(new File(path));
            } catch (Exception e) {
                e.printStackTrace();
                uri = Uri.parse("file://" + path);
            }
            if (uri != null) {
                if (PreferenceUtils.getIntOrDefault("sp_key_of_note_crop_style", 0) == 0) {
                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    options.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    // Free cropping when the aspect is not kept or the width is 0, as from an
                    // unmeasured view.
                    options.setFreeStyleCropEnabled(!keepAspect || parentWidth == 0);
                    File sourceFile = new File(path);
                    String originExt = FileUtils.getFileExtension(sourceFile);
                    // Any extension containing "png" keeps PNG output; every other type is written
                    // as JPEG.
                    boolean isPng = originExt.contains("png");
                    options.setCompressionFormat(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);

                    Uri cropUri = uri;
                    // When false, the output is a new file named by the current milliseconds plus
                    // the source extension, in the source folder; when true the crop writes back
                    // to the source Uri.
                    if (!withAspectRatio) {
                        String dirPathTarget = sourceFile.getParentFile().getAbsolutePath();
                        File cropFile = new File(dirPathTarget + File.separator + System.currentTimeMillis() + originExt);
                        try {
                            cropUri = Uri.fromFile(cropFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cropUri = Uri.parse("file://" + cropFile.getAbsolutePath());
                        }
                    }
                    UCrop.of(uri, cropUri)
                            .withOptions(options)
                            .withAspectRatio(parentWidth, parentHeight)
                            .withMaxResultSize(MediaUtils.getRealScreenWidth(activity), MediaUtils.getRealScreenHeight(activity))
                            .start(activity);
                } else {
                    File sourceFile = new File(path);
                    String originExt = FileUtils.getFileExtension(sourceFile);
                    boolean isPng = originExt.contains("png");

                    Uri cropUri = uri;
                    if (!withAspectRatio) {
                        String dirPathTarget = sourceFile.getParentFile().getAbsolutePath();
                        File cropFile = new File(dirPathTarget + File.separator + System.currentTimeMillis() + originExt);
                        try {
                            cropUri = Uri.fromFile(cropFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cropUri = Uri.parse("file://" + cropFile.getAbsolutePath());
                        }
                    }

                    // A fixed ratio only when both sizes are positive; otherwise the same options
                    // without setAspectRatio.
                    if (keepAspect && parentWidth > 0 && parentHeight > 0) {
                        CropImage.activity(uri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setOutputCompressFormat(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)
                                .setActivityMenuIconColor(ResourceUtils.getResourceInt(2131099836))
                                .setActivityTitle(activity.getString(2131886680))
                                .setAspectRatio(parentWidth, parentHeight)
                                .setInitialRotation(0)
                                .setOutputUri(cropUri)
                                .start(activity);
                    } else {
                        CropImage.activity(uri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setOutputCompressFormat(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)
                                .setActivityMenuIconColor(ResourceUtils.getResourceInt(2131099836))
                                .setActivityTitle(activity.getString(2131886680))
                                .setOutputUri(cropUri)
                                .setInitialRotation(0)
                                .start(activity);
                    }
                }
            }
            // The bitmap is recycled once the crop is started, because the crop works from the
            // file, so callers must not use it afterwards.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static void startCropWithView(BaseActivity activity, Bitmap bitmap, String path, boolean withAspectRatio, boolean keepAspect) {
        // The view must already be measured; a size of 0 falls back to free cropping.
        ImageView iv = activity.findViewById(me.zhouzhuo810.zznote.R.id.iv_image);
        ImageCropper.startCrop(activity, bitmap, path, withAspectRatio, keepAspect, iv.getMeasuredWidth(), iv.getMeasuredHeight());
    }
}
