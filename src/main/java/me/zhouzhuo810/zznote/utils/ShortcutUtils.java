/*
 * Asks the launcher to pin a home-screen shortcut that opens one note in its immersive detail
 * screen. Both methods build the shortcut the same way and differ only in the target activity; the
 * markdown one picks between two markdown screens by a preference. When the launcher cannot pin
 * shortcuts, a toast points the user to the system setting instead.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.receiver.MyShortcutReceiver;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;

public abstract class ShortcutUtils {
    public static void addNoteShortcut(Context context, long noteId, String title) {
        // Pinning is available only when the launcher reports support; otherwise no shortcut is
        // requested.
        boolean flag = ShortcutManagerCompat.isRequestPinShortcutSupported(context);
        if (flag) {
            Intent shortcutInfoIntent = new Intent(context, SpanPicWordDetailImmersiveActivity.class);
            shortcutInfoIntent.putExtra("noteId", noteId);
            shortcutInfoIntent.setAction(Intent.ACTION_VIEW);//action设置
            // The shortcut id is the note id as text, so a second request for the same note reuses
            // that id. Titles longer than 9 characters are cut to their first 9 for the short
            // label.
            ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(context, noteId+"")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                    .setShortLabel(title.length() > 9 ? title.substring(0, 9) : title)
                    .setIntent(shortcutInfoIntent)
                    .build();
            Intent shortcutCallbackIntent = new Intent(context, MyShortcutReceiver.class);
            // FLAG_IMMUTABLE is added on Android 12 and later, where a PendingIntent must declare
            // its mutability. Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one
            // broadcast to MyShortcutReceiver, which fires once the pin succeeds.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, shortcutCallbackIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, pendingIntent.getIntentSender());
        } else {
            // The toast asks the user to enable the desktop-shortcut permission for the app in
            // system settings.
            ToastHelper.showShortToast("请打开系统【设置】搜索【桌面快捷方式】，并打开星河记事的此权限~");
        }
    }

    public static void addMarkdownShortcut(Context context, long noteId, String title) {
        boolean flag = ShortcutManagerCompat.isRequestPinShortcutSupported(context);
        if (flag) {
            // The newer markdown screen is the default when the preference is unset.
            Intent shortcutInfoIntent = new Intent(context, PreferenceUtils.getBoolean("sp_key_of_new_version_markdown", true) ? MarkdownDetailPlusImmersiveActivity.class : MarkdownDetailImmersiveActivity.class);
            shortcutInfoIntent.putExtra("noteId", noteId);
            shortcutInfoIntent.setAction(Intent.ACTION_VIEW);//action设置
            ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(context, noteId+"")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                    .setShortLabel(title.length() > 9 ? title.substring(0, 9) : title)
                    .setIntent(shortcutInfoIntent)
                    .build();
            Intent shortcutCallbackIntent = new Intent(context, MyShortcutReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, shortcutCallbackIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, pendingIntent.getIntentSender());
        } else {
            ToastHelper.showShortToast("请打开系统【设置】搜索【桌面快捷方式】，并打开星河记事的此权限~");
        }
    }
}
