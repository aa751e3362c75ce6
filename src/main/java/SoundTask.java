/**
 * Starts one sound off the game thread, for SoundPlayer.play with flag 4.
 */
public class SoundTask extends Thread
{
  private int index;
  private SoundPlayer player;

  public SoundTask(int index, SoundPlayer player)
  {
    this.index = index;
    this.player = player;
  }

  public void run()
  {
    // This runs on the new thread, so the caller does not wait for the player to start.
    player.startPlayer(index);
  }
}
