/*
 * Runs the VIP purchase screen: it loads the price packages and the VIP info list from the server,
 * lets the user pick exactly one package and pay for it through WeChat or Alipay, and handles QQ
 * or WeChat login, promo codes and VIP transfer. Every server call goes through AliyunCloudApi,
 * composed with AsyncUtils.applySchedulers and bound to this activity's lifecycle by AutoDispose.
 * Login state is kept in PreferenceUtils keys for the open id, access key, login style and avatar
 * uri, and QqAuthUtils.isQqBound decides whether paying, generating a promo code or entering one
 * is allowed. refreshVipInfo runs on every resume and again after login, logout, payment and
 * transfer, and it sets which of the record, promo query and VIP sections are visible. Alipay's
 * blocking PayTask runs on its own thread and hands its result back through payHandler.
 */
package me.zhouzhuo810.zznote.view.act.donate;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.NetworkUtil;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.ViewUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.BaseResult;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.api.entity.PayResult;
import me.zhouzhuo810.zznote.api.entity.PromoCodeEntity;
import me.zhouzhuo810.zznote.api.entity.PromoValidResult;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.WxLoginEvent;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.PackageUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.QqAuthUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.DonatePriceRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.DonateVipInfoRvAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import theme.DisposableHolder;
import cloudapi.AliyunCloudApi;
import rxtext.TextChangeEvent;
import rxtext.TextChangeSource;

/**
 * 捐赠界面
 */
public class DonateActivity extends BaseActivity {
    /**
     * Shows either the permanent-VIP text or the remaining days, as set in refreshVipInfo.
     */
    private TextView vipStatusText;
    /**
     * Nickname sent with each order; its text is saved under the nickname preference key only
     * after a successful order or payment.
     */
    private EditText nickNameInput;

    /**
     * Opens the fixed promo rule text from showPromoRuleDialog.
     */
    private ImageView promoRuleIcon;
    /**
     * Queries the user's own promo code; refreshVipInfo makes it visible only for permanent VIPs.
     */
    private TextView promoQueryText;
    /**
     * Result badge for the debounced promo check on phoneInput; hidden while the input is empty or
     * after a request error.
     */
    private TextView promoStatusText;
    private RecyclerView priceRecyclerView;
    private RecyclerView vipInfoRecyclerView;
    private DonatePriceRvAdapter priceAdapter;
    private DonateVipInfoRvAdapter vipInfoAdapter;
    /**
     * Free-text remark passed with both the WeChat and the Alipay order.
     */
    private EditText remarkInput;
    /**
     * Besides being sent as the phone argument of orders, its text is what validatePromoCode
     * checks after each debounced edit.
     */
    private EditText phoneInput;
    /**
     * Shows "logged in (QQ/WX)" or a prompt to log in; tapping it opens the login or logout
     * dialog.
     */
    private TextView loginStatusText;
    private TextView confirmButton;
    /**
     * Shown only when checkVipTransfer gets code 1 back; it is hidden for users who are not VIPs.
     */
    private LinearLayout vipLayout;
    /**
     * Visible only while an account is bound; it holds the unbind and generate-promo buttons.
     */
    private LinearLayout accountLayout;
    /**
     * Opens DonateRecordActivity; visible only for VIPs.
     */
    private LinearLayout recordLayout;
    private TextView protocolText;

    /**
     * Maps view ids to theme attributes; switchDayNightMode calls setTheme on it, so it must be
     * built before that method runs, which is why initView creates it before calling it.
     */
    private DisposableHolder skinHelper;

