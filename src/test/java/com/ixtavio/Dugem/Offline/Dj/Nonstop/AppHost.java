package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it creates the app's services, connects their
 * binders for bindService, and hands each intent passed to startService to its service.
 */
public class AppHost {
    /** The host of the test before: its services' worker threads end when a new host starts. */
    private static AppHost last;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /**
     * Ends the previous host's IntentService threads, then creates every service the manifest
     * declares, so that bindService finds a binder before any screen starts.
     */
    public AppHost() {
        if (last != null) {
            for (Service service : last.services.values()) {
                // Only an IntentService keeps a worker looper in mServiceLooper, and quitting it
                // ends that thread.
                if (service instanceof IntentService) {
                    ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).quit();
                }
            }
        }
        // Set before the services are created, so the next host quits these workers too.
        last = this;
        try {
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            // The array is null when the manifest declares no services.
            if (declared != null) {
                for (ServiceInfo info : declared) {
                    service(info.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of the named service, created and bound on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // Keyed by class name, so service(Class) and service(String) return the same instance.
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
            ComponentName name = new ComponentName(app, className);
            IBinder binder = service.onBind(new Intent().setComponent(name));
            // Robolectric connects a bind to the binder registered for its intent, else to a
            // single default one: the screens bind the player, so that is the default.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
            // The class must match exactly, so a subclass never becomes the default binder.
            if (service.getClass() == AudioService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
        return (T) service;
    }

    public <T extends Service> T service(Class<T> type) {
        return service(type.getName());
    }

    /** Runs the main looper's work and the started services until neither has anything left. */
    public void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes one started intent; the loop ends once the queue is empty after an
            // idle.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // An intent without a component names no service to route it to, so it is dropped.
            if (intent.getComponent() == null) {
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            // startId counts up from 1 across all services of this host.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // onHandleIntent runs on the service's worker thread, as on a device: wait for it.
                CountDownLatch done = new CountDownLatch(1);
                // The looper runs posts in order, so this one runs only after onHandleIntent has
                // finished for every intent queued before it.
                new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
                try {
                    // A hung worker fails the test after 10 s instead of hanging it.
                    if (!done.await(10, TimeUnit.SECONDS)) {
                        throw new AssertionError("worker timed out");
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs as {@link #run()} until the condition holds, waiting for background threads. */
    public void runUntil(BooleanSupplier done) {
        // The 10 s deadline covers the whole wait, not each round; the condition is checked at
        // least once after the first run.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 10 ms pause lets download and task threads move on before the main looper
                // runs again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            run();
        }
    }
}
