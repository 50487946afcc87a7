/*
 * Backs a quick-settings tile whose tap opens a note screen from the notification shade. A tap
 * first checks whether the app may start activities from the background. If it may not, the shade
 * is collapsed through reflection and a toast explains the missing permission. If it may, a stored
 * preference chooses between the add-note dialog activity and the main activity. On API 34 and
 * above the activity is launched through a PendingIntent, and on older versions through the Intent
 * itself. Binding and unbinding are wrapped so that framework exceptions are swallowed and never
 * reach the caller.
 */
package me.zhouzhuo810.zznote.service;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.AddNoteDialogActivity;

/**
 * 描述：快速设置
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class QuickSettingService extends TileService {

    /**
     * Returns true without a query when DeviceUtils says no check is needed. Otherwise it calls
     * the hidden AppOpsManager.checkOpNoThrow(int, int, String) by reflection with op 10021, this
     * process's uid and the package name, and only MODE_ALLOWED counts as permitted. A null
     * result, a missing method or any invocation failure yields false, so the tap takes the
     * no-permission branch.
     */
    private boolean canBackgroundStart(Context context) {
        // 通过反射检查是否允许从后台启动界面
        if (!DeviceUtils.needCheckBackgroundStart()) {
            return true;
        }

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Class<?> appOpsClass = appOpsManager.getClass();
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Integer mode = (Integer) checkOpNoThrowMethod.invoke(appOpsManager, 10021, android.os.Process.myUid(), context.getPackageName());
            return mode != null && mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //#############收起下拉栏的实现方式一 START#############
    public static void collapseStatusBar(Context context) {
        // Looks up StatusBarManager.collapsePanels by reflection and invokes it on the "statusbar"
        // system service. Any failure is printed and swallowed, so the caller goes on to show its
        // toast even when the shade stays open.
        Object statusBarService = context.getSystemService("statusbar");
        Class<?> statusbarManager = null;
        try {
            statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager
                    .getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //#############收起下拉栏的实现方式一 END#############

    /**
     * 是否Android12及以上
     *
     * @return 是否 Android12及以上
     */
    public static boolean isAndroid12() {
        // Decides whether PendingIntents built here must declare FLAG_IMMUTABLE, because Android
        // 12 requires every PendingIntent to state its mutability.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    @Override
    public void onClick() {
        super.onClick();
        // Without background-start permission the tile collapses the shade itself and shows a
        // toast instead of launching anything.
        if (!canBackgroundStart(this)) {
            // if true, no authority，if false，have authority
            //#############收起下拉栏的实现方式一 START#############
            collapseStatusBar(this);
            //#############收起下拉栏的实现方式一 END#############
            ToastHelper.showShortToast(getString(R.string.no_permi_quick_add_note));
        } else {
            // The preference defaults to false, so the main activity opens unless the dialog
            // option was switched on.
            boolean isDialog = PreferenceUtils.getBoolean("sp_key_of_is_enable_tile_add_dialog", false);
            if (isDialog) {
                Intent intent = new Intent(this, AddNoteDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Both branches tag the launch with fromQuickSetting=true so the opened activity
                // can tell that the tile started it.
                intent.putExtra("fromQuickSetting", true);
                int flag = 0;
                if (isAndroid12()) {
                    flag = PendingIntent.FLAG_IMMUTABLE;
                }
                // Request code 18 keeps this PendingIntent separate from the main-activity one,
                // which uses 19.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 18, intent, flag);
                // From API 34 the PendingIntent overload of startActivityAndCollapse is used, and
                // older versions get the Intent overload, which is deprecated from that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    //#############收起下拉栏的实现方式二 START#############
                    startActivityAndCollapse(pendingIntent);
                    //#############收起下拉栏的实现方式二 END#############
                } else {
                    startActivityAndCollapse(intent);
                }
            } else {
                Intent intent = new Intent(this, MainViewPagerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromQuickSetting", true);
                int flag = 0;
                if (isAndroid12()) {
                    flag = PendingIntent.FLAG_IMMUTABLE;
                }
                // Request code 19 keeps this PendingIntent separate from the dialog one, which
                // uses 18.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 19, intent, flag);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    //#############收起下拉栏的实现方式二 START#############
                    startActivityAndCollapse(pendingIntent);
                    //#############收起下拉栏的实现方式二 END#############
                } else {
                    startActivityAndCollapse(intent);
                }
            }
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // getQsTile() can be null here, so the state is set only when a tile object exists.
        if (getQsTile() != null) {
            getQsTile().setState(Tile.STATE_ACTIVE);
        }
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any exception thrown by TileService.onBind is swallowed, and a null binder is returned
        // in its place.
        try {
            return super.onBind(intent);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Exceptions from unbinding, for example a connection that is no longer registered, are
        // ignored so they don't crash the service.
        try {
            super.unbindService(conn);
        } catch (Exception e) {
            //ignore
        }
    }
}
