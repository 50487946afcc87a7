/*
 * Hosts a ZXing barcode scanner. initView disables swipe-back, themes the title and scanner, and
 * wires the back and album buttons. It then hands the scanner view to a CaptureManager, which
 * starts decoding. The lifecycle, key, permission and state callbacks are forwarded to the manager
 * or the view, so the manager must be created in initView before they run. An album photo is
 * decoded from disk, and a found code is returned as a SCAN intent carrying SCAN_RESULT.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.BarcodeImageDecoder;
import me.zhouzhuo810.zznote.R;

import me.zhouzhuo810.magpiex.utils.UriHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import swipeback.SwipeBackSupport;

/**
 * Zxing二维码扫码页
 */
public class CaptureActivity extends BaseActivity {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private DisposableHolder themeHelper;

    /**
     * Protected, so a subclass can point the screen at a different scanner view.
     */
    protected DecoratedBarcodeView findBarcodeView() {
        return (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        SwipeBackSupport.getPage(this).setEnabled(false);

        barcodeView = findBarcodeView();

        themeHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(R.id.barcode_scanner, 2130970806)
                .backgroundColor(R.id.rl_title, 2130970806)
                .create();

        // The back and album buttons live inside the scanner's layout, so they are looked up on
        // barcodeView rather than on the activity.
        barcodeView.findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        barcodeView.findViewById(me.zhouzhuo810.zznote.R.id.tv_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 153 is the one onActivityResult checks before decoding the picked
                // image.
                startActivityForResult(intent, 153);
            }
        });

        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created after theming. initializeFromIntent reads scan options from the launching intent
        // and any saved state, and decode starts scanning.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, an unresolved path or an image with no readable code is ignored, and
        // the live scanner keeps running.
        if (requestCode == 153 && resultCode == RESULT_OK && data != null) {
            //相册扫码处理
            String path = UriHelper.getPath(CaptureActivity.this, data.getData());
            if (path != null) {
                Result scanResult = BarcodeImageDecoder.decodeFile(path);
                if (scanResult != null) {
                    //处理扫码结果
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.putExtra("SCAN_RESULT", scanResult.getText());
                    setResult(RESULT_OK, intent);
                    // CaptureManager.closeAndFinish() is protected in the served library
                    finish();
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return 2131493450;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The manager is released after the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key. Only keys it does not consume reach
        // the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the manager's state lets initializeFromIntent restore it when the activity is
        // recreated.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        // Sets up the status bar, then applies the night or day style to the views registered in
        // themeHelper.
        transBar(this, true);

        if (isNightMode()) {
            themeHelper.setTheme(2131952037);
        } else {
            themeHelper.setTheme(2131951969);
        }
    }
}
