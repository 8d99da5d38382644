/*
 * Draws square sprite frames centred on a reference point rotated by a direction vector, picking
 * the frame whose table direction best matches that vector. init must run first, building
 * per-handle size, table and frame data from a sprite resource. begin binds a Graphics and records
 * its clip, each draw is culled and clipped against that record, and end releases the binding. The
 * five-short records in mSprites and the four-short records in mSpriteList share one index, the
 * sprite handle.
 */
package telvavio.render2d.sprites.midp10;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;
import telvavio.math3d.Point2D;

/**
 * MIDP1.0 2D sprite renderer.
 * 
 */
public final class SpriteRenderer {

    /**
     * Direction tables, each a flat list of (x, y) pairs, one per type 1 row whose column 2 is
     * non-negative, in row order.
     */
    private short[][] mTables; 
    /**
     * Five shorts per handle: drawing reads index 1 as the bitmap and indices 3 and 4 as the
     * reference offset.
     */
    private short[] mSprites;
    /**
     * Four shorts per row: width, height, table index or -1, frame count.
     */
    private short[] mSpriteList;
    
    /**
     * Clip of the bound Graphics as x, y, width, height, captured by begin and used for culling
     * and by flushBuffer.
     */
    private int[] mScreenClip;
    
    private Graphics mBoundGraphics;
    
    public final void init(int spritesResId) {
        int rowCount = RM.getHeight(spritesResId);
        mSprites = RM.getShorts(spritesResId);
        
        mScreenClip = new int[4];
        mSpriteList = new short[rowCount * 4];

        // Count direction tables
        int tableCount = 0;
        // Sizing pass, so mTables can be allocated before the second pass fills it.
        for (int i = 0; i < rowCount; ++i) {
            if (RM.getValue(spritesResId, i, 0) == 1 && RM.getValue(spritesResId, i, 2) >= 0) {
                ++tableCount;
            }
        }
        
        // Read Data
        mTables = new short[tableCount][];
        tableCount = 0;
        int listIdx = 0;
        for (int i = 0; i < rowCount; ++i) {
            int type = RM.getValue(spritesResId, i, 0);
            int res = RM.getValue(spritesResId, i, 1);
            
            int frames = 0;
            int width = 0;
            int height = 0;
            int tableResId = -1;
            
            switch (type){
            case 0:
                width = RM.getWidth(res);
                height = RM.getHeight(res);
                break;
                
            case 1:
                width = height = RM.getWidth(res);
                if ((tableResId = RM.getValue(spritesResId, i, 2)) >= 0) {
                    // Direction table
                    mTables[tableCount] = RM.getShorts(tableResId);
                    // Replaces the resource id with the mTables index, so drawing can index
                    // mTables directly.
                    tableResId = tableCount;
                    ++tableCount;
                }
                break;
            case 2:
                // Sprite
                width = GCanvas.getSpriteWidth(res);
                height = GCanvas.getSpriteHeight(res);
                frames = GCanvas.getSpriteFrames(res);
                // Type 2 keeps the raw column 2 value as its table entry.
                tableResId = RM.getValue(spritesResId, i, 2);
                break;
            }
            
            mSpriteList[listIdx + 0] = (short) width;
            mSpriteList[listIdx + 1] = (short) height;
            mSpriteList[listIdx + 2] = (short) tableResId;
            mSpriteList[listIdx + 3] = (short) frames;
            
            listIdx += 4;
        }
    }
    
    public final void begin(Graphics g) {
        mBoundGraphics = g;
        GCanvas.pushClip(g);
       
        updateScreenClip();
    }
    
    public final void drawSpriteRotated(int spriteHandle, Point2D direction,
            Point2D position, int nearestCardinalSpriteHandle){
        // No cache array is passed, so the frame search starts at table entry 0 on every call.
        drawRotatedSprite(spriteHandle, direction, position, null, 0);
    }
    
