/*
 * Each test starts a fresh MIDlet with empty record stores through Game.start, which returns once
 * the canvas reaches the title menu (state 5). It then presses keys through the canvas and checks
 * the canvas fields. Game.press holds a key for 200 ms and then waits 100 ms more, so each
 * assertion reads the state after the game loop has had frames to act on the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, menu, about pages and exit. */
public class MenuTest
{
    @Test
    public void startLoadsEverythingThenShowsTheTitleWithTheDefaultHighScore() throws Exception
    {
        // Game.start blocks until state 5, so loading has finished before these checks. Because
        // the stores were deleted, the high score shown is the built-in 1000.
        Game game = Game.start();
        assertTrue(game.canvas.loadTotal > 0);
        assertEquals(game.canvas.loadTotal, game.canvas.loadProgress);
        assertEquals(1000, game.canvas.highScore);
        assertEquals(1, game.canvas.menuSelection);           // New Game
    }

    @Test
    public void upAndDownSkipContinueAndResumeSavedWhenThereIsNone() throws Exception
    {
        Game game = Game.start();
        // With no game in progress and no save, selections 0 and 2 are skipped. DOWN from 1 lands
        // on 3, and the list wraps between 4 and 1 in both directions: UP from 4 goes to 3, then
        // straight to 1.
        game.press(Game.DOWN);
        assertEquals(3, game.canvas.menuSelection);           // About
        game.press(Game.DOWN);
        assertEquals(4, game.canvas.menuSelection);           // Exit
        game.press(Game.DOWN);
        assertEquals(1, game.canvas.menuSelection);           // New Game
        game.press(Game.UP);
        assertEquals(4, game.canvas.menuSelection);
        game.press(Game.UP);
        game.press(Game.UP);
        assertEquals(1, game.canvas.menuSelection);
    }

    @Test
    public void aboutShowsFourPagesThenGoesBackToTheMenu() throws Exception
    {
        Game game = Game.start();
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertEquals(10, game.canvas.state);
        assertEquals(0, game.canvas.aboutPage);
        // LEFT on page 0 keeps page 0, so pages do not wrap backwards. A RIGHT on the last page,
        // page 3, leaves About for the menu.
        game.press(Game.LEFT);
        assertEquals(0, game.canvas.aboutPage);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        assertEquals(3, game.canvas.aboutPage);
        game.press(Game.LEFT);
        assertEquals(2, game.canvas.aboutPage);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        assertEquals(5, game.canvas.state);
        // SELECT reopens About because the selection stayed on About after returning to the menu.
        game.press(Game.SELECT);                               // About again,
        game.press(Game.SOFT);                                 // a soft key goes back
        assertEquals(5, game.canvas.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Game game = Game.start();
        // UP from New Game wraps to Exit (4), and selecting it ends the MIDlet, so the bridge
        // reports no current MIDlet.
        game.press(Game.UP);
        game.press(Game.SELECT);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
