import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts MMDMidlet in MicroEmulator without a window, as the host starts it,
 * presses the canvas's keys and reads what the game keeps.
 */
public class Game
{
    /**
     * Raw key codes handed straight to canvas.keyPressed, so they must match the codes GameCanvas
     * reads.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;

    public MMDMidlet midlet;
    public GameCanvas canvas;

    /** Starts the MIDlet with empty record stores. */
    public static Game start() throws Exception
    {
        return start(false);
    }

    /** Starts the MIDlet again, keeping the record stores of the one before. */
    public static Game restart() throws Exception
    {
        return start(true);
    }

    private static Game start(boolean keepStores) throws Exception
    {
        // The JDK decoder refuses a PNG whose palette changed without its CRC, and Headless does
        // not go through Launcher, so the check is turned off here too.
        sun.awt.image.PNGImageDecoder.setCheckCRC(false);
        // MIDletBridge is static, so only the first test in the JVM boots the emulator; later
        // tests reuse it and start a new MIDlet instance.
        if (MIDletBridge.getMicroEmulator() == null) {
            // With "--rms memory" the record stores stay in memory, so deleteStores below is what
            // gives each start empty stores.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MMDMidlet"});
        } else {
            MMDMidlet running = (MMDMidlet)MIDletBridge.getCurrentMIDlet();
            if (running != null) {
                running.pause();                 // idle the game loop, then end the MIDlet
                // Gives the paused game loop time to go idle before destroyApp.
                Thread.sleep(100);
                running.destroyApp(true);
            }
            // restart() skips this, so the saved game and high score reach the next MIDlet.
            if (!keepStores) MIDletBridge.getRecordStoreManager().deleteStores();
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Game game = new Game();
        game.midlet = (MMDMidlet)MIDletBridge.getCurrentMIDlet();
        // The canvas is set some time after initMIDlet returns; poll for it for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while ((game.canvas = (GameCanvas)Display.getDisplay(game.midlet).getCurrent()) == null
               && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // State 5 is the title menu, reached only after loading is finished.
        game.waitFor(5, 20000);
        return game;
    }

    /** Waits for a screen, then a few frames more: setState clears a key pressed meanwhile. */
    public void waitFor(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (canvas.state != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + canvas.state + ", expected " + state);
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    /** New Game from the title screen; returns once the iris wipe has opened. */
    public void newGame() throws InterruptedException
    {
        press(SELECT);
        // State 6 is play.
        waitFor(6, 20000);
        while (canvas.isWiping()) Thread.sleep(10);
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
        // The pause after release keeps the next press from running into this one.
        Thread.sleep(100);
    }

    /** Plays level 1 to its boss and beats it: walks right, jumping, until the level ends. */
    public void beatBoss() throws InterruptedException
    {
        // The loop also ends if play stops for another reason; waitFor(7) then fails unless the
        // level-complete screen shows.
        long end = System.currentTimeMillis() + 90000;
        while (canvas.state == 6 && System.currentTimeMillis() < end) {
            hold(RIGHT, 600);
            press(UP);
        }
        waitFor(7, 10000);
    }

    /** Reads a private field of the MIDlet, for checks only. */
    public int field(String name) throws Exception
    {
        Field f = MMDMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        // Going through Number reads byte, short and int fields alike.
        return ((Number)f.get(midlet)).intValue();
    }

    /** The first record of a record store, as a stream; null when there is none. */
    public static DataInputStream record(String name) throws Exception
    {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // RMS record IDs start at 1, so this is the first record added.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Any failure gives null, including a missing store or a missing record 1.
            return null;
        }
    }
}
