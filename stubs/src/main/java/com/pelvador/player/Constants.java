package com.pelvador.player;

/**
 * Stand-in for the player module's constants: the player states.
 */
public class Constants {
    public enum State {
        IDLE, BUFFER, START, PAUSE, STOP, END
    }
}
