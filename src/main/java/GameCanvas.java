/*
 * Runs the game's full-screen canvas. paint draws the screen picked by the integer state: the
 * loading logo with a percentage, the title with high score and current menu label, four pages of
 * about text, the live map view with a closing black wipe, the level summary, or game over and
 * completion. Scores and lives come from the midlet, and the picture comes from the
 * TiledBackground. Key events are reduced to two byte codes and a flag, exposed as public fields.
 * setState switches screens and forces an immediate repaint, while resetWipe followed by repeated
 * updateWipe calls animates the wipe.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
    /**
     * Screen selector read by paint and keyPressed: 2 loading, 3 blank, 5 title, 6 in game, 7
     * level done, 8 game over, 9 completed, 10 about.
     */
    public int    state;
    /**
     * About page from 0 to 3; setState resets it to 0 whenever state 10 is entered.
     */
    public int    aboutPage;
    /**
     * The loading percentage is loadProgress * 100 / loadTotal; nothing is drawn while loadTotal
     * is 0 or less, which also avoids dividing by zero.
     */
    public int    loadTotal, loadProgress;
    public TiledBackground map;
    private MMDMidlet midlet;

    /**
     * Horizontal direction still held down (10 or 11), or 0; it is copied back into lastKey when
     * up, down or select is released.
     */
    public byte   heldKey;
    public byte   lastKey;
    /**
     * Set by select or by other negative soft keys outside play; setState clears it on every
     * screen change.
     */
    public boolean selectPressed;

    private Image titleImage, logoImage;
    /**
     * Index into menuLabels of the single label drawn on the title screen; it starts at 1.
     */
    public  int   menuSelection;
    public  int   highScore, levelBonus;

    /**
     * Widths in pixels of the black bars closing in from the sides and from top and bottom; a wipe
     * runs while either is positive.
     */
    private short wipeX, wipeY;
    private static final String[] menuLabels =
        {"Continue", "New Game", "Resume Saved", "About", "Exit"};

    /**
     * Constructor.
     */
    public GameCanvas(TiledBackground m, MMDMidlet mdlt) {
        // Start on the loading screen so the first paint shows the logo.
        state = 2;
        map   = m;
        midlet= mdlt;
        selectPressed = false;
        menuSelection = 1;
        // A failed load leaves the images null, and the title screen then shows only the black
        // clear.
        try
        {
            titleImage = Image.createImage("/ts.png");
            logoImage  = Image.createImage("/ls.png");
        } catch (Exception e) {}
    }

    /**
     * Drops references so the images, map and midlet can be garbage collected; afterwards
     * hideNotify and showNotify do nothing because they check midlet for null.
     */
    public final void releaseResources() {
        midlet     = null;
        titleImage = null;
        logoImage  = null;
        map        = null;
    }

    public synchronized void paint(Graphics g) {
        // State 3 is set by setState right after the loading screen has been painted once, so
        // later repaints draw nothing at all.
        if (state == 3) return; // blank canvas on loading screen
        // Every screen but play is cleared to black over the fixed 176 by 208 area; in play the
        // map view is drawn without clearing.
        if (state != 6) {
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }
        // Text anchors are Graphics constants: 17 is TOP|HCENTER, 65 BASELINE|HCENTER, 40
        // BOTTOM|RIGHT, 36 BOTTOM|LEFT, 20 TOP|LEFT and 3 VCENTER|HCENTER; x = 88 is the
        // horizontal centre.
        switch (state) {
        case 10: // about
            // Lines step down by 13 pixels within a paragraph and by 19 or more between
            // paragraphs.
            int y = 1, x = 88;
            g.setColor(0xFFBB77);
            // Pages 0 and 1 share the ABOUT heading, page 2 shows controls and page 3 credits.
            if (aboutPage < 2) g.drawString("ABOUT",   x, y, 17);
            else if (aboutPage == 2) g.drawString("CONTROLS",   x, y, 17);
            else g.drawString("CREDITS",  x, y, 17);

            y += 17;
            g.setColor(0xFFFFFF);
            if (aboutPage == 0) {
                g.drawString("Guide Mayhem through",            x, y, 17);
                y += 13;
                g.drawString("Spottyland, killing monsters to",  x, y, 17);
                y += 13;
                g.drawString("gain magic dust for enhanced",     x, y, 17);
                y += 13;
                g.drawString("attack power!",                    x, y, 17);

                g.setColor(0xFFEEBB);
                y += 19;
                g.drawString("Each time you attack a monster",   x, y, 17);
                y += 13;
                g.drawString("your dust goes down. Chain",       x, y, 17);
                y += 13;
                g.drawString("enemies when in the air for",      x, y, 17);
                y += 13;
                g.drawString("extra damage!",                    x, y, 17);

                g.setColor(0xFFFFFF);
                y += 19;
                g.drawString("If a monster munches you, health", x, y, 17);
                y += 13;
                g.drawString("will pop out: collect it before",  x, y, 17);
                y += 13;
                g.drawString("it disappears. When you lose all", x, y, 17);
                y += 13;
                g.drawString("your health you lose a life!",     x, y, 17);
            } else if (aboutPage == 1) {
                g.drawString("Watch your time: it counts down.", x, y, 17);
                y += 13;
                g.drawString("When it gets to zero you will",    x, y, 17);
                y += 13;
                g.drawString("lose a life!",                     x, y, 17);

                g.setColor(0xFFEEBB);
                y += 19;
                g.drawString("Look out for extra lives:",        x, y, 17);
                y += 13;
                g.drawString("they also give you full health!",  x, y, 17);

                g.setColor(0xFFFFFF);
                y += 19;
                g.drawString("Gates can help you: if you die",   x, y, 17);
                y += 13;
                g.drawString("you will re-appear at the most",   x, y, 17);
                y += 13;
                g.drawString("recent one you activated!",        x, y, 17);

                g.setColor(0xFFEEBB);
                y += 19;
                g.drawString("Defeat the big boss to",           x, y, 17);
                y += 13;
                g.drawString("progress onto the next level.",    x, y, 17);
                y += 13;
                g.drawString("Watch out: he gets angry!",        x, y, 17);
            } else if (aboutPage == 2) {
                y += 7;
                g.drawString("Left/Right: Mayhem moves",         x, y, 17);

                g.setColor(0xFFEEBB);
                y += 25;
                g.drawString("Up: Mayhem jumps",                x, y, 17);

                g.setColor(0xFFFFFF);
                y += 25;
                g.drawString("Down: Mayhem ducks. Also makes",  x, y, 17);
                y += 13;
                g.drawString("Mayhem fall through some",        x, y, 17);
                y += 13;
                g.drawString("special floors",                  x, y, 17);

                g.setColor(0xFFEEBB);
                y += 25;
                g.drawString("At the end of each level your",   x, y, 17);
                y += 13;
                g.drawString("progress is saved. Resume Saved", x, y, 17);
                y += 13;
                g.drawString("from main menu can continue",     x, y, 17);
            } else if (aboutPage == 3) {
                g.drawString("Mayhem's Magic Dust",            x, y, 17);
                y += 17;
                g.drawString("Copyright Sample Studio",        x, y, 17);

                y += 29;
                g.drawString("Programming: Alex Example",      x, y, 17);
                y += 17;
                g.drawString("Graphics: Sam Example",          x, y, 17);

                y += 29;
                g.drawString("More info at",                   x, y, 17);
                y += 17;
                g.drawString("http://www.studio.example/MMD/", x, y, 17);

                g.setColor(0xFFEEBB);
                y += 29;
                g.drawString("Uses Transcend graphics engine", x, y, 17);
                y += 17;
                g.drawString("Copyright Example Engine Co.",   x, y, 17);

            }
            g.setColor(0xFFBB77);
            // Soft-key hints sit in the bottom corners; the last page reads Done instead of Next,
            // and page 0 has no Previous hint.
            if (aboutPage < 3) g.drawString("Next >",    175, 207, 40);
            else               g.drawString("Done >",    175, 207, 40);

            if (aboutPage > 0) g.drawString("< Previous", 1, 207, 36);
            break;

        case 5: // title screen
            if (titleImage != null)
            {
                g.drawImage(titleImage, 0, 0, 20);
                String s = "High Score " + highScore;
                g.setColor(0x00FFFFFF);
                g.drawString(s, 88, 139, 17);
                g.setColor(0xFFC800);
                g.drawString(menuLabels[menuSelection], 88, 162, 17);
            }
            break;

        case 2: // loading
            // Anchor 3 centres the logo on the middle of the screen (88, 104).
            g.drawImage(logoImage, 88, 104, 3);
            if (loadTotal > 0)
            {
                g.setColor(0x00FFFFFF);
                // Integer percentage, e.g. 3 of 8 steps gives 300 / 8 = 37%.
                g.drawString((loadProgress * 100 / loadTotal) + "%",
                                                               88, 144, 65);
            }
            break;

        case 6: // in game
            map.drawView(g, 0, 0);
            // Right after resetWipe (220 and 260) the four bars overlap and hide everything. With
            // 8 taken off per update, the view stays fully black until wipeY drops below 104 on
            // the 20th update, then opens toward the centre.
            if (isWiping())
            {
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, wipeX, 208);
                g.fillRect(176 - wipeX, 0, 176, 208);
                g.fillRect(0, 0, 176, wipeY);
                g.fillRect(0, 208 - wipeY, 176, 208);
            }
            break;

        case 7: // level done
            map.drawView(g, 0, 0);
            // Bold medium font for the summary; the first line's baseline is at y = 49.
            Font f = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_MEDIUM);
            g.setFont(f);
            String text = null;
            y = 19;
            y += 30;
            // One StringBuffer is reused for every line; delete(0, 999) empties it because
            // StringBuffer.delete clamps an end past the length.
            StringBuffer sb = new StringBuffer();
            // Each line shows raw values from the midlet beside their multiplier text; levelBonus
            // is shown as stored, not computed here.
            text = sb.delete(0, 999).append("Dust: ").append(midlet.coins).
                      append(" x ").append(100).toString();
            g.setColor(0xFF0000);
            g.drawString(text, 88, y, 65);

            y += 26;
            text = sb.delete(0, 999).append("Longest Chain: ").
                      append(midlet.bestCombo).toString();
            g.drawString(text, 88, y, 65);

            y += 15;
            text = sb.delete(0, 999).append("x Time Left: ").
                      append(midlet.timeLeft).toString();
            g.drawString(text, 88, y, 65);

            y += 26;
            text = sb.delete(0, 999).append("Lives: ").append(midlet.lives).
                      append(" x ").append(250).toString();
            g.drawString(text, 88, y, 65);

            y += 26;
            text = sb.delete(0, 999).append("Total Bonus: ").
                      append(levelBonus).toString();
            g.setColor(0xFFBB22);
            g.drawString(text, 88, y, 65);

            y += 30;
            text = sb.delete(0, 999).append("Total Score: ").
                      append(midlet.score).toString();
            g.setColor(0x00FFFFFF);
            g.drawString(text, 88, y, 65);
            f = null;
            break;

        case 8: // game over
        case 9: // game completed
            map.drawView(g, 0, 0);
            g.setColor(0x00FFFFFF);
            y = 50;
            y += 26;
            // A new high score replaces the final-score line with the high score; either label
            // sits at y = 76 and its value 16 pixels lower.
            if (midlet.newHighScore)
            {
                g.drawString("New High Score!",        88, y, 65);
                y += 16;
                g.drawString(String.valueOf(highScore), 88, y, 65);
            }
            else
            {
                g.drawString("Final Score",   88, y, 65);
                y += 16;
                g.drawString(String.valueOf(midlet.score), 88, y, 65);
            }

            // The bold font is set after the score lines, so it applies only to the completion
            // message.
            f = Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_MEDIUM);
            g.setFont(f);
            f = null;
            // Only the completed state adds the closing message; game over shows just the score.
            if (state == 9)
            {
                y += 36;
                g.drawString("Well done Mayhem!",     88, y, 65);
                y += 20;
                g.drawString("You have cleaned up",   88, y, 65);
                y += 15;
                g.drawString("Spottyland for good!",  88, y, 65);
            }

            break;
        }
    }

    public final boolean isWiping()
    {
        return (wipeX > 0 || wipeY > 0);
    }

    /**
     * Each call narrows both bars by 8 pixels; from resetWipe's values the wipe ends after 33
     * calls, with wipeY at -4 and wipeX at -44. Negative sizes make fillRect draw nothing, and the
     * right bar starts off-screen.
     */
    public final void updateWipe()
    {
        if (isWiping())
        {
            wipeX -= 8;
            wipeY -= 8;
        }
    }

    // 10 = right, 11 = left, 12 = down, 13 = jump
    public void keyPressed(int keyCode)
    {
        // Star and 1 to 5 steer left, while 0, pound and 6 to 9 steer right; both groups also set
        // heldKey. Codes -1 to -5 are up, down, right, left and select as labelled.
        switch (keyCode)
        {
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:     lastKey = 11; heldKey = 11; break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:     lastKey = 10; heldKey = 10; break;
            // Select jumps during play (state 6) and confirms everywhere else.
            case -5: /* select */     if (state == 6) lastKey = 13;
                                      else            selectPressed = true;
                                      break;
            case -4: /* right */      heldKey = 10; lastKey = 10; break;
            case -3: /* left */       heldKey = 11; lastKey = 11; break;
            // Up and down change only lastKey, so heldKey keeps any held direction.
            case -2: /* down */       lastKey = 12; break;
            case -1: /* up */         lastKey = 13; break;
            // Other codes below -5 confirm whenever state is above 4, play included; unlisted
            // positive codes are ignored.
            default:                  if (state > 4 && keyCode < -4) selectPressed = true;
        }
    }

    public void keyReleased(int keyCode)
    {
        // Releasing a keypad key or left or right clears both codes. Releasing up or down, or
        // select during play, hands lastKey back to heldKey and clears heldKey. For example,
        // holding right then pressing and releasing up leaves lastKey at 10.
        switch (keyCode)
        {
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:     lastKey = 0; heldKey = 0; break;
            case -5: /* select */     if (state == 6) { lastKey = heldKey; heldKey = 0; } break;
            case -3: /* left */
            case -4: /* right */      heldKey = 0; lastKey = 0; break;
            case -1: /* up */
            case -2: /* down */       lastKey = heldKey; heldKey = 0; break;
        }
    }

    /**
     * Pausing and resuming follow the canvas being hidden and shown.
     */
    public void hideNotify() {if (midlet != null) midlet.pause();}
    public void showNotify() {if (midlet != null) midlet.resume();}

    /**
     * repaint plus serviceRepaints paints the new screen before the method returns. For loading
     * (2) the logo is painted once, then state becomes 3 so later repaints draw nothing. A garbage
     * collection follows every switch, the about screen restarts at page 0, and any pending
     * confirm press is dropped.
     */
    public final void setState(int newState)
    {
        state = newState;
        repaint();
        serviceRepaints();

        if (newState == 2) state = 3; // clear canvas
        System.gc();

        if (newState == 10) aboutPage = 0;

        selectPressed = false;
    }

    public final void resetWipe()
    {
        // The bars start wider than the screen, 176 + 44 and 208 + 52, so the view stays black for
        // the first updates before opening; paint shows the timing.
        wipeX = 176 + 44;
        wipeY = 208 + 52;
    }
}
