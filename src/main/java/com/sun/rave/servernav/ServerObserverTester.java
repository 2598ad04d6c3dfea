/*
 * Runs a one-off check of the shared ServerObserver against a web server on localhost port 8080.
 * main sets a five-second delay and starts the timer, then registers MyServer and MyListener,
 * waits one minute, unregisters both and waits another minute before stopping the timer. During
 * the listening minute, each sweep calls MyServer.check, and the observer reports start or stop
 * changes to MyListener, which records them in started.
 */
package com.sun.rave.servernav;

import java.io.InputStream;
import java.net.URL;

/**
 * The ServerObserverTester allows you to run this test class to see if the
 * ServerObserver can find a server running locally at port 8080.
 */
public class ServerObserverTester {

    /**
     * Written by MyListener on the observer's checking thread; true once the last event for
     * myServer was a start.
     */
    boolean started = false;

    MyServer myServer = new MyServer();

    // the same listener instance is added and removed
    MyListener myListener = new MyListener();

    public ServerObserverTester() {

    }

    public void startListening() {
        ServerObserver serverObserver = ServerObserver.getInstance();
        serverObserver.addServer(myServer);

        serverObserver.addListener(myListener);
    }

    public void stopListening() {
        ServerObserver serverObserver = ServerObserver.getInstance();

        serverObserver.removeServer(myServer);

        serverObserver.removeListener(myListener);
    }

    class MyServer extends Server {

        public MyServer() {
            setName("myServer");
        }

        //Example of how to check to see if a server is up or down
        public boolean check() {
            try {
                // Any exception, such as a refused connection or an error status, counts as down;
                // the stream is opened only to prove a response arrives.
                URL testURL = new URL("http://localhost:8080");
                InputStream is = testURL.openConnection().getInputStream();
                is.close();

                return true;

            } catch (Exception e) {
                return false;
            }
        }
    }

    class MyListener implements ServerListener {

        public void serverStopped(ServerEvent evt) {
            // Events are matched by the name "myServer", not by the instance.
            if(evt.getServer().getName().equals(myServer.getName())) {
                System.out.println("My Server Stopped called");
                started = false;
            }
        }

        public void serverStarted(ServerEvent evt) {
            if(evt.getServer().getName().equals(myServer.getName())) {
                System.out.println("My Server Started called");
                started = true;
            }
        }
    }

    public static void main(String[] args) {

        ServerObserver serverObserver = ServerObserver.getInstance();
        // At 5000 ms, the one-minute listening window gives about twelve sweeps.
        serverObserver.setDelay(5000);
        serverObserver.start();

        ServerObserverTester serverObserverTester = new ServerObserverTester();

        serverObserverTester.startListening();

        try {
            Thread.sleep(1*60*1000);
        } catch(Exception exc) {}

        serverObserverTester.stopListening();

        try {
            // The timer keeps firing here, but sweeps find no registered servers, so no events
            // arrive.
            Thread.sleep(1*60*1000);
        } catch(Exception exc) {}

        serverObserver.stop();
    }
}
