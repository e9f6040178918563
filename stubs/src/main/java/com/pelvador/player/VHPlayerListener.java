package com.pelvador.player;

/**
 * Stand-in for the player module's listener.
 */
public interface VHPlayerListener {
    void onStateChanged(Constants.State state);

    void onEvent(int code, String msg);

    void onError(int type, int code, String msg);
}
