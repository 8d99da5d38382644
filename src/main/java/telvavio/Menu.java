/*
 * Runs the application front end as a set of static state machines: onInput advances a numbered
 * startup sequence (options load, resource loading, language choice, timed splash images) and then
 * dispatches soft keys, touch events and menu navigation, while onDraw paints the splash, the
 * loading screen, the current menu or the game according to mode. Menus are byte tables (menus for
 * screen settings, menuItems for six-byte items) whose availability is re-evaluated on every
 * changeMenu. Selection, scroll offset, return path and soft keys live in shared static fields
 * that changeMenu and setSelection rebuild together. Touch input works through hotspots registered
 * while drawing and matched against queued pointer events on later input ticks. Options are an int
 * array kept in a record store and applied to sound volume and language.
 */
package telvavio;

import game.Game;

import handson.Handson;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import telvavio.midp20.MIDP20Proxy;
import telvavio.mmapi.Sound;

public final class Menu {

    // game
    public static Game game;
    // midlet info
    private static String[] midletInfo = new String[2];
    // menu data
    protected static byte[][] menus;
    /**
     * Items per menu, six bytes each: bytes 0 and 1 hold the caption string id high byte first,
     * then action, parameter, an availability flag rewritten by evaluateMenuConditions, and a
     * condition code. Action and parameter are read back masked with 0xff, so they range from 0 to
     * 255.
     */
    protected static byte[][][] menuItems;
    // splash
    private static long splashStartTime;
    /**
     * Duration of the current splash in milliseconds, read from column 3 of its row in resource
     * table 20 and compared against elapsed uptime.
     */
    private static int splashMaxTime;
    /**
     * Row of the splash being shown; -1 means none is running, which also turns off skipping and
     * splash image drawing.
     */
    private static int currentSplash = -1;
    private static int currentSplashTime;
    private static int currentSplashFrame;
    // menu
    public static int mode;
    /**
     * Startup step advanced only by advanceSplashMode: 0 reset, 1 options load, 2 resource
     * loading, 3 resource and menu init, 4 language choice, 5 game and sound init, 6 timed splash
     * images, 7 main menu. A value of 7 or more also decides whether stop flushes the stores and
     * where a language change returns to.
     */
    private static int splashMode;
    /**
     * Menu whose layout, selection and soft keys are live; changeMenu assigns it last, after the
     * new menu has been prepared.
     */
    private static int currentMenu = 7;
    /**
     * Row of the current menu (or text line on text screens); -1 means no highlight, which swiping
     * sets and which menuItemSelected treats as BACK.
     */
    private static int selectedItem;
    /**
     * Scroll offset of the item list in pixels, between -menuItemPositionMax and 0.
     */
    private static int menuItemPosition;
    /**
     * Same scroll offset in fixed point with FP_SHIFT fractional bits; swiping moves it smoothly
     * and getMenuDrawingTop rounds it to pixels.
     */
    private static int menuItemEase;
    /**
     * Per menu, the target of BACK; performMenuAction reads -2 as returning to the game and -3 as
     * returning to the splash sequence.
     */
    private static byte[] menuCaller;
    /**
     * Per menu, the row to restore when it opens again; changeMenu writes it for the menu being
     * left and passes it to setSelection for the menu being entered.
     */
    private static byte[] menuSelection;
    /**
     * Pixel width of each caption of the current menu plus twice the overlay width, filled by
     * updateMenuItemsWidths and used to decide whether the selected caption scrolls.
     */
    private static int[] menuItemWidths;
    private static int menuItemOverlayWidth;
    private static boolean paused;
    /**
     * Top and height of the visible item window, recomputed by setMenuItemPosition; when items do
     * not fit, the height is trimmed to a whole number of rows.
     */
    private static int menuClipTop;
    private static int menuClipHeight;
    /**
     * Largest scroll distance in pixels: total item height minus window height, zero when
     * everything fits.
     */
    private static int menuItemPositionMax;
    private static boolean showUpArrow;
    private static boolean showDownArrow;
    /**
     * Whether the left and right soft keys act; setSelection recomputes both from menu 28's caller
     * and the game's mask, and changeMode to the game turns both on.
     */
    private static boolean lskEnabled;
    private static boolean rskEnabled;
    /**
     * Wrapped lines of the current type 2 screen, built by prepareScrollText; getMenuItems returns
     * them instead of menuItems for that type, and changeMenu clears them on every change.
     */
    private static byte[][] textScreenItems;
    /**
     * Menu opened once delayedMenuCountDown, decremented on each menu or game input tick that gets
     * past the soft key and Handson checks, reaches zero. While the count is not negative, game
     * input is held back; userPause opens the pending menu at once and sets the count to -1.
     */
    private static int delayedMenu;
    private static int delayedMenuCountDown;
    // menu layout
    private static int MENU_ITEM_BOTTOM;
    private static int MENU_SCROLLTEXT_TOP;
    private static int MENU_SCROLLTEXT_BOTTOM;
    /**
     * Default y of the separator under the title; getMenuSeperatorTop lets the game replace it and
     * adds the caption offset and caption image height.
     */
    public static int MENU_SEPERATOR_TOP;
    private static int MENU_SEPERATOR_HEIGHT;
    private static int MENU_TEXT_WIDTH;
    public static int MENU_LEFT;
    private static final int SEPERATOR_SPRITE = 0;
    private static final int SEPERATOR_DY = 0;
    // fixed point
    private static final int FP_SHIFT = 10;
    /**
     * Half of one fixed-point unit (1 << FP_SHIFT is 1024), added before shifting to round to the
     * nearest pixel: an ease of -5720 gives (-5720 + 512) >> 10 = -6.
     */
    private static final int FP_HALF = 512;
    // modes
    private static final int MODE_SPLASH = 0;
    private static final int MODE_MENU = 1;
    private static final int MODE_GAME = 2;
    // menu definition fields
    private static final int SCR_TYPE = 2;
    private static final int SCR_LSK = 3;
    private static final int SCR_RSK = 4;
    // menu item fields
    private static final int MIF_TEXT = 0;
    private static final int MIF_ACTION = 2;
    private static final int MIF_PARAM = 3;
    private static final int MIF_AVAILABLE = 4;
    private static final int MIF_CONDITION = 5;
    private static final int MI_DATA = 6;
    // custom menu drawing flags
    private static final int MENU_FLAG_NO_ITEMS = 1;
    private static final int MENU_FLAG_NO_TITLE = 2;
    // virtual keys of the menu arrows
    private static final int MLI_ACTION_UP = 1;
    private static final int MLI_ACTION_DOWN = 4;
    // menu actions
    private static final int MENU_ACTION_NONE = 0;
    /**
     * Action codes stored in item byte MIF_ACTION and in soft key definitions; codes that
     * performMenuAction does not handle itself go to game.performMenuAction.
     */
    private static final int MENU_ACTION_SELECTION = 1;
    private static final int MENU_ACTION_EXIT = 2;
    private static final int MENU_ACTION_BACK = 3;
    private static final int MENU_LOAD_GAME = 4;
    private static final int MENU_ACTION_PAUSE = 5;
    private static final int MENU_CHANGE_MENU = 6;
    private static final int MENU_CHANGE_MENU_SOFT = 7;
    private static final int MENU_CHANGE_MENU_2 = 8;
    private static final int MENU_NEWGAME = 9;
    private static final int MENU_CONTINUE = 10;
    private static final int MENU_CONTINUE_SPEEDGAME = 11;
    private static final int MENU_EXIT = 12;
    private static final int MENU_ACTION_RESETPRESETS_NOTIFICATION = 13;
    private static final int MENU_ACTION_SOUND = 14;
    private static final int MENU_ACTION_TOGGLE = 15;
    private static final int MENU_ACTION_TOGGLE_VIBRA = 16;
    private static final int MENU_ACTION_TRANSLATION_VIEWER = 18;
    private static final int MENU_ACTION_TRANSLATIONS_STEP = 19;
    private static final int MENU_SOUND_ON_CONFIRM = 23;
    private static final int MENU_SOUND_OFF_CONFIRM = 24;
    private static final int MENU_CHANGE_LANGUAGE = 39;
    private static final int MENU_MORE_GAMES = 41;
    // options & local preset
    private static final int OPTION_SOUNDONOFF = 0x0;
    private static final int OPTION_MUSICVOLUME = 0x1;
    private static final int OPTION_FXVOLUME = 0x2;
    private static final int OPTION_VIBRA = 0x3;
    private static final int OPTION_LOCALE = 0x4;
    private static final int OPTION_KEYVALUES = 0x6;
    private static final int NUM_LOCAL_OPTIONS = 0x7;
    // misc
    private static String statusText;
    /**
     * Image drawn at the top right above the separator, or -1 for none; changeMenu resets it, so
     * setMenuCaptionImage must be called again after each menu change. While set it pushes
     * separator and items down by its height plus 4.
     */
    private static int menuCaptionImage;
    private static int menuCaptionOffset;
    /**
     * Horizontal scroller state, row 0 for the menu title and row 1 for the selected item: [0]
     * active flag, [1] offset in fixed point, [2] upper and [3] lower bound, [4] start delay in
     * frames, [5] direction +1 or -1.
     */
    private static final int[][] scrInfo = new int[2][6];
    /**
     * Option values indexed by the OPTION_ constants; loadRMS fills it from store 0 and
     * saveOptions writes it back.
     */
    protected static int[] options;
    /**
     * While set, onDraw shows only the loading screen and onInput returns right after touch
     * handling; startLoading sets it and the two stop methods clear it.
     */
    private static volatile boolean showLoading;
    private static int loadingFrame;
    private static boolean titleMusicStarted = false;
    private static Sound sound;
    private static int currentTranslationString;
    /**
     * Total step count set by onLoadingStart, used as the divisor for the progress bar fill.
     */
    private static int progressBarMax = 72;
    private static int progressCurrent;
    private static int crossHairTargetX;
    private static int crossHairTargetY;
    private static boolean crossHairVisible;
    /**
     * Number of filled hotspot slots; onDraw zeroes it on touch devices before each frame, so only
     * hotspots of the most recent frame can be picked.
     */
    private static int numHotspotsActive;
    // room for 64 hotspots of 5 ints each
    private static int[] hotspots = new int[64 * 5];
    private static boolean menuRefreshScheduled;
    /**
     * Area drawMenu clips to on its next pass; empty means the whole screen. scheduleMenuRefresh()
     * without arguments empties it, so a pending full refresh absorbs later partial requests.
     */
    private static final int[] dirtyRect = new int[4];
    /**
     * Input ticks left before music may resume after an interrupt; -1 when no resume is pending.
     */
    private static int sResumeMusicAfterInterruptDelay = -1;
    private static int sOldItemBottom = 0;
    /**
     * Set at the end of init and checked by touch handling before swipe layout work; isInitialized
     * instead tests the startup step.
     */
    private static boolean sInitialized = false;
    // custom menu drawing
    public static int sCurrentDrawnItem = -1;
    /**
     * In/out pair for game.getCustomMenuItemPosition: drawMenuItem writes the planned x and y and
     * reads them back when the game returns true.
     */
    private static final int[] sCustomItemPositionArray = new int[2];
    // offset applied to the menu caption by the next changeMenu;
    // once changeMenu is called this value is reset to 0.
    private static int sNextCaptionOffset = 0;
    /* touchscreen handling */
    // soft key hotspot
    private static final int TOUCHSCREEN_INTERNAL_EVENT_SOFTKEY = 0x01000000;
    // menu item
    private static final int TOUCHSCREEN_INTERNAL_EVENT_MENU_ITEM = 0x02000000;
    // virtual key
    private static final int TOUCHSCREEN_INTERNAL_EVENT_VKEY = 0x04000000;
    // hotspot that activates hs callback
    private static final int TOUCHSCREEN_INTERNAL_EVENT_CLICK = 0x08000000;
    // hotspot that performs a menu action
    private static final int TOUCHSCREEN_INTERNAL_EVENT_MENU_ACTION = 0x10000000;
    // hotspot that selects a menu item
    private static final int TOUCHSCREEN_INTERNAL_EVENT_MENU_HOTSPOT = 0x20000000;
    // current event being processed
    private static int mCurrentTouchScreenEvent = -1;
    // for misc purposes: contains internal touchscreen event hotspot id
    private static int mInternalTouchSelection = -1;
    // swipe detection
    private static int sSwipeStartY = -1;
    /**
     * Pointer y at the previous drag event; the difference to the new y becomes sSwipeSpeedY,
     * positive when the finger moves up.
     */
    private static int sSwipeLastY = -1;
    /**
     * Scroll speed in pixels per call, cut to 95 percent by each handleMenuSwipe call with integer
     * division: 10 becomes 9, 8, 7 and so on down to 1 and then 0.
     */
    private static int sSwipeSpeedY = 0;
    /**
     * Set once a drag counts as a swipe and cleared on release; while set, handleMenuSwipe keeps
     * running even at zero speed.
     */
    private static boolean sSwiping = false;
    // touchscreen click detection data
    private static int sClickStartFrame = -1;
    // show small up/down arrows on menus or not
    private static boolean sShowUpDownArrows = true;

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private Menu() {
    }

    /**
     * Creates the game before starting the canvas thread, so game is set for any code that thread
     * runs.
     */
    public static void start() {
        game = new Game();
        Thread thread = new Thread(new GCanvas());
        thread.start();
    }

    /**
     * Acts only while the canvas loop runs. The stores are flushed, behind a loading message, only
     * once startup has reached step 7; clearing isRunning comes after the flush.
     */
    public static void stop() {
        if (GCanvas.isRunning) {
            stopMusic();
            if (splashMode >= 7) {
                startLoading(79);
                flushRMS();
            }
            GCanvas.isRunning = false;
        }
    }

    private static void flushRMS() {
        // flush rms to store
        RM.flushRMS();
    }

    /**
     * Hotspots are rebuilt on every frame, so the count is cleared before any drawing registers
     * new ones. The loading screen replaces everything else; otherwise mode picks the painter, and
     * the game's demo hook runs after each non-loading frame.
     */
    protected static final void onDraw(Graphics g) {
        if (GCanvas.isTouchscreenEnabled()) {
            numHotspotsActive = 0;
        }
        if (showLoading) {
            drawLoading(g);
            return;
        }
        switch (mode) {
            case MODE_SPLASH:
                drawSplash(g);
                break;
            case MODE_MENU:
                drawMenu(g, currentMenu);
                break;
            case MODE_GAME:
                game.onDraw(g);
                break;
        }
        Game.instance.demoHandleDemoMode(g);
    }

