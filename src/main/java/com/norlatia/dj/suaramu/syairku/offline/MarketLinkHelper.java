package com.norlatia.dj.suaramu.syairku.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Store links. Which store the build is for, and a custom store's link, are settings in the
 * build's market.properties: market (google, amazon or custom) and custom_market_link, where %1$s
 * stands for the app's package and %2$s for the store link.
 */
final class MarketLinkHelper {
    static String market;
    static String customMarketLink;

    static {
        Properties settings = new Properties();
        try (InputStream in = MarketLinkHelper.class.getResourceAsStream("/market.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        market = settings.getProperty("market", "google");
        customMarketLink = settings.getProperty("custom_market_link", "");
    }

    private MarketLinkHelper() {
    }

    static boolean isAmazonMarket() {
        return "amazon".equals(market);
    }

    static boolean isCustomMarket() {
        return "custom".equals(market);
    }

    /** The Amazon path of an app's store link ("details?id=..."), or "" when it names no app. */
    static String getAmazonPath(String link) {
        String prefix = "details?id=";
        if (link.startsWith(prefix) && link.length() > prefix.length()) {
            return "android?p=" + link.substring(prefix.length()).split("&")[0];
        }
        return "";
    }

    static String getCustomMarketLink(Context context, String link) {
        return String.format(customMarketLink, context.getPackageName(), link);
    }

    /** Views the URI in the app that takes it, else the fallback address in a browser. */
    static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
