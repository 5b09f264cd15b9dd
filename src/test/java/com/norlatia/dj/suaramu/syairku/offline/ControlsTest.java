/*
 * Checks small pieces of app behaviour under Robolectric: how the store link chooses between a
 * store app and a web address for each market setting, how many grid columns a wide list gets on
 * phone and tablet screens, a list that drops its adapter once detached, and a checkbox preference
 * whose title wraps. The store tests register fake installed apps with the shadow package manager,
 * run the link and read back the started activity. The grid tests lay a list out inside a real
 * activity and let the main looper run. Tests change static MarketLinkHelper settings, and
 * tearDown resets them after each one.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    static final String APP = "com.norlatia.dj.suaramu.syairku.offline";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // MarketLinkHelper's fields are static and outlive the test instance. Without this reset,
        // a test that picks "amazon" or "custom" would change the links that later tests expect.
        MarketLinkHelper.market = "google";
        MarketLinkHelper.customMarketLink = "";
    }

    /** With apps that view the given addresses, runs the link and returns the address started, or null. */
    private String open(Context context, String... handled) {
        // With activity checking on, startActivity throws when no registered activity resolves the
        // intent. That is how an address counts as unhandled here, so only the addresses passed in
        // handled can be opened.
        shadowOf(app).checkActivities(true);
        for (String appWithUri : handled) {
            ResolveInfo store = new ResolveInfo();
            store.activityInfo = new ActivityInfo();
            store.activityInfo.packageName = "store.app";
            store.activityInfo.name = "store.app.View";
            // Every handled address points to the same fake store activity, registered for the
            // exact ACTION_VIEW intent on that address.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(appWithUri)), store);
        }
        new GooglePlayLink().runIntent(context);
        // Reads the next queued started activity. When the link started nothing this is null, and
        // the tests treat that as "nothing opened".
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void storeLinkOpensTheStoreAppOrTheWeb() {
        String web = "http://play.google.com/store/apps/details?id=" + APP;
        // With only the web address handled, the link falls back to it. Once the market address is
        // handled too, that one is returned, so the store app is preferred over the browser.
        assertEquals(web, open(app, web));
        assertEquals("market://details?id=" + APP, open(app, web, "market://details?id=" + APP));
    }

    @Test
    public void otherStoresAreSettings() {
        MarketLinkHelper.market = "amazon";
        String web = "http://www.amazon.com/gp/mas/dl/android?p=" + APP;
        assertEquals(web, open(app, web));
        assertEquals("amzn://apps/android?p=" + APP, open(app, web, "amzn://apps/android?p=" + APP));
        // With the sublink resource replaced and no app registered for it, nothing opens and the
        // unable-to-open toast is shown.
        assertNull(open(withStoreLink("developer?id=Norlatia")));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        MarketLinkHelper.market = "custom";
        // The custom market with an empty custom link opens nothing.
        assertNull(open(app));
        MarketLinkHelper.customMarketLink = "https://toko.example/app/%1$s";
        assertEquals("https://toko.example/app/" + APP, open(app, "https://toko.example/app/" + APP));
    }

    /** A context whose app has another store link in its resources. */
    private Context withStoreLink(String link) {
        // These resources share the app's assets, metrics and configuration. They answer
        // Googleplay_1590375374_b28efe7223_sublink with the given link and pass every other id to
        // the real table.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1590375374_b28efe7223_sublink ? link : super.getString(id);
            }
        };
        Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Only the application context is swapped, so the changed link is seen only where code
        // reads resources through getApplicationContext().
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }

    /** A grid twice as wide as the screen, in an activity, with two columns by default. */
    private ColumnGridLayoutManager grid(RecyclerView list) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two is the default column count. It is checked before layout, so any later change comes
        // from laying out at the set width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // The list is made twice the screen width, so a grid that sizes columns from its own width
        // has room for more than two.
        activity.setContentView(list, new ViewGroup.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), 100));
        assertEquals(2, manager.getSpanCount());
        // Lets the pending layout passes on the main looper run, so the manager can recompute its
        // span count from the measured width.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return manager;
    }

    @Test
    @Config(qualifiers = "large")
    public void onATabletColumnsFollowTheWidth() {
        // With the large qualifier, the double-width grid gets four columns; on the default phone
        // configuration the same width keeps two.
        assertEquals(4, grid(new RecyclerView(app)).getSpanCount());
    }

    @Test
    public void onAPhoneColumnsStayAtTheDefault() {
        assertEquals(2, grid(new RecyclerView(app)).getSpanCount());
    }

    @Test
    public void detachedListLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(app);
        grid(list);
        // TrackAdapter is an inner class, so it needs an AudioplayerActivity instance to be built;
        // it is given an empty track list.
        list.setAdapter(new AudioplayerActivity().new TrackAdapter(java.util.List.of()));
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent above detaches it from the window, and after that its
        // adapter must be null.
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxTitleWraps() {
        FrameLayout row = new FrameLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // The title starts as single-line, so a maxLines above one can only come from the binding.
        title.setSingleLine(true);
        row.addView(title);
        // createInstanceForTests wraps the row in a holder, so the preference finds its title by
        // android.R.id.title just as it would in a real list.
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }
}
