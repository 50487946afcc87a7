/*
 * Handles broadcasts for the folder-list widget. Resizes, scheduled updates and a custom refresh
 * action re-render a widget through NoteWidgetHelper. A second custom action opens or closes its
 * settings menu. When a widget is deleted, its stored folder name and id preferences are removed.
 */
package me.zhouzhuo810.zznote.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

public class ZzNoteDirAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Re-renders after a resize so the layout can match the new size.
        NoteWidgetHelper.updateDirWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes the same per-widget keys the row factory reads, for example "42_WIDGET_DIR_ID"
        // for widget 42, so a later widget reusing the id starts with nothing stored.
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                PreferenceUtils.remove2(appWidgetId + "_WIDGET_DIR_NAME");
                PreferenceUtils.remove2(appWidgetId + "_WIDGET_DIR_ID");
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("me.zhouzhuo810.zznote.ACTION_REFRESH_DIR".equals(intent.getAction())) {
            // A missing id extra falls back to 0.
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            NoteWidgetHelper.updateDirWidget(context, appWidgetId);
        } else if ("me.zhouzhuo810.zznote.ACTION_SETTING_MORE".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            boolean dirMenuOpened = intent.getBooleanExtra("dir_menu_opened", false);
            // Sends the opposite of the reported menu state, so each tap toggles the menu.
            NoteWidgetHelper.refreshDirWidgetMenu(context, appWidgetId, !dirMenuOpened);
        }
        // Called after the custom actions so the standard widget broadcasts still reach the
        // callbacks above.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            // Any failure while updating a widget stops the loop and shows a short toast from a
            // string resource.
            for (int appWidgetId : appWidgetIds) {
                NoteWidgetHelper.updateDirWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Throwable throwable) {
            ToastHelper.showShortToast(ResourceUtils.getString(2131886304));
        }
    }
}
