package com.sun.rave.servernav;

/**
 * Class to allow servers to be observed with the ServerObserver.
 */
public class Server {

    String serverName = null;

    public Server() {

    }

    public void setName(String name) {
        this.serverName = name;
    }

    public String getName() {
        return this.serverName;
    }

    /**
     * Method for NetBeans users to implement to check if their server is
     * up or down.
     */
    public boolean check() {
        // Default always reports the server as up; subclasses override this with a real check.
        return true;
    }
}
