/*
 * Writes a 4 x 4 map and a small object set, boots the engine, and loads the shipped map.png and
 * map.bin to work out the expected colour at each sampled view point. Each follow call runs a
 * one-tick script that places actor 0 and sets the camera mode, then calls Viewport.update so
 * LevelController redraws the cells newly in view before the check renders and compares. The last
 * test switches scenes, including one that runs without a map, and ends back on the shipped scene.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scenes, the tile map that LevelController draws as the camera follows an actor, and the grid
 * that actors stand on.
 */
public class SceneTest
{
  static final int X = 31;
  static BufferedImage tiles;
  /**
   * Five header bytes followed by 32 x 32 tile numbers, one byte each, read in full.
   */
  static byte[] map = new byte[5 + 32 * 32];

  static int[] s(int value)
  {
    return Engine.s(value);
  }

  @BeforeClass
  public static void boot() throws Exception
  {
    Engine.write(Engine.CLASSES, "t_map.bin", 4, 4, 16, 16, 1, new int[16], 0);
    Engine.write(Engine.CLASSES, "t_set.bin", 0, 1, s(1), 1, 0, 0, 0, 16, 16, 8, 8);
    Engine.boot();
    tiles = ImageIO.read(SceneTest.class.getResource("/map.png"));
    new DataInputStream(SceneTest.class.getResourceAsStream("/map.bin")).readFully(map);
  }

  /** Compares the view, every 5 pixels, with the map's tiles under it. */
  static void assertViewShowsTheMap()
  {
    Image image = Image.createImage(176, 220);
    LevelController.render(image.getGraphics());
    for (int y = 0; y < Viewport.viewHeight; y += 5) {
      for (int x = 0; x < Viewport.viewWidth; x += 5) {
        int worldX = Viewport.tileOffsetX + x;
        int worldY = Viewport.tileOffsetY + y;
        // Row-major after the 5-byte header, with 16-pixel tiles placed side by side in map.png:
        // world (40, 20) reads byte 5 + 1 * 32 + 2 = 39, and its colour is at x tile * 16 + 8, y
        // 4.
        int tile = map[5 + worldY / 16 * 32 + worldX / 16];
        assertEquals(tiles.getRGB(tile * 16 + worldX % 16, worldY % 16) & 0xffffff,
            Engine.pixel(image, Viewport.marginLeft + x, Viewport.marginTop + y));
      }
    }
    // render clips to the view, so the pixel just left of a margin stays white.
    if (Viewport.marginLeft > 0) {
      assertEquals("outside the view", 0xffffff, Engine.pixel(image, Viewport.marginLeft - 1, Viewport.marginTop));
    }
  }

  /** An actor on the given tile makes the camera follow it, then a frame updates the map. */
  static void follow(int mode, int column, int row)
  {
    // A single tick places actor 0 and sets the camera mode; Viewport.update then redraws the map
    // for the new offset.
    Engine.run(1, 5, s(column), s(row), X, 13, mode, X, 82, 0);
    Viewport.update();
  }

  @Test
  public void theMapScrollsAsTheCameraFollowsAnActor()
  {
    // Points spread over the map, some of them near its edges, each checked after its own redraw.
    int[][] tilesFollowed = {{16, 16}, {17, 16}, {17, 18}, {14, 13}, {3, 28}, {28, 3}, {27, 4}};
    for (int[] tile : tilesFollowed) {
      follow(1, tile[0], tile[1]);
      assertEquals("follow mode 1 jumps", Viewport.targetX, Viewport.cameraX);
      assertViewShowsTheMap();
    }
    int camera = Viewport.cameraX;
    follow(0, 20, 4);
    // Mode 0 moves the camera by one eighth of the remaining gap on each update: from 100 towards
    // a target of 180 it reaches 110.
    assertEquals("follow mode 0 eases by an eighth", camera + (Viewport.targetX - camera) / 8, Viewport.cameraX);
    assertViewShowsTheMap();
  }

  @Test
  public void marginsPlaceTheViewOnTheScreen()
  {
    follow(1, 16, 16);
    // The view becomes 160 wide with 8 pixels on each side of 176; the last run sets the margins
    // back to zero.
    Engine.run(1, X, 180, 32, 32, 32, 32, 0);
    assertEquals(8, Viewport.marginLeft);
    assertEquals(160, Viewport.viewWidth);
    Viewport.update();
    assertViewShowsTheMap();
    Engine.run(1, X, 180, 0, 0, 0, 0, 0);
  }

  @Test
  public void actorsArePlacedAndMovedOnTheTileGrid()
  {
    RenderState actor = Engine.run(1,
        5, s(3), s(4),                  // the centre of tile 3, 4: 56, 72
        6, 127, -64,                    // 31.75 pixels right, 16 up
        X, 25, 1, X, 26, 2,
        X, 89, s(128), s(64),           // two cells, one cell
        X, 25, 3, X, 26, 4,
        X, 199, 5, 8, X, 200, 6, 8,     // 8 pixels in 1/64 cells
        X, 104, 10, 20, 5,              // from the centre of the view
        0);
    int[] r = RenderState.registers;
    assertArrayEquals(new int[] {5, 3, 2, 1, 32, 32}, new int[] {r[1], r[2], r[3], r[4], r[5], r[6]});
    // 88 and 110 are half of 176 and half of 220, the centre of the view from which the placement
    // is measured.
    assertEquals(10 + 88 + Viewport.tileOffsetX, actor.worldX);
    assertEquals(20 + 110 + Viewport.tileOffsetY, actor.worldY);
  }

  /**
   * The shipped scene's own load script; running it while that scene is loaded must leave the
   * sheet and images as they are.
   */
  static final Object[] SHIPPED = {X, 8, "objset", X, 3, "*", X, 4, "map", X, 78, "*", X, 2, 1};

  @Test
  public void scenesReloadOnlyWhatChangedAndRunWithoutAMap()
  {
    SpriteSheet sheet = RenderState.objectSet;
    Image front = Viewport.frontImage;
    Engine.run(1, SHIPPED);
    assertSame(sheet, RenderState.objectSet);
    assertSame(front, Viewport.frontImage);
    // The bytecode still has the length of this script, so script 1 was not loaded over it.
    assertEquals("script 1 is not reloaded", Engine.bytes(SHIPPED).length, RenderState.bytecode.length);

    Engine.run(1, X, 8, "t_set", X, 3, "map", X, 4, "map", X, 78, "t_map", X, 2, 0);
    assertNotSame(sheet, RenderState.objectSet);
    assertNotSame(front, Viewport.frontImage);
    assertEquals("map.png as sprite tiles", 4, Viewport.backTiles);
    assertEquals("the map of 78", 4, Viewport.tileCols);
    assertEquals("script 0", 22, RenderState.bytecode.length);

    // In fast mode rebuildLevel returns before making the buffer, so levelTiles stays null while
    // scripts still run and the game keeps going.
    Engine.run(1, X, 3, "*", X, 2, 1);
    assertTrue(Viewport.fastMode);
    assertNull(LevelController.levelTiles);
    Engine.run(1, X, 180, 8, 8, 8, 8, 24, 1, 1, 0);
    assertEquals(1, RenderState.registers[1]);
    assertTrue(CGame.gameRunning);

    // Returning to the shipped scene restores the map mode and the 32-column map for later tests.
    Engine.run(1, SHIPPED);
    assertFalse(Viewport.fastMode);
    assertEquals(32, Viewport.tileCols);
  }
}
