package com.pelvador.player;

/**
 * Stand-in for the player module's player type.
 */
public interface VHPlayer {
    void init(String playbackId, String accessToken);

    Constants.State getState();

    void prepare();

    void setLogParam(String logParam);

    void setListener(VHPlayerListener listener);

    void setWaterMark(String url, int position, float alpha);
}
