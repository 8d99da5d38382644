package telvavio;

import handson.Handson;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvavio.math3d.M3D;
import telvavio.midp20.ACanvas;
import telvavio.midp20.MIDP20Proxy;

public final class GCanvas implements Runnable
	{
	protected static volatile boolean		isRunning;
	private static int						screenOrientation;
	private static int						globalFrameCount;
	private static long						uptimeMillis;																															/* game uptime, paused / stopped if app is inactive */
																																													
	/** public screen width. only reliable if forcedSize is set */
	protected static int					width;
	protected static int					height;
	private static boolean					forcedSize;
	/**
	 * Keys released since the last frame; updateInput() removes them from keyStatesDown only after
	 * keyStates has been copied, so a tap shorter than a frame is still seen for one frame.
	 */
	private static int						keyStatesUp;
	private static int						keyStatesDown;
	/**
	 * Snapshot of keyStatesDown taken once per frame by updateInput(); the is*() tests read this,
	 * not the live bits.
	 */
	private static int						keyStates;
	private static Canvas					canvas;
	private static Graphics					targetGraphics;
	private static int						fontDefinition[];
	private static Font						nativeFonts[];
	private static int						nativeFontColors[];
	private static int						softkeyPressed;
	public static int						lastSoftkeyPressFrame	= 0;
	/** softkey data array */
	protected static byte					softkeys[][];
	private static int						leftSoftButton			= -1;
	private static int						rightSoftButton			= -1;
	public static boolean					hideSoftKeys;
	/**
	 * stores the previous clips to be restored by popClip()
	 * clipStack[n][0] = clip x1;
	 * clipStack[n][1] = clip y1;
	 * clipStack[n][2] = clip x2;
	 * clipStack[n][3] = clip y2;
	 */
	private static final int				clipStack[][]			= new int[8][4];
	/**
	 * -1 means the stack is empty; doDrawScene() resets it every frame, and at most 8 nested
	 * pushClip() calls fit before the array index runs out.
	 */
	private static int						clipStackPtr			= -1;
	public static long						frameTime;
	private static long						lastFrameTime;
	private static long						lastDrawTime;
	/**
	 * Counts down frames between fps updates; the frame time is summed over 16 frames and divided
	 * with >> 4.
	 */
	private static int						frameTimeCount			= 16;
	private static String					fpsMessage;
	private static StringBuffer				fpsBuf;
	private static String					tmpMessage;
	private static int						tmpMessageTime;
	private static int						cheatFlags;
	/**
	 * Entries are vkey bits as returned by getVKey(); after the whole sequence, the next key
	 * chooses which cheat to toggle.
	 */
	private static final int				cheatKeySequence[]				=
																	{ 65536, 128, 32, 32 };
	private static int						cheatPosition;
	private static int						scheduledCheat			= -1;
	private static long						current;
	private static long						last;
	private static long						delay;
	/**
	 * Quarter wave for angles 0..256 in 1024-per-circle units; sin() mirrors it into the other
	 * quadrants.
	 */
	private static short					sinTable[];
	private static boolean					inputDone;
	protected static volatile boolean		resumed;
	private static int						pointerState[]			= new int[2];
	/** image id, frames, flags, anchor x, anchor y, width, frame height */
	private static short					spriteCache[];
	private static boolean					sScreenSizeChanged;
	private static int						sScreenSizeChangedWidth;
	private static int						sScreenSizeChangedHeight;
	private static Random					random;
	public static int						sTouchscreenEvents[]	= new int[120];
	public static int						sCurrentTouchscreenEvent	= 39;
	/**
	 * setup the size of the screen used for the whole game. Once set, later calls to setSize() are ignored.
	 * 
	 * @param width	Desired width
	 * @param height	Desired height
	 */
	public static final void setForcedSize(int width, int height)
		{
		// setSize() runs before forcedSize is set, so the forced size itself still gets applied.
		// Asking for the current size leaves forcedSize false.
		if (width != GCanvas.width || height != GCanvas.height)
			{
			setSize(width, height);
			forcedSize = true;
			}
		}
	public static final int getEnforcedSize(int width, int height)
		{
		// Width goes in the top 16 bits and height in the low 16; height must fit in 16 bits, or
		// it spills into the width.
		return width<<16 | height;
		}
	public static final void setSize(int width, int height)
		{
		GCanvas.setSize(width, height, false);
		}
	public static final void setSize(int width, int height, boolean screenSizeChangeRequested)
		{
		final int iFinalSize = getEnforcedSize(width, height);
		// The shift is arithmetic, so widths above 32767 come back negative.
		final int iWidth = (iFinalSize & (~0xffff))>>16;
		final int iHeight = iFinalSize & 0xffff;
		/*
		 * A requested resize is only remembered here; tick() applies it on the next frame.
		 */
		GCanvas.sScreenSizeChanged = screenSizeChangeRequested;
		// A deferred request only stores the size; tick() calls back with false, and that call
		// applies it on the game thread.
		if (GCanvas.sScreenSizeChanged)
			{
			sScreenSizeChangedWidth = iWidth;
			sScreenSizeChangedHeight = iHeight;
			return;
			}
		// Once a forced size is set, every later resize is dropped, including deferred ones.
		if (!forcedSize)
			{
			GCanvas.width = iWidth;
			GCanvas.height = iHeight;
			if (Menu.isInitialized() || Menu.getMode() == 1)
				Menu.screenSizeChanged();
			}
		}
	public static final void init(final MIDlet midlet)
		{
		/*
		 * static state can survive a relaunch within the same process, so reset it here
		 */
		sScreenSizeChanged = false;
		// The seed comes from the clock, so random sequences differ between launches.
		M3D.locInit(3, 10);
		canvas = new ACanvas();
		Display.getDisplay(midlet).setCurrent(canvas);
		setRandomSeed((int) System.currentTimeMillis());
		Handson.init();
		}
	public static final void initResources()
		{
		BitmapFont.init(14);
		initFonts();
		sinTable = RM.getShorts(16);
		final short spriteDefinition[] = RM.getShorts(65);
		spriteCache = new short[spriteDefinition.length];
		RM.arraycopy(
				spriteDefinition,
				0,
				spriteCache,
				0,
				spriteDefinition.length);
		// Must run exactly once on a fresh copy: it adds the anchor offsets in place, so a second
		// pass would shift them again.
		updateSpriteCache();
		}
	/**
	 * Each sprite has 7 shorts: image, frames, flags, anchorX, anchorY, then width and frameHeight
	 * written here. Example: a 32x96 image with 3 frames and flags 3 gets frameHeight 32 and its
	 * anchor moved by 16,16.
	 */
	private static void updateSpriteCache()
		{
		final int count = RM.getHeight(65);
		for (int i = 0, o = 0; i < count; i++, o += 7)
			{
			final int image = spriteCache[0 + o];
			int width = RM.getWidth(image);
			int height = RM.getHeight(image);
			final int frames = spriteCache[1 + o];
			final int flags = spriteCache[2 + o];
			int anchorX = spriteCache[3 + o];
			int anchorY = spriteCache[4 + o];
			// Frames are stacked vertically; a frame count of 0 throws ArithmeticException here.
			int frameHeight = height / frames;
			// adjust anchor position
			if ((flags & 1) != 0)
				// horizontal center
				anchorX += width / 2;
			else if ((flags & 4) != 0)
				anchorX += width;
			// else: anchorX remains
			if ((flags & 2) != 0)
				// vertical center
				anchorY += frameHeight / 2;
			else if ((flags & 8) != 0)
				anchorY += frameHeight;
			// else: anchorY remains
			spriteCache[5 + o] = (short) width;
			spriteCache[6 + o] = (short) frameHeight;
			spriteCache[3 + o] = (short) anchorX;
			spriteCache[4 + o] = (short) anchorY;
			}
		}
	/**
	 * Negative entries in column 0 are native fonts; non-negative ones are bitmap font
	 * definitions.
	 */
	private static void initFonts()
		{
		int count = RM.getHeight(15);
		fontDefinition = new int[count];
		int nativeFontCount = 0;
		for (int i = 0; i < count; i++)
			{
			int fontConfig = RM.getValue(15, i, 0);
			fontDefinition[i] = fontConfig;
			if (fontConfig < 0)
				nativeFontCount++;
			}
		nativeFonts = new Font[nativeFontCount];
		nativeFontColors = new int[nativeFontCount];
		// The second pass writes each native font's index into column 4, which getNativeFont() and
		// getNativeFontColor() read back.
		for (int i = 0, n = 0; i < count; i++)
			{
			if (RM.getValue(15, i, 0) >= 0)
				continue;
			final int fontSize = RM.getValue(15, i, 1);
			final int fontStyle = RM.getValue(15, i, 2);
			final int fontColor = RM.getValue(15, i, 3);
			// A negative size selects the device default font and ignores style.
			nativeFonts[n] = fontSize < 0 ?
					Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
			nativeFontColors[n] = fontColor;
			RM.setValue(15, i, 4, n++);
			}
		}
	/**
	 * Synchronized with keyPressed()/keyReleased(), which run on the event thread, so the three
	 * key fields change together.
	 */
	private static final synchronized void updateInput()
		{
		keyStates = keyStatesDown;
		keyStatesDown &= ~keyStatesUp;
		keyStatesUp = 0;
		}
	public static final void resetKeys()
		{
		softkeyPressed = 0;
		keyStatesUp = 0;
		keyStatesDown = 0;
		keyStates = 0;
		}
	/**
	 * Read-and-clear: each softkey press is returned to one caller only.
	 */
	public static final int getSoftkeys()
		{
		int temp = softkeyPressed;
		softkeyPressed = 0;
		return temp;
		}
	public static final int getSoftKeyAreaTop()
		{
		// 2 px margin below the softkey font height.
		return height - 2 - getFontHeight(10);
		}
	public static final void drawScene(Graphics pGraphics)
		{
		targetGraphics = pGraphics;
		// Holding the Graphics lock keeps the game thread's redraw() and system repaints from
		// drawing at the same time.
		synchronized(pGraphics)
			{
			doDrawScene();
			}
		}
	private static void doDrawScene()
		{
		final Graphics graphics = targetGraphics;
		// The clip stack is reset so a draw that threw mid-push cannot leave stale entries for the
		// next frame.
		clipStackPtr = -1;
		targetGraphics.setClip(0, 0, width, height);
		// reset any translation before drawing the overlay
		targetGraphics.translate(-targetGraphics.getTranslateX(), -targetGraphics.getTranslateY());
		// Menu drawing failures are swallowed so the softkeys and overlays still draw and the
		// frame still counts.
		try
			{
			Menu.onDraw(graphics);
			}
		catch (Throwable t)
			{
			}
		if (!hideSoftKeys)
			{
			drawSoftButtons(graphics);
			}
		final long nowTime = System.currentTimeMillis();
		if (cheatEnabled(3))
			{
			if (--frameTimeCount == 0)
				{
				frameTimeCount = 16;
				int tempFrameTime = (int) (nowTime - lastFrameTime);
				lastFrameTime = nowTime;
				// Average ms per frame over the last 16 frames; it is 0 when those frames took
				// under 16 ms, and then the message is left unchanged.
				final int averageFrameTime = tempFrameTime >> 4;
				if (averageFrameTime > 0)
					{
					// frames per second in 10 bit fixed point, rounded
					final int fpsx = 1024 * 1000 / averageFrameTime + 1024 / 2;
					final int fpsi = fpsx>>10;
					final int fpsf = fpsx & 0x3ff;
					// First decimal digit of the 10-bit fraction.
					final int frac = 10 * fpsf >> 10;
					if (fpsBuf == null)
						{
						fpsBuf = new StringBuffer();
						}
					fpsBuf.setLength(0);
					fpsBuf.append(fpsi).append('.').append(frac);
					fpsMessage = fpsBuf.toString();
					}
				}
			if (fpsMessage != null)
				{
				// setColor ignores the top byte, so this is black.
				targetGraphics.setColor(0xff000000);
				targetGraphics.fillRect(
						0,
						18,
						getStringWidth(fpsMessage, 0) + 4,
						getFontHeight(0) + 6);
				drawString(
						targetGraphics,
						0,
						fpsMessage,
						2,
						20,
						Graphics.LEFT | Graphics.TOP);
				}
			}
		updateUptime(nowTime);
		if (tmpMessageTime > 0)
			{
			targetGraphics.setColor(0xff000000);
			targetGraphics.fillRect(0, (height >> 1) - 2, width, getFontHeight(0) + 4);
			drawString(
					targetGraphics,
					0,
					tmpMessage,
					width >> 1,
					height >> 1,
					Graphics.HCENTER | Graphics.TOP);
			tmpMessageTime--;
			}
		globalFrameCount++;
		// Lets handleInput() run again for the next frame.
		inputDone = false;
		}
	private static final void updateUptime(final long nowTime)
		{
		if (!canvas.isShown())
			{
			// do not track uptime whilst paused
			return;
			}
		// abs() tolerates the clock stepping backwards.
		final long millisSinceLastDraw = Math.abs(nowTime - lastDrawTime);
		// Gaps of 672 ms or more are treated as a stall or pause and not added to uptime.
		if (millisSinceLastDraw < 672L)
			{
			uptimeMillis += millisSinceLastDraw;
			}
		// Updated even for skipped gaps, so counting restarts from this draw.
		lastDrawTime = nowTime;
		}
	private static void drawSoftButtons(final Graphics g)
		{
		if (leftSoftButton != -1)
			{
			// Byte 2 is the icon image id, and 255 means a text label is drawn instead; bytes 0-1
			// hold the label text id.
			final int iconId = (softkeys[leftSoftButton][2] & 0xFF);
			int x = 0;
			int y = height - 1;
			final int fontId = 10;
			final String leftSoftKeyLabel = RM.t(RM.getShortFromBytes(softkeys[leftSoftButton], 0));
			if (iconId == 255)
				{
				if (!Menu.game.drawCustomSoftkeyLeft()){
					drawString(
							targetGraphics,
							fontId,
							leftSoftKeyLabel,
							x + 3,
							y,
							Graphics.BOTTOM | Graphics.LEFT);
					if (isTouchscreenEnabled())
						{
						// Shifts the hotspot by the same 3 px inset used for the label.
						x += 3;
						Menu.addHotspotAligned(
								x,
								y,
								x + getStringWidth(leftSoftKeyLabel, fontId),
								y + getFontHeight(fontId),
								0x1000000,
								1,
								Graphics.BOTTOM | Graphics.LEFT);
						}
				}
				}
			else
				{
				if (!Menu.game.drawCustomSoftkeyLeft())
					{
					drawImage(g, iconId, x + 3, y, Graphics.BOTTOM | Graphics.LEFT);
					if (isTouchscreenEnabled())
						{
						x += 3;
						Menu.addHotspotAligned(
								x,
								y,
								x + RM.getWidth(iconId),
								y + RM.getHeight(iconId),
								0x1000000,
								1,
								Graphics.BOTTOM | Graphics.LEFT);
						}
				}
				}
			}
		if (rightSoftButton != -1)
			{
			final int iconId = (softkeys[rightSoftButton][2] & 0xFF);
			int x = width - 3;
			int y = height - 1;
			final int fontId = 10;
			final String rightSoftKeyLabel = RM.t(RM.getShortFromBytes(softkeys[rightSoftButton], 0));
			if (iconId == 255)
				{
				// Returning here is only harmless because the right softkey is drawn last.
				if (Menu.game.drawCustomSoftkeyRight())
					{
					/* override the softkey */
					return;
					}
				drawString(
						targetGraphics,
						fontId,
						rightSoftKeyLabel,
						x,
						y,
						Graphics.BOTTOM | Graphics.RIGHT);
				if (isTouchscreenEnabled())
					{
					Menu.addHotspotAligned(
							x,
							y,
							x + getStringWidth(rightSoftKeyLabel, fontId),
							y + getFontHeight(fontId),
							0x1000000,
							3,
							Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
			else
				{
				if (Menu.game.drawCustomSoftkeyRight())
					{
					/* override the softkey */
					return;
					}
				drawImage(g, iconId, x, y, Graphics.BOTTOM | Graphics.RIGHT);
				if (isTouchscreenEnabled())
					{
					Menu.addHotspotAligned(
							x,
							y,
							x + RM.getWidth(iconId),
							y + RM.getHeight(iconId),
							0x1000000,
							3,
							Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
			}
		}
	public static final boolean cheatEnabled(final int pCheat)
		{
		if ((cheatFlags & (1 << pCheat)) != 0)
			{
			return true;
			}
		return false;
		}
	public static final boolean isTouchscreenEnabled()
		{
		return false;
		}
	private static void showTemporaryMessage(String pMessage)
		{
		// A new message is dropped while one is still showing; a shown one lasts 30 drawn frames.
		if (tmpMessageTime <= 0)
			{
			tmpMessage = pMessage;
			tmpMessageTime = 30;
			// Paints immediately because this is called from input handling, not from the draw.
			redraw();
			Thread.yield();
			}
		}
	public static final long getUptimeMillis()
		{
		return uptimeMillis;
		}
	private static void tick()
		{
		// Applies a resize deferred by setSize(..., true) on this thread.
		if (sScreenSizeChanged)
			setSize(sScreenSizeChangedWidth, sScreenSizeChangedHeight, false);
		handleInput();
		// Only repaints once input has been processed since the last draw.
		if (inputDone)
			{
			redraw();
			}
		current = System.currentTimeMillis();
		frameTime = Math.abs(current - last);
		final long gameFrameTime = Menu.getMode() == 2 ?
				Menu.game.getDesiredFrameTime() : 42L;
		// Sleeps for what is left of the frame budget, at least 2 ms. Example: 42 ms target and 30
		// ms of work gives a 12 ms sleep.
		delay = Math.max(2L, gameFrameTime - frameTime);
		sleep(delay);
		// Taken after the sleep, so the next frameTime measures work only, not sleep.
		last = System.currentTimeMillis();
		if (Handson.mrcUse())
			{
			if (Menu.getCurrentMenu() == 26)
				{
				Handson.mrcHandleLicense();
				}
			}
		}
	private static void handleInput()
		{
		// One input pass per drawn frame; doDrawScene() clears inputDone.
		if (inputDone)
			{
			return;
			}
		try
			{
			updateInput();
			// The cheat is chosen on the key event thread but toggled here on the game thread.
			int _scheduledCheat = scheduledCheat;
			if (_scheduledCheat >= 0)
				{
				scheduledCheat = -1;
				toggleCheat(_scheduledCheat);
				}
			Menu.onInput();
			}
		catch (Throwable t)
			{
			}
		// Set even after an exception, so a failing handler cannot stall the frame loop.
		inputDone = true;
		}
	public static final void redraw()
		{
		canvas.repaint();
		canvas.serviceRepaints();
		}
	/**
	 * tick idle state, keeps the uptime clock up to date
	 */
	public static final void idleTick()
		{
		updateUptime(System.currentTimeMillis());
		}
	private static void sleep(long millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch (InterruptedException e)
			{
			}
		}
	public static final void simulateKeyPress(final int pKeyCode)
		{
		keyPressed(pKeyCode);
		keyReleased(pKeyCode);
		}
	/**
	 * Setting both the down and up bits makes the key visible for exactly one updateInput().
	 */
	public static final void simulateVKeyPress(final int vkeys)
		{
		keyStatesDown |= vkeys;
		keyStatesUp |= vkeys;
		}
	/**
	 * Simulates a continuous key press, as if a virtual key is being continuously pressed by the user on touch
	 * 
	 * @param vkeys	virtual keys held down
	 */
	public static final void simulateVKeyPressTouch(final int vkeys)
		{
		// Replaces all held keys rather than adding to them.
		keyStatesDown = vkeys;
		}
	/**
	 * Simulates release of the given virtual keys
	 */
	public static final void simulateVKeyReleaseTouch(final int vkeys)
		{
		keyStatesUp |= vkeys;
		}
	public static final synchronized void keyPressed(final int keyCode)
		{
		final int vkey = getVKey(keyCode);
		if (Menu.getMode() != 0)
			{
			// The full sequence was entered, so this key picks a cheat by matching the low 16 bits
			// of column 0 in table 24, 4 ints per row.
			if (cheatPosition == cheatKeySequence.length)
				{
				for (int i = 0, n = 0; i < 4; i++, n += 4)
					{
					if (vkey == (RM.getInts(24)[0 + n] & 0xffff))
						{
						scheduledCheat = i;
						break;
						}
					}
				cheatPosition = 0;
				}
			// A wrong key restarts the sequence; the key that picked a cheat is also checked as
			// the first key of a new sequence.
			cheatPosition = cheatKeySequence[cheatPosition] == vkey ? ++cheatPosition : 0;
			}
		// Softkeys map to vkey 0, so they never reach keyStatesDown and are only reported through
		// softkeyPressed.
		if (vkey != 0)
			{
			keyStatesDown |= vkey;
			}
		else if (keyCode == -6)
			{
			// At most one softkey press is accepted per drawn frame.
			if (globalFrameCount - GCanvas.lastSoftkeyPressFrame > 0)
				{
				softkeyPressed |= 131072;
				GCanvas.lastSoftkeyPressFrame = globalFrameCount;
				}
			}
		else if (keyCode == Handson.keycodeRSK())
			{
			if (globalFrameCount - GCanvas.lastSoftkeyPressFrame > 0)
				{
				softkeyPressed |= 262144;
				GCanvas.lastSoftkeyPressFrame = globalFrameCount;
				}
			}
		}
	public static final boolean isLandscape()
		{
		if (screenOrientation == 1)
			{
			return true;
			}
		return false;
		}
	private static void toggleCheat(final int pCheat)
		{
		final int bitfield = 1 << pCheat;
		int stateText = -1;
		// Turning a cheat off runs its off action and clears the flag; turning it on runs the on
		// action instead of setting the flag when one is defined.
		if ((cheatFlags & bitfield) != 0)
			{
			final int userActionOff = RM.getValue(24, pCheat, 3);
			if (userActionOff != 0)
				{
				Menu.performMenuAction(userActionOff, pCheat);
				}
			cheatFlags &= ~bitfield;
			stateText = 51;
			}
		else
			{
			final int userActionOn = RM.getValue(24, pCheat, 2);
			if (userActionOn != 0)
				{
				Menu.performMenuAction(userActionOn, pCheat);
				}
			else
				{
				cheatFlags |= bitfield;
				stateText = 50;
				}
			}
		// no message if a user action was performed instead of toggling the cheat
		final int cheatListName = RM.getValue(24, pCheat, 1);
		if (cheatListName != -1 && stateText != -1)
			{
			showTemporaryMessage(RM.t(cheatListName) + " " + RM.t(stateText));
			Menu.refreshMenu();
			}
		}
	public static final synchronized void keyReleased(int keyCode)
		{
		keyStatesUp |= getVKey(keyCode);
		}
	private static boolean isKeyPressed(int keybit)
		{
		if ((keyStates & keybit) != 0)
			{
			return true;
			}
		return false;
		}
	/**
	 * returns true if the UP key or joypad is pointing up.
	 */
	private static boolean isUP()
		{
		// Each direction matches both the d-pad bit and its number key, for example UP with 2.
		return (keyStates & 0x81) != 0;
		}
	public static final boolean isRIGHT()
		{
		return ((0x802 & keyStates) != 0);
		}
	private static boolean isDOWN()
		{
		return ((0x2004 & keyStates) != 0);
		}
	public static final boolean isLEFT()
		{
		return ((0x208 & keyStates) != 0);
		}
	public static final boolean isFIRE()
		{
		return ((0x410 & keyStates) != 0);
		}
	public static final boolean consumeKey(int keybit)
		{
		if (isKeyPressed(keybit))
			{
			// Clears only the live bits, so the key does not carry over to the next frame while
			// held; isKeyPressed() still sees it for the rest of this frame.
			keyStatesDown &= ~keybit;
			return true;
			}
		return false;
		}
	public static final boolean consumeUP()
		{
		if (isUP())
			{
			keyStatesDown &= ~0x81;
			return true;
			}
		return false;
		}
	public static final boolean consumeDOWN()
		{
		if (isDOWN())
			{
			keyStatesDown &= ~0x2004;
			return true;
			}
		return false;
		}
	public static final boolean consumeLEFT()
		{
		if (isLEFT())
			{
			keyStatesDown &= ~0x208;
			return true;
			}
		return false;
		}
	public static final boolean consumeRIGHT()
		{
		if (isRIGHT())
			{
			keyStatesDown &= ~0x802;
			return true;
			}
		return false;
		}
	public static final boolean consumeFIRE()
		{
		if (isFIRE())
			{
			keyStatesDown &= ~0x410;
			return true;
			}
		return false;
		}
	private static final int mapVKey(int keyCode)
		{
		switch (keyCode)
			{
			case Canvas.KEY_NUM1:
				return (1<<6);
			case Canvas.KEY_NUM2:
				return (1<<7);
			case Canvas.KEY_NUM3:
				return (1<<8);
			case Canvas.KEY_NUM4:
				return (1<<9);
			case Canvas.KEY_NUM5:
				return (1<<10);
			case Canvas.KEY_NUM6:
				return (1<<11);
			case Canvas.KEY_NUM7:
				return (1<<12);
			case Canvas.KEY_NUM8:
				return (1<<13);
			case Canvas.KEY_NUM9:
				return (1<<14);
			case Canvas.KEY_NUM0:
				return (1<<5);
			case Canvas.KEY_STAR:
				return (1<<15);
			case Canvas.KEY_POUND:
				return (1<<16);
			default:
				return 0;
			}
		}
	private static final int checkDPAD(int keyCode)
		{
		int gameAction = 0;
		try
			{
			// getGameAction() throws on key codes it does not know; those are treated as no
			// action.
			gameAction = canvas.getGameAction(keyCode);
			}
		catch (Exception ex)
			{
			}
		switch (gameAction)
			{
			case ACanvas.UP:
				return (1<<0);
			case ACanvas.RIGHT:
				return (1<<1);
			case ACanvas.DOWN:
				return (1<<2);
			case ACanvas.LEFT:
				return (1<<3);
			case ACanvas.FIRE:
				return (1<<4);
			default:
				return 0;
			}
		}
	private static final int getVKey(int keyCode)
		{
		int vkey = mapVKey(keyCode);
		if (vkey != 0)
			{
			return vkey;
			}
		else if (keyCode == -6 || keyCode == Handson.keycodeRSK())
			{
			return 0;
			}
		return checkDPAD(keyCode);
		}
	public static final void hideNotify()
		{
		try
			{
			Menu.stopMusic();
			Menu.doPause();
			}
		catch (Exception e)
			{
			}
		resumed = false;
		}
	public static final void showNotify()
		{
		// Guards against repeated showNotify() calls resuming twice.
		if (resumed)
			{
			return;
			}
		resumed = true;
		try
			{
			Menu.resumeFromInterrupt();
			}
		catch (Exception e)
			{
			}
		}
	public final void run()
		{
		isRunning = true;
		uptimeMillis = last = lastDrawTime = System.currentTimeMillis();
		while (isRunning)
			{
			tick();
			}
		if (!isRunning)
			((MIDlet) Tinlet.instance).notifyDestroyed();
		}
	public static void shuffle(int[] array)
		{
		shuffle(array, array.length);
		}
	/** shuffles the first length values of the array */
	public static void shuffle(int[] array, int length)
		{
		// length / 2 random swaps; a length of 0 or 1 changes nothing.
		for (int i = 0; i < length >> 1; i++)
			{
			int i1 = getRandom(0, length);
			int i2 = getRandom(0, length);
			int temp = array[i1];
			array[i1] = array[i2];
			array[i2] = temp;
			}
		}
	/** calculate the arctangent in angle units (1024 per full circle) */
	public static final int mathAtan2Unit(int y, int x)
		{
		/*
		 *          /|y
		 * angle = / |
		 *        /--|x
		 */
		if (mathAbs(y) > mathAbs(x))
			{
			/* x is quite small, approximate with arccos */
			if (y > 0)
				{
				return mathAcos(x);
				}
			else
				{
				return -mathAcos(x);
				}
			}
		else
			{
			/* y is quite small, approximate with arcsin */
			if (x > 0)
				{
				return 256 - mathAcos(y);
				}
			else
				{
				return 256 + mathAcos(y);
				}
			}
		}
	/** approximate arc cosine calculation */
	private static int mathAcos(int aCos)
		{
		int a = 256;
		int b = cos(a);
		int c = a / 2;
		int rslt = 0;
		int prevCos = 0;
		while (b != aCos && c > 0)
			{
			rslt = a;
			a += b > aCos ? c : -c;
			c /= 2;
			prevCos = b;
			b = cos(a);
			}
		/* pick a or rslt depending on which gives a cloest aCos */
		if (mathAbs(aCos - prevCos) < mathAbs(aCos - b))
			{
			return rslt;
			}
		return a;
		}
	/**
	 * Calculates the given value between self defined lower(inclusive) and upper(exclusive) bounds.
	 * 
	 * @param value	The equivalent value that is to be wrapped.
	 * @param lower_limit	The lower bound (including itself)
	 * @param upper_limit	The upper bound (excluding itself)
	 */
	public static int mathModWrap(int value, int lower_limit, int upper_limit)
		{
		int r = upper_limit - lower_limit;
		if (r <= 0)
			return lower_limit;
		value = (value - lower_limit) % r;
		if (value < 0)
			value += r;
		return value + lower_limit;
		}
	/**
	 * Wraps the given value between self defined lower(inclusive) and upper(inclusive) bounds.
	 * 
	 * @param value	The value here that is to be wrapped.
	 * @param lowerLimit	The lower bound (including itself)
	 * @param upperLimit	The upper bound (including itself)
	 * 
	 * @return The equivalent wrapped value that will be between the self defined bounds.
	 */
	public static int mathWrap(int value, int lowerLimit, int upperLimit)
		{
		if (value > upperLimit)
			return value - (((value - lowerLimit)) / ((upperLimit - lowerLimit) + 1)) * ((upperLimit - lowerLimit) + 1);     // If greater than upper limit
		else if (value < lowerLimit)
			return value + (((upperLimit - value)) / ((upperLimit - lowerLimit) + 1)) * ((upperLimit - lowerLimit) + 1);     // If lesser than lower limit
		return value;     // else return what the input is
		}
	private static int mathAbs(int x)
		{
		if (x < 0)
			{
			return -x;
			}
		return x;
		}
	public static final boolean isSpacingNeeded(int aFontId)
		{
		if (isTouchscreenEnabled())
			{
			return true;
			}
		int def = getFontDef(aFontId);
		if (def >= 0)
			{
			return BitmapFont.isSpacingNeeded();
			}
		return true;
		}
	public static final int getFontDef(final int pFont)
		{
		if (fontDefinition != null)
			{
			return fontDefinition[pFont];
			}
		return -1;
		}
	private static Font getNativeFont(final int pFont)
		{
		// Font 0 is always the default native font and ignores table 15.
		if (pFont == 0 || !RM.isLoaded(15) )
			{
			// font 0, or the font definitions are not loaded yet
			return Font.getDefaultFont();
			}
		// Column 4 is filled by initFonts() only for native fonts.
		int def = RM.getValue(15, pFont, 4);
		if (def >= 0)
			{
			return nativeFonts[def];
			}
		return null;
		}
	private static final int getNativeFontColor(final int fontId)
		{
		int def;
		if (fontId == 0 || !RM.isLoaded(15))
			{
			return 0xffffffff;
			}
		if ((def = RM.getValue(15, fontId, 4)) >= 0)
			{
			return nativeFontColors[def];
			}
		return 0xffffffff;
		}
	public static final int getFontHeight(final int pFont)
		{
		int def = getFontDef(pFont);
		if (def >= 0)
			{
			return BitmapFont.getHeight(def);
			}
		return getNativeFont(pFont).getHeight();
		}
	public static final int getSubstringWidth(String s, final int start, final int len, final int pFont)
		{
		int def = getFontDef(pFont);
		if (def >= 0)
			{
			return BitmapFont.getSubstringWidth(def, s, start, len);
			}
		return getNativeFont(pFont).substringWidth(s, start, len);
		}
	public static final int getCharWidth(final char ch, final int pFont)
		{
		int def = getFontDef(pFont);
		if (def >= 0)
			return BitmapFont.getCharWidth(def, ch);
		return getNativeFont(pFont).charWidth(ch);
		}
	public static final int getStringWidth(final String s, final int pFont)
		{
		int def = getFontDef(pFont);
		if (def >= 0)
			return BitmapFont.getStringWidth(def, s);
		return getNativeFont(pFont).stringWidth(s);
		}
	public static final int getTextWidth(final int pText, final int pFont)
		{
		return getStringWidth(RM.t(pText), pFont);
		}
	public static final void setSoftButton(final int pLSK, final int pRSK)
		{
		leftSoftButton = pLSK;
		rightSoftButton = pRSK;
		}
	public static final int getLSK()
		{
		return leftSoftButton;
		}
	public static final int getRSK()
		{
		return rightSoftButton;
		}
	public static final void drawImage(final Graphics g, final int iconId, final int x, final int y)
		{
		drawImage(g, iconId, x, y, Graphics.TOP | Graphics.LEFT);
		}
	public static final void drawImage(final Graphics g, final int iconId, final int x, final int y, final int anchor)
		{
		drawImageAt(g, iconId, x, y, anchor);
		}
	private static void drawImageAt(final Graphics g, final int iconId, int x, int y, int anchor)
		{
		g.drawImage(RM.getImage(iconId), x, y, anchor);
		}
	/** draw a string with a bitmap font or a native font */
	public static final void drawString(Graphics g, final int fontId, String str, int x, int y, int anchor)
		{
		int def = getFontDef(fontId);
		if (def >= 0)
			{
			BitmapFont.drawString(g, def, str, x, y, anchor);
			return;
			}
		Font font = getNativeFont(fontId);
		int height = font.getHeight();
		// MIDP text accepts no VCENTER anchor, so it becomes TOP with y raised by half the font
		// height.
		if ((anchor & Graphics.VCENTER) != 0)
			{
			anchor &= ~Graphics.VCENTER;
			y -= height >> 1;
			anchor |= Graphics.TOP;
			}
		g.setFont(font);
		g.setColor(getNativeFontColor(fontId));
		g.drawString(str, x, y, anchor);
		}
	/** draws a sprite frame and registers its touch hotspot */
	public static final void drawSpriteWithHotspot(final Graphics g, final int spriteId, final int x, final int y,
			final int frame, final int hotspot, final int hotspotType)
		{
		drawSprite(g, spriteId, x, y, frame);
		if (isTouchscreenEnabled())
			{
			final short spriteCache[] = GCanvas.spriteCache;
			final int offset = spriteId * 7;
			final short anchorX = spriteCache[3 + offset];
			final short anchorY = spriteCache[4 + offset];
			final short width = spriteCache[5 + offset];
			final short frameHeight = spriteCache[6 + offset];
			// Subtracts the adjusted anchor so the hotspot covers the drawn frame.
			final int relx = x - anchorX;
			final int rely = y - anchorY;
			Menu.addHotspot(
					relx,
					rely,
					relx + width,
					rely + frameHeight,
					hotspot,
					hotspotType);
			}
		}
	/**
	 * Draw sprite, cut into frames vertically
	 */
	public static final void drawSprite(final Graphics g, final int spriteId, final int pX, final int pY, final int pFrame)
		{
		final short spriteCache[] = GCanvas.spriteCache;
		final int offset = spriteId * 7;
		final short imageId = spriteCache[0 + offset];
		final short anchorX = spriteCache[3 + offset];
		final short anchorY = spriteCache[4 + offset];
		final short width = spriteCache[5 + offset];
		final short frameHeight = spriteCache[6 + offset];
		final int x = pX - anchorX;
		final int y = pY - anchorY;
		// The clip limits drawing to one frame; popClip() restores the caller's clip whether or
		// not anything was drawn.
		pushClip(g);
		if (clipRect(g, x, y, width, frameHeight))
			{
			// The strip is moved up so frame pFrame lands in the clip. Example: frame 2 with
			// frameHeight 32 draws the image 64 px higher.
			drawImageAt(g, imageId, x, y - frameHeight * pFrame, Graphics.TOP | Graphics.LEFT);
			}
		popClip(g);
		}
	/**
	 * Draw sprite, cut into frames vertically, with an explicit anchor offset
	 */
	public static final void drawSprite(final Graphics g, final int spriteId, final int pX, final int pY,
			int dX, int dY, final int pFrame)
		{
		final short spriteCache[] = GCanvas.spriteCache;
		final int offset = spriteId * 7;
		final short imageId = spriteCache[0 + offset];
		final short width = spriteCache[5 + offset];
		final short frameHeight = spriteCache[6 + offset];
		// Unlike the other overload, the cached anchor is ignored and dX, dY are used.
		final int x = pX - dX;
		final int y = pY - dY;
		pushClip(g);
		if (clipRect(g, x, y, width, frameHeight))
			{
			drawImageAt(g, imageId, x, y - frameHeight * pFrame, Graphics.TOP | Graphics.LEFT);
			}
		popClip(g);
		}
	/**
	 * Get width of bitmap region
	 * 
	 * @param tileId	Region to get metrics for.
	 * @return Width of region.
	 */
	public static final int getSpriteWidth(final int tileId)
		{
		return spriteCache[5 + tileId * 7];
		}
	/**
	 * Get height of bitmap region
	 * 
	 * @param tileId	Region to get metrics for.
	 * @return Height of region.
	 */
	public static final int getSpriteHeight(final int tileId)
		{
		return spriteCache[6 + tileId * 7];
		}
	/**
	 * Get frame count of bitmap region
	 * 
	 * @param tileId	Region to get metrics for.
	 * @return Frame count of region.
	 */
	public static final int getSpriteFrames(final int tileId)
		{
		return spriteCache[1 + tileId * 7];
		}
	/**
	 * 10-bit fixed point, 1024 = 1.0. Example: mul(1536, 2048) gives 3072 (1.5 × 2 = 3).
	 */
	public static final int mul(final int a, final int b)
		{
		return (int) ((((long) a) * ((long) b)) >> 10);
		}
	public static final int div(final int a, final int b)
		{
		// The shift is done in long so it cannot overflow; b == 0 throws ArithmeticException.
		return (int) ((((long) a) << 10) / ((long) b));
		}
	public static final int sqr(final int a)
		{
		final long aLong = a;
		return (int) ((aLong * aLong) >> 10);
		}
	/** fixed point square root */
	private static final int sqrtCalculated(final int n)
		{
		int rem = n;
		int root = 0;
		int s = 1 << 30; // second-to-top bit of an int set
		while (s != 0)
			{
			if (rem >= root + s)
				{
				rem -= root + s;
				root = (root >> 1) + s;
				}
			else
				{
				root >>= 1;
				}
			s >>= 2;
			}
		// Rounds to the nearer integer root.
		if (root < rem)
			{
			++root;
			}
		return root << 5; // half of the 10 bit fixed point shift
		}
	public static final int sqrt(final int n)
		{
		return sqrtCalculated(n);
		}
	public static final int sin(int angle)
		{
		// The mask wraps any angle, negative ones too, into 0..1023.
		angle &= 0x3ff;
		final short sinTable[] = GCanvas.sinTable;
		if (angle <= 256)
			{
			return sinTable[angle];
			}
		else if (angle <= 512)
			{
			return sinTable[512 - angle];
			}
		else if (angle <= 768)
			{
			return -sinTable[angle - 512];
			}
		return -sinTable[1024 - angle];
		}
	public static final int cos(int angle)
		{
		return sin(angle + 256);
		}
	public static final void setRandomSeed(long seed)
		{
		if (random == null)
			{
			random = new Random();
			}
		random.setSeed(seed);
		}
	public static final int getRandom(final int min, final int max)
		{
		if (random == null)
			{
			random = new Random();
			}
		// max is exclusive: getRandom(3, 7) returns 3..6.
		if (max == min)
			{
			return min;
			}
		int random = GCanvas.random.nextInt();
		if (random < 0)
			{
			random = -random;
			}
		return min + (random % (max - min));
		}
	/**
	 * get an array with unique random values bounded by min and max, where the range is split into
	 * size equal parts and each value is taken from its own part.
	 * WARNING: don't use this method too often as it has to create a new array every time
	 * 
	 * @param min	the minimum value which will be used as the first of the range
	 * @param max	max value which will be used as the last of the range
	 * @param size	the number of unique values
	 * @return the shuffled values
	 */
	public static final int[] getUniqueRandomValues(final int min, final int max, final int size)
		{
		if (size > max - min)
			{
			throw (new IllegalArgumentException("you need a bigger set of possible values to fill the array"));
			}
		final int result[] = new int[size];
		// Splits the range in 10-bit fixed point so the parts share the remainder evenly. Example:
		// min 0, max 10, size 4 gives delta 2560 and parts [0,2), [2,5), [5,7), [7,10).
		int range = (max - min) << 10;
		int delta = range / size;
		int value = min << 10;
		for (int i = 0; i < result.length; i++)
			{
			int min_i = value >> 10;
			int next = value + delta;
			int max_i = next >> 10;
			// size ≤ max - min keeps each part at least one value wide, and the parts do not
			// overlap, so the values are unique.
			result[i] = getRandom(min_i, max_i);
			value += delta;
			}
		shuffle(result);
		return result;
		}
	/** clamp the given value between an upper limit and a lower limit */
	public static final int clamp(final int value, final int lowerLimit, final int upperLimit)
		{
		if (value < lowerLimit)
			{
			return lowerLimit;
			}
		if (value > upperLimit)
			{
			return upperLimit;
			}
		return value;
		}
	public static final void vibrate(final int millis)
		{
		doVibrate(millis);
		}
	private static final void doVibrate(final int millis)
		{
		if (Menu.getOption(3) != 0)
			{
			MIDP20Proxy.vibrate(millis);
			}
		}
	public static final int getGlobalFrameCount()
		{
		return globalFrameCount;
		}
	public static final int getWidth()
		{
		return width;
		}
	public static final int getHeight()
		{
		return height;
		}
	public static final void pushClip(final Graphics g)
		{
		// Saves the clip as corners (x1, y1, x2, y2), not as width and height.
		int clip[] = clipStack[++clipStackPtr];
		final int x = g.getClipX();
		final int y = g.getClipY();
		clip[0] = x;
		clip[2] = x + g.getClipWidth();
		clip[1] = y;
		clip[3] = y + g.getClipHeight();
		}
	/** returns true if clipping rectangle could be set directly */
	public static final boolean clipRect(Graphics g, int x, int y, int width, int height)
		{
		final int[] clip = clipStack[clipStackPtr];
		int minX = clip[0];
		int minY = clip[1];
		int maxX = clip[2];
		int maxY = clip[3];
		int m;
		m = x + width;
		if (minX < x)
			{
			minX = x;
			}
		if (minY < y)
			{
			minY = y;
			}
		if (maxX > m)
			{
			maxX = m;
			}
		m = y + height;
		if (maxY > m)
			{
			maxY = m;
			}
		if (maxX > minX && maxY > minY)
			{
			g.setClip(minX, minY, maxX - minX, maxY - minY);
			return true;
			}
		return false;
		}
	public static final boolean clipRect(final Graphics g, final int clip[])
		{
		int x = clip[0];
		int y = clip[1];
		return clipRect(g, x, y, clip[2] - x, clip[3] - y);
		}
	public static final void popClip(final Graphics g)
		{
		final int clip[] = clipStack[clipStackPtr--];
		setClip(g, clip);
		}
	public static final void setClip(final Graphics g, final int clip[])
		{
		final int x = clip[0];
		final int y = clip[1];
		g.setClip(x, y, clip[2] - x, clip[3] - y);
		}
	public static final int getPointerState(final int iPointerId)
		{
		int state = pointerState[iPointerId];
		// State 3 is returned once, then reset to 0.
		if (state == 3)
			{
			// a released state is reported once
			pointerState[iPointerId] = 0;
			}
		return state;
		}
	/**
	 * Get the distance of two points.
	 * 
	 * @return Distance.
	 */
	private static int lineMagnitude(final int x1, final int y1, final int x2, final int y2)
		{
		return sqrt(sqr(x2 - x1) + sqr(y2 - y1));
		}
	/**
	 * get the distance of a point from a line defined by the vector between p1 and p2.
	 * 
	 * @param px	x-coordinate of point to measure.
	 * @param py	y-coordinate of point to measure.
	 * @param x1	x-coordinate of first point of line.
	 * @param y1	y-coordinate of first point of line.
	 * @param x2	x-coordinate of second point of line.
	 * @param y2	y-coordinate of last point of line.
	 * @return The distance of the point from the line.
	 */
	public static int distanceFromLineToPoint(final int px, final int py, final int x1, final int y1, final int x2,
			final int y2)
		{
		// Coordinates are 10-bit fixed point; that makes u come out as 1024 = 1.0 at p2.
		final int lineMagSquared = sqr(lineMagnitude(x1, y1, x2, y2));
		int u;
		// u is the fixed point (1024 = 1.0) position of the projection along the line; -1 for equal endpoints
		// Closest point does not fall within the line segment, take the shorter distance
		// to an endpoint
		u = lineMagSquared == 0 ? -1
				: (int) (((long) (px - x1) * (x2 - x1) + (long) (py - y1) * (y2 - y1)) / lineMagSquared);
		// Equal endpoints give u = -1, so the distance to p1 is returned.
		if (u < 0 || u > 1024)
			return Math.min(lineMagnitude(px, py, x1, y1), lineMagnitude(px, py, x2, y2));
		// Closest point does fall within the line segment, so compute the distance
		// from it to the search point.
		int x = x1 + mul(u, x2 - x1);
		int y = y1 + mul(u, y2 - y1);
		return lineMagnitude(px, py, x, y);
		}
	/**
	 * Fill an arbitrarily large area with a repeating image, starting at the offset and filling right and down.
	 * 
	 * @param g	Graphics to draw on.
	 * @param imageIndex	Image to repeat.
	 * @param p_x	Starting x-coordinate.
	 * @param p_y	Starting y-coordinate.
	 * @param p_width	Width of area to fill.
	 * @param p_height	Height of area to fill.
	 * @param offsetX	X-offset to translate filling from x-coordinate.
	 * @param offsetY	Y-offset to translate filling from y-coordinate.
	 */
	public static final void fillAreaWithImageWithOffset(final Graphics g, final int imageIndex, final int p_x,
			final int p_y, final int p_width, final int p_height, final int offsetX, final int offsetY)
		{
		fillRectWithImageWithOffset(
				g,
				imageIndex,
				p_x,
				p_y,
				p_x + p_width,
				p_y + p_height,
				offsetX,
				offsetY);
		}
	/**
	 * Fill an arbitrarily large area with a repeating image, starting at the offset and filling right and down.
	 * 
	 * @param g	Graphics to draw on.
	 * @param imageIndex	Image to repeat.
	 * @param leftEdge	Starting x-coordinate.
	 * @param topEdge	Starting y-coordinate.
	 * @param rightEdge	Right edge of area to fill.
	 * @param bottomEdge	Bottom edge of area to fill.
	 * @param offsetX	X-offset to translate filling from x-coordinate.
	 * @param offsetY	Y-offset to translate filling from y-coordinate.
	 */
	private static void fillRectWithImageWithOffset(final Graphics g, final int imageIndex, final int leftEdge,
			final int topEdge, final int rightEdge, final int bottomEdge, final int offsetX, final int offsetY)
		{
		pushClip(g);
		final int imageWidth = RM.getWidth(imageIndex);
		final int imageHeight = RM.getHeight(imageIndex);
		// The wrapped offset moves the first tile up and left so the pattern keeps its phase at
		// any offset.
		final int startX = mathModWrap(offsetX, 0, imageWidth);
		final int startY = mathModWrap(offsetY, 0, imageHeight);
		int currentPosY = topEdge - startY;
		while (currentPosY < bottomEdge)
			{
			final int clipY = Math.max(currentPosY, topEdge);
			int currentPosX = leftEdge - startX;
			while (currentPosX < rightEdge)
				{
				final int clipX = Math.max(currentPosX, leftEdge);
				// Each tile's clip replaces the current clip rather than intersecting it;
				// popClip() restores the caller's clip afterwards.
				g.setClip(clipX, clipY, Math.min(imageWidth, rightEdge - clipX), Math.min(
						imageHeight,
						bottomEdge - clipY));
				drawImage(g, imageIndex, currentPosX, currentPosY);
				currentPosX += imageWidth;
				}
			currentPosY += imageHeight;
			}
		popClip(g);
		}
	}
