/*
 * Starts the real CGame headless with the system class loader, so the test reads and writes the
 * MIDlet's own statics, then drives the game through its canvas key methods while the frame loop
 * runs on its own thread. The tests run in name order and build on each other: the scene and
 * sprite from a are used by b, ba and e, the score is carried through c and d, and f ends the
 * MIDlet, so it has to run last.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The shipped game as the phone runs it: CGame started headless, keys pressed on its canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest
{
  /**
   * The key is held for ms, and after release the test waits 300 ms so that the frame loop handles
   * both the press and the release before any check.
   */
  static void press(int code, int ms) throws Exception
  {
    CGame.canvas.keyPressed(code);
    Thread.sleep(ms);
    CGame.canvas.keyReleased(code);
    Thread.sleep(300);
  }

  /** A copy of the display, 176 x 220 pixels. */
  static int[] screen()
  {
    // Reads the emulator's display buffer, which holds what the canvas last painted.
    BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    return image.getRGB(0, 0, 176, 220, null, 0, 176);
  }

  static int rgb(int[] image, int x, int y)
  {
    // Row-major with 176 pixels per row; the alpha byte is masked off.
    return image[x + y * 176] & 0xffffff;
  }

  @BeforeClass
  public static void start() throws Exception
  {
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CGame"});
    Engine.waitFor(() -> Viewport.running);
    // Viewport.running can be set before the first frame is painted, so the test waits a little
    // longer before any screen check.
    Thread.sleep(500);
  }

  @Test
  public void a_startShowsTheSceneWithTheHandsetsKeyMap() throws Exception
  {
    assertSame(CGame.canvas, CGame.display.getCurrent());
    assertEquals(0, MainCanvas.handsetIndex);
    CGame.canvas.keyPressed(-1);
    assertEquals("up is action 0 of key map 0", 1, MainCanvas.keyChanged[0]);
    CGame.canvas.keyReleased(-1);
    assertEquals(0, MainCanvas.keyChanged[0]);

    // At one frame every 100 ms, one second should give 10 ticks; 7 to 11 leaves room for timer
    // jitter.
    int frames = MainCanvas.tickCount;
    Thread.sleep(1000);
    frames = MainCanvas.tickCount - frames;
    assertTrue("a frame each 100 ms: " + frames, frames >= 7 && frames <= 11);

    int[] image = screen();
    assertEquals("the sprite at the centre", 0xffdc00, rgb(image, 88, 110));
    boolean text = false;
    boolean grass = false;
    for (int x = 4; x < 40; x++) {
      text |= rgb(image, x, 9) == 0xffffff;
      grass |= rgb(image, x + 130, 9) == 0x3c963c;
    }
    assertTrue("the score text", text);
    assertTrue("the map", grass);
  }

  @Test
  public void b_arrowsMoveTheSpriteAndTheMapScrollsUnderIt() throws Exception
  {
    RenderState sprite = RenderState.actors[1];
    int x = sprite.worldX;
    int offset = Viewport.tileOffsetX;
    assertArrowScrollsTheMap(-4);
    assertTrue(sprite.worldX > x);
    // The view offset moves exactly as far as the sprite does, which is what keeps the sprite at
    // the screen centre.
    assertEquals(sprite.worldX - x, Viewport.tileOffsetX - offset);
  }

  /** Holds an arrow key: the sprite stays at the centre while the map moves under it. */
  static void assertArrowScrollsTheMap(int code) throws Exception
  {
    int[] before = screen();
    press(code, 500);
    int[] after = screen();
    assertEquals(0xffdc00, rgb(after, 88, 110));
    boolean scrolled = false;
    // Any changed pixel in column 150, sampled every 4 rows below y 30, counts as scrolling.
    for (int y = 30; y < 220; y += 4) {
      scrolled |= rgb(before, 150, y) != rgb(after, 150, y);
    }
    assertTrue(scrolled);
  }

  @Test
  public void ba_aPaintThatThrowsLeavesLaterPaintsDrawing() throws Exception
  {
    // With fontImages null for 300 ms, the paints during that time fail; the scroll check after
    // the images are restored shows that frames went on drawing.
    SpriteSheet glyphs = Font.fontImages;
    Font.fontImages = null;
    Thread.sleep(300);
    Font.fontImages = glyphs;
    assertArrowScrollsTheMap(-3);
  }

  @Test
  public void c_selectPlaysSoundZeroAndAddsOneToTheScore() throws Exception
  {
    int score = RenderState.registers[2];
    final boolean[] ended = new boolean[1];
    // The player only exists after select is pressed, so the key stays down until a listener is
    // attached to player 0, and then the test waits for END_OF_MEDIA.
    CGame.canvas.keyPressed(-5);
    Engine.waitFor(() -> CGame.soundPlayer != null);
    CGame.soundPlayer.players[0].addPlayerListener(new PlayerListener() {
      public void playerUpdate(Player player, String event, Object data) {
        ended[0] |= event.equals(PlayerListener.END_OF_MEDIA);
      }
    });
    CGame.canvas.keyReleased(-5);
    Engine.waitFor(() -> ended[0]);
    assertEquals(0, CGame.soundPlayer.playingIndex);
    assertEquals(score + 1, RenderState.registers[2]);
  }

  @Test
  public void d_oneSavesTheScoreAndThreeLoadsItBack() throws Exception
  {
    // Key 1 (code 49) saves -3 into the single record of "Elocom", select adds one to give -2, and
    // key 3 (code 51) brings back -3, which shows a negative value survives the round trip.
    RenderState.registers[2] = -3;
    press(49, 200);
    RecordStore store = RecordStore.openRecordStore("Elocom", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    press(-5, 200);
    assertEquals(-2, RenderState.registers[2]);
    RenderState.saveData[0] = 0;
    press(51, 200);
    assertEquals("16-bit slots read back signed", -3, RenderState.registers[2]);
  }

  @Test
  public void e_pauseThenResumeSkipsOnePaintAndGoesOn() throws Exception
  {
    // hideNotify and showNotify flip paused and visible at once; the test then waits for
    // resumePending to clear before it checks that scrolling goes on.
    CGame.canvas.hideNotify();
    assertTrue(Viewport.paused);
    assertFalse(CGame.visible);
    CGame.canvas.showNotify();
    assertFalse(Viewport.paused);
    assertTrue(CGame.visible);
    Engine.waitFor(() -> !Viewport.resumePending);
    assertArrowScrollsTheMap(-2);
  }

  @Test
  public void f_aSoftKeyEndsTheGameAndTheMIDlet() throws Exception
  {
    // Once the MIDlet is gone, tickCount must stay the same over 400 ms, which shows the frame
    // loop stopped.
    press(-6, 100);
    Engine.waitFor(() -> !CGame.gameRunning);
    Engine.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CGame));
    int frames = MainCanvas.tickCount;
    Thread.sleep(400);
    assertEquals(frames, MainCanvas.tickCount);
  }
}
