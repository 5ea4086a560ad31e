/*
 * Each test opens level 1 with Game.newGame, which returns once play (state 6) is up and the iris
 * wipe has finished. It then holds keys for set times and reads the MIDlet's public fields, or
 * private ones such as health and cam_xPos through reflection. The position checks rest on level
 * 1's layout: a floor 40 pixels above the start, a pillar that stops the player at x 128, and a
 * gate the player restarts 4 pixels left of, at x 246. All waits are wall-clock sleeps, so each
 * asserted value needs the game to settle within them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Level 1 played with the keys: start, moving, dust and attacks, harm, pause. */
public class PlayTest
{
    @Test
    public void newGameStartsLevelOneWithThreeLivesFullHealthAndTheClockRunning() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        assertEquals(0, game.midlet.currentLevel);
        assertEquals(3, game.midlet.lives);
        assertEquals(6, game.field("health"));
        assertEquals(0, game.midlet.score);
        int time = game.midlet.timeLeft;
        // 1.5 s gives the countdown time to tick at least once. The banner may already be gone by
        // then, so either it or a positive slideState counts as the stage start.
        Thread.sleep(1500);
        assertTrue(game.midlet.timeLeft < time);
        assertTrue(game.midlet.showStageBanner || game.field("slideState") > 0);
    }

    @Test
    public void thePlayerWalksJumpsOntoAFloorDropsThroughItAndIsStoppedByWallsAndCeilings() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        int x = game.midlet.playerX, ground = game.midlet.playerY;
        game.press(Game.UP);                                   // jump onto the floor above
        // A straight-up jump keeps x unchanged and, after 1.2 s, must have landed exactly 40
        // pixels higher, on the floor above.
        Thread.sleep(1200);
        assertEquals(x, game.midlet.playerX);
        assertEquals(ground - 40, game.midlet.playerY);
        // Holding DOWN for 600 ms drops through that floor, and the 800 ms that follow let the
        // player fall back to the starting ground.
        game.hold(Game.DOWN, 600);                             // drop through it
        Thread.sleep(800);
        assertEquals(ground, game.midlet.playerY);
        game.hold(Game.LEFT, 1500);                            // up to the pillar
        Thread.sleep(800);
        assertEquals(128, game.midlet.playerX);
        // cam_xPos must end more than 68 pixels left of the starting x, showing the camera
        // scrolled with the walk.
        assertTrue(game.field("cam_xPos") < x - 68);           // the camera followed
        int top = ground;
        game.press(Game.UP);                                   // under the ceiling
        // Sampling playerY every 50 ms for about a second keeps the jump's highest point (the
        // smallest y). Staying at 168 or below shows the ceiling cut the jump short.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) top = Math.min(top, game.midlet.playerY);
        assertTrue(top >= 168);                                // not above the ceiling's top
    }

    @Test
    public void dustIsDrawnInAndSpentOnAttacksThatBeatMonsters() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        game.hold(Game.LEFT, 1500);                            // a small and a big dust
        Thread.sleep(1500);
        // After the walk left, collecting both dusts leaves coins at 11.
        assertEquals(11, game.midlet.coins);
        boolean spent = false;
        long end = System.currentTimeMillis() + 30000;
        // The loop alternates walking right and jumping until any score appears or 30 s pass. A
        // drop in coins seen during any hold counts as dust spent.
        while (game.midlet.score == 0 && System.currentTimeMillis() < end) {
            spent |= dustSpent(game, Game.RIGHT, 600);         // jump on the monster
            spent |= dustSpent(game, Game.UP, 800);
        }
        assertTrue(game.midlet.score > 0);                     // a monster beaten,
        assertTrue(spent);                                     // dust spent on the attacks
    }

    @Test
    public void monstersHurtTheExtraLifeHealsAndALostLifeRestartsAtTheGate() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        // The 1.5 s walk right passes the gate and takes the extra life, raising lives from 3 to
        // 4. It then runs into a monster, whose hit must leave health below 9.
        game.hold(Game.RIGHT, 1500);                           // gate, extra life, monster
        Thread.sleep(2000);
        assertEquals(4, game.midlet.lives);
        assertTrue(game.field("health") < 9);
        // With timeLeft at 1, the clock runs out on its next tick and costs a life. After 4 s,
        // lives are back to 3, health is 6, the clock is 300, and the player stands at x 246.
        game.midlet.timeLeft = 1;                              // time runs out
        Thread.sleep(4000);
        assertEquals(3, game.midlet.lives);
        assertEquals(6, game.field("health"));
        assertEquals(300, game.midlet.timeLeft);
        assertEquals(250 - 4, game.midlet.playerX);             // back at the gate
    }

    @Test
    public void aSoftKeyPausesToTheMenuWhereContinueGoesBackToPlay() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        game.hold(Game.RIGHT, 300);
        Thread.sleep(1000);
        int x = game.midlet.playerX;
        // The soft key opens the menu with Continue (0) selected. Choosing it returns to play with
        // playerX unchanged, so the pause froze the player.
        game.press(Game.SOFT);
        assertEquals(5, game.canvas.state);
        assertEquals(0, game.canvas.menuSelection);            // Continue
        game.press(Game.SELECT);
        assertEquals(6, game.canvas.state);
        assertEquals(x, game.midlet.playerX);
        // hideNotify drops the canvas to state 0, and showNotify brings back the menu, not play.
        game.canvas.hideNotify();
        assertEquals(0, game.canvas.state);
        game.canvas.showNotify();
        assertEquals(5, game.canvas.state);
        // A pause and start from the platform leaves the menu in place, where SELECT (still
        // Continue) resumes play.
        MIDletAccess platform = MIDletBridge.getMIDletAccess(game.midlet);
        platform.pauseApp();                                    // a call comes in, then ends
        platform.startApp();
        game.press(Game.SELECT);
        assertEquals(6, game.canvas.state);
    }

    /** Holds a key; whether the dust went down meanwhile. */
    private static boolean dustSpent(Game game, int key, long millis) throws InterruptedException
    {
        boolean spent = false;
        int coins = game.midlet.coins;
        game.canvas.keyPressed(key);
        // The loop samples every 5 ms while the key stays down. Comparing each sample with the one
        // before catches a drop even when later pickups raise coins again.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            spent |= game.midlet.coins < coins;
            coins = game.midlet.coins;
        }
        game.canvas.keyReleased(key);
        return spent;
    }
}
