/*
 * Hands notes, files, pictures and text to other apps. Most methods build an ACTION_SEND intent
 * carrying the file's URI from FileUtils, grant read and write URI access, and start it through a
 * system chooser, or start the bare intent when no chooser is returned. Picture shares to WeChat
 * and text shares to Moments go through the application-wide WeChat SDK object held by
 * MyApplication, and picture shares send a small scaled JPEG thumbnail. The helpers near the end
 * turn note text into a .md, .txt, .html, PDF or picture file in the app's share, pdf or cache
 * folders and then reuse the generic share methods, reporting write failures with toasts.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import me.zhouzhuo810.zznote.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.application.MyApplication;

/**
 * Abstract with only static methods, so it is used through the class and not instantiated.
 */
public abstract class ShareUtils {

    /**
     * Joins the prefix and the current time in milliseconds, e.g. "img" and 12345 give "img12345";
     * a null prefix yields the bare number. The result is used as the SDK request transaction id,
     * so it changes every millisecond.
     */
    private static String appendTimestamp(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return prefix + System.currentTimeMillis();
    }

    /**
     * True on Android 7.0 (API 24) and later.
     */
    private static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Reads the supported API level that the SDK reports for the installed app and returns true
     * when it reaches the fixed threshold on the next line.
     */
    private static boolean isWeChatFileShareSupported() {
        int apiLevel = MyApplication.getINSTANCE().getWeChatApi().getWXAppSupportAPI();
        return apiLevel >= 0x27000D00;
    }

    /**
     * Returns null for a null or missing file. When the SDK level check passes and the device runs
     * API 24 or later, it turns the file into a FileProvider content URI under the authority shown
     * and returns its string form; otherwise it returns the plain absolute path. The version-level
     * check is evaluated first.
     */
    public static String getShareUri(Context context, File file){
        if (file == null || !file.exists()) {
            return null;
        }
        if (isWeChatFileShareSupported() && isNougatOrLater()) {
            Uri uri = FileProvider.getUriForFile(context, "me.zhouzhuo810.zznote.fileprovider", file);
            // The receiving package must be granted read access explicitly, because a content URI
            // handed over as a string carries no permission of its own.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } else {
            return file.getAbsolutePath();
        }
    }

