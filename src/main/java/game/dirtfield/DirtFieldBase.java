/*
 * Provides the terrain state that its subclasses share: pixel size, view offset and a per-column
 * height cache. It also provides fixed-point conversions between logical units, dirt-field pixels
 * and screen pixels. The full pixel height maps to 102400 logical Y units (100 << 10), and the
 * full pixel width maps to Game.mAspectRatio logical X units. init must run before any conversion,
 * because each one scales by the pixel size. Subclasses build the terrain, often from setupSpline,
 * and keep the cache current; mDirty is raised when terrain or view changes.
 */
package game.dirtfield;

import game.Game;
import game.Tank;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.math3d.AutoBezier;

// base class that provides helper functions to other classes
public abstract class DirtFieldBase
{
	public int mPixelWidth;
	public int mPixelHeight;

	public int mWidth;

	public int mViewX;
	public int mViewY;

	protected short [] mCachedHeights;

	// did we recently change anything?
	public boolean mDirty;

	protected int []   mOut = new int[2];

	public void init(int w, int h)
	{
		mPixelWidth = w;
		mPixelHeight = h;

		Game.instance.calcAspectRatio(w, h);

		// calcAspectRatio must run first, because this conversion multiplies by the new
		// mAspectRatio; with it, mWidth equals mAspectRatio.
		mWidth = dirtFieldToLogicalX(w);

		mDirty = true;
	}

	protected final void allocCachedHeights(int nColumns)
	{
		mCachedHeights = new short[nColumns];

		for (int x=0; x<nColumns; ++x)
		{
			mCachedHeights[x] = 0;
		}
	}

	protected final AutoBezier setupSpline()
	{
		final AutoBezier spline = new AutoBezier(6 * 75,false);

		// Heights are in pixel rows; the spline's end points sit at x = 0 and x = mPixelWidth.
		final int middleHeight = (mPixelHeight * 3) / 4;
		final int baseHeight = mPixelHeight / 4;
		int startHeight = (middleHeight / 5) + GCanvas.getRandom(0, (4 * middleHeight) / 10);

		int xlen = 0;

		final int nSubSplines = 2 + GCanvas.getRandom(0, 6); // subsplines are the input points for the main spline

		spline.initBlank(1+nSubSplines);

		// start point
		spline.setPoint(0, 0, startHeight);

		// extra spline points are initialized approximately
		for (int i=0; i< nSubSplines; ++i)
		{
			// The last point takes whatever width is left, so the spline always ends at the right
			// edge. For example, width 241 with 3 sub-splines gives x = 80, 160, 241.
			xlen += (i == (nSubSplines-1)) ? (mPixelWidth-xlen) : mPixelWidth / nSubSplines;

			final int newHeight = (middleHeight / 5) + GCanvas.getRandom(0, (4 * middleHeight) / 10);
			spline.setPoint(1+i, xlen, baseHeight + newHeight);
		}

		spline.calculateWeights();

		return spline;
	}

	public abstract void createSplineLandscape();

	public abstract boolean isSolid(int x, int y);

	public final int getGroundLevel(int x)
	{
		// Converts a logical x to a pixel column, reads that column's cached height, and converts
		// the height back to logical Y.
		x = logicalToDirtFieldX(x);

		return dirtFieldToLogicalY(getCachedGroundLevelForColumn(x));
	}

	public static int getAngle()
	{
		return 0;
	}

	public abstract boolean update();

	public abstract boolean isReady();

	public static void renderSky(Graphics g)
	{
		g.setColor(0x8080C0);
		g.fillRect(0, 0, Game.instance.viewportGetWidth(), Game.instance.viewportGetHeight());
	}

	public abstract void render(Graphics g);

	public abstract void createCircle(int x, int y, int r);

	public abstract void destroyCircle(int x, int y, int r, int extra);

	public abstract void createWall(int x, int width);

	/**
	 * Marks as falling every non-null tank whose horizontal extent overlaps [x - radius, x +
	 * radius] in logical units.
	 */
	public static void checkForFallingTanks( int x, int radius )
	{
		Game game = Game.instance;

		Tank[] tanks = game.gamestate_players;
		for( int i = 0; i < tanks.length; i++ )
		{
			Tank t = tanks[ i ];

			if( t != null )
			{
				final int halfWidth = t.logicalWidth() / 2;
				final int tx1 = t.x - halfWidth;
				final int tx2 = t.x + halfWidth;

				final int dx1 = x - radius;
				final int dx2 = x + radius;

				// tank overlaps the affected range
				if( (tx1 >= dx1 && tx1 <= dx2) || (tx2 >= dx1 && tx2 <= dx2) || (tx1 <= dx1 && tx2 >= dx2) )
				{
					t.falling = true;
				}
			}
		}
	}

	/**
	 * out[0] is x clamped so that the span fits inside the clip (0 if width exceeds clipWidth),
	 * and out[1] is a width, not an end coordinate. For example, x = 300, width = 100, clip = 320
	 * gives out = {220, 100}.
	 */
	protected void getClampedCoordX(int x, int width, int clipWidth, int[] out)
	{
		x = Math.max(0, Math.min(x, clipWidth - width));
		width = Math.min(clipWidth, width);
		if (x + width > clipWidth)
		{
			width = clipWidth - x;
		}
		out[0] = x;
		out[1] = width;
	}

	protected final void getClampedCoordY(int y, int height, int clipHeight, int[] out)
	{
		getClampedCoordX(y, height, clipHeight, out);
	}

	public void setViewTopLeft(int x, int y)
	{
		// Keeps the viewport inside the field; mDirty is raised only when the offset actually
		// moves.
		int nx = GCanvas.clamp(x, 0, mPixelWidth - Game.instance.viewportGetWidth());
		int ny = GCanvas.clamp(y, 0, mPixelHeight - Game.instance.viewportGetHeight());

		if (nx != mViewX || ny != mViewY)
			mDirty = true;

		mViewX = nx;
		mViewY = ny;
	}

	public final int logicalToScreenX(int val)
	{
		return logicalToDirtFieldX(val) - mViewX + Game.instance.viewportGetLeft();
	}

	public final int logicalToScreenY(int val)
	{
		return logicalToDirtFieldY(val) - mViewY + Game.instance.viewportGetTop();
	}

	public final int logicalToDirtFieldX(int val)
	{
		// For example, with mPixelWidth 240 and an aspect ratio of 1024, the value 512 gives
		// ((512<<10)/1024*240)>>10 = 120.
		return (int)((((long)val << 10) / Game.instance.mAspectRatio * mPixelWidth) >> 10);
	}

	public final int logicalToDirtFieldY(int val)
	{
		// The divide truncates to whole hundredths of a logical unit before scaling. For example,
		// with height 200, the value 51200 gives 512*200>>10 = 100.
		return (int)((((long)val << 10) / 102400L * mPixelHeight) >> 10);
	}

	public final int dirtFieldToLogicalX(int val)
	{
		return (((val << 10) / mPixelWidth)) * Game.instance.mAspectRatio >> 10;
	}

	public final int dirtFieldToLogicalY(int val)
	{
		return ((val << 10) / mPixelHeight) * 100;
	}

	public int getCachedGroundLevelForColumn(int x)
	{
		int v;

		// Out-of-range columns read as height 0. The subclass overrides this method, because its
		// cache holds one entry per two pixels.
		if(x >= 0 && x < mPixelWidth)
		{
			v = mCachedHeights[x];
		}
		else
		{
			v = 0;
		}

		return v;
	}
}