    /**
     * Runs as many startup steps per call as it can: the checks come in the order 0, 1, 3, 4, 2,
     * 5, so step 1 moves to 2 and stops at the loading check, while steps 3 to 5 can finish in one
     * tick and go straight on to the splash timer. Step 2 ends only when onLoadingDone advances
     * it.
     */
    private static final void handleSplash() {
        if (splashMode == 0) {
            currentSplash = -1;
            advanceSplashMode();
        }
        if (splashMode == 1) {
            // load rms here; we need the language id to start translations
            loadRMS();
            // now we can start translations
            advanceSplashMode();
        }
        if (splashMode == 3) {
            GCanvas.initResources();
            init();
            advanceSplashMode();
        }

        // Without a forced locale startup waits in menu 28; choosing a language runs
        // MENU_CHANGE_LANGUAGE, which advances to step 5 and switches back to splash mode.
        if (splashMode == 4) {
            // skip language menu if language forced
            if (Handson.getForcedLocale() == null) {
                changeMenu(28, false);
                return;
            } else {
                advanceSplashMode();
            }
        }
        if (splashMode == 2) {
            // Loading starts only while getNumResources reports zero, so further ticks at this
            // step do not start it again.
            if (RM.getNumResources() == 0) {
                RM.load();
            }
            return;
        }
        if (splashMode == 5) {
            game.init();
            initSound();
            advanceSplashMode();
        }

        // now start normal loading sequence
        if (splashMode < 7) {
            updateSplashSequence();
            return;
        }

        // Step 7 follows the last splash; opening menu 0 also leaves splash mode, so this is not
        // repeated while the menu is shown.
        if (splashMode == 7) {
            changeMenu(0, false);
        }
    }

    /**
     * Requests a full menu repaint: an empty dirty rectangle tells drawMenu not to clip.
     */
    public static final void scheduleMenuRefresh() {
        menuRefreshScheduled = true;
        RM.setRectEmpty(dirtyRect);
    }

    /**
     * Requests a partial repaint. A pending partial rectangle grows to cover the new area; a
     * pending full repaint (empty rectangle) is left alone because it already covers everything;
     * with nothing pending, the rectangle becomes the request.
     */
    private static void scheduleMenuRefresh(int x, int y, int w, int h) {
        if (menuRefreshScheduled && !RM.isRectEmpty(dirtyRect)) {
            RM.expandRect(dirtyRect, x, y, w, h);
            return;
        }
        if (!menuRefreshScheduled) {
            RM.setRect(dirtyRect, x, y, w, h);
            menuRefreshScheduled = true;
        }
    }

    /**
     * Keys are reset on every step so a press made during one startup stage does not act on the
     * next one.
     */
    private static final void advanceSplashMode() {
        GCanvas.resetKeys();
        splashMode++;
    }

