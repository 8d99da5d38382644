package telvavio.math3d;

import telvavio.GCanvas;

/**
 * Integer 2D vector. Scale factors and unit length use 10-bit fixed point, where 1024 = 1.0.
 */
public final class Point2D
{
  public int x, y;
  
  /**
   * Returns a free vector from the pool
   * @return a loaned Point2D
   */
  public final static Point2D getLocal()
  { return ((Point2D)M3D.locAllocate(3)); }
  
  /**
   * Returns a free initialized vector from the pool
   * @return initialized vector
   */
  public final static Point2D getLocal(int iX, int iY)
  {
    // Every borrowed point must go back through freeLocal. Freeing ignores which point is passed
    // and only drops the count, so free in reverse order, or a still-held point's slot is handed
    // out again.
    Point2D pnt = ((Point2D)M3D.locAllocate(3));
    pnt.set(iX, iY);
    return (pnt);
  }
  
  /**
   * Transfer vector back to the loaner
   * @param vTransfered the vector beeing transfered
   */
  public final static void freeLocal(Point2D vTransfered)
  { M3D.locFree(3); }

  /**
   * Creates a zero vector
   */
  public Point2D() {}
  
  /**
   * Creates a vector with the given values
   */
  private Point2D(int iX, int iY)
  { set(iX, iY); }

  /**
   * Set new values to vector
   */
  public final void set(int iX, int iY)
  { x = iX; y = iY; }

  /**
   * Set the vector from another vector
   */
  public final void set(Point2D vCC)
  { x = vCC.x; y = vCC.y; }
  
  /**
   * Used for setting a vector to the difference between the
   * value of two vectors.
   * @param vOne The vector to subtract from
   * @param vTwo The vector subtracted
   */
  public final void setDiff(Point2D vOne, Point2D vTwo)
  {
    x = vOne.x - vTwo.x;
    y = vOne.y - vTwo.y;
  }
  
  /**
   * Scales vector to unit length
   */
  public final void unit()
  {
    int ax = (x < 0) ? -x : x;
    int ay = (y < 0) ? -y : y;
    int i = (ax < ay) ? ay : ax;
    // A zero vector is left unchanged.
    if (i == 0) return;
    // ---------------------------------------
    // Scale up small vectors to keep precision
    // ---------------------------------------
    if (i < 500)
    {
      // Vectors whose largest component is under 500 are scaled up by the integer 1024 / i.
      // Example: a largest component of 3 is multiplied by 341, giving 1023.
      i = 1024 / i;
      x *= i;
      y *= i;
    }
    // ---------------------------------------
    long lx = x;
    // Large components are shifted down so that (lx² + ly²) >> 10 fits the int cast. At 1,000,000
    // per component it is about 1.95e9, under 2^31.
    long ly = y;
    // ---------------------------------------
    if (Math.abs(x) > 1000000000 || Math.abs(y) > 1000000000) { lx = (x >>= 16); ly = (y >>= 16); }
    else if (Math.abs(x) > 10000000 || Math.abs(y) > 10000000) { lx = (x >>= 12); ly = (y >>= 12); }
    else if (Math.abs(x) > 1000000 || Math.abs(y) > 1000000) { lx = (x >>= 8); ly = (y >>= 8); }
    // ---------------------------------------
    i = (int)((lx * lx + ly * ly) >> 10);
    i = GCanvas.sqrt(i);
    // Keeps the divisions below from dividing by zero.
    if (i == 0) i = 1;
    // ---------------------------------------
    x = (int)((lx<<10) / i);
    y = (int)((ly<<10) / i);
    // ---------------------------------------
  }

  /**
   * Adds a vector to this vector
   */
  public final void add(Point2D vCC)
  { x += vCC.x; y += vCC.y; }

  /**
   * Adds a scaled vector to this vector
   */
  public final void addScaled(Point2D vCC, int iScale)
  {
    // The long product avoids int overflow. The >> rounds toward negative infinity, so scaling -41
    // by 512 gives -21.
    x += (int)(vCC.x * (long)iScale >> 10);
    y += (int)(vCC.y * (long)iScale >> 10);
  }
  
  /**
   * Scales a vector
   */
  public final void scale(int iScale)
  {
    x = (int)(x * (long)iScale >> 10);
    y = (int)(y * (long)iScale >> 10);
  }
  
  /**
   * Returns the length of the vector
   */
  public final int length()
  {
    long lx = x;
    long ly = y;
    return GCanvas.sqrt((int)((lx * lx + ly * ly) >> 10));
  }
  
  public final String toString()
  { return super.toString(); }
  
  
  /**
   * Unit vector along x
   */
  public final static Point2D X = new Point2D(1024, 0);
}
