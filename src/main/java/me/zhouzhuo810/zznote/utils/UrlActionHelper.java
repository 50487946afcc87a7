/*
 * Shows a context menu for a tapped link and carries out the chosen action. showUrlMenu picks one
 * of three menus: phone, when the intent resolves to the contacts app or the URL starts with
 * "tel:"; email, for "mailto"; and web links for everything else. The lists go through
 * BaseActivity.showListDialog, and the listeners switch on the tapped index. Copy actions write to
 * the clipboard. Dial, mail and browser actions start a chooser built around the caller's intent.
 * Opening the link in the note app and making a QR code are posted as EventBus events for other
 * code to handle.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.event.QrCodeEvent;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public abstract class UrlActionHelper {
    /**
     * Returns true only if an activity resolved for the intent comes from the package
     * "com.android.contacts". A null or empty query result, or any exception while reading the
     * results, gives false.
     */
    public static boolean hasContactsHandler(Context context, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        if (CollectionUtils.isEmpty(resInfo)) {
            return false;
        }
        try {
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                if ("com.android.contacts".equals(packageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void showUrlMenu(final Context context, final Intent intent, final String url, final int index) {
        // Needs a BaseActivity to show the dialog; any other context returns with no menu shown.
        if (!(context instanceof BaseActivity)) {
            return;
        }
        final BaseActivity act = (BaseActivity) context;

        boolean hasContactsHandler = hasContactsHandler(context, intent);
        // url must be non-null, as startsWith is called on it.
        if (hasContactsHandler || url.startsWith("tel:")) {
            List<CharSequence> items = new ArrayList<>();
            items.add("编辑");
            items.add("复制");
            items.add("拨打电话");
            act.showListDialog(act.getString(R.string.zz_tips), items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Indices match the items list: 1 copies, 2 opens the chooser, and index 0
                    // matches no case.
                    switch (which) {
                        case 1:
                            if (url.contains(":")) {
                                // Drops the scheme before copying. For example, "tel:123456"
                                // copies "123456".
                                ClipboardUtils.copyToClipboard("手机号", url.substring(url.indexOf(":") + 1));
                            } else {
                                ClipboardUtils.copyToClipboard("手机号", url);
                            }
                            ToastHelper.showShortToast("已复制");
                            break;
                        case 2:
                            try {
                                // The chooser wraps the caller's intent;
                                // ActivityNotFoundException, thrown when nothing can start it,
                                // becomes a toast.
                                Intent chooser = Intent.createChooser(intent, "选择");
                                context.startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                ToastHelper.showShortToast("您的手机好像不支持拨打电话~");
                                Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                            }
                            break;
                    }
                }
            });
        } else if (url.startsWith("mailto")) {
            List<CharSequence> items = new ArrayList<>();
            items.add("编辑");
            items.add("复制");
            items.add("发送邮件");
            act.showListDialog(act.getString(R.string.zz_tips), items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 1:
                            if (url.contains(":")) {
                                ClipboardUtils.copyToClipboard("邮箱", url.substring(url.indexOf(":") + 1));
                            } else {
                                ClipboardUtils.copyToClipboard("邮箱", url);
                            }
                            ToastHelper.showShortToast("已复制");
                            break;
                        case 2:
                            try {
                                Intent chooser = Intent.createChooser(intent, "选择");
                                context.startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                ToastHelper.showShortToast("您的手机好像不支持发送邮件~");
                            }
                            break;
                    }
                }
            });
        } else {
            List<CharSequence> items = new ArrayList<>();
            items.add("编辑");
            items.add("复制网址");
            items.add("用便签打开网址");
            items.add("用浏览器打开网址");
            items.add("生成二维码");
            act.showListDialog(act.getString(R.string.zz_tips), items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 1:
                            // Web URLs are copied whole, with no scheme stripping.
                            ClipboardUtils.copyToClipboard("网址", url);
                            ToastHelper.showShortToast("已复制");
                            break;
                        case 2:
                            // Other code subscribed on the default EventBus opens the URL in the
                            // app's web view.
                            EventBus.getDefault().post(new OpenWebViewUrlEvent(url));
                            break;
                        case 3:
                            try {
                                Intent chooser = Intent.createChooser(intent, "选择");
                                context.startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                ToastHelper.showShortToast("您好像未安装浏览器~");
                                Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                            }
                            break;
                        case 4:
                            // The caller's index travels with the URL in the QR code event.
                            EventBus.getDefault().post(new QrCodeEvent(url, index));
                            break;
                    }
                }
            });
        }
    }
}
