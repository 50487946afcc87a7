/*
 * Widget service that gives each host request a new folder-list row factory, built on the
 * application context. Any exception during unbind is printed and reported as false.
 */
package me.zhouzhuo810.zznote.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class DirStackWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DirStackRemoteViewsFactory(this.getApplicationContext(), intent);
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
