/*
 * Drives PlayerService under Robolectric and checks the player, the broadcasts and the foreground
 * notification it produces. Each test starts the service through start(), which registers shadow
 * media for every track and then idles the main looper so playback begins. Transport actions are
 * sent as app broadcasts, or by clicking views inflated from the notification's RemoteViews.
 * Results are read from the static player fields and from the broadcast log held in sent. Time is
 * advanced on the main looper to reach later playback positions or the end of a track.
 */
package com.evvotia.mymusic.russianmuzik.russianhiphop.lx24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * A three-minute track length in milliseconds, given to every shadow track and expected back
     * from maxDurations().
     */
    private static final int DURATION = 180000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = shadowOf(app).getBroadcastIntents();
    /**
     * Stays null until the first start(), so a test's first call creates the service and later
     * calls restart that same instance.
     */
    private ServiceController<PlayerService> controller;

    /**
     * Static fields written by the service and by the preview are cleared so each test begins with
     * no duration and no preview button.
     */
    @Before
    public void resetStatics() {
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
    }

    /** Tracks "Track i" at "http://music.test/track i.mp3", playable with spaces escaped or as given. */
    private static ArrayList<ItemListTrack> tracks(int count) {
        ArrayList<ItemListTrack> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String url = "http://music.test/track " + i + ".mp3";
            list.add(new ItemListTrack("id" + i, "Track " + i, url, "Lyrics " + i));
            // Each URL is registered both with %20 for spaces (online playback) and with literal
            // spaces (offline playback), each at DURATION with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")), new MediaInfo(DURATION, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        }
        return list;
    }

    /** Starts the service as the host does (creating it on the first start) and lets the player prepare. */
    private PlayerService start(int count, int selected, String activity) {
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", tracks(count)).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        // Reusing the controller delivers a second start command to the live service, as the
        // platform does when startService is called again.
        controller = controller == null ? Robolectric.buildService(PlayerService.class, intent).create() : controller.withIntent(intent);
        controller.startCommand(0, 1);
        // Runs the queued main-thread work, such as preparation and the start broadcast, so
        // playback has begun before any assertions.
        idleMainLooper();
        return controller.get();
    }

    @Test
    public void startPlaysSelectedTrackAndPostsNotification() {
        PlayerService service = start(2, 1, "online");

        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource("http://music.test/track%201.mp3"), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertEquals(PlayerService.ACTION_PLAY_START, sent.get(sent.size() - 1).getAction());
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        // The RemoteViews is inflated into a real view so the track name that the notification
        // shows can be read.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Track 1", ((TextView) shown.findViewById(R.id.player_song_name)).getText().toString());
        assertEquals(DURATION, service.maxDurations());
    }

    @Test
    public void offlineStartPlaysPathAsGiven() {
        start(2, 0, "offline");

        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // In offline mode the space is kept, unlike the %20 seen in online mode.
        assertEquals(DataSource.toDataSource("http://music.test/track 0.mp3"), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void secondStartReleasesOldPlayerAndHandlesEachActionOnce() {
        start(4, 0, "online");
        MediaPlayer first = PlayerService.mediaPlayer;
        start(4, 1, "online");

        // END means the first player was released when the new list arrived.
        assertEquals(State.END, shadowOf(first).getState());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        int before = sent.size();
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idleMainLooper();
        assertEquals(2, PlayerService.currentSelected);
        // Sending NEXT from index 1 should give exactly 2 and two new broadcasts. A second live
        // receiver would reach 3 and add more PLAY_CHANGE broadcasts.
        assertEquals(before + 2, sent.size()); // the NEXT itself and one PLAY_CHANGE
    }

    @Test
    public void playAndPauseToggleButtonsAndPreviewImage() {
        PlayerService service = start(2, 0, "online");

        // The preview screen has never opened: only the player and the notification change.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(30000));
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        // Clicking the inflated pause view fires the notification's pause action.
        shown.findViewById(R.id.player_pause).performClick();
        idleMainLooper();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.player_pause).getVisibility());

        // The screen opens with no extras, so it shows track 0; from here on the service must also
        // update PreviewActivity.playPauseButton.
        Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)).setup();
        shown.findViewById(R.id.player_play).performClick();
        idleMainLooper();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // While paused the position does not move, so resuming continues from 30000.
        assertEquals(30000, PlayerService.mediaPlayer.getCurrentPosition()); // resumes where it paused
        shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, shown.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_pause).getVisibility());
        // While playing, the preview shows the pausse image; after the next pause it shows playys.
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());

        shown.findViewById(R.id.player_pause).performClick();
        idleMainLooper();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousWrapAroundAndAnnounceTheTrack() {
        // Starting at the last of three tracks, NEXT wraps to 0 and PREVIOUS then wraps back from
        // 0 to 2.
        PlayerService service = start(3, 2, "online");

        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idleMainLooper();
        Intent change = sent.get(sent.size() - 1);
        assertEquals(PlayerService.ACTION_PLAY_CHANGE, change.getAction());
        assertEquals(0, change.getIntExtra("SELECT", -1));
        // The change broadcast carries the track id and lyrics of the new track, not only its
        // index.
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals(DataSource.toDataSource("http://music.test/track%200.mp3"), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Track 0", ((TextView) shown.findViewById(R.id.player_song_name)).getText().toString());

        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PREVIOUS));
        idleMainLooper();
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("SELECT", -1));
        shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Track 2", ((TextView) shown.findViewById(R.id.player_song_name)).getText().toString());
    }

    @Test
    public void mainPicksTracksWithinTheList() {
        start(3, 0, "main");

        // In main mode the pick itself is not asserted. Over 20 presses each pick must lie in 0..2
        // and match the TRACKID just announced.
        for (int i = 0; i < 20; i++) {
            app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
            idleMainLooper();
            int picked = PlayerService.currentSelected;
            assertTrue(picked >= 0 && picked < 3);
            assertEquals("id" + picked, sent.get(sent.size() - 1).getStringExtra("TRACKID"));
        }
    }

    @Test
    public void closeEndsTheProcess() {
        start(2, 0, "online");
        SecurityManager previous = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException that carries the status.
        // checkPermission allows everything else, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.sendBroadcast(new Intent(PlayerService.NOTIFY_CLOSE));
            idleMainLooper();
            // Reached only if closing returned without calling exit.
            fail("close did not exit");
        } catch (SecurityException e) {
            // Close must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void completionPlaysNextTrackAndAnnouncesIt() {
        start(2, 1, "online");

        // Idling one millisecond past the track length makes track 1 of 2 complete, and playback
        // wraps on to track 0.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        Intent completed = sent.get(sent.size() - 1);
        assertEquals(PlayerService.ACTION_PLAY_COMPLETED, completed.getAction());
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals(DataSource.toDataSource("http://music.test/track%200.mp3"), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void boundClientPausesSeeksAndReadsPositions() {
        PlayerService service = start(2, 0, "online");
        // The binder hands back the running service, so these calls act on the same static player.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService();

        assertEquals(DURATION, bound.maxDurations());
        // mPausePlay returns false when it paused playback and true when it resumed.
        assertFalse(bound.mPausePlay(0));
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(bound.mPausePlay(0));
        // Seeking to 60000 must leave the player playing and report that position back.
        bound.seekPosition(60000);
        idleMainLooper();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(60000, bound.currentPositions());
    }

    @Test
    public void notificationTapOpensPreviewOfTheTrack() {
        PlayerService service = start(2, 1, "online");

        // The notification's content intent is inspected without sending it, and then reused to
        // open the preview.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PreviewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getStringExtra("NOTI"));
        // The tap intent must carry SELECT 1 and the matching lyrics, because the preview shows
        // Track 1 and Lyrics 1.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tap).setup().get();
        assertEquals("Track 1", ((TextView) preview.findViewById(R.id.preview_track_name)).getText().toString());
        assertEquals("Lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        assertSame(preview.findViewById(R.id.preview_play_pause), PreviewActivity.playPauseButton);
    }

    @Test
    public void stopReleasesPlayerAndUnregistersReceiver() {
        start(2, 0, "online");
        MediaPlayer player = PlayerService.mediaPlayer;

        // Destroying the service must null the static player, release the old one and drop the
        // NOTIFY_NEXT receiver.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}
