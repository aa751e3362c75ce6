import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the tile map. levelTiles holds bufferColumns x bufferRows tiles and is used as a ring
 * buffer: map cell (col, row) lives in buffer cell (col % bufferColumns, row % bufferRows), and
 * tileCache holds the map index drawn in each buffer cell, so scrolling redraws only the cells newly
 * in view.
 */
public class LevelController extends Viewport
{
  public static Image levelTiles;
  public static int tileCache[];

  /**
   * Makes the buffer for the current view and map. Fast mode has no map, so it has no buffer.
   */
  public static void rebuildLevel()
  {
    if (fastMode) {
      return;
    }
    // update places each cell at cellCol * tileW and render wraps by drawWidth, so the cell grid
    // has to fill exactly this image.
    levelTiles = Image.createImage(drawWidth, drawHeight);
    tileCache = new int[bufferColumns * bufferRows];
    refreshLevel();
  }

  /**
   * Marks every buffer cell stale, so the next update draws the whole view.
   */
  public static void refreshLevel()
  {
    // Every cell is about to be marked stale, so a pending redraw request is already covered.
    needsRedraw = false;
    if (tileCache == null) {
      return;
    }
    for (int i = 0; i < tileCache.length; i++) {
      tileCache[i] = -1;
    }
  }

  /**
   * Java's % keeps the sign of the dividend, so a negative remainder is moved into range: wrap(-5,
   * 16) is 11, where -5 % 16 is -5.
   */
  private static int wrap(int value, int size)
  {
    value %= size;
    return value < 0 ? value + size : value;
  }

  /**
   * Draws into the buffer each cell from tileOffsetX, tileOffsetY whose cache entry differs.
   * Cells outside the map are cleared and cached as -2.
   */
  public static void update()
  {
    if (levelTiles == null) {
      return;
    }
    Graphics graphics = levelTiles.getGraphics();
    // This floors rather than truncating toward zero: tileOffsetX -5 with tileW 16 gives (-5 - 11)
    // / 16 = -1, where -5 / 16 would give 0.
    int firstCol = (tileOffsetX - wrap(tileOffsetX, tileW)) / tileW;
    int firstRow = (tileOffsetY - wrap(tileOffsetY, tileH)) / tileH;
    for (int row = firstRow; row < firstRow + bufferRows; row++) {
      for (int col = firstCol; col < firstCol + bufferColumns; col++) {
        // Off-map cells use -2, not the stale mark -1, so after a refresh they are cleared once
        // and then skipped while they stay off the map.
        int index = -2;
        if ((col >= 0) && (col < tileCols) && (row >= 0) && (row < tileRows)) {
          index = col + row * tileCols;
        }
        int cellCol = wrap(col, bufferColumns);
        int cellRow = wrap(row, bufferRows);
        int cell = cellCol + cellRow * bufferColumns;
        if (tileCache[cell] == index) {
          continue;
        }
        tileCache[cell] = index;
        int x = cellCol * tileW;
        int y = cellRow * tileH;
        // The clip keeps both the black fill and the shifted tile image inside this one cell.
        graphics.setClip(x, y, tileW, tileH);
        graphics.setColor(0);
        graphics.fillRect(x, y, tileW, tileH);
        if (index >= 0) {
          drawTile(graphics, packed ? tileIds[index] : wideTileIds[index], x, y);
        }
      }
    }
  }

  /**
   * Tile numbers run through backImage (backColumns columns, backTiles tiles) and then frontImage
   * (frontColumns columns). A tile whose image is missing is not drawn.
   */
  private static void drawTile(Graphics graphics, int tile, int x, int y)
  {
    Image image = backImage;
    int columns = backColumns;
    if (tile >= backTiles) {
      tile -= backTiles;
      image = frontImage;
      columns = frontColumns;
    }
    if (image == null) {
      return;
    }
    // The whole image is shifted so the wanted tile lands at (x, y): tile 7 with 4 columns moves
    // it 3 tiles left and 1 tile up.
    graphics.drawImage(image, x - tile % columns * tileW, y - tile / columns * tileH, 0);
  }

  /**
   * Draws the buffer, wrapped, into the view at (marginLeft, marginTop).
   */
  public static void render(Graphics graphics)
  {
    if (levelTiles == null) {
      return;
    }
    // x falls in (marginLeft - drawWidth, marginLeft], so the copies one buffer to the right and
    // below fill the wrap seam, as long as the view is no larger than the buffer.
    int x = marginLeft - wrap(tileOffsetX, drawWidth);
    int y = marginTop - wrap(tileOffsetY, drawHeight);
    graphics.setClip(marginLeft, marginTop, viewWidth, viewHeight);
    graphics.drawImage(levelTiles, x, y, 0);
    graphics.drawImage(levelTiles, x + drawWidth, y, 0);
    graphics.drawImage(levelTiles, x, y + drawHeight, 0);
    graphics.drawImage(levelTiles, x + drawWidth, y + drawHeight, 0);
  }
}
