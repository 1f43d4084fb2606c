/*
 * Runs the track info context action once for each screen class that Screens.parameters() yields,
 * on a fresh Robolectric activity per test. Each test calls open() first, which sets up the Host
 * and controller that every other helper reads. It may then add tags to
 * ShadowMediaMetadataRetriever or change what StubHost answers. Finally it chooses the track info
 * item on a row and reads the dialog's text views. Row 0 is a bundled asset, row 1 a remote file
 * from the "files" array, and STREAM_ROW a live stream whose figures come from the status page.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The track info dialog, from each of the three lookups.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Item id handed to Screens.chooseContextItem to pick the track info action.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Row of the live stream, the only row whose lookup fetches the status page.
     */
    private static final int STREAM_ROW = 2;

    /**
     * The "{0}" pattern labels each run with the first element of a parameter row, which the
     * constructor receives as name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends AndromoActivity> screen;
    private Host host;
    private ActivityController<? extends AndromoActivity> controller;

    public TrackInfoTest(String name, Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    /**
     * Must run before trackInfo or text, since both use host and controller.
     */
    private void open() throws Exception {
        host = new Host();
        controller = Screens.open(host, screen, null);
    }

    /**
     * Asks for a row's track info and waits for the info dialog.
     */
    private Dialog trackInfo(int position) throws Exception {
        // The dialog already showing is recorded first, so the wait below can tell a newly opened
        // dialog from it. The wait also skips the ProgressDialog shown while the lookup runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        Screens.chooseContextItem(controller.get(), position, TRACK_INFO);
        host.await(() -> ShadowDialog.getLatestDialog() != progress
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A hidden view gives null, so assertEquals(null, ...) checks that the dialog hid that row. An
     * id absent from the dialog's layout makes view null, and the call throws.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        open();
        // Tags are added under "asset@" plus the asset's start offset, so only a lookup whose data
        // source maps to that key sees them.
        long offset = controller.get().getAssets().openFd("audio/bell.mp3").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "GalreNia");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(0);
        // No title tag was added, so the expected title is not one of the seeded values.
        assertEquals("Bell", text(dialog, R.id.title_text));
        assertEquals("GalreNia", text(dialog, R.id.artist_text));
        assertEquals("Samples", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        // Entry 0 of the "descriptions" array belongs to row 0.
        assertEquals(Screens.array(controller.get(), "descriptions")[0], text(dialog, R.id.description_text));
        // An asset has no server figures, so that row is hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        open();
        // The key is the row's own URI from "files", index 1 for row 1.
        String uri = Screens.array(controller.get(), "files")[1];
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
        Dialog dialog = trackInfo(1);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Sample Host", text(dialog, R.id.artist_text));
        // No album tag was added, so the album row is hidden.
        assertEquals(null, text(dialog, R.id.album_text));
    }

    @Test
    public void liveStreamShowsItsServerFigures() throws Exception {
        open();
        Dialog dialog = trackInfo(STREAM_ROW);
        // The status text "3,1,12,64,5,128,Sample Host - Live" yields the song after a blank line,
        // and the checks below read 3 current and 5 unique listeners, peak 12, max 64, bitrate
        // 128.
        assertEquals("Live radio\n\nSample Host - Live", text(dialog, R.id.title_text));
        String figures = text(dialog, R.id.shoutcast_text);
        assertTrue(figures.startsWith(controller.get().getString(R.string.metadata_status_online)));
        assertTrue(figures.contains(controller.get().getString(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(figures.contains(controller.get().getString(R.string.metadata_peak_listeners, 12)));
        assertTrue(figures.contains(controller.get().getString(R.string.metadata_max_listeners, 64)));
        assertTrue(figures.contains(controller.get().getString(R.string.metadata_bitrate, 128)));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() throws Exception {
        open();
        // A null page makes StubHost answer 404, so the title keeps only the playlist name and the
        // figures row is hidden.
        StubHost.statusPage = null;
        Dialog dialog = trackInfo(STREAM_ROW);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        // Dismissed, so the dialog seen after the rotation comes from the recreated screen.
        dialog.dismiss();

        // The page works again, but the screen remembers the failure, also across a rotation.
        StubHost.statusPage = "<html><body>3,1,12,64,5,128,Sample Host - Live</body></html>";
        controller.recreate();
        host.run();
        assertEquals("Live radio", text(trackInfo(STREAM_ROW), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        open();
        // The 500 ms pause before the status page keeps the lookup running while the progress
        // dialog is cancelled.
        StubHost.chunkDelayMillis = 500;
        Screens.chooseContextItem(controller.get(), STREAM_ROW, TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Calls the cancel listener directly, as a back press on the progress dialog would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        // Longer than the 500 ms pause, so the status page answer has arrived before host.run.
        Thread.sleep(1000);
        host.run();
        // The lookup's answer came after the cancel and opened no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogSurvivesRotation() throws Exception {
        open();
        // The dialog is open before the rotation, and afterwards the latest dialog must show the
        // same stream title.
        trackInfo(STREAM_ROW);
        controller.recreate();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio\n\nSample Host - Live", text(dialog, R.id.title_text));
    }

    /**
     * Android's own managed dialogs save and restore the progress dialog, so the new screen
     * prepares it again while an expandable playlist has not loaded yet.
     */
    @Test
    public void assetLookupPendingAcrossRotation() throws Exception {
        open();
        Screens.chooseContextItem(controller.get(), 0, TRACK_INFO);
        controller.recreate();
        // The test has no assertion, and this wait is its only check: the new screen must load its
        // rows and end with no progress dialog showing.
        host.await(() -> Screens.rows(controller.get()).size() > 0
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }
}
