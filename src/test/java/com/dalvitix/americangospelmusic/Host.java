/*
 * Drives services and loopers for Robolectric tests, where starts, stops and binds are otherwise
 * only recorded. launch and waitFor both lead into settle, which drains the recorded starts and
 * stops, runs the loopers and destroys services that stopped themselves, round after round, until
 * a round finds nothing to do. The static maps hold one controller per service class, the last
 * start id per class and the intents of pending binds. application() clears them whenever
 * Robolectric hands out a new application, so each entry point calls it before touching them. The
 * Binding shadow feeds bindService into the same maps and creates the service without starting it.
 */
package com.dalvitix.americangospelmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, where starting and binding a service are
 * only recorded: it runs each started service, hands bound clients their service's binder (through
 * the Binding shadow, named in robolectric.properties) and runs the loopers. The launcher and the
 * tests go through it alike.
 */
public final class Host {
    /**
     * The application the maps below belong to; compared by identity in application() to spot a
     * new test.
     */
    private static Application application;
    /**
     * One controller per service class; presence here means the service is running, and service()
     * reads it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start ids count up from 1 per class and are kept across destroy and re-create within one
     * test, so stoppedItself can match a stopSelf id against the newest start.
     */
    private static final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * Identity-based so that only the exact Intent objects passed to bindService are swallowed by
     * settle; an equal intent sent through startService still starts the service.
     */
    private static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

    private Host() {
    }

    /** Starts an activity as the system would, then settles. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // Clears any state left from an earlier test's application before the activity starts
        // services.
        application();
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        // setup() runs the activity through create, start and resume, so the services it starts or
        // binds are only recorded when settle runs.
        controller.setup();
        settle();
        return controller;
    }

    /**
     * Runs every recorded service start on its service (one instance per class, created on its first
     * start and destroyed once it stops itself or is stopped) and idles every looper, round after
     * round, until nothing is left.
     */
    public static void settle() {
        ShadowApplication app = shadowOf(application());
        // Caps the rounds so that work which keeps posting more work fails the test instead of
        // hanging it.
        for (int round = 0; round < 10000; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                busy = true;
                // Robolectric records a bind as a start too; the system does not start it.
                if (!binds.remove(intent)) start(intent);
            }
            while ((intent = app.getNextStoppedService()) != null) {
                // A stop for a service that is not running does not make the round busy.
                busy |= destroy(className(intent));
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                try {
                    if (looper == Looper.getMainLooper()) {
                        if (!shadow.isIdle()) busy = true;
                        // Idling the main looper also runs tasks it posts to itself, and a
                        // non-idle main looper keeps the loop going for another round.
                        shadow.idle();
                    } else {
                        boolean idle = shadow.isIdle();
                        // finishesWithin always runs first, even for an idle looper; only a looper
                        // that had work and finished it within 500 ms counts as busy, so a thread
                        // stuck on a long task cannot keep settle looping.
                        if (finishesWithin(looper, 500) && !idle) busy = true;
                    }
                } catch (IllegalStateException e) {
                    // The looper has quit: its thread is gone.
                }
            }
            // Copied to an array because destroy removes entries from running while the loop is
            // walking it.
            for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
                if (stoppedItself(cls)) busy |= destroy(cls);
            }
            if (!busy) return;
        }
        throw new AssertionError("the app never settled");
    }

    /**
     * Waits for the looper's current work, but not longer than the given time: a thread busy with a
     * long task (a download waiting on the network) is left running.
     */
    private static boolean finishesWithin(Looper looper, long millis) {
        CountDownLatch done = new CountDownLatch(1);
        // post fails on a looper that is quitting, which counts as finished since there is nothing
        // left to wait for.
        if (!new Handler(looper).post(done::countDown)) return true;
        try {
            // await returns false when the time runs out, leaving the looper's task running.
            return done.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until the condition holds, for work on real background threads; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Settles before every check so that results posted back from real threads are
            // delivered; the condition is checked before the deadline, so a timeout of 0 still
            // gets one try.
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                // Gives background threads time to make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        // Called so that a controller from a previous test's application is cleared and null is
        // returned instead.
        application();
        ServiceController<? extends Service> controller = running.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    private static Application application() {
        Application app = RuntimeEnvironment.getApplication();
        // Identity comparison: RuntimeEnvironment returns the same object for the whole test.
        if (app != application) {
            // Each test has a new application: nothing runs in it yet.
            application = app;
            running.clear();
            lastStartId.clear();
            binds.clear();
        }
        return app;
    }

    /** A bind creates the service if need be and hands its binder to the client. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                application();
                // Recorded before anything else so that settle skips the start Robolectric also
                // records for this bind.
                binds.add(intent);
                Class<?> cls = Class.forName(className(intent));
                // Creates the service if it is not running, without startCommand, and asks it for
                // a binder on every bind.
                IBinder binder = instance(cls, intent).get().onBind(intent);
                // Registers the binder so that super.bindService delivers it to the connection.
                shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return super.bindService(intent, connection, flags);
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> instance(Class<?> cls, Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // create() runs onCreate; the unchecked cast holds because only service component
            // names reach here.
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            running.put(cls, controller);
        }
        return controller;
    }

    private static void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(className(intent));
            // Example: the first start of a class gets id 1, a second one gets 2, even if the
            // service was destroyed in between.
            int startId = lastStartId.getOrDefault(cls, 0) + 1;
            lastStartId.put(cls, startId);
            // Flags are always 0; the intent is set on the controller so the service sees the one
            // that started it.
            instance(cls, intent).withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static boolean stoppedItself(Class<?> cls) {
        ShadowService shadow = shadowOf(running.get(cls).get());
        if (!shadow.isStoppedBySelf()) return false;
        // Takes whichever of stopSelf(id) and stopSelfResult(id) was called; an id of 0 stops the
        // service regardless of starts, otherwise it must equal the newest start id, so after
        // starts 1 and 2 a stopSelf(1) leaves it running.
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        return id == 0 || id == lastStartId.getOrDefault(cls, 0);
    }

    private static boolean destroy(String className) {
        // Recorded stops carry only a component name, so the running class is found by name.
        for (Class<?> cls : running.keySet()) {
            if (cls.getName().equals(className)) return destroy(cls);
        }
        return false;
    }

    private static boolean destroy(Class<?> cls) {
        // Removed before onDestroy runs, so service() returns null and the next start creates a
        // new instance.
        ServiceController<? extends Service> controller = running.remove(cls);
        if (controller == null) return false;
        controller.destroy();
        return true;
    }
}
