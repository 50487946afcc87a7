/* Stand-in for the maker's library magpiex (not served): opens an app's page in an app market. */
package me.zhouzhuo810.magpiex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class MarketUtils {

    private MarketUtils() {
    }

    /**
     * Opens "market://details?id=packageName", in {@code marketPackage} when given; shows
     * {@code noMarketMsg} when no market can open it.
     */
    public static void openMarket(String packageName, String marketPackage, String noMarketMsg) {
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (marketPackage != null) {
            intent.setPackage(marketPackage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (noMarketMsg != null) {
                Toast.makeText(context, noMarketMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
