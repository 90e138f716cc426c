/*
 * Stands in for the system for AudioService and AudioCacheService in Robolectric tests. The
 * constructor registers a binder for each of the three bind intents the screens use; each binder
 * comes from one shared instance per service, which service() creates on first use and keeps in a
 * map, so binds and started intents reach the same object. run() alternates between idling the
 * main looper and delivering queued startService intents through deliver(). destroy() ends the
 * cached services and empties the map.
 */
package com.ixlerel.dev921865.app1029735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services in Robolectric as the device would: a bind gets the service's binder, a
 * started service gets its intent, and an IntentService handles its intent. One instance of each
 * service lives as long as the host. Background tasks run where they are started, media plays
 * for the given length, and the main looper runs until nothing is left to do.
 */
final class Host {

    /**
     * The duration, in milliseconds, that every fake media source reports: 60000 is one minute.
     */
    static final int TRACK_MILLIS = 60000;

    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start id passed to onStartCommand; it is increased before each use, so the first start
     * gets 1 and each later start a higher number.
     */
    private int startId;

    Host(Application app) {
        this.app = app;
        // AsyncTask work runs on the calling thread, so its result is ready as soon as the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports TRACK_MILLIS as its duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind the player with its START or PLAY intent, and the cache with a plain one.
        for (Intent bind : new Intent[]{new Intent(AudioService.ACTION_PLAY), new Intent(AudioService.ACTION_PLAY.replace("PLAY", "START")), new Intent()}) {
            // The two intents with an action bind AudioService; the intent with no action binds
            // AudioCacheService.
            Class<? extends Service> type = bind.getAction() != null ? AudioService.class : AudioCacheService.class;
            bind.setClass(app, type);
            // The binder comes from onBind on the shared instance, so bound clients and started
            // intents talk to the same service object.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service(type).onBind(bind));
        }
    }

    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later calls return the cached object without creating
            // it again.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Delivers the started services' intents, and runs the main looper, until neither has work left. */
    void run() {
        // The looper is idled first, so that work posted by the last delivery runs and may queue
        // further starts; the loop returns only when an idle leaves no started service waiting.
        for (Intent started; ; ) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            deliver(started);
        }
    }

    void deliver(Intent intent) {
        try {
            // The service class is read from the intent's component, so the intent must name its
            // component explicitly.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a new instance for each intent, which is created, handles
                // the intent and is destroyed; it never enters the map.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                service(type).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    void destroy() {
        for (Service service : services.values()) {
            // onDestroy is called directly on each cached instance; clearing the map afterwards
            // makes service() create new ones.
            service.onDestroy();
        }
        services.clear();
    }
}
