/*
 * Runs only the screens whose playlist is a podcast feed served by StubHost, checking how the feed
 * is expanded into rows, saved, refreshed and cancelled. Each test builds a new Host and opens the
 * screen, then changes StubHost.feed or its chunk delay to shape the next fetch. The playlist
 * manager's progress is read from its STATUS preference. Whether a fetch is running is read from
 * the refresh item's expanded action view.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens whose playlist holds a podcast feed: the expansion, the refresh, a feed that cannot
 * be fetched, and a cancelled expansion.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FeedTest {
    /**
     * Keeps only the expandable screens from Screens.parameters, each as the same name and class
     * pair.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> expandable = new ArrayList<Object[]>();
        for (Object[] screen : Screens.parameters()) {
            if (Screens.isExpandable((Class<? extends AndromoActivity>) screen[1])) expandable.add(screen);
        }
        return expandable;
    }

    private final Class<? extends AndromoActivity> screen;
    private Host host;
    private AndromoActivity activity;

    public FeedTest(String name, Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    private MenuItem refreshItem() {
        // This item's action view is expanded while a refresh runs, as the refresh tests assert.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Reads STATUS from the screen's own PlaylistManager preferences; null until the manager has
     * written a status.
     */
    private String status() {
        return activity.getSharedPreferences("com.GalreNia." + screen.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void feedIsExpandedAndSavedWithItsFields() throws Exception {
        host = new Host();
        activity = Screens.open(host, screen, null).get();
        assertEquals(Screens.sampleTitles(activity), Screens.rows(activity));
        // Reloads the saved JSON playlist to check that the feed's channel fields were kept, not
        // only its rows.
        Playlist saved = new Playlist.PlaylistLoader().load(activity, screen.getSimpleName() + "_playlist.json");
        assertEquals("A podcast served by the sample host.", saved.description);
        assertEquals("Samples", saved.category);
        assertEquals("Sample Host", saved.author);
        assertEquals("http://127.0.0.1:8765/cover.png", saved.artwork);
    }

    @Test
    public void savedListGoesStaleAfterADay() throws Exception {
        host = new Host();
        ActivityController<? extends AndromoActivity> first = Screens.open(host, screen, null);
        // Closing the first screen and running the host lets the playlist be written before the
        // file is read and rewritten.
        first.pause().stop().destroy();
        host.run();
        String file = screen.getSimpleName() + "_playlist.json";
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(first.get(), file);
        String json = new String(Files.readAllBytes(first.get().getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
        // Moves the saved timestamp back one day plus one minute (86400000 + 60000 ms), so the
        // list counts as stale on the next open.
        Files.write(first.get().getFileStreamPath(file).toPath(), json.replace("\"timestamp\":" + loader.timestamp,
                "\"timestamp\":" + (loader.timestamp - 86400000L - 60000L)).getBytes(StandardCharsets.UTF_8));
        // Renaming an episode on the server shows that the reopened screen fetched the feed again
        // instead of only showing the saved list.
        StubHost.feed = StubHost.feed.replace("Episode 2", "Episode Two");
        activity = Screens.open(host, screen, null).get();
        host.await(() -> Screens.rows(activity).contains("Episode Two"));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        host = new Host();
        activity = Screens.open(host, screen, null).get();
        StubHost.feed = StubHost.feed.replace("</channel>", "<item><title>Episode 3</title>"
                + "<enclosure url=\"http://127.0.0.1:8765/audio/episode1.mp3\" type=\"audio/mpeg\"/></item></channel>");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        host.await(() -> Screens.rows(activity).contains("Episode 3"));
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void unreachableFeedStopsTheSpinnerAndKeepsTheList() throws Exception {
        host = new Host();
        activity = Screens.open(host, screen, null).get();
        List<String> before = Screens.rows(activity);
        // With the feed cleared, the refresh is expected to fail: the status becomes
        // ERROR_EXPANDING and the rows stay as they were.
        StubHost.feed = null;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals("ERROR_EXPANDING", status());
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(before, Screens.rows(activity));
    }

    @Test
    public void withoutAnyListTheControlsSaySo() throws Exception {
        host = new Host();
        StubHost.feed = null;
        // Built directly through Robolectric rather than Screens.open, and with no feed to expand,
        // so the list stays empty.
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        assertEquals(0, Screens.rows(activity).size());
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        host = new Host();
        activity = Screens.open(host, screen, null).get();
        List<String> before = Screens.rows(activity);
        // Two seconds per chunk keeps the expansion running long enough to cancel it.
        StubHost.chunkDelayMillis = 2000;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Each screen has its own manager service class, named after the screen with a
        // _PlaylistManager suffix.
        Class<? extends android.app.Service> manager = Class.forName(
                screen.getName() + "_PlaylistManager").asSubclass(android.app.Service.class);
        // The expansion request is taken without running it and dispatched on its own thread, so
        // this thread can send CANCEL while it runs.
        Intent expand = host.take(manager);
        Thread expansion = new Thread(() -> {
            try {
                host.dispatch(expand);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        expansion.start();
        host.await(() -> "EXPANDING".equals(status()));
        // Host.dispatch sends an action ending in .CANCEL to onStartCommand, which reaches the job
        // running on the other thread.
        host.dispatch(new Intent("com.GalreNia." + screen.getSimpleName() + ".PlaylistManager.action.CANCEL",
                null, activity, manager));
        expansion.join(1000);
        assertFalse(expansion.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(before, Screens.rows(activity));
    }
}
