/*
 * Stands in for the Android system in Robolectric tests. The constructor resets static state left
 * by earlier runs, sets the storage and MediaPlayer conditions, then creates AudioCacheService and
 * registers that instance's binder, so every bindService from app code reaches the same instance.
 * Services are kept one per class in a map: service() hands them to tests and deliver() feeds them
 * intents. step() drains the main looper and Robolectric's list of started intents. runUntil() and
 * settle() repeat step() with short sleeps so background threads can finish. Create one host per
 * test, before any activity or service.
 */
package com.zenleren.classic_country_music_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, under Robolectric: the device's conditions (external storage mounted, media info
 * for MediaPlayer), one instance per service class with every started intent delivered to it, and
 * AudioCacheService bound for its clients.
 */
final class AndroidHost {
    /**
     * Duration in milliseconds that every ShadowMediaPlayer reports for any data source; advancing
     * the main looper by this much lets a started track reach its end.
     */
    static final int TRACK_MILLIS = 60_000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class; an entry lives from its first use until stop().
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Start ids passed to onStartCommand; the value is incremented before use, so the first id is
     * 1.
     */
    private int startId;

    AndroidHost() {
        // Each run is a new process: no receivers nor caches are left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second MediaInfo argument is the preparation delay, zero so that prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Created before the binding is registered, because the binder registered is this
        // instance's own.
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    /** The one instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The cast holds because each map entry was built from the same class used as its key.
        return (T) controller(type).get();
    }

    private ServiceController<?> controller(Class<? extends Service> type) {
        // create() runs onCreate once, when the entry is added.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Records the local broadcasts PREFIX + NAME for each name given. */
    List<Intent> record(String prefix, String... names) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        // IntentFilter matching needs every category of an intent to be in the filter, so this
        // admits broadcasts carrying the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive on the main looper; the receiver stays registered
        // until the next host resets the manager's instance.
        return broadcasts;
    }

    /** Destroys the service's instance: the next intent for it starts a new one. */
    void stop(Class<? extends Service> type) {
        // The service must have been created, since remove returns null for a class never used.
        // Afterwards, service() or deliver() builds and creates a new instance.
        services.remove(type).destroy();
    }

    /** Delivers one intent as Android does: onStartCommand, or onHandleIntent for an IntentService. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            ServiceController<?> controller = controller(
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // onHandleIntent runs on the caller's thread, so the work is done before deliver
            // returns; anything it posts still needs the main looper.
            if (controller.get() instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            else {
                // The same controller is used, so the intent reaches the existing instance.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and delivers started intents; true when there was anything to do. */
    boolean step() {
        // Read before idling, so queued tasks count as work even if they post nothing new.
        boolean busy = !shadowOf(android.os.Looper.getMainLooper()).isIdle();
        ShadowLooper.idleMainLooper();
        // The update busy = true runs after each intent, so a single delivered intent marks the
        // step busy; tasks that intent posts wait for the next step.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            // Robolectric lists bindService's intents too; a start of AudioCacheService has an action.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                deliver(intent);
        }
        return busy;
    }

    /** Steps until the condition holds; background work (downloads, file tasks) runs meanwhile. */
    void runUntil(BooleanSupplier condition) {
        // Wall-clock limit of 20 seconds. The condition is checked first, so a condition already
        // true returns without stepping.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (!step())
                sleep();
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
        }
    }

    /** Steps until nothing has been left to do for half a second, then lets a frame lay out the views. */
    void settle() {
        // Each busy step resets the quiet time, so settling takes at least 500 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            if (step())
                quietSince = System.currentTimeMillis();
            else
                sleep();
        }
        // 100 ms of looper time runs delayed callbacks such as the frame that lays out views.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the caller keeps looping.
            Thread.currentThread().interrupt();
        }
    }
}
