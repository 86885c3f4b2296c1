/*
 * Holds a scrolling tile map loaded from a packed resource: a grid of tile ids drawn from a tile
 * sheet image, plus a grid of cell values where cells holding 2 get the last frame of spriteSet
 * drawn over them. load reads the data and creates the offscreen cache image, which is static and
 * so shared by all instances. draw, through drawScrolledCache, paints into the cache only the
 * tiles that scrolled in, using drawTiles, then copies the wrapping cache to the screen in up to
 * four pieces. updateTile repaints one tile in the cache, reload rereads the map and marks the
 * cache stale, and release drops the data so that load must run again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tjge.GameMIDlet;

public final class TileMap
{

  public int viewWidth;
  public int viewHeight;
  public int scrollXpos;
  public int scrollYpos;

  // one row per cell line; element 0 holds the row type (0 empty, 1 raw, 2 run-length)
  private byte[][] cells;

  public static int cellWidth;
  public static int cellHeight;

  public int columns;
  public int rows;

  private int tileWidth;
  private int tileHeight;

  /**
   * Static, so a later load replaces the sheet for every instance and release clears it for all of
   * them.
   */
  private static Image imgTiles;

  /**
   * Tiles per row of the sheet; tile c sits at column c % cols, row c / cols.
   */
  private int cols;

  private byte[] tiles;

  public GlyphSheet spriteSet;
  public int originX;
  public int originY;

  /**
   * World pixel origin of the tiles held in the cache; a negative cacheX marks the cache as stale,
   * so the next drawScrolledCache repaints it fully.
   */
  private int cacheX;
  private int cacheY;
  private int cacheEndX;
  private int cacheEndY;
  /**
   * Created once by ensureCache and kept across loads, so the view size at the first load fixes
   * its size.
   */
  private static Image cacheImage;
  private static Graphics cacheGraphics;
  /**
   * Sizes read from the resource, forced to 8 for screen size class 3; they set the cache size,
   * cols and the cell grid dimensions.
   */
  private int baseTileWidth;
  private int baseTileHeight;
  private int baseCellWidth;
  private int baseCellHeight;

  public TileMap(int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
  }

  public final void setScroll(int x, int y)
  {
    scrollXpos = x;
    scrollYpos = y;
  }

  public final void resetCache()
  {
    cacheX = -1;
    cacheY = -1;
  }

  public final int getPixelWidth()
  {
    return tileWidth * columns;
  }

  public final int getPixelHeight()
  {
    return tileHeight * rows;
  }

  public final int getCellWidth()
  {
    return cellWidth;
  }

  public final int getCellHeight()
  {
    return cellHeight;
  }

  public final void draw(Graphics g)
  {
    drawScrolledCache(g, scrollXpos, scrollYpos, viewWidth, viewHeight);
  }

  /**
   * Wraps x and y into the map's pixel extent, forms a row-major index and reads the byte as
   * unsigned 0..255. Example with 8-pixel tiles and 28 columns: x = 230 wraps to 6, which is
   * column 0.
   */
  public final int getTileId(int x, int y)
  {
    int i = 0;
    x %= tileWidth * columns;
    y = ((y % (tileHeight * rows)) / tileHeight) * columns + x / tileWidth;
    if (tiles[y] >= 0)
      i = tiles[y];
    else
      i = 256 + tiles[y];
    if (i < 0)
      System.out.println("error index");
    return i;
  }

  /**
   * Keeps only the low 8 bits, so a tileId of -1 is stored as 0xFF and getTileId later reads it
   * back as 255.
   */
  public final void setTileId(int x, int y, int tileId)
  {
    x %= tileWidth * columns;
    y %= tileHeight * rows;
    y = (y / tileHeight) * columns + x / tileWidth;
    tiles[y] = (byte)tileId;
  }

  /**
   * Returns -1 outside the grid and 0 for every column of an empty row; otherwise it returns the
   * value at x2 + 1, because element 0 holds the row type. Division truncates toward zero, so with
   * 8-pixel cells an x of -7 to -1 still maps to column 0.
   */
  public final int getCell(int x, int y)
  {
    int x2 = x / cellWidth;
    if ((y /= cellHeight) < 0)
      return -1;
    if (y >= cells.length)
      return -1;
    if (x2 < 0 || x2 >= (tileWidth * columns) / cellWidth)
      return -1;
    if (cells[y][0] == 0)
      return 0;
    return cells[y][x2 + 1];
  }

  /**
   * Empty rows keep only their type byte, so the method returns false for them without writing
   * anything.
   */
  public final boolean setCell(int x, int y, int cellType)
  {
    int x2 = x / cellWidth;
    if ((y /= cellHeight) < 0)
      return false;
    if (y >= cells.length)
      return false;
    if (x2 < 0 || x2 >= (tileWidth * columns) / cellWidth)
      return false;
    if (cells[y][0] == 0)
      return false;
    cells[y][x2 + 1] = (byte)cellType;
    return true;
  }

  /**
   * Probes each cell's top-left pixel and counts the cells holding 2, the value that drawTiles and
   * updateTile mark with a sprite.
   */
  public final int countMarkedCells()
  {
    int cnt = 0;
    int x, y;
    for (y = 0; y < cells.length; y++)
    {
      for (x = 0; x < (tileWidth * columns) / cellWidth; x++)
      {
        int cell = getCell(x * cellWidth,
            y * cellHeight);
        if (cell == 2)
          cnt++;
      }
    }
    return cnt;
  }

  /**
   * Rounds each side up to whole base tiles and adds one spare tile: w = 176 with 8-pixel tiles
   * gives 184, and w = 180 gives 192. It does nothing once a cache exists, and when h is an exact
   * multiple it uses viewHeight instead of h.
   */
  private void ensureCache(int w, int h)
  {
    if (cacheImage == null)
    {
      int needW = w;
      if (w % baseTileWidth == 0)
        needW += baseTileWidth;
      else
        needW = needW - w % baseTileWidth + 2 * baseTileWidth;
      int needH = h;
      if (h % baseTileHeight == 0)
        needH = viewHeight + baseTileHeight;
      else
        needH = needH - h % baseTileHeight + 2 * baseTileHeight;
      cacheImage = Image.createImage(needW, needH);
      cacheGraphics = cacheImage.getGraphics();
      resetCache();
    }
  }

  /**
   * Paints every tile from (startX, startY) to (endX, endY) inclusive into g, at its world
   * position modulo the cache size. The target wraps to 0 once the next tile would reach cacheW or
   * cacheH. Each tile is drawn by clipping to its slot and offsetting the whole sheet so that only
   * tile c shows. The sprite is then centred, so an 8-pixel tile with a 2-pixel frame gets an
   * offset of 3.
   */
  public final void drawTiles(Graphics g, int startX, int startY, int endX,
      int endY, int cacheW, int cacheH)
  {
    int sx, sy;
    int y, x;
    int c;
    int gx = 0;
    int gy = 0;

    int spriteIdx = spriteSet.frameCount - 1;
    int sprite_w = spriteSet.getFrameWidth(spriteIdx);
    int sprite_h = spriteSet.getFrameHeight(spriteIdx);
    int ax = (tileWidth - sprite_w) / 2;
    int ay = (tileHeight - sprite_h) / 2;
    sy = startY % cacheH;
    for (y = startY; y <= endY; y += tileHeight, sy = sy + tileHeight
        >= cacheH ? 0 : sy + tileHeight)
    {
      sx = startX % cacheW;
      for (x = startX; x <= endX; x += tileWidth, sx = sx + tileWidth
          >= cacheW ? 0 : sx + tileWidth)
      {
        c = getTileId(x, y);
        if (c != -1)
        {
          gx = sx - (c % cols) * tileWidth;
          gy = sy - (c / cols) * tileHeight;
          g.setClip(sx, sy, tileWidth, tileHeight);
          g.drawImage(imgTiles, gx, gy, Graphics.TOP
              | Graphics.LEFT);
        }
        int cellValue = getCell(x, y);
        if (cellValue == 2)
          spriteSet.drawFrame(g, sx + ax, sy + ay, spriteIdx, 0);
      }
    }
  }

  /**
   * Copies the w by h cache area at (sx, sy) to screen position (dx, dy + 14) by clipping and
   * offsetting the whole cache image.
   */
  public final void drawCachedRegion(Graphics g, int sx, int sy, int w,
      int h, int dx, int dy)
  {
    dy += 14;
    g.setClip(dx, dy, w, h);
    g.drawImage(cacheImage, dx - sx, dy - sy, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * cacheLeft and cacheTop snap the view origin down to the tile grid; screenLeft and screenBottom
   * are the last tile positions that still fit in the cache.
   */
  public final void drawScrolledCache(Graphics g, int cx, int cy,
      int cw, int ch)
  {
    int drawW = cacheImage.getWidth();
    int drawH = cacheImage.getHeight();
    int lastLeft, lastRight, lastTop, lastBottom;
    int screenLeft, screenRight, screenTop, screenBottom;
    int cacheLeft, cacheRight, cacheTop, cacheBottom;
    cacheGraphics.setColor(0xffffff);
    cacheLeft = cx - cx % tileWidth;
    cacheTop = cy - cy % tileHeight;
    screenLeft = cx + drawW - tileWidth;
    screenLeft -= screenLeft % tileWidth;
    screenBottom = cy + drawH - tileHeight;
    screenBottom -= screenBottom % tileHeight;
    // A stale cache is painted entirely, and the checks below then see no change.
    if (this.cacheX < 0)
    {
      drawTiles(cacheGraphics, cacheLeft, cacheTop,
          screenLeft, screenBottom, drawW, drawH);
      this.cacheX = cacheLeft;
      this.cacheY = cacheTop;
      cacheEndX = screenLeft;
      cacheEndY = screenBottom;
    }
    // A horizontal move paints only the exposed columns: moving right fills from the old end plus
    // one tile to the new end, and moving left fills from the new start to one tile before the old
    // start.
    if (this.cacheX != cacheLeft)
    {
      if (this.cacheX < cacheLeft)
      {
        cacheRight = cacheEndX + tileWidth;
        screenRight = screenLeft;
      }
      else
      {
        cacheRight = cacheLeft;
        screenRight = this.cacheX - tileWidth;
      }
      drawTiles(cacheGraphics, cacheRight, cacheTop,
          screenRight, screenBottom, drawW, drawH);
      this.cacheX = cacheLeft;
      cacheEndX = screenLeft;
    }
    // Vertical moves are handled the same way across the full new column range, so after a
    // diagonal move the corner is painted by both passes.
    if (this.cacheY != cacheTop)
    {
      if (this.cacheY < cacheTop)
      {
        cacheBottom = cacheEndY + tileHeight;
        screenTop = screenBottom;
      }
      else
      {
        cacheBottom = cacheTop;
        screenTop = this.cacheY - tileHeight;
      }
      drawTiles(cacheGraphics, cacheLeft, cacheBottom,
          screenLeft, screenTop, drawW, drawH);
      this.cacheY = cacheTop;
      cacheEndY = screenBottom;
    }
    // Whether the view wraps inside the cache decides between one, two or four copies. Example
    // with a 184-pixel cache, cx = 100 and cw = 176: lastLeft is 100 and lastRight is 92, so cache
    // columns 100..183 go to screen x 0 and columns 0..91 go to screen x 84.
    lastLeft = cx % drawW;
    lastTop = cy % drawH;
    lastRight = (cx + cw) % drawW;
    lastBottom = (cy + ch) % drawH;
    if (lastRight > lastLeft)
    {
      if (lastBottom > lastTop)
      {
        drawCachedRegion(g, lastLeft, lastTop, cw, ch, 0, 0);
      }
      else
      {
        drawCachedRegion(g, lastLeft, lastTop, cw, ch
            - lastBottom, 0, 0);
        drawCachedRegion(g, lastLeft, 0, cw, lastBottom, 0,
            ch - lastBottom);
      }
    }
    else if (lastBottom > lastTop)
    {
      drawCachedRegion(g, lastLeft, lastTop, cw - lastRight,
          ch, 0, 0);
      drawCachedRegion(g, 0, lastTop, lastRight, ch, cw
          - lastRight, 0);
    }
    else
    {
      drawCachedRegion(g, lastLeft, lastTop, cw - lastRight,
          ch - lastBottom, 0, 0);
      drawCachedRegion(g, lastLeft, 0, cw - lastRight,
          lastBottom, 0, ch - lastBottom);
      drawCachedRegion(g, 0, lastTop, lastRight, ch
          - lastBottom, cw - lastRight, 0);
      drawCachedRegion(g, 0, 0, lastRight, lastBottom, cw
          - lastRight, ch - lastBottom);
    }
    // Leaves the clip covering the whole view for later drawing on g.
    g.setClip(0, 0, cw, ch);
  }

  /**
   * Uses originX and originY as the view origin. x and y are reduced modulo the cache size and
   * snapped to the tile grid. On a wrapped axis, a position below the first piece's width
   * (viewWidth - lastRight) is shifted forward by lastLeft, and any other position is shifted back
   * by that width. Always returns true.
   */
  public final boolean updateTile(int x, int y, boolean showSprite,
      boolean decrementTile)
  {
    int cwx = originX;
    int cwy = originY;
    int cw = cacheImage.getWidth();
    int ch = cacheImage.getHeight();
    int lastLeft = cwx % cw;
    int lastTop = cwy % ch;
    int lastRight = (cwx + viewWidth) % cw;
    int lastBottom = (cwy + viewHeight) % ch;
    int tileX = x;
    int tileY = y;
    x %= cw;
    y %= ch;
    x -= x % tileWidth;
    y -= y % tileHeight;
    int cx, cy;
    if (lastRight > lastLeft)
    {
      if (lastBottom > lastTop)
      {
        cx = x;
        cy = y;
      }
      else
      {
        cx = x;
        if (y < viewHeight - lastBottom)
          cy = y + lastTop;
        else
          cy = y - (viewHeight - lastBottom);
      }
    }
    else if (lastBottom > lastTop)
    {
      if (x < viewWidth - lastRight)
        cx = x + lastLeft;
      else
        cx = x - (viewWidth - lastRight);
      cy = y;
    }
    else
    {
      if (x < viewWidth - lastRight)
        cx = x + lastLeft;
      else
        cx = x - (viewWidth - lastRight);
      if (y < viewHeight - lastBottom)
        cy = y + lastTop;
      else
        cy = y - (viewHeight - lastBottom);
    }
    // showSprite paints the last sprite frame; decrementTile lowers the stored id by one and
    // redraws the tile, drawing nothing when the id drops to -1; otherwise the current tile is
    // redrawn.
    if (showSprite)
    {
      int spriteIdx = spriteSet.frameCount - 1;
      int sprite_w = spriteSet.getFrameWidth(spriteIdx);
      int sprite_h = spriteSet.getFrameHeight(spriteIdx);
      int ax = (tileWidth - sprite_w) / 2;
      int ay = (tileHeight - sprite_h) / 2;
      spriteSet.drawFrame(cacheGraphics, cx + ax, cy + ay,
          spriteIdx, 0);
    }
    else if (decrementTile)
    {
      int tid = getTileId(tileX, tileY) - 1;
      setTileId(tileX, tileY, tid);
      if (tid != -1)
      {
        int sx = cx - (tid % cols) * tileWidth;
        int sy = cy - (tid / cols) * tileHeight;
        cacheGraphics.setClip(cx, cy, tileWidth, tileHeight);
        cacheGraphics.drawImage(imgTiles, sx, sy, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      int tid = getTileId(tileX, tileY);
      if (tid != -1)
      {
        int sx = cx - (tid % cols) * tileWidth;
        int sy = cy - (tid / cols) * tileHeight;
        cacheGraphics.setClip(cx, cy, tileWidth, tileHeight);
        cacheGraphics.drawImage(imgTiles, sx, sy, Graphics.TOP | Graphics.LEFT);
      }
    }
    return true;
  }

  /**
   * Also clears the shared tile sheet; getTileId and getCell throw NullPointerException until load
   * runs again.
   */
  public final void release()
  {
    for (int i = 0; i < cells.length; i++)
      cells[i] = null;
    cells = null;
    tiles = null;
    imgTiles = null;
    spriteSet = null;
    System.gc();
  }

  /**
   * Only screen size class 3 changes anything; cellWidth and cellHeight are static, so every
   * instance sees the change.
   */
  public final void configureSizes()
  {
    switch (PacmanCanvas.screenSizeClass)
    {
    case 1:
    case 2:
    default:
      return;

    case 3:
      tileWidth = 8;
      tileHeight = 8;
      cellWidth = 8;
      cellHeight = 8;
      break;
    }
  }

  /**
   * Remembered by load so that reload can reopen the same map.
   */
  private int resIndex;

  /**
   * Reads, in order: a header byte that must be 0, the sheet image index, columns and rows as
   * shorts, tile width and height, columns * rows tile ids, cell width and height, then one
   * encoded row per cell row. A non-zero header returns without changing any field, and any
   * exception ends loading silently, keeping whatever was already set.
   */
  public final void load(int resIndex)
  {
    try
    {
      InputStream in = GameUtil.openResourceStream(
          "/res/common/m.bin", resIndex);
      if (GameUtil.readByte(in) != 0)
        return;
      this.resIndex = resIndex;
      byte imgIdx = GameUtil.readByte(in);
      columns = GameUtil.readShort(in);
      rows = GameUtil.readShort(in);
      tileWidth = GameUtil.readByte(in);
      tileHeight = GameUtil.readByte(in);
      tiles = new byte[columns * rows];
      in.read(tiles);
      imgTiles = GameUtil.loadImage(
          GameMIDlet.getResourcePath("/bpng.bin"),
          imgIdx);
      cellWidth = GameUtil.readByte(in);
      cellHeight = GameUtil.readByte(in);
      baseTileWidth = tileWidth;
      baseTileHeight = tileHeight;
      baseCellWidth = cellWidth;
      baseCellHeight = cellHeight;
      // The stored sizes keep the file values; only the base sizes, used for the sheet and the
      // cell grid, are overridden.
      switch (PacmanCanvas.screenSizeClass)
      {
      case 1:
      case 2:
      default:
        break;

      case 3:
        baseTileWidth = 8;
        baseTileHeight = 8;
        baseCellWidth = 8;
        baseCellHeight = 8;
        break;
      }
      cols = imgTiles.getWidth() / baseTileWidth;
      int cellCols = (baseTileWidth * columns) / baseCellWidth;
      int cellRows = (baseTileHeight * rows) / baseCellHeight;
      cells = new byte[cellRows][];
      for (int i = 0; i < cellRows; i++)
      {
        int cellType = GameUtil.readByte(in);
        // Type 0 keeps just the type byte, type 1 reads cellCols raw values, and any other type is
        // run-length data.
        if (cellType == 0)
        {
          cells[i] = new byte[1];
          cells[i][0] = 0;
          continue;
        }
        if (cellType == 1)
        {
          cells[i] = new byte[1 + cellCols];
          in.read(cells[i], 1, cellCols);
          cells[i][0] = 1;
          continue;
        }
        // run-length encoded row: count, then (value, length) pairs
        cells[i] = new byte[1 + cellCols];
        // The run count is read as unsigned 0..255. len is a signed byte, so a run length above
        // 127 writes nothing.
        int runs = GameUtil.readByte(in);
        if (runs < 0)
          runs += 256;
        int p = 0;
        for (int j = 0; j < runs; j++)
        {
          byte cellValue = GameUtil.readByte(in);
          byte len = GameUtil.readByte(in);
          for (int k = 0; k < len; k++)
            this.cells[i][1 + p++] = cellValue;
        }
        cells[i][0] = 2;
      }
      in.close();
      // Creates the cache only on the first load, because the image is static.
      ensureCache(viewWidth, viewHeight);
      return;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Refills the existing tiles array and rebuilds the cell rows from the remembered resource,
   * using the current sizes, then marks the cache stale.
   */
  public final void reload()
  {
    try
    {
      InputStream in = GameUtil.openResourceStream(
          "/res/common/m.bin", resIndex);
      if (GameUtil.readByte(in) != 0)
        return;
      // From here until the rows are rebuilt, cells is null, so an exception while reading leaves
      // it null.
      for (int i = 0; i < cells.length; i++)
        cells[i] = null;
      cells = null;
      // Skips the 7 bytes of image index, columns, rows and tile size.
      in.skip(4 + 2 + 1);
      in.read(tiles);
      // Skips the cell width and height bytes.
      in.skip(1 + 1);
      int cellCols = (tileWidth * columns) / cellWidth;
      int cellRows = (tileHeight * rows) / cellHeight;
      cells = new byte[cellRows][];
      for (int i = 0; i < cellRows; i++)
      {
        int cellType = GameUtil.readByte(in);
        if (cellType == 0)
        {
          cells[i] = new byte[1];
          cells[i][0] = 0;
          continue;
        }
        if (cellType == 1)
        {
          cells[i] = new byte[1 + cellCols];
          in.read(cells[i], 1, cellCols);
          cells[i][0] = 1;
          continue;
        }
        cells[i] = new byte[1 + cellCols];
        int runs = GameUtil.readByte(in);
        if (runs < 0)
          runs += 256;
        int p = 0;
        for (int j = 0; j < runs; j++)
        {
          byte cellValue = GameUtil.readByte(in);
          byte len = GameUtil.readByte(in);
          for (int k = 0; k < len; k++)
            this.cells[i][1 + p++] = cellValue;
        }
        cells[i][0] = 2;
      }
      in.close();
      resetCache();
      return;
    }
    catch (Exception ex)
    {
    }
  }
}
