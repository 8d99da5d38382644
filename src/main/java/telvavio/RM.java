/*
 * Static resource manager for a MIDP game. It reads a packed resource file into typed slots
 * (images, byte, short and int tables, menu data and localized strings) and loads entries flagged
 * as on-demand lazily from per-id files. It also formats localized text that contains numbered
 * placeholders. Persistent data is cached as one byte array per named record store, and two
 * bitmasks track which stores are loaded and dirty, so saving writes only stores that are both.
 * load() or preload() must run before the get-style accessors, since they size the parallel arrays
 * resTypes, resWidths, resHeights and resources that every id indexes; the rectangle helpers work
 * on int arrays laid out as left, top, right, bottom.
 */
package telvavio;

import handson.Handson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RM {

   /**
    * Per-id dimensions as stored, read back unsigned by getWidth and getHeight so values up to
    * 65535 survive. For table resources these are the raw header shorts, which for large tables
    * may encode a length instead (see decodeHeaderLength).
    */
   private static short[] resWidths,
		    resHeights;
   
   /**
    * Per-id type byte: the low five bits are the code returned by getType, and bit 0x80 marks an
    * entry that get loads on demand from its own file.
    */
   private static byte[] resTypes;
   /**
    * Loaded objects indexed by id; null means the entry is not loaded or has been forgotten.
    */
   private static Object[] resources;
   /**
    * maxResources is the capacity, which after load() is numResources plus 16 spare slots;
    * currentLoading counts the entries read so far and is also the next id to fill.
    */
   private static int maxResources,
		    numResources,
		    currentLoading;
   
   public static String language;
   public static int languageIndex;   
   /**
    * strings holds the active language's text; varStrings keeps untouched copies of the first 25
    * templates so prepareVarText can format them again after strings is overwritten;
    * dynamicStrings is a runtime pool addressed by handles.
    */
   private static String[] strings,
			   varStrings,
			   dynamicStrings;
   private static int nextDynamicString;
   
   private static String[] fittedStrings;
   
   /**
    * 0 success, 1 store not found or empty, 2 store full, 3 any other failure; getRMSError clears
    * it.
    */
   private static int lastRMSError;
   private static String[] storeNames;
   private static byte[][] stores;
   /**
    * Bit i set means stores[i] already holds that store's bytes, so getRMS does not read it again.
    */
   private static int rmsLoaded;
   /**
    * Bit i set means stores[i] has changes to write; saveStore only writes when the loaded bit is
    * also set.
    */
   private static int rmsDirty;
   private static boolean rmsDisabled;
   
   private static final int[] tmpRect = new int[4];
   
   public static int getNumResources() {
      return numResources;
   }
   
   public static int getCurrentLoading() {
      return currentLoading;
   }
   
   /**
    * Negative ids are folded into 0..255 so ids kept in signed bytes work, e.g. byte -56 (0xC8)
    * becomes 200; -1 is reserved for no string and yields null.
    */
   public static final String t(int i) {
      if (strings == null) return null;
      if (i == -1) return null;
      if (i < 0) i &= 0xFF;
      return strings[i];
   }
   
   /**
    * Handle -1, which createDynamicString returns for empty input, yields null.
    */
   public static final String dt(int i) {
      if (i == -1) return null;
      return dynamicStrings[i];
   }
   
   public static final boolean isVarText(int i) {
      if (i == -1) return false;
      if (i < 0) i &= 0xFF;
      // The first 25 strings are templates with placeholders
      if (i < 25) return true;
      return false;
   }
   
   public static final int getNumStrings() {
      return strings.length;
   }
   
   /**
    * Ids below 25 return the unformatted template, not the text prepared by prepareVarText.
    */
   public static final String getRawString(int id) {
      if (id < 0) id &= 0xFF;
      if (id < 25) {
	 return varStrings[id];
      }
      return strings[id];
   }
   
   /**
    * If s fits width it is stored as is; otherwise a prefix grows one char at a time until its
    * width reaches width minus three dots, and one char less is kept plus "...". E.g. if the
    * 7-char prefix first reaches maxWidth, the result is 6 chars plus "...".
    */
   public static final void fitString(String s, int id, int width, int font) {
      if (fittedStrings == null) fittedStrings = new String[40];
      String out;
      if (GCanvas.getStringWidth(s, font) <= width) {
	 out = s;
      } else {
	 final int ellipsisWidth = 3 * GCanvas.getCharWidth('.', font),
		   maxWidth = width - ellipsisWidth,
		   len = s.length();
	 
	 int i = 0;
	 for (i = 0; i < len; i++) {
	    if (GCanvas.getSubstringWidth(s, 0, i, font) >= maxWidth) {
	       break;
	    }
	 }
	 out = s.substring(0, i - 1) + "...";
      }
      
      fittedStrings[id] = out;
   }
   
   /**
    * Null for an id that was never fitted.
    */
   public static final String getFittedString(int id) {
      return fittedStrings[id];
   }
   
   /**
    * Replaces each "%n" marker in place with insert[n-1] and removes the marker even when that
    * insert is null. Stops after insert.length markers or at the last char, and returns how many
    * it handled. E.g. "Level %1 of %2" with {"3","9"} becomes "Level 3 of 9".
    */
   private static int formatString(StringBuffer str, String[] insert) {
      int insertCount = 0,
	  insertTotal = insert.length,
	  index;
      for (index = 0; index < str.length() - 1 && insertCount < insertTotal; index++) {
	 char c1 = str.charAt(index);
	 if (c1 == '%' &&
	      Character.isDigit(str.charAt(index + 1))) {
	    // '1' maps to slot 0, '2' to slot 1.
	    final int insertId = str.charAt(index + 1) - '0' - 1;

	    // Both deletes use the same index because the first one shifts the digit into that
	    // position.
	    str.deleteCharAt(index); // Remove '%' char				
	    str.deleteCharAt(index); // Remove digit
	    
	    if (insert[insertId] != null)
	       str.insert(index, insert[insertId]);

	    insertCount++;
	 }
      }

      return insertCount;
   }
   
   public static final void prepareVarText(int id, String insert) {
      prepareVarText(id, new String[] {insert});
   }
   
   public static final void prepareVarText(int id, String insert1, String insert2) {
      prepareVarText(id, new String[] {insert1, insert2});
   }
   
   /**
    * Always starts from the template in varStrings, so repeated calls don't build on earlier
    * output; the result replaces strings[id], so t(id) returns the formatted text.
    */
   public static final void prepareVarText(int id, String[] insert) {
      StringBuffer buf = new StringBuffer(varStrings[id]);
      formatString(buf, insert);
      setString(id, buf.toString());
   }

   public static final void setString(int id, String str) {
      strings[id] = str;
   }

   /**
    * Drops every earlier handle and restarts at slot 0; createDynamicString needs a pool with room
    * for each nonempty string.
    */
   public static final void flushDynamicStrings(int size) {
      nextDynamicString = 0;
      dynamicStrings = (size > 0 ? new String[size] : null);
   }
   
   /**
    * Returns the slot index, or -1 for null or empty input, leaving the pool unchanged.
    */
   public static final int createDynamicString(String str) {
      int ref = -1;
      if (str != null && str.length() != 0) {
	 dynamicStrings[nextDynamicString] = str;
	 ref = nextDynamicString++;
      }
      return ref;
   }
   
   /**
    * Only records the language code and clears the text; the strings are read later by load() or
    * loadLocale.
    */
   public static void setLocale(int id) {
      setLocale(Handson.HANDSON_LANGUAGE_CODES[id]);
   }
   
   /**
    * Layout: an unsigned language count, a string count, one 4-byte entry per language (two bytes,
    * then a short), then each language's strings as UTF blocks in language order. The block of the
    * matching language fills strings. Afterwards the first 25 entries are copied into varStrings
    * as templates.
    */
   private static void setLocale(DataInputStream in) {
      final String language = RM.language;
      try {
	 int numLanguages, numStrings;
	 
	 numLanguages = in.readUnsignedByte();
	 numStrings = in.readShort();
	 
	 boolean found = false;
	 for (int i = 0; i < numLanguages; i++) {
	    in.readByte();
	    in.readByte();
	    // With a single language it is chosen whatever RM.language holds.
	    if (numLanguages == 1 || language.equals(Handson.HANDSON_LANGUAGE_CODES[i])) {
	       found = true;
	       languageIndex = i;
	       in.readShort();
	    } else {
	       in.read();
	       in.read();
	    }
	 }

	 if (found) {
	    // An existing array is reused, so its length must cover numStrings.
	    if (strings == null) strings = new String[numStrings];
	    // The stream cannot seek, so the blocks before the chosen one are read and dropped in
	    // order.
	    for (int i = 0; i < numLanguages; i++) {
	       if (i == languageIndex) {
		  for (int j = 0; j < numStrings; j++)
		     strings[j] = in.readUTF();
	       } else {
		  for (int j = 0; j < numStrings; j++)
		     in.readUTF();
	       }
	    }   
	 }
      } catch (Exception e) {
      }
      
      varStrings = new String[25];
      System.arraycopy(strings, 0, varStrings, 0, 25);
   }
   
   /**
    * Same language is a no-op; otherwise the text is cleared so it can be read for the new
    * language.
    */
   public static void setLocale(String language) {
      if (RM.language != null && RM.language.equals(language)) return;
      strings = null;
      varStrings = null;
      RM.language = language;
   }
   
   /**
    * Parses only the first entry of the main resource file as the string table, after skipping its
    * resource-count short and that entry's type byte.
    */
   public static void loadLocale(int languageId) {
      final String language = Handson.HANDSON_LANGUAGE_CODES[languageId];
      if (RM.language != null && RM.language.equals(language)) return;
      strings = null;
      varStrings = null;
      RM.language = language;
      
      final DataInputStream rmsIn = getNamedResource("/res/iShoot");
      try {
	 rmsIn.readShort();
	 rmsIn.readByte();
	 setLocale(rmsIn);
	 
      } catch(Exception e) {
      } finally {
	 closeInputStream(rmsIn);
      }
   }
   
   public static final Image getImage(int id) {
      return (Image)get(id);
   }
   
   private static final Image createImage(byte[] buf) {
      return Image.createImage(buf, 0, buf.length);
   }
   
   /**
    * Masks off bits 0x20, 0x40 and 0x80, leaving codes 0 to 31.
    */
   public static final int getType(int id) {
      return (resTypes[id] & 0x1F); // Leave out preloading indicator
   }

   public static final byte[] getBytes(int id) {
      return (byte[])get(id);
   }

   public static final short[] getShorts(int id) {
      return (short[])get(id);
   }

   public static final int[] getInts(int id) {
      return (int[])get(id);
   }
   
   /**
    * False for a negative id or before any resource array exists.
    */
   public static final boolean isLoaded(int id) {
      return (id >= 0 && resources != null && resources[id] != null);
   }
   
   /**
    * An entry flagged 0x80 that is not in memory is read from /res/r<id>.bin on first access;
    * other missing entries return null.
    */
   private static final Object get(int id) {
      Object res = resources[id];
      if (res == null && (resTypes[id] & 0x80) != 0) {
	 load(getResfileName(id), id);
	 res = resources[id];
      }
      return res;
   }
   
   /**
    * Can run before load(): it creates 88-slot arrays when none exist. It reads the id's own file
    * even if the entry is not flagged on-demand.
    */
   public static final void preload(int id) {
      if (resTypes == null) setupPreLoading();
      
      if (resources[id] == null) {
	 load(getResfileName(id), id);
      }
   }
   
   private static String getResfileName(int id) {
      return getResfileName(id, ".bin");
   }
   
   private static String getResfileName(int id, String ext) {
      return "/res/r" + id + ext;
   }
   
   /**
    * Resets the getValue cache when it points at this id, since cachedBytes and the others would
    * still hold the old array.
    */
   public static final void forget(int id) {
      resources[id] = null;
      if (id == lastAccessedId) lastAccessedId = -1;
      System.gc();
   }
   
   public static final int getWidth(int id) {
      return ((int)resWidths[id] & 0xFFFF);
   }

   public static final int getHeight(int id) {
      return ((int)resHeights[id] & 0xFFFF);
   }
   
   private static void setupPreLoading() {
      maxResources = 88;
      resTypes = new byte[maxResources];
      resWidths = new short[maxResources];
      resHeights = new short[maxResources];
      resources = new Object[maxResources];
      currentLoading = 0;
   }
   
   /**
    * Reads /res/iShoot: a short count, then that many entries, each with a type byte, given ids 0,
    * 1, 2 in file order. Menu gets start, step and done callbacks for progress; done is called
    * whether or not reading succeeded.
    */
   protected static final void load() {
      final DataInputStream rmsIn = getNamedResource("/res/iShoot");
      
      try {
         numResources = rmsIn.readShort();
	 // The arrays are reallocated only when the size changes, so a reload with the same count
	 // keeps objects already held.
	 if (resources == null || numResources + 16 != resources.length) {
	    
	    maxResources = numResources + 16;
	    resTypes = new byte[maxResources];
	    resWidths = new short[maxResources];
	    resHeights = new short[maxResources];
	    resources = new Object[maxResources];
	 }

         Menu.onLoadingStart(numResources);
         currentLoading = 0;
	 
         loadChunk(rmsIn, numResources);
         
      } catch (OutOfMemoryError e) {
      } catch (Exception e) {
	 
      } finally {
	 closeInputStream(rmsIn);
      }
      System.gc();
      Menu.onLoadingDone();
   }
   
   private static void loadChunk(DataInputStream in, int numResources) throws IOException {
      byte type;
      
      for (int i = 0; i < numResources; i++) {
         type = in.readByte();
         load(in, currentLoading, type);
         currentLoading++;
         Menu.onLoadingStep(currentLoading);
      }
   }

   /**
    * A per-id file holds one type byte followed by the same body as in the main file.
    */
   private static final void load(String resFile, int entryNum) {
      final DataInputStream rmsIn = getNamedResource(resFile);
      try {
         final byte type = rmsIn.readByte();
         load(rmsIn, entryNum, type);
      } catch (Exception e) {
      } finally {
         closeInputStream(rmsIn);
      }
   }
   
   /**
    * With flag 0x40 or 0x80 set, no body is read and only the type is recorded (for 0x40 only into
    * an empty slot). Otherwise type 1 is an int length plus encoded image bytes; types 2/9, 3/15
    * and 4 are a width and height header followed by that many bytes, shorts or ints; 7 is menu
    * data and 10 the string table.
    */
   private static final void load(DataInputStream rmsIn, int entryNum, byte type) throws IOException {
      int len = 0,
	  width = 0,
	  height = 0;
      
      if ((type & 0x40) != 0) { // Pre-loaded, not needed now
	 if (resources[entryNum] == null) {
	    resTypes[entryNum] = type;
	 }
	 return;
	 
      } else if ((type & 0x80) == 0) { // On-demand not supported by resource
         // With 0x80 and 0x40 known clear, masking 0x20 leaves the five-bit code matched below.
         type &= 0xDF; // Sub-resource type

         if (type == 1) {
	    len = rmsIn.readInt();
            byte[] buf = new byte[len];
	    getBytes(rmsIn, buf);
	    // An image takes its size from the decoded image, while tables take it from readHeader.
	    final Image img = createImage(buf);
	    width = img.getWidth();
	    height = img.getHeight();
	    resources[entryNum] = img;
         }

         if (type == 2 || type == 9) {
            len = readHeader(rmsIn, entryNum);

            byte[] bytes = new byte[len];
            getBytes(rmsIn, bytes);
            resources[entryNum] = bytes;
         }

         if (type == 3 || type == 15) {
            len = readHeader(rmsIn, entryNum);
	    
            short[] shorts = new short[len];
	    getShorts(rmsIn, shorts);
            resources[entryNum] = shorts;
         }

         if (type == 4) {
            len = readHeader(rmsIn, entryNum);
	    
            int[] ints = new int[len];
            getInts(rmsIn, ints);
            resources[entryNum] = ints;
         }

         if (type == 7) {
            loadMenuData(rmsIn);
         }
         
         if (type == 10) {
            setLocale(rmsIn);
         }

      } else {
         resTypes[entryNum] = type;
      }
      
      // The type is set only if the slot had none, and width and height only where still zero, so
      // values from readHeader or an earlier load are kept.
      if (resTypes[entryNum] == 0) resTypes[entryNum] = type;

      if (resWidths[entryNum] == 0) {
	 resWidths[entryNum] = (short)width;
      }
      
      if (resHeights[entryNum] == 0) {
	 resHeights[entryNum] = (short)height;
      }
   }
   
   private static final int readHeader(DataInputStream rmsIn, int entryNum) throws IOException {
      short width = rmsIn.readShort();
      short height = rmsIn.readShort();
      
      resWidths[entryNum] = width;
      resHeights[entryNum] = height;
      
      return decodeHeaderLength(width, height);
   }
   
   /**
    * E.g. width 0x8001 and height 0x0002 give (1 << 16) | 2 = 65538 elements; width 10 and height
    * 20 give 200.
    */
   private static final int decodeHeaderLength(short width, short height) {
      if ((width & 0x8000) != 0) { // flag is set: length stored as 31-bit value
	 return ((width & 0x7FFF) << 16) | (int)height & 0xFFFF;
      } else {
	 return ((int)width & 0xFFFF) * ((int)height & 0xFFFF);
      }
   }
   
   /**
    * Layout: a count of 4-byte softkey records, a length-prefixed lists pool, a count of 2-byte
    * list items, a signed count of 5-byte menus, then for each menu a signed count of 6-byte
    * items.
    */
   private static void loadMenuData(DataInputStream rmsIn) throws IOException {
      
      // Load softkeys
      final byte[][] softKeys;
      final byte[][][] menuItems;
      int len;
      byte[][] menus;
      len = rmsIn.readUnsignedByte();
      softKeys = new byte[len][4];
      for (int i = 0; i < len; i++)
	 getBytes(rmsIn, softKeys[i]);
      
      // Load GUI lists data
      
      // 1. Lists pool
      byte[] buf = new byte[rmsIn.readUnsignedByte()];
      getBytes(rmsIn, buf);
      
      // 2. Menu items pool
      byte[][] listItems = new byte[rmsIn.readUnsignedByte()][2];
      for (int i = 0; i < listItems.length; i++) {
	 getBytes(rmsIn, listItems[i]);
      }
      
      // 3. Menu lists
      menus = new byte[rmsIn.readByte()][5];
      for (int i = 0; i < menus.length; i++) {
	 getBytes(rmsIn, menus[i]);
      }
      
      // 4. Menu items
      menuItems = new byte[menus.length][][];
      for (int i = 0; i < menus.length; i++) {
	 len = rmsIn.readByte();
	 menuItems[i] = new byte[len][6];
	 for (int j = 0; j < len; j++) {
	    getBytes(rmsIn, menuItems[i][j]);
	 }
      }
      
      // Published only while Menu.menuItems is null, so a later load leaves the first menu data in
      // place.
      if (Menu.menuItems == null) {
	 GCanvas.softkeys = softKeys;
	 Menu.menus = menus;
	 Menu.menuItems = menuItems;
      }
   }
   
   /**
    * Big-endian and signed: the high byte keeps its sign and the low byte is unsigned, e.g. {0xFF,
    * 0x38} gives -200 and {0x01, 0x02} gives 258.
    */
   public static final int getShortFromBytes(byte[] buf, int pos) {
      return (int)buf[pos] << 8 | (int)buf[pos+1] & 0xFF;
   }
   
   private static int getBytes(DataInputStream in, byte[] buf) throws IOException {
      return getBytes(in, buf, 0, buf.length);
   }
   
   /**
    * len is the end position in buf, not a count; the return is the offset reached, which is below
    * len only if the stream ended early.
    */
   private static int getBytes(DataInputStream in, byte[] buf, int ofs, int len) throws IOException {
      int n = 0;
      
      // Read until the buffer is filled or the stream ends
      do {
         n = in.read(buf, ofs, len - ofs);
         if (n == -1) break;
         ofs += n;
      } while (ofs < len);
      return ofs;      
   }
   
   private static void getInts(DataInputStream in, int[] ints) throws IOException {
      for (int i = 0, max = ints.length; i < max; i++)
         ints[i] = in.readInt();
   }

   private static void getShorts(DataInputStream in, short[] shorts) throws IOException {
      for (int i = 0, max = shorts.length; i < max; i++)
         shorts[i] = in.readShort();
   }
   
   /**
    * The path is resolved against the class of Tinlet.instance.
    */
   private static DataInputStream getNamedResource(String resName) {
      return new DataInputStream(Tinlet.instance.getClass().getResourceAsStream(resName));
   }
   
   //
   // Related to get[int][Sub][Value]-methods below (sub-resource)
   //
   private static int lastAccessedId = -1,
		      lastAccessedType,
		      lastAccessedWidth;
   private static int[] cachedInts;
   private static short[] cachedShorts;
   private static byte[] cachedBytes;
   
   /**
    * Row-major: the index is row * width + col, e.g. width 4, row 2 and col 1 read element 9.
    * Types 9 and 15 are zero-extended, and an unknown type returns 0.
    */
   public static final int getValue(int id, int row, int col) {
      final int cachedId = lastAccessedId;
      
      if (cachedId != id) {
	 final int type = getType(id);
	 lastAccessedWidth = getWidth(id);
	 lastAccessedId = id;
	 lastAccessedType = type;
	 switch (type) {
	    case 2: // bytes
	    case 9: // unsigned bytes
	       cachedBytes = getBytes(id);
	       break;
	    case 3: // shorts
	    case 15: // unsigned shorts
	       cachedShorts = getShorts(id);
	       break;
	    case 4: // ints
	       cachedInts = getInts(id);
	       break;
	 }
      }
      
      final int width = lastAccessedWidth;
      switch (lastAccessedType) {
	 case 2:
	    return (int)cachedBytes[row * width + col];
	 case 9:
	    return (int)cachedBytes[row * width + col] & 0xFF;
	 case 3:
	    return (int)cachedShorts[row * width + col];
	 case 15:
	    return (int)cachedShorts[row * width + col] & 0xFFFF;
	 case 4:
	    return cachedInts[row * width + col];
      }
      
      return 0;
   }
   
   private static int getValue(int type, Object res, int i) {
      switch (type) {
	 case 2:
	    return (int)((byte[])res)[i];
	 case 9:
	    return (int)((byte[])res)[i] & 0xFF;
	 case 3:
	    return (int)((short[])res)[i];
	 case 15:
	    return (int)((short[])res)[i] & 0xFFFF;
	 case 4:
	    return ((int[])res)[i];
      }
      return 0;
   }
   
   /**
    * Uses a flat index and does not touch the cache.
    */
   public static final int getValue(int id, int i) {
      final int type = getType(id);
      final Object res = get(id);
      return getValue(type, res, i);
   }
   
   /**
    * Changes only the in-memory int table (type 4); the value is lost if the entry is forgotten
    * and loaded again.
    */
   public static final void setValue(int id, int row, int column, int val) {
      getInts(id)[row * getWidth(id) + column] = val;
   }
   
   /**
    * Returns column2 of the first row, top to bottom, whose column holds val; -1 if no row matches
    * or id is negative. E.g. rows {1,50} and {2,80} with column 0, val 2 and column2 1 give 80.
    */
   public static final int getLinkedValue(int id, int column, int val, int column2) {
      if (id < 0) return -1;
      final int h = getHeight(id);
      for (int row = 0; row < h; row++) {
	 if (val == getValue(id, row, column))
	    return getValue(id, row, column2);
      }
      return -1;
   }

   private static DataInputStream getDataInput(byte[] bytes) {
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      return new DataInputStream(bais);
   }

   public static final void closeInputStream(InputStream in) {
      if (in != null) {
	 try {
	    in.close();
	 } catch (Exception e2) {
	 }
      }
   }
   
   private static void closeOutputStream(OutputStream out) {
      try {
	 out.close();
      } catch (Exception e) {
      }
   }
   
   /**
    * Store i maps to names[i] and to bit i of the int bitmasks, so at most 32 stores can be
    * tracked.
    */
   public static final void initRMS(String[] names) {
      storeNames = names;
      stores = new byte[storeNames.length][];
   }
   
   public static final void setStoreDirty(int index) {
      rmsDirty |= (1 << index);
   }
   
   /**
    * Clearing both bits makes the next getRMS read the record store again.
    */
   private static void unloadRMS(int index) {
      stores[index] = null;
      final int flag = ~(1 << index);
      rmsDirty &= flag;
      rmsLoaded &= flag;
   }
   
   /**
    * Read-and-clear: a second call returns 0.
    */
   public static final int getRMSError() {
      final int tmp = lastRMSError;
      lastRMSError = 0;
      return tmp;
   }
   
   /**
    * The loaded bit is set only on success, so a missing store is tried again on the next call.
    */
   private static byte[] getRMS(int index, boolean setDirty) {
      final int flag = (1 << index);
      if ((rmsLoaded & flag) == 0) {
	 stores[index] = getRMSBytes(storeNames[index]);
	 if (lastRMSError == 0) rmsLoaded |= flag;
      }
      
      if (setDirty) setStoreDirty(index);
      return stores[index];
   }
   
   /**
    * Decodes the bytes as big-endian ints, bytes.length / 4 of them, e.g. 12 bytes give 3; returns
    * null when reading failed.
    */
   public static final int[] getRMSInts(int index) {
      int[] ints = null;
      final byte[] bytes = getRMS(index, false);
      if (lastRMSError == 0) {
	 final DataInputStream in = getDataInput(bytes);
	 try {
	    ints = new int[bytes.length >> 2];
	    getInts(in, ints);
	 } catch (Exception e) {
	 } finally {
	    closeInputStream(in);
	 }
	 // Clearing the loaded bit also stops saveStore from writing this store until it is loaded
	 // again.
	 stores[index] = null; // Save some memory
	 rmsLoaded &= ~(1 << index); // read the store again next time
      }
      return ints;
   }
   
   /**
    * The store is marked dirty only if its content changed, while the loaded bit is always set so
    * getRMS won't replace these bytes with the saved ones.
    */
   private static void setRMS(int index, byte[] bytes) {
      final int flag = (1 << index);
      boolean changed = false;
      
      // Only mark the store dirty if its content actually changed.
      if (stores[index] == null && bytes != null) changed = true;
      if (stores[index] != null && bytes == null) changed = true;
      if (stores[index] != null && bytes != null) {
	 if (stores[index].length != bytes.length) changed = true;
      }
      if (!changed && stores[index] != null && bytes != null && stores[index].length == bytes.length) {
	 for (int i = 0, l = bytes.length; i < l; i++) {
	    if (stores[index][i] != bytes[i]) {
	       changed = true;
	       break;
	    }
	 }
      }
      
      stores[index] = bytes;
      if (changed) rmsDirty |= flag;
      rmsLoaded |= flag;
   }
   
   public static final void setRMS(int index, int[] ints) {
      // Null clears the cached content; writeRMSBytes writes nothing for null.
      setRMS(index, (ints != null ? intsToBytes(ints) : null));
   }
   
   /**
    * Four big-endian bytes per int, e.g. {258} becomes 00 00 01 02.
    */
   private static byte[] intsToBytes(int[] ints) {
      final int total = ints.length;
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream(total << 2);
      final DataOutputStream out = new DataOutputStream(bytes);
      try {
	 for (int i = 0; i < total; i++)
	    out.writeInt(ints[i]);
      } catch (Exception e) {
      } finally {
	 closeOutputStream(out);
      }
      return bytes.toByteArray();
   }
   
   /**
    * The dirty bit is cleared only when the write succeeded, so flushRMS tries again later.
    */
   public static final void saveStore(int index) {
      if (isDirty(index)) {
	 writeRMSBytes(storeNames[index], stores[index]);
	 if (lastRMSError == 0) {
	    rmsDirty &= ~(1 << index);
	 }
      }
   }
   
   private static boolean isDirty(int index) {
      return (rmsDirty & (1 << index) & rmsLoaded) != 0;
   }
   
   /**
    * Keeps each store to one record: it adds one to an empty store, otherwise it overwrites the
    * first record id the enumeration returns. When rmsDisabled is set, lastRMSError keeps its
    * previous value.
    */
   private static final void writeRMSBytes(String name, byte[] bytes) {
      if (rmsDisabled) return;
      
      lastRMSError = 0;
      RecordStore store = null;
      if (bytes == null) return;
      
      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            final RecordEnumeration en = store.enumerateRecords(null, null, false);
            final int id = en.nextRecordId();
	    en.destroy();
	    
            store.setRecord(id, bytes, 0, bytes.length);
         }
      } catch (RecordStoreFullException e) {
         lastRMSError = 2; // store full
      } catch (Exception e) {
         lastRMSError = 3; // other error
      } finally {
         if (store != null) {
            try {
	       store.closeRecordStore();
            } catch (Exception e) {
	    }
	 }
      }
   }

   /**
    * Reads record id 1; an empty store counts as not found.
    */
   private static final byte[] getRMSBytes(String name) {
      lastRMSError = 0;
      byte[] out = null;
      RecordStore store = null;
      
      try {
         store = RecordStore.openRecordStore(name, false);
	 if (store.getNumRecords() == 0) {
	    lastRMSError = 1; // store not found
	 } else {
            out = store.getRecord(1); // Data is stored as record 1
	 }
      } catch (RecordStoreNotFoundException e) {
         // This is really not an error if the store is used to
         // load persistent data that might not have been saved.
         lastRMSError = 1;
      } catch (RecordStoreFullException e) {
         lastRMSError = 2;
      } catch (Exception e) {
         lastRMSError = 3;
      } finally {
         if (store != null) {
            try {
	       store.closeRecordStore();
	    } catch (Exception e) {
            }
	 }
      }
      return out;
   }
   
   private static final void deleteStore(String name) {
      if (name != null) {
	 try {
	    RecordStore.deleteRecordStore(name);
	 } catch (Exception e) {
	 }
      }
   }
   
   public static final void flushRMS() {
      for (int i = 0, total = storeNames.length; i < total; i++)
	 saveStore(i);
   }
   
   /**
    * A later getRMS on this index gets null and error 1.
    */
   public static final void deleteRecordStore(int index) {
      deleteStore(storeNames[index]);
      unloadRMS(index);
   }
   
   public static final void deleteAllRecordStores() {
      for (int i = 0, total = storeNames.length; i < total; i++)
	 deleteRecordStore(i);
   }
   
   /**
    * Right is x + width and bottom is y + height.
    */
   public static final void setRect(int[] r, int x, int y, int width, int height) {
      r[0] = x;
      r[2] = x + width;
      r[1] = y;
      r[3] = y + height;
   }
   
   /**
    * Extreme edges make the first expandRect take the added rectangle's edges, and isRectEmpty
    * stays true until then.
    */
   public static final void setRectEmpty(int[] r) {
      final int max = Integer.MAX_VALUE, min = Integer.MIN_VALUE;
      r[0] = r[1] = max;
      r[2] = r[3] = min;
   }
   
   /**
    * Clips r at ofs in place through the tmpRect scratch array.
    */
   public static final void intersectRect(int[] r, int ofs, int x, int y, int width, int height) {
      setRect(tmpRect, x, y, width, height);
      intersectRect(r, ofs, tmpRect, 0);
   }
   
   /**
    * Edges are inclusive, so a point with x == r[2] counts as inside.
    */
   public static final boolean rectContains(int[] r, int ofs, int x, int y) {
      if (x < r[ofs + 0] || x > r[ofs + 2] ||
	  y < r[ofs + 1] || y > r[ofs + 3])
	 return false;

      return true;
   }
   
   /**
    * Moves each edge inward; the result may become empty (right <= left), which isRectEmpty
    * detects.
    */
   private static void intersectRect(int[] r, int ofs1, int[] r2, int ofs2) {
      if (r[ofs1 + 0] < r2[ofs2 + 0]) r[ofs1 + 0] = r2[ofs2 + 0];
      if (r[ofs1 + 1] < r2[ofs2 + 1]) r[ofs1 + 1] = r2[ofs2 + 1];
      if (r[ofs1 + 2] > r2[ofs2 + 2]) r[ofs1 + 2] = r2[ofs2 + 2];
      if (r[ofs1 + 3] > r2[ofs2 + 3]) r[ofs1 + 3] = r2[ofs2 + 3];
   }
   
   /**
    * Touching edges count, e.g. r's right 10 and r2's left 10.
    */
   public static final boolean intersects(int[] r, int[] r2) {
      if (r[2] >= r2[0] && r[3] >= r2[1] &&
	  r[0] <= r2[2] && r[1] <= r2[3])
	 return true;
       return false;
   }
   
   public static final boolean intersects(int[] r, int x, int y, int width, int height) {
      if (r[2] >= x && r[3] >= y &&
	  r[0] <= x + width && r[1] <= y + height)
	 return true;
      
      return false;
   }
   
   /**
    * Grows r to the bounding box of r and the given area.
    */
   public static final void expandRect(int[] r, int x, int y, int width, int height) {
      final int x2 = x + width, y2 = y + height;
      if (r[0] > x) r[0] = x;
      if (r[1] > y) r[1] = y;
      if (r[2] < x2) r[2] = x2;
      if (r[3] < y2) r[3] = y2;
   }
   
   /**
    * Zero width or height counts as empty, e.g. {5, 5, 5, 9}.
    */
   public static final boolean isRectEmpty(int[] r) {
      if (r[2] <= r[0] || r[3] <= r[1]) return true;
      return false;
   }
   
   public static final boolean isRectEmpty(int[] r, int ofs) {
      if (r[ofs + 2] <= r[ofs + 0] || r[ofs + 3] <= r[ofs + 1]) return true;
      return false;
   }
   
   /**
    * Copies in ascending index order, unlike System.arraycopy, which copies overlapping ranges as
    * if through a temporary array.
    */
   public static final void arraycopy(short[] src, int srcPos, short[] dst, int dstPos, int length) {
      while (length-- != 0) {
	 dst[dstPos++] = src[srcPos++];
      }
   }
   
}
