package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void listsTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app);
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.runStartedServices();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        AudioplayerActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("DJ Suaramu", activity.getTitle().toString());
        TextView first = list.getChildAt(0).findViewById(R.id.track_title);
        assertEquals("DJ Suaramu", first.getText().toString());
    }
}
