/*
 * Tests SoundPlayer in a headless emulator with one player, once for each flag setting. Flag 0
 * builds players in the constructor, flag 0x80 builds one at each play and closes the one before,
 * which is checked against the emulator's open-player list, and flag 4 plays on another thread.
 * Each test sets flags before it constructs a SoundPlayer, because the static fields carry over
 * between tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SoundPlayer on s.map with one player, as id.ent sets it, in each way it makes its players.
 */
public class SoundTest
{
  @BeforeClass
  public static void host()
  {
    org.microemu.app.Headless.main(new String[0]);
    SoundPlayer.playerCount = 1;
  }

  @Test
  public void playersMadeUpFrontPlayAndANegativeIdStops()
  {
    SoundPlayer.flags = 0;
    SoundPlayer sound = new SoundPlayer();
    sound.play(0);
    assertSame(sound.players[0], sound.currentPlayer);
    assertEquals(0, sound.playingIndex);
    sound.play(-1);
    assertEquals(-1, sound.playingIndex);
  }

  @Test
  public void flag0x80MakesThePlayerOnDemand()
  {
    SoundPlayer.flags = 0x80;
    SoundPlayer sound = new SoundPlayer();
    assertNull(sound.players);
    sound.play(0);
    assertNotNull(sound.currentPlayer);
    assertEquals("audio/x-wav", sound.mimeType);
    assertEquals(0, sound.playingIndex);
  }

  /** The players that the emulator holds open until they close or their sound ends. */
  static java.util.List<?> open() throws Exception
  {
    // The field is private and static, so it is read by reflection with a null target.
    java.lang.reflect.Field players = org.microemu.MIDletBridge.class.getDeclaredField("players");
    players.setAccessible(true);
    return (java.util.List<?>) players.get(null);
  }

  @Test
  public void flag0x80ClosesEachPlayerItMade() throws Exception
  {
    SoundPlayer.flags = 0x80;
    SoundPlayer.loopCount = -1;
    SoundPlayer sound = new SoundPlayer();
    sound.play(0);
    Object first = sound.currentPlayer;
    sound.play(0);
    assertFalse("the same slot again", open().contains(first));
    Object second = sound.currentPlayer;
    assertTrue(open().contains(second));
    sound.closeAll();
    assertFalse(open().contains(second));
    // loopCount is static, so it is set back for the tests that follow.
    SoundPlayer.loopCount = 1;
  }

  @Test
  public void flag4StartsTheSoundOnItsOwnThread() throws Exception
  {
    SoundPlayer.flags = 4;
    SoundPlayer sound = new SoundPlayer();
    sound.play(0);
    // With flag 4 the work runs on another thread, so playingIndex is read only after busy turns
    // false.
    Engine.waitFor(() -> !SoundPlayer.busy);
    assertEquals(0, sound.playingIndex);
  }
}
