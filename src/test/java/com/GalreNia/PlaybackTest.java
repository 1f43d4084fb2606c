/*
 * Drives each sample screen's playback controls under Robolectric and checks both the AudioService
 * state and what the screen shows. open() builds a fresh Host, opens the screen with an optional
 * launch intent and fetches the single audio service instance. tapRow and click perform a UI
 * action, then run the started services so the request reaches the service. Shuffle and repeat
 * choices are read back from the screen's saved preferences, and timed behaviour is driven by
 * advancing the main looper's clock.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen drives the audio service and shows what it plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends AndromoActivity> screen;
    private Host host;
    private AndromoActivity activity;
    private AudioService service;

    public PlaybackTest(String name, Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    /**
     * Must run first in every test; service is the same instance the host binds for the screen.
     */
    private void open(Intent intent) throws Exception {
        host = new Host();
        activity = Screens.open(host, screen, intent).get();
        service = host.service(AudioService.class);
    }

    private void tapRow(int position) throws Exception {
        Screens.list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
        // The extra 100 ms of looper time lets posted playback updates reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Reads the screen's saved playlist and repeat modes by key.
     */
    private String prefs(String key) {
        return activity.getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void launchIntentAutoPlaysItsTrack() throws Exception {
        // AutoPlayTrack gives the playlist index to start, so 1 is the second sample title.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.await(() -> service.isPlaying());
        assertEquals(Screens.sampleTitles(activity).get(1), service.getCurrentItem().title);

        // Launched again with the same request while that track plays, the screen lets it play on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        int position = service.getCurrentPosition();
        Screens.open(host, screen, new Intent().putExtra("AutoPlayTrack", 1));
        host.run();
        // Had the second launch restarted the track, the position would have dropped below the one
        // read after 700 ms.
        assertTrue(service.getCurrentPosition() >= position);
    }

    @Test
    public void tappedRowPlaysAndTheBarShowsIt() throws Exception {
        open(null);
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals("Bell", Screens.text(activity, R.id.track_title));
        // The 2000 ms track length is shown as 0:02.
        assertEquals("0:02", Screens.text(activity, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The bar's range is the track length in milliseconds.
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        open(null);
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second later the current time has changed visibility, so it blinks while paused.
        assertNotEquals(before, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        open(null);
        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("", Screens.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        open(null);
        tapRow(0);
        click(R.id.next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Starting from the first row, next moves to the second title.
        assertEquals(Screens.sampleTitles(activity).get(1), service.getCurrentItem().title);
        click(R.id.prev);
        // Two steps back from the second title pass the first and wrap to the last, so previous
        // moves around the list.
        click(R.id.prev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> titles = Screens.sampleTitles(activity);
        assertEquals(titles.get(titles.size() - 1), service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open(null);
        tapRow(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly, as if the user dragged to 1500 ms; the third argument marks
        // it as a user change.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 1500);
        // 1500 ms is shown in whole seconds, as 0:01.
        assertEquals("0:01", Screens.text(activity, R.id.time_current));
    }

    @Test
    public void shuffleButtonTogglesAndSaves() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each toggle shows a toast and saves the mode by name.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesItsModes() throws Exception {
        open(null);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Starting from off, each tap moves to the next mode (one track, all tracks, then off
        // again), with its own toast and saved value.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        // The icon switches to the repeat-one drawable while a single track repeats.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuSetsShuffleAndRepeatModes() throws Exception {
        open(null);
        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Modes chosen from the menu are saved without any toast, unlike the buttons.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void volumeKeysAndUpBelongToTheScreen() throws Exception {
        open(null);
        // The hardware volume keys control the music stream while this screen is shown.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // Up navigates to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception {
        open(null);
        tapRow(0);
        // One tap sets repeat to one track, so running the clock past the 2000 ms end starts Bell
        // again instead of stopping.
        click(R.id.indicator_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
        assertFalse(service.isStopped());
    }
}
