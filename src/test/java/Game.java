import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts MMDMidlet in MicroEmulator without a window, as the host starts it,
 * and presses the canvas's keys.
 */
public class Game
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;

    public MMDMidlet midlet;
    public GameCanvas canvas;

    /** Starts the MIDlet; a second start in the same JVM keeps the record stores. */
    public static Game start() throws Exception
    {
        sun.awt.image.PNGImageDecoder.setCheckCRC(false);
        if (MIDletBridge.getMicroEmulator() == null)
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MMDMidlet"});
        else
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Game game = new Game();
        game.midlet = (MMDMidlet)MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 20000;
        while ((game.canvas = (GameCanvas)Display.getDisplay(game.midlet).getCurrent()) == null
               && System.currentTimeMillis() < end)
            Thread.sleep(10);
        game.waitFor(5, 20000);
        return game;
    }

    public void waitFor(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (canvas.state != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + canvas.state + ", expected " + state);
            Thread.sleep(10);
        }
    }

    /** Presses and lets go of a key, leaving the game a few frames to read it. */
    public void press(int key) throws InterruptedException
    {
        hold(key, 200);
    }

    public void hold(int key, long millis) throws InterruptedException
    {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }
}
