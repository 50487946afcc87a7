/*
 * Shows a short toast with the add_zz_note string for every broadcast it receives, using neither
 * the intent nor the context passed in.
 */
package me.zhouzhuo810.zznote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;

/**
 * 描述：捷径接受广播
 */
public class MyShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ToastHelper.showShortToast(ResourceUtils.getString(R.string.add_zz_note));
    }

}
