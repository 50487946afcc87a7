/*
 * Carries out the option picked in an image's long-press menu, using the position and path
 * captured when the menu was built. Indices 0 and 1 move the image within the activity's image
 * box, and 2 and 3 post TurnLeftEvent and TurnRightEvent on the default EventBus. Index 4 copies
 * the path, and 5 duplicates the file into the compression directory and copies the new path.
 * Index 6 saves the image through ShareImageUtils, 7 shares the file, and any other index does
 * nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import com.zxy.tiny.core.FileKit;

import java.io.File;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

import org.greenrobot.eventbus.EventBus;

class ImageOptionsDialogListener implements DialogInterface.OnClickListener {
    final ImageBoxCallbacks callbacks;

    final int position;
    final String path;

    ImageOptionsDialogListener(ImageBoxCallbacks callbacks, int position, String path) {
        this.callbacks = callbacks;
        this.position = position;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // A null imageBox is skipped; the move uses the stored position rather than
                // looking it up again.
                if (callbacks.activity.imageBox != null) {
                    callbacks.activity.imageBox.moveImageLeft(position);
                }
                break;
            case 1:
                if (callbacks.activity.imageBox != null) {
                    callbacks.activity.imageBox.moveImageRight(position);
                }
                break;
            case 2:
                // The flag, position and path travel inside the event, and this class does nothing
                // further with them.
                EventBus.getDefault().post(new TurnLeftEvent(true, position, path));
                break;
            case 3:
                EventBus.getDefault().post(new TurnRightEvent(true, position, path));
                break;
            case 4:
                ClipboardUtils.copyToClipboard("便签图片路径", path);
                ToastHelper.showShortToast(callbacks.activity.getString(R.string.path_copied));
                break;
            case 5:
                // The copy is named with a timestamp plus _copy.jpg, so it gets a .jpg suffix
                // whatever format the source has.
                String fileName = DateTimeUtils.getCurrentTimestampForFileName() + "_copy.jpg";
                String fileStorePath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + fileName;
                // The file is copied through its Uri; on success the new path goes to the
                // clipboard, where ImageBoxCallbacks.onAddLongClick can read it back to insert the
                // copy.
                if (FileUtils.copyUriToFile(callbacks.activity, FileUtils.getFileUri(path), new File(fileStorePath))) {
                    ClipboardUtils.copyToClipboard("便签图片路径", fileStorePath);
                    ToastHelper.showShortToast("图片及路径已复制，长按+号可粘贴～");
                } else {
                    ToastHelper.showShortToast("图片复制失败，可能是您设备的存储空间不足");
                }
                break;
            case 6:
                String filePath = ShareImageUtils.saveImageFromPath(callbacks.activity, path);
                // saveImageFromPath reports failure by returning null.
                if (filePath == null) {
                    ToastHelper.showShortToast(callbacks.activity.getString(R.string.save_image_failed));
                } else {
                    ToastHelper.showShortToast(callbacks.activity.getString(R.string.image_saved_success));
                }
                break;
            case 7:
                // Sharing errors are caught, so a bad path gives a share-failed toast instead of a
                // crash.
                try {
                    ShareUtils.shareFile(AppContextHolder.getContext(), callbacks.activity.getString(R.string.share), new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(callbacks.activity.getString(R.string.share_failed));
                }
                break;
            default:
                break;
        }
    }
}
