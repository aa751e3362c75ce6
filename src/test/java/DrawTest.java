/*
 * Builds small PNGs, object sets and a text file in the test class path, boots the engine on them,
 * then paints sprite frames, text lines and queued boxes into a 176 x 220 image and checks single
 * pixels or whole pixel arrays. Scripts go through Engine.run, which makes the parts actor 0's
 * script, so most tests read results from RenderState.registers, Font's strings or an image
 * painted by RenderState.paintAll. Tests that change static view state, such as
 * Viewport.viewWidth, marginLeft or tileOffsetX, set it back at their end because later tests in
 * the same run share it.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprites, text, boxes and images, drawn into an image of the screen's size.
 */
public class DrawTest
{
  /**
   * Written before a number in the scripts below, it marks that number as an extended opcode, as
   * in X, 82.
   */
  static final int X = 31;
  static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00, CYAN = 0x00ffff, MAGENTA = 0xff00ff;
  /**
   * SPRITE is the colour that frames from the shipped sprite image show at the tested points;
   * WHITE is what a new mutable MIDP image holds where nothing has been drawn.
   */
  static final int WHITE = 0xffffff, SPRITE = 0xffdc00;

  static int[] s(int value)
  {
    return Engine.s(value);
  }

  /**
   * Colours split the width into equal bands in order: for width 16 and two colours, x * 2 / 16
   * gives colour 0 for x 0 to 7 and colour 1 for x 8 to 15.
   */
  static void png(String name, int width, int... colours) throws Exception
  {
    BufferedImage image = new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < 8; y++) {
        image.setRGB(x, y, colours[x * colours.length / width]);
      }
    }
    // Engine reads its resources from this folder, so the files must be written before
    // Engine.boot.
    ImageIO.write(image, "png", new File("target/test-classes", name));
  }

  /**
   * A length-prefixed name: one length entry, then one entry per character, with no terminator, so
   * "t0.png" becomes 6 followed by six characters.
   */
  static int[] name(String name)
  {
    int[] bytes = new int[name.length() + 1];
    bytes[0] = name.length();
    for (int i = 0; i < name.length(); i++) {
      bytes[i + 1] = name.charAt(i);
    }
    return bytes;
  }

  @BeforeClass
  public static void boot() throws Exception
  {
    // t0 is red on its left half and green on its right, so a frame that takes the right half
    // shows green; the others are single colours that tell which image a frame drew from.
    png("t0.png", 16, RED, GREEN);
    png("t1.png", 8, BLUE);
    png("t2.png", 8, YELLOW);
    png("t3.png", 8, CYAN);
    png("t4.png", 8, MAGENTA);
    // Three object sets in different header formats: a legacy one, t_v2 naming five images and
    // t_v3 naming one; Engine.write flattens each int[] from s and name into bytes.
    Engine.write(Engine.CLASSES, "t_legacy.bin", 1, 0, 1, 0, 0, 16, 16, 8, 8);
    Engine.write(Engine.CLASSES, "t_v2.bin", 0, 2, s(6), 5, name("t0.png"), name("t1.png"), name("t2.png"),
        name("t3.png"), name("t4.png"), 0,
        8, 0, 8, 8, 3, 0, 0,            // 0: the right half of t0, 3 pixels left of its point
        0, 0, 8, 8, 0, 0, 1,            // 1: image 4 through the seventh byte
        0, 0, 8, 8, 0x80, 0x80, 0,      // 2: image 3 through the offsets' high bits
        0, 0, 1, 8, 0, 0, 0, 0, 0, 2, 8, 0, 0, 0, 0, 0, 3, 8, 0, 0, 0);
    Engine.write(Engine.CLASSES, "t_v3.bin", 0, 3, s(1), 1, name("t1.png"), 9, 9, 0x80, 0, 0, 8, 8, 0, 0);
    // Engine.bytes ends each string with a zero, so "AB|" takes 4 bytes; this is why the offsets
    // run 0, 4, 9, 13 and so on, each one the start of the next string and the last one the end.
    Engine.write(Engine.CLASSES, "t.txt", s(10), s(0), s(4), s(9), s(13), s(18), s(31), s(37), s(58), s(79), s(100), s(121),
        "AB|", "A|B|", "N^|", "N42|", "AAA BBB CCC|", "XY !|",
        "....................|", "....................|", "....................|", "....................|");
    // Font is initialized again after textFileName points at t.txt, so the text lines used below
    // are the test's own lines and not the shipped ones.
    Engine.boot();
    Font.textFileName = "t.txt";
    RenderState.font.initialize(RenderState.objectSet);
  }

  static Image screen()
  {
    // The screen size of the emulated handset; each call returns a fresh white image.
    return Image.createImage(176, 220);
  }

  /**
   * Paints one frame with its anchor at (x, y) and returns only the pixel at (px, py), with alpha
   * removed.
   */
  static int paint(SpriteSheet sheet, int frame, int x, int y, int px, int py)
  {
    Image image = screen();
    sheet.paint(image.getGraphics(), frame, x, y);
    return Engine.pixel(image, px, py);
  }

  @Test
  public void objectSetHeadersPickTheirImages()
  {
    // The legacy header draws from the shipped sprite image, while the v2 frames 1 and 2 reach
    // images 4 and 3 through the two routes that the header comments name.
    assertEquals(SPRITE, paint(new SpriteSheet("t_legacy", false), 0, 20, 20, 20, 20));
    SpriteSheet v2 = new SpriteSheet("t_v2", false);
    assertEquals(MAGENTA, paint(v2, 1, 20, 20, 24, 24));
    assertEquals(CYAN, paint(v2, 2, 20, 20, 24, 24));
    // Loading a version 3 set also sets Font.charLimit, checked straight after the load.
    SpriteSheet v3 = new SpriteSheet("t_v3", false);
    assertEquals(224, Font.charLimit);
    assertEquals(BLUE, paint(v3, 0, 20, 20, 24, 24));
    // Reloads the shipped set because loading a sheet changes shared state such as Font.charLimit.
    new SpriteSheet("objset", false);
  }

  @Test
  public void framesDrawAtTheirAnchorsClippedToTheView()
  {
    SpriteSheet sheet = new SpriteSheet("t_v2", false);
    // Frame 0 is 8 pixels wide and starts 3 pixels left of its anchor, so with the anchor at 50 it
    // covers x 47 to 54, and rows start at y 50.
    assertEquals(GREEN, paint(sheet, 0, 50, 50, 47, 50));
    assertEquals(GREEN, paint(sheet, 0, 50, 50, 54, 57));
    assertEquals("the left half is clipped", WHITE, paint(sheet, 0, 50, 50, 46, 50));
    // Trace at anchor 100: the frame covers 97 to 104 and the view ends at 99. With marginLeft 10,
    // both the frame (107 to 114) and the clip (10 to 109) move right by 10. With useAltViewport
    // the frame is back at 97 to 104 and is clipped only to the screen, so 104 is drawn.
    Viewport.viewWidth = 100;
    assertEquals(GREEN, paint(sheet, 0, 100, 80, 99, 80));
    assertEquals(WHITE, paint(sheet, 0, 100, 80, 100, 80));
    Viewport.marginLeft = 10;
    assertEquals(GREEN, paint(sheet, 0, 100, 80, 109, 80));
    assertEquals(WHITE, paint(sheet, 0, 100, 80, 110, 80));
    SpriteSheet.useAltViewport = true;
    assertEquals("the full screen", GREEN, paint(sheet, 0, 100, 80, 104, 80));
    SpriteSheet.useAltViewport = false;
    Viewport.marginLeft = 0;
    Viewport.viewWidth = 176;
  }

  @Test
  public void animationsStepThroughTheirFrames()
  {
    SpriteSheet shipped = RenderState.objectSet;
    RenderState.objectSet = new SpriteSheet("t_v2", false);
    // The width is recorded before each tick, so the asserted array shows each frame held for two
    // ticks before the animation goes back to the first frame.
    RenderState actor = Engine.run(1, X, 135, 3, 3, 1, 2, 1, 2, 10, s(0));
    int[] widths = new int[7];
    for (int i = 0; i < 7; i++) {
      widths[i] = actor.right - actor.left;
      RenderState.updateActors();
    }
    assertArrayEquals(new int[] {1, 1, 2, 2, 3, 3, 1}, widths);
    // Registers are shared static state, so the counter is zeroed before any run whose count the
    // test reads.
    RenderState.registers[1] = 0;
    Engine.run(3, 19, 3, 3, 1, 2, 1, 4, 1, 10, s(0));
    assertEquals("opcode 19 ends the turn", 2, RenderState.registers[1]);
    RenderState.objectSet = shipped;
    new SpriteSheet("objset", false);
  }

  @Test
  public void actorsOutsideTheViewAreNotRunUnlessExempt()
  {
    RenderState.registers[1] = 0;
    // The two scripts differ only in the byte after X, 18. With 0 the counter reaches 1 in three
    // ticks, and with 100 it reaches 3, so only the wider margin lets the actor run on every tick.
    Engine.run(3, X, 18, 0, 5, s(100), s(100), 3, 0, 4, 1, 2, 10, s(8));
    assertEquals(1, RenderState.registers[1]);
    RenderState.registers[1] = 0;
    Engine.run(3, X, 18, 100, 5, s(100), s(100), 3, 0, 4, 1, 2, 10, s(8));
    assertEquals("a margin of 100 tiles", 3, RenderState.registers[1]);
  }

  @Test
  public void aSpawnedActorPlacedOnTheScreenIsDrawnAndRun()
  {
    RenderState.registers[1] = 0;
    Viewport.tileOffsetX = 40;
    // The view offset is moved to 40 before the spawn and reset afterwards; a count of 3 after
    // three ticks shows the child ran on each tick.
    Engine.run(3, X, 82, X, 1, s(10), 2, 10, s(6),
        X, 104, 10, 10, 0, 3, 0, 4, 1, 2, 10, s(15));    // 10: the child draws frame 0 and counts
    assertEquals(3, RenderState.registers[1]);
    Viewport.tileOffsetX = 0;
  }

  @Test
  public void fontMeasuresItsLinesFromTheGlyphs()
  {
    assertEquals(15, Font.lineHeight);
    assertEquals(7, Font.glyphSpacing[33]);
    assertEquals("a space is two thirds of 'A'", 3, Font.glyphSpacing[0]);
    assertEquals(15, Font.lineWidths[0]);
    assertEquals(30, Font.blockHeights[1]);
    assertEquals("a space before '!' does not break", 1, Font.charData[Font.charOffsets[5] + 2]);
  }

  /** The bounds of the text's pixels on black: left, top, right, bottom. */
  static int[] ink(Image image)
  {
    // The box starts inverted so that the first lit pixel replaces it; an image with no ink
    // returns {999, 999, -1, -1}.
    int[] box = {999, 999, -1, -1};
    for (int y = 0; y < 220; y++) {
      for (int x = 0; x < 176; x++) {
        if (Engine.pixel(image, x, y) != 0) {
          box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
        }
      }
    }
    return box;
  }

  static Image text(int line, int align, int vAlign, int value)
  {
    Image image = screen();
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    // The image is filled black first, so ink finds only the text's pixels; the line number is
    // passed negated and the text is drawn at (88, 100).
    Font.drawText(g, 0, 88, 100, align, vAlign, -line, value);
    return image;
  }

  @Test
  public void linesDrawAlignedWithTheirNumbersAndBreaks()
  {
    int[] left = ink(text(0, 0, 0, -999999));
    assertEquals(left[0] - 7, ink(text(0, 1, 0, -999999))[0]);
    assertEquals(left[0] - 15, ink(text(0, 2, 0, -999999))[0]);
    assertEquals(left[1] - 7, ink(text(0, 0, 1, -999999))[1]);
    assertEquals(left[1] - 15, ink(text(0, 0, 2, -999999))[1]);
    int[] lines = ink(text(1, 0, 0, -999999));
    assertTrue("two lines", lines[3] - lines[1] >= Font.lineHeight);
    int[] number = new int[176 * 220];
    int[] digits = new int[176 * 220];
    text(2, 0, 0, 42).getRGB(number, 0, 176, 0, 0, 176, 220);
    text(3, 0, 0, -999999).getRGB(digits, 0, 176, 0, 0, 176, 220);
    assertArrayEquals("'^' shows the number", digits, number);
  }

  @Test
  public void textLine0IsQueuedAsText()
  {
    Engine.run(1, X, 82, X, 104, 88, 100, 0, X, 20, 2, 0, 0, 0);
    Image queued = screen();
    Graphics g = queued.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    RenderState.paintAll(g);
    int[] drawn = new int[176 * 220];
    int[] direct = new int[176 * 220];
    queued.getRGB(drawn, 0, 176, 0, 0, 176, 220);
    text(0, 0, 0, -999999).getRGB(direct, 0, 176, 0, 0, 176, 220);
    assertArrayEquals(direct, drawn);
  }

  @Test
  public void stringOperationsEditMeasureAndWrapLines()
  {
    Engine.run(1,
        X, 56, 1, 7, 1,         // r1 = character 1 of line 5
        X, 215, 2, 7,           // r2 = length of line 5
        X, 157, 8, 42,          // line 6 = "42"
        X, 131, 8, -1, 7, 1,    // append 7
        X, 158, 8, 2,           // append line 0
        X, 57, (int) 'Z', 8, 7,       // 'Z' at 7, padded with spaces
        X, 57, 0, 8, 0,         // delete character 0
        X, 87, 9, 8,            // copy line 6 to line 7
        X, 165, 0, 10, 6, 3,    // wrap line 4 at 3 cells into lines 8 and 9
        X, 17, 3,
        X, 164, s(8), 0);       // measure line 6
    assertEquals('Y', RenderState.registers[1]);
    assertEquals(4, RenderState.registers[2]);
    assertEquals("27AB  Z", Font.getString(6));
    assertEquals("27AB  Z", Font.getString(7));
    assertEquals(42, Font.lineWidths[6]);
    assertEquals("AAA BBB", Font.getString(8));
    assertEquals("CCC", Font.getString(9));
    assertEquals(2, RenderState.registers[3]);
  }

  @Test
  public void boxesClipsAndImages()
  {
    // The filled box at (10, 10), 22 x 27, covers (20, 20) in red. The blue outline at (40, 10)
    // leaves its inside, (50, 20), white. The image placed at (70, 10) shows at x 78, but the clip
    // ends before x 83.
    Engine.run(1,
        X, 82, X, 19, 1, X, 104, 10, 10, 0,
        X, 28, 255, 0, 0,
        X, 29, s(-1), s(64), s(64), s(0), s(0),         // a box of type -1
        X, 29, s(0), s(64), s(64), s(0), s(0),          // filled: 22 x 27
        X, 104, 40, 10, 0, X, 28, 0, 0, 255,
        X, 29, s(1), s(64), s(64), s(0), s(0),          // outlined
        X, 104, 70, 10, 0,
        X, 214, s(32), s(64), s(0), s(0),               // clip 11 pixels wide
        X, 148, 1, X, 154, 0, X, 150, "objset0.png", X, 153, 0, 0, 0);
    Image image = screen();
    RenderState.paintAll(image.getGraphics());
    assertEquals(RED, Engine.pixel(image, 20, 20));
    assertEquals(BLUE, Engine.pixel(image, 40, 10));
    assertEquals(WHITE, Engine.pixel(image, 50, 20));
    assertEquals(SPRITE, Engine.pixel(image, 78, 18));
    assertEquals("clipped", WHITE, Engine.pixel(image, 83, 18));
  }

  @Test
  public void aBoxOutOfSightKeepsItsPosition()
  {
    Viewport.running = false;
    // The box's world position is its view position plus the view offset, and it keeps that
    // position while Viewport.running is false.
    RenderState actor = Engine.run(3, X, 104, 10, 10, 0, 13, X, 29, s(0), s(64), s(64), s(1), s(1), 2, 14);
    assertEquals(10 + Viewport.tileOffsetX, actor.worldX);
  }
}
