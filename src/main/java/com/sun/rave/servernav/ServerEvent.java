/*
 * Carries the Server that started or stopped; getServer casts the event source back to it.
 */
package com.sun.rave.servernav;

import java.util.EventObject;

/**
 * Event sent by the ServerObserver for the Server that started or stopped.
 */
public class ServerEvent extends EventObject {

    public ServerEvent(Server server) {
        super(server);
    }

    public Server getServer() {
        return (Server) getSource();
    }
}
