import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Test helper: boots the engine on the shipped data as MainCanvas.startGame does, without the
 * frame loop, so that tests run bytecode and draw on their own.
 */
public class Engine
{
  static MainCanvas canvas;

  static void boot()
  {
    // The emulator starts with no MIDlet, so the lcdui classes have a device before MainCanvas is
    // made.
    org.microemu.app.Headless.main(new String[0]);
    canvas = new MainCanvas();
    canvas.startGame();
  }

  /** Bytes of each part: an Integer is one byte, a String is zero-terminated, an int[] is copied. */
  static byte[] bytes(Object... parts)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object part : parts) {
      if (part instanceof Integer) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so -64 is written as 0xC0.
        out.write((Integer) part);
      } else if (part instanceof String) {
        // This writes length() bytes of getBytes, which comes out whole only for single-byte
        // characters.
        out.write(((String) part).getBytes(), 0, ((String) part).length());
        out.write(0);
      } else {
        for (int b : (int[]) part) {
          out.write(b);
        }
      }
    }
    return out.toByteArray();
  }

  /** A little-endian short operand. */
  static int[] s(int value)
  {
    // s(-1) is 255, 255 and s(300) is 44, 1.
    return new int[] {value & 255, value >> 8 & 255};
  }

  /**
   * Makes the parts actor 0's whole script, as loadScript stores it, and runs that many ticks. As
   * in a scene that loadObjectSet starts, actor 0 is never culled.
   */
  static RenderState run(int ticks, Object... parts)
  {
    byte[] code = bytes(parts);
    RenderState.bytecode = new int[code.length];
    for (int i = 0; i < code.length; i++) {
      // byte is signed, so bytes from 0x80 up are stored as negative ints.
      RenderState.bytecode[i] = code[i];
    }
    RenderState.resetActors();
    RenderState actor = RenderState.actors[0];
    // A margin of -1 keeps actor 0 running wherever it stands.
    actor.cullMargin = -1;
    for (int i = 0; i < ticks; i++) {
      RenderState.updateActors();
    }
    return actor;
  }

  /** The folder of the test class path, where resources written by the tests are found. */
  static final File CLASSES = new File("target/test-classes");

  static void write(File folder, String name, Object... parts) throws Exception
  {
    FileOutputStream out = new FileOutputStream(new File(folder, name));
    out.write(bytes(parts));
    out.close();
  }

  interface Condition { boolean holds() throws Exception; }

  /** Waits up to 5 seconds for the condition. */
  static void waitFor(Condition condition) throws Exception
  {
    // Up to 500 polls 10 ms apart; the assert afterwards checks again, so a timeout fails the
    // test.
    for (int i = 0; i < 500 && !condition.holds(); i++) {
      Thread.sleep(10);
    }
    org.junit.Assert.assertTrue(condition.holds());
  }

  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}
