import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interpreter's rules, run on bytecode of the tests' own in place of a loaded script.
 */
public class ScriptTest
{
  /**
   * Extended opcodes are written as X followed by their own number, as in X, 79 below.
   */
  static final int X = 31;
  /**
   * The engine's own register array; clear() zeroes it before each test so no test sees another's
   * values.
   */
  static int[] r;

  /**
   * Two bytes in the stream: in "10, s(4), 0" the 0 lands at offset 3.
   */
  static int[] s(int value)
  {
    return Engine.s(value);
  }

  @BeforeClass
  public static void boot()
  {
    Engine.boot();
    // Taken after boot and kept for the whole class.
    r = RenderState.registers;
  }

  @Before
  public void clear()
  {
    Arrays.fill(r, 0);
    // Key state would otherwise carry from one test into the next.
    MainCanvas.clearKeys();
  }

  @Test
  public void jumpsMarksCallsAndReturns()
  {
    // The first argument is the tick count; the offsets in the comments are byte positions.
    Engine.run(1,
        10, s(4), 0,            // 0: jump over the end
        20, s(15),              // 4: call 15
        13,                     // 7: mark
        4, 1, 29, 1, 3,         // 8: r1++, r1 == 3?
        0xC0 | 14,              // 13: back to the mark while not
        21,                     // 14: a return with none pending ends the actor
        24, 2, 7, 21);          // 15: r2 = 7, return
    assertEquals(3, r[1]);
    assertEquals(7, r[2]);
    assertNull("the ended actor is removed", RenderState.actors[0]);
  }

  @Test
  public void conditionsSkipTheirWholeInstruction()
  {
    // The top opcode bits pick the test: 0x40 compares with the word after it, 0x80 runs on
    // nonzero and 0xC0 on zero. In the word, 0x4000 negates, 0x8000 reads a slot (0x8014 is slot
    // 20), and 0x3FFF stands for -1.
    Engine.run(1,
        22, 5,                          // compareResult 5
        0x40 | 24, s(0x0005), 10, 1,    // runs: equal to 5
        0x40 | 24, s(0x4005), 11, 1,    // negated: skipped
        0x40 | 24, s(0x3FFF), 12, 1,    // -1: skipped
        24, 20, 5,
        0x40 | 24, s(0x8014), 13, 1,    // equal to slot 20: runs
        0x40 | 24, s(0xC014), 14, 1,    // negated slot: skipped
        0x80 | 24, 15, 1,               // runs when not 0
        0xC0 | 24, 16, 1,               // runs when 0: skipped
        0xC0 | 9, 17, 0, 0, 0, 0,       // a skipped opcode 9 skips its int too
        24, 18, 1, 0);
    assertArrayEquals(new int[] {1, 0, 0, 1, 0, 1, 0, 0, 1}, Arrays.copyOfRange(r, 10, 19));
  }

  @Test
  public void slotsReachGlobalsOwnLocalsAndTheSelectedActorsLocals()
  {
    // Slots under 60 are registers, 60 up are own locals, 120 and 127 are registers 59 and 66, and
    // 128 up are the selected actor's locals.
    Engine.run(1,
        24, 60, 7,              // 0: own local 0
        24, 120, 8,             // 3: slot 120 is register 59
        24, 127, 9,             // 6: slot 127 is register 66
        0x20 | 24, 1, 60,       // 9: r1 = slot 60
        X, 1, s(34),            // 12: spawn A
        X, 32, 2,               // 16: r2 = A's index
        X, 1, s(38),            // 19: spawn B
        X, 33, 2,               // 23: select A again
        24, 128, 5,             // 26: A's local 0 = 5
        24, 4, 99, 2,           // 29
        0,                      // 33
        0x20 | 24, 3, 60, 0,    // 34: A: r3 = own local 0
        0x20 | 24, 4, 60, 0);   // 38: B: r4 = own local 0
    assertEquals(7, r[1]);
    assertEquals(8, r[59]);
    assertEquals(9, r[66]);
    assertEquals(1, r[2]);
    assertEquals(5, r[3]);
    // B's local 0 was never written, so B reads 0.
    assertEquals(0, r[4]);
  }

  @Test
  public void arithmeticComparesAndRandom()
  {
    // Only the final values are checked, so the extended operations are covered as one chain.
    Engine.run(1,
        24, 1, 10, 25, 1, 5, 26, 1, 3, X, 42, 1, 3, X, 43, 1, 5, X, 105, 1, 4,
        X, 43, 1, 0,                    // division by 0 leaves it
        X, 74, 1, 4, X, 177, 1, 2, X, 72, 1, 6,
        24, 2, -5, X, 83, 2, 23, 3,
        27, 1, 5, X, 17, 4, 28, 1, 5, X, 17, 5, 29, 1, 4, X, 17, 6, 0);
    assertArrayEquals(new int[] {4, 5, -1, 1, 0, 1}, Arrays.copyOfRange(r, 1, 7));
    for (int i = 0; i < 50; i++) {
      Engine.run(1, X, 23, 7, 3, 0);
      assertTrue(r[7] >= 0 && r[7] < 3);
    }
  }

