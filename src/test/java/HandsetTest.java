import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * CGame on data of its own, found before the shipped data: two handsets, of which the second has
 * the emulator's screen, key maps 0 and 2, and a script 0 that switches to key map 0 on select and
 * loads a scene with a missing map on a soft key. The MIDlet's classes are its own copies, so the
 * test reads them by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandsetTest
{
  /**
   * Tests run in name order against one running MIDlet: b depends on the key map state that a
   * leaves, and c ends the MIDlet.
   */
  static ClassLoader midlet;

  static int[] handset(int id, int width, int height)
  {
    // 69 bytes: three little-endian ints (12 bytes), three single bytes, then 54 bytes of
    // settings.
    int[] record = new int[69];
    int[] ints = {id, width, height};
    for (int i = 0; i < 3; i++) {
      for (int b = 0; b < 4; b++) {
        record[i * 4 + b] = ints[i] >> (8 * b) & 255;
      }
    }
    record[12] = 'A';
    record[13] = 10;
    record[14] = 10;
    // 54 bytes of settings from 15: the sound flag, then the ten key codes from 24
    int[] keys = {-1, -2, -3, -4, -5, -6, -7, 42, 35, 48};
    for (int k = 0; k < 10; k++) {
      for (int b = 0; b < 4; b++) {
        record[24 + k * 4 + b] = keys[k] >> (8 * b) & 255;
      }
    }
    return record;
  }

  static int[] keyMap(int id, int select)
  {
    int[] map = new int[82];
    map[0] = id;
    map[1 + 4 * 3] = select;
    map[1 + 5 * 3] = 6;
    return map;
  }

  static Object field(String name) throws Exception
  {
    return midlet.loadClass("MainCanvas").getField(name).get(null);
  }

  static void press(int code) throws Exception
  {
    // The test's own CGame is a different class with its own statics, so the canvas is reached
    // through the MIDlet's loader.
    Object canvas = midlet.loadClass("CGame").getField("canvas").get(null);
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
    // The pauses give the frame loop time to see the press and then the release.
    Thread.sleep(300);
    canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
    Thread.sleep(300);
  }

  @BeforeClass
  public static void start() throws Exception
  {
    File dir = new File("target/handsets");
    dir.mkdirs();
    // A count of 2 and then the records; only the second matches the 176 x 220 screen, so
    // handsetIndex becomes 1.
    Engine.write(dir, "id.ent", 2, handset(7, 128, 160), handset(9, 176, 220));
    Engine.write(dir, "k.map", keyMap(0, 5), keyMap(2, 35));
    int[] header = {1, 0, 3, 0, 0};
    Engine.write(dir, "allscripts1.bin", header, Engine.s(39), 0,
        16, 4, 12, 0, 16, 5, 17, 0, 2, 10, 0, 0,
        31, 31, 0, 21,
        31, 4, "nomap", 31, 3, "*", 31, 2, 0);
    // dir comes first on the class path, so its files are found before the shipped data of the
    // same names.
    org.microemu.app.Headless.main(new String[] {"--appclasspath", dir + File.pathSeparator + "target/classes", "CGame"});
    midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    // updateEnabled is read only once startup has gone far enough to set it.
    Engine.waitFor(() -> (Boolean) field("updateEnabled"));
  }

  @Test
  public void a_theHandsetWithTheScreenSizeAndItsKeyMapAreTaken() throws Exception
  {
    assertEquals(1, field("handsetIndex"));
    press(-5);
    assertEquals("select is not in key map 2", 0, ((int[]) field("keyReleasedFlags"))[4]);
  }

  @Test
  public void b_extendedOpcode31SwitchesTheKeyMap() throws Exception
  {
    press(35);
    press(-5);
    assertEquals("select is in key map 0", 1, ((int[]) field("keyReleasedFlags"))[4]);
  }

  @Test
  public void c_aMissingMapEndsTheGameAndTheMIDlet() throws Exception
  {
    press(-6);
    Engine.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CGame"));
    assertFalse((Boolean) midlet.loadClass("CGame").getField("gameRunning").get(null));
    // A tick count that stays the same over 400 ms shows the frame loop has stopped.
    int frames = (Integer) field("tickCount");
    Thread.sleep(400);
    assertEquals(frames, field("tickCount"));
  }
}
