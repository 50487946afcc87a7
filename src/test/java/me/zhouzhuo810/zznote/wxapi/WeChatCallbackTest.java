/*
 * Tests the WeChat callback screens by calling onResp directly with SDK response objects built in
 * the test. The pay tests open WXPayEntryActivity through Screens and check the result text, the
 * visibility of the failure reason and a preference flag. The login test registers a subscriber on
 * the default EventBus and checks that a denied authorisation posts nothing and finishes the
 * activity. tearDown closes the opened screens and unregisters the subscriber, because the default
 * bus is shared by every test in the process.
 */
package me.zhouzhuo810.zznote.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.event.WxLoginEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * WeChat's callback screens, handed the answers the WeChat SDK delivers: the pay result screen
 * and the login callback. No WeChat app is here; the answers are the SDK's own response types.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    /** Receives the login events the callback posts. */
    public static class LoginEvents {
        /**
         * Collects every posted WxLoginEvent, so the test can check that none arrived.
         */
        final List<WxLoginEvent> received = new ArrayList<>();

        @Subscribe
        public void onEvent(WxLoginEvent event) {
            received.add(event);
        }
    }

    private final LoginEvents events = new LoginEvents();

    @After
    public void tearDown() {
        Screens.closeAll();
        // Only the login test registers, so the check keeps the other tests from unregistering a
        // subscriber that was never added.
        if (EventBus.getDefault().isRegistered(events)) {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void failedPaymentShowsWeChatsReasonAndGrantsNothing() {
        WXPayEntryActivity activity = Screens.open(WXPayEntryActivity.class);
        PayResp resp = new PayResp();
        // A user cancel with a reason string, which the screen must show as it is.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled by user";
        activity.onResp(resp);

        assertEquals(activity.getString(R.string.pay_failed), ((TextView) activity.findViewById(R.id.tv_pay_result)).getText().toString());
        TextView reason = activity.findViewById(R.id.tv_pay_fail_reason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals("cancelled by user", reason.getText().toString());
        // This preference stays false, so a failed payment grants nothing.
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", false));

        // The finish button closes the screen with RESULT_OK even after a failed payment.
        activity.findViewById(R.id.tv_finish).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void paidResultShowsSuccessWithoutAReason() {
        WXPayEntryActivity activity = Screens.open(WXPayEntryActivity.class);
        PayResp resp = new PayResp();
        // No errStr is set, and the reason view must stay hidden.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        activity.onResp(resp);

        assertEquals(activity.getString(R.string.pay_success), ((TextView) activity.findViewById(R.id.tv_pay_result)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_pay_fail_reason).getVisibility());
    }

    @Test
    public void aDeniedLoginPostsNoLoginAndCloses() {
        EventBus.getDefault().register(events);
        // Only create() is run; onResp is called directly, without a launching intent from WeChat.
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // An openId is present, yet the denied error code alone means no login event is posted.
        resp.openId = "wx-open-1";
        callback.onResp(resp);

        assertTrue(events.received.isEmpty());
        assertTrue(callback.isFinishing());
    }
}
