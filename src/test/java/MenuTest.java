import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void upAndDownMoveTheMenuAndSelectOnAboutOpensTheAboutPages() throws Exception
    {
        Game game = Game.start();
        assertEquals(1, game.canvas.menuSelection);           // New Game
        game.press(Game.DOWN);
        assertEquals(3, game.canvas.menuSelection);           // About: no saved game to resume
        game.press(Game.UP);
        assertEquals(1, game.canvas.menuSelection);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertEquals(10, game.canvas.state);
        assertEquals(0, game.canvas.aboutPage);
    }
}
