/*
 * Stores terrain as one vertical span per two-pixel column in mField, with three ints per column:
 * top row, bottom row and colour; a top of -1 marks an empty column. createSplineLandscape fills
 * each column from the spline down to the bottom row. createCircle raises span tops, destroyCircle
 * cuts spans, and createWall fills empty columns to full height. update copies each column's top
 * into mCachedHeights and reports any change. render tiles the ground texture over each visible
 * span. init must run first, because it sizes mField and the cache.
 */
package game.dirtfield;

import game.Game;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.math3d.AutoBezier;
import telvavio.math3d.Point2D;

public final class DirtField_SpansNoBuffer extends DirtFieldBase
{
	/**
	 * Holds -1 until init picks a texture between two game rule values.
	 */
	private int mGroundTexture = -1;

	// store spans for everything
	private int [] mField;

	public final void init(int w, int h)
	{
		int pixelDivider = 2;

		// round the width up to whole two-pixel columns
		{
			// For example, w = 241 gives 121 columns, so mPixelWidth becomes 242.
			int calcwidth = w / pixelDivider;
			if ((w % pixelDivider) != 0)
				calcwidth++;
			allocCachedHeights(calcwidth);
			super.init(calcwidth * pixelDivider, h);
		}

		mField = new int[(mPixelWidth / 2) * 3];

		// pick some tiling
		mGroundTexture = GCanvas.getRandom(Game.instance.getRuleValueInt(20), Game.instance.getRuleValueInt(21));
	}

	private void reset()
	{
		initCachedHeights();
	}

	public final void createCircle(int ix, int iy, int ir)
	{
		checkForFallingTanks( ix, ir );
		int x = logicalToDirtFieldX(ix);
		int y = logicalToDirtFieldY(iy);
		int r = logicalToDirtFieldX(ir);

		int startX = Math.max(0, x - r);
		int endX   = Math.min(mPixelWidth-1, x + r);
		int startY = Math.max(0, y - r);
		int endY   = Math.min(mPixelHeight-1, y + r);

		for (int x_cr = startX; x_cr <= endX; x_cr += 2)
		{
			int topY = -1;
			int bottomY = -1;

			// The scan runs bottom-up, so bottomY is the first (largest) row inside the circle and
			// topY the last (smallest).
			for (int y_cr = endY; y_cr >= startY; y_cr--)
			{
				int dx = (x_cr - x);
				int dy = (y_cr - y);
				int len = GCanvas.sqrt(((dx * dx + dy * dy) << 10)) >> 10;
				if (len < r)
				{
					if (bottomY == -1)
						bottomY = y_cr;
					topY = y_cr;
				}
			}

			if (bottomY == -1 || topY == -1)
				continue;

			// raise the column's span top to the circle's top
			int cx = (x_cr >> 1) * 3;
			// An empty column takes the circle's top directly; otherwise the span only grows
			// upward.
			mField[cx + 0] = mField[cx + 0] == -1 ? topY : Math.min(mField[cx + 0], topY);
		}

		mDirty = true;
	}

	public final void createSplineLandscape()
	{
		mDirty = true;

		final AutoBezier spline = setupSpline();

		clear();
		int lastHeight = 0;
		int lastUnclampedHeight = 0;
		int lastX = 0;

		final int [] spans = mField;

		final Point2D point = new Point2D();

		final int numsegments = spline.mNumSegments;
		// t is a fixed-point spline parameter with 10 fractional bits, sampled every 10/1024 of a
		// segment.
		for (int t = 0; t < (numsegments + 1) << 10; t += 10)
		{
			spline.getPoint2D(t, point);
			// Halving turns the pixel x into a column index.
			point.x /= 2;
			int x = point.x;
			int y;
			if (point.x >= lastX)
			{
				y = Math.max(0, Math.min(point.y, mPixelHeight-1));
				lastUnclampedHeight = point.y;
			}
			else
			{
				// When the curve steps backwards, the last forward sample's unclamped height is
				// reused instead.
				y = lastUnclampedHeight;
			}
			lastHeight = y;

			// interpolate x
			if ((x >= 0) && (x < mPixelWidth/2))
			{
				// Each column from lastX up to the current sample gets that sample's height, from
				// y to the bottom row.
				for (int xi = lastX; xi < x; ++xi)
				{
					// reconstruct until right above spline
					int ci = xi*3;

					final int bottom = mPixelHeight-1;

					spans[ci+0] = y;
					spans[ci+1] = bottom;
					spans[ci+2] = 0x221100;
				}
			}

			lastX = x;
		}

		// Fills the columns the last sample did not reach with the final height.
		for (int xi = lastX; xi < mPixelWidth/2; ++xi)
		{
			// reconstruct until right above spline
			int ci = xi*3;

			final int bottom = mPixelHeight-1;

			spans[ci+0] = lastHeight;
			spans[ci+1] = bottom;
			spans[ci+2] = 0x221100;
		}

		// Rebuilds the height cache from the new spans.
		reset();
	}

