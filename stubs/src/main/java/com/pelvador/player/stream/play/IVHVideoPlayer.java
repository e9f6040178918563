package com.pelvador.player.stream.play;

/**
 * Stand-in for the player module's video player type.
 */
public interface IVHVideoPlayer {
}
