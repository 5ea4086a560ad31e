// Stand-in for the handset's Nokia UI API (not served by any registry): a Canvas that
// takes the whole screen, as the phone's FullCanvas does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /**
     * Unlike Nokia's FullCanvas, which throws on addCommand, this one accepts commands.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
