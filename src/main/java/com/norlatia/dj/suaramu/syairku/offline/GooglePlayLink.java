/*
 * Opens this app's store page in the store MarketLinkHelper reports: Amazon, a custom market, or
 * otherwise Google Play. For each store it passes openLink an app URI and a web URL built from the
 * sublink string.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1590375374_b28efe7223_sublink);

        if (MarketLinkHelper.isAmazonMarket()) {
            String amazon = MarketLinkHelper.getAmazonPath(link);

            // An empty Amazon path shows a toast instead of opening anything.
            if (amazon.length() > 0)
                MarketLinkHelper.openLink(context, "amzn://apps/" + amazon, "http://www.amazon.com/gp/mas/dl/" + amazon);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketLinkHelper.isCustomMarket()) {
            String storeLink = MarketLinkHelper.getCustomMarketLink(context, link);

            // A null or empty custom link does nothing at all.
            if ((storeLink != null) && ! storeLink.equals(""))
                MarketLinkHelper.openLink(context, storeLink, storeLink);
        } else
            MarketLinkHelper.openLink(context, "market://" + link, (link.startsWith("details?") || link.startsWith("developer?") ? "http://play.google.com/store/apps/" : (link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + link);
    }
}
