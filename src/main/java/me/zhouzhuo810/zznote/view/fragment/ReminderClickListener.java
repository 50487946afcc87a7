/*
 * Handles a two-entry dialog for the fragment's reminders: index 0 asks for calendar write
 * permission and opens the hint time picker only inside the callback it passes, index 1 adds a
 * notification.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;

class ReminderClickListener implements DialogInterface.OnClickListener {

    final NoteListFragment fragment;
    ReminderClickListener(NoteListFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface di, int i) {
        switch (i) {
            case 0:
                fragment.getZzBaseAct().requestCalendarWritePermission(() -> {
                    fragment.chooseHintTime();
                });
                break;
            case 1:
                try {
                    // Any Throwable from adding the notification is caught and printed so the
                    // click does not crash.
                    fragment.addNotification();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
