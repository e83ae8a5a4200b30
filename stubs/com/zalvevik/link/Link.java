/*
 * Stand-in for the part of the emulator core that hands consoles out: it takes consoles back.
 */
package com.zalvevik.link;

import java.util.ArrayList;
import java.util.List;

public class Link {
    final List<Console> released = new ArrayList<Console>();

    public synchronized void releaseConsole(Console console) {
        released.add(console);
    }
}
