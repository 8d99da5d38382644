package telvavio.math3d;

import telvavio.GCanvas;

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
    Point2D pnt = ((Point2D)M3D.locAllocate(3));
    pnt.set(iX, iY);
    return (pnt);
  }
  
  /**
   * Transfer vector back to the loaner
   * @param vTransferedBowt the vector beeing transfered
   */
  public final static void freeLocal(Point2D vTransferedBowt)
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
    if (i == 0) return;
    // ---------------------------------------
    // Scale up small vectors to keep precision
    // ---------------------------------------
    if (i < 500)
    {
      i = 1024 / i;
      x *= i;
      y *= i;
    }
    // ---------------------------------------
    long fss = x;
    long fff = y;
    // ---------------------------------------
    if (Math.abs(x) > 1000000000 || Math.abs(y) > 1000000000) { fss = (x >>= 16); fff = (y >>= 16); }
    else if (Math.abs(x) > 10000000 || Math.abs(y) > 10000000) { fss = (x >>= 12); fff = (y >>= 12); }
    else if (Math.abs(x) > 1000000 || Math.abs(y) > 1000000) { fss = (x >>= 8); fff = (y >>= 8); }
    // ---------------------------------------
    i = (int)((fss * fss + fff * fff) >> 10);
    i = GCanvas.sqrt(i);
    if (i == 0) i = 1;
    // ---------------------------------------
    x = (int)((fss<<10) / i);
    y = (int)((fff<<10) / i);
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
    long fss = (long)x;
    long fff = (long)y;
    int i = (int)((fss * fss + fff * fff) >> 10);
    return (GCanvas.sqrt(i));
  }
  
  public final String toString()
  { return super.toString(); }
  
  
  /**
   * Unit vector along x
   */
  public final static Point2D X = new Point2D(1024, 0);
}
