package com.pelvador.android.exoplayer2.text;

/**
 * Stand-in for the player module's text cue: one subtitle text.
 */
public class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
