package markdown.tags;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import io.noties.markwon.LinkResolver;

import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link LinkResolver} that shows a dialog to copy the link, open it inside the app
 * or open it with a browser.
 */
public class UrlLinkResolver implements LinkResolver {

    private static Uri parseUri(String link) {
        Uri uri = Uri.parse(link);
        // Links without a scheme, such as "example.com/a", get https so ACTION_VIEW can resolve
        // them.
        if (TextUtils.isEmpty(uri.getScheme())) {
            uri = uri.buildUpon().scheme("https").build();
        }
        return uri;
    }
    @Override
    public void resolve(View view, final String link) {

        Uri uri = parseUri(link);

        final Context context = view.getContext();

        try {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

            // Passing the package name as the application id lets a browser reuse one tab for
            // links from this app.
            browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

            new AlertDialog.Builder(context)
                    .setItems(new String[]{"复制网址", "用便签打开网址", "用浏览器打开网址"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The indexes follow the order of the item array: copy, open inside
                            // the app through an EventBus event, open in a browser.
                            switch (which) {
                                case 0:
                                    ClipboardUtils.copyToClipboard("网址", link);
                                    ToastHelper.show("已复制");
                                    break;
                                case 1:
                                    // Opening is left to whoever subscribes to
                                    // OpenWebViewUrlEvent; if nothing is registered, nothing
                                    // happens.
                                    EventBus.getDefault().post(new OpenWebViewUrlEvent(link));
                                    break;
                                case 2:
                                    try {
                                        // A chooser is used so the user picks the browser;
                                        // ActivityNotFoundException is caught if there is none.
                                        Intent intent = Intent.createChooser(browserIntent, "选择");
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        ToastHelper.show("您好像未安装浏览器~");
                                        Log.w("URLSpan", "Actvity was not found for intent, " + browserIntent.toString());
                                    }
                                    break;
                            }
                        }
                    }).show();

        } catch (Exception e) {
            ToastHelper.show("此连接不支持打开");
            Log.w("LinkResolverDef", "Actvity was not found for the link: '" + link + "'");
        }

    }

}
