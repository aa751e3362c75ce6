/*
 * Runs the game on a full-screen canvas: the frame loop, handset setup and key input. The
 * constructor starts a thread whose run waits for the first paint. startGame then reads the
 * handset record from id.ent and the key map from k.map, and starts the script. Each call to run
 * is one frame: it updates, repaints, sleeps out frameDelay and, while the game runs, queues
 * itself again with callSerially. Key events pass through setKeyState, which turns device key
 * codes into per-key flags in keyHeld, keyChanged and keyReleasedFlags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas
  implements Runnable
{
  /**
   * Three device key codes per logical key: slots 3k to 3k + 2 belong to key k.
   */
  private static int[] keyMap;
  public static int keyHeld[];
  public static int keyReleasedFlags[];
  public static int[] keyChanged;
  public static int lastKey;
  public static int tickCount = 0;

  public static int counterC = 0;
  public static int frameDelay;
  private Thread gameThread;
  public static boolean updateEnabled = false;
  public static long elapsedTime;
  public static long lastInputTime;
  private static boolean mapLoaded = false;
  private long fpsWindowStart = 0L;
  private long frameStartTime = 0L;
  private long frameCount = 0L;
  private int fps;
  private int fpsSum;
  private long lastFpsTime = 0L;
  private long now = 0L;
  private long frameTicks = 0L;
  private int lastFps;
  public static boolean hasSound = true;
  public static int[] keyCodes = new int[10];
  public static int handsetIndex = 0;
  public static Class appClass;
  private boolean initDone = false;

  public static boolean painting = false;
  public static boolean repaintPending = false;
  private boolean paintedOnce = false;

  private static long currentTime = 0L;
  private static long lastTickTime = 0L;
  private long tickAccum = 0L;

  public static int speedMultiplier = 1;
  /**
   * Ring of the last 16 fps values; fpsSum holds their sum.
   */
  private int fpsHistory[] = new int[16];
  private int historyIndex = 0;
  private static boolean timeInit = false;

  /**
   * Reads count bytes as a little-endian number: 10 02 gives 0x0210 = 528. A byte read at end of
   * stream counts as 255, and bytes left after an exception stay zero.
   */
  private int readInt(int count, InputStream stream)
  {
    int value = 0;
    int[] bytes = new int[count];
    try {
      for (int i = 0; i < count; i++) {
        bytes[i] = stream.read();
      }
    }
    catch (Exception e1)
    {
    }
    for (int i = 0; i < count; i++)
    {
      value = value << 8 | bytes[(count - i - 1)] & 0xFF;
    }
    return value;
  }

  /**
   * id.ent layout: a count byte, then per record a 4-byte id, width and height, two text lines and
   * a 54-byte settings block. Settings are read from the first record matching the canvas size, or
   * with force from the first record; the others are skipped.
   */
  private boolean identifyHandset(boolean force)
  {
    int width = getWidth();
    int height = getHeight();
    boolean found = false;
    try {
      InputStream resourceAsStream = getClass().getResourceAsStream("/id.ent");

      int recordCount = resourceAsStream.read();
      for (int recordIndex = 0; recordIndex < recordCount; recordIndex++) {
        int ident = readInt(4, resourceAsStream);
        int identWidth = readInt(4, resourceAsStream);
        int identHeight = readInt(4, resourceAsStream);
        if ((identWidth == width) && (identHeight == height)) {
          found = true;
        }
        System.err.println(new StringBuffer().append("found ").append(found).append(" ident stuff: ").append(ident).append(" ").append(identWidth).append(" ").append(identHeight).toString());

        Font.readLine(resourceAsStream);
        Font.readLine(resourceAsStream);
        if ((found) || (force)) {
          System.err.println(new StringBuffer().append("found id: ").append(ident).toString());
          handsetIndex = recordIndex;

          // The block read here is 2 + 1 + 6 + 40 + 3 + 2 = 54 bytes, the same length skipped for
          // records that do not match.
          resourceAsStream.read();
          resourceAsStream.read();

          hasSound = (resourceAsStream.read() != 0);

          resourceAsStream.read();
          resourceAsStream.read();
          resourceAsStream.read();
          resourceAsStream.read();
          resourceAsStream.read();
          resourceAsStream.read();

          for (int keyIndex = 0; keyIndex < 10; keyIndex++) {
            keyCodes[keyIndex] = readInt(4, resourceAsStream);
            System.err.println(new StringBuffer().append("key: ").append(keyIndex).append(" Code: ").append(keyCodes[keyIndex]).toString());
          }
          SoundPlayer.flags = resourceAsStream.read();
          SoundPlayer.playerCount = resourceAsStream.read();
          SoundPlayer.mask = resourceAsStream.read();

          resourceAsStream.read();
          resourceAsStream.read();
          break;
        }

        resourceAsStream.skip(54L);
      }

      resourceAsStream.close();

      return found;
    }
    catch (Exception e1)
    {
    }
    return found;
  }

  /**
   * Each k.map record is a leading id byte plus 81 mapping bytes. Values 1 to 19 are 1-based
   * positions in keyCodes and are replaced by the handset's code; 0 and values of 20 or more are
   * stored as device codes. When no record matches, it returns false and leaves keyMap as it was.
   */
  public static boolean loadKeyMap(int code)
  {
    int key = -1;
    try {
      InputStream resourceAsStream = 
        appClass.getResourceAsStream("/k.map");
      while (key != code) {
        key = resourceAsStream.read();
        if (key == -1) { resourceAsStream.close(); return false; }
        if (code != key) {
          resourceAsStream.skip(81L);
        }
      }
      for (int slot = 0; slot < 81; slot++) {
        int mapped = resourceAsStream.read();
        if ((mapped < 20) && (mapped != 0)) {
          mapped = keyCodes[(mapped - 1)];
        }
        keyMap[slot] = mapped;
      }
      resourceAsStream.close();
      return true;
    } catch (Exception e1) {
    }
    return false;
  }

  public MainCanvas()
  {
    setFullScreenMode(true);
    appClass = getClass();

    // Ninety slots give 30 logical keys; k.map fills only the first 81, so the rest stay zero.
    keyMap = new int[90];
    // Flag arrays cover logical keys 0 to 29, plus entry 30 as an any-key flag and entry 31 set on
    // show and hide.
    keyChanged = new int[33];
    keyHeld = new int[33];
    keyReleasedFlags = new int[33];

    gameThread = new Thread(this);
    gameThread.start();
  }

  public void startGame() {
    System.err.println("start");
    if (!identifyHandset(false)) {
      System.err.println("handset not identified, take first handset");
      identifyHandset(true);
    }
    // Handset i uses the k.map record with id 2i.
    loadKeyMap(handsetIndex << 1);

    Viewport.screenWidth = getWidth();
    Viewport.screenHeight = getHeight();

    Viewport.viewWidth = Viewport.screenWidth;
    Viewport.viewHeight = Viewport.screenHeight;

    frameDelay = 100;

    clearKeys();
    RenderState.initialize("Startscript.bin");
    elapsedTime = 0L;
    lastInputTime = System.currentTimeMillis();

    initDone = true;
  }

  /**
   * A code of 0 is ignored, so zero slots in keyMap never match. A press sets the held and changed
   * flags of every key listing the code, plus flag 30, and lastKey records only keys below 13. A
   * release sets the released flag and clears the changed flag. A code in slot 7 belongs to key 2.
   */
  public static void setKeyState(int code, int state, boolean fromEvent) {
    int index = 0;
    if (code == 0) {
      return;
    }
    if (state != 0) {
      for (int i = 0; i < keyMap.length; i += 3) {
        if ((keyMap[i] == code) || (keyMap[(i + 1)] == code) || 
          (keyMap[(i + 2)] == code)) {
          keyHeld[index] = 1;
          keyChanged[index] = 1;
          if (keyHeld[30] == 0) {
            keyHeld[30] = 1;
          }
          if (index < 13) {
            lastKey = index;
          }
        }
        index++;
      }
    } else {
      for (int i = 0; i < keyMap.length; i += 3) {
        if ((keyMap[i] == code) || (keyMap[(i + 1)] == code) || 
          (keyMap[(i + 2)] == code)) {
          keyReleasedFlags[index] = 1;
          keyChanged[index] = 0;
          if (keyReleasedFlags[30] == 0)
            keyReleasedFlags[30] = 1;
        }
        index++;
      }
    }
  }

  public void keyPressed(int keyCode) {
    lastInputTime = System.currentTimeMillis();
    setKeyState(keyCode, 1, true);
  }

  public void keyReleased(int keyCode) {
    lastInputTime = System.currentTimeMillis();
    setKeyState(keyCode, 0, true);
  }

  public static void clearKeys()
  {
    // Clears entries 0 to 31 only; entry 32 keeps its value.
    for (int i = 0; i < 32; i++) {
      keyChanged[i] = 0;

      keyReleasedFlags[i] = 0;
      keyHeld[i] = 0;
    }
  }

  public void showNotify() {
    clearKeys();
    // Released flags 30 and 31 mark the return to the foreground, while hideNotify sets the held
    // flags instead.
    keyReleasedFlags[31] = 1;
    keyReleasedFlags[30] = 1;

    if (Viewport.paused) {
      Viewport.resumePending = true;
    }
    Viewport.paused = false;
    CGame.visible = true;
  }

  public void hideNotify() {
    clearKeys();
    keyHeld[31] = 1;
    keyHeld[30] = 1;

    Viewport.paused = true;
    Viewport.hideRequested = true;
    CGame.visible = false;
  }

  public void pauseGame() {
    hideNotify();
  }

  public void paint(Graphics graphics) {
    // The first paint after a resume draws nothing and only clears the pending flags.
    if (Viewport.resumePending) {
      repaintPending = false;
      Viewport.resumePending = false;
      return;
    }
    Viewport.hideRequested = false;
    paintedOnce = true;
    if (!initDone)
      return;
    // Drops a paint call that arrives while another is in progress.
    if (painting) {
      return;
    }
    painting = true;
    try {
      if (Viewport.running) {
        Viewport.render(graphics);
      }

      now = System.currentTimeMillis();
      frameTicks += 1L;

      if (now - lastFpsTime > 999L) {
        lastFps = (int)frameTicks;
        frameTicks = 0L;
        lastFpsTime = System.currentTimeMillis();
      }

      painting = false;
      repaintPending = false;
    } catch (Exception e1) {
      e1.printStackTrace();
      painting = false;
      repaintPending = false;
    }
  }

  public void tick() {
    if (updateEnabled) {
      Viewport.update();
    }
    frameStartTime = System.currentTimeMillis();
    frameCount += 1L;

    if (frameStartTime - fpsWindowStart > 999L) {
      fps = (int)frameCount;
      frameCount = 0L;
      fpsWindowStart = System.currentTimeMillis();
    }
  }

  public void run()
  {
    // The first call, on gameThread, waits until paint has run once before startGame reads the
    // canvas size.
    if (!initDone) {
      try {
        while (!paintedOnce) {
          Thread.sleep(10L);
        }
      }
      catch (InterruptedException e)
      {
      }
      startGame();
    }

    if (!timeInit) {
      lastTickTime = System.currentTimeMillis();
      timeInit = true;
    }
    long currentTimeMillis = System.currentTimeMillis();

    tick();

    // Advancing the index before replacing the oldest value keeps fpsSum equal to the sum of the
    // last 16 entries.
    historyIndex += 1;
    historyIndex &= 15;
    fpsSum -= fpsHistory[historyIndex];
    fpsSum += fps;
    fpsHistory[historyIndex] = fps;

    // serviceRepaints waits for the paint to finish, so the sleep below covers both update and
    // paint.
    if (!repaintPending) {
      repaintPending = true;
      repaint();
      serviceRepaints();
    }
    currentTime = System.currentTimeMillis();
    // With frameDelay 100, a 30 ms frame sleeps 70 ms; a frame longer than 100 ms does not sleep.
    long remaining = frameDelay - (currentTime - currentTimeMillis);
    if (remaining > 0L) {
      try {
        Thread.sleep(remaining);
      } catch (InterruptedException e) {
      }
      // lastTickTime follows the frame schedule: after a sleep it is the start plus frameDelay,
      // otherwise it advances by one frameDelay.
      lastTickTime = (currentTimeMillis + frameDelay);
    } else {
      lastTickTime += frameDelay;
    }
    // schedule the next frame while the game is running, otherwise shut down
    if (CGame.gameRunning) {
      // Later frames run through callSerially on the display's event thread, not on gameThread.
      CGame.display.callSerially(this);
      return;
    }
    CGame.canvas.pauseGame();
    CGame.quit();
  }
}
