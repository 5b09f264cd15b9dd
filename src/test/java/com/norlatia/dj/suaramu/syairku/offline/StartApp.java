/*
 * Launches one launcher activity of the app under Robolectric with native graphics and runs the
 * services started by the time setup finishes. It then prints the title and the laid-out rows of
 * the track list and saves a PNG of the window. The activity is chosen by the "screen" system
 * property.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host here: launches the launcher activity named by -Dscreen (default the
 * first), runs what it starts, prints what the screen shows and writes target/screen.png.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dscreen, the activity whose class name ends in ".AudioplayerActivity" is
        // chosen.
        String screen = System.getProperty("screen", "AudioplayerActivity");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo chosen = null;
        // Matches on the class-name suffix; the loop does not stop at a match, so when several
        // match, the last one returned wins.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                chosen = info;
            }
        }
        assertNotNull("no launcher activity " + screen, chosen);
        // Names the chosen class explicitly, so the intent handed to the activity resolves to
        // exactly that activity.
        launcher.setClassName(app, chosen.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(chosen.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // Services started during setup are run, then the main looper idles for 100 ms so results
        // posted back are handled before the screen is read.
        new Host(app).runStartedServices();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        System.out.println("Screen: " + chosen.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.track_list);
        // A RecyclerView's children are only the rows currently laid out, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + ((TextView) item.findViewById(R.id.track_title)).getText()
                    + " - " + ((TextView) item.findViewById(R.id.track_description)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // For example, -Dscreen=AudioplayerActivity writes target/screen-AudioplayerActivity.png;
        // opening the stream fails if target does not exist.
        File png = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
