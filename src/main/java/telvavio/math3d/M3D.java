package telvavio.math3d;

/**
 * Class controlling loans of vector classes
 *
 */
public final class M3D
{
  /**
   * Per-type stack depth. Borrowing past initCount throws ArrayIndexOutOfBoundsException.
   */
  private static int[] sLocStackPos;
  private static Object[][] sLocObjects;
  
  /**
   * Returns the next pooled object of the given type.
   */
  static Object locAllocate(int type)
  { return sLocObjects[type][sLocStackPos[type]++]; }
  
  /**
   * Transfers vector back to the loaner
   */
  static void locFree(int type)
  { sLocStackPos[type]--; }

  /**
   * Allocates the pool of objects for the given type.
   */
  public static void locInit(int type, int initCount)
  {
    // Only four types are set up, so type must be 0..3. Re-initializing replaces the pool but
    // keeps the depth.
    if (sLocObjects == null)
    {
      sLocStackPos = new int[4];
      sLocObjects = new Object[4][];
    }
    sLocObjects[type] = new Object[initCount];
    for (int i = 0; i < initCount; i++)
    {
      try { sLocObjects[type][i] = createLocInstance(type); }
      catch(Exception e) { break; }
    }
  }

  /**
   * Creates a new vector
   * @param type vectortype of the M3D array
   */
  private final static Object createLocInstance(int type)
  {
    switch (type)
    {
    // Only type 3 yields objects; other types fill the pool with null.
    case 3:
      return (new Point2D());
    default:
      return (null);
    }
  }
  
}
