/*
 * Checks two rules with plain callers: how a two-track playlist moves past its last track under
 * each repeat mode and advance reason, and which error code the track-info task reports for a
 * missing page, a page without the status line, and an unreachable server. The status checks start
 * a local stub server and drive the task until both of its callbacks have run.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the playback and track-info jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a two-track playlist and puts it on its last track, index 1, so every advance in the
     * test starts at the end of the list.
     */
    private static Playlist playlist(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "p");
        expander.repeatMode = mode;
        Playlist playlist = expander.expand(new String[]{"a", "b"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void endOfTheLastTrackFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, all.getCurrentIndex());

        // A manual advance from index 1 wraps to 0 even with repeat off, and previous from 0 wraps
        // back to 1.
        Playlist manual = playlist(Playlist.RepeatMode.OFF);
        manual.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, manual.getCurrentIndex());
        manual.previous();
        assertEquals(1, manual.getCurrentIndex());
    }

    /**
     * The status page tells a page that does not exist (-1) and one without the status line (-3)
     * from a server that cannot be reached (-2), which is worth asking again.
     */
    @Test
    public void statusPageFailuresHaveTheirCodes() throws Exception {
        StubHost.start();
        StubHost.statusPage = null;
        assertEquals(-1, statusCode("http://127.0.0.1:" + StubHost.PORT + "/stream"));
        StubHost.statusPage = "<html><body>on air</body></html>";
        assertEquals(-3, statusCode("http://127.0.0.1:" + StubHost.PORT + "/stream"));
        assertEquals(-2, statusCode("http://127.0.0.1:1/stream"));
    }

    /**
     * Runs the task on the URI and returns the code it gave onError. The test also requires
     * onLoaded to follow with a null result, which is recorded as 0 after the error code.
     */
    private static int statusCode(String uri) throws Exception {
        List<Integer> codes = new ArrayList<Integer>();
        new HtmlTrackInfoTask(new HtmlTrackInfoTask.TrackLoadListener() {
            @Override public void onLoaded(LoadResult result) {
                codes.add(result == null ? 0 : 1);
            }

            @Override public void onError(String url, int code) {
                assertEquals(uri, url);
                codes.add(code);
            }
        }).execute(uri);
        // Idles the main looper every 10 ms, for at most 10 seconds, so the callbacks the task
        // posts there can run. If fewer than two callbacks arrive by then, get(1) throws and the
        // test fails.
        for (long end = System.currentTimeMillis() + 10000; codes.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, (int) codes.get(1));
        return codes.get(0);
    }
}
