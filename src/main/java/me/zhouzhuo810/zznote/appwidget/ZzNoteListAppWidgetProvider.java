/*
 * Handles broadcasts for the note-list widget. Resizes, scheduled updates and a refresh action
 * re-render a widget through NoteWidgetHelper. A reset action first unbinds the widget's note and
 * then re-renders it. A static field remembers the id from single-widget updates, so a later
 * pin-success broadcast can report that widget through a toast and a PinAppWidgetEvent.
 */
package me.zhouzhuo810.zznote.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.event.PinAppWidgetEvent;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.ToastHelper;

public class ZzNoteListAppWidgetProvider extends AppWidgetProvider {

    /**
     * Set only by onUpdate and never cleared. It is static, so it lives only as long as the app's
     * process, and 0 means no widget has been recorded.
     */
    private static int pinnedWidgetId;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Re-renders after a resize, passing false as the helper's last argument, as the other
        // calls here do.
        NoteWidgetHelper.updateListWidget(context, appWidgetManager, appWidgetId, false);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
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
        if ("me.zhouzhuo810.zznote.ACTION_LIST_PIN_OK".equals(intent.getAction())) {
            // The toast and event fire only after onUpdate has recorded an id. Otherwise a
            // pin-success broadcast does nothing.
            if (pinnedWidgetId != 0) {
                ToastHelper.showShortToast(context.getString(2131887311));
                EventUtils.post(new PinAppWidgetEvent(pinnedWidgetId));
            }
        } else if ("me.zhouzhuo810.zznote.ACTION_REFRESH_LIST".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            NoteWidgetHelper.updateListWidget(context, appWidgetId, false);
        } else if ("me.zhouzhuo810.zznote.ACTION_RESET_LIST".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            // Unbinding comes before the refresh so the redrawn widget no longer shows the old
            // note.
            NoteRepository.unbindFirstNoteWidget(appWidgetId);
            NoteWidgetHelper.updateListWidget(context, appWidgetId, false);
        }
        // Runs after the custom actions so the standard widget broadcasts still dispatch to
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            for (int appWidgetId : appWidgetIds) {
                // An id is recorded only when the batch holds exactly one widget, as with one
                // newly added widget. Batches covering several widgets leave the stored id
                // unchanged.
                if (appWidgetIds.length == 1) {
                    pinnedWidgetId = appWidgetId;
                }
                NoteWidgetHelper.updateListWidget(context, appWidgetManager, appWidgetId, false);
            }
        } catch (Throwable throwable) {
            // Any failure stops the loop and shows a short toast from a string resource.
            ToastHelper.showShortToast(ResourceUtils.getString(2131886304));
        }
    }
}