  @Test
  public void tablesInTheBytecodeAreReadAndWritten()
  {
    // Opcode 9 reads four little-endian bytes: 0x78, 0x56, 0x34, 0x12 give 0x12345678, and -2, -1,
    // -1, -1 give -2.
    Engine.run(1,
        9, 1, -2, -1, -1, -1,           // 0: r1 = -2
        9, 3, 0x78, 0x56, 0x34, 0x12,   // 6
        X, 196, 1, s(37), 1,            // 12: 16-bit entry 1
        X, 69, 2, s(37), 1,             // 18
        X, 198, 3, s(37), 1,            // 24: 32-bit entry 1
        X, 70, 4, s(37), 1,             // 30
        0, new int[8]);                 // 36, table at 37
    assertEquals(-2, r[2]);
    assertEquals(0x12345678, r[4]);
    // Entry 1 of the 16-bit table at 37 starts at 37 + 2 = 39.
    assertEquals(-2, RenderState.bytecode[39]);
  }

  @Test
  public void spawningReusesAFreeSlotAndStopsAt49Actors()
  {
    // Two ticks: 49 actors fill the table, so the first tick's last spawn gives -1, and the second
    // tick's spawn gets index 48.
    Engine.run(2,
        X, 1, s(27),            // 0
        4, 6, 27, 6, 60,        // 4: 60 times
        0x80 | 10, s(0),        // 9
        X, 32, 5, 2,            // 12: r5 = the last index
        X, 1, s(27),            // 16: next tick
        X, 32, 7, 2,            // 20
        10, s(23),              // 24
        0);                     // 27: the children end at once
    assertEquals(49, RenderState.actorCount);
    assertEquals(-1, r[5]);
    assertEquals(48, r[7]);
  }

  @Test
  public void extendedOpcode79SortsTheOrderByDepthPlusY()
  {
    // A at y 50 sorts after B at y 10, giving order 0, 2, 1.
    Engine.run(1,
        X, 1, s(15), X, 1, s(24),       // 0
        X, 79, 1, 2, 10, s(11),         // 8
        X, 104, 0, 50, 0, 2, 10, s(20), // 15: A at y 50
        X, 104, 0, 10, 0, 2, 10, s(29)); // 24: B at y 10
    assertArrayEquals(new int[] {0, 2, 1}, Arrays.copyOf(RenderState.actorOrder, 3));
  }

  @Test
  public void anExceptionInAScriptEndsTheGame()
  {
    // A random range of 0 throws, so the store after it never runs.
    Engine.run(1, X, 23, 1, 0, 24, 2, 1, 0);
    assertFalse(CGame.gameRunning);
    assertEquals(0, r[2]);
    assertNull(RenderState.actors[0]);
    // Restored so that later tests can run scripts.
    CGame.gameRunning = true;
  }

  static final Object[] KEYS = {
      15, 4, s(29), 15, -4, s(32),     // 0: changed / not changed
      16, 4, s(35), 16, 4, s(35),      // 8: held, consumed once
      16, -5, s(38),                   // 16: not held
      17, -4, s(44), 17, 4, s(41),     // 20: not released / released
      0,                               // 28
      4, 1, 21, 4, 2, 21, 4, 3, 21, 4, 4, 21, 4, 5, 21, 4, 6, 21};

  @Test
  public void keyBranchesFollowPressesAndReleasesThroughTheKeyMap()
  {
    // The same key code is pressed, released and pressed again, each time followed by a run of the
    // shared KEYS script.
    Engine.canvas.keyPressed(-5);
    Engine.run(1, KEYS);
    assertArrayEquals(new int[] {1, 0, 1, 1, 0, 1}, Arrays.copyOfRange(r, 1, 7));
    Arrays.fill(r, 0);
    Engine.canvas.keyReleased(-5);
    Engine.run(1, KEYS);
    assertArrayEquals(new int[] {0, 1, 0, 1, 1, 0}, Arrays.copyOfRange(r, 1, 7));
    Arrays.fill(r, 0);
    Engine.canvas.keyPressed(-5);
    // X 35 clears the keys, so the "changed" branch at offset 0 is not taken.
    Engine.run(1, X, 35, 15, 4, s(6), 0, 4, 1, 21);
    assertEquals("cleared keys", 0, r[1]);
  }
}
