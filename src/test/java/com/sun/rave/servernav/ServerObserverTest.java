/*
 * Unit tests of ServerObserver, which checks its registered servers on another thread and tells
 * its listeners when a server's check result changes. SwitchedServer lets a test flip what check
 * returns, and Recorder keeps each event as "started name" or "stopped name" so whole sequences
 * can be compared as strings. Tests wait with await rather than fixed sleeps, then use someTicks
 * to let more sweeps pass before asserting that no extra events came. Each test gets a fresh
 * observer, which @After stops so no polling outlives the test.
 */
package com.sun.rave.servernav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class ServerObserverTest {

    /**
     * Poll delay in milliseconds; await's 250 tries of it give about five seconds, and someTicks
     * waits ten of it, 200 ms.
     */
    static final int DELAY = 20;

    /** A server that is up while the test says so. */
    static class SwitchedServer extends Server {
        /**
         * volatile because the test thread writes it while the observer's thread reads it in
         * check.
         */
        volatile boolean up;

        SwitchedServer(String name, boolean up) {
            setName(name);
            this.up = up;
        }

        public boolean check() {
            return up;
        }
    }

    /** Keeps the events it hears as "started name" and "stopped name". */
    static class Recorder implements ServerListener {
        /**
         * Copy-on-write lists because events are added on the observer's thread while the test
         * thread reads their size and contents.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Server> servers = new CopyOnWriteArrayList<>();

        public void serverStarted(ServerEvent evt) {
            servers.add(evt.getServer());
            events.add("started " + evt.getServer().getName());
        }

        public void serverStopped(ServerEvent evt) {
            servers.add(evt.getServer());
            events.add("stopped " + evt.getServer().getName());
        }
    }

    private final ServerObserver observer = new ServerObserver();

    @After
    public void stopObserving() {
        observer.stop();
    }

    /**
     * Tries up to 250 times, DELAY ms apart, and then asserts once more, so a condition never met
     * fails with "timed out" after about five seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(DELAY);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets some more ticks pass, so events that should not come would have come. */
    static void someTicks() throws InterruptedException {
        Thread.sleep(10 * DELAY);
    }

    @Test
    public void listenersHearAStartedServerWithTheServerInTheEvent() throws Exception {
        SwitchedServer server = new SwitchedServer("web", true);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        observer.setDelay(DELAY);
        assertEquals(DELAY, observer.getDelay());
        observer.addServer(server);
        observer.addListener(first);
        observer.addListener(second);
        observer.start();

        await(() -> !first.events.isEmpty() && !second.events.isEmpty());
        assertEquals("[started web]", first.events.toString());
        assertEquals("[started web]", second.events.toString());
        // assertSame shows the event carries the very server that was added, not a copy.
        assertSame(server, first.servers.get(0));
    }

    @Test
    public void eachChangeFiresOnceAndAStartAfterAStopFiresAgain() throws Exception {
        SwitchedServer server = new SwitchedServer("db", true);
        Recorder recorder = new Recorder();
        observer.setDelay(DELAY);
        observer.addServer(server);
        observer.addListener(recorder);
        observer.start();

        await(() -> recorder.events.size() == 1);
        // Each someTicks lets several sweeps see an unchanged state, so a repeated event would
        // push the count past the expected one.
        someTicks();
        server.up = false;
        await(() -> recorder.events.size() == 2);
        someTicks();
        server.up = true;
        await(() -> recorder.events.size() == 3);
        someTicks();
        assertEquals("[started db, stopped db, started db]", recorder.events.toString());
    }

    @Test
    public void eachServerFiresItsOwnChangesOnce() throws Exception {
        Recorder recorder = new Recorder();
        observer.setDelay(DELAY);
        observer.addListener(recorder);
        observer.addServer(new SwitchedServer("a", true));
        observer.start();
        await(() -> recorder.events.size() == 1);
        // Servers added after start are picked up by later sweeps.
        observer.addServer(new SwitchedServer("b", true));
        await(() -> recorder.events.size() == 2);
        // A server that is down when first seen is reported as "stopped c", so its first known
        // state is reported either way.
        observer.addServer(new SwitchedServer("c", false));
        await(() -> recorder.events.size() == 3);
        someTicks();
        assertEquals("[started a, started b, stopped c]", recorder.events.toString());
    }

    @Test
    public void aSweepBrokenOffByAFailingCheckDoesNotStopLaterSweeps() throws Exception {
        Recorder recorder = new Recorder();
        observer.setDelay(DELAY);
        observer.addListener(recorder);
        // Throws on its first check only; the test expects a later sweep to report it started
        // anyway.
        observer.addServer(new SwitchedServer("flaky", true) {
            boolean failed;

            public boolean check() {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("the first check fails");
                }
                return up;
            }
        });
        observer.start();
        await(() -> recorder.events.size() == 1);
        assertEquals("[started flaky]", recorder.events.toString());
    }

    @Test
    public void aServerAddedDuringASweepLetsTheSweepFinish() throws Exception {
        CountDownLatch checking = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        Recorder recorder = new Recorder();
        // Only the first check to run, whichever server it is for, takes the compareAndSet and
        // blocks on release; every other check returns at once.
        class HeldServer extends SwitchedServer {
            HeldServer(String name) {
                super(name, true);
            }

            public boolean check() {
                if (held.compareAndSet(false, true)) {
                    checking.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                return up;
            }
        }
        observer.setDelay(DELAY);
        observer.addListener(recorder);
        observer.addServer(new HeldServer("a"));
        observer.addServer(new HeldServer("b"));
        observer.start();
        assertTrue("no check started", checking.await(5, TimeUnit.SECONDS));
        // While a check is blocked, the observer is stopped and a server is added; after release
        // the sweep must still report both a and b.
        observer.stop();
        observer.addServer(new SwitchedServer("late", true));
        release.countDown();
        await(() -> recorder.events.size() == 2);
        assertTrue(recorder.events.toString(), recorder.events.contains("started a")
                && recorder.events.contains("started b"));
    }

    @Test
    public void removedServersAndListenersGetNoEvents() throws Exception {
        SwitchedServer server = new SwitchedServer("db", true);
        // Down at first, so it would fire "stopped old" if its removal before start did not hold.
        SwitchedServer removedBeforeStart = new SwitchedServer("old", false);
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        observer.setDelay(DELAY);
        observer.addServer(server);
        observer.addServer(removedBeforeStart);
        observer.removeServer(removedBeforeStart);
        observer.addListener(kept);
        observer.addListener(removed);
        observer.start();
        await(() -> kept.events.size() == 1 && removed.events.size() == 1);

        // From here the removed listener must get nothing, and the server removed after its stop
        // must fire nothing when it comes back up.
        observer.removeListener(removed);
        server.up = false;
        await(() -> kept.events.size() == 2);
        observer.removeServer(server);
        server.up = true;
        someTicks();
        assertEquals("[started db, stopped db]", kept.events.toString());
        assertEquals("[started db]", removed.events.toString());
    }

    @Test
    public void startAndStopPrintOnlyWhenTheTimerChanges() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out for the start and stop messages; the finally block restores it even
        // if a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            observer.start();
            observer.start();
            observer.stop();
            observer.stop();
        } finally {
            System.setOut(out);
        }
        // %n matches the platform line separator println writes; the repeated start and stop print
        // nothing.
        assertEquals(String.format("Starting Server Observation.%nStopping Server Observation.%n"),
                printed.toString());
    }
}
