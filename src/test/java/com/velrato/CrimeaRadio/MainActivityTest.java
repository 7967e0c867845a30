/*
 * Drives MainActivity and PlayerService together under Robolectric, reusing Launcher to create the
 * service, hand its binder to bindService, make the three streams prepare in 500 ms and build the
 * activity through resume. A MediaPlayer create listener records every shadow player in creation
 * order, so the newest one is the player behind the last tap. Tests tap views, then advance the
 * main looper by set durations, which lets a stream finish preparing or the equalizer run its
 * ticks, and then check views, player states and the ad view calls recorded by ShadowAdView.
 */
package com.velrato.CrimeaRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config annotation swaps AdView's shadow for ShadowAdView, so the AdView that MainActivity's
 * layout holds records its pause and resume calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowAdView.class)
public class MainActivityTest {

    /** Records the ad view calls that MainActivity makes. */
    @Implements(AdView.class)
    public static class ShadowAdView extends ShadowView {
        /**
         * Static, so it outlives a single test; start clears it before each test builds the
         * activity.
         */
        static List<String> calls = new ArrayList<>();

        /**
         * Replaces AdView.pause and records the call in order, which the pause and resume test
         * compares against.
         */
        @Implementation
        protected void pause() {
            calls.add("pause");
        }

        @Implementation
        protected void resume() {
            calls.add("resume");
        }
    }

    /** Each station's button, stream URL, rows and title. */
    private static final int[][] STATIONS = {
            {R.id.radioMore, R.string.kRadioMoreStreamURL, R.id.radioMoreRows, R.string.radioMoreTitle},
            {R.id.radioKrim, R.string.kRadioKrimStreamURL, R.id.radioKrimRows, R.string.radioKrimTitle},
            {R.id.radioTo4ka, R.string.kRadioTo4kaStreamURL, R.id.radioTo4kaRows, R.string.radioTo4kaTitle}};

