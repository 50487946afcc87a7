/*
 * Tests the donation screen's sign-in and payment flows in Robolectric against a MockWebServer
 * that records every request path. setUp installs a single dispatcher for all tests. It tells the
 * dictionary requests apart by their bodies, reports no VIP days, signs in with access key key-1,
 * and returns an Alipay order. Sign-in is simulated by handing a successful SendAuth.Resp straight
 * to WXEntryActivity.onResp; the tests then wait until the access key appears in preferences. The
 * tests check outcomes through toasts, preference values, view visibility and the count of
 * recorded paths. Every controller opened through open is destroyed in tearDown.
 */
package me.zhouzhuo810.zznote.view.act.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.adapter.DonatePriceRvAdapter;
import me.zhouzhuo810.zznote.wxapi.WXEntryActivity;

/**
 * Donations: signing in through WeChat's callback, then paying; the pay services here answer
 * unpaid and the server stand-in says there is no VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    private MockWebServer server;
    /**
     * The dispatcher adds to this list on the server's thread while the test thread reads it,
     * which is why a CopyOnWriteArrayList is used.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Filled by open, so tearDown can take every screen a test opened through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Every path is recorded before it is answered, so count can also see requests
                // that got the code 0 fallback.
                paths.add(path);
                // The body can be read only once, so it is kept here for the dic/getDicList checks
                // below.
                String body = request.getBody().readUtf8();
                // Both dictionary lookups share one path and differ only in the type named in the
                // body. noteDonatePrice2 gets the two prices, and only the first of them carries
                // dicNote3.
                if (path.endsWith("dic/getDicList") && body.contains("noteDonatePrice2")) {
                    return json("{\"code\":1,\"data\":[{\"id\":\"p30\",\"dicName\":\"Forever\",\"dicNote\":\"30\",\"dicNote3\":\"Best value\"},"
                            + "{\"id\":\"p12\",\"dicName\":\"Year\",\"dicNote\":\"12\"}]}");
                } else if (path.endsWith("dic/getDicList") && body.contains("dic_type_vip_info")) {
                    return json("{\"code\":1,\"data\":[{\"dicNote\":\"No ads\"},{\"dicNote\":\"Cloud backup\"}]}");
                } else if (path.endsWith("vip/checkVip")) {
                    // leftDays 0 with forever false means the account has no VIP time.
                    return json("{\"code\":1,\"data\":{\"leftDays\":0,\"forever\":false}}");
                } else if (path.endsWith("auth/loginWithOpenId")) {
                    // A successful login returns the access key key-1, which the tests wait for in
                    // preferences.
                    return json("{\"code\":1,\"msg\":\"signed in\",\"data\":{\"accessKey\":\"key-1\"}}");
                } else if (path.endsWith("order/createAlipayOrder")) {
                    return json("{\"code\":1,\"data\":{\"orderInfo\":\"app_id=1&biz_content=x\"}}");
                }
                // Any other request gets code 0, including order/createWechatOrder.
                return json("{\"code\":0,\"msg\":\"no\"}");
            }
        });
        server.start();
        // Must be set before any activity is built, because the screens send requests as soon as
        // they are set up.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws IOException {
        // Screens are opened only through open, so this list covers all of them.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void weChatSignInThenAlipayAnswersUnpaidAndGrantsNothing() {
        DonateActivity activity = open(DonateActivity.class);
        TextView vipStatus = activity.findViewById(R.id.tv_vip_status);
        // The status text is captured right after setup, and the end of the test checks that the
        // failed payment left it unchanged.
        CharSequence statusBefore = vipStatus.getText();
        waitFor(() -> paths.stream().anyMatch(p -> p.endsWith("vip/checkVip")));

        // WeChat hands its login answer to its callback screen.
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // errCode 0 with an openId is what the callback treats as a completed login. That leads to
        // the auth/loginWithOpenId request.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.openId = "wx-open-1";
        callback.onResp(resp);
        // The key is saved only after the login response has been delivered, so this waits rather
        // than asserting at once.
        waitFor(() -> "key-1".equals(PreferenceUtils.getString2("sp_key_of_qq_access_key")));
        assertEquals("wx-open-1", PreferenceUtils.getString2("sp_key_of_qq_open_id"));
        assertEquals(1, PreferenceUtils.getIntOrDefault("sp_key_of_is_login_style", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_account).getVisibility());

        ((EditText) activity.findViewById(R.id.et_nick_name)).setText("Ann");
        // The Alipay path first creates a server order and then tries to pay with the returned
        // orderInfo.
        activity.findViewById(R.id.btn_pay_alipay).performClick();
        waitFor(() -> "Alipay is not available here: nothing was paid".equals(lastToast()));

        // The order request was sent, but nothing was granted: the nick name is not stored, the
        // forever flag stays false, and the status and record area are unchanged.
        assertTrue(paths.stream().anyMatch(p -> p.endsWith("order/createAlipayOrder")));
        assertNull(PreferenceUtils.getString2("sp_key_of_nick_name"));
        assertFalse(PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", false));
        assertEquals(statusBefore.toString(), vipStatus.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_record).getVisibility());
    }

    @Test
    public void pricesAndBenefitsAreLaidOutAndATapSelectsThePrice() {
        DonateActivity activity = open(DonateActivity.class);
        RecyclerView prices = activity.findViewById(R.id.rv_donate_price);
        RecyclerView benefits = activity.findViewById(R.id.rv_vip_info);
        // Both lists must have laid out two child views, not just filled their adapters, before
        // the child views below can be inspected.
        waitFor(() -> prices.getChildCount() == 2 && benefits.getChildCount() == 2);
        assertEquals("Cloud backup", ((TextView) benefits.getChildAt(1).findViewById(R.id.tv_vip_info_title)).getText().toString());
        // "Forever", chosen first, has a badge: its bar is hidden and its image is the mark
        ImageView mark = prices.getChildAt(0).findViewById(R.id.id_672);
        assertEquals(View.GONE, prices.getChildAt(0).findViewById(R.id.id_828).getVisibility());
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertNotNull(mark.getDrawable());

        // Tapping the second row, p12, changes the adapter's chosen id once the main looper has
        // run.
        prices.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p12", ((DonatePriceRvAdapter) prices.getAdapter()).getChoosedId());
    }

    @Test
    public void weChatPayWithoutTheWeChatAppCreatesNoOrder() {
        DonateActivity activity = open(DonateActivity.class);
        // Signs in the same way as the test above, but with a different openId. The server still
        // returns key-1.
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.openId = "wx-open-2";
        callback.onResp(resp);
        waitFor(() -> "key-1".equals(PreferenceUtils.getString2("sp_key_of_qq_access_key")));

        activity.findViewById(R.id.btn_pay_wx).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text must match exactly, and no order request may be sent.
        assertEquals("您的微信版本太低，不支持支付功能", lastToast());
        assertEquals(0, count("order/createWechatOrder"));
    }

    @Test
    public void payingBeforeSigningInAsksToSignIn() {
        DonateActivity activity = open(DonateActivity.class);
        // Clicking pay without signing in first must produce the sign-in toast and no order
        // request.
        activity.findViewById(R.id.btn_pay_alipay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.client_need_login), lastToast());
        assertEquals(0, count("order/createAlipayOrder"));
    }

    private <T extends android.app.Activity> T open(Class<T> type) {
        // setup() brings the activity to resume. The controller is recorded so tearDown can
        // destroy it.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        opened.add(c);
        return c.get();
    }

    private static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private int count(String suffix) {
        // Counts the recorded request paths that end with suffix, repeats included.
        return (int) paths.stream().filter(p -> p.endsWith(suffix)).count();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Server calls run on RxJava's io thread and are delivered on the main looper. */
    static void waitFor(BooleanSupplier done) {
        // The limit is 5000 ms. Each pass runs the main looper, where results arrive, and then
        // yields to the io threads. The last assert rechecks so that a timeout fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }
}
