package com.draderen.queendailyoffical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part for the app under Robolectric, which only records started services: it
 * runs AudioCacheService for the screens to bind, hands each started service its intent through
 * onStartCommand, lets IntentServices work on their own threads, and waits until all the work,
 * background tasks and broadcasts are done. External storage is mounted, as on a phone.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class so each service has one instance, as on a device; insertion order keeps the
     * order they were started in.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Grows across all intents, so every start gets its own id.
     */
    private int startId;

    Host() {
        // Each host is a new process: its singletons start empty, with no receivers of the last.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache maps are static, so entries from an earlier test would otherwise remain.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only created, never started: the screens bind to it and get this binder.
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent(app, AudioCacheService.class)));
    }

    AudioCacheService cacheService() {
        return (AudioCacheService)running.get(AudioCacheService.class).get();
    }

    /**
     * Runs what the app has started, round by round, until nothing more is started: the started
     * intents reach onStartCommand, then the services' workers run, then the main thread gets
     * what they sent.
     */
    void run() throws Exception {
        // A worker may start more services, so rounds repeat until one starts nothing.
        boolean busy = true;
        while (busy) {
            busy = deliver();
            // Copied because entries are removed inside the loop.
            for (final Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
                if (entry.getValue().get() instanceof IntentService) {
                    shadowOf(workerLooper(entry.getValue().get())).idle();
                    // An IntentService is done once its worker is drained, so it is removed and
                    // the next intent builds a new one with a held worker.
                    entry.getValue().destroy();
                    running.remove(entry.getKey());
                    busy = true;
                }
            }
            // Runs even when nothing was started, so broadcasts the workers sent still reach the
            // main thread.
            settle();
        }
    }

    /**
     * Hands every started intent to its service's onStartCommand, as Android does on the main
     * thread while the workers are busy; the workers wait for run. Tells whether there was any.
     */
    boolean deliver() throws Exception {
        boolean delivered = false;
        // Drains the whole queue of started intents in this round.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Robolectric records the screens' plain bind intent among the started ones.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // The intent must name its service class explicitly, since controller() reads it
                // from the component.
                controller(intent).withIntent(intent).startCommand(0, ++startId);
                delivered = true;
            }
        }
        return delivered;
    }

    /**
     * Waits for the AsyncTasks and delivers what the main thread has been sent.
     */
    void settle() throws Exception {
        // The empty task runs only after every task queued before it, so get() returns once they
        // are done.
        final FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        // Then delivers what those tasks and the workers posted to the main thread, results and
        // broadcasts included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(final Intent intent) throws Exception {
        final Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            if (controller.get() instanceof IntentService) {
                // Held until run, so that every intent of the round reaches onStartCommand first.
                shadowOf(workerLooper(controller.get())).pause();
            }
            running.put(serviceClass, controller);
        }
        return controller;
    }

    private static Looper workerLooper(final Service service) {
        // The private field IntentService keeps its worker looper in.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }
}
