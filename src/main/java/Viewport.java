/*
 * Holds the tile map and camera state and drives one frame of game logic and drawing. loadMap
 * reads a map resource into tileIds or wideTileIds. updateBounds derives from it the map size, the
 * buffered tile area and the scroll limits, and clampCamera keeps the camera target inside those
 * limits. Positions are in 1/128 pixel units, and the limits keep them half a view from each map
 * edge. update eases the camera toward the target and then passes control to LevelController and
 * RenderState; render draws the level and then the actors.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Viewport
{
  public static boolean paused = false;
  public static boolean resumePending = false;
  public static boolean hideRequested = false;
  public static boolean initialized;
  public static int followMode;
  public static int tileIds[];
  public static int wideTileIds[];
  public static int tileTypes[];
  public static boolean packed;
  public static int tileExtra[];
  public static int screenWidth;
  public static int screenHeight;
  public static boolean fastMode = false;
  public static int viewWidth;
  public static int viewHeight;
  public static int marginLeft;
  public static int marginTop;
  public static int marginRight;
  public static int marginBottom;
  public static int marginLeftUnits;
  public static int marginTopUnits;
  public static int marginRightUnits;
  public static int marginBottomUnits;
  public static boolean marginsPending;
  public static int edgeFlag;
  public static int tileMarginX;
  public static int tileMarginY;
  public static int tileCols;
  public static int tileRows;
  public static int tileCount;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int tileW;
  public static int tileH;
  public static int alignedViewW;
  public static int alignedViewH;
  public static int minScrollX;
  public static int maxScrollX;
  public static int minScrollY;
  public static int maxScrollY;
  public static int viewColumns;
  public static int viewRows;
  public static int bufferColumns;
  public static int bufferRows;
  public static int drawWidth;
  public static int drawHeight;
  public static int frontColumns;
  public static int backColumns;
  public static int backTiles;
  public static int tileOffsetX;
  public static int tileOffsetY;
  public static int scrollSpeed;
  public static int stepCount;
  public static int cameraX;
  public static int cameraY;
  public static int targetX;
  public static int targetY;
  public static int deltaX;
  public static int deltaY;
  public static int smoothDivisor = 8;
  public static int halfViewWidth;
  public static int halfViewHeight;
  public static int originX;
  public static int originY;

  public static Image backImage;
  public static Image frontImage;
  private static int pendingCount = 0;
  public static boolean running = false;

  public static boolean drawEnabled = false;
  public static boolean ready = false;
  // The colour of filled and outlined boxes, set by extended opcode 28.
  public static int colorR;
  public static int colorG;
  public static int colorB;
  // Set when the whole level must be redrawn; LevelController.refreshLevel clears it.
  public static boolean needsRedraw;

  /**
   * Copies the rest of the stream into buffer in 1024-byte chunks and returns the number of bytes
   * copied. The buffer must have room for all of it, since only IOException is caught; a read of 0
   * bytes also ends the copy.
   */
  public static int readFully(InputStream stream, byte[] buffer, int offset)
  {
    byte[] chunk = new byte[1024];
    int pos = offset;
    try {
      while (true) {
        int read = stream.read(chunk, 0, 1024);
        if ((read == -1) || (read == 0)) break;
        System.arraycopy(chunk, 0, buffer, pos, read);
        pos += read;
      }
    } catch (IOException e) {
    }
    return pos - offset;
  }

  /**
   * Layout: columns, rows, tile width and tile height as single bytes (0–255), then a format byte.
   * A format byte of 1 means one byte per tile in tileIds; any other value means two little-endian
   * bytes per tile in wideTileIds. An extra layer follows only when its flag byte is 1; otherwise
   * tileExtra stays all zero. Always returns true.
   */
  public static boolean loadMap(String name, int extra, int actorIndex)
  {
    InputStream resourceAsStream;
    // The resource name is "/" + name + ".bin", looked up through the class of the given actor.
    if ((resourceAsStream = RenderState.actors[actorIndex].getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".bin").toString())) == null) {
      CGame.quit();
    }
    try {
      tileCols = resourceAsStream.read();
      tileRows = resourceAsStream.read();
      tileW = resourceAsStream.read();
      tileH = resourceAsStream.read();
      tileCount = (tileCols * tileRows);

      if (resourceAsStream.read() == 1) {
        tileIds = new int[tileCount];
        wideTileIds = null;
        packed = true;
        for (int index = 0; index < tileCount; index++) {
          tileIds[index] = resourceAsStream.read();
        }
      }
      else {
        wideTileIds = new int[tileCount];
        tileIds = null;
        packed = false;
        for (int index = 0; index < tileCount; index++) {
          // Low byte first, so tile numbers run up to 65535.
          wideTileIds[index] = (resourceAsStream.read() & 0xFF);
          wideTileIds[index] |= (resourceAsStream.read() << 8);
        }
      }

      tileExtra = new int[tileCount];
      if (resourceAsStream.read() == 1) {
        for (int index = 0; index < tileCount; index++) {
          tileExtra[index] = resourceAsStream.read();
        }
      }
      resourceAsStream.close();
    }
    catch (Exception e1) {
      CGame.quit();
    }
    return true;
  }

  /**
   * Needs a loaded map with a nonzero tile size. A view that is not a whole number of tiles gets
   * one extra tile: 180 pixels with 16-pixel tiles gives 196 and 12 columns, and bufferColumns adds
   * one more for partial scrolling.
   */
  public static void updateBounds()
  {
    mapPixelWidth = (tileCols * tileW);
    mapPixelHeight = (tileRows * tileH);

    if (viewWidth % tileW == 0)
      alignedViewW = viewWidth;
    else {
      alignedViewW = (viewWidth + tileW);
    }
    if (viewHeight % tileH == 0)
      alignedViewH = viewHeight;
    else {
      alignedViewH = (viewHeight + tileH);
    }
    // Half a view (viewWidth << 6) in from each edge: a 176-pixel view over a map 40 tiles of 16
    // pixels wide gives 11264 to 81920 - 11264 = 70656.
    minScrollX = (viewWidth << 6);
    maxScrollX = (mapPixelWidth << 7) - minScrollX;
    minScrollY = (viewHeight << 6);
    maxScrollY = (mapPixelHeight << 7) - minScrollY;

    viewColumns = (alignedViewW / tileW);
    viewRows = (alignedViewH / tileH);

    bufferColumns = (viewColumns + 1);
    bufferRows = (viewRows + 1);

    drawWidth = (bufferColumns * tileW);
    drawHeight = (bufferRows * tileH);
  }

  /**
   * Only the target is clamped; the camera reaches it through the easing in update.
   */
  public static void clampCamera()
  {
    if (targetX < minScrollX)
      targetX = minScrollX;
    else if (targetX > maxScrollX)
      targetX = maxScrollX;
    if (targetY < minScrollY)
      targetY = minScrollY;
    else if (targetY > maxScrollY)
      targetY = maxScrollY;
  }

  public static void update()
  {
    if (running) {
      if (followMode == 0) {
        deltaX = (targetX - cameraX);
        deltaY = (targetY - cameraY);

        // Each call moves one eighth of the remaining gap, truncated: a gap of 1000 moves 125, and
        // a gap under 8 units leaves the camera where it is.
        cameraX += deltaX / smoothDivisor;
        cameraY += deltaY / smoothDivisor;
      }

      // Converts the camera offset from the origin back to whole pixels.
      tileOffsetX = (cameraX - originX >> 7);
      tileOffsetY = (cameraY - originY >> 7);

      if (!fastMode) {
        LevelController.update();
      }
    }

    // Actors update every frame, even when the view is not running.
    RenderState.updateActors();
  }

  public static void render(Graphics graphics)
  {
    // Level drawing is skipped in fastMode; actors are drawn on top when drawEnabled is set.
    if (!fastMode) {
      LevelController.render(graphics);
    }
    if (drawEnabled)
      RenderState.paintAll(graphics);
  }
}
