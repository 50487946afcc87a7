/*
 * Removes cloud copies of images that have no file of the same name in the local compression
 * directory, running as background work. onHandleWork calls deleteImages, which first checks that
 * cloud backup is enabled and then branches on a stored pan type. Type 0 takes a synchronous
 * WebDAV path that lists, sorts and deletes inside the ZzNotePicture folder. Any other type goes
 * through the Aliyun callbacks: clearImageAli lists a folder and clearOneImgAli walks the items
 * one by one through chained callbacks. Completion is announced by posting DownloadFinishEvent on
 * the EventBus, and exceptions escaping the WebDAV path become a toast.
 */
package me.zhouzhuo810.zznote.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.zxy.tiny.core.FileKit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.FileUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.event.UploadSettingEvent;
import me.zhouzhuo810.zznote.utils.AliyunCloudUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

import org.greenrobot.eventbus.EventBus;

import webdav.WebDavClient;

public class ImageClearService extends JobIntentService {
   /**
    * Identifies this work to JobIntentService; enqueueWork passes the same number, 127.
    */
   public static final int JOB_ID = 127;

   /**
    * Lists the folder starting from a null marker and hands the whole result to clearOneImgAli at
    * index 0; a listing failure posts the same finish event as a completed walk.
    */
   private static void clearImageAli(String nextMarker, String folderId) {
      AliyunCloudUtils.listAllFiles(null, folderId, new AliyunCloudUtils.FileListCallback() {
         public void onResult(String nextMarker, List<AliyunCloudListResult.ItemsEntity> items) {
            ImageClearService.clearOneImgAli(nextMarker, folderId, items, 0);
         }

         public void onFailure() {
            EventBus.getDefault().post(new DownloadFinishEvent(true, MyApplication.getINSTANCE().getString(R.string.clear_cloud_images_finish)));
         }
      });
   }

   /**
    * Walks the list by recursion: each step handles items[index], then continues with index + 1,
    * either directly for skipped items or from the delete callback. The finish event posts once
    * index runs past the list, so with 3 items it fires at index 3; a negative index finishes at
    * once.
    */
   private static void clearOneImgAli(String nextMarker, String folderId, List<AliyunCloudListResult.ItemsEntity> items, int index) {
      if (index >= 0 && index < items.size()) {
         AliyunCloudListResult.ItemsEntity itemsEntity = items.get(index);
         String key = itemsEntity.getName();
         // Local and remote files are matched by name alone: the remote item name is appended to
         // the local compress directory.
         String path = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + key;
         // Keys ending in ".pen" are never deleted here, and neither is any item for which
         // FileUtils.exists(path) is true.
         if (key.endsWith(".pen") || FileUtils.exists(path)) {
            clearOneImgAli(nextMarker, folderId, items, index + 1);
            return;
         }

         // Both outcomes advance to the next index, so a failed delete is passed over rather than
         // retried or reported.
         AliyunCloudUtils.deleteFile(itemsEntity, new AliyunCloudUtils.DeleteCallback() {
            public void onSuccess() {
               ImageClearService.clearOneImgAli(nextMarker, folderId, items, index + 1);
            }
            public void onFailure() {
               ImageClearService.clearOneImgAli(nextMarker, folderId, items, index + 1);
            }
         });
      } else {
         EventBus.getDefault().post(new DownloadFinishEvent(true, MyApplication.getINSTANCE().getString(R.string.clear_cloud_images_finish)));
      }
   }

