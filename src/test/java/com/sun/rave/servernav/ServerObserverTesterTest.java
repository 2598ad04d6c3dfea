/*
 * Runs the tester program end to end: a JDK HttpServer on localhost:8080 answers every request
 * with 200 and no body, the shared observer polls at the fast test delay, and the test watches
 * System.out for the tester's messages as the web server starts and stops. All printed output is
 * compared at the end, so the order of observer and tester messages matters.
 */
package com.sun.rave.servernav;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** The tester program's server and listener against a web server on localhost:8080, where it polls. */
public class ServerObserverTesterTest {

    @Test
    public void testerHearsItsWebServerStartAndStop() throws Exception {
        // Fixed port because the tester's server polls localhost:8080; a backlog of 0 takes the
        // system default.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        web.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        // getInstance is the observer the tester listens to, so the delay and start apply to it.
        ServerObserver observer = ServerObserver.getInstance();
        ServerObserverTester tester = new ServerObserverTester();
        try {
            web.start();
            observer.setDelay(ServerObserverTest.DELAY);
            observer.start();
            tester.startListening();
            ServerObserverTest.await(() -> printed.toString().contains("My Server Started called"));
            web.stop(0);
            ServerObserverTest.await(() -> printed.toString().contains("My Server Stopped called"));
            tester.stopListening();
        } finally {
            // Stops the shared observer and restores System.out even when a wait times out, so
            // later tests are not affected.
            observer.stop();
            web.stop(0);
            System.setOut(out);
        }
        assertEquals(String.format("Starting Server Observation.%nMy Server Started called%n"
                + "My Server Stopped called%nStopping Server Observation.%n"), printed.toString());
    }
}
