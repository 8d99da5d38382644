package telvavio.math3d;

import telvavio.GCanvas;

/**
 * Curve through corner points with tangent points derived automatically. mPoints holds three slots
 * per corner: the incoming tangent, the corner at 1 + 3k, and the outgoing tangent.
 */
public final class AutoBezier
{
  private Point2D[] mPoints = null;
  private int[] mLengths = null;
  public int mNumSegments = 0;
  private int mTotalLength = 0;
  private int mSmoothness = 0;
  private boolean mLooping = false;
  
  private static Bezier4 mBezier = new Bezier4();
  
  /**
   * Create an AutoBezier
   * @param smoothness the smoothness level, 0=lowest
   * @param bLooping Should the curve loop
   */
  public AutoBezier(int smoothness, boolean bLooping) 
  {
    mSmoothness = smoothness;
    mLooping = bLooping;
  }
  
  /**
   * Init the AutoBezier curve with numPoints empty points.
   * @param numPoints Number of corners the curve will have
   */
  public final void initBlank(int numPoints)
  {
    
    // Fewer than two corners leaves mPoints null and mNumSegments unchanged.
    if (numPoints < 2) return;
    numPoints *= 3;
    mPoints = new Point2D[numPoints];
    mNumSegments = (numPoints / 3) - 1;
    // Looping adds a segment from the last corner back to the first, reached through wrapped
    // indices.
    if (mLooping)
      mNumSegments++;
    mLengths = new int[mNumSegments];
    
    
    for (int i=0; i< numPoints; ++i)
    {
      mPoints[i] = new Point2D();
    }
  }
  
  /**
   * Set the position of a corner.
   * @param index the corner (point) index, 0=first corner
   * @param x the x position
   * @param y the y position
   */
  public final void setPoint(int index, int x, int y)
  { mPoints[1 + index*3].set(x, y); }
  
  /**
   * Calculates the two tangent points for each corner point automatically.
   */
  public final void calculateWeights()
  {
    
    int numPoints = mNumSegments+1;
    int numControlPoints = mPoints.length;
    
    if (numPoints < 2) return;
    
    // Smoothness is 10-bit fixed point. At 1024, the full prev-to-next vector is added to each
    // tangent.
    int smoothness = mSmoothness;
    
    
    Point2D vAB = Point2D.getLocal();
    Point2D vAC = Point2D.getLocal();
    Point2D vCB = Point2D.getLocal();

    // ----------------------------------------
    // Make the actual curve ...
    // ----------------------------------------
    for (int i=0; i<numPoints; ++i)
    {
     int ii = GCanvas.mathModWrap(1 + (i*3), 0, numControlPoints); // +offset and loopping
     vAC.setDiff(mPoints[GCanvas.mathModWrap(ii+3, 0, numControlPoints)], mPoints[ii]);
     vCB.setDiff(mPoints[GCanvas.mathModWrap(ii-3, 0, numControlPoints)], mPoints[ii]);
     // vAB is the next corner minus the previous one. The outgoing tangent lies along it and the
     // incoming tangent opposite.
     vAB.setDiff(vAC, vCB);
     mPoints[GCanvas.mathModWrap(ii+1, 0, numControlPoints)].set(mPoints[ii]);
     mPoints[GCanvas.mathModWrap(ii+1, 0, numControlPoints)].addScaled(vAB, smoothness);
     vAB.setDiff(vCB, vAC);
     mPoints[GCanvas.mathModWrap(ii-1, 0, numControlPoints)].set(mPoints[ii]);
     mPoints[GCanvas.mathModWrap(ii-1, 0, numControlPoints)].addScaled(vAB, smoothness);
    }
    
    // Without looping, the wrapped indices made the end tangents aim at the opposite end. They are
    // redone to point along the first and last leg.
    if (!mLooping)
    {
      vAB.setDiff(mPoints[4], mPoints[1]);
      vAB.scale(smoothness);
      mPoints[2].set(mPoints[1]);
      mPoints[2].add(vAB);
      vAB.setDiff(mPoints[numControlPoints-5], mPoints[numControlPoints-2]);
      vAB.scale(smoothness);
      mPoints[numControlPoints-3].set(mPoints[numControlPoints-2]);
      mPoints[numControlPoints-3].add(vAB);
    }
    // ----------------------------------------
    // Recalculate the length of the curve
    // ----------------------------------------
    calcTotalLength();
    Point2D.freeLocal(vCB);
    Point2D.freeLocal(vAC);
    Point2D.freeLocal(vAB);
  }

  /**
   * Calculate and cache the lengths of each curve segment.
   */
  private void calcTotalLength()
  {
  
   // This takes one pooled point on top of the three held by calculateWeights, so the pool needs
   // at least four.
   Point2D vCB = Point2D.getLocal();
   mTotalLength = 0;
   for (int i=0; i<mNumSegments; ++i)
   {
     int ii = 1 + (i*3); // +offset
     // Segment length is approximated by the control polygon: corner, tangent, tangent, next
     // corner.
     vCB.setDiff(mPoints[ii+1], mPoints[ii]);
     mLengths[i] = vCB.length();
     vCB.setDiff(mPoints[GCanvas.mathModWrap(ii+2, 0, mPoints.length)], mPoints[ii+1]);
     mLengths[i] += vCB.length();
     vCB.setDiff(mPoints[GCanvas.mathModWrap(ii+3, 0, mPoints.length)], mPoints[GCanvas.mathModWrap(ii+2, 0, mPoints.length)]);
     mLengths[i] += vCB.length();
     mTotalLength += mLengths[i];
   }
   Point2D.freeLocal(vCB);
  }
  
  
  /**
   * Get a position on the curve
   * @param pos position
   */
  public final void getPoint2D(int pos, Point2D vOut)
  {
    
    // ----------------------------------------
    // Calculate the segment and bezier value
    // ----------------------------------------
    int useseg = Math.min(pos, (mNumSegments << 10) - 1);
    // pos is 10-bit fixed point, with the segment in the upper bits and 1024 steps per segment.
    // Example: pos 2560 gives segment 2 at t = 512, its midpoint. It is clamped to the last step
    // of the last segment.
    useseg = Math.max(useseg, 0);
    int t;
    int o = 1 + ((useseg>>10)*3);
    // ----------------------------------------
    // Interpolate along the bezier curve
    // ----------------------------------------
    mBezier.init(mPoints[o],
                 mPoints[o+1],
                 mPoints[GCanvas.mathModWrap(o+2, 0, mPoints.length)],
                 mPoints[GCanvas.mathModWrap(o+3, 0, mPoints.length)]);
    t = useseg & 0x03FF;
    mBezier.getPoint2D(t, vOut);
  }
}
