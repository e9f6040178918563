package com.pelvador.player.stream.play;

/**
 * Stand-in for the player module's audio player type.
 */
public interface IVHAudioPlayer {
}
