/*
 * Runs each sample screen through the audio cache's context menu under Robolectric: downloading,
 * downloading and playing, cancelling, restarting playback, deleting, an app restart, and a server
 * answer that is not audio. Each test calls open(), which builds a fresh Host and fetches the
 * cache service and the URI of the row under test. download() then waits until that file is
 * cached. Waits go through Host.await, so started services run and posted results are delivered
 * while the test waits.
 */
package com.GalreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen's tracks cached through the audio cache service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {
    /**
     * Item ids passed to Screens.chooseContextItem and hasContextItem for the row's context menu.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESTART = 18, DELETE = 19;
    /**
     * Adapter position of the row every test uses; its URI is read from the screen's "files" array
     * at the same index.
     */
    private static final int FILE_ROW = 1;

    /**
     * One run per screen from Screens.parameters; the first value names the run, the second is the
     * screen class given to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.parameters();
    }

    private final Class<? extends AndromoActivity> screen;
    private Host host;
    private ActivityController<? extends AndromoActivity> controller;
    private AudioCacheService cache;
    private String uri;

    public CacheTest(String name, Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    /**
     * Must run before anything else in a test, and again after a simulated restart, because it
     * replaces host, controller and cache.
     */
    private void open() throws Exception {
        host = new Host();
        controller = Screens.open(host, screen, null);
        cache = host.service(AudioCacheService.class);
        uri = Screens.array(controller.get(), "files")[FILE_ROW];
    }

    private void download() throws Exception {
        Screens.chooseContextItem(controller.get(), FILE_ROW, DOWNLOAD);
        // Waits until the cache service reports the file cached, running started services in the
        // meantime.
        host.await(() -> cache.isCached(uri));
    }

    @Test
    public void downloadedTrackIsCachedAcrossRestarts() throws Exception {
        open();
        download();
        assertTrue(new File(cache.getPath(uri)).length() > 0);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The app starts again: a new process with new services reads the saved map.
        controller.pause().stop().destroy();
        // The service is destroyed by hand before open() builds a new Host, which clears the
        // static cache map as a new process would.
        cache.onDestroy();
        host.run();
        open();
        host.await(() -> cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(Screens.hasContextItem(controller.get(), FILE_ROW, DELETE));
        // Asked for again, the cached track starts no download and shows no download notification.
        assertTrue(cache.download(uri));
        assertEquals(null, shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        open();
        Screens.chooseContextItem(controller.get(), FILE_ROW, DOWNLOAD_AND_PLAY);
        AudioService player = host.service(AudioService.class);
        host.await(() -> player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadUnderWayCanBeCancelled() throws Exception {
        open();
        // Slows the stub server's chunks so the download is still under way when CANCEL arrives.
        StubHost.chunkDelayMillis = 200;
        Screens.chooseContextItem(controller.get(), FILE_ROW, DOWNLOAD);
        // The download job is taken without running it, so that it can block on its own thread
        // while this thread sends CANCEL.
        Intent job = host.take(FileDownloader.class);
        Thread downloader = new Thread(() -> {
            try {
                host.dispatch(job);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        downloader.start();
        // CANCEL is sent only after the job on the other thread has marked the item DOWNLOADING.
        host.await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        Screens.chooseContextItem(controller.get(), FILE_ROW, CANCEL);
        host.run();
        // Gives the download thread up to five seconds to see the cancel and finish.
        downloader.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void rewindStartsTheTrackOver() throws Exception {
        open();
        download();
        AudioService player = host.service(AudioService.class);
        Screens.list(controller.get()).findViewHolderForAdapterPosition(FILE_ROW).itemView.performClick();
        host.await(() -> player.isPlaying());
        // Moves 1500 ms into the 2000 ms track, so that RESTART has a position to reset.
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.chooseContextItem(controller.get(), FILE_ROW, RESTART);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1500);
        assertEquals(0, cache.getItem(uri).progress);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        download();
        File file = new File(cache.getPath(uri));
        Screens.chooseContextItem(controller.get(), FILE_ROW, DELETE);
        host.await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        assertTrue(Screens.hasContextItem(controller.get(), FILE_ROW, DOWNLOAD));
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The default category lets the filter also match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void htmlAnswerIsNotCached() throws Exception {
        open();
        // A list that needs no expansion shows before the cache has read its file.
        host.run();
        // A page on the stub host that the cache must refuse; the error broadcast is expected to
        // name its text/html type.
        String page = "http://127.0.0.1:" + StubHost.PORT + "/page.html";
        List<Intent> errors = new ArrayList<Intent>();
        // Collects the ERROR broadcasts sent through the local broadcast manager of this Host's
        // application.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter("com.GalreNia.AudioCache.broadcast.ERROR"));
        cache.download(page);
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page));
        // The first error names the failed URL and mentions the refused content type.
        assertEquals(page, errors.get(0).getStringExtra("com.GalreNia.extra.FILE"));
        assertTrue(errors.get(0).getStringExtra("com.GalreNia.extra.ERROR_MESSAGE").contains("text/html"));
    }
}
