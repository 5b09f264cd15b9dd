/*
 * Launches both player activities, runs the services they start through Host, and checks the
 * playlist, the track info dialog and the toasts for bad tracks. AsyncTasks go to a paused
 * executor, so each test decides when background work runs by calling runAll and then idling the
 * main looper to deliver the results. The track helper registers media and metadata for a raw
 * resource with Robolectric's shadows, so playing and reading that track succeed. Static playback
 * and playlist state is cleared before each test, and teardown waits until Glide has no jobs left.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Both player screens, launched as Android launches them, with the services that they start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Application app;
    /**
     * Holds AsyncTask work until runAll, so a test can inspect the screen while track info is
     * still loading.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // AudioService and both playlist managers keep static state, so each test starts with
        // nothing playing and no current playlist.
        AudioService.stop();
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1610666502_b87713ee0d_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Glide outlives a test: a load left in flight would lose its answer when the main looper resets. */
    @After
    public void tearDown() throws Exception {
        // Reaches Glide's engine and its map of running jobs by reflection, then idles the main
        // looper until that map is empty.
        Map<?, ?> jobs = ReflectionHelpers.getField(ReflectionHelpers.getField(Glide.get(app), "engine"), "jobs");
        Host.await(jobs::isEmpty);
    }

    private <T extends Activity> T launch(Class<T> type) throws Exception {
        // setup takes the activity through create, start and resume. The services it started are
        // then run to completion, and 100 ms of main-looper time lets posted work finish.
        T activity = Robolectric.buildActivity(type).setup().get();
        new Host(app).runStartedServices();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** The host's part: what the bundled track plays and tells of itself. */
    private DataSource track(int rawId) {
        // The data source names the raw resource by id; the shadows answer only for a URI that
        // matches the one registered here.
        DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + rawId));
        // Registers a 250 ms duration with no preparation delay, so the player can prepare and
        // play.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        return source;
    }

    private static void tap(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The index counts laid-out child rows of the list, which launch has already laid out by
        // idling.
        list.getChildAt(index).performClick();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as an empty string, so tests can assert a missing value with "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfATappedTrackFillsDialog2() throws Exception {
        track(R.raw.dj_suaramu);
        track(R.raw.dj_rindu);
        AudioplayerActivity activity = launch(AudioplayerActivity.class);
        assertEquals("DJ Suaramu", activity.getTitle().toString());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        tap(activity, 0);
        assertTrue(AudioService.isPlaying());
        Dialog waiting = ShadowDialog.getLatestDialog();
        // While background work is held, a ProgressDialog shows as the track info loads.
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());

        // Running the paused tasks and then idling delivers their results to the main thread.
        background.runAll();
        Host.idle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        // Once the loading dialog is gone, the latest dialog is the track info.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("DJ Suaramu", text(info, R.id.info_title));
        assertEquals("Penyanyi", text(info, R.id.info_artist));
        assertEquals("Syairku", text(info, R.id.info_album));
        assertEquals("Remix santai", text(info, R.id.info_description));
        // Album art arrives later than the text fields, so the test polls while idling until the
        // activity holds it.
        Host.await(() -> activity.mAlbumArt != null);
        assertEquals(View.VISIBLE, info.findViewById(R.id.album_art).getVisibility());
        info.dismiss();
        // Tapping the row at index 2 refills the same info dialog object, so its title now reads
        // DJ Rindu.
        tap(activity, 2);
        background.runAll();
        Host.idle();
        assertEquals("DJ Rindu", text(info, R.id.info_title));

        // A later start loads the saved playlist.
        PlaylistManager.setCurrentPlaylist(null);
        // With the in-memory playlist cleared, the second launch reports FRESH and lists three
        // items.
        AudioplayerActivity again = launch(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.track_list)).getAdapter().getItemCount());
    }

    @Test
    public void captionScreenShowsTheYear() throws Exception {
        track(R.raw.syairku_malam);
        track(R.raw.dj_rindu);
        Audioplayer_1610666502_b87713ee0d activity = launch(Audioplayer_1610666502_b87713ee0d.class);
        // Audioplayer_1610666502_b87713ee0d sets its own title and shows a year field in its
        // dialog.
        assertEquals("Syairku", activity.getTitle().toString());
        tap(activity, 0);
        assertTrue(AudioService.isPlaying());
        background.runAll();
        Host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Syair Malam", text(info, R.id.info_title));
        assertEquals("Penyanyi", text(info, R.id.info_artist));
        assertEquals("2021", text(info, R.id.info_year));
        assertEquals("Syair dibaca pelan", text(info, R.id.info_description));
        // A second track, shown first by the timer, then refilled by its late track info.
        info.dismiss();
        tap(activity, 1);
        // Advancing by TRACK_INFO_TIMEOUT_MILLIS while background work is still held fires the
        // timer, which shows the title alone.
        ShadowLooper.idleMainLooper(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals("Syair Rindu", text(info, R.id.info_title));
        background.runAll();
        Host.idle();
        // When the late info lands, the same dialog gains the year.
        assertEquals("2021", text(info, R.id.info_year));
    }

    @Test
    public void noTrackInfoInTimeShowsTheTrackAlone() throws Exception {
        track(R.raw.dj_suaramu);
        track(R.raw.syairku_malam);
        // Both screens go through the same checks, which works because the array type shows
        // Audioplayer_1610666502_b87713ee0d is an AudioplayerActivity.
        for (AudioplayerActivity activity : new AudioplayerActivity[]{launch(AudioplayerActivity.class),
                launch(Audioplayer_1610666502_b87713ee0d.class)}) {
            tap(activity, 0);
            ShadowLooper.idleMainLooper(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            Dialog info = ShadowDialog.getLatestDialog();
            // Without track info, the dialog title matches the tapped row's own track_title text.
            assertEquals(((TextView) ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(0)
                    .findViewById(R.id.track_title)).getText().toString(), text(info, R.id.info_title));
            assertEquals("", text(info, R.id.info_artist));
            assertEquals("", text(info, R.id.info_year));
            // Runs the held load before the next screen is checked.
            background.runAll();
        }
    }

    @Test
    public void unreadableTrackInfoShowsAToast() throws Exception {
        // The retriever throws for both tracks, which leads to the unable-to-get-info toast.
        ShadowMediaMetadataRetriever.addException(track(R.raw.dj_suaramu), new IllegalArgumentException("unreadable"));
        ShadowMediaMetadataRetriever.addException(track(R.raw.syairku_malam), new IllegalArgumentException("unreadable"));
        for (AudioplayerActivity activity : new AudioplayerActivity[]{launch(AudioplayerActivity.class),
                launch(Audioplayer_1610666502_b87713ee0d.class)}) {
            ShadowToast.reset();
            tap(activity, 0);
            background.runAll();
            Host.idle();
            // After the failure, no dialog is left registered under id 3.
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aBadLocatorIsReported() throws Exception {
        for (AudioplayerActivity activity : new AudioplayerActivity[]{launch(AudioplayerActivity.class),
                launch(Audioplayer_1610666502_b87713ee0d.class)}) {
            ShadowToast.reset();
            // A "raw" locator with an unknown name shows the unable-to-load toast with that name
            // filled in.
            activity.playTrack(new AudioItem("Hilang", "", "no_such_track", "raw"));
            assertEquals(app.getString(R.string.unable_to_load_track, "no_such_track"), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // A real name with the kind "tape" shows no toast and starts no playback.
            activity.playTrack(new AudioItem("Lain", "", "dj_rindu", "tape"));
            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(AudioService.isPlaying());
        }
    }
}
