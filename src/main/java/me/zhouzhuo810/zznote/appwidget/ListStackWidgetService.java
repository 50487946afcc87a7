/*
 * Widget service that gives each host request a new NoteListWidgetFactory, built on the
 * application context. Any exception during unbind is printed and reported as false.
 */
package me.zhouzhuo810.zznote.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListStackWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NoteListWidgetFactory(this.getApplicationContext(), intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        try {
            return super.onUnbind(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


}
