/*
 * Feeds the scan screen two pictures through its album-result path. The first has no QR code and
 * must leave the screen open. The second holds a QR code made with ZXing, and its text must come
 * back as the scan result. Native graphics mode is used so bitmaps hold and compress real pixels
 * that a decoder can read.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.Screens;
import org.robolectric.annotation.GraphicsMode;

/** Scanning a QR code from a picture of the album instead of the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    @After
    public void tearDown() {
        // Closes the screens opened through Screens.open so they do not carry into later tests.
        Screens.closeAll();
    }

    @Test
    public void qrCodeInAnAlbumPictureIsReturnedAsTheScanResult() throws Exception {
        String content = "http://127.0.0.1:8080/transferMac/note/n.json";
        // The 300 by 300 matrix is copied one pixel at a time into a bitmap, black for set bits
        // and white for the rest, and then saved as a PNG in the activity's cache.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        CaptureActivity activity = Screens.open(CaptureActivity.class);
        File picture = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File blank = new File(activity.getCacheDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(blank)) {
            // A fresh bitmap with nothing drawn on it, so no code can be found in it.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The album result is delivered by calling onActivityResult directly. Both calls use the
        // same request code, so only the picture differs.
        activity.onActivityResult(153, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
        assertFalse(activity.isFinishing());

        activity.onActivityResult(153, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // A readable code finishes the screen with RESULT_OK and the decoded text under
        // SCAN_RESULT.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(content, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
