/*
 * Evaluates a cubic Bezier at pos in 0..1023, and init must be called first because it stores
 * references to the four points. pos<<4 gives t in 14-bit fixed point, where 16384 is 1.0.
 * Coordinates are pre-shifted by 4 for precision and shifted back with the weights.
 */
package telvavio.math3d;

/**
 * Cubic Bezier curve through 4 control points, evaluated in fixed point.
 */
public final class Bezier4
{
  Point2D[] mPoints = new Point2D[4];
  
  public final void init(Point2D vP1, Point2D vP2, Point2D vP3, Point2D vP4)
  {
    mPoints[0] = vP1;
    mPoints[1] = vP2;
    mPoints[2] = vP3;
    mPoints[3] = vP4;
  }
  
  public final void getPoint2D(int pos, Point2D out)
  {
    int t,u;
    // Example: pos = 512 gives t = u = 8192 and weights 2048, 6144, 6144 and 2048, which sum to
    // 16384.
    u = 16384 - (t = pos<<4);
    long uu = (u * u) >> 14;
    long tt = (t * t) >> 14;
    long ttt = (tt * t) >> 14;
    long uuu = (uu * u) >> 14;
    long uuulp = uuu * ((long)mPoints[0].x<<4);
    long uulptlp = ((3 * t * uu) >> 14) * ((long)mPoints[1].x<<4);
    long utlptlp = ((3L * tt * u) >> 14) * ((long)mPoints[2].x<<4);
    long tttlp = ttt * ((long)mPoints[3].x<<4);
    out.x = (int)((uuulp + uulptlp + utlptlp + tttlp) >> 14 >> 4);
    uuulp = uuu * ((long)mPoints[0].y<<4);
    uulptlp = ((3 * t * uu) >> 14) * ((long)mPoints[1].y<<4);
    utlptlp = ((3L * tt * u) >> 14) * ((long)mPoints[2].y<<4);
    tttlp = ttt * ((long)mPoints[3].y<<4);
    out.y = (int)((uuulp + uulptlp + utlptlp + tttlp) >> 14 >> 4);
  }
  
}
