/*
 * Draws and measures text in bitmap fonts, and init must run before any other method. For each row
 * of a resource table, init loads a byte array of glyph data and an atlas image, then precomputes
 * where each glyph record starts. Characters map to glyph indices by binary search over the font's
 * sorted code table; space and two control characters map to negative ids. drawString resolves the
 * ids, applies the anchor, then clips and blits each glyph's rectangles from the atlas. The width
 * methods add up each glyph's advance byte plus the font's signed spacing.
 */
package telvavio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

  public static final boolean           isSpacingNeeded() { return (false); }
	/**
	 * Raw data per font. Header byte 6 is the width of blanks and missing glyphs, byte 7 the
	 * signed spacing and the short at 8 the character count. The code table starts at byte 12,
	 * followed by the relative offset table and then the glyph records.
	 */
	private static byte           [][]    mFontData            ;
	/**
	 * Character count per font, kept in a byte; every reader masks it with 0xFF, so it reads back
	 * unsigned.
	 */
	private static byte           []      mNumCharacterPerFont ;
	/**
	 * Absolute index into the font's data of each glyph record, indexed by glyph id.
	 */
	private static short         [][]     mCharOffsets         ;
	private static Image    [] mImages         ;
	
	public static final void init(int resourceID)
	{
		// One font per row of the table; column 0 gives the atlas image and column 1 the glyph
		// data.
		final int fontCount = RM.getHeight(resourceID);
		mFontData = new byte[fontCount][]; 
		mImages = new Image[fontCount];
		mNumCharacterPerFont = new byte[fontCount]; 
		mCharOffsets = new short[fontCount][];
		
		int dataResourceID = 0;
		for (int y = 0; y < fontCount; y++)
		{
			dataResourceID = RM.getValue(resourceID, y, 1);
			final byte[] fontData = RM.getBytes(dataResourceID);
			mFontData[y] = fontData;
			
			final int imgResourceID = RM.getValue(resourceID, y, 0);
			mImages[y] = RM.getImage(imgResourceID);
			
			final int nNumChars = RM.getShortFromBytes(fontData, 8);
			mNumCharacterPerFont[y] = (byte)nNumChars; 
			mCharOffsets[y] = new short[nNumChars];
			for (int i = 0; i < nNumChars; i++)
			{
				// Glyph records start after the 12-byte header, the code table and the offset
				// table, which take nNumChars*4 bytes. Each stored short is relative to that start
				// and sits at byte 12 + 2*(nNumChars+i). Example: with 3 characters, glyph 1's
				// offset is read at byte 20 and added to 24.
				mCharOffsets[y][i] = (short)(12 + (nNumChars<<2) + RM.getShortFromBytes(fontData, 12 + ((nNumChars+i)<<1)));
			}
		}
	}
	
	private static int getCharacterSpacing(int font)
	{
	  // Byte 7 is read as a signed Java byte, so 0xFE gives a spacing of -2.
	  int nSpacing = mFontData[font][7];
	  if (nSpacing > 0)
	  {
	    if ((nSpacing & 0x80) != 0)
	    {
	       nSpacing = -(256-nSpacing);
	    }
	  }
	  return (nSpacing);
	}
	
	/**
	 * Anchor takes Graphics flags; 0 skips every adjustment and behaves like TOP | LEFT.
	 */
	public static final void drawString(Graphics dg, int font, String str, int x, int y, int anchor)
	{
		final byte[] fontData = mFontData[font];
		final int nNumCharacters = mNumCharacterPerFont[font] & 0xFF;
		final int spacing = getCharacterSpacing(font);
		// ------------------------------------------------------------
		// Cache the string characters! 
		// ------------------------------------------------------------
		final int fontHeight = (fontData[4]);
		// The returned array is shared and holds ids only for strings under 32 characters; for
		// longer strings it is null and each glyph is looked up inside the loop.
		final short[] cachedChars = cacheStringIds(nNumCharacters, fontData, str);
		// ------------------------------------------------------------
		// Only move around this baby when needed... 
		// ------------------------------------------------------------
		if (anchor != 0)
		{
			// Horizontal anchoring measures the string using the ids already resolved; LEFT or no
			// horizontal flag leaves x alone.
			if ((anchor & Graphics.HCENTER) != 0)
			{
				x -= (getStringWidthInternal(font, str, cachedChars) >> 1);
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= getStringWidthInternal(font, str, cachedChars);
			}
			
			// The vertical shifts assume the later y += fontData[4], which leaves y on the
			// baseline. BASELINE therefore cancels out and BOTTOM moves up a full line height.
			// Example: with a TOP anchor, byte 4 = 10 and y = 0 give a baseline of 10.
			if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= getHeight(font);
			}
			else if ((anchor & Graphics.BASELINE) != 0)
			{
				y -= fontHeight;
			}
			else if ((anchor & Graphics.VCENTER) != 0)
			{
				y -= (getHeight(font)>>1);
			}
		}
		// ------------------------------------------------------------
		y += fontData[4];
		// ------------------------------------------------------------
		final int length = str.length();
		int glyph = 0, width = 0;
		final Image pImage = mImages[font];
		final short[] offsets = mCharOffsets[font];
		int rects = 0, doff = 0;
		
		// The clip is pushed once before the per-rectangle clipping below and popped after the
		// loop.
		GCanvas.pushClip(dg);
		for (int i = 0; i < length; i++)
		{
			{
		    // Color-end ids draw nothing and do not advance x.
		    glyph = (cachedChars == null) ? charID(nNumCharacters, fontData, str.charAt(i)) : cachedChars[i];
	      // ------------------------------------------------------------
	      // Blank or character not found... 
	      // ------------------------------------------------------------
	      if (glyph == CHAR_ID_EMPTY)
	      {
	        // Blanks advance by the blank width plus spacing without drawing.
	        x += fontData[ 6] + spacing;
	        continue;
	      }
	      else if (glyph == CHAR_ID_BAD_CHAR)
	      {
	        // Missing glyphs are drawn as a red box
	        if (GCanvas.clipRect(dg, x, y-fontHeight, fontData[6], fontHeight))
	        {
	          // The box is blank-width wide and reaches from the baseline up one ascent; this
	          // leaves the Graphics color set to red.
	          dg.setColor(0xFFFF0000);
	          dg.fillRect(x, y-fontHeight, fontData[6], fontHeight);
	        }
	        
	        x += fontData[ 6] + spacing;
	        continue;
	      }
	      else if (glyph == CHAR_ID_COLOR_END)
	        continue;
	          
	      // Glyph record layout: advance width byte, rectangle count byte, then six bytes per
	      // rectangle.
	      doff = offsets[glyph];
	      width = fontData[doff+0];
	      rects = fontData[doff+1];
	      doff+=2;
			}
			for (int j = 0; j < rects; j++)
			{
			  final int iX = (int)fontData[doff+0] & 0xFF;
			  final int iY = (int)fontData[doff+1] & 0xFF;
			  final int iXOffset = (int)fontData[doff+2];
			  final int iYOffset = (int)fontData[doff+3];
			  final int iW = (int)fontData[doff+4] & 0xFF;
			  final int iH = (int)fontData[doff+5] & 0xFF;
			  
			  int xx = x + iXOffset;
			  // Source x/y are unsigned atlas coordinates. yOffset lifts the rectangle's bottom
			  // edge above the baseline, so yy is its top. Example: baseline 20, height 8 and
			  // yOffset -2 give yy = 14.
			  int yy = y - iH - iYOffset;
			  if (GCanvas.clipRect(dg, xx, yy, iW, iH))
			  {
			    // The whole atlas is drawn shifted by (-iX, -iY) under a clip of the rectangle, so
			    // only that atlas region shows at (xx, yy). Nothing is drawn when GCanvas.clipRect
			    // returns false.
			    dg.drawImage(pImage, xx - iX, yy - iY, Graphics.TOP | Graphics.LEFT);
			  }
			  doff+=6;
			}
			// The advance is the glyph's width byte plus spacing, whatever its rectangles cover.
			x += width + spacing;
		}
		GCanvas.popClip(dg);
	}

  public static final int getHeight(int font)
  {
		final byte[] data = mFontData[font];
		// Line height is the sum of header bytes 3, 4 and 5, each read signed.
		return (data[4] + data[5] + (data[3]));
  }

	public static final int getStringWidth(int font, String str)
	{
	  return (getSubstringWidth(font, str, 0, str.length()));
	}
	
	public static final int getSubstringWidth(int font, String str, int start, int length)
	{
	  int width = 0;
	  int stringLength = str.length();
	  int endIndex = start + length;
	  // The end is clamped to the string, so an oversize length measures up to the end of the
	  // string.
	  if (endIndex > stringLength)
	    endIndex = stringLength;
	  
	  final int spacing = getCharacterSpacing(font);
	  // Spacing is counted once per character in range, and braces then remove theirs. Example:
	  // with spacing 1 and 'a' 5 wide, "{a}" gives 3 - 2 + 5 = 6.
	  width += spacing * (endIndex - start);
		final byte[] fontData = mFontData[font];
		final int nNumCharacters = mNumCharacterPerFont[font] & 0xFF;
		char ch;
		int id = 0;
		for (int i = start; i < endIndex; i++)
		{
		  ch = str.charAt(i);
		  // ------------------------------------------------------------
      // Braces take no space
      // ------------------------------------------------------------
      if ((ch == '{') || (ch == '}'))
      {
        width -= spacing;
        continue;
      }
      
      id = charID(nNumCharacters, fontData, ch);
      // ------------------------------------------------------------
      // Blank or character not found?
      // ------------------------------------------------------------
      if ((id == CHAR_ID_BAD_CHAR) || (id == CHAR_ID_EMPTY))
      {
        // Blanks and missing glyphs use the blank width from byte 6.
        width += fontData[6];
        continue;
      }
      else if (id == CHAR_ID_COLOR_END)
        continue;
      
      width += fontData[mCharOffsets[font][id]+0];
		}
		return (width);
	}

  /**
   * Advance of one character without spacing; color-end characters are 0 wide.
   */
  public static final int getCharWidth(int font, char ch)
  {
    int id = -1;
    int width = 0;
    final byte[] data = mFontData[font];
    final int nNumCharacters = mNumCharacterPerFont[font] & 0xFF;
    if (((id = charID(nNumCharacters, data, ch)) == CHAR_ID_BAD_CHAR) || (id == CHAR_ID_EMPTY))
    {
      width = (int)data[6];
    }
    else if (id == CHAR_ID_COLOR_END)
    {
      width = 0;
    }
    else
    {
      width = (int)data[mCharOffsets[font][id]+0];
    }
		return (width);
	}

	/**
	 * Negative ids kept apart from glyph indices 0..count-1; they also fit in the short cache.
	 */
	private static final int CHAR_ID_BAD_CHAR 		= -1;
	private static final int CHAR_ID_EMPTY 				= -2;
	private static final int CHAR_ID_COLOR_END 		= -3;
	
	
	private static final int charID(int nNumCharacters, byte[] data, char c)
	{
		// Space and U+0093 are blanks and U+0092 ends a color; these never reach the table search.
		switch (c)
		{
		case ' ':
		case '\u0093':
			return (CHAR_ID_EMPTY);
		case '\u0092':
			return (CHAR_ID_COLOR_END);
		}

		int a = 0;
		int b = nNumCharacters;
		int i, o, u;
		// Binary search over the big-endian 16-bit codes at byte 12 + 2*i, which must be sorted
		// ascending. Example: with codes 65, 66, 67 and c = 67, i = 1 reads 66 so a = 2, then i =
		// 2 matches and returns 2.
		while (a < b)
		{
			i = (a + b) >> 1;
			o = 12 + (i<<1);
			u = (((int)data[o++] & 0xFF) << 8) | ((int)data[o] & 0xFF);
			if (u == (int)c)
				return (i);
			else if ((int)c < u)
				b = i;
			else
				a = i + 1;
		}
		return(CHAR_ID_BAD_CHAR);
	}
	
  // ------------------------------------------------------------
  // For hacky fast access later on... 
  // ------------------------------------------------------------
  private static final short[] sStringIDCache = new short[32];

	/**
	 * Looks up the glyph ids of a short string into a shared cache.
	 * @return the cache, or null if the string is too long for it
	 */
	private static final short[] cacheStringIds(int nNumCharacters, byte[] data, String str)
	{
	  final int stringLength = str.length();
	  // Every call reuses the same array, so its contents stay valid only until the next call.
	  if (stringLength < 32)
	  {
	    final short[] pFastStringCache = sStringIDCache;
  	  for (int i = 0; i < stringLength; i++)
  	  {
  	    pFastStringCache[i] = (short)charID(nNumCharacters, data, str.charAt(i));
  	  }
  	  return (pFastStringCache);
	  }
	  return (null);
	}
	
  /**
   * Width of a string, using the cached glyph ids when given.
   */
  private static final int getStringWidthInternal(int font, String str, short[] glyphIds)
  {
    // Same sum as getSubstringWidth over the whole string, but braces go through the normal lookup
    // here.
    int width = 0;
    final int stringLength = str.length();
    final byte[] fontData = mFontData[font];
    width += getCharacterSpacing(font) * stringLength; // Count character spacing... 
    // ------------------------------------------------------------
    // For the cached strings... 
    // ------------------------------------------------------------
    int id = 0;
    // Without a cache every character is looked up; otherwise the precomputed ids give the same
    // total.
    if (glyphIds == null)
    {
      final int nNumCharacters = mNumCharacterPerFont[font] & 0xFF;
      for (int i = 0; i < stringLength; i++)
      {
        if (((id = charID(nNumCharacters, fontData, str.charAt(i))) == CHAR_ID_BAD_CHAR) || (id == CHAR_ID_EMPTY))
        {
          width += fontData[6];
          continue;
        }
        else if (id == CHAR_ID_COLOR_END)
          continue;
      
        width += fontData[mCharOffsets[font][id]+0];
      }
    }
    else
    {
      for (int i = 0; i < stringLength; i++)
      {
        if (((id = glyphIds[i]) == CHAR_ID_BAD_CHAR) || (id == CHAR_ID_EMPTY))
        {
          width += fontData[6];
          continue;
        }
        else if (id == CHAR_ID_COLOR_END)
          continue;
      
        width += fontData[mCharOffsets[font][id]+0];
      }
    }
    return (width);
  }

}