	public final void createWall(int ix, int iw)
	{
		int centerx = logicalToDirtFieldX(ix);
		int width = logicalToDirtFieldX(iw);

		int startx = Math.max(0, centerx - width/2);
		int endx   = Math.min(mPixelWidth-1, centerx + width/2);
		int starty = 0;
		int endy   = mPixelHeight-1;

		for (int x = startx; x <= endx; x+=2)
		{
			int cx = (x >> 1);
			// addSpan writes only into an empty column, so existing ground is left as it is.
			addSpan(cx, starty, endy, 0x332200);
		}

		mDirty = true;
	}

	public final void destroyCircle(int ix, int iy, int ir, int hole_dig_range)
	{
		// The dig range widens both the area checked for falling tanks and the area cut. No mDirty
		// is set here; update detects the change through the cache.
		checkForFallingTanks( ix, ir + hole_dig_range );
		int x = logicalToDirtFieldX(ix);
		int y = logicalToDirtFieldY(iy);
		int r = logicalToDirtFieldX(ir + hole_dig_range);

		int startx = Math.max(0, x - r);
		int endx   = Math.min(mPixelWidth-1, x + r);
		int starty = Math.max(0, y - r);
		int endy   = Math.min(mPixelHeight-1, y + r);

		for (int x_cr = startx; x_cr <= endx; x_cr+=2)
		{
			int topY = -1;
			int bottomY = -1;

			for (int y_cr = endy; y_cr >= starty; y_cr--)
			{
				int dx = (x_cr - x);
				int dy = (y_cr - y);

				int len = GCanvas.sqrt(((dx * dx + dy * dy) << 10)) >> 10;
				if (len < r)
				{
					if (bottomY == -1)
						bottomY = y_cr;
					topY = y_cr;
				}
			}

			int cx = (x_cr >> 1);
			// A column the circle misses passes -1, -1, and none of deleteSpan's cases then match.
			deleteSpan(cx, bottomY, topY);
		}
	}

	private int getGroundLevelForColumn(int x)
	{
		int v = 0;

		int []fd = mField;

		if (x >= 0 && x < mPixelWidth)
		{
			int cx = (x >> 1) * 3;

			int cv = -1;
			for (int i = 0; i < 1*3; i += 3)
			{
				if (fd[cx + i + 0] == -1)
					continue;
				else if (fd[cx + i + 0] == -1)
					break; // hit last entry
				cv = fd[cx + i + 0];
			}

			if (cv != -1)
				v = cv;
			else
				v = mPixelHeight-1;
		}

		return v;
	}

	public final boolean isReady()
	{
		return true;
	}

	public final boolean isSolid(int ix, int iy)
	{
		int x = logicalToDirtFieldX(ix);
		int y;
		// Points above the field are empty, points below it are solid, and points beyond either
		// side are empty.
		if ((y = logicalToDirtFieldY(iy)) < 0)
			return false;

		if (y >= mPixelHeight)
			return true;
		if ((x < 0) || (x >= mPixelWidth))
			return false;

		int cx = (x >> 1) * 3;

		for (int i = 0; i < 1*3; i += 3)
		{
			if (mField[cx + i + 0] == -1)
				continue;
			if ((y >= mField[cx + i + 0] && y <= mField[cx + i + 1]))
				return true;
		}

		return false;
	}

	public final void render(Graphics g)
	{
		getClampedCoordX(mViewX, GCanvas.getWidth(), mPixelWidth, mOut);
		int startx = mOut[0];
		int endx   = mOut[1];

		getClampedCoordY(mViewY, GCanvas.getHeight(), mPixelHeight, mOut);

		int [] fd = mField;

		// an odd start pixel shifts the two-pixel columns one pixel left
		int shift = startx % 2;

		int cx = (startx / 2) * 3;
		// endx holds a width from getClampedCoordX, not an end coordinate.
		for (int xi = 0; xi < endx + shift; xi += 2, cx += 3)
		{
			for (int i = 0; i < 1; i +=1)
			{
				int sy;
				if ((sy = fd[cx + i*3 + 0]) == -1)
					continue;

				int len = fd[cx + i*3 + 1] - sy + 1;

				GCanvas.fillAreaWithImageWithOffset(g, mGroundTexture,
								    xi - shift, sy,
								    2, len,
								    mViewX + xi - shift,
								    sy - (mPixelHeight>>2));
			}
		}
	}


