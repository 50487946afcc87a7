/*
 * Carries out the chosen action for one image of the box, with which being the row of the list
 * shown on long click: 0 and 1 move the image within the box, 2 and 3 post rotate events, 4 copies
 * the path, 5 copies the file and its new path, 6 saves it, and 7 shares it. Rows beyond 7 do
 * nothing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;

import com.zxy.tiny.core.FileKit;

import java.io.File;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles the action list shown for one image in the image box; position and url are captured when
 * the dialog opens.
 */
class ImageBoxListener$ImageActionClickListener implements DialogInterface.OnClickListener {
  final ImageBoxListener this$0;
  final int val$position;
  /**
   * Path of the image as the box reported it; every action except moving works on it.
   */
  final String val$url;

  ImageBoxListener$ImageActionClickListener(
      ImageBoxListener this$1, int val$position, String val$url) {
    this.this$0 = this$1;
    this.val$position = val$position;
    this.val$url = val$url;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The case order must match the order of the string array passed to showListDialog by
    // ImageBoxListener.onImageLongClick.
    switch (which) {
      case 0: {
        // The image box may be gone by the time the dialog is answered, so it is checked on each
        // use.
        if (this.this$0.activity.imageBox != null) {
          this.this$0.activity.imageBox.moveImageLeft(val$position);
        }
        break;
      }
      case 1: {
        if (this.this$0.activity.imageBox != null) {
          this.this$0.activity.imageBox.moveImageRight(val$position);
        }
        break;
      }
      case 2: {
        // Rotation is posted on the default EventBus; subscribers use position and url to find the
        // image.
        EventBus.getDefault().post(new TurnLeftEvent(true, val$position, val$url));
        break;
      }
      case 3: {
        EventBus.getDefault().post(new TurnRightEvent(true, val$position, val$url));
        break;
      }
      case 4:
        // The original path is put on the clipboard, not the file; the first argument is the
        // clip's fixed label.
        ClipboardUtils.copyToClipboard("便签图片路径", val$url);
        ToastHelper.showShortToast(this.this$0.activity.getString(2131887629));
        break;
      case 5:
        // A timestamped name keeps repeated copies from overwriting each other.
        String copyName = DateTimeUtils.getCurrentTimestampForFileName() + "_copy.jpg";
        // The copy goes into the compressor's default directory as a separate file; the source is
        // read through a uri made from the path, and copyUriToFile reports success as a boolean.
        String copyPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + copyName;
        // Only the copy's path is put on the clipboard, and only when the copy succeeded.
        if (FileUtils.copyUriToFile(this.this$0.activity, FileUtils.getFileUri(val$url), new File(copyPath))) {
          ClipboardUtils.copyToClipboard("便签图片路径", copyPath);
          ToastHelper.showShortToast("图片及路径已复制，长按+号可粘贴～");
        } else {
          ToastHelper.showShortToast("图片复制失败，可能是您设备的存储空间不足");
        }
        break;
      case 6: {
        // A null result from saveImageFromPath means the save failed.
        if (ShareImageUtils.saveImageFromPath(this.this$0.activity, val$url) == null) {
          ToastHelper.showShortToast(this.this$0.activity.getString(2131887862));
        } else {
          ToastHelper.showShortToast(this.this$0.activity.getString(2131887859));
        }
        break;
      }
      case 7:
        try {
          // Shares through the application context rather than the activity; any exception becomes
          // a failure toast.
          ShareUtils.shareFile(AppContextHolder.getContext(), this.this$0.activity.getString(2131887956), new File(val$url));
        } catch (Exception e) {
          e.printStackTrace();
          ToastHelper.showShortToast(this.this$0.activity.getString(2131887953));
        }
        break;
      default:
        break;
    }

  }
}
