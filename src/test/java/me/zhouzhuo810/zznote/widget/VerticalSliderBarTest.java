/*
 * A Robolectric test of VerticalSliderBar's fade: startFade begins a delayed fade, and a touch
 * posted on the main looper at a chosen time must keep the bar visible. Each phase idles the
 * looper for 5 s, well past the delay and the fade, so a fade that finished would already have
 * hidden the bar.
 */
package me.zhouzhuo810.zznote.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The editor's scroll thumb: it fades out after use, but not while it is being touched. */
@RunWith(RobolectricTestRunner.class)
public class VerticalSliderBarTest {

    @Test
    public void aTouchDuringTheFadeOrItsDelayKeepsTheBarShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalSliderBar bar = new VerticalSliderBar(activity, null);
        activity.setContentView(bar);
        bar.setVisibility(View.VISIBLE);
        Handler main = new Handler(Looper.getMainLooper());
        // One ACTION_DOWN event at (5, 5) is reused for both touches.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);

        // touched within the 1.5 s delay before the fade
        bar.startFade();
        // 1000 ms falls inside the delay.
        main.postDelayed(() -> bar.onTouchEvent(down), 1000);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // touched while the fade runs
        bar.startFade();
        // 1800 ms falls after the 1.5 s delay, while the fade is running.
        main.postDelayed(() -> bar.onTouchEvent(down), 1800);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