	public final boolean update()
	{
		int [] fd = mField;
		boolean changed = false;

		int cx = 0;
		for (int x = 0; x < mPixelWidth; x+=(1<<1), ++cx)
		{
			for (int i = 0; i < 1; ++i)
			{
				short y = (short)fd[cx*3 + i*3 + 0];

				// An empty column is cached as mPixelHeight.
				short h = (short)(y == -1 ? mPixelHeight : y);
				if (mCachedHeights[cx] != h)
					changed = true;
				mCachedHeights[cx] = h;
			}
		}

		if (changed)
			mDirty = true;

		if (changed)
		{
			mDirty = true;
		}

		return changed;
	}

	private void clear()
	{
		int [] fd = mField;
		for (int i = 0; i < (mPixelWidth/2)*3; i+=3)
		{
		    for (int j = 0; j < (1*3); j+=3)
		    {
			fd[i+j+0] = -1;
			fd[i+j+1] = -1;
			fd[i+j+2] = -1;
		    }
		}
	}

	private void deleteSpan(int cx, int min, int max)
	{
		final int idx = (cx *3);

		int [] fd = mField;

		if (min > max)
		{
			int t = max;
			max = min;
			min = t;
		}

		for (int i = 0; i < 1*3; i+=3)
		{
			if (fd[idx + i + 0] == -1) continue;

			// remove span
			if (min <= fd[idx + i + 0] && max >= fd[idx + i + 1])
			{
				fd[idx + i + 0] = -1;
				continue;
			}

			// cut off span
			if (min > fd[idx + i + 0] && max < fd[idx + i + 1])
			{
				fd[idx + i + 0] = max;
				break;
			}

			// cut off top
			if (min <= fd[idx + i + 0] && max < fd[idx + i + 1] && max > fd[idx + i + 0])
			{
				fd[idx + i + 0] = max;
			}

			// cut off bottom
			if (min > fd[idx + i + 0] && min < fd[idx + i + 1] && max >= fd[idx + i + 1])
			{
				fd[idx + i + 0] = -1;
			}
		}
	}

	private void addSpan(int cx, int min, int max, int color)
	{
		if (min == -1 || max == -1)
			return;

		if (min > max)
		{
			int t = max;
			max = min;
			min = t;
		}

		int idx = (cx *3);

		int [] fd = mField;
		int closest = mPixelHeight;
		int slot = -1;

		for (int i = 0; i >= 0; i-=3)
		{
			if (fd[idx + i + 0] != -1)
			{
				if (fd[idx + i + 0] != -1 && closest > fd[idx + i + 0])
				{
					closest = fd[idx + i + 0];
				}

				// combine with the previous span
				if (i != 0 || i <= 3 || fd[idx + (i-3) + 0] == -1)
					continue;

				fd[idx + (i-3) + 0] = fd[idx + i + 1] - fd[idx + (i-3) + 1] + fd[idx + i + 0];
				fd[idx + i + 0] = -1;
			}

			slot = i;
		}

		if (slot == -1)
			return;

		if (max > closest)
		{
			max = closest-1;
			if (min > max)
				return;
		}

		fd[idx + slot + 0] = min;
		fd[idx + slot + 1] = max;

		fd[idx + slot + 2] = color;
	}

	protected final void getClampedCoordX(int x, int width, int clipWidth, int[] out)
	{
		super.getClampedCoordX(x, width, clipWidth, out);
	}

	public final void setViewTopLeft(int x, int y)
	{
		int nx = GCanvas.clamp(x, 0, mPixelWidth - Game.instance.viewportGetWidth() - 2);
		int ny = GCanvas.clamp(y, 0, mPixelHeight - Game.instance.viewportGetHeight());

		if (nx != mViewX || ny != mViewY)
			mDirty = true;

		mViewX = nx;
		mViewY = ny;
	}

	private void initCachedHeights()
	{
		for (int x = 0; x < mPixelWidth; x+=(1<<1))
		{
			// Empty columns are cached as mPixelHeight-1 here, unlike update, which uses
			// mPixelHeight.
			mCachedHeights [(x / 2)] = (short)getGroundLevelForColumn(x);
		}
	}

	public final int getCachedGroundLevelForColumn(int x)
	{
		int v;

		if (x >= 0 && x < mPixelWidth)
		{
			// Takes a pixel x and halves it to the two-pixel column's cache entry.
			v = mCachedHeights[x / 2];
		}
		else
		{
			v = 0;
		}

		return v;
	}
}
