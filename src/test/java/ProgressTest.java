/*
 * The tests end level 1 by play or by writing the MIDlet's public fields, then check the
 * level-complete (7), game-over (8) and game-complete (9) screens. They also check two record
 * stores. "L" holds a level byte, a lives byte and a score int; its level byte is -1 when nothing
 * is left to resume. "H" holds the high score as an int. Game.restart keeps the in-memory stores,
 * so a second MIDlet sees what the first one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The boss, level bonus, next level, game complete, game over, high score and saved game. */
public class ProgressTest
{
    @Test
    public void beatingTheBossEndsTheLevelAddsTheBonusAndSavesProgressAndHighScore() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        game.beatBoss();
        MMDMidlet m = game.midlet;
        // The bonus is coins × 100 + timeLeft × bestCombo + lives × 250. For example, 11 coins,
        // 200 seconds, a combo of 2 and 3 lives give 1100 + 400 + 750 = 2250. A further 10000 on
        // top is also accepted.
        int bonus = m.coins * 100 + m.timeLeft * m.bestCombo + m.lives * 250;
        assertTrue(game.canvas.levelBonus == bonus || game.canvas.levelBonus == bonus + 10000);
        // The score must hold at least the bonus plus 1000 more from the boss.
        assertTrue(m.score >= game.canvas.levelBonus + 1000);  // boss score and bonus
        DataInputStream saved = Game.record("L");
        // The saved level byte is the level just beaten (0), while resuming loads the level after
        // it.
        assertEquals(0, saved.readByte());
        assertEquals(m.lives, saved.readByte());
        assertEquals(m.score, saved.readInt());
        assertEquals(m.score, Game.record("H").readInt());
        assertEquals(m.score, game.canvas.highScore);
    }

    @Test
    public void selectOnTheLevelCompleteScreenLoadsTheNextLevel() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        game.beatBoss();
        int score = game.midlet.score;
        // SELECT on the level-complete screen loads level index 1, keeping the score and starting
        // coins at 0.
        game.press(Game.SELECT);
        game.waitFor(6, 20000);
        assertEquals(1, game.midlet.currentLevel);
        assertEquals(score, game.midlet.score);
        assertEquals(0, game.midlet.coins);
    }

    @Test
    public void theLastLevelCompleteShowsTheGameCompleteScreen() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        // With currentLevel set to 6, this boss is the seventh and last. The save gets level byte
        // -1, and SELECT goes through state 9 back to the menu on New Game.
        game.midlet.currentLevel = 6;                           // playing level 7
        game.beatBoss();
        assertEquals(-1, Game.record("L").readByte());         // nothing left to resume
        game.press(Game.SELECT);
        game.waitFor(9, 5000);
        game.press(Game.SELECT);
        game.waitFor(5, 5000);
        assertEquals(1, game.canvas.menuSelection);
    }

    @Test
    public void theLastLifeLostEndsTheGameAndOnlyAHigherScoreIsKept() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        // Forcing a score of 5000 with one life and the clock at 1 ends the game. Since 5000 beats
        // the stored 1000, the score is flagged new and saved.
        game.midlet.score = 5000;
        game.midlet.lives = 1;
        game.midlet.timeLeft = 1;                               // time runs out
        game.waitFor(8, 10000);
        assertTrue(game.midlet.newHighScore);
        assertEquals(5000, game.canvas.highScore);
        game.press(Game.SELECT);
        game.waitFor(5, 5000);
        assertEquals(1, game.canvas.menuSelection);

        // The restarted MIDlet reads 5000 back from "H". A later 3000 is not higher, so neither
        // the flag nor the record changes.
        game = Game.restart();
        assertEquals(5000, game.canvas.highScore);
        game.newGame();
        game.midlet.score = 3000;
        game.midlet.lives = 1;
        game.midlet.timeLeft = 1;
        game.waitFor(8, 10000);
        assertFalse(game.midlet.newHighScore);
        assertEquals(5000, game.canvas.highScore);
        assertEquals(5000, Game.record("H").readInt());
    }

    @Test
    public void resumeSavedAfterARestartPlaysTheNextLevelWithTheSavedLivesAndScore() throws Exception
    {
        Game game = Game.start();
        game.newGame();
        game.beatBoss();
        int lives = game.midlet.lives, score = game.midlet.score;

        game = Game.restart();
        assertEquals(score, game.canvas.highScore);
        // With a save present, the menu opens on Resume Saved (2), and DOWN/UP no longer skip it.
        // Resuming plays level 1 with the saved lives and score.
        assertEquals(2, game.canvas.menuSelection);            // Resume Saved
        game.press(Game.DOWN);
        assertEquals(3, game.canvas.menuSelection);
        game.press(Game.UP);
        assertEquals(2, game.canvas.menuSelection);
        game.press(Game.SELECT);
        game.waitFor(6, 20000);
        assertEquals(1, game.midlet.currentLevel);
        assertEquals(lives, game.midlet.lives);
        assertEquals(score, game.midlet.score);
    }
}
