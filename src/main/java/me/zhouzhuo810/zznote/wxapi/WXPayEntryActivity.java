/*
 * Activity that receives WeChat payment SDK callbacks and shows their outcome. Both onCreate and
 * onNewIntent hand the incoming intent to the SDK, which calls back onResp on this handler; onResp
 * fills the result and failure-reason text views. The finish button is themed with the current
 * theme color and, when tapped, closes the activity. The view fields are filled in initView, and
 * the other init methods and onResp rely on them being set.
 */
package me.zhouzhuo810.zznote.wxapi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import me.zhouzhuo810.zznote.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";
	private TextView mTvPayResult;
	private TextView mTvPayFailReason;
	private TextView mTvFinish;

	@Override
	protected void onSwipeBack() {

	}

	@Override
	public void initData() {
		// The finish background switches drawables by enabled state, tinted with the theme color;
		// on a white theme the text is forced black so it stays readable.
		if (mTvFinish != null) {
			int color = DrawableUtils.getThemeColor();
			mTvFinish.setBackground(DrawableUtils.createEnabledStateDrawable(getContext(), 2131231597, 2131231595, color));
			if (color == Color.WHITE) {
				mTvFinish.setTextColor(ResourceUtils.getColor(R.color.colorBlack));
			}
		}
	}

	@Override
	public void initEvent() {
		mTvFinish.setOnClickListener(v -> {
			// The result is RESULT_OK whether payment succeeded or failed; the outcome itself is
			// not put in the result.
			setResult(RESULT_OK);
			closeAct();
		});
	}

	@Override
	public void initView(@Nullable Bundle savedInstanceState) {
		mTvPayResult = findViewById(2131298255);
		mTvPayFailReason = findViewById(2131298254);
		mTvFinish = findViewById(2131298199);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transBar(this);
		//微信支付回调
		MyApplication.getINSTANCE().getWeChatApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback intent when the existing
		// activity is reused.
		setIntent(intent);
		//微信支付回调
		MyApplication.getINSTANCE().getWeChatApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are handled; errCode 0 means success, and any other code shows the
		// failure text together with the SDK's errStr.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode != 0) {
				mTvPayResult.setText(2131887635);
				mTvPayFailReason.setVisibility(View.VISIBLE);
				mTvPayFailReason.setText(resp.errStr);
			} else {
				mTvPayResult.setText(2131887636);
				mTvPayFailReason.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getLayoutId() {
		return 2131493379;
	}
}