    private final Launcher app = new Launcher();
    /**
     * Only players created after start sets the listener land here; the last entry is the one the
     * newest tap produced.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        ShadowAdView.calls.clear();
        // Set before app.start, so any player created while the app is built or used is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app.start();
        activity = app.activity.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer player() {
        // Throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** The newest player was handed the stream URL with that string id. */
    private void assertStream(int urlId) {
        // Builds the DataSource the same way Launcher did when it registered the stream's media
        // info, so equal URLs compare equal.
        assertEquals(DataSource.toDataSource(string(urlId)), player().getDataSource());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.currentRadio)).getText().toString();
    }

    private int statusIcon() {
        // Reports which drawable resource the button was last given, such as play_button or
        // pause_button.
        return shadowOf(((ImageButton) activity.findViewById(R.id.radioStatusButton)).getDrawable())
                .getCreatedFromResId();
    }

    private EqualizerView equalizer() {
        return activity.findViewById(R.id.equalizer);
    }

    /** The number of dots shown in each equalizer column. */
    private int[] columns() {
        // One count per column; a child belongs to column index divided by kEqualizerAmplitudeMax,
        // so each column's dots sit next to each other among the children.
        int[] heights = new int[EqualizerView.kEqualizerColumnsCount];
        for (int i = 0; i < equalizer().getChildCount(); ++i) {
            if (equalizer().getChildAt(i).getVisibility() == View.VISIBLE) {
                heights[i / EqualizerView.kEqualizerAmplitudeMax]++;
            }
        }
        return heights;
    }

    private void assertSelected(int rows, int titleId) {
        for (int id : new int[] {R.id.radioMoreRows, R.id.radioKrimRows, R.id.radioTo4kaRows}) {
            // Only the selected station's rows are VISIBLE; passing 0 expects every row GONE.
            assertEquals(id == rows ? View.VISIBLE : View.GONE, visibility(id));
        }
        // A titleId of 0 stands for no station, which expects an empty title.
        assertEquals(titleId == 0 ? "" : string(titleId), title());
    }

    /** Runs the equalizer's ticks one by one until every value shown has entered since now. */
    private void settle() {
        // Runs one tick more than there are columns; since every tick shifts the columns left by
        // one, each column then holds a value that entered after settle began.
        for (int tick = 0; tick <= EqualizerView.kEqualizerColumnsCount; ++tick) {
            idle(EqualizerView.kEqualizerUpdateFrequency);
        }
    }

    private void assertOneDotPerColumn() {
        for (int height : columns()) {
            assertEquals(1, height);
        }
    }

    @Test
    public void startShowsNoStationSelected() {
        assertTrue(activity.getSupportActionBar().isShowing());
        assertSelected(0, 0);
        assertEquals(R.drawable.play_button, statusIcon());
        assertEquals(View.GONE, visibility(R.id.loading));
        assertOneDotPerColumn();
        assertTrue(((AdView) activity.findViewById(R.id.view)).isLoading());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void tappingAStationLoadsAndPlaysItsStream() {
        // Right after the tap the player has the stream, but preparing takes 500 ms, so the
        // spinner shows and the equalizer stays off.
        click(R.id.radioKrim);
        assertStream(R.string.kRadioKrimStreamURL);
        assertEquals(View.VISIBLE, visibility(R.id.loading));
        assertFalse(equalizer().isEqualizerActive);

        // These taps come while the stream is still loading; the single player and the unchanged
        // Krim selection show that all three were ignored.
        click(R.id.radioTo4ka);
        click(R.id.radioKrim);
        click(R.id.radioStatusButton);
        assertEquals(1, players.size());
        assertSelected(R.id.radioKrimRows, R.string.radioKrimTitle);

        // A second is longer than the 500 ms preparation, so the player reaches STARTED.
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.loading));
        assertEquals(State.STARTED, player().getState());
        assertTrue(equalizer().isEqualizerActive);
        assertEquals(R.drawable.pause_button, statusIcon());

        // A stream that fails to prepare ends the loading, and another station still loads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(string(R.string.kRadioTo4kaStreamURL)),
                new ShadowMediaPlayer.MediaInfo(3600000, -1));
        click(R.id.radioTo4ka);
        ShadowMediaPlayer failed = player();
        failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.loading));
        // The service releases the player that failed, leaving it in END.
        assertEquals(State.END, failed.getState());
        click(R.id.radioMore);
        assertStream(R.string.kRadioMoreStreamURL);

        // A tap before the service connection has arrived is ignored.
        int loaded = players.size();
        // Only create runs, so the service connection has not arrived on this activity when its
        // buttons are tapped.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().get();
        early.findViewById(R.id.radioKrim).performClick();
        early.findViewById(R.id.radioStatusButton).performClick();
        assertEquals(loaded, players.size());
    }

    @Test
    public void tappingTheSelectedStationDeselectsItAndTappingAgainResumes() {
        // The first tap starts the stream and idles past its preparation; tapping the selected
        // station again pauses the player rather than releasing it.
        app.tap("radioMore");
        app.tap("radioMore");
        assertEquals(State.PAUSED, player().getState());
        assertSelected(0, 0);
        assertEquals(R.drawable.play_button, statusIcon());
        assertFalse(equalizer().isEqualizerActive);
        settle();
        assertOneDotPerColumn();

        // Resuming reuses the paused, already prepared player, so no new player is made and no
        // spinner shows.
        click(R.id.radioMore);
        assertEquals(View.GONE, visibility(R.id.loading));
        assertEquals(1, players.size());
        assertEquals(State.STARTED, player().getState());
        assertSelected(R.id.radioMoreRows, R.string.radioMoreTitle);
    }

    @Test
    public void switchingStationReleasesTheOldPlayerAndLoadsTheNewStream() {
        ShadowMediaPlayer previous = null;
        for (int[] station : STATIONS) {
            // app.tap takes an id name, so the resource id is turned back into its entry name.
            app.tap(activity.getResources().getResourceEntryName(station[0]));
            assertStream(station[1]);
            assertEquals(State.STARTED, player().getState());
            assertSelected(station[2], station[3]);
            if (previous != null) {
                assertEquals(State.END, previous.getState());
            }
            previous = player();
        }

        // A paused player is released too.
        app.tap("radioStatusButton");
        // The station before was paused by the status button, and switching still moves that
        // player to END.
        app.tap("radioMore");
        assertEquals(State.END, previous.getState());
    }

    @Test
    public void statusButtonStartsPausesAndResumes() {
        // With nothing selected, the status button starts the first station's stream.
        app.tap("radioStatusButton");
        assertStream(R.string.kRadioMoreStreamURL);
        assertEquals(State.STARTED, player().getState());

        app.tap("radioStatusButton");
        assertEquals(State.PAUSED, player().getState());
        assertEquals(R.drawable.play_button, statusIcon());
        assertSelected(R.id.radioMoreRows, R.string.radioMoreTitle);

        app.tap("radioStatusButton");
        assertEquals(State.STARTED, player().getState());
        assertEquals(R.drawable.pause_button, statusIcon());
        assertEquals(1, players.size());
    }

    @Test
    public void statusButtonReselectsTheDeselectedStation() {
        // For each station: select it, let it prepare, deselect it, and expect the status button
        // to select and play that same station again.
        for (int[] station : STATIONS) {
            click(station[0]);
            idle(1000);
            click(station[0]);
            click(R.id.radioStatusButton);
            assertEquals(State.STARTED, player().getState());
            assertSelected(station[2], station[3]);
            assertEquals(R.drawable.pause_button, statusIcon());
        }
    }

    @Test
    public void linksOpenTheirPagesExceptWhileLoading() {
        // While the stream is loading, link taps start no activity.
        click(R.id.radioMore);
        click(R.id.radioMoreSocial);
        click(R.id.velrato);
        assertNull(shadowOf(activity).getNextStartedActivity());

        idle(1000);
        int[][] links = {
                {R.id.radioMoreSocial, R.string.kRadioMoreSocialURL},
                {R.id.radioKrimSocial, R.string.kRadioKrimSocialURL},
                {R.id.radioTo4kaSocial, R.string.kRadioTo4kaSocialURL},
                {R.id.velrato, R.string.kVelratoURL}};
        for (int[] link : links) {
            click(link[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(string(link[1]), started.getDataString());
        }
    }

    @Test
    public void equalizerScrollsLeftEveryQuarterSecond() {
        // Dot 9 is column 1, row 1, placed from the square's pixel size and 2 px padding.
        int square = activity.getResources().getDrawable(R.drawable.square).getIntrinsicWidth();
        View dot = equalizer().getChildAt(9);
        assertEquals(square + 2, dot.getLeft());
        assertEquals(2 * square + 2, dot.getRight());
        assertEquals(equalizer().getHeight() - 2 * square - 6, dot.getTop());
        assertEquals(equalizer().getHeight() - square - 2, dot.getBottom());

        // The flag is set directly, so the scrolling runs without any stream playing.
        equalizer().isEqualizerActive = true;
        for (int tick = 0; tick < 2 * EqualizerView.kEqualizerColumnsCount; ++tick) {
            int[] before = columns();
            idle(EqualizerView.kEqualizerUpdateFrequency);
            int[] after = columns();
            // Each column takes the count its right neighbour had one tick before; only the last
            // column gets a new value, between 1 and 7 dots.
            for (int column = 0; column + 1 < after.length; ++column) {
                assertEquals(before[column + 1], after[column]);
            }
            assertTrue(after[after.length - 1] >= 1 && after[after.length - 1] <= 7);
        }
        equalizer().isEqualizerActive = false;
        settle();
        assertOneDotPerColumn();

        // A destroyed activity's equalizer stops updating.
        app.activity.pause().stop().destroy();
        equalizer().isEqualizerActive = true;
        settle();
        assertOneDotPerColumn();
    }

    @Test
    public void pauseResumeAndDestroyReachTheAdViewServiceAndBus() {
        app.tap("radioKrim");
        app.activity.pause().resume();
        // The first resume comes from setup building the activity through resume, then one each
        // from the pause and resume here.
        assertEquals(List.of("resume", "pause", "resume"), ShadowAdView.calls);

        app.activity.pause().stop().destroy();
        // Destroying the activity destroys the ad view, which drops its pending request, unbinds
        // the service and unregisters from the event bus.
        assertFalse(((AdView) activity.findViewById(R.id.view)).isLoading());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(EventBus.getDefault().isRegistered(activity));

        // Destroying the service ends its current player.
        app.service.destroy();
        assertEquals(State.END, player().getState());
    }

    @Test
    public void playerServiceIgnoresPlayAndPauseBeforeAStream() {
        // Play and pause with no stream selected create no player and leave nothing playing.
        PlayerService service = app.service.get();
        service.play();
        service.pause();
        assertFalse(service.isPlaying());
        assertTrue(players.isEmpty());
    }
}