    /**
     * Overrides the base hook with no action.
     */
    @Override
    protected void onSwipeBack() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_donate;
    }

    /**
     * Relies on the views found in initView, and creates both adapters, which the click listener
     * in initEvent and the load callbacks dereference.
     */
    @Override
    public void initData() {
        DrawableUtils.setEditTextBackground(this, phoneInput, R.drawable.edittext_corner_shape1, R.drawable.edittext_corner_shape2, DrawableUtils.getThemeIconColor());
        DrawableUtils.setEditTextBackground(this, nickNameInput, R.drawable.edittext_corner_shape1, R.drawable.edittext_corner_shape2, DrawableUtils.getThemeIconColor());
        DrawableUtils.setEditTextBackground(this, remarkInput, R.drawable.edittext_corner_shape1, R.drawable.edittext_corner_shape2, DrawableUtils.getThemeIconColor());

        //恢复上一次填写的昵称
        String nickName = PreferenceUtils.getString2("sp_key_of_nick_name");
        // getString2 can hand back null when no nickname was ever saved, in which case the field
        // keeps its layout text.
        if (nickName != null) {
            nickNameInput.setText(nickName);
        }

        priceAdapter = new DonatePriceRvAdapter();
        priceRecyclerView.setAdapter(priceAdapter);

        vipInfoAdapter = new DonateVipInfoRvAdapter();
        vipInfoRecyclerView.setAdapter(vipInfoAdapter);
    }

    /**
     * Wires every click target plus a debounced text watcher; priceAdapter must already exist here
     * because a listener is set on it directly.
     */
    @Override
    public void initEvent() {
        promoRuleIcon.setOnClickListener(v -> showPromoRuleDialog());
        promoQueryText.setOnClickListener(v -> {
            checkMyPromoCode();
        });
        recordLayout.setOnClickListener(v -> startActivity(new Intent(DonateActivity.this, DonateRecordActivity.class)));
        // Single-choice selection: every item is cleared and only the tapped one is marked, so
        // tapping position 2 of 4 leaves index 2 as the only chosen entry, which getChoosedId
        // later reads for the order.
        priceAdapter.setOnItemClickListener((adapter, view, position) -> {
            List<DicListEntity.DataEntity> data = priceAdapter.getData();
            for (DicListEntity.DataEntity dataEntity : data) {
                dataEntity.setChoose(false);
            }
            data.get(position).setChoose(true);
            // The whole range is refreshed because the previously chosen item can be at any
            // position.
            priceAdapter.notifyItemRangeChanged(0, priceAdapter.getItemCount());
        });
        confirmButton.setOnClickListener(v -> confirmDonate());
        protocolText.setOnClickListener(v -> {
            BrowserUtils.openUrl(DonateActivity.this, "https://app.example/vip-protocol");
        });
        // These two buttons live inside accountLayout and are only looked up here, not kept as
        // fields.
        TextView unbindQqButton = findViewById(R.id.btn_unbind_account);
        ViewUtils.setClickable(unbindQqButton, true);
        unbindQqButton.setOnClickListener(v -> showUnbindDialog());
        TextView generatePromoCodeButton = findViewById(R.id.btn_generate_promo);
        ViewUtils.setClickable(generatePromoCodeButton, true);
        generatePromoCodeButton.setOnClickListener(v -> showGeneratePromoDialog());
        // Each edit of phoneInput is debounced by 500 ms, so typing three characters quickly
        // yields one validation of the full text; the stream is disposed on ON_DESTROY, and an
        // error only prints the stack trace, after which the Rx stream has ended.
        TextChangeSource.textChangeEvents(phoneInput)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).toFlowable(BackpressureStrategy.BUFFER)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<TextChangeEvent>() {
                    @Override
                    public void accept(TextChangeEvent textChangeEvent) throws Throwable {
                        CharSequence text = textChangeEvent.getText();
                        String str = text.toString();
                        validatePromoCode(str);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * EventBus delivers this on the main thread, so loginWithWx can update views directly; it is
     * the entry point for WeChat login data carrying open id, nickname and avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLoginEvent(WxLoginEvent event) {
        loginWithWx(event.openId, event.nickname, event.avatar);
    }


    /**
     * Finds views, sets the login display from stored preferences, wires back, pay and login taps,
     * builds the theme helper, starts both list loads and applies the current day or night theme.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        vipStatusText = findViewById(R.id.tv_vip_status);
        recordLayout = findViewById(R.id.ll_record);
        phoneInput = findViewById(R.id.et_phone);
        nickNameInput = findViewById(R.id.et_nick_name);
        remarkInput = findViewById(R.id.et_remark);
        promoRuleIcon = findViewById(R.id.iv_promo_rule);
        promoStatusText = findViewById(R.id.tv_promo_status);
        priceRecyclerView = findViewById(R.id.rv_donate_price);
        vipInfoRecyclerView = findViewById(R.id.rv_vip_info);
        promoQueryText = findViewById(R.id.tv_promo_query);
        accountLayout = findViewById(R.id.ll_account);
        vipLayout = findViewById(R.id.ll_vip);
        // An alpha of 80 out of 255 gives the record row roughly 31% of the theme icon color.
        recordLayout.setBackgroundColor(ColorUtils.setAlphaComponent(DrawableUtils.getThemeIconColor(), 80));

        confirmButton = findViewById(R.id.btn_confirm);
        protocolText = findViewById(R.id.tv_protocol);

        removeRecyclerViewItemAnimator(priceRecyclerView);


        ImageView backView = findViewById(R.id.iv_back);
        TextView alipayButton = findViewById(R.id.btn_pay_alipay);
        TextView wechatButton = findViewById(R.id.btn_pay_wx);
        loginStatusText = findViewById(R.id.tv_login_status);

        // The login style key picks the label: 0, which is also the default when the key is
        // missing, shows QQ, and any other value such as 1 shows WX.
        if (QqAuthUtils.isQqBound()) {
            loginStatusText.setText(getString(R.string.logined) + "(" + (PreferenceUtils.getIntOrDefault("sp_key_of_is_login_style", 0) == 0 ? "QQ" : "WX") + ")");
            accountLayout.setVisibility(View.VISIBLE);
            String uri = PreferenceUtils.getString2("sp_key_of_qq_avatar_uri");
            // The avatar is only loaded when a uri was stored; otherwise the image keeps its
            // layout visibility.
            if (!MagpieStrings.isEmpty(uri)) {
                ImageView imageView = findViewById(R.id.iv_qq_avatar);
                imageView.setVisibility(View.VISIBLE);
                Glide.with(DonateActivity.this)
                        .load(uri)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imageView);
            }
        } else {
            // Without a bound account the account section is removed and the avatar hidden but
            // still takes up space.
            loginStatusText.setText(getString(R.string.click_to_login));
            accountLayout.setVisibility(View.GONE);
            findViewById(R.id.iv_qq_avatar).setVisibility(View.INVISIBLE);
        }

        // The same tap toggles between logging in and logging out, depending on the bound state
        // when tapped.
        loginStatusText.setOnClickListener(v -> showLoginChoiceDialog());

        // Leaves with the same no-animation transition that onBackPressed uses.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_activity_none, R.anim.anim_activity_none);
            }
        });

        // Both pay buttons require a bound login; without one the user gets a toast, the login
        // chooser opens, and no order is created.
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!QqAuthUtils.isQqBound()) {
                    ToastHelper.showShortToast(getString(R.string.client_need_login));
                    showLoginChoiceDialog();
                    return;
                }
                payWithWechat();
            }
        });
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!QqAuthUtils.isQqBound()) {
                    ToastHelper.showShortToast(getString(R.string.client_need_login));
                    showLoginChoiceDialog();
                    return;
                }
                payWithAlipay();
            }
        });
        // Each entry pairs a view id with a theme attribute; setTheme in switchDayNightMode
        // resolves them against the day or night style.
        skinHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.attr_theme_text_color)
                .backgroundColor(R.id.top_layout, R.attr.attr_theme_status_bar_color)

                .backgroundColor(R.id.vip_price1, R.attr.attr_theme_status_bar_color)
                .backgroundColor(R.id.vip_price2, R.attr.attr_theme_status_bar_color)
                .backgroundColor(R.id.vip_price3, R.attr.attr_theme_status_bar_color)
                .backgroundColor(R.id.vip_price4, R.attr.attr_theme_status_bar_color)
                .backgroundColor(R.id.vip_price5, R.attr.attr_theme_status_bar_color)
                .backgroundColor(R.id.vip_price6, R.attr.attr_theme_status_bar_color)

                .textColor(2131298306, 2130970789)
                .textColor(2131298305, 2130970789)
                .textColor(2131298303, 2130970789)

                .backgroundColor(2131298009, R.attr.attr_theme_icon_color_bg)

                .textColor(R.id.et_phone, 2130970789)
                .textColor(R.id.et_nick_name, 2130970789)
                .textColor(R.id.et_remark, 2130970789)

                .create();


        // Both requests run asynchronously; the adapters are filled only when the responses
        // arrive.
        loadDonatePrices();
        loadVipInfoList();
        // switchDayNightMode is declared to throw, so the exception is printed here and initView
        // still completes.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the base switch first, then the status bar and skin changes, then reapplies the cursor
     * color to the three inputs.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            skinHelper.setTheme(R.style.night_mode);
        } else {
            skinHelper.setTheme(R.style.day_mode);
        }
        FontThemeUtils.applyTextCursorColor(phoneInput, nickNameInput, remarkInput);
    }

    /**
     * A response code of 1 is treated as success here and in every other server call of this
     * screen; any other code or an error leaves the list unchanged.
     */
    private void loadVipInfoList() {
        AliyunCloudApi.getUserApi()
                .getDicList("dic_type_vip_info", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(entity -> {
                    if (entity != null && entity.getCode() == 1) {
                        List<DicListEntity.DataEntity> data = entity.getData();
                        vipInfoAdapter.setList(data);
                    }
                }, error -> {
                });

    }

    /**
     * Loads the packages and marks the first one as chosen, so a package is already selected for
     * payment unless the list is empty.
     */
    private void loadDonatePrices() {
        AliyunCloudApi.getUserApi()
                .getDicList("noteDonatePrice2", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(entity -> {
                    if (entity != null && entity.getCode() == 1) {
                        List<DicListEntity.DataEntity> data = entity.getData();
                        if (!CollectionUtils.isEmpty(data)) {
                            data.get(0).setChoose(true);
                        }
                        priceAdapter.setNewInstance(data);
                    }
                }, error -> {
                });

    }

    /**
     * Checks the API level the WeChat app reports against a fixed minimum, needs a chosen package,
     * creates the order on the server, and hands the signed fields to the WeChat SDK.
     */
    public void payWithWechat() {
        int wechatPayVersion = MyApplication.getINSTANCE().getWeChatApi().getWXAppSupportAPI();
        if (wechatPayVersion >= 0x22000001) {
            String choosedId = priceAdapter.getChoosedId();
            if (choosedId == null) {
                ToastHelper.showShortToast("请选择套餐");
                return;
            }

            // The button is disabled while the order request runs and re-enabled in both the
            // success and the error path, which prevents duplicate orders from repeated taps.
            TextView wechatButton = findViewById(R.id.btn_pay_wx);
            wechatButton.setEnabled(false);

            showDialog();
            // The device IP address is sent as the last order argument.
            String localIpAddress = NetworkUtil.getIpAddress(true);
            String phone = phoneInput.getText().toString().trim();
            String nickName = nickNameInput.getText().toString().trim();
            String remark = remarkInput.getText().toString().trim();
            AliyunCloudApi.getOrderApi()
                    .createWechatOrder(DeviceUtils.getOpenId(), DeviceUtils.getAccessKey(), choosedId, phone, nickName, remark, localIpAddress)
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(payResult -> {
                        // The loading dialog is closed before the result code is inspected, so it
                        // also closes on a server-side refusal.
                        closeDialog();
                        if (payResult.getCode() == 1) {
                            // The nickname is saved only when the server accepted the order.
                            PreferenceUtils.putString2("sp_key_of_nick_name", nickName);
                            PayReq request = new PayReq();
                            // Every PayReq field is copied from the server's order data; none of
                            // them is computed on the device.
                            request.appId = payResult.getData().getAppid();
                            request.partnerId = payResult.getData().getPartnerid();
                            request.prepayId = payResult.getData().getPrepayid();
                            request.nonceStr = payResult.getData().getNoncestr();
                            request.timeStamp = payResult.getData().getTimestamp();
                            request.packageValue = payResult.getData().getPackageValue();
                            request.sign = payResult.getData().getSign();
                            request.extData = payResult.getData().getExtData();
                            //只能等待回调再设置置为VIP，因为上面微信支付后，不能马上确定是否支付成功
                            MyApplication.getINSTANCE().getWeChatApi().sendReq(request);
                        } else {
                            ToastHelper.showShortToast(payResult.getMsg());
                        }
                        wechatButton.setEnabled(true);
                    }, throwable -> {
                        ToastHelper.showShortToast(getString(R.string.tips_system_error));
                        closeDialog();
                        wechatButton.setEnabled(true);
                    });
        } else {
            // A client that reports a value below the minimum only gets this message and no order
            // is created.
            ToastHelper.showShortToast("您的微信版本太低，不支持支付功能");
        }
    }

    /**
     * Needs a chosen package, creates an Alipay order, and runs PayTask on a new thread because
     * payV2 blocks until the user leaves the payment flow.
     */
    public void payWithAlipay() {
        String choosedId = priceAdapter.getChoosedId();
        if (choosedId == null) {
            ToastHelper.showShortToast("请选择套餐");
            return;
        }
        String nickName = nickNameInput.getText().toString().trim();
        String remark = remarkInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        // Unlike the WeChat path no loading dialog is shown and no button is disabled here.
        AliyunCloudApi.getOrderApi()
                .createAlipayOrder(DeviceUtils.getOpenId(), DeviceUtils.getAccessKey(), choosedId, phone, nickName, remark)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(result -> {
                    if (result.getCode() == 1) {
                        final String orderInfo = result.getData().getOrderInfo();
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // PayTask takes the activity as its context; the second argument
                                // true asks the SDK to show its own loading UI.
                                PayTask alipay = new PayTask(DonateActivity.this);
                                Map<String, String> payResult = alipay.payV2(orderInfo, true);
                                Log.i("msp", payResult.toString());

                                // what = 1 matches the only handled case in payHandler, which
                                // reads the result map from obj.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = payResult;
                                payHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        ToastHelper.showShortToast(result.getMsg());
                    }
                }, throwable -> {
                    ToastHelper.showShortToast(getString(R.string.tips_system_error));
                });

    }

    /**
     * Starts a WeChat authorization asking for the user info scope; state is a fixed tag carried
     * with the request, and nothing in this method handles the reply.
     */
    private void sendWxLoginRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test_zznote";
        MyApplication.getINSTANCE().getWeChatApi().sendReq(req);
    }

    /**
     * When no account is bound a bottom sheet offers QQ at position 0 and WeChat at any other
     * position; when one is bound, the same entry asks for confirmation to log out.
     */
    private void showLoginChoiceDialog() {
        if (!QqAuthUtils.isQqBound()) {
            List<DialogUtils.BottomSheetItem> bottomSheetItems = new ArrayList<>();
            bottomSheetItems.add(new DialogUtils.BottomSheetItem(getString(R.string.login_with_qq), "0"));
            bottomSheetItems.add(new DialogUtils.BottomSheetItem(getString(R.string.login_with_wx), "1"));
            DialogUtils.showBottomSheet(this, isNightMode(), true, bottomSheetItems, null, (item, position) -> {
                if (position == 0) {
                    QqAuthUtils.login(DonateActivity.this,
                            new QqAuthUtils.LoginCallback() {
                                @Override
                                public void onLoginSuccess(String openId) {
                                    // The QQ open id goes to loginWithQq, which exchanges it with
                                    // the server for an access key.
                                    loginWithQq(openId);
                                }
                            },
                            new QqAuthUtils.AvatarCallback() {
                                @Override
                                public void onAvatarFailed() {
                                    findViewById(R.id.iv_qq_avatar).setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAvatarUrl(String uri) {
                                    // The avatar callback can arrive after the activity is gone,
                                    // so it returns early to avoid touching destroyed views or
                                    // Glide.
                                    if (PackageUtils.isContextDestroyed(DonateActivity.this)) return;
                                    PreferenceUtils.putString2("sp_key_of_qq_avatar_uri", uri);
                                    ImageView imageView = findViewById(R.id.iv_qq_avatar);
                                    imageView.setVisibility(View.VISIBLE);
                                    Glide.with(DonateActivity.this)
                                            .load(uri)
                                            .apply(RequestOptions.circleCropTransform())
                                            .into(imageView);
                                }
                            });
                } else {
                    sendWxLoginRequest();
                }
            }, null);
        } else {
            DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.logout_title),
                    getString(R.string.logout_msg),
                    true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String text) {
                            clearQqLogin();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * Logs out of QQ, removes the stored open id and access key, resets the login views and
     * recomputes VIP visibility; the login-style and avatar-uri keys are left in place.
     */
    private void clearQqLogin() {
        QqAuthUtils.logout(this);
        PreferenceUtils.remove2("sp_key_of_qq_open_id");
        PreferenceUtils.remove2("sp_key_of_qq_access_key");
        ImageView imageView = findViewById(R.id.iv_qq_avatar);
        imageView.setVisibility(View.INVISIBLE);
        loginStatusText.setText(getString(R.string.click_to_login));
        accountLayout.setVisibility(View.GONE);
        refreshVipInfo();
    }

    /**
     * An empty open id stops with a toast before any request; on code 1 the access key, open id
     * and style 0 are stored, and the server message is shown for every response.
     */
    private void loginWithQq(String openId) {
        if (MagpieStrings.isEmpty(openId)) {
            ToastHelper.showShortToast(getString(R.string.stupid_tips));
            return;
        }
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        showDialog();
        AliyunCloudApi.getAuthApi()
                .loginWithOpenId(deviceId, openId, "QQ")
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(entity -> {
                    if (entity.getCode() == 1) {
                        PreferenceUtils.putString2("sp_key_of_qq_access_key", entity.getData().getAccessKey());
                        PreferenceUtils.putString2("sp_key_of_qq_open_id", openId);
                        PreferenceUtils.putInt2("sp_key_of_is_login_style", 0);
                        // The label reads back the style just written, so after this login it
                        // always shows QQ.
                        loginStatusText.setText(getString(R.string.logined) + "(" + (PreferenceUtils.getIntOrDefault("sp_key_of_is_login_style", 0) == 0 ? "QQ" : "WX") + ")");
                        accountLayout.setVisibility(View.VISIBLE);
                    }
                    ToastHelper.showShortToast(entity.getMsg());
                    closeDialog();
                    // VIP state is refreshed for any server response, including a refused login,
                    // but not when the request itself errors.
                    refreshVipInfo();
                }, error -> {
                    ToastHelper.showShortToast(error.toString());
                    closeDialog();
                });
    }

    /**
     * The avatar is stored and shown before the server login, so it remains visible even if that
     * login fails; on code 1 the style is stored as 1, which the label shows as WX.
     */
    private void loginWithWx(String openId, String nickname, String avatar) {
        if (MagpieStrings.isEmpty(openId)) {
            ToastHelper.showShortToast(getString(R.string.stupid_tips));
            return;
        }
        PreferenceUtils.putString2("sp_key_of_qq_avatar_uri", avatar);
        ImageView imageView = findViewById(R.id.iv_qq_avatar);
        imageView.setVisibility(View.VISIBLE);
        Glide.with(DonateActivity.this)
                .load(avatar)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        showDialog();
        AliyunCloudApi.getAuthApi()
                .loginWithOpenId(deviceId, openId, "WX")
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(entity -> {
                    if (entity.getCode() == 1) {
                        PreferenceUtils.putString2("sp_key_of_qq_access_key", entity.getData().getAccessKey());
                        PreferenceUtils.putString2("sp_key_of_qq_open_id", openId);
                        PreferenceUtils.putInt2("sp_key_of_is_login_style", 1);
                        loginStatusText.setText(getString(R.string.logined) + "(" + (PreferenceUtils.getIntOrDefault("sp_key_of_is_login_style", 0) == 0 ? "QQ" : "WX") + ")");
                        accountLayout.setVisibility(View.VISIBLE);
                    }
                    ToastHelper.showShortToast(entity.getMsg());
                    closeDialog();
                    refreshVipInfo();
                }, error -> {
                    ToastHelper.showShortToast(error.toString());
                    closeDialog();
                });
    }

    /**
     * QqAuthUtils receives the result before the base class so the QQ login flow can complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        QqAuthUtils.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Deletes the last payment image only when the all-files storage permission is held; any
     * exception is swallowed so super.onDestroy is always reached.
     */
    @Override
    protected void onDestroy() {
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getManageExternalStoragePermission())) {
            try {
                ShareImageUtils.deleteLastPayImage(this);
            } catch (Exception ex) {
            }
        }
        super.onDestroy();
    }

    /**
     * Finishes directly without the base back handling and with no transition animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_activity_none, R.anim.anim_activity_none);
    }

    /**
     * Refreshing on each resume reloads VIP state when the user returns from a payment app or
     * another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshVipInfo();
    }

    /**
     * Uses only isVip, isVipForever and leftDays from checkVip: permanent VIPs get the promo query
     * and the forever text, timed VIPs get the days left, for example 30 formatted into
     * valid_tips, and both show records and run the transfer check.
     */
    final void refreshVipInfo() {
        checkVip(new VipCheckCallback() {
            @Override
            public void onVipChecked(boolean isVip, boolean isVipForever, int leftDays, boolean isVipExpired, boolean needRenew, boolean notOpenVip, boolean isVipUserPromo, int vipPromoState, List items, long vipStartAt, String userDatas, long sysCurrentTime) {
                if (isVip || isVipForever) {
                    if (isVipForever) {
                        promoQueryText.setVisibility(View.VISIBLE);
                        vipStatusText.setText(getString(R.string.forever_valid_tips));
                    } else {
                        promoQueryText.setVisibility(View.GONE);
                        vipStatusText.setText(String.format(getString(R.string.valid_tips), leftDays));
                    }
                    recordLayout.setVisibility(View.VISIBLE);

                    checkVipTransfer();
                } else {
                    // Non-VIPs lose the promo query, the record row and the VIP section.
                    promoQueryText.setVisibility(View.GONE);
                    recordLayout.setVisibility(View.GONE);
                    vipLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reports account, nickname, device model, brand, SDK level and app version under a fixed key;
     * code 1 shows vipLayout and any other code hides it.
     */
    private void checkVipTransfer() {
        AliyunCloudApi.getUserApi()
                .reportVipTransfer("noteVpTransfer",
                        PreferenceUtils.getString2("sp_key_of_device_id"),
                        DeviceUtils.getAccessKey(),
                        DeviceUtils.getOpenId(),
                        PreferenceUtils.getString2("sp_key_of_nick_name"),
                        android.os.Build.MODEL,
                        android.os.Build.BRAND,
                        Build.VERSION.SDK_INT,
                        DeviceUtils.getVersionName()
                )
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    // A null result leaves vipLayout as it was, and an error is only printed.
                    if (result != null) {
                        int code = result.getCode();
                        vipLayout.setVisibility(code == 1 ? View.VISIBLE : View.GONE);
                    }
                }, error -> error.printStackTrace());
    }

    /**
     * Created with the constructing thread's looper, which for an activity field is the main
     * thread, so handleMessage can update views and show toasts.
     */
    private final Handler payHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ToastHelper.showShortToast(getString(R.string.tips_pay_success_and_reload));
                        // Only a success status saves the nickname the user entered.
                        PreferenceUtils.putString2("sp_key_of_nick_name", nickNameInput.getText().toString().trim());
                        // 重新装载一下更新VIP日期
                        AsyncUtils.delay(500, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                refreshVipInfo();
                            }
                        });
                    } else {
                        // Any other status shows the SDK's memo text, for example when the user
                        // cancels.
                        ToastHelper.showShortToast(payResult.getMemo());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Requires a bound login, then asks for confirmation before generatePromoCode requests a code
     * from the server.
     */
    private void showGeneratePromoDialog() {
        if (!QqAuthUtils.isQqBound()) {
            ToastHelper.showShortToast(getString(R.string.client_need_login));
            showLoginChoiceDialog();
            return;
        }
        DialogUtils.showHtmlMessageDialog(this, isNightMode(), getString(R.string.promo_hint_title),
                getString(R.string.promo_hint_msg),
                null,
                getString(R.string.promo_hint_confirm),
                true,
                true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        generatePromoCode();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * An empty string hides the badge without a request; otherwise code 1 marks the code valid and
     * any other code marks it invalid.
     */
    private void validatePromoCode(String code) {
        if (code.length() == 0) {
            hidePromoStatus();
            return;
        }
        AliyunCloudApi.getUserApi()
                .validatePromoCode(DeviceUtils.getOpenId(), DeviceUtils.getAccessKey(), code)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<PromoValidResult>() {
                    @Override
                    public void accept(PromoValidResult result) {
                        boolean isValid = result.getCode() == 1;
                        updatePromoStatus(isValid);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // A failed request hides the badge instead of reporting the code as
                        // invalid.
                        hidePromoStatus();
                    }
                });
    }

    private void hidePromoStatus() {
        promoStatusText.setVisibility(View.GONE);
    }

    /**
     * Sets text color, background and text from the single flag, then makes the badge visible, so
     * a later result always overwrites an earlier one.
     */
    private void updatePromoStatus(boolean isValid) {
        promoStatusText.setTextColor(ResourceUtils.getColor(isValid ? R.color.colorLichG : R.color.colorPrimaryRed));
        promoStatusText.setBackgroundResource(isValid ? 2131099801 : 2131099827);
        promoStatusText.setText(isValid ? getString(R.string.promo_valid) : getString(R.string.promo_invalid));
        promoStatusText.setVisibility(View.VISIBLE);
    }

    /**
     * On code 1 with data, shows the new code in a dialog whose confirm copies it to the
     * clipboard; code 1 with null data only closes the loading dialog.
     */
    private void generatePromoCode() {
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        showDialog();
        AliyunCloudApi.getUserApi()
                .requestPromoCode(deviceId, DeviceUtils.getOpenId(), DeviceUtils.getAccessKey())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<PromoCodeEntity>() {
                    @Override
                    public void accept(PromoCodeEntity entity) {
                        closeDialog();
                        if (entity.getCode() == 1) {
                            PromoCodeEntity.DataEntity data = entity.getData();
                            if (data != null) {
                                String promoCode = data.getCode();
                                showHintDialog(getString(R.string.promo_result_title), promoCode, getString(R.string.copy_text), true, true, new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        ClipboardUtils.copyToClipboard(getString(R.string.promo_result_title), promoCode);
                                        ToastHelper.showShortToast(getString(R.string.copy_success));
                                    }
                                });
                            }
                        } else {
                            ToastHelper.showShortToast(entity.getMsg());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        closeDialog();
                        ToastHelper.showShortToast(throwable.toString());
                    }
                });
    }

    /**
     * Asks for confirmation before unbindQq sends the request; cancel does nothing.
     */
    private void showUnbindDialog() {
        DialogUtils.showHtmlMessageDialog(this, isNightMode(), getString(R.string.unbind_qq_title),
                getString(R.string.unbind_qq_msg),
                null,
                getString(R.string.promo_unbind_confirm),
                true, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        unbindQq();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * Shows the server message for any non-null result, and only code 1 also clears the local
     * login through clearQqLogin.
     */
    private void unbindQq() {
        showDialog();
        AliyunCloudApi.getUserApi()
                .unbindQq(DeviceUtils.getOpenId(), DeviceUtils.getAccessKey())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<BaseResult>() {
                    @Override
                    public void accept(BaseResult result) {
                        closeDialog();
                        if (result != null) {
                            ToastHelper.showShortToast(result.getMsg());
                            if (result.getCode() == 1) {
                                // 解绑成功
                                clearQqLogin();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        ToastHelper.showShortToast(getString(R.string.tips_system_error));
                        closeDialog();
                    }
                });
    }

    /**
     * Fetches the user's own promo code and its remaining uses; only a count above zero opens the
     * copy dialog, for example 6 is formatted into promo_code_left_times, while 0 shows the
     * exhausted toast.
     */
    private void checkMyPromoCode() {
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        showDialog();
        AliyunCloudApi.getUserApi()
                .queryPromoCode(deviceId, DeviceUtils.getOpenId(), DeviceUtils.getAccessKey())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<PromoCodeEntity>() {
                    @Override
                    public void accept(PromoCodeEntity entity) {
                        closeDialog();
                        if (entity.getCode() == 1) {
                            PromoCodeEntity.DataEntity data = entity.getData();
                            if (data != null) {
                                String promoCode = data.getPromoCode();
                                int leftTimes = data.getLeftTimes();
                                if (leftTimes > 0) {
                                    showHintDialog(getString(R.string.my_promo_code) + promoCode, String.format(Locale.getDefault(), getString(R.string.promo_code_left_times), leftTimes), getString(R.string.copy_text), true, true, new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            ClipboardUtils.copyToClipboard(getString(2131887711), promoCode);
                                            ToastHelper.showShortToast(getString(2131887713));
                                        }
                                    });
                                } else {
                                    ToastHelper.showShortToast(getString(R.string.promo_times_exhausted));
                                }
                            }
                        } else {
                            ToastHelper.showShortToast(entity.getMsg());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        closeDialog();
                        ToastHelper.showShortToast(throwable.toString());
                    }
                });
    }

    /**
     * Shows fixed rule text; the confirm action does nothing beyond closing the dialog.
     */
    private void showPromoRuleDialog() {
        showHintDialog("优惠码说明",
                "1. 永久VIP可以获取1个优惠码，每个优惠码可以使用6次;\n\n"
                        + "2. 使用优惠码支付可享受永久VIP 6.6折优惠～\n\n"
                        + "3. 如果您需要购买永久VIP，且好友已经是永久VIP，就可以使用好友的的优惠码哦～",
                "我知道了", true, true, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {

                    }
                });
    }

    /**
     * Requires a bound login, then opens an input dialog whose text is handled by
     * PromoCodeDialogListener.
     */
    private void confirmDonate() {
        if (!QqAuthUtils.isQqBound()) {
            ToastHelper.showShortToast(getString(R.string.client_need_login));
            showLoginChoiceDialog();
            return;
        }
        DialogUtils.showInputDialog(this, isNightMode(), getString(R.string.input_promo_code_title),
                null,
                getString(R.string.input_promo_code_msg), true, new PromoCodeDialogListener(DonateActivity.this), null);
    }

    /**
     * Static, so it reaches the activity only through the reference passed to its constructor,
     * which it also uses for strings, dialogs and the AutoDispose scope.
     */
    private static class PromoCodeDialogListener implements DialogUtils.TextInputListener {

        final DonateActivity donateActivity;

        PromoCodeDialogListener(DonateActivity donateActivity) {
            this.donateActivity = donateActivity;
        }

        @Override
        public void onConfirm(String text) {
            // An empty entry shows a hint toast and sends no request.
            if (TextUtils.isEmpty(text)) {
                ToastHelper.showShortToast(donateActivity.getString(R.string.input_donate_code_hint));
                return;
            }
            donateActivity.showLoadingDialog(donateActivity.getString(R.string.tips_loading_msg5));
            // On code 1 the VIP state is refreshed; the loading dialog is hidden and a toast shown
            // on both the result and the error path.
            AliyunCloudApi.getOrderApi()
                    .transferVip(DeviceUtils.getOpenId(), DeviceUtils.getAccessKey(), DeviceUtils.getOpenId(), text)
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(donateActivity, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(baseResult -> {
                        if (baseResult.getCode() == 1) {
                            donateActivity.refreshVipInfo();
                        }
                        donateActivity.hideLoadingDialog();
                        ToastHelper.showShortToast(baseResult.getMsg());
                    }, throwable -> {
                        donateActivity.hideLoadingDialog();
                        ToastHelper.showShortToast(donateActivity.getString(R.string.tips_system_error));
                    });
        }

        /**
         * Cancelling the input dialog does nothing.
         */
        @Override
        public void onCancel() {

        }
    }
}