   /**
    * Checked exceptions from the WebDAV calls propagate to onHandleWork. When backup is disabled,
    * only an UploadSettingEvent is posted and no finish event follows.
    */
   public static void deleteImages() throws Exception {
      if (!VipSyncUtils.isCloudBackupEnabled()) {
         EventBus.getDefault().post(new UploadSettingEvent(MyApplication.getINSTANCE().getString(R.string.setting_error_desc)));
      } else {
         // Pan type 0 selects WebDAV; every other stored value takes the Aliyun branch.
         if (PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type") == 0) {
            String url = PreferenceUtils.getString2("sp_key_of_webdav_url");

            try {
               // The URL is built only to validate the text. A malformed value shows a toast and
               // returns without posting a finish event.
               new URL(url);
            } catch (MalformedURLException e) {
               showMsgOnMainThread(MyApplication.getINSTANCE().getString(R.string.malformed_url_error));
               return;
            }

            String folderUrl;
            if (url.endsWith("/")) {
               folderUrl = url + "ZzNotePicture";
            } else {
               folderUrl = url + "/ZzNotePicture";
            }

            // Creates the folder when it is absent before listing it.
            if (!getSardine().exists(folderUrl)) {
               getSardine().createDirectory(folderUrl);
            }

            List<webdav.DavResource> resources = getSardine().list(folderUrl);
            if (!CollectionUtils.isEmpty(resources)) {
               // Null entries, then entries with a null getModified(), sort first; the rest are ordered
               // newest first by getModified().getTime().
               Collections.sort(resources, new Comparator<webdav.DavResource>() {
                  public int compare(webdav.DavResource o1, webdav.DavResource o2) {
                     if (o1 == null) {
                        return -1;
                     } else if (o2 == null) {
                        return 1;
                     } else if (o1.getModified() == null) {
                        return -1;
                     } else if (o2.getModified() == null) {
                        return 1;
                     } else {
                        return Long.compare(o2.getModified().getTime(), o1.getModified().getTime());
                     }
                  }
               });

               // Delete remote images that no longer exist locally
               for (webdav.DavResource resource : resources) {
                  if (!resource.isDirectory()) {

                     String key = resource.getName();
                     if (!key.endsWith(".pen")) {
                        // A single "/" is safe here because folderUrl never ends with one.
                        String netPath = folderUrl + "/" + key;
                        String localPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + key;
                        File localFile = new File(localPath);
                        if (!localFile.exists()) {
                           // Deletes run one after another; an exception here ends the loop and
                           // reaches onHandleWork, so no finish event is posted.
                           getSardine().delete(netPath);
                        }
                     }

                  }
               }
            }

            // Posted after the loop whether or not anything was deleted, including when the
            // listing was empty.
            EventBus.getDefault().post(new DownloadFinishEvent(true, MyApplication.getINSTANCE().getString(R.string.clear_cloud_images_finish)));
         } else {
            // Of the two folder ids supplied, only the second is used for images. A name error
            // still posts the finish event.
            AliyunCloudUtils.ensureBackupFolders(new AliyunCloudUtils.BackupFoldersCallback() {
               public void onFolderIds(String backupsFolderId, String folderId) {
                  ImageClearService.clearImageAli(null, folderId);
               }

               public void onNameError(String msg) {
                  EventBus.getDefault().post(new DownloadFinishEvent(true, MyApplication.getINSTANCE().getString(R.string.clear_cloud_images_finish)));
               }
            });
         }

      }
   }

   public static void enqueueWork(Context context, Intent intent) {
      JobIntentService.enqueueWork(context, ImageClearService.class, 127, intent);
   }

   /**
    * Builds a new client on every call, reading the username and password from preferences each
    * time.
    */
   private static WebDavClient getSardine() {
      String userName = PreferenceUtils.getString2("sp_key_of_webdav_username");
      String passWord = PreferenceUtils.getString2("sp_key_of_webdav_pwd");
      WebDavClient sp = new webdavimpl.WebDavClientImpl();
      sp.setCredentials(userName, passWord);
      return sp;
   }

   /**
    * Does a linear search by exact name and returns false for an empty list.
    */
   public static boolean hasFile(List<webdav.DavResource> list, String key) {
      if (CollectionUtils.isEmpty(list)) {
         return false;
      } else {
         for (webdav.DavResource resource : list) {
            if (key.equals(resource.getName())) {
               return true;
            }
         }

         return false;
      }
   }

   public static void showMsgOnMainThread(String msg) {
      // AsyncUtils.applySchedulers decides which thread delivers the message to the toast; errors
      // from the stream are ignored by the empty consumer.
      Observable.just(msg).compose(AsyncUtils.applySchedulers()).subscribe(new Consumer<String>() {
         public void accept(String s) throws Exception {
            ToastHelper.showShortToast(s);
         }
      }, new Consumer<Throwable>() {
         public void accept(Throwable throwable) throws Exception {
         }
      });
   }

   @Override
   protected void onHandleWork(@NonNull Intent intent) {
      // Any exception, including those from the WebDAV calls, becomes a toast with the
      // clear_images_failed text and the exception's localized message appended.
      try {
         deleteImages();
      } catch (Exception e) {
         e.printStackTrace();
         showMsgOnMainThread(this.getString(R.string.clear_images_failed) + e.getLocalizedMessage());
      }
   }
}
