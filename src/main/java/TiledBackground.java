/*
 * Scrolls a large map of 8-pixel tiles through a small wrap-around buffer that is one tile larger
 * on every side than the visible view, redrawing only the strips of tiles that come into range.
 * The buffer is then copied into a view image; sprites are drawn onto that image, and
 * drawView(Graphics, ...) puts it on screen. tileMap, the map sizes, imageHeaders and
 * imagePalettes must be set before initBuffers and resetView. Each frame then needs drawView(x,
 * y), then the drawSprite calls, then drawView(g, ...), because drawView(x, y) repaints the whole
 * view image. Sprites are built lazily as PNG images and cached per image and palette pair.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground {
    private Image buffer      , viewImage;
    private Graphics bufferGraphics, viewGraphics;

    private DirectGraphics directGraphics;

    /**
     * Buffer size in tiles, two more than the visible blocks each way; bufferWidth and
     * bufferHeight give the same size in pixels.
     */
    private int tilesAcross, tilesDown;
    private int bufferWidth, bufferHeight;
    /**
     * Map pixel positions of the buffer's and the view's top-left corners; the buffer sits a tile
     * left of and above the view except near map edges.
     */
    private int mapX,    mapY;
    public  int viewX,   viewY;

    public Image tileSheet;
    /**
     * Per-image header bytes and per-palette byte blocks, combined in cacheImage; header bytes 2
     * and 3 are the hot-spot offsets used by drawSprite.
     */
    public byte[][] imageHeaders, imagePalettes;

    /**
     * Tile numbers row by row, widthInTiles per row; mapWidth and mapHeight are in pixels.
     */
    public short[] tileMap;
    public int widthInTiles, heightInTiles, mapWidth, mapHeight;

    /**
     * Built sprite images indexed by palette then image, null until first drawn.
     */
    private Image[][] cachedImages;

    /**
     * Fixed PNG pieces (signature, transparency chunk and end chunk) placed around the per-sprite
     * bytes.
     */
    private static final byte[] PNG_SIGNATURE = {(byte)0x89, 'P','N','G', '\r','\n',0x1A,'\n'};
    private static final byte[] PNG_TRANSPARENCY = {0,0, 0,1, 't','R','N','S', 0,'@',(byte)0xE6,(byte)0xD8,'f'};
    private static final byte[] PNG_END_CHUNK    = {0,0,0,0, 'I','E','N','D', (byte)0xAE,'B',0x60,(byte)0x82};


    /**
     * imagePalettes and imageHeaders must already be set, since the cache is sized from them. For
     * example, 22 by 26 blocks give a 24 by 28 tile buffer of 192 by 224 pixels and a 176 by 208
     * view.
     */
    public void initBuffers(int blocksAcross, int blocksDown)
    {
        tilesAcross   = blocksAcross + 2;
        tilesDown     = blocksDown   + 2;
        bufferWidth   = tilesAcross << 3;
        bufferHeight  = tilesDown   << 3;

        buffer         = Image.createImage(bufferWidth,  bufferHeight);
        bufferGraphics = buffer.getGraphics();
        viewImage      = Image.createImage(bufferWidth  - 16, bufferHeight - 16);
        viewGraphics   = viewImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(viewGraphics);

        cachedImages = new Image[imagePalettes.length][imageHeaders.length];
    }

    public void releaseBuffers()
    {
        buffer         = null;
        bufferGraphics = null;
        viewImage      = null;
        viewGraphics   = null;
        cachedImages   = null;
    }

    private void drawTiles(int x, int y, int width, int height, int offset)
    {
        int startX = x;

        // Buffer column wrapColumn holds the map's current left tile column, and columns to its
        // left hold map columns tilesAcross further right; rows wrap the same way.
        int wrapColumn     = (mapX >> 3) % tilesAcross;
        int wrapRow        = (mapY >> 3) % tilesDown;
        // Partly scrolled strips count as updated: with mapX & 7 = 3 and tilesDown = 28, the first
        // 84 >> 3 = 10 rows of the wrap column already hold the next map column, so they take the
        // offset too.
        int wrapColumnRows = (mapX & 7) * tilesDown >> 3;
        int wrapRowColumns = (mapY & 7) * tilesAcross >> 3;

        int tileLeft   = (mapX >> 3) - wrapColumn;
        int tileTop    = (mapY >> 3) - wrapRow;
        int index, offX, offY, w, th, tw;
        short tile;
        while (height > 0)
        {
            // Each pass covers the rest of one tile row, and the clip keeps drawing inside those
            // pixel rows.
            th = 8 - (y & 7);
            if (th > height) th = height;
            bufferGraphics.setClip(0, y, bufferWidth, th);

            x = startX;
            w = width;
            while (w > 0)
            {
                tw = 8 - (x & 7);
                if (tw > w) tw = w;

                offX = tileLeft + (x >> 3);
                offY = tileTop  + (y >> 3);
                if (x >> 3 < wrapColumn ||
                    (x >> 3 == wrapColumn &&
                     y >> 3 < wrapColumnRows)) offX += tilesAcross;
                if (y >> 3 < wrapRow ||
                    (y >> 3 == wrapRow &&
                     x >> 3 < wrapRowColumns)) offY += tilesDown;

                // Index in tileMap of the map tile for this buffer cell.
                index = offX + offY * widthInTiles;
                tile = tileMap[index];
                // With a nonzero offset, tileMap[index + offset] is the tile the cell held before
                // the scroll, so equal tiles are skipped. The sheet is a vertical strip of 8-pixel
                // tiles drawn shifted up by tile * 8 (tile 5 shifts it 40 pixels); the mask keeps
                // the low 15 bits of the tile number.
                if (offset == 0 || tile != tileMap[index + offset])
                    bufferGraphics.drawImage(tileSheet,
                                             x & ~7,
                                             (y & ~7) - ((tile << 3) & 0x3FFF8),
                                             20);
                x += tw;
                // Cell positions wrap at the buffer edges, so a span may cross the seam.
                if (x >= bufferWidth) x -= bufferWidth;
                w -= tw;
            }
            y += th;
            if (y >= bufferHeight) y -= bufferHeight;
            height -= th;
        }
    }

    private int clamp(int value, int min, int max)
    {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    private void tileBackground()
    {
        // Copies the wrapped buffer at offsets -viewX % bufferWidth and -viewY % bufferHeight,
        // with up to four copies closing the seam. For example, viewX = 100 with a 192-pixel
        // buffer draws copies at x = -100 and 92.
        for (int y = -viewY % bufferHeight; y < bufferHeight - 16; y += bufferHeight)
            for (int x = -viewX % bufferWidth;  x < bufferWidth  - 16; x += bufferWidth)
                viewGraphics.drawImage(buffer, x, y, 20);
    }

    /**
     * Places the view at (x, y) kept inside the map, and the buffer one tile up and left of it.
     * Every buffer cell is then redrawn with offset 0, because drawView(x, y) only fills changed
     * strips.
     */
    public void resetView(int x, int y)
    {
        viewX = clamp(x, 0,   mapWidth  - bufferWidth  + 16);
        viewY = clamp(y, 0,   mapHeight - bufferHeight + 16);
        mapX  = clamp(x-8, 0, mapWidth  - bufferWidth);
        mapY  = clamp(y-8, 0, mapHeight - bufferHeight);
        drawTiles(0, 0, bufferWidth, bufferHeight, 0);
        tileBackground();
    }

    public void drawView(int x, int y)
    {
        // Horizontal movement comes first: the view steps toward the clamped target in chunks that
        // never cross a tile boundary. For example, from viewX = 21 the chunk is 21 - 16 = 5
        // moving left, or 24 - 21 = 3 moving right.
        int newX = clamp(x,    0, mapWidth  - bufferWidth  + 16);
        int chunk;
        while (viewX > newX)
        {
            chunk = viewX - ((viewX - 1) & ~7);
            if (chunk > viewX - newX) chunk = viewX - newX;
            viewX -= chunk;

            // Within 8 pixels of a map edge the buffer already touches that edge, so only the view
            // moves and nothing is redrawn.
            if (viewX < 8 || viewX >= mapWidth - bufferWidth  + 8) continue;
            mapX -= chunk;
            // mapX changes before drawTiles so its wrap logic sees the new position. The strip
            // grows with the pixels moved: with tilesDown = 28 and mapX & 7 going from 3 to 2,
            // pixel rows 56 to 79 are redrawn. Eight such steps cover the whole column, and offset
            // tilesAcross compares with the tile being replaced.
            x =  (mapX & 7) * tilesDown;
            int top    = x & ~7;
            int bottom = ((mapX & 7) + chunk) * tilesDown;
            bottom &= ~7;
            drawTiles((mapX & ~7) % bufferWidth, top, 8, bottom - top, tilesAcross);
        }

        while (viewX < newX)
        {
            chunk = ((viewX + 8) & ~7) - viewX;
            if (chunk > newX - viewX) chunk = newX - viewX;
            viewX += chunk;

            if (viewX <= 8 || viewX > mapWidth - bufferWidth  + 8) continue;
            x =  (mapX & 7) * tilesDown;
            int top    = x & ~7;
            int bottom = ((mapX & 7) + chunk) * tilesDown;
            bottom &= ~7;
            // The strip lands at the old left column's buffer position, which becomes the new
            // right-hand column; offset -tilesAcross compares with the tile it held.
            int prevMapX = mapX;
            mapX += chunk;
            drawTiles((prevMapX & ~7) % bufferWidth, top, 8, bottom - top, -tilesAcross);
        }

        // The vertical pass reuses newX as its target and mirrors the horizontal one, redrawing
        // part of a tile row per pixel and comparing against the tile tilesDown rows away in
        // tileMap.
        newX = clamp(y, 0, mapHeight - bufferHeight + 16);

        while (viewY > newX)
        {
            chunk = viewY - ((viewY - 1) & ~7);
            if (chunk > viewY - newX) chunk = viewY - newX;
            viewY -= chunk;

            if (viewY < 8 || viewY >= mapHeight - bufferHeight  + 8) continue;
            mapY -= chunk;
            x  =  (mapY & 7) * tilesAcross;
            int top    = x & ~7;
            int bottom = ((mapY & 7) + chunk) * tilesAcross;
            bottom &= ~7;
            drawTiles(top, (mapY & ~7) % bufferHeight, bottom - top, 8, widthInTiles * tilesDown);
        }

        while (viewY < newX)
        {
            chunk = ((viewY + 8) & ~7) - viewY;
            if (chunk > newX - viewY) chunk = newX - viewY;
            viewY += chunk;

            if (viewY <= 8  || viewY > mapHeight - bufferHeight  + 8) continue;
            x =  (mapY & 7) * tilesAcross;
            int top    = x & ~7;
            int bottom = ((mapY & 7) + chunk) * tilesAcross;
            bottom &= ~7;
            int prevMapY = mapY;
            mapY += chunk;
            drawTiles(top, (prevMapY & ~7) % bufferHeight, bottom - top, 8, -widthInTiles * tilesDown);
        }

        // Rebuilds the whole view image from the buffer, covering anything drawn on it since the
        // last call.
        tileBackground();
    }

    /**
     * Assembles an in-memory PNG from the signature, 25 header bytes from h[4], the palette's
     * first 780 bytes, the transparency chunk, then 23 + (h[0] + 1) * h[1] bytes from h[29], and
     * the end chunk. The source arrays must be at least that long.
     */
    public void cacheImage(int image, int palette)
    {
        byte[] h = imageHeaders[image];
        byte[] p = imagePalettes[palette];
        int count = 23 + ((h[0] + 1) * h[1]);
        byte[] bytes = new byte[8+25 + 12 + 780 + 13 + count];
        System.arraycopy(PNG_SIGNATURE,     0, bytes, 0,        8);
        System.arraycopy(h,             4, bytes, 8,       25);  // 25
        System.arraycopy(p,                 0, bytes, 33,     780); // 8+25
        System.arraycopy(PNG_TRANSPARENCY,  0, bytes, 8+25+780,                  13);
        System.arraycopy(h,                29, bytes, 8+25+780+13,               count);
        System.arraycopy(PNG_END_CHUNK,     0, bytes, 8+25+780+13+count, 12);
        cachedImages[palette][image] = Image.createImage(bytes, 0, bytes.length);
    }

    public void drawSprite(int x, int y,
                           int image,   int palette,  int horizontalFlip)
    {
        byte[] h = imageHeaders[image];
        // Built on first use for each image and palette pair.
        if (cachedImages[palette][image] == null) cacheImage(image, palette);
        // Positions are in map pixels, with the view offset and hot spot subtracted. When flipped,
        // the hot spot is mirrored to h[0] - h[2]; for example, h[0] = 16 and h[2] = 4 put the
        // image 12 pixels left of x.
        if (horizontalFlip == 0)
            viewGraphics.drawImage(cachedImages[palette][image],
                                   x - viewX - h[2],
                                   y - viewY - h[3],
                                   20);
        else
        {
            int xPos = (h[0] - h[2]);
            directGraphics.drawImage(cachedImages[palette][image],
                                     x - viewX - xPos,
                                     y - viewY - h[3],
                                     20,
                                     DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    public void drawView(Graphics g, int x, int y)
    {
        g.drawImage(viewImage, x, y, 20);
    }
}
