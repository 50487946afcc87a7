/*
 * Entry screen with no view that the WeChat SDK opens to deliver a result. Both a fresh launch and
 * a relaunch of a running instance route their intent through handleIntent to the SDK, which calls
 * back onReq or onResp. Only a successful SendAuth response leaves a trace, as a WxLoginEvent on
 * the default EventBus. Every path ends in finish, so the screen never stays open.
 */
package me.zhouzhuo810.zznote.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.WxLoginEvent;

/**
 * WeChat's callback screen for the login DonateActivity asks for (SendAuth). It has no view: it
 * hands the intent to the SDK, posts a WxLoginEvent for a granted login and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK result arrives in the launch intent, so it is handled at once rather than in a
        // later lifecycle step.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later getIntent returns it instead of the one that first
        // started the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The API object is read from the application each time, and may be null.
        IWXAPI api = MyApplication.getINSTANCE().getWeChatApi();
        // Without the SDK, or with an intent it does not take, there is nothing to answer.
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat get no answer; the screen only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types, and any error code such as a user cancel, post nothing and just
        // close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The response names the account by its openId; name and picture are not part of it.
            EventBus.getDefault().post(new WxLoginEvent(resp.openId, null, null));
        }
        // Runs for every response, whether or not an event was posted.
        finish();
    }
}
