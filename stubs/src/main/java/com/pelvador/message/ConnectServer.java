package com.pelvador.message;

/**
 * Stand-in for the maker's message connection: only its states are used.
 */
public class ConnectServer {
    public enum State {
        CONNECTED, DISCONNECTED
    }
}
