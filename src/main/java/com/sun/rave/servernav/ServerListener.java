/*
 * Callbacks a ServerObserver makes with a ServerEvent naming the server whose state changed.
 */
package com.sun.rave.servernav;

import java.util.EventListener;

/**
 * Listener added to the ServerObserver to hear when an observed server
 * starts or stops.
 */
public interface ServerListener extends EventListener {

    public void serverStarted(ServerEvent evt);

    public void serverStopped(ServerEvent evt);
}
