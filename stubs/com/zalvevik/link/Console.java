/*
 * Stand-in for the emulator core's console, which can't be had here: it keeps the keys and the
 * state it was given and forgets them on reset.
 */
package com.zalvevik.link;

public class Console {
    int keys;
    byte[] state;

    public void setKeys(int keys) {
        this.keys = keys;
    }

    public void reset(boolean hard) {
        keys = 0;
        state = null;
    }

    /* Returns 0 when the state is taken, -1 for an empty one. */
    public int loadStateFromMemory(byte[] state) {
        if (state.length == 0) {
            return -1;
        }
        this.state = state.clone();
        return 0;
    }
}
