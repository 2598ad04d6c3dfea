package com.sun.rave.servernav;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Timer;

/**
 * ServerObserver class to allow NetBeans users to create Server objects
 * which will be polled to see if they are up or down.  The user should
 * provide his own Server implementation.
 */
public class ServerObserver {

    /**
     * Server does not override equals, so two distinct Server objects with the same name are both
     * observed.
     */
    private Set serverList = new CopyOnWriteArraySet();
    private Set listeners = new CopyOnWriteArraySet();
    private Timer taskTimer = null;
    private int delay = 1000;//1 sec
    private static ServerObserver instance = null;
    /**
     * Static, so a sweep running for any observer instance makes every instance skip its ticks.
     */
    private static boolean inProgress = false;


    /**
     * The servers whose start or stop was fired last. An event fires only when a server's state
     * differs from the last state fired for that server.
     */
    Set serverStartedFired = new HashSet();
    Set serverStoppedFired = new HashSet();

    ActionListener taskPerformer = new ActionListener() {

        // These views wrap the live sets, so servers and listeners added or removed later are seen
        // by the next sweep; each sweep iterates a snapshot of them.
        Set unmodifiableListeners  = Collections.unmodifiableSet(listeners);
        Set unmodifiableServerList = Collections.unmodifiableSet(serverList);

        public void actionPerformed(ActionEvent evt) {
            //We don't need to keep checking if we are already in progress.
            if(inProgress) {
                return;
            }
            inProgress = true;

            //We want the checking to be a low priority thread
            Thread performerThread = new Thread() {

                public void run() {

                    try {
                        Iterator iter = unmodifiableServerList.iterator();

                        while(iter.hasNext()) {
                            Server server = (Server) iter.next();
                            boolean isActive = server.check();
                            if(isActive) {

                                //Notification should only occur for important events, so we check
                                //we havent previously fired serverStartedFired already
                                //If the panels need to receieve a lot of notifications,
                                //they should make sure their refresh code is efficient
                                if(!serverStartedFired.contains(server)) {
                                    Iterator iter1 = unmodifiableListeners.iterator();
                                    while(iter1.hasNext()) {
                                        ServerListener listener = (ServerListener) iter1.next();
                                        listener.serverStarted(new ServerEvent(server));
                                    }
                                    //We are active, so by definition we havent fired stopped, and we have
                                    //fired started
                                    serverStoppedFired.remove(server);
                                    serverStartedFired.add(server);
                                }

                            } else {

                                if(!serverStoppedFired.contains(server)) {
                                    Iterator iter1 = unmodifiableListeners.iterator();
                                    while(iter1.hasNext()) {
                                        ServerListener listener = (ServerListener) iter1.next();
                                        listener.serverStopped(new ServerEvent(server));
                                    }
                                    //We are down, so by definition we havent fired started, and we have
                                    //fired stopped
                                    serverStoppedFired.add(server);
                                    serverStartedFired.remove(server);
                                }
                            }
                        }
                    } finally {
                        inProgress = false;
                    }
                }
            };
            //Set the priority lower that normal processes
            performerThread.setPriority(Thread.MIN_PRIORITY);
            performerThread.start();
        }
    };


    public ServerObserver() {
        // The timer is created stopped, with a 1000 ms delay; start() must be called before any
        // checks happen.
        taskTimer = new Timer(delay, taskPerformer);
    }

    /**
     * Pass in a Server to generate startup/shutdown notification for
     */
    public synchronized void addServer(Server server) {
        if(!serverList.contains(server)) {
            serverList.add(server);
        }
    }
    /**
     * Method to remove a server from being observed
     */
    public synchronized void removeServer(Server server) {
        if(serverList.contains(server)) {
            serverList.remove(server);
        }
    }
     
    public void addListener(ServerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServerListener listener) {
        listeners.remove(listener);
    }
     
    public static ServerObserver getInstance() {
        if(instance == null) {
            instance = new ServerObserver();
        }
        return instance;
    }
     
    /**
     * The delay is the time in milliseconds between "check"
     * calls to the server for start/stop. Be sure the check code is efficient
     * as well.  Also, be sure not to set the delay too frequently since that
     * will put a lot of overhead on the checking thread.
     *
     * Default delay is set to pulse every second
     */
    public void setDelay(int delay) {
        // Only the timer's delay changes. getDelay reads it back from the timer, not from the
        // delay field.
        taskTimer.setDelay(delay);
    }
     
    public int getDelay() {
        return taskTimer.getDelay();
    }
     
    /**
     * Start pulsing and checking to see if servers are up or down.
     * If you didn't already set a delay, it will be set to pulsing every second.
     */
    public void start() {
        // Calling start while running does nothing, so it is safe to repeat.
        if(!taskTimer.isRunning()) {
            System.out.println("Starting Server Observation.");
            taskTimer.start();
        }
    }
     
    /**
     * Stop the pulsing and checking to see if servers are up or down.
     */
    public void stop() {
        if(taskTimer.isRunning()) {
            System.out.println("Stopping Server Observation.");
            taskTimer.stop();
        }
    }
}
