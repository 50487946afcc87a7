/*
 * Posted by AboutActivity after the group switch answers, it shows the first-visit guide on the
 * main thread.
 */
package me.zhouzhuo810.zznote.view.act.other;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;

class ShowAboutGuideTask implements Runnable {
    final AboutActivity activity;

    ShowAboutGuideTask(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.showAboutGuide();
        } catch (Exception e) {
            e.printStackTrace();
            // A guide that throws is marked as seen, so it is not tried again on later visits.
            PreferenceUtils.putBoolean2("sp_key_of_is_fist_about_page", false);
        }
    }
}