    /**
     * Per-tick input dispatch. Touch events are consumed even during loading so the pointer queue
     * keeps up. Then each handler that reports handled input (soft keys, Handson actions) ends the
     * tick, game input runs only while no delayed menu is pending, and menu navigation runs last,
     * only in menu mode and only when game.peekInput() returns false.
     */
    protected static final void onInput() {
        if (GCanvas.isTouchscreenEnabled()) {
            handleTouchScreenInput();
        }
        if (showLoading) {
            return;
        }

        resumeMusicAfterInterrupt();

        if (mode == MODE_SPLASH) {
            handleSplash();
            return;
        }


        if (sound != null) {
            sound.tick();
        }

        if (processSoftKeys()) {
            return;
        }

        if (Handson.menuProcessActions()) {
            return;
        }

        if (mode == MODE_GAME) {
            if (delayedMenuCountDown < 0) {
                game.onInput();
            }
        }

        // The count passes zero once and then keeps falling, so the delayed menu opens a single
        // time; any negative value means nothing is pending.
        if (--delayedMenuCountDown == 0) {
            changeMenu(delayedMenu, false);
        }

        int menuType;
        if (mode == MODE_MENU) {
            if (!game.peekInput()) {
                menuType = getMenuType(currentMenu);
                // Type 3 screens ignore up, down and fire here.
                if (menuType != 3) {
                    if (GCanvas.consumeUP()) {
                        // A step of -1 or +1 tells setSelection which way to skip disabled rows;
                        // on text screens setSelection turns the step into a page.
                        setSelection(currentMenu, selectedItem - 1, -1, false);
                    }
                    if (GCanvas.consumeDOWN()) {
                        setSelection(currentMenu, selectedItem + 1, 1, false);
                    }
                    // Fire selects the highlighted item only when a soft button id other than 3 is
                    // present: the left one is checked first and the right one is used when the
                    // left is missing or is 3.
                    if (GCanvas.consumeFIRE()) {
                        // get fire; determine lsk/rsk by soft button
                        int i = GCanvas.getLSK();
                        if (i < 0 || i == 3) {
                            i = GCanvas.getRSK();
                        }
                        if (i >= 0 && i != 3) {
                            menuItemSelected();
                        }
                    }

                    // process layout specific left/right or fire
                    if (game.isCycleMenu()) {
                        // Cycle menus swallow left and right here so the checks below do not see
                        // them; at most one of the two is consumed per tick.
                        if (!GCanvas.consumeLEFT()) {
                            GCanvas.consumeRIGHT();
                        }
                    }

                    // hardcoded menus
                    if (currentMenu == 14) { // translations
                        // Left and right step the shown string backwards or forwards, wrapping at
                        // both ends.
                        if (GCanvas.consumeLEFT()) {
                            performMenuAction(MENU_ACTION_TRANSLATIONS_STEP, -1);
                        }
                        if (GCanvas.consumeRIGHT()) {
                            performMenuAction(MENU_ACTION_TRANSLATIONS_STEP, 1);
                        }
                    }
                    // Menus 18 and 15 turn left and right into actions 27 and 28, which fall
                    // through to game.performMenuAction with parameter -1.
                    if (currentMenu == 18 || currentMenu == 15) {
                        if (GCanvas.consumeLEFT()) {
                            performMenuAction(27, -1);
                        }
                        if (GCanvas.consumeRIGHT()) {
                            performMenuAction(28, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * A splash is skippable only while one is running and column 2 of its row in resource table 20
     * is 1.
     */
    private static final boolean splashSkippable() {
        if (currentSplash >= 0) {
            if (RM.getValue(20, currentSplash, 2) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key 1040 is consumed only when skipping is allowed; touch release in splash mode simulates
     * the same virtual key.
     */
    private static final boolean skipSplash() {
        if (splashSkippable()) {
            return GCanvas.consumeKey(1040);
        } else {
            return false;
        }
    }

    /**
     * Starts the timer, releases the previous row's image and preloads this row's image, then
     * requests a redraw so the new splash appears at once.
     */
    private static final void startSplash(int index) {
        splashStartTime = GCanvas.getUptimeMillis();
        splashMaxTime = RM.getValue(20, index, 3);
        currentSplash = index;
        int i = getSplashID(currentSplash - 1);
        if (i >= 0) {
            RM.forget(i);
        }
        i = getSplashID(currentSplash);
        if (i >= 0) {
            RM.preload(i);
        }
        GCanvas.redraw();
    }

    /**
     * The timer check also stores elapsed time in currentSplashTime, which drawSplash hands to the
     * final splash painter; a skip finishes without updating it. For a 3000 ms splash started at
     * uptime 10000, ticks up to 13000 return early and the first later tick finishes it.
     */
    private static final void updateSplashSequence() {
        if (skipSplash()) {
        } else if ((currentSplashTime = (int) (GCanvas.getUptimeMillis() -
                splashStartTime)) <= splashMaxTime) {
            return;
        }
        splashFinished();
    }

    /**
     * Moves on to the next splash row. Reaching row 4 opens menu 10 instead and leaves
     * currentSplash at 4, so the next call (from actions 23 or 24) continues with row 5; row 3
     * also opens menu 26 when Handson.mrcUse() is true but still starts splash 3. Passing row 5
     * ends the sequence: startup moves to step 7 and currentSplash returns to -1.
     */
    public static void splashFinished() {

        int i;

        if (currentSplash >= 0) {

            i = getSplashID(currentSplash);
            if (i >= 0) {
                RM.forget(i);
            }
            currentSplash++;

            // straight to the menu
            if (currentSplash == 4) {
                changeMenu(10, false);
                return;
            }

            //check mrc
            if (Handson.mrcUse()) {
                if (currentSplash == 3) {
                    changeMenu(26, false);
                }
            }

            // end splash sequence
            if (currentSplash == 6) {
                advanceSplashMode(); // signalize end
                currentSplash = -1;
            } else {

                // start next
                startSplash(currentSplash);
            }
        }
    }

    /**
     * With initialSet, locale becomes -1 (unset), sound off, both volumes 50 and vibration on;
     * without it those values survive and only entries from OPTION_KEYVALUES up are cleared, which
     * is how the reset action keeps sound and language. The array is created on first use.
     */
    private static final void setInitialOptions(boolean initialSet) {
        if (options == null) {
            options = new int[NUM_LOCAL_OPTIONS];
        }

        if (initialSet) {
            options[OPTION_LOCALE] = -1;
        }

        if (initialSet) {
            options[OPTION_SOUNDONOFF] = 0;
            options[OPTION_MUSICVOLUME] = 50;
            options[OPTION_FXVOLUME] = 50;
            options[OPTION_VIBRA] = 1;
        }

        for (int i = OPTION_KEYVALUES; i < NUM_LOCAL_OPTIONS; i++) {
            options[i] = 0;
        }
    }

    public static final int getOption(int index) {
        return options[index];
    }

    // load rms to cache
    private static final void loadRMS() {
        // Store indices 0, 1 and 2 are named from midletInfo[0] as set by loadJadParams, with the
        // suffixes _opt, _his and _sav.
        String[] storenames = new String[3];
        storenames[0] = midletInfo[0] + "_opt";
        storenames[1] = midletInfo[0] + "_his";
        storenames[2] = midletInfo[0] + "_sav";
        RM.initRMS(storenames);
        options = RM.getRMSInts(0);
        // A missing array, a read error or a length other than NUM_LOCAL_OPTIONS falls back to
        // defaults; on a length mismatch the old store is deleted and marked dirty so the next
        // flush writes the fresh array.
        if (options == null || RM.getRMSError() == 1) {
            setInitialOptions(true);
        } else {
            if (options.length != NUM_LOCAL_OPTIONS) {
                RM.deleteRecordStore(0);
                options = null;
                setInitialOptions(true);
                RM.setStoreDirty(0);
            }
        }

        int i = options[OPTION_LOCALE];

        // A forced locale wins over the stored one, and its index is written back into the options
        // so later saves keep it.
        if (Handson.getForcedLocale() != null) {
            RM.setLocale(Handson.getForcedLocale());
            options[OPTION_LOCALE] = RM.languageIndex;
            return;
        }

        // fix locale; use 0 if not set yet or reserved index
        if (i == 5 || i == -1) {
            i = 0;
        }

        RM.setLocale(i);
    }

    /**
     * The paused flag turns repeated requests into no-ops until changeMode enters the game and
     * clears it. In game mode the pause menu opens; splash mode and type 4 menus stop here, and
     * for other menus userPause does nothing because it acts only in game mode.
     */
    protected static final void doPause() {
        GCanvas.resetKeys();
        if (!paused) {
            paused = true;
            if (mode != MODE_SPLASH) {
                if (mode == MODE_GAME) {
                    userPause();
                } else {
                    if (getMenuType(currentMenu) == 4) {
                        return;
                    }
                    userPause();
                }
            }
        }
    }

    /**
     * A menu waiting on delayedMenuCountDown takes priority over menu 1 and opens now; setting the
     * count to -1 stops onInput from opening it a second time.
     */
    private static void userPause() {
        if (mode == MODE_GAME) {
            int menu;
            if (delayedMenuCountDown > 0) {
                delayedMenuCountDown = -1;
                menu = delayedMenu;
            } else {
                menu = 1;
            }
            changeMenu(menu, false);
        }
    }

    /**
     * Counts down once per input tick after resumeFromInterrupt. At exactly zero, music restarts
     * only if sound is on, the mode is menu or splash and the game agrees; the count then drops to
     * -1, which ends the checks. With a delay of 20 this happens on the 21st tick.
     */
    private static final void resumeMusicAfterInterrupt() {
        if (GCanvas.isRunning && sResumeMusicAfterInterruptDelay >= 0) {
            if (sResumeMusicAfterInterruptDelay == 0 &&
                    options != null && getOption(OPTION_SOUNDONOFF) == 1 &&
                    ((getMode() == MODE_MENU) || (getMode() == MODE_SPLASH)) &&
                    game.resumeMusicAfterInterrupt()) {
                playMusic(true);
            }
            sResumeMusicAfterInterruptDelay--;
        }
    }

    /**
     * Schedules a full repaint and arms the music resume countdown.
     */
    public static final void resumeFromInterrupt() {
        scheduleMenuRefresh();
        sResumeMusicAfterInterruptDelay = 20;
    }

    /**
     * Byte 2 of the menu definition: 2 shows wrapped text lines, 1 and 4 hide disabled items, 2, 3
     * and 5 never wrap, 3 ignores up, down and fire, and 4 is not paused by doPause.
     */
    private static int getMenuType(int menu) {
        return menus[menu][SCR_TYPE];
    }

    /**
     * The caption id sits in bytes 0 and 1 of the menu definition, high byte first.
     */
    private static int getMenuCaption(int menu) {
        return RM.getShortFromBytes(menus[menu], MIF_TEXT);
    }

    /**
     * With no highlight (selectedItem -1, as after a swipe) this acts as BACK. Text screens use
     * item 0's action whatever line is highlighted, since their lines are display copies; nothing
     * happens when every item is disabled.
     */
    private static final void menuItemSelected() {
        if (selectedItem >= 0) {
            int menu = currentMenu;
            if (countEnabledItems(menu) > 0) {
                int index = getMenuType(currentMenu) == 2 ? 0 : selectedItem;
                byte[] mi = menuItems[menu][index];
                performMenuAction(mi[MIF_ACTION] & 0xff, mi[MIF_PARAM] & 0xff);
            }
        } else {
            performMenuAction(MENU_ACTION_BACK);
        }
    }

    /**
     * Only OPTION_SOUNDONOFF is flipped; other indices just reapply volume and feedback. Feedback
     * is the confirmation effect when the current menu was opened from menu 1, otherwise the title
     * music restarts, at zero volume if sound is now off. refreshMenu then rebuilds the menu so
     * the texts set in prepareMenuChange are regenerated.
     */
    private static final void toggleSound(int index) {
        if (index == OPTION_SOUNDONOFF) {
            options[index] = options[index] == 0 ? 1 : 0;
        }

        updateVolume();
        if (menuCaller[currentMenu] == 1) {
            playSound(game.getSoundConfirmation());
        } else {
            playMusic(true);
        }
        refreshMenu();

    }

    /**
     * Fills variable text slot 2 with string 51 when sound is off and string 50 when it is on;
     * setBooleanOptionText does the same for any option.
     */
    private static final void prepareVolumeText() {
        RM.prepareVarText(2, RM.t(options[OPTION_SOUNDONOFF] == 0 ? 51 : 50));
    }

    /**
     * Passes 255, the largest value an item parameter byte yields after masking.
     */
    public static final void performMenuAction(int action) {
        performMenuAction(action, 255);
    }

    /**
     * Central dispatcher reached from item selection, soft keys and touch hotspots. Several cases
     * end by calling BACK, so menuCaller must be valid for the current menu.
     */
    public static final void performMenuAction(int action, int param) {
        switch (action) {
            case MENU_ACTION_NONE:
                break;
            case MENU_ACTION_SELECTION:
                menuItemSelected();
                break;
            case MENU_ACTION_EXIT:
                performMenuAction(MENU_ACTION_BACK);
                break;
            case MENU_ACTION_BACK:
                // Caller values -2 and -3 are not menus: -2 resumes the game and -3 returns to the
                // splash sequence; any other value is the menu to reopen, with no new caller
                // recorded.
                if (menuCaller[currentMenu] == -2) {
                    performMenuAction(MENU_LOAD_GAME);
                } else if (menuCaller[currentMenu] == -3) {
                    changeMode(MODE_SPLASH, -1);
                } else {
                    changeMenu(menuCaller[currentMenu], false);
                }
                break;
            case MENU_LOAD_GAME:
                changeMode(MODE_GAME, -1);
                break;
            case MENU_ACTION_PAUSE:
                userPause();
                break;
            // Only this variant records the current menu as the target's caller and remembers its
            // row; the soft variants open the target without touching the return path.
            case MENU_CHANGE_MENU:
                changeMenu(param, true);
                break;
            case MENU_CHANGE_MENU_SOFT:
                changeMenu(param, false);
                break;
            case MENU_CHANGE_MENU_2:
                changeMenu(param, false);
                break;

            // Soft buttons are cleared before the game is set up, so no menu soft key shows during
            // the switch.
            case MENU_NEWGAME:
                GCanvas.setSoftButton(-1, -1);
                game.initGame(true);
                changeMode(MODE_GAME, -1);
                break;
            case MENU_CONTINUE:
                game.restart(true);
                changeMode(MODE_GAME, -1);
                break;

            case MENU_CONTINUE_SPEEDGAME:
                // Reopens menu 0 through MENU_CHANGE_MENU_2.
                performMenuAction(MENU_CHANGE_MENU_2, 0);
                break;

            case MENU_EXIT:
                stop();
                break;
            // Shows a loading message while every record store is deleted, keeps sound and locale
            // through setInitialOptions(false), lets the game reset, then rebuilds the screen and
            // returns to the caller menu.
            case MENU_ACTION_RESETPRESETS_NOTIFICATION:
                startLoading(80);
                RM.deleteAllRecordStores();
                setInitialOptions(false);
                game.onGameReset();
                stopLoadingRefresh();
                performMenuAction(MENU_ACTION_BACK);
                break;
            case MENU_ACTION_SOUND:
                toggleSound(param);
                break;
            case MENU_ACTION_TOGGLE_VIBRA:
                toggleVibra();
                saveOptions();
                break;
            case MENU_ACTION_TOGGLE: {
                // Flips any option between 0 and 1; any nonzero value becomes 0. Nothing is saved
                // here; prepareMenuChange saves options when menu 2 is left back to its caller.
                options[param] = options[param] == 0 ? 1 : 0;
                refreshMenu();
                break;
            }
            case MENU_ACTION_TRANSLATION_VIEWER:
                openDebugMenu(14);
                break;
            // Steps through the string table by param, wrapping at both ends and skipping null or
            // blank strings, then shows the chosen string through string slot 98 and updates the
            // counter text.
            case MENU_ACTION_TRANSLATIONS_STEP:
                do {
                    currentTranslationString += param;
                    if (currentTranslationString < 0) {
                        currentTranslationString = RM.getNumStrings() - 1;
                    }
                    if (currentTranslationString >= RM.getNumStrings()) {
                        currentTranslationString = 0;
                    }

                    if ((RM.getRawString(currentTranslationString) != null) &&
                            (RM.getRawString(currentTranslationString).trim().length() > 0)) {
                        break;
                    }

                } while (true);

                RM.setString(98, RM.getRawString(currentTranslationString));
                updateTranslationStringCounter();
                refreshMenu();
                break;

            // startLoading runs after loadLocale, so its status text is looked up with the new
            // locale loaded. Before startup reaches step 7 the language menu came from step 4, so
            // this advances to step 5 and returns to splash mode instead of going back.
            case MENU_CHANGE_LANGUAGE:
                // load new localized strings
                RM.loadLocale(param);
                startLoading(78);
                options[OPTION_LOCALE] = RM.languageIndex;
                saveOptions();
                onLanguageChanged();
                stopLoadingRefresh();
                if (splashMode >= 7) {
                    performMenuAction(MENU_ACTION_BACK);
                    break;
                }
                // continue cycle
                advanceSplashMode();
                changeMode(MODE_SPLASH, -1);
                break;

            case MENU_MORE_GAMES:
                shellOut(Handson.moreGamesGetUrl());
                break;

            // Sound on: the option is set, splashFinished moves past the row that opened menu 10,
            // splash mode resumes and options are saved before music starts.
            case MENU_SOUND_ON_CONFIRM:
                options[OPTION_SOUNDONOFF] = 1;
                splashFinished();
                changeMode(MODE_SPLASH, -1);
                saveOptions();
                playMusic(true);
                break;
            case MENU_SOUND_OFF_CONFIRM:
                options[OPTION_SOUNDONOFF] = 0;
                splashFinished();
                changeMode(MODE_SPLASH, -1);
                saveOptions();
                break;

            default:
                game.performMenuAction(action, param);
                break;
        }
    }

    /**
     * Adapts the menu to where it is opened from: the right soft key gets id 6 in game mode and 3
     * otherwise, and a last item with caption 27 is rewired to resume the game or go back. Opening
     * with setReturn records the current menu as its caller.
     */
    private static final void openDebugMenu(int menuIndex) {
        menus[menuIndex][SCR_RSK] = (byte) (mode == MODE_GAME ? 6 : 3);
        int lastItem = getMenuItemCount(menuIndex) - 1;
        int mi_caption = getMenuItemCaption(menuIndex, lastItem);
        if (mi_caption == 27) {
            menuItems[menuIndex][lastItem][MIF_ACTION] = (byte) (mode == MODE_GAME ? MENU_LOAD_GAME : MENU_ACTION_BACK);
        }

        changeMenu(menuIndex, true);
    }

    private static void shellOut(String url) {
        doShellOut(url);
    }

    /**
     * Music is stopped and given 500 ms before the platform request, after which the application
     * stops; an exception from the request skips stop() and is ignored.
     */
    private static void doShellOut(String url) {
        try {
            stopMusic();
            try {
                Thread.sleep(500);
            } catch (Exception e2) {
            }
            MIDP20Proxy.platformRequest(Tinlet.instance, url);
            stop();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the current menu through changeMenu so conditions, texts and widths are recomputed,
     * then puts the highlight back. Types 2 and 5 restore the old row unconditionally; other types
     * only when that row still exists and is available, otherwise changeMenu's choice stands.
     */
    public static final void refreshMenu() {
        if (mode == MODE_MENU) {
            // keep highlight position, except for instant action menus
            int previousSelection = selectedItem;
            changeMenu(currentMenu, false);
            // restore position if possible
            boolean compatible = true;
            if ((getMenuType(currentMenu) != 2) && (getMenuType(currentMenu) != 5)) {
                compatible = previousSelection >= 0 && previousSelection < menuItems[currentMenu].length
                        && menuItems[currentMenu][previousSelection][MIF_AVAILABLE] != 0;
            }
            if (compatible) {
                setSelection(currentMenu, previousSelection, 0, false);
            }
        }
    }

    /**
     * Calls GCanvas.vibrate(550) after the flip and rebuilds the menu so the on/off text follows;
     * MENU_ACTION_TOGGLE_VIBRA then saves options.
     */
    private static final void toggleVibra() {
        options[OPTION_VIBRA] = options[OPTION_VIBRA] == 0 ? 1 : 0;
        GCanvas.vibrate(550);
        refreshMenu();
    }

    /**
     * Column 0 of a splash row is its image resource id; negative rows give -1 so callers skip
     * forget and preload, as for the row before splash 0.
     */
    public static final int getSplashID(int splash) {
        if (splash >= 0) {
            return RM.getValue(20, splash, 0);
        }
        return -1;
    }

    /**
     * Rows whose column 4 is 1 are drawn by the game, and only for row 5; other rows draw their
     * image. A skippable splash then shows the skip message, otherwise the loading bar is drawn
     * from startup step 2 on.
     */
    private static final void drawSplash(Graphics g) {
        if (currentSplash >= 0) {
            int m = RM.getValue(20, currentSplash, 4);
            if (m == 1) {
                if (currentSplash == 5) {
                    game.drawFinalSplash(g, currentSplashTime);
                }
            } else {
                drawSplashImage(g, currentSplash);
            }
        }

        // loading bar
        boolean skip = splashSkippable();
        if (splashMode >= 2 && !skip) {
            drawLoadingBar(g);

        } else if (skip) { // notify that they can skip the splash
            drawSkipSplashMessage(g);
        }
        currentSplashFrame++;
    }

    /**
     * Clears to the row's background color (column 1) and centers the image when it is shorter
     * than the screen, else top-aligns it. Until the image is loaded, a dark fill and the row's
     * text from column 5 are drawn instead, the text only when font 0 is defined.
     */
    public static void drawSplashImage(Graphics g, int splash) {
        boolean centered = false;
        int i = getSplashID(splash);
        if (RM.isLoaded(i)) {
            int c = RM.getValue(20, splash, 1);
            g.setColor(c);
            g.fillRect(0, 0, GCanvas.width, GCanvas.height);

            if (RM.getHeight(i) < GCanvas.height) {
                centered = true;
            }

            if (centered) {
                GCanvas.drawImage(g, i, GCanvas.width >> 1, GCanvas.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                GCanvas.drawImage(g, i, GCanvas.width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            g.setColor(0xFF001500);
            g.fillRect(0, 0, GCanvas.width, GCanvas.height);
            if (splash >= 0) {
                i = RM.getValue(20, splash, 5);
                if (i >= 0) {
                    if (GCanvas.getFontDef(0) >= 0) {
                        GCanvas.drawString(g, 0,
                                RM.t(i), GCanvas.getWidth() >> 1, GCanvas.getHeight() >> 1,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }
    }

    public static int getCurrentSplashScreen() {
        return currentSplash;
    }

    /**
     * Sizes are fractions of the screen in 1/1024 units, rounded down to even and at least 1 pixel
     * high. On 240x320: width 900*240>>10 = 210, x 14, y 312, height 1; at step 36 of 72 the fill
     * is ((210<<10)/72)*36>>10 = 104 pixels. Nothing is drawn once the last resource is loading or
     * while the fill is zero.
     */
    private static void drawLoadingBar(Graphics g) {
        if ((RM.getCurrentLoading() < RM.getNumResources() - 1)) {

            int width = 900 * GCanvas.width >> 10;
            int height = 0 * GCanvas.height >> 10;
            int x = 62 * GCanvas.width >> 10;
            int y = 1000 * GCanvas.height >> 10;
            int barwidth = 900 * GCanvas.width >> 10;
            int barheight = 1 * GCanvas.height >> 10;
            width = (width & 0x1) != 0 ? width - 1 : width;
            height = (height & 0x1) != 0 ? height - 1 : height;
            barwidth = (barwidth & 0x1) != 0 ? barwidth - 1 : barwidth;
            barheight = (barheight & 0x1) != 0 ? barheight - 1 : barheight;

            barheight = barheight < 1 ? 1 : barheight;
            height = height < 1 ? 1 : height;

            int barx = x + ((width - barwidth) >> 1);
            int bary = y + ((height - barheight) >> 1);

            int progress = ((barwidth << 10) / progressBarMax) * progressCurrent >> 10;
            if (progress > 0) {
                g.setColor(0xFF114B23);
                g.fillRect(x, y, width, height);
                g.setColor(0xFF00AF3F);
                g.fillRect(barx, bary, progress, barheight);
            }
        }
    }

    /**
     * Places the skip text in font 7, centered, 5 pixels above the bottom edge.
     */
    private static void drawSkipSplashMessage(Graphics g) {
        int y = GCanvas.getHeight() - GCanvas.getFontHeight(7) - 5;
        int x = GCanvas.getWidth() >> 1;
        drawSplashMessage(g, RM.t(91), x, y, Graphics.HCENTER | Graphics.TOP);

    }

    private static void drawSplashMessage(Graphics g, String msg, int x, int y, int anchor) {
        GCanvas.drawString(g, 7, msg, x, y, anchor);
    }

    /**
     * Restores MENU_ITEM_BOTTOM to the value setupLayout saved.
     */
    public static final void resetItemBottom() {
        MENU_ITEM_BOTTOM = sOldItemBottom;
    }

    /**
     * The game can give a per-menu bottom; -1 means the layout default.
     */
    private static int getItemBottom() {
        int dy = game.menuGetCustomItemBottom(currentMenu);
        return dy != -1 ? dy : MENU_ITEM_BOTTOM;
    }

    /**
     * Derives the vertical layout from font and sprite sizes: the separator sits below a 3 pixel
     * margin, the title line and 3 more pixels; items end one separator height above the text
     * bottom, which is the soft key area top or 3 pixels above image 7, whichever is higher. Runs
     * from init and screenSizeChanged.
     */
    private static void setupLayout() {

        MENU_SEPERATOR_HEIGHT = 3 + GCanvas.getSpriteHeight(SEPERATOR_SPRITE);
        MENU_SEPERATOR_TOP = 3 + GCanvas.getFontHeight(2) + 3 +
                Math.abs(SEPERATOR_DY);
        MENU_SCROLLTEXT_BOTTOM = GCanvas.getSoftKeyAreaTop();

        MENU_SCROLLTEXT_BOTTOM = Math.min(MENU_SCROLLTEXT_BOTTOM, GCanvas.height - RM.getHeight(7) - 2 - 1);

        MENU_SCROLLTEXT_TOP = MENU_SCROLLTEXT_BOTTOM;
        MENU_ITEM_BOTTOM = MENU_SCROLLTEXT_TOP - MENU_SEPERATOR_HEIGHT;

        sOldItemBottom = MENU_ITEM_BOTTOM;
        MENU_TEXT_WIDTH = GCanvas.width - 8;


    }

    /**
     * The game can override spacing per menu and font; otherwise the font height is used. Menu -1
     * means the current menu.
     */
    private static int getTextSpacingByType(int s_id, int type, int menu) {
        menu = (menu == -1) ? currentMenu : menu;
        int dy = game.menuGetTextSpacingForMenu(menu, s_id);
        if (dy != -1) {
            return dy;
        }
        int h = GCanvas.getFontHeight(s_id);
        if (GCanvas.isSpacingNeeded(s_id)) {
            return h;
        }
        return h;
    }

    /**
     * Recomputes the layout for the new size and, in menu mode, rebuilds the current menu so
     * positions and fitted strings match.
     */
    public static final void screenSizeChanged() {
        setupLayout();
        if (mode == MODE_MENU) {
            refreshMenu();
        }
    }

    /**
     * menus must be loaded, since the caller and selection arrays get one slot per menu; menu 0's
     * BACK target is set to 9, and item widths are kept for up to 40 rows.
     */
    private static void init() {

        setupLayout();


        menuCaller = new byte[menus.length];
        setMenuCaller(0, 9);
        menuSelection = new byte[menus.length];
        menuItemWidths = new int[40];
        onLanguageChanged();
        sInitialized = true;
    }

    private static boolean initialized() {
        return sInitialized;
    }

    /**
     * True once startup is past step 5 (game and sound initialized), later than init; drawing code
     * checks it before calling game hooks.
     */
    public static final boolean isInitialized() {
        return splashMode > 5;
    }

    /**
     * Refreshes language-dependent variable texts: slot 0 gets midlet name and version, slot 3
     * string 90, then the game updates its own.
     */
    private static final void onLanguageChanged() {
        RM.prepareVarText(0, midletInfo);
        RM.prepareVarText(3, RM.t(90));
        game.onLanguageChanged();
    }

    /**
     * Appends an item at the end; it counts as available until the next condition evaluation.
     */
    public static final void addMenuItem(int id, int caption, int action,
            int param, int condition) {
        addMenuItem(id, getMenuItemCount(id), caption, action, param, condition);
    }

    /**
     * Copies into an array one longer, shifting items at or after index up by one. For 3 items and
     * index 1, old 0 stays at 0, old 1 and 2 move to 2 and 3, and slot 1 receives the new item.
     */
    private static void addMenuItem(int id, int index, int caption, int action,
            int param, int condition) {
        byte[][] tmp = menuItems[id];
        int l = tmp.length;
        byte[][] mitems = new byte[l + 1][MI_DATA];
        for (int i = 0; i < l; i++) {
            System.arraycopy(tmp[i], 0, mitems[i < index ? i : i + 1], 0, MI_DATA);
        }
        byte[] mi = mitems[index];
        mi[MIF_ACTION] = (byte) action;
        mi[MIF_PARAM] = (byte) param;
        mi[MIF_CONDITION] = (byte) condition;
        mi[MIF_AVAILABLE] = 1;
        setMenuItemCaption(mi, caption);
        menuItems[id] = mitems;
    }

    /**
     * Overwrites an item in place, marking it available; action and param are truncated to a byte.
     */
    public static final void replaceMenuItem(int id, int index, int caption, int action,
            int param, int condition) {
        menuItems[id][index][MIF_ACTION] = (byte) action;
        menuItems[id][index][MIF_PARAM] = (byte) param;
        menuItems[id][index][MIF_CONDITION] = (byte) condition;
        menuItems[id][index][MIF_AVAILABLE] = 1;
        setMenuItemCaption(menuItems[id][index], caption);
    }

    /**
     * Returns the first row whose caption id matches, or -1.
     */
    public static final int findMenuItem(int menu, int caption) {
        int found = -1;
        int c = getMenuItemCount(menu);
        for (int i = 0; i < c; i++) {
            if (getMenuItemCaption(menu, i) == caption) {
                found = i;
                break;
            }
        }
        return found;
    }

    private static final void initSound() {
        if (sound == null) {
            sound = new Sound();
        }
    }

    /**
     * Music (sound 25) goes through the three-argument playSound, so the on/off check is bypassed;
     * updateVolume there sets both volumes to zero when sound is off.
     */
    private static void playMusic(boolean force) {
        playSound(25, true, force);
        titleMusicStarted = true;
    }

    /**
     * Effects are skipped entirely while sound is off.
     */
    public static final void playSound(int index) {
        if (getOption(OPTION_SOUNDONOFF) == 0)
        {
            return;
        }
        playSound(index, false, false);
    }

    /**
     * Volume is reapplied before every play so option changes take effect without extra calls;
     * negative indices are ignored.
     */
    private static final void playSound(int index, boolean music, boolean force) {
        if (sound == null) {
            return;
        }
        updateVolume();
        if (index >= 0) {
            sound.play(index, music, force);
        }
    }

    /**
     * Player errors are swallowed and the flag is cleared either way, so changeMenu restarts title
     * music on the next entry to menu 0.
     */
    public static final void stopMusic() {
        try {
            if (sound != null) {
                sound.stop();
            }
        } catch (Exception e) {
        }
        titleMusicStarted = false;
    }

    /**
     * The on/off option is 0 or 1 and acts as a multiplier: with music at 50 and sound off, both
     * volumes sent are 0.
     */
    private static final void updateVolume() {
        if (sound == null) {
            return;
        }
        int mult = options[OPTION_SOUNDONOFF];
        int musicVolume = options[OPTION_MUSICVOLUME];
        int sfxVolume = options[OPTION_FXVOLUME];
        sound.setVolume(musicVolume * mult,
                sfxVolume * mult);
    }

    /**
     * Draws over the whole screen regardless of the current clip: the game's menu background once
     * startup is past step 5 outside splash mode, a dark fill otherwise, then the status text in
     * font 11 at the bottom left.
     */
    private static final void drawLoading(Graphics g) {

        GCanvas.pushClip(g);
        g.setClip(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
        if (mode != MODE_SPLASH && isInitialized()) {
            game.drawCustomMenuBackground(g, -1);
        } else {
            g.setColor(0xFF001500);
            g.fillRect(0, 0, GCanvas.width, GCanvas.height);
        }

        loadingFrame++;
        if (statusText != null) {
            drawMenuItem(g, 11, statusText, 5, GCanvas.height - GCanvas.getFontHeight(11) - 5,
                    Graphics.TOP | Graphics.LEFT, 5);
        }

        GCanvas.popClip(g);


    }

    /**
     * Draws only when a refresh is scheduled and clears the request, so the scrollers reschedule
     * their areas each frame to keep moving; a nonempty dirty rectangle limits drawing to that
     * area. Order: background, caption image, custom hooks whose flags can suppress title or
     * items, title, items in a clipped window, arrows. The item layout is recomputed on each pass.
     */
    private static final void drawMenu(Graphics g, int which) {
        GCanvas.pushClip(g);
        if (!menuRefreshScheduled) {
            GCanvas.popClip(g);
            return;
        }
        menuRefreshScheduled = false;
        int titleX;
        // init & title
        int menuType = 0;
        byte[][] items = null;
        int optionsCount = 0;

        if (!RM.isRectEmpty(dirtyRect)) {
            GCanvas.clipRect(g, dirtyRect);
            RM.setRectEmpty(dirtyRect);
        }

        if (!isInitialized()) {
            g.setColor(0xFF001500);
            g.fillRect(0, 0, GCanvas.width, GCanvas.height);
        }

        menuType = getMenuType(which);
        items = getMenuItems(which);
        if (items == null) {
            GCanvas.popClip(g);
            return;
        }
        optionsCount = items.length;

        MENU_LEFT = 0;
        int menuItemOptionWidth = MENU_TEXT_WIDTH;
        int menuItemTitleX = (GCanvas.getWidth() >> 1);

        if (isInitialized()) {
            game.drawCustomMenuBackground(g, which);
        }
        // caption image
        if (menuCaptionImage >= 0) {
            // Right-aligned 4 pixels from the edge and ending 4 pixels above the separator, which
            // getMenuSeperatorTop has pushed down by the image height.
            GCanvas.drawImage(g, menuCaptionImage, GCanvas.width - RM.getWidth(menuCaptionImage) - 4,
                    getMenuSeperatorTop() - RM.getHeight(menuCaptionImage) - 4, Graphics.TOP | Graphics.LEFT);
        }

        int menuItemTop;
        int upArrowY;
        int flags = 0;
        if (isInitialized()) {
            flags |= Handson.drawCustomMenu(which);
            flags |= game.drawCustomMenu(g, which);
        }

        // menu caption
        if ((flags & MENU_FLAG_NO_TITLE) == 0) {
            int title = getMenuCaption(which);
            titleX = MENU_LEFT + 2;
            if (title != -1) {
                // A scrolling title repaints only its own line each frame by scheduling that area
                // again.
                if (scrInfo[0][0] != 0) {
                    titleX = GCanvas.width - updateScrolling(scrInfo[0]);
                    scheduleMenuRefresh(0, 3,
                            GCanvas.getWidth(),
                            GCanvas.getFontHeight(2) + 1);
                }
                drawMenuItem(g, 2, RM.t(title), titleX, 3,
                        Graphics.TOP | Graphics.LEFT, 1);
            }
        }
        // menu items
        if (optionsCount > 0 && (flags & MENU_FLAG_NO_ITEMS) == 0) {
            int enabledCount = countEnabledItems(which);
            if (enabledCount > 0) {
                setMenuItemPosition(currentMenu, false);
                // The drawing top includes the rounded fixed-point ease, so a running swipe shows
                // positions between whole rows.
                menuItemTop = getMenuDrawingTop();
                GCanvas.pushClip(g);
                if (GCanvas.clipRect(g, MENU_LEFT + 4,
                        menuClipTop,
                        menuItemOptionWidth, menuClipHeight + 1)) {
                    drawMenuItemsCentered(g, menuType, items, optionsCount, MENU_LEFT, menuItemTop);
                }
                GCanvas.popClip(g);

                // Arrows sit one sprite height above the window and directly below it;
                // SEPERATOR_DY moves one of them by its value when nonzero.
                upArrowY = menuClipTop + (SEPERATOR_DY < 0 ? SEPERATOR_DY :
                    0) -
                        GCanvas.getSpriteHeight(SEPERATOR_SPRITE);
                int downArrowY = menuClipTop + menuClipHeight +
                        (SEPERATOR_DY < 0 ? 0 : SEPERATOR_DY);
                // Wrappable menus draw the separator sprite with arguments 2 and 3 at both arrow
                // positions; arguments 0 and 1 are added when content is hidden above or below.
                // Each arrow also registers a hotspot that simulates the matching virtual key.
                if (isMenuWrappable(which) && sShowUpDownArrows) {
                    GCanvas.drawSprite(g, SEPERATOR_SPRITE, menuItemTitleX, upArrowY, 2);
                    if (GCanvas.isTouchscreenEnabled()) {
                        addArrowVerticalHotspot(menuItemTitleX, upArrowY, MLI_ACTION_UP);
                    }

                    GCanvas.drawSprite(g, SEPERATOR_SPRITE, menuItemTitleX, downArrowY, 3);
                    if (GCanvas.isTouchscreenEnabled()) {
                        addArrowVerticalHotspot(menuItemTitleX, downArrowY, MLI_ACTION_DOWN);
                    }
                }

                if (showUpArrow) {
                    GCanvas.drawSprite(g, SEPERATOR_SPRITE, menuItemTitleX, upArrowY, 0);
                    if (GCanvas.isTouchscreenEnabled()) {
                        addArrowVerticalHotspot(menuItemTitleX, upArrowY, MLI_ACTION_UP);
                    }
                }

                if (showDownArrow) {
                    GCanvas.drawSprite(g, SEPERATOR_SPRITE, menuItemTitleX, downArrowY, 1);
                    if (GCanvas.isTouchscreenEnabled()) {
                        addArrowVerticalHotspot(menuItemTitleX, downArrowY, MLI_ACTION_DOWN);
                    }
                }
            }

        }

        GCanvas.popClip(g);



    }

    /**
     * A menu wraps only with at least two enabled items, a type other than 2, 3 and 5, and a game
     * that highlights the selection.
     */
    private static boolean isMenuWrappable(int menuIndex) {
        int menuType = getMenuType(menuIndex);
        int count;
        if ((count = countEnabledItems(menuIndex)) < 2) {
            return false;
        }

        return menuType != 2 && menuType != 3 && menuType != 5 &&
                countEnabledItems(menuIndex, count) > 0 &&
                game.menuHighlightSelection();
    }

    /**
     * The hotspot spans one sprite width either side of x and 2 pixels beyond the sprite's top and
     * bottom; its data is the virtual key code.
     */
    private static void addArrowVerticalHotspot(int x, int y, int action) {
        int width = GCanvas.getSpriteWidth(SEPERATOR_SPRITE);
        addHotspot(x - width, y - 2, x + width,
                y + GCanvas.getSpriteHeight(SEPERATOR_SPRITE) + 2,
                TOUCHSCREEN_INTERNAL_EVENT_VKEY, action);
    }

    /**
     * Rounds the fixed-point ease to the nearest pixel (-5720 gives -6) and adds it to the window
     * top.
     */
    private static int getMenuDrawingTop() {
        return menuClipTop + (menuItemEase + FP_HALF >> FP_SHIFT);
    }

    private static int countEnabledItems(int id) {
        return countEnabledItems(id, menuItems[id].length);
    }

    /**
     * Counts available items among the first itemsLen, clamped to the array; setMenuItemPosition
     * passes selectedItem to get the selection's row among shown items in type 1 menus.
     */
    private static int countEnabledItems(int id, int itemsLen) {
        int c = 0;
        byte[][] mitems = menuItems[id];
        int l = GCanvas.clamp(itemsLen, 0, mitems.length);
        for (int i = 0; i < l; i++) {
            if (mitems[i][MIF_AVAILABLE] != 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * Counts rows drawn before index: in types 1 and 4 disabled items take no row, so this gives
     * the highlighted item's row for the selection bar.
     */
    private static int countVisibleItems(int id, int index) {
        int c = 0;
        byte[][] mitems = menuItems[id];
        int l = GCanvas.clamp(index, 0, mitems.length);
        int menuType = getMenuType(id);
        for (int i = 0; i < l; i++) {
            if (isMenuItemVisible(menuType, mitems[i])) {
                c++;
            }
        }
        return c;
    }

    /**
     * Puts the selected item at the top of the window and clamps to [-menuItemPositionMax, 0];
     * type 1 counts only enabled items above it. With no selection the offset is only clamped.
     * Example: 20 px rows, selection 6 and a maximum of 60 give -120, clamped to -60.
     */
    private static final void setMenuItemPosition(int menuItemHeight, int type) {
        // automatic max position adjustment after pagedown
        if (selectedItem != -1) {
            if (type == 1) {
                menuItemPosition = -countEnabledItems(currentMenu, selectedItem) *
                        menuItemHeight;
            } else {
                menuItemPosition = -(selectedItem) * menuItemHeight;
            }
            if (menuItemPosition < -menuItemPositionMax) {
                menuItemPosition = -menuItemPositionMax;
            }
            if (menuItemPosition > 0) {
                menuItemPosition = 0;
            }
        }
        if (menuItemPosition < -menuItemPositionMax) {
            menuItemPosition = -menuItemPositionMax;
        }
        if (menuItemPosition > 0) {
            menuItemPosition = 0;
        }
    }

    // swiping matters
    private static final boolean handleMenuSwipe(int which) {
        // disabled
        if (!GCanvas.isTouchscreenEnabled()) {
            return false;
        }
        // The decay gives a short coast after release; with no speed and no active swipe the
        // selection-based layout stays in charge.
        sSwipeSpeedY = (sSwipeSpeedY * 95) / 100;
        if (sSwipeSpeedY == 0 && !sSwiping) {
            return false;
        }

        byte[][] items = getMenuItems(which);
        int menuType = getMenuType(which);
        if (items == null) {
            return false;
        }

        int menuItemHeight = getMenuItemHeight(items[0], menuType, -1);
        // Upward finger movement gives positive speed and pulls the list up. The pixel offset
        // snaps to whole rows truncating toward zero: an ease of -130 px with 40 px rows gives
        // -120. The ease is then held between 0 and the total height minus the window, and the
        // highlight is dropped.
        menuItemEase -= sSwipeSpeedY << FP_SHIFT;
        menuItemPosition = ((menuItemEase >> FP_SHIFT) / menuItemHeight) * menuItemHeight;
        if (menuItemEase > 0) {
            menuItemPosition = 0;
            menuItemEase = 0;
        }
        int maxPos;
        if (menuItemEase < -((maxPos = (getMenuHeight(which) - menuClipHeight)) << FP_SHIFT)) {
            menuItemPosition = -maxPos;
            menuItemEase = menuItemPosition << FP_SHIFT;
        }
        selectedItem = -1;
        return true;
    }

    /**
     * True when the items are taller than the space between item top and item bottom; only then do
     * touch events drive swiping.
     */
    private static boolean menuNeedsScrolling(int which) {
        if ((getItemBottom() - getMenuItemTop()) < getMenuHeight(which)) {
            return true;
        }
        return false;
    }

    /**
     * Lays out the item window and picks the scroll offset. If everything fits, the window shrinks
     * to the items, is centered and does not scroll. Otherwise it is cut to whole rows and
     * centered in the leftover space, and unless a swipe is running the offset follows the
     * selection and the arrows are recomputed.
     */
    private static final void setMenuItemPosition(int which, boolean checkBounds) {
        int menuType = getMenuType(which);
        // keep the position while the pointer is dragged
        if (GCanvas.isTouchscreenEnabled() && GCanvas.getPointerState(1) == 2 &&
                menuType != 2 &&
                !game.menuEnableDragInMenu(currentMenu)) {
            // Returning keeps the offset a running drag has set; type 2 screens and menus the game
            // enables for dragging are still laid out.
            return;
        }
        showUpArrow = false;
        showDownArrow = false;
        byte[][] items = getMenuItems(which);
        if (items == null) {
            return;
        }

        int optionsCount = items.length;
        int viewportHeight = getItemBottom() - getMenuItemTop();
        int physicalHeight = getMenuHeight(which);

        menuClipTop = getMenuItemTop();
        menuClipHeight = getItemBottom() - menuClipTop;

        int menuItemHeight = getMenuItemHeight(items[0], menuType, which);
        if (viewportHeight >= physicalHeight) {
            menuItemPosition = 0;
            menuClipTop = getMenuItemTop() + ((viewportHeight - physicalHeight) /
                2);
            menuClipHeight = physicalHeight;
            menuItemEase = menuItemPosition << FP_SHIFT;
            menuItemPositionMax = physicalHeight - menuClipHeight;
            return;
        }

        // not enough space: show only whole items
        int pos;
        int oldHeight = menuClipHeight;
        // Example: 130 px of space and 40 px rows give 3 visible rows, a 120 px window and 5 px of
        // padding above it.
        menuClipHeight /= menuItemHeight;
        int items_visible = menuClipHeight;
        menuClipHeight = menuClipHeight * menuItemHeight;
        menuClipTop += (oldHeight - menuClipHeight) / 2;
        menuItemPositionMax = physicalHeight - menuClipHeight;
        if (!handleMenuSwipe(which)) {
            // Types 2 and 5 keep the selection as the top visible line and stop it at the last
            // full page: 20 lines with 5 visible allow at most 15.
            if (menuType == 2 || menuType == 5) {
                if (selectedItem > optionsCount - items_visible) {
                    selectedItem = optionsCount - items_visible;
                }
                setMenuItemPosition(menuItemHeight, menuType);
            } else {
                if (checkBounds) {
                    setMenuItemPosition(menuItemHeight, menuType);
                }
                int sy = selectedItem;
                if (menuType == 1) {
                    sy = countEnabledItems(currentMenu, selectedItem);
                }
                if (sy != -1) {
                    pos = -menuItemPosition;
                    int first = pos / menuItemHeight;
                    int last = first + items_visible;

                    // automatic position adjustment (page down / page up)
                    if (items_visible > 2) {
                        // With more than two rows visible, scrolling starts one row early so the
                        // selection stays off the window edges. With 20 px rows, 5 visible and
                        // offset 0, row 4 scrolls to 20 so row 5 shows below it; the result is
                        // stable because row 4 is then no longer on the last visible line.
                        if (sy <= first) {
                            pos -= menuItemHeight;
                        }
                        if (sy >= last - 1) {
                            pos += menuItemHeight;
                        }
                    } else {
                        // With two or fewer rows, scrolling happens only once the selection leaves
                        // the window.
                        if (sy < first) {
                            pos -= menuItemHeight;
                        }
                        if (sy > last - 1) {
                            pos += menuItemHeight;
                        }
                    }
                    pos = pos > menuItemPositionMax ? menuItemPositionMax : pos;
                    pos = pos < 0 ? 0 : pos;
                    menuItemPosition = -pos;
                }
            }
            menuItemEase = menuItemPosition << FP_SHIFT;


            // Arrows show whenever content is hidden above or below.
            showUpArrow = menuItemPosition < 0;
            showDownArrow = menuItemPosition > -menuItemPositionMax;
        }
    }

    /**
     * Draws each visible row centered horizontally from x, starting at y and stepping by the font
     * spacing. Fonts: 3 for normal rows, 6 on text screens, 5 for disabled rows and 4 for the
     * selected row when the game highlights selection. Rows above the clip are skipped but still
     * advance y, and drawing stops once y passes the clip bottom.
     */
    private static final void drawMenuItemsCentered(Graphics g, int type,
            byte[][] items,
            int count,
            int x, int y) {
        int h, dy;
        int centerX = x + (GCanvas.getWidth() - x >> 1);
        int ty = y;
        byte[] mi;
        int baseFont = type != 2 ? 3 : 6;
        h = GCanvas.getFontHeight(baseFont);
        int[] scrInf = scrInfo[1];
        int spacing = getTextSpacingByType(baseFont, type, -1);
        dy = 0;

        // center
        if (!game.menuItemsCustomDrawn(getCurrentMenu())) {
            // Centers the font inside the spacing: spacing 24 and font height 18 give an offset of
            // 3.
            dy = spacing - h >> 1;
        }

        // clip of the text and menu items
        int cy = g.getClipY();
        int cy2 = cy + g.getClipHeight();

        // highlight selected item
        byte[] sel;
        // The selection bar is drawn before the text so the text lands on it; its row counts only
        // visible items above the selection.
        if (selectedItem != -1 && game.menuHighlightSelection() && type != 2
                && getMenuItemCaption(sel = items[selectedItem]) != -1 && isMenuItemVisible(type, sel)) {
            int itemTop = y + spacing * countVisibleItems(getCurrentMenu(), selectedItem);
            showSelection(g, x, itemTop, spacing);
        }

        int itemHeight = getMenuItemHeight(items[0], type, -1);

        for (int i = 0; i < count; i++) {
            mi = items[i];
            sCurrentDrawnItem = i;
            boolean enabled = mi[MIF_AVAILABLE] != 0;
            if (isMenuItemVisible(type, mi)) {
                int s_id = enabled ? baseFont : 5;

                if (game.menuHighlightSelection()) {
                    s_id = i == selectedItem ? 4 : s_id;
                }

                if (ty > cy - itemHeight) {
                    int textY = ty + dy;
                    int caption = getMenuItemCaption(mi);
                    if (caption != -1) {
                        if (type != 2) {
                            // A selected caption wider than the text area scrolls from its
                            // scroller state and its row is scheduled for repaint each frame;
                            // other rows use the fitted string updateMenuItemsWidths stored under
                            // the row index.
                            if (i == selectedItem && scrInf[0] != 0) {
                                // scrolling caption of the selected item
                                int item_x = GCanvas.width - updateScrolling(scrInf);
                                drawMenuItem(g, s_id, RM.t(caption), item_x, textY,
                                        Graphics.TOP | Graphics.LEFT, 2);
                                // Hotspots cover the drawn text and are cut to the clip, so rows
                                // outside the window cannot be picked.
                                if (GCanvas.isTouchscreenEnabled() && enabled
                                        && game.menuHotspotPerItem(currentMenu)) {
                                    addHotspot(g, item_x, ty,
                                            item_x + GCanvas.getTextWidth(caption, s_id),
                                            textY + spacing,
                                            TOUCHSCREEN_INTERNAL_EVENT_MENU_ITEM, i);
                                }
                                scheduleMenuRefresh(0, ty, GCanvas.getWidth(), spacing + 1);
                            } else {
                                int item_x = centerX - (GCanvas.getStringWidth(
                                        RM.getFittedString(i), s_id) >> 1);
                                drawMenuItem(g, s_id, RM.getFittedString(i), item_x, textY,
                                        Graphics.TOP | Graphics.LEFT, i == selectedItem ? 2 : 0);
                                if (GCanvas.isTouchscreenEnabled() && enabled
                                        && game.menuHotspotPerItem(currentMenu)) {
                                    addHotspot(g, item_x, ty,
                                            item_x + GCanvas.getStringWidth(RM.getFittedString(i), s_id),
                                            textY + spacing,
                                            TOUCHSCREEN_INTERNAL_EVENT_MENU_ITEM, i);
                                }
                            }
                        } else {
                            // Text screen lines are dynamic strings fetched with RM.dt and drawn
                            // centered.
                            drawMenuItemSimple(g, 6, RM.dt(caption),
                                    centerX, textY, Graphics.TOP | Graphics.HCENTER, 0);

                        }
                    }
                }
                ty += spacing;
            }
            if (ty >= cy2) {
                break;
            }
        }
        sCurrentDrawnItem = -1;
    }

    /**
     * The game may draw its own bar; otherwise a dark bar fills from x to the right edge, leaving
     * one pixel free above and below the row.
     */
    private static void showSelection(Graphics g, int x, int y, int h) {
        if (game.menuDrawSelectionBar(g, x, y, h)) {
            return;
        }

        GCanvas.pushClip(g);
        g.setClip(x, g.getClipY(), GCanvas.width - x, g.getClipHeight());
        g.setColor(0xFF003000);
        g.fillRect(x, y + 1, GCanvas.width - x,
                h - 2);
        GCanvas.popClip(g);
    }

    private static final boolean isDynamicType(int type) {
        return type == 1 || type == 4;
    }

    /**
     * Only types 1 and 4 hide disabled items; other types show them in the disabled font.
     */
    private static final boolean isMenuItemVisible(int type, byte[] mi) {
        boolean enabled = mi[MIF_AVAILABLE] != 0;
        boolean visible = true;
        if (isDynamicType(type) && !enabled) {
            visible = false;
        }
        return visible;
    }

    /**
     * Returns the current offset in pixels, then, once the start delay has run out, moves it by
     * 1536 (1.5 pixels) per call, reversing at either bound. Callers draw at screen width minus
     * the result: with a 240 px screen, 300 px text and overlay 2, the offset runs from 234 to
     * 308, so the text start moves from x 6 to x -68 and back.
     */
    private static final int updateScrolling(int[] scrI) {
        int x = scrI[1] >> FP_SHIFT;
        if (--scrI[4] < 0) {
            int maxX = scrI[2], minX = scrI[3];
            int nextX = scrI[1] + 1536 * scrI[5];
            scrI[1] = nextX;
            if (nextX >= maxX || nextX < minX) {
                scrI[5] *= -1;
            }
        }
        return x;
    }

    /**
     * Extra horizontal space per item side, subtracted when fitting captions and added to their
     * measured widths.
     */
    public static final void setMenuItemOverlayWidth(int width) {
        menuItemOverlayWidth = width;
    }

    /**
     * In highlighting menus the game may move the text through sCustomItemPositionArray, and it
     * may draw the item itself, skipping the default string drawing. flags tells the hook what is
     * drawn: 1 for the title, 2 for the selected row, 5 for the loading status, 0 otherwise.
     */
    private static void drawMenuItem(Graphics g, int cFont, String sText, int x,
            int y, int drawFlag, int flags) {

        // custom menu item position only for key menus atm.
        if (game.menuHighlightSelection()) {
            sCustomItemPositionArray[0] = x;
            sCustomItemPositionArray[1] = y;
            if (game.getCustomMenuItemPosition()) {
                x = sCustomItemPositionArray[0];
                y = sCustomItemPositionArray[1];
            }
        }


        if (game.menuDrawItem(g, cFont, sText, y, drawFlag, flags)) {
            return;
        }
        GCanvas.drawString(g, cFont, sText, x, y, drawFlag);
    }

    /**
     * Same position override as drawMenuItem, but the game's drawing hook receives no arguments.
     */
    private static void drawMenuItemSimple(Graphics g, int font, String sText, int x,
            int y, int drawFlag, int flags) {

        // custom menu item position only for key menus atm.
        if (game.menuHighlightSelection()) {
            sCustomItemPositionArray[0] = x;
            sCustomItemPositionArray[1] = y;
            if (game.getCustomMenuItemPosition()) {
                x = sCustomItemPositionArray[0];
                y = sCustomItemPositionArray[1];
            }
        }

        if (game.menuDrawItemSimple()) {
            return;
        }

        GCanvas.drawString(g, font, sText, x, y, drawFlag);
    }

    /**
     * Stores the caption id as two bytes, high byte first; only the low 16 bits are kept.
     */
    private static final void setMenuItemCaption(byte[] mi, int content) {
        mi[MIF_TEXT + 0] = (byte) ((content & 0xff00) >> 8);
        mi[MIF_TEXT + 1] = (byte) ((content & 0x00ff) >> 0);
    }

    public static final int getMenuItemCount(int which) {
        return menuItems[which].length;
    }

    private static final int getMenuItemCaption(byte[] mi) {
        return RM.getShortFromBytes(mi, MIF_TEXT + 0);
    }

    /**
     * Row -1 (no selection) maps to caption -1 instead of indexing the array.
     */
    public static final int getMenuItemCaption(int which, int i) {
        return i == -1 ? -1 : RM.getShortFromBytes(menuItems[which][i],
                MIF_TEXT + 0);
    }

    /**
     * Compares translated captions, so the result depends on the current language; menu -1 means
     * the current menu.
     */
    public static final int getMenuItemIndex(int menu,
            String caption) {
        menu = menu == -1 ? currentMenu : menu;
        for (int i = 0; i < getMenuItemCount(menu); i++) {
            int mtc = getMenuItemCaption(menu, i);
            if (RM.t(mtc).equals(caption)) {
                return i;
            }
        }

        return -1;
    }

    private static void setMenuCaller(int menu, int caller) {
        menuCaller[menu] = (byte) caller;
    }

    public static final int getCurrentMenu() {
        return currentMenu;
    }

    private static int getMenuItemHeight(int which) {
        byte[][] items = menuItems[which];
        return getMenuItemHeight(items[0], getMenuType(which), which);
    }

    /**
     * Types 2 and 5 use font 6 spacing, others font 3; every row of a menu gets the first item's
     * height.
     */
    private static final int getMenuItemHeight(byte[] mi,
            int withMenuType, int which) {
        int s_id = ((withMenuType == 2) || (withMenuType == 5)) ? 6 : 3;
        return getTextSpacingByType(s_id, withMenuType, which);
    }

    /**
     * Type 2 screens show the wrapped lines from prepareScrollText instead of their defined items;
     * those are null until built.
     */
    private static final byte[][] getMenuItems(int which) {
        return getMenuType(which) != 2 ? menuItems[which] : textScreenItems;
    }

    /**
     * An empty or missing list still counts as one font 3 row. In types 1 and 4 only available
     * rows count: 6 rows with 2 disabled and 20 px spacing give 80.
     */
    private static int getMenuHeight(int which) {

        byte[][] items = getMenuItems(which);
        if (items == null || items.length <= 0) {
            return GCanvas.getFontHeight(3);
        }


        int type = getMenuType(which);
        if (isDynamicType(type)) {
            int l = items.length;
            int h = getMenuItemHeight(items[0], type, which);
            int h2 = 0;
            for (int i = 0; i < l; i++) {
                if (items[i][MIF_AVAILABLE] != 0) {
                    h2 += h;
                }
            }
            return h2;
        }

        return getMenuItemHeight(items[0], type, which) * items.length;
    }

    /**
     * Items start directly below the separator.
     */
    public static final int getMenuItemTop() {
        return getMenuSeperatorTop() + MENU_SEPERATOR_HEIGHT;
    }

    private static int getMenuSeperatorTop() {
        return getMenuSeperatorTop(currentMenu);
    }

    /**
     * Game override or default top, plus the offset from setMenuCaptionOffset and, with a caption
     * image, its height and 4 pixels.
     */
    public static final int getMenuSeperatorTop(int menuIndex) {
        int top = game.menuGetCustomItemTop(menuIndex);
        top = top != -1 ? top : MENU_SEPERATOR_TOP;
        top += menuCaptionOffset;

        if (menuCaptionImage >= 0) {
            top += RM.getHeight(menuCaptionImage);
            top += 4;
        }

        return top;
    }

    /**
     * For each visible item, fits its translated caption into the text width minus the overlay on
     * both sides and stores the fit under the row index for drawing. The recorded width is that of
     * the full caption, so captions wider than the text area later start the scroller; hidden
     * items get width 4.
     */
    private static final void updateMenuItemsWidths(int which) {
        byte[][] items = menuItems[which];
        int optionsCount = items.length;
        int type = getMenuType(which);
        for (int i = 0; i < optionsCount; i++) {
            byte[] mi = items[i];
            int width = 4;
            if (isMenuItemVisible(type, mi)) {
                int overlay = menuItemOverlayWidth * 2;
                String title = RM.t(getMenuItemCaption(mi));
                RM.fitString(title, i, MENU_TEXT_WIDTH - MENU_LEFT - overlay, 3);
                width = overlay + GCanvas.getStringWidth(title, 3);
            }
            menuItemWidths[i] = width;
        }
    }

    /**
     * Any nonzero soft key state ends input handling for the tick, even when no action fires.
     * 0x20000 and 0x40000 trigger the left or right key if enabled. For 0x80000 the right key
     * fires when its action is BACK, LOAD_GAME or EXIT or its id is 10, and the left key takes
     * over when its id is 10. The action is byte 3 of the soft key definition, run with parameter
     * 255.
     */
    private static final boolean processSoftKeys() {
        if (mode == MODE_SPLASH) {
            return false;
        }
        int softkeys = GCanvas.getSoftkeys();
        if (softkeys == 0) {
            return false;
        }
        int idx = -1;
        if (softkeys == 0x20000) { // left soft key
            if (lskEnabled) {
                idx = 3;
            }
        }
        if (softkeys == 0x40000) { // right soft key
            if (rskEnabled) {
                idx = 4;
            }
        }
        if (softkeys == 0x80000) {
            int key;
            byte[] sk;
            if (rskEnabled) {
                if ((key = GCanvas.getRSK()) >= 0) {
                    sk = GCanvas.softkeys[key];
                    if (sk[3] == MENU_ACTION_BACK || sk[3] == MENU_LOAD_GAME || sk[3] == MENU_EXIT || key == 10) {
                        idx = 4;
                    }
                }
            }
            if (lskEnabled) {
                if (GCanvas.getLSK() == 10) {
                    idx = 3;
                }
            }
        }
        int key = -1;
        if (idx == 3) {
            key = GCanvas.getLSK();
        } else if (idx == 4) {
            key = GCanvas.getRSK();
        }

        // perform action
        if (key != -1) {
            performMenuAction(GCanvas.softkeys[key][3]);
        }
        return true;
    }

    /**
     * Menu.mode is assigned last, so the branches still see the previous mode. Entering the game
     * clears pause, stops music unless the current menu is 1, resets menu 1's remembered row and
     * loads the game's sounds; leaving the game for a menu lets the game decide about music and
     * frees its sounds.
     */
    public static final void changeMode(int mode, int initialMenu) {
        GCanvas.resetKeys();
        if (mode == MODE_GAME) {
            paused = false;

            if (currentMenu != 1) {
                stopMusic();
            }
            menuSelection[1] = 0;
            // reset soft keys
            lskEnabled = rskEnabled = true;

            notifyGame(true);
        } else if (mode == MODE_MENU) {
            if (Menu.mode == MODE_GAME) {
                if (game.musicShouldStop(initialMenu)) {
                    stopMusic();
                }
                notifyGame(false);
            }
        } else if (mode == MODE_SPLASH) {
            GCanvas.setSoftButton(-1, -1);
        }

        // Soft keys are hidden only in splash mode.
        GCanvas.hideSoftKeys = mode == MODE_SPLASH;
        Menu.mode = mode;
    }

    /**
     * Pairs the game notification with loading or freeing the game's sounds.
     */
    private static final void notifyGame(boolean preparePlaying) {
        game.notify(preparePlaying);
        if (preparePlaying) {
            game.prepareSounds(sound);
        } else {
            game.freeSounds(sound);
        }
    }

    /**
     * Text screens wrap at the menu text width minus two 'X' widths in font 6.
     */
    private static int getTextWidth() {
        return MENU_TEXT_WIDTH - MENU_LEFT - 2 * GCanvas.getCharWidth('X', 6);
    }

    // called whenever we visit a new menu screen
    // also called when we refresh the screen to reinit
    // selection etc variables.
    public static final void changeMenu(int index, boolean setReturn) {
        // Order matters: repaint and key reset first, then the old menu's row and return path are
        // recorded, prepareMenuChange evaluates conditions before a row is chosen, and currentMenu
        // switches only at the end.
        scheduleMenuRefresh();
        GCanvas.resetKeys();

        int cur = currentMenu;
        menuCaptionImage = -1;

        // use current caption offset and reset next offset
        menuCaptionOffset = sNextCaptionOffset;
        sNextCaptionOffset = 0;

        // set defaults for previous menu
        if (setReturn) {
            // With setReturn the old row is remembered (except on text screens, whose row is a
            // line) and the old menu becomes the new menu's caller; reopening the same menu keeps
            // its caller.
            if (getMenuType(cur) != 2) {
                menuSelection[cur] = (byte) selectedItem;
            }
            if (index != cur) {
                setMenuCaller(index, cur);
            }
        } else {
            // Without setReturn the old menu restarts at row 0 next time unless it is being
            // refreshed in place; type 4 menus restart at 0 either way.
            byte tmp;
            tmp = (byte) (cur != index ? 0 : selectedItem);
            if (menus[cur][SCR_TYPE] == 4) {
                tmp = 0;
            }
            menuSelection[cur] = tmp;
        }

        // A real change, or arriving from another mode, makes setSelection skip disabled rows and
        // redo the layout; refreshes keep the current offset.
        boolean overwriteSelection = index != cur || mode != MODE_MENU;
        prepareMenuChange(cur, index);

        // start menu mode if needed
        if (mode != MODE_MENU) {
            changeMode(MODE_MENU, index);
        }

        boolean playTitleMusic = false;
        if (index == 0 && cur != 0) {
            playTitleMusic = true;
        }

        // Dynamic strings of the previous text screen are released before a new one is built.
        textScreenItems = null;
        RM.flushDynamicStrings(0);

        if (getMenuType(index) == 2) {
            // Menus 4 to 7 show the loading screen while their text is wrapped.
            boolean loading = index == 4 || index == 5 || index == 6 || index == 7;
            prepareScrollText(index, 6, getTextWidth(), loading);
        }
        updateMenuItemsWidths(index);

        // select item or return to previous selection for this menu
        setSelection(index, menuSelection[index], 1, overwriteSelection);
        setMenuItemPosition(index, false);
        // The title scroller restarts on every change, refreshes included.
        initMenuCaptionScroller(index);
        currentMenu = index;
        if (playTitleMusic) {
            if (!titleMusicStarted) {
                playMusic(true);
            }
        }
    }

    public static final void setMenuCaptionImage(int image) {
        menuCaptionImage = image;
    }

    /**
     * Relays out at once only when the value changes; changeMenu later replaces it with the
     * pending next offset.
     */
    public static final void setMenuCaptionOffset(int offset) {
        if (offset != menuCaptionOffset) {
            menuCaptionOffset = offset;
            setMenuItemPosition(currentMenu, true);
        }
    }

    private static final void setBooleanOptionText(int target, int option) {
        RM.prepareVarText(target, RM.t(options[option] == 0 ? 51 : 50));
    }

    /**
     * Menu 28 preselects the current locale, reading a negative value v as -(v + 1), so -1 gives
     * 0; menu 2 refreshes its on/off texts; menu 14 starts at the first non-blank string when
     * newly entered; leaving menu 2 back to its caller saves options. The game's preparation runs
     * before conditions so its state can feed them.
     */
    private static final void prepareMenuChange(int cur, int index) {
        if (index == 28) { // select language
            int currentLocale = getOption(OPTION_LOCALE);
            if (currentLocale < 0) {
                currentLocale = -(currentLocale + 1);
            }
            menuSelection[28] = (byte) currentLocale;
        }

        if (index == 2) {
            setBooleanOptionText(4, OPTION_VIBRA);
        }
        if (index == 14 && index != cur) {
            currentTranslationString = -1;
            performMenuAction(MENU_ACTION_TRANSLATIONS_STEP, 1);
        }
        if (cur == 2 && index == menuCaller[2]) {
            saveOptions();
        }
        if (index == 2) {
            prepareVolumeText();
        }
        game.onPrepareMenuChange(index, cur); // before menu conditions eval
        evaluateMenuConditions(index);
    }

    /**
     * Rewrites every availability flag; the condition byte is signed, so a stored 255 reaches
     * evaluateCondition as -1, while the parameter is passed unsigned.
     */
    private static void evaluateMenuConditions(int index) {
        byte[][] items = menuItems[index];
        int optionsCount = items.length;
        // update conditions
        for (int i = 0; i < optionsCount; i++) {
            byte[] mi = items[i];
            boolean enabled = evaluateCondition(mi[MIF_CONDITION], mi[MIF_PARAM] & 255);
            mi[MIF_AVAILABLE] = (byte) (enabled ? 1 : 0);
        }
    }

    /**
     * The counter is 1-based: index 0 of 300 strings shows as 1 and 300.
     */
    private static final void updateTranslationStringCounter() {
        RM.prepareVarText(9,
                String.valueOf(currentTranslationString + 1),
                String.valueOf(RM.getNumStrings()));
    }

    private static final void saveRMS(int store) {
        RM.saveStore(store);
    }

    /**
     * Copies options into store 0 and writes the store.
     */
    public static final void saveOptions() {
        RM.setRMS(0, options);
        saveRMS(0);
    }

    /**
     * Conditions 0 and -1 pass, 2 and 3 pass only when menu 2 was opened from menu 0, 5 only in
     * landscape. Others ask the game: negative blocks, positive allows, zero falls back to the
     * defaults below, where 8 behaves like 2 and anything else passes.
     */
    private static boolean evaluateCondition(int condition, int param) {
        switch (condition) {
            case 0:
            case -1:
                return true;
            case 2:
            case 3:
                return menuCaller[2] == 0;
            case 5:
                return GCanvas.isLandscape();
        }

        // get the result from Game
        int result = 0;
        if ((result = game.evaluateCondition(condition, param)) < 0) {
            return false;
        }
        if (result > 0) {
            return true;
        }

        // do default checks
        if (condition == 8) {
            return menuCaller[2] == 0;
        }

        return true;
    }

    /**
     * Sets the row a menu opens at, as long as changeMenu does not overwrite it; stored as a byte.
     */
    public static final void setDefaultSelection(int menu, int index) {
        menuSelection[menu] = (byte) index;
    }

    public static final int getSelection() {
        return selectedItem;
    }

    /**
     * Moves the highlight without condition checks or soft key updates; the layout follows at
     * once.
     */
    public static final void setSelection(int index) {
        selectedItem = index;
        setMenuItemPosition(currentMenu, false);
    }

    private static void setSelection(int menu, int index, int direction, boolean skipDisabled) {
        setSelection(menu, index, direction, skipDisabled, false);
    }

    /**
     * Resolves index to a valid row, then updates scroll offset, soft keys and the item scroller.
     * skipDisabled is true on menu entry and false for key steps; force leaves the scroll offset
     * alone, as touch selection needs.
     */
    private static final void setSelection(int menu, int index, int direction, boolean skipDisabled,
            boolean force) {
        scheduleMenuRefresh();
        // if highlighted item is disabled => step until we hit
        // an available element; wrap over either end
        byte[][] mitems = Menu.menuItems[menu];

        int backup_sel = -1;
        if (!skipDisabled) {
            backup_sel = Menu.selectedItem;
        }

        int menuType = getMenuType(menu);
        boolean txt = menuType == 2;
        if (txt) {
            mitems = textScreenItems;
        }
        int len = mitems.length;

        if (txt && !skipDisabled) {
            int visible = menuClipHeight / getMenuItemHeight(menu);
            index = GCanvas.clamp(index - direction + (direction * (visible - 1)), 0, len - 1);
        }
        // Ordinary menus wrap around at either end, while text screens and type 5 clamp.
        boolean outOfBounds = !txt && menuType != 5 && (index < 0 || index >= len);
        if (outOfBounds) {
            if (index < 0) {
                index = len - 1;
            }
            if (index >= len) {
                index = 0;
            }

        } else {
            if (index < 0) {
                index = 0;
            }
            if (index >= len) {
                index = len - 1;
            }
        }
        // check if we have any enabled items at all because we don't want an endless loop
        // because a menu's full of disabled items
        if (countEnabledItems(menu, len) == 0) {
            index = 0;
        } else {
            // dont resolve conditionals for text
            if (!txt && index >= 0) {
                // Walks in the step direction until an available row is found, treating direction
                // 0 as down. For key steps, running off the top wraps to the end but running off
                // the bottom restores the previous selection; on menu entry either end bounces
                // back from row 0 in the other direction.
                while ((mitems[index][MIF_AVAILABLE] == 0)) {
                    if (direction == 0) {
                        direction = 1;
                    }
                    if ((index = index + direction) < 0) {
                        if (skipDisabled) {
                            index = 0;
                            direction = -direction;
                        } else {
                            index = len - 1;
                        }
                    }
                    if (index >= len) {
                        if (skipDisabled) {
                            index = 0;
                            direction = -direction;
                            continue;
                        }
                        index = backup_sel;
                        break;
                    }
                }

            }
        }


        selectedItem = index;
        byte[][] items;
        // Unless forced, the selected row is first placed at the top of the window; on menu entry
        // or wrap the full layout then recomputes window and page.
        if (selectedItem != -1 && !force && (items = getMenuItems(menu)) != null) {
            setMenuItemPosition(getMenuItemHeight(items[0], menuType, menu), menuType);
        }

        boolean reinit = skipDisabled || outOfBounds;

        // selected item position
        if (reinit && !force) {
            setMenuItemPosition(menu, true);
        }

        // set menu softkeys
        lskEnabled = rskEnabled = true;

        if (!GCanvas.hideSoftKeys) {
            int skip = 0;

            // Menu 28 hides its right soft key unless opened from menu 2; the game's mask adds to
            // this, bit 1 disabling the left and bit 2 the right key. The keys left enabled take
            // their ids from bytes 3 and 4 of the menu definition.
            if (menu == 28) {
                if (menuCaller[menu] != 2) {
                    skip |= 2;
                }
            }


            skip |= game.updateSoftButtonState();

            lskEnabled &= (skip & 1) == 0;
            rskEnabled &= (skip & 2) == 0;
            byte[] mi = menus[menu];
            int left = -1;
            int right = -1;
            if (lskEnabled) {
                left = mi[SCR_LSK];
            }
            if (rskEnabled) {
                right = mi[SCR_RSK];
            }
            GCanvas.setSoftButton(left, right);
        }

        initMenuScroller(menu);
    }

    /**
     * The title scrolls only if its width in font 2 exceeds the text width; otherwise its scroller
     * is off.
     */
    private static final void initMenuCaptionScroller(int which) {
        int title = getMenuCaption(which);
        if (title != -1) {
            int w = GCanvas.getTextWidth(title, 2);
            setMenuScrollData(scrInfo[0], w, 2);
        } else {
            scrInfo[0][0] = 0;
        }

    }

    /**
     * Only item menus scroll the selected caption; with no selection the previous scroller state
     * is left as it was.
     */
    private static final void initMenuScroller(int which) {
        int menuType = getMenuType(which);
        if (menuType != 2 && menuType != 5) {
            int overlay = menuItemOverlayWidth;
            if (selectedItem != -1) {
                int[] scrI = scrInfo[1];
                int w = menuItemWidths[selectedItem];
                setMenuScrollData(scrI, w, overlay);
            }
        } else {
            scrInfo[1][0] = 0;
        }

    }

    /**
     * Turns scrolling on for text wider than MENU_TEXT_WIDTH: the offset starts at the lower bound
     * (screen width - 4 - overlay) and runs up to text width + 10 - overlay after a 20-frame
     * delay. Narrower text leaves the scroller off.
     */
    private static final void setMenuScrollData(int[] scrI, int w, int overlay) {
        scrI[0] = 0;
        if (w > MENU_TEXT_WIDTH) {
            scrI[0] = 1;
            scrI[2] = (w + 2 + 8 - overlay) << FP_SHIFT;
            scrI[3] = (GCanvas.width - 4 - overlay) << FP_SHIFT;
            scrI[4] = 20; // delay before scrolling
            scrI[1] = scrI[3]; //scrollx
            scrI[5] = 1;

        }

    }

    /**
     * Hides soft keys, frees the game's sounds in game mode and sleeps 50 ms after requesting a
     * redraw, so the status text can appear before the caller's long work.
     */
    public static final void startLoading(int id) {
        showLoading = true;
        statusText = RM.t(id);
        GCanvas.setSoftButton(-1, -1);
        GCanvas.hideSoftKeys = true;
        loadingFrame = 0;
        if (mode == MODE_GAME) {
            notifyGame(false);
        }
        GCanvas.redraw();
        try {
            Thread.sleep(50); // let drawing finish
        } catch (Exception e) {
        }
    }

    /**
     * Ends the loading screen and restores either the game (sounds, hidden soft keys) or the
     * current menu via refreshMenu; stopLoading does the same without the menu rebuild.
     */
    private static void stopLoadingRefresh() {
        showLoading = false;
        statusText = null;
        GCanvas.resetKeys();
        GCanvas.hideSoftKeys = mode == MODE_GAME;
        if (mode == MODE_GAME) {
            notifyGame(true);
        } else {
            refreshMenu();
        }

    }

    public static final void stopLoading() {
        showLoading = false;
        statusText = null;
        GCanvas.hideSoftKeys = mode == MODE_GAME;
        GCanvas.resetKeys();
        if (mode == MODE_GAME) {
            notifyGame(true);
        }
    }

    /**
     * Finds where the line starting at breakPos ends for maxwidth pixels in font. Words are runs
     * of characters above space plus character 0x93, which joins words and is later turned into a
     * space; a space before ! ? : » or after « also joins. The line ends at a newline, the text
     * end or before the first overflowing word; the result is one past the break, or -1 when no
     * text is left.
     */
    private static final int nextBreak(int breakPos, String text, int font, int maxwidth) {
        int i = breakPos;
        int len = text.length();
        if (breakPos >= len) {
            return -1;
        }
        int mark = breakPos;
        while (true) {
            if (i < len) {
                int ch;
                if ((ch = text.charAt(i)) > ' ' || ch == '\u0093') {
                    ++i;
                    continue;
                }
                if (i < len - 1) {
                    ch = text.charAt(i + 1);
                    if (ch == '!' || ch == '?' ||
                            ch == ':' || ch == '\u00bb') {
                        i += 2;
                        continue;
                    }
                    if (i > 0 && text.charAt(i - 1) == '\u00ab') {
                        ++i;
                        continue;
                    }
                }
            }
            int w = GCanvas.getSubstringWidth(text, mark, i - mark, font);
            if (breakPos == mark && w > maxwidth) {
                // a single word is too wide: cut it
                while (true) {
                    // The first word is shortened one character at a time until it fits, taking
                    // one extra step back at '.', ',' or the ideographic full stop.
                    --i;
                    if (GCanvas.getSubstringWidth(text, mark, i - mark, font) < maxwidth) {
                        break;
                    }
                    int ch;
                    if ((ch = text.charAt(i)) != '.' && ch != ',' &&
                            ch != '\u3002') // Japanese Ideographic Full Stop
                    {
                        continue;
                    }
                    --i;
                }
                breakPos = i;
                break;
            }
            if (w <= maxwidth) {
                breakPos = i;
            }
            // Example: "ab cd" with room for "ab" but not "ab cd" keeps breakPos at the space (2)
            // and returns 3, so the caller takes "ab " trimmed to "ab" and continues at "cd".
            if (w > maxwidth || i >= len || text.charAt(i) == '\n') {
                break;
            }
            ++i;
        }
        if (breakPos < len) {
            ++breakPos;
        }
        return breakPos;
    }

    /**
     * Counts up to and including the last nonempty line, dropping trailing empty lines; if every
     * line is empty the full size is kept.
     */
    private static final int multiLineGetNonEmptyLines(Vector lines) {
        int i, l, ret;
        l = lines.size();
        ret = l;
        for (i = l - 1; i >= 0; i--) {
            String tmp = (String) lines.elementAt(i);
            if (tmp.length() > 0) {
                ret = i + 1;
                break;
            }
        }
        return ret;
    }

    /**
     * Wraps every item caption of the menu into lines and turns them into rows for the text
     * screen. Leading empty lines are dropped, runs of empty lines collapse to one, each item with
     * text is followed by one empty line, and trailing empty lines are cut. Each row copies item
     * 0's bytes, so all lines share its action, and gets a new dynamic string as caption.
     */
    private static final void prepareScrollText(int which, int font, int maxWidth, boolean showLoading) {


        int maxLines = 0;
        String line;
        if (showLoading) {
            Menu.startLoading(78);
        }
        Vector lines = new Vector(10, 2);
        byte[][] mitems = menuItems[which];
        int items = mitems.length;

        boolean lastEmpty = true;

        for (int i = 0; i < items; i++) {
            String text = RM.t(getMenuItemCaption(mitems[i]));
            // split the text into lines
            int next;
            for (int n = 0; n >= 0 && (next = nextBreak(n, text, font, maxWidth)) >= 0; n = next) {
                line = text.substring(n, next).trim();
                boolean empty = line.length() <= 0;
                // empty lines are only kept after a non-empty line
                if (!empty || !lastEmpty)
                {
                    lines.addElement(line.replace('\u0093', ' '));
                }
                lastEmpty = empty;
            }
            if (!lastEmpty)
            {

                lines.addElement("");
                lastEmpty = true;
            }
        }

        byte[] tmp = menuItems[which][0];
        int mi_size = tmp.length;
        maxLines = multiLineGetNonEmptyLines(lines);
        byte[][] textItems = new byte[maxLines][mi_size];
        RM.flushDynamicStrings(maxLines);

        for (int i = 0; i < maxLines; i++) {
            tmp = textItems[i];
            System.arraycopy(menuItems[which][0], 0, tmp, 0, mi_size);
            setMenuItemCaption(tmp, RM.createDynamicString((String) lines.elementAt(i)));
        }

        textScreenItems = textItems;
        if (showLoading) {
            Menu.stopLoading();
        }
    }

    /**
     * Sets the step count for the progress bar and repaints.
     */
    protected static final void onLoadingStart(int max) {
        progressBarMax = max;
        GCanvas.redraw();
    }

    /**
     * Records the step, starts the first splash once resource loading passes index 20, and
     * repaints on every 32nd step (0, 32, 64, ...).
     */
    public static final void onLoadingStep(int step) {
        progressCurrent = step;

        if (RM.getCurrentLoading() > 20) {
            if (currentSplash < 0) {
                startSplash(0);
            }
        }
        if ((progressCurrent & 31) == 0) {
            GCanvas.redraw();
        }

        GCanvas.idleTick();
    }

    /**
     * Ends startup step 2, letting handleSplash continue with step 3.
     */
    protected static final void onLoadingDone() {
        advanceSplashMode();
    }

    /**
     * The name is upper-cased for the store names; appending "" turns a missing property into the
     * text "null" instead of a null reference.
     */
    public static final void loadJadParams() {
        // Get the midlet name and version & make string.
        midletInfo[0] = readJad("MIDlet-Name") + "";
        midletInfo[0] = midletInfo[0].toUpperCase();
        midletInfo[1] = readJad("MIDlet-Version") + "";
        // force forced screen size
        int enforcedSize = GCanvas.getEnforcedSize(GCanvas.width, GCanvas.height);
        // The enforced size packs width into the high 16 bits and height into the low 16, e.g.
        // 0x00F00140 is 240 by 320; the JAD keys FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT override
        // each part.
        int enforcedHeight = enforcedSize & 0xffff;
        int enforcedWidth = (enforcedSize & ~0xffff) >> 16;

        GCanvas.setForcedSize(readJadInt("FORCEDSCREENWIDTH", enforcedWidth), readJadInt("FORCEDSCREENHEIGHT", enforcedHeight));
    }

    /**
     * Returns the trimmed property, or null when it is absent.
     */
    public static final String readJad(String key) {
        String tmp;
        if ((tmp = Tinlet.instance.getAppProperty(key)) != null) {
            tmp = tmp.trim();
        }
        return tmp;
    }

    /**
     * Read an integer property from the JAD file.
     * 
     * @param key
     *            The key of a property from the JAD file
     * @param defaultValue
     *            The default integer value.
     * @return The value assigned to the property, 1 for "Y", 0 for "N"
     */
    private static int readJadInt(String key, int defaultValue) {
        // Non-numeric values other than Y and N, like an absent key, leave the default.
        String value = readJad(key);
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                if ("Y".equals(value)) {
                    defaultValue = 1;
                } else if ("N".equals(value)) {
                    defaultValue = 0;
                }
            }
        }
        return defaultValue;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Replays pointer events queued by GCanvas in a 40-slot ring of three ints (type, x, y). On
     * the first call the reader jumps to the writer's position, so earlier events are not
     * replayed. A press remembers which hotspot it hit; a release acts only on that same hotspot
     * and only within 5 frames of the press, while longer drags become swipes.
     */
    private static final void handleTouchScreenInput() {
        // check if anything is awaiting process
        if (mCurrentTouchScreenEvent == -1) {
            mCurrentTouchScreenEvent = GCanvas.sCurrentTouchscreenEvent;
        }
        if (mCurrentTouchScreenEvent == -1) {
            return;
        }

        // The read index wraps from 39 to 0 before each read.
        while (mCurrentTouchScreenEvent != GCanvas.sCurrentTouchscreenEvent) {
            mCurrentTouchScreenEvent++;
            if (mCurrentTouchScreenEvent >= 40) {
                mCurrentTouchScreenEvent = 0;
            }
            int base = mCurrentTouchScreenEvent * 3;
            int type = GCanvas.sTouchscreenEvents[base + 0];
            crossHairTargetX = GCanvas.sTouchscreenEvents[base + 1];
            crossHairTargetY = GCanvas.sTouchscreenEvents[base + 2];

            int hs;
            switch (type) {
                case 0:
                    crossHairTargetX = crossHairTargetY = -1;
                    break;
                case 1: // press
                    // Press candidates in order: item, click, menu action, and menu hotspot only
                    // when no action hotspot matched; each later match overwrites the earlier one.
                    sSwipeLastY = sSwipeStartY = crossHairTargetY;
                    sSwipeSpeedY = 0;
                    sClickStartFrame = GCanvas.getGlobalFrameCount();
                    crossHairVisible = true;
                    // check if the point was clicked on any of the registered hotspots
                    hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                            TOUCHSCREEN_INTERNAL_EVENT_MENU_ITEM);
                    if (hs >= 0) {
                        mInternalTouchSelection = hs;
                    }
                    hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                            TOUCHSCREEN_INTERNAL_EVENT_CLICK);
                    if (hs > 0) {
                        mInternalTouchSelection = hs;
                    }
                    hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                            TOUCHSCREEN_INTERNAL_EVENT_MENU_ACTION);
                    if (hs >= 0) {
                        mInternalTouchSelection = hs;
                    } else {
                        hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                                TOUCHSCREEN_INTERNAL_EVENT_MENU_HOTSPOT);
                        if (hs >= 0) {
                            mInternalTouchSelection = hs;
                        }
                    }
                    break;
                case 2: // drag
                    // start swiping once the pointer is held long enough or moved far enough
                    if (sSwiping || GCanvas.getGlobalFrameCount() - sClickStartFrame > 5 ||
                            Math.abs(sSwipeStartY - crossHairTargetY) > 10) {
                        sSwiping = true;
                        // Speed is the pixel movement since the last drag event, applied by
                        // handleMenuSwipe; starting a swipe cancels the pending tap.
                        sSwipeSpeedY = sSwipeLastY - crossHairTargetY;
                        sSwipeLastY = crossHairTargetY;
                        mInternalTouchSelection = -1;
                        crossHairVisible = false;
                    }
                    break;
                case 3: // release
                    crossHairVisible = false;
                    sSwipeLastY = sSwipeStartY = -1;
                    sSwiping = false;
                    crossHairVisible = false;
                    // Releases more than 5 frames after the press count as drags and trigger
                    // nothing.
                    if (GCanvas.getGlobalFrameCount() - sClickStartFrame > 5) { // dragging
                        break;
                    }
                    sClickStartFrame = -1;
                    hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                            TOUCHSCREEN_INTERNAL_EVENT_SOFTKEY);
                    int key;
                    // Soft key hotspots are matched on release alone, without the press check, and
                    // turn into simulated key codes.
                    if (hs > 0) {
                        switch (hs) {
                            case 1:
                                key = -6; // left soft key
                                break;
                            case 2:
                                key = 0;
                                break;
                            case 3:
                                key = -7; // right soft key
                                break;
                            default:
                                key = 0;
                                break;
                        }
                        GCanvas.simulateKeyPress(key);
                        break;
                    }
                    hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                            TOUCHSCREEN_INTERNAL_EVENT_MENU_ITEM);
                    // An item must be released over the row it was pressed on; it is selected
                    // without moving the list and then activated.
                    if (hs >= 0 && hs == mInternalTouchSelection) {
                        if (hs != selectedItem) {
                            setSelection(currentMenu, hs, 0, false, true);
                        }
                        menuItemSelected();
                    } else {
                        hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                                TOUCHSCREEN_INTERNAL_EVENT_VKEY);
                        if (hs > 0 && hs == mInternalTouchSelection) {
                            GCanvas.simulateVKeyPress(hs);
                        } else {
                            hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                                    TOUCHSCREEN_INTERNAL_EVENT_MENU_ACTION);
                            if (hs >= 0 && hs == mInternalTouchSelection) {
                                performMenuAction(hs);
                            } else {
                                hs = pickHotspots(crossHairTargetX, crossHairTargetY,
                                        TOUCHSCREEN_INTERNAL_EVENT_MENU_HOTSPOT);
                                if (hs >= 0 && hs == mInternalTouchSelection) {
                                    if (hs != selectedItem) {
                                        setSelection(currentMenu, hs, 0, false, true);
                                    } else {
                                        menuItemSelected();
                                    }
                                }
                                // In splash mode any other tap simulates the skip key.
                                if (mode == MODE_SPLASH) { // in splash
                                    // let's skip splash
                                    GCanvas.simulateVKeyPress(1040);
                                }
                            }
                        }
                    }
                    mInternalTouchSelection = -1;
                    break;
            }

            // toggle swiping whenever user presses/drags
            if (initialized()) {
                // Each processed event gives the swipe logic a step when the menu is taller than
                // its space.
                if (menuNeedsScrolling(currentMenu)) {
                    handleMenuSwipe(currentMenu);
                }
            }
        }
    }

    /**
     * Registers a hotspot aligned like an image anchored with the given Graphics flags.
     * Soft key hotspots are enlarged by 12 pixels on each side.
     * @param x left border
     * @param y top border
     * @param x2 right border
     * @param y2 bottom border
     * @param type TOUCHSCREEN_INTERNAL_EVENT_
     * @param data  something arbitrary to be returned when the hotspot is picked
     * @param alignment alignment (see Graphics flags for more info)
     * @see pickHotspots
     */
    public static final void addHotspotAligned(int x, int y, int x2, int y2,
            int type, int data, int alignment) {
        // Anchoring moves the box by half or all of its size: with HCENTER, x 100 and x2 140
        // become 80 and 120.
        if ((alignment & Graphics.HCENTER) != 0) {
            int shifted = (x2 - x) >> 1;
            x -= shifted;
            x2 -= shifted;
        }
        if ((alignment & Graphics.RIGHT) != 0) {
            int shifted = (x2 - x);
            x -= shifted;
            x2 -= shifted;
        }
        if ((alignment & Graphics.VCENTER) != 0) {
            int shifted = (y2 - y) >> 1;
            y -= shifted;
            y2 -= shifted;
        }
        if ((alignment & Graphics.BOTTOM) != 0) {
            int shifted = (y2 - y);
            y -= shifted;
            y2 -= shifted;
        }
        if (type == TOUCHSCREEN_INTERNAL_EVENT_SOFTKEY) {
            x -= 12;
            y -= 12;
            x2 += 12;
            y2 += 12;
        }
        addHotspot(x, y, x2, y2, type, data);
    }

    /**
     * Registers a hotspot; usually called while drawing the menu to ensure alignment.
     * @param x left border
     * @param y top border
     * @param x2 right border
     * @param y2 bottom border
     * @param type TOUCHSCREEN_INTERNAL_EVENT_
     * @param data  something arbitrary to be returned when the hotspot is picked
     * @see pickHotspots
     */
    public static final void addHotspot(int x, int y, int x2, int y2, int type, int data) {
        addHotspot(null, x, y, x2, y2, type, data);
    }

    /**
     * Packs type into the high byte and data into the low 24 bits of slot 4. With a Graphics the
     * box is cut to the current clip and dropped if nothing remains; the slot is then reused by
     * the next registration because the count is not advanced.
     */
    private static void addHotspot(Graphics g, int x, int y, int x2, int y2, int type, int data) {
        // 0 = x
        // 1 = y
        // 2 = x2
        // 3 = y2
        // 4 = type | data
        int base = numHotspotsActive * 5;
        hotspots[base + 0] = x;
        hotspots[base + 1] = y;
        hotspots[base + 2] = x2;
        hotspots[base + 3] = y2;
        hotspots[base + 4] = type | data;


        if (g != null) {
            RM.intersectRect(hotspots, base,
                    g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            if (RM.isRectEmpty(hotspots, base)) {
                return;
            }
        }
        ++numHotspotsActive;
    }

    /**
     * Only the first hotspot containing the point is considered.
     *
     * @param x
     * @param y
     * @param type  internal touchscreen logic FLAGS to use, 0 for any
     * @return id of returning touchscreen event or -1 if none found
     */
    public static final int pickHotspots(int x, int y, int type) {
        return pickHotspots(x, y, type, null);
    }

    /**
     * Scans in registration order and stops at the first box containing the point; if that box has
     * another type the result is -1, even when a later matching box also contains the point. Type
     * 0 accepts any. The data is returned without the type bits, and the box is copied out when
     * rect_r is given.
     */
    private static final int pickHotspots(int x, int y, int type, int rect_r[]) {
        int result = -1;
        int index = 0;
        int base = 0;
        while (index < numHotspotsActive) {
            if (!RM.rectContains(hotspots, base, x, y)) {
                ++index;
                base += 5;
                continue;
            }
            int id = hotspots[base + 4];
            if (type == 0 || (id & 0xff000000) == type) {
                result = id & 0x00ffffff;
                if (rect_r != null) {
                    rect_r[0] = hotspots[base + 0];
                    rect_r[1] = hotspots[base + 1];
                    rect_r[2] = hotspots[base + 2];
                    rect_r[3] = hotspots[base + 3];
                }
            }
            break;
        }
        return result;
    }

    /**
     * Overwrites bytes 3 and 4 of menu m's definition; the change shows the next time setSelection
     * updates soft buttons.
     */
    public static final void setSoftkeys(int m, int lsk, int rsk) {
        byte[] t = menus[m];
        t[SCR_LSK] = (byte) lsk;
        t[SCR_RSK] = (byte) rsk;
    }

    public static void showUpDownArrows(boolean show) {
        sShowUpDownArrows = show;
    }

    /**
     * Item 0 is the upper-cased name and 1 the version; indices 2 and up give null.
     */
    public static String getMidletInfo(int item) {
        return item < 2 ? midletInfo[item] : null;
    }

    /**
     * Writes any byte of a menu definition, such as the type at SCR_TYPE or the soft key ids.
     */
    public static void setMenuOption(int menu, int index, byte value) {
        menus[menu][index] = value;
    }
}
