/*
 * Stands in for the Android system in Robolectric tests. service builds one instance per Service
 * class on first use and reuses it afterwards. deliver passes the intents the app gave to
 * startService to onStartCommand on those instances, recording each one in started. serveBinds
 * routes three known bind intents to the same instances, and destroy ends them all. waitUntil
 * repeats delivering, running the main looper and sleeping until a condition holds or about ten
 * seconds pass.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the intents the app starts services with are handed to one instance
 * of each service, and the main thread runs while background work finishes.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * One counter shared by all services, so start ids run 1, 2, 3 and on in delivery order.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds and creates the service only on the first request, so later calls
        // and serviceFor get that same instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private Service serviceFor(Intent intent) {
        try {
            // The class comes from the intent's explicit component.
            return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screens' bindService calls reach the same service instances as their startService
     * calls.
     */
    void serveBinds() {
        final String prefix = "com.velsatia.JustinBieber10000Hours.";
        for (Intent intent : new Intent[]{new Intent(prefix + "audio.action.START", null, app, AudioService.class),
                new Intent(prefix + "audio.action.PLAY", null, app, AudioService.class),
                new Intent(prefix + "AudioCache.action.START", null, app, AudioCacheService.class)}) {
            // onBind is called on the shared instance now, so a later bindService with a matching
            // intent receives that binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    serviceFor(intent).onBind(intent));
        }
    }

    void deliver() {
        Intent intent;
        // Loops until the queue is empty, so intents started from within onStartCommand are
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            serviceFor(intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Ends the services, as the system does when the app's process goes.
     */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Clearing the map makes the next service call build new instances, as after a process
        // restart.
        services.clear();
    }

    void waitUntil(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            // Advances the main looper by 10 ms of scheduled time so posted and delayed messages
            // run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop about 10 s after the call
                // began.
                fail("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
