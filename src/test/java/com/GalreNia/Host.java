/*
 * Plays the part of the Android system for the tests. The constructor resets static state left by
 * an earlier run and registers the service bindings, and service() keeps one instance per class.
 * run, take and await drain the queue of started services that Robolectric records. Each
 * dispatched intent either runs an IntentService's onHandleIntent directly or goes to
 * onStartCommand, and the main looper is idled between steps so posted work is delivered.
 */
package com.GalreNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does for the app what Android would under Robolectric: it binds the app's bound services, runs
 * the services the app starts, gives the shadow media player the durations of the sample tracks,
 * mounts external storage, and starts the stand-in for the remote hosts. Each service class has one instance, as on a
 * device. An IntentService's job runs on the caller's thread; its CANCEL goes to onStartCommand,
 * as it would reach a job under way.
 */
final class Host {
    /**
     * Length the shadow media player gives every track, so the playback tests know when a track
     * ends.
     */
    static final int TRACK_MILLIS = 2000;
    private static final String START = "com.GalreNia.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Increases with each onStartCommand call, so every delivery gets a new start id.
     */
    private int startId;

    Host() throws Exception {
        // A new process: no cache map registered yet, no receivers of an earlier run, and the cache
        // folder as the app left it.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        // Clearing the static map makes the next cache service start without one, as a fresh
        // process would.
        maps.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Dropping the singleton discards receivers that an earlier test's objects registered.
        broadcasts.set(null, null);
        StubHost.start();
        // External storage is mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source lasts TRACK_MILLIS and prepares with no delay, whatever the track is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset's descriptor is known by its place in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The screens bind the audio service with its START or PLAY action, the cache without one.
        for (Intent bind : new Intent[]{new Intent(START, null, app, AudioService.class),
                new Intent("com.GalreNia.audio.action.PLAY", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            Class<? extends Service> type = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
            // Creates each service now through service(), so the bind and later starts reach the
            // same instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(type).onBind(bind));
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            // Built through Robolectric's controller so that onCreate runs once, before the
            // instance is stored.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /**
     * Runs every service the app has started, and what those start in turn, letting the main
     * thread deliver what they post.
     */
    void run() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            dispatch(intent);
        }
    }

    /**
     * The next started service request, after the main thread has caught up.
     */
    Intent next() {
        // Idling first lets posted work start more services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs what the app has started up to the first request for the given service, and hands
     * that request back unrun, to be dispatched on another thread.
     */
    Intent take(Class<? extends Service> type) throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // Created here, so a later dispatch from another thread only looks the service up.
                service(type);
                return intent;
            }
            dispatch(intent);
        }
        // Reached when the queue empties before any request for that service appears.
        throw new AssertionError("nothing started " + type.getSimpleName());
    }

    void dispatch(Intent intent) throws Exception {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // Robolectric records a bind as a start too; a bind has no job to run.
        if (!(service instanceof IntentService) && (intent.getAction() == null || START.equals(intent.getAction()))) return;
        // An IntentService's job runs on this thread through reflection; a CANCEL, or any request
        // to a plain service, goes to onStartCommand instead.
        if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
            Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            job.setAccessible(true);
            job.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
        // A dispatch from another thread leaves its posted work for the main thread's next idle.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app's services until the condition holds, for up to ten seconds: background tasks
     * finish on their own threads and post their results.
     */
    void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each pass and sleeps 10 ms between passes; it fails once 10
        // seconds have gone by.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run();
        }
    }
}
