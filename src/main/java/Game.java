/**
 * Draw state shared between the loaders and the draw buffers.
 */
public class Game
{
  // The clip region that a rect command of type 2 sets; all zero means none.
  public static int clipLeft;
  public static int clipRight;
  public static int clipTop;
  public static int clipBottom;
  // The format version of the last object set loaded.
  public static int dataVersion;
}
