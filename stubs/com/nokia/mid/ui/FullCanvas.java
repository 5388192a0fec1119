// Stand-in for the Nokia UI API's FullCanvas, written from this game's callers: a Canvas in
// full-screen mode. It runs on the emulator's class path, not inside the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