    /**
     * Sends one audio file with desc as the accompanying text. The grant flags and
     * FLAG_ACTIVITY_NEW_TASK are set on both the inner intent and the chooser: the chooser is what
     * actually starts, and NEW_TASK lets a non-Activity context such as the application start it.
     */
    public static void shareAudio(Context context, String desc, File file) {
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType("audio/mp3");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("android.intent.extra.TEXT", desc);
        it.putExtra(Intent.EXTRA_STREAM, uri);

        // When createChooser returns null, the inner intent is started directly so the share still
        // goes out without a picker.
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        // The chooser needs the same flags as the inner intent, since it is the intent passed to
        // startActivity.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The MIME type follows isJson: true gives application/json, false gives application/zip. No
     * text extra is added, only the file stream.
     */
    public static void shareJsonOrZip(Context context, File file, boolean isJson){
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType(isJson ? "application/json" : "application/zip");
        it.putExtra(Intent.EXTRA_STREAM, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void shareImage(Context context, String desc, File file) {
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType("image/*");
        // 设置分享的文本内容
        it.putExtra("android.intent.extra.TEXT", desc);
        it.putExtra(Intent.EXTRA_STREAM, uri);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }


    /**
     * When the installed check fails, a toast is shown and nothing is started. Otherwise the
     * intent names one activity by ComponentName, carries the picture URI and is still wrapped in
     * a chooser with the same flags.
     */
    public static void shareImageToQq(Context context, File file) {

        if (!QqAuthUtils.isQqInstalled()) {
            ToastHelper.showShortToast("未安装QQ无法分享到QQ哟~~");
            return;
        }

        Intent it = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.JumpActivity");

        it.setComponent(comp);
        it.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(file));
        it.setType("image/*");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Same flow as shareImageToQq, but the installed check asks PackageUtils about the package
     * named below, and the component pairs that package with the activity class path shown.
     */
    public static void shareImageToTim(Context context, File file) {

        if (PackageUtils.isPackageNotInstalled(AppContextHolder.getContext(), "com.tencent.tim")) {
            ToastHelper.showShortToast("未安装TIM无法分享到TIM哟~~");
            return;
        }

        Intent it = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.tim",
                "com.tencent.mobileqq.activity.JumpActivity");

        it.setComponent(comp);
        it.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(file));
        it.setType("image/*");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * On API 29 and later the SDK receives the string from getShareUri, which is a content URI or
     * the absolute path depending on its checks; below that it gets the absolute path. A
     * 100-pixel-wide thumbnail keeps the source ratio: a 1000x500 picture gives height 500 * 100 /
     * 1000 = 50, while a zero width or height leaves it at 100. The request goes to a chat session
     * scene.
     */
    public static void shareImageToWeChat(Context context, String desc, File file) {
        if (!MyApplication.getINSTANCE().getWeChatApi().isWXAppInstalled()) {
            ToastHelper.showShortToast("未安装微信无法分享到微信哟~~");
            return;
        }

        String path = file.getAbsolutePath();
        WXImageObject imageObject = new WXImageObject();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            String uri = ShareUtils.getShareUri(context, file);
            imageObject.setImagePath(uri);
        } else {
            imageObject.setImagePath(path);
        }

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;

        // Decodes the whole picture from the file, because the thumbnail is scaled from the full
        // bitmap.
        Bitmap originalBitmap = BitmapFactory.decodeFile(path);
        int targetWidth = 100;

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // 计算目标高度以保持比例不变
        int targetHeight = 100;
        if (originalWidth != 0 && originalHeight != 0) {
            // The multiplication runs in float before the cast, so 300x900 gives 900 * 100 / 300 =
            // 300 without the early rounding that integer division would cause.
            targetHeight = (int)((float)originalHeight * (float)targetWidth / (float)originalWidth);
        }

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
        originalBitmap.recycle();
        // The thumbnail is handed to the SDK message as JPEG bytes produced by ShareImageUtils.
        message.thumbData = ShareImageUtils.bitmapToJpegBytes(thumbBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("img");
        req.message = message;
        // WXSceneSession sends to a chat; shareImageToMoments differs only in using the timeline
        // scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        MyApplication.getINSTANCE().getWeChatApi().sendReq(req);
    }

    /**
     * Identical to shareImageToWeChat up to the request scene: the same installed check, the same
     * path or URI choice by API level and the same 100-pixel-wide thumbnail. Only WXSceneTimeline
     * on the request differs.
     */
    public static void shareImageToMoments(Context context, String desc, File file) {
        if (!MyApplication.getINSTANCE().getWeChatApi().isWXAppInstalled()) {
            ToastHelper.showShortToast("未安装微信无法分享到朋友圈哟~~");
            return;
        }

        String path = file.getAbsolutePath();
        WXImageObject imageObject = new WXImageObject();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            String uri = ShareUtils.getShareUri(context, file);
            imageObject.setImagePath(uri);
        } else {
            imageObject.setImagePath(path);
        }
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;

        Bitmap originalBitmap = BitmapFactory.decodeFile(path);

        int targetWidth = 100;

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // 计算目标高度以保持比例不变
        int targetHeight = 100;
        if (originalWidth != 0 && originalHeight != 0) {
            targetHeight = (int)((float)originalHeight * (float)targetWidth / (float)originalWidth);
        }

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
        originalBitmap.recycle();
        message.thumbData = ShareImageUtils.bitmapToJpegBytes(thumbBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("img");
        req.message = message;
        // The timeline scene sends to Moments rather than to a chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        MyApplication.getINSTANCE().getWeChatApi().sendReq(req);
    }

    public static void shareFile(Context context, String desc, File file) {
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType("file/*");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置分享的文本内容
        it.putExtra("android.intent.extra.TEXT", desc);
        it.putExtra(Intent.EXTRA_STREAM, uri);


        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Converts each file to a URI in list order and sends them together with ACTION_SEND_MULTIPLE
     * under EXTRA_STREAM. An empty list sends an empty stream list. desc is placed both under
     * EXTRA_TEXT and under the extra key "Kdescription", and each putExtra is wrapped on its own
     * so a failure of one does not stop the rest.
     */
    public static void shareMultipleImages(Context context, String desc, List<File> files) {
        Intent it = new Intent();
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            Uri uri = FileUtils.getFileUri(file);
            uris.add(uri);
        }
        it.setAction(Intent.ACTION_SEND_MULTIPLE);
        try {
            it.putExtra(Intent.EXTRA_TEXT, desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            it.putExtra("Kdescription", desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        it.setType("image/*");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Sends one PDF under application/pdf; shareAsPdf calls this after writing its document.
     */
    public static void sharePdf(Context context, String desc, File file) {
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType("application/pdf");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置分享的文本内容
        it.putExtra("android.intent.extra.TEXT", desc);
        it.putExtra(Intent.EXTRA_STREAM, uri);


        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Plain text needs no URI grants, so only NEW_TASK is set. setClassName pins the target
     * activity, and a failed installed check shows a toast and returns.
     */
    public static void shareTextToQq(Context context, String text) {

        if (!QqAuthUtils.isQqInstalled()) {
            ToastHelper.showShortToast("未安装QQ无法分享到QQ哟~~");
            return;
        }

        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        try {
            it.putExtra(Intent.EXTRA_TEXT, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        it.setType("text/plain");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Text counterpart of shareImageToTim: the same installed check through PackageUtils and the
     * same activity class path under the other package.
     */
    public static void shareTextToTim(Context context, String text) {

        if (PackageUtils.isPackageNotInstalled(AppContextHolder.getContext(), "com.tencent.tim")) {
            ToastHelper.showShortToast("未安装TIM无法分享到TIM哟~~");
            return;
        }

        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        try {
            it.putExtra(Intent.EXTRA_TEXT, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        it.setType("text/plain");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClassName("com.tencent.tim", "com.tencent.mobileqq.activity.JumpActivity");
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Despite the target, this goes through a plain intent pinned to the activity class shown, not
     * through the SDK; the installed check still asks the SDK.
     */
    public static void shareTextToWeChat(Context context, String text) {
        if (!MyApplication.getINSTANCE().getWeChatApi().isWXAppInstalled()) {
            ToastHelper.showShortToast("未安装微信无法分享到微信哟~~");
            return;
        }
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, text);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Generic text share with no package restriction, offering every app that accepts text/plain.
     */
    public static void shareText(Context context, String text) {
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, text);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Sends through the SDK instead of an intent: the text goes into a WXTextObject with a fixed
     * description, the transaction id is "text" plus the current milliseconds, and a false return
     * from sendReq shows a toast.
     */
    public static void shareTextToMoments(Context context, String text) {

        if (!MyApplication.getINSTANCE().getWeChatApi().isWXAppInstalled()) {
            ToastHelper.showShortToast("未安装微信无法分享到微信哟~~");
            return;
        }
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = "来自云朵便签的分享";

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;  // 表示发送到朋友圈
        // 调用wxapi发送消息
        boolean sendReq = MyApplication.getINSTANCE().getWeChatApi().sendReq(req);
        if (!sendReq) {
            ToastHelper.showShortToast("您的内容朋友圈拒绝接收，未知错误");
        }
    }

    /**
     * Sends desc as text together with the file stream, declared as text/plain.
     */
    public static void shareTextWithFile(Context context, String desc, File file) {
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置分享的文本内容
        it.putExtra("android.intent.extra.TEXT", desc);
        it.putExtra(Intent.EXTRA_STREAM, uri);


        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Shares one video under video/mp4 with desc as the text extra.
     */
    public static void shareVideo(Context context, String desc, File file) {
        Intent it = new Intent();
        Uri uri = FileUtils.getFileUri(file);
        it.setAction(Intent.ACTION_SEND);
        it.setType("video/mp4");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置分享的文本内容
        it.putExtra("android.intent.extra.TEXT", desc);
        it.putExtra(Intent.EXTRA_STREAM, uri);


        Intent chooser = Intent.createChooser(it, "选择分享途径");
        if (chooser == null) {
            context.startActivity(it);
            return;
        }
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Maps a picture share target from an int: 0 and 1 use the two package-pinned image intents, 2
     * and 3 go through the SDK to chat and Moments, and 4 opens the generic image chooser. The app
     * name from resources becomes the description, and any other value does nothing.
     */
    public static void shareByType(Context context, int shareType, File file) {
        switch (shareType) {
            case 0: {
                shareImageToQq(context, file);
            }
            break;
            case 1: {
                shareImageToTim(context, file);
            }
            break;
            case 2: {
                shareImageToWeChat(context, context.getString(R.string.app_name), file);
            }
            break;
            case 3: {
                shareImageToMoments(context, context.getString(R.string.app_name), file);
            }
            break;
            case 4: {
                shareImage(context, context.getString(R.string.app_name), file);
            }
            break;
        }
    }

    /**
     * A file name taken from the text's first line, or the current time when that is blank.
     */
    private static String shareFileName(String content, boolean markdown) {
        // A null content is passed on as "" so the name helper always receives text.
        String name = EditTextHelper.generateFileName(content == null ? "" : content, markdown);
        // A null or whitespace-only name falls back to a timestamp, so the file never ends up
        // named only by its extension, e.g. ".md".
        if (name == null || name.trim().isEmpty()) {
            name = DateTimeUtils.getCurrentTimestampForFileName();
        }
        return name;
    }

    /**
     * Writes data into the share folder under the file name and shares the file; a toast tells
     * when it cannot be written.
     */
    private static void writeAndShare(Context context, String data, String fileName) {
        try {
            // The data goes into the share folder from FileUtils, and the path returned by the
            // write is the file that gets shared.
            String path = FileUtils.writeStringToDir(data, FileUtils.getShareDir().getAbsolutePath(), fileName);
            shareFile(context, context.getString(R.string.share), new File(path));
        } catch (java.io.IOException e) {
            e.printStackTrace();
            // On an IOException nothing is shared; the error is printed and a toast is shown.
            ToastHelper.showShortToast(context.getString(R.string.note_share_error));
        }
    }

    /**
     * Shares the text as a .md file.
     */
    public static void shareAsMarkdownFile(Context context, String content) {
        // The name is built in markdown mode before ".md" is appended.
        writeAndShare(context, content, shareFileName(content, true) + ".md");
    }

    /**
     * Shares the text as a .txt file.
     */
    public static void shareAsTextFile(Context context, String content) {
        // The name is built in non-markdown mode and then ".txt" is appended.
        writeAndShare(context, content, shareFileName(content, false) + ".txt");
    }

    /**
     * Renders the markdown to an HTML page and shares it as a .html file.
     */
    public static void shareAsHtml(Context context, String markdown) {
        // Parses the text with the CommonMark parser, treating null as an empty document, and
        // renders the result to an HTML fragment.
        org.commonmark.node.Node document = org.commonmark.parser.Parser.builder().build().parse(markdown == null ? "" : markdown);
        String body = org.commonmark.renderer.html.HtmlRenderer.builder().build().render(document);
        // Wraps the fragment in a minimal HTML5 page whose UTF-8 charset and viewport tags let
        // phone browsers show non-ASCII text correctly and at screen width.
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n</head>\n<body>\n"
                + body + "</body>\n</html>\n";
        // The file name comes from the original markdown, not from the HTML.
        writeAndShare(context, html, shareFileName(markdown, true) + ".html");
    }

    /**
     * Lays the text (markdown marks removed) out on A4 pages, saves the PDF in the pdf folder and
     * shares it.
     */
    public static void shareAsPdf(Context context, String content) {
        // Markdown marks are stripped so the page shows plain text, and null is treated as "".
        String text = MarkdownUtils.stripMarkdown(content == null ? "" : content);
        // 595 x 842 is A4 in PDF points (72 per inch). A 40 margin leaves a 515-wide text column
        // and 762 of usable height per page.
        int pageWidth = 595;
        int pageHeight = 842;
        int margin = 40;
        android.text.TextPaint paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12);
        // Lays the text out once at the column width with 1.2 line spacing and no extra padding;
        // pages then cut this single layout into slices.
        android.text.StaticLayout layout = new android.text.StaticLayout(text, paint, pageWidth - margin * 2,
                android.text.Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
        android.graphics.pdf.PdfDocument document = new android.graphics.pdf.PdfDocument();
        int contentHeight = pageHeight - margin * 2;
        int line = 0;
        int pageNumber = 1;
        do {
            android.graphics.pdf.PdfDocument.Page page = document.startPage(
                    new android.graphics.pdf.PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber++).create());
            int top = layout.getLineTop(line);
            int lastLine = line;
            while (lastLine < layout.getLineCount() && layout.getLineBottom(lastLine) - top <= contentHeight) {
                lastLine++;
            }
            // A single line taller than a whole page would leave lastLine equal to line; forcing
            // one line onto the page keeps the loop moving instead of spinning forever.
            if (lastLine == line && line < layout.getLineCount()) {
                lastLine++;
            }
            android.graphics.Canvas canvas = page.getCanvas();
            canvas.save();
            canvas.translate(margin, margin - top);
            // Clipping to the bottom of the last fitting line stops the next page's lines from
            // bleeding into the lower margin. When no line fits, the clip collapses to zero
            // height.
            canvas.clipRect(0, top, pageWidth - margin * 2, lastLine == 0 ? top : layout.getLineBottom(lastLine - 1));
            layout.draw(canvas);
            canvas.restore();
            document.finishPage(page);
            line = lastLine;
        } while (line < layout.getLineCount());
        File file = new File(FileUtils.getPdfDir(), shareFileName(content, false) + ".pdf");
        // try-with-resources closes the stream, and the finally block closes the document on
        // success and on failure. An IOException shows a toast and returns before sharing.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            document.writeTo(out);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            ToastHelper.showShortToast(context.getString(R.string.note_share_error));
            return;
        } finally {
            document.close();
        }
        sharePdf(context, context.getString(R.string.share), file);
    }

    /**
     * The text drawn as a note picture, in the share picture style of the settings.
     */
    private static Bitmap renderTextImage(Context context, String content) {
        // An off-screen TextView is measured at exactly the screen width with unspecified height,
        // so it grows to fit all the text. layout then gives it real bounds so it can be drawn
        // into a bitmap.
        android.widget.TextView textView = new android.widget.TextView(context);
        textView.setText(content);
        int padding = UiUtils.dpToPxInt(15);
        textView.setPadding(padding, padding, padding, padding);
        // The dark-mode setting from ShareImageUtils swaps the colors: white text on black when it
        // is on, black on white otherwise.
        boolean dark = ShareImageUtils.isDarkMode();
        textView.setTextColor(dark ? android.graphics.Color.WHITE : android.graphics.Color.BLACK);
        textView.setBackground(new android.graphics.drawable.ColorDrawable(dark ? android.graphics.Color.BLACK : android.graphics.Color.WHITE));
        int width = context.getResources().getDisplayMetrics().widthPixels;
        textView.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        // The same TextView is passed for both view arguments of
        // ShareImageUtils.renderTextShareBitmap, which returns the bitmap that is finally shared.
        return ShareImageUtils.renderTextShareBitmap(context, 0, textView, textView, false, null, false);
    }

    /**
     * Shares the text as a picture.
     */
    public static void shareAsImage(Context context, String content) {
        // A null bitmap or a null path from the cache save both end in the error toast, and
        // nothing is shared.
        Bitmap bitmap = renderTextImage(context, content);
        String path = bitmap == null ? null : ShareImageUtils.saveCacheJpg(context, bitmap);
        if (path == null) {
            ToastHelper.showShortToast(context.getString(R.string.note_share_error));
            return;
        }
        shareImage(context, context.getString(R.string.share_img), new File(path));
    }

    /**
     * Saves the text as a picture into the gallery.
     */
    public static void saveAsImage(Context context, String content) {
        Bitmap bitmap = renderTextImage(context, content);
        // A non-null path from saveToGallery means the save succeeded; otherwise the error toast
        // is shown.
        String path = bitmap == null ? null : ShareImageUtils.saveToGallery(context, bitmap);
        if (path != null) {
            ToastHelper.showShortToast(context.getString(R.string.note_save_gallery_success));
        } else {
            ToastHelper.showShortToast(context.getString(R.string.note_save_gallery_error));
        }
    }

    /**
     * Opens a mail app with the text as the mail body.
     */
    public static void shareByEmail(Context context, String text) {
        // ACTION_SENDTO with a bare mailto: URI limits the resolved apps to mail clients.
        // resolveActivity is checked first, so a device with none shows a toast instead of failing
        // to start the activity.
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        it.putExtra(Intent.EXTRA_TEXT, text);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (it.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(it);
        } else {
            ToastHelper.showShortToast(context.getString(R.string.query_share_way_error));
        }
    }
}