    /**
     * @param spriteHandle Sprite handle.
     * @param direction Direction vector.
     * @param position Sprite position.
     * @param closestSpriteHandles Cache of the best matching direction frame. Read as the start
     * of the search and set to the best match after this call. May be null.
     * @param closestSpriteHandlesIdx Index into closestSpriteHandles.
     */
    private void drawRotatedSprite(int spriteHandle, Point2D direction, Point2D position,
            byte[] closestSpriteHandles, int closestSpriteHandlesIdx) {

        if (spriteHandle < 0) {
            return;
        }
        
        // Extract data
        short[] sprites = mSprites;
        short[] spriteList = mSpriteList;
        int listOffset = spriteHandle * 4;
        int spriteOffset = spriteHandle * 5;
        short refX = sprites[spriteOffset + 3];
        short refY = sprites[spriteOffset + 4];
  
        // Calculate position & render if not empty vector
        int x = direction.x;
        int y = direction.y;
        if (x == 0 && y == 0) return; // Don't render if empty vector
        // Rotates the reference offset by the direction, treated as fixed point with 1024 as one
        // unit: direction (1024, 0) with ref (5, 3) gives ix = px + 5 and iy = py + 3.
        int ix = position.x + ((refX * x - refY * y) >> 10);
        int iy = position.y + ((refX * y + refY * x) >> 10);
            
        // Width doubles as the side of the square that is culled and drawn.
        int size = spriteList[listOffset + 0];
        if (prepareBlit(size, ix, iy)) {
            int bmp = sprites[spriteOffset + 1];
            
            int startFrame = 0;
            int table = spriteList[listOffset + 2];
            if (table >= 0) {
                short[] t = mTables[table];
                int nummatches = t.length >> 1;
                // Hill-climbs over dot products of table entries with the direction, starting from
                // the cached entry and stepping, with wrap-around, toward whichever neighbour
                // scores no lower.
                int matchIdx = (closestSpriteHandles != null) ? closestSpriteHandles[closestSpriteHandlesIdx] : 0;
                int match = t[matchIdx << 1] * x + t[(matchIdx << 1) + 1] * y;
                int nexttomatch = 1;
                matchIdx++;
                if(matchIdx >= nummatches) matchIdx = 0;
                int tmp = t[matchIdx << 1] * x + t[(matchIdx << 1) + 1] * y;
                if(tmp < match) {
                    nexttomatch = -1;
                    tmp = match;
                    matchIdx--;
                }
                if(matchIdx < 0) matchIdx = nummatches - 1;
                // With table (1024,0), (0,1024), (-1024,0), (0,-1024), a start at 0 and direction
                // (0,1024), entry 1 scores 1048576 and entry 2 scores 0, so the loop stops with
                // startFrame 1.
                while (tmp >= match) {
                    match = tmp;
                    startFrame = matchIdx;
                    matchIdx += nexttomatch;
                    if ( matchIdx < 0 ) matchIdx = nummatches-1;
                    if ( matchIdx >= nummatches ) matchIdx = 0;
                    
                    tmp = t[matchIdx << 1] * x + t[(matchIdx << 1) + 1] * y;
                }
                if ( closestSpriteHandles != null) closestSpriteHandles[closestSpriteHandlesIdx] = (byte)startFrame;
            }
            
            int xx = ix - (size >> 1);
            int yy =iy - (size >> 1);
            
            // Render
            int sf = startFrame * size;
            Graphics g; 
            GCanvas.pushClip(g = mBoundGraphics);
            // Clipping to one size-by-size square shows only the chosen frame.
            if (GCanvas.clipRect(g, xx, yy, size, size)) {
                GCanvas.drawImage(g, bmp, xx, yy - sf);
            }
            GCanvas.popClip(g);
        }
    }
    

    private boolean prepareBlit(int size, int x1, int y1) {
        int halfSize = size >> 1;
        x1 -= halfSize;
        y1 -= halfSize;
        
        // Offscreen sprites return false and are not drawn.
        return RM.intersects(mScreenClip, x1, y1, size, size);
    }
    
    public final void end() {
        GCanvas.popClip(mBoundGraphics);
        // Clears the binding, so any draw before the next begin has no Graphics.
        mBoundGraphics = null;
    }
    
    private void updateScreenClip() {
        Graphics g = mBoundGraphics;
        RM.setRect(mScreenClip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public final int getHeight(int spriteHandle) {
        // Reads through the fixed resources 63 and 66 rather than the data built by init.
        return RM.getLinkedValue(63, 0, RM.getValue(66, spriteHandle, 1), 2);
    }
    
    public final int getWidth(int spriteHandle) {
        return RM.getLinkedValue(63, 0, RM.getValue(66, spriteHandle, 1), 1);
    }

    public final int getRefY(int spriteHandle) {
        // Same reference-offset field that drawRotatedSprite reads as refY.
        return mSprites[spriteHandle * 5 + 4];
    }
    
    public final void flushBuffer() {
        // Restores the clip captured by begin on the bound Graphics.
        GCanvas.setClip(mBoundGraphics, mScreenClip);
    }

}
