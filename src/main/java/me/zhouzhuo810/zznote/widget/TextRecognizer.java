/*
 * Turns an image file into plain text. The SDK fetches an access token asynchronously; a new
 * background thread then sends the Base64 image to the recognition service and parses the JSON
 * reply. Each outcome is posted to a Handler on the main looper. recognize returns at once and may
 * be called from any thread.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the text in a picture with Baidu's general text recognition: the SDK gives the access
 * token, the picture goes to the recognition service, and the recognised lines come back joined by
 * line breaks. Results and errors are handed to the callback on the main thread.
 */
public class TextRecognizer {

    /**
     * The access token is appended to this endpoint as a query parameter on every request.
     */
    private static final String GENERAL_BASIC_URL = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";

    public static void recognize(Context context, final String filePath, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        OCR.getInstance(context).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(final AccessToken accessToken) {
                // requestText blocks on file and network I/O, so it runs on its own thread rather
                // than in the SDK callback. Any exception there, from a missing file to malformed
                // JSON, reaches onError as its localized message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String text = requestText(accessToken.getAccessToken(), filePath);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(text);
                                }
                            });
                        } catch (final Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e.getLocalizedMessage());
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(final OCRError error) {
                // When the token fails, the recognition request is never sent.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error.getLocalizedMessage());
                    }
                });
            }
        }, context);
    }

    private static String requestText(String accessToken, String filePath) throws Exception {
        // The whole file is read into memory in 8 KB chunks; try-with-resources closes the stream
        // even if a read fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        byte[] bytes = out.toByteArray();
        // NO_WRAP keeps the Base64 text on one line; FormBody URL-encodes it as the image field.
        String image = Base64.encodeToString(bytes, Base64.NO_WRAP);
        Request request = new Request.Builder()
                .url(GENERAL_BASIC_URL + "?access_token=" + accessToken)
                .post(new FormBody.Builder().add("image", image).build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx status or a missing body throws with the status code in the message, such
            // as HTTP 500.
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            // A reply with a 2xx status can still carry error_msg; that text is thrown as it is.
            if (json.has("error_msg")) {
                throw new Exception(json.optString("error_msg"));
            }
            // The words of each result are joined by line breaks, so entries a and b give a,
            // newline, b. A missing or empty words_result gives an empty string, not an error.
            JSONArray words = json.optJSONArray("words_result");
            StringBuilder sb = new StringBuilder();
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    if (i > 0) {
                        sb.append("\n");
                    }
                    sb.append(words.getJSONObject(i).optString("words"));
                }
            }
            return sb.toString();
        }
    }

    /**
     * Both methods are called on the main thread.
     */
    public interface Callback {

        void onResult(String text);

        void onError(String error);
    }
}
