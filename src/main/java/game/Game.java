/*
 * Runs a turn-based tank game and the menu hooks around it. Each onInput call moves input, the
 * camera and three logic sub-steps forward, and onDraw paints a cached landscape, the tanks, the
 * projectiles, the explosion flashes and the HUD strips. Players sit in the packed
 * gamestate_players array, which gamelayer_init and gamelayer_resetWithRandomLandscape copy into
 * gamefield_tanks. Turns pass through gamestate_nextPlayer once the field is idle. A match runs
 * from the settings panel through newgamepanel_saveSettings, shopping for each human in turn,
 * startRound, gamelayer_roundEnded and the scoreboard, then loops back to shopping until the round
 * count is reached. Progress is stored as one flat int array that saveGame writes and loadGame
 * reads back field by field in the same order.
 */
package game;

import game.dirtfield.DirtFieldBase;
import game.dirtfield.DirtField_SpansNoBuffer;

import handson.Handson;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import telvavio.GCanvas;
import telvavio.Menu;
import telvavio.RM;
import telvavio.math3d.Point2D;
import telvavio.mmapi.Sound;
import telvavio.render2d.sprites.midp10.SpriteRenderer;

public final class Game
{
    /**
     * Set by the constructor, so the last Game created is the one the static and instance.* calls
     * reach.
     */
    public static Game instance = null;
    public SpriteRenderer mSpriteRenderer;
    private Image mLandscapeBuffer;

    /**
     * Counts onInput calls since the last restart. It gates the first CPU's startup delay in
     * gamelayer_update and the every-tenth-frame damage in gamelayer_checkForCPUSkip.
     */
    protected int mFrame;
    private boolean mDrawingAttractMode = false;
    private boolean mDontInitShutter = false;
    /**
     * Runs from 0 to 2 inside update(). Touch handling, dirt settling, tank updates and swipe
     * momentum only run when it is 0, while weapons advance on all three passes.
     */
    private int mCurrentUpdateIteration = -1;
    /**
     * A value of -1 means no bar has been drawn since menuSelectionBarReset, so the next
     * menuDrawSelectionBar call takes the item's position and width directly.
     */
    private int mMenuSelectionBarY;
    private int mMenuSelectionBarW;
    private int mMenuSelectionBorderColor;
    private int mShopCurrentItem = -1;
    private int mShopCurrentTank = -1;
    private int SHOP_TITLE_PADDING_TOP = 4;
    private int SHOP_TITLE_PADDING_BOTTOM = 4;
    private int SHOP_TITLE_PADDING_LEFT = 5;
    private boolean mDrawingFinalSplash;
    /**
     * These are parallel arrays filled by buildSortedWeaponList in ascending price order. A zero
     * price marks the unused tail, because weapons priced 0 or less are never inserted.
     */
    private int mSortedWeapons[];
    private int mSortedWeaponPrices[];
    /**
     * Holds gamestate_players ordered by wins, most first, as filled by scoreboard_sortTanks.
     * scoreboard_done takes entry 0 as the match winner.
     */
    private Tank mScoreBoardTanks[] = new Tank[4];
    private boolean mResumeMusicAfterInterrupt;

    private int mCurrentRuleset;

    public boolean gamefield_fullscreen = false;
    public DirtFieldBase gamefield_dirtField;
    private Weapon[] gamefield_weapons;
    public Tank[] gamefield_tanks;

    /**
     * Screen-space explosion boxes gathered during one gamefield_render call. The flash loop reads
     * each entry as x, y and diameter.
     */
    private int gamefield_explosions[] = new int[2000];
    private int gamefield_numExplosions = 0;

    public int gamestate_wind;
    public int gamestate_gravity = 20;
    public int gamestate_round;
    /**
     * Kept packed from index 0 because count() stops at the first null. newgamepanel_saveSettings
     * and loadGame add humans first and CPUs after, and the save layout depends on that order.
     */
    public Tank[] gamestate_players;
    public int gamestate_currentPlayerIndex;
    public boolean gamestate_waitingForWeapons;
    public boolean gamestate_atTitleScreen;

    public int gamestate_rounds;
    public int gamestate_difficulty;
    public int gamestate_humans;
    private boolean gamestate_showTutorial;
    private boolean gamestate_roundInProgress = false;

    public int gamestate_cpus;
    public int gamestate_spawnedWeapons;
    public boolean gamestate_vibration;

    private boolean gamelayer_gameInProgress;
    private boolean gamelayer_cpuSkip;
    private boolean gamelayer_stopped;
    private boolean gamelayer_chromeVisible;
    /**
     * Seed of the current landscape. It is written into the save, so a resumed round can reseed
     * GCanvas with it instead of drawing a new one.
     */
    private int gamelayer_currentSeed;
    GameSprite gamelayer_angleIndicator;
    private boolean mFirstPlayer = false;

    /**
     * mSwipeCameraLastX is -1 when no drag is active. mSwipeSpeedX is the view shift in pixels
     * applied per step, and it decays in gamelayer_updateSwipeCamera().
     */
    private int mSwipeCameraLastX = -1;
    private int mSwipeSpeedX = 0;

    /**
     * Slot of the last touch event already processed in GCanvas's ring buffer. A value of -1 means
     * unseeded, so the next handleTouchScreenInput call starts from the newest event and drops
     * older ones.
     */
    private int mCurrentTouchScreenEvent = -1;
    /**
     * The hotspot under the finger at touch-down. A tap only fires when the release lands on this
     * same hotspot.
     */
    private int mInternalHotspotId = -1;
    /**
     * The hotspot key that is simulated as held while the finger stays down. While it is set,
     * drags neither aim nor swipe.
     */
    private int mPressedContKey = -1;

    private int newgamepanel_humans = 1;
    private int newgamepanel_cpus = 1;
    private int newgamepanel_difficulty = 1;
    private int newgamepanel_rounds = 5;
    private Tank[] newgamepanel_cpuTanks;

    private static int[] sPlayerColors = { 0xff7fffff, 0xffff7fff, 0xff7fff7f, 0xffffff7f };
    /**
     * Null or a one-element array means there is no usable save. clearSaveGame writes the
     * one-element form.
     */
    private int[] mSaveGame;
    private boolean chrome_powerVisible;
    /**
     * chrome_power is fixed point, where 10240000 is full power. chrome_wind is ten times
     * gamestate_wind, which keeps one decimal of the wind for the HUD label.
     */
    private int chrome_power, chrome_wind;

    /**
     * Fill and border colours shared by the HUD strips, the shop rows and the demo label.
     */
    private int COLOR_BAR = 0x3000;
    private int COLOR_BAR_BORDER = 0x8000;
    /**
     * When set, the next draw clears the HUD areas and chrome_render_ultralow repaints them.
     * Otherwise both are skipped and the previous HUD pixels stay on screen.
     */
    private boolean mRedrawWeaponHud = false;

    /**
     * Horizontal camera centre in dirt-field pixels. updateCamera moves it a third of the way
     * toward mCameraTargetX on each call.
     */
    private int mCameraX;
    private int mCameraTargetX;
    private Weapon mCameraTargetWeapon;
    private int mCameraTargetWeaponIndex;
    private static final int CAMERAMODE_LANDSCAPE = 0;
    private static final int CAMERAMODE_AIMING = 1;
    /**
     * In CAMERAMODE_LANDSCAPE, keys and drags scroll the view. In CAMERAMODE_AIMING, they pick
     * weapons, turn the barrel, drive or charge a shot.
     */
    public int mInputMode = CAMERAMODE_LANDSCAPE;
    /**
     * Global frame of the last logic sound played, or -1. It rate-limits sounds and makes
     * gamefield_isReady wait 5 frames after one.
     */
    private int mLastFrameWithLogicsound = -1;
    /**
     * Indexed by soundKind. Each kind plays at most once per turn until sfxReset clears it.
     */
    private boolean[] mSfxPlayed = new boolean[2];
    /**
     * Set by calcAspectRatio to (100 * w / h) << 10. It is used as the logical width across which
     * tanks are spread.
     */
    public int mAspectRatio = -1;

    private static final int CONTROLLER_HUMAN = 0;
    private static final int CONTROLLER_CPU = 1;

    // weapon key of the "move" item, which drives the tank instead of firing
    private static final int WEAPON_MOVE = 41;

    private final static int LINESCROLLER_MENUCAPTION = 0;
    private final static int LINESCROLLER_DETAILEDMETEXT = 1;
    private final static int LINESCROLLER_ALLMENUTITLES = 2;
    private final static int NUM_LINESCROLLERS = 10;

    /**
     * Global frame at which each line scroller was last restarted. lineScrollerDraw measures its
     * bounce phase from this value.
     */
    private static int[] sLineScrollers = new int[NUM_LINESCROLLERS];

    public Game() {
        instance = this;
    }

    /**
     * The order matters. gamestate_init allocates gamestate_players, which the title screen fills.
     * The landscape buffer is created last because viewportGetWidth and viewportGetHeight read
     * gamefield_dirtField, which only exists after eaglview_goToTitleScreen has run
     * gamelayer_init.
     */
    private void onInit() {
        gamestate_init();

        menuSelectionBarReset();

        mSpriteRenderer = new SpriteRenderer();
        mSpriteRenderer.init(66);

        checkForSaveGame();

        eaglview_goToTitleScreen();

        mLandscapeBuffer = Image.createImage(viewportGetWidth(), viewportGetHeight());
    }

    private void doRestart() {
        clearTouchScreenQueue();
    }

    /**
     * Clears the strips around the play area to black before rendering. When the HUD is dirty, the
     * bottom bar and the top wind row are cleared so chrome_render_ultralow can repaint them.
     * Otherwise only the soft-key row below the HUD is cleared, so the untouched HUD survives.
     */
    private void draw(Graphics g) {
        final int width = GCanvas.getWidth();
        int bottom;

        g.setColor(0x000000);

        if (mRedrawWeaponHud) {
            // viewportGetBottom sits above the weapon bar, so the clear from here down also wipes
            // the bar that is about to be redrawn.
            bottom = viewportGetBottom();

            g.fillRect(0, 0, width, GCanvas.getFontHeight(1) + 1);
        } else {
            bottom = GCanvas.getHeight() - GCanvas.getFontHeight(0) - 1;
        }

        g.fillRect(0, bottom, width, GCanvas.getHeight() - bottom);

        gamelayer_render(g);
    }

    public final int updateSoftButtonState() {
        return 0;
    }

    public final void onDraw(Graphics g) {
        GCanvas.pushClip(g);
        GCanvas.clipRect(g, 0, 0, GCanvas.getWidth(), GCanvas.getHeight());

        draw(g);

        GCanvas.popClip(g);
    }

    /**
     * One frame of logic: keys first, then camera easing, then the three sub-steps in update().
     * The camera therefore follows weapons as they stood before this frame's movement.
     */
    public final void onInput()
    {
        mFrame++;

        updateInput();
        updateCamera();
        update();
    }

    public final boolean peekInput() {
        return false;
    }

    /**
     * For menu 0, image 6 is drawn centred at y = 3. If the first item would start above that
     * image's height plus 6 pixels, the caption is pushed down by the shortfall. The return value
     * is 2 only for this menu.
     */
    public final int drawCustomMenu(Graphics g, int menu) {
        int adjustmentPixels = 0;
        switch (menu) {
            case 0:
            {
                int menuItemTop = Menu.getMenuItemTop();
                int minTop = RM.getHeight(6) + 3 + 3;

                if (menuItemTop < minTop) {
                    Menu.setMenuCaptionOffset(minTop - menuItemTop);
                }

                final int width = RM.getWidth(6);

                GCanvas.drawImage(g, 6, GCanvas.getWidth() - width >> 1, 3);

                adjustmentPixels = 2;
                break;
            }
        }

        return adjustmentPixels;
    }

    public final void drawCustomMenuBackground(Graphics g, int menu) {
        // If Handson draws an outro screen, nothing else is painted. When Menu.getMode() is 0, no
        // background is drawn here.
        if (Handson.menuDrawOutroScreen(g, menu)) {
            return;
        }

        if (Menu.getMode() != 0) {
            g.setColor(0xff001500);
            g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());

            mDrawingAttractMode = false;
        }
    }

    /**
     * Runs three logic passes per frame, so weapons move three steps per drawn frame. The angle
     * indicator is then synced to a human's barrel so it follows keys and touches made during the
     * passes.
     */
    private void update()
    {
        for (mCurrentUpdateIteration = 0; mCurrentUpdateIteration < 3; mCurrentUpdateIteration++) {
            gamelayer_update();
            gamelayer_updateSwipeCamera();
        }

        if (gamestate_currentPlayer() != null
            && gamestate_currentPlayer().controller == CONTROLLER_HUMAN)
        {
            gamelayer_setAngleIndicatorFromTank(gamestate_currentPlayer());
        }
    }

    public final boolean menuHighlightSelection() {
        return true;
    }

    private void menuSelectionBarReset() {
        mMenuSelectionBarY = -1;
        mMenuSelectionBarW = -1;
    }

    /**
     * Draws the highlight behind the selected item and returns true, so the default bar is never
     * drawn. On menu 24 nothing is drawn. On menu 18 only a border is drawn, with no horizontal
     * padding.
     */
    public final boolean menuDrawSelectionBar(Graphics g, int x, final int y, final int h) {
        final int currentMenu = Menu.getCurrentMenu();

        if (currentMenu == 24)
            return true;

        int curSelHPadding = 5;
        final int curSelVPadding = 0;

        boolean drawFill = true;

        switch (currentMenu) {
            case 18:
                curSelHPadding = 0;
                drawFill = false;
                break;
        }

        final int finalH = h - curSelVPadding * 2;
        // finalH equals h here because the vertical padding is 0, so the inset is 0. The & ~1
        // keeps the inset even so that halving it splits it evenly above and below.
        final int inset = (h - finalH) & ~1;

        // Multiplying by 1 << 10 and shifting back by 10 leaves the difference unchanged. The bar
        // therefore reaches y in one call. For example, y = 80 with a previous value of 60 gives
        // diff 20 and a new value of 80.
        final int diffY = ((y - mMenuSelectionBarY) * (1 << 10)) >> 10;

        if (mMenuSelectionBarY == -1 || diffY == 0)
            mMenuSelectionBarY = y;
        else
            mMenuSelectionBarY += diffY;

        final int cSelCaption = Menu.getMenuItemCaption(currentMenu, Menu.getSelection());
        final String s = RM.t(cSelCaption);
        final int fontId = 4;
        final int tw = GCanvas.getStringWidth(s, fontId);
        // The bar is the caption width in font 4 plus 5 pixels on each side. For example, a
        // 60-pixel caption gives a 70-pixel bar.
        final int targetSelW = tw + 2 * curSelHPadding;
        final int diffW = ((targetSelW - mMenuSelectionBarW) * (1 << 10)) >> 10;

        if (mMenuSelectionBarW == -1 || diffW == 0)
            mMenuSelectionBarW = targetSelW;
        else
            mMenuSelectionBarW += diffW;

        int finalX = x;
        int finalW = GCanvas.getWidth() - x;

        // centered bar sized to the caption, except for shop and game settings
        if (currentMenu != 18 && currentMenu != 15) {
            finalX = (GCanvas.getWidth() - mMenuSelectionBarW) / 2;
            finalW = mMenuSelectionBarW;
        }

        GCanvas.pushClip(g);

        // The clip runs from the bar's left edge to the right of the screen, so the fill and
        // border cannot spill left of finalX.
        g.setClip(finalX, g.getClipY(), GCanvas.getWidth() - finalX, g.getClipHeight());

        if (drawFill) {
            g.setColor(0xff003000);
            g.fillRect(finalX, mMenuSelectionBarY + (inset >> 1), finalW, finalH);
        }

        mMenuSelectionBorderColor = 0xff008000;
        g.setColor(mMenuSelectionBorderColor);
        g.drawRect(finalX, mMenuSelectionBarY + (inset >> 1), finalW - 1, finalH);

        GCanvas.popClip(g);

        return true;
    }

    /**
     * Draws the shop header as three rows. The first row has the caption on the left and the
     * shopper's name on the right, the second has the cash line, and the third has text 315 in a
     * line scroller. The bar height is 3 font heights plus 8 pixels of padding, for example 3 * 12
     * + 8 = 44. This matches menuGetCustomItemTop(18) when fontId has the same height as font 0.
     * mShopCurrentTank must point at a player.
     */
    private void drawShopCaption(Graphics g, final int fontId, final String caption, final int y, final int anchor) {
        final int fs = GCanvas.getFontHeight(fontId);
        final int cnt = 3;  // title row, cash row, scrolling text row
        final int hp = fs * cnt;
        final int padding = SHOP_TITLE_PADDING_TOP + SHOP_TITLE_PADDING_BOTTOM;
        final int totalHeight = hp + padding;

        final int cash = gamestate_players[mShopCurrentTank].cash;

        g.setColor(COLOR_BAR);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), totalHeight);

        g.setColor(COLOR_BAR_BORDER);
        g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, totalHeight);

        int yoff = g.getClipY() + SHOP_TITLE_PADDING_TOP;
        int fx = Math.max(0, g.getClipX() + SHOP_TITLE_PADDING_LEFT);
        int rightInset = Math.max(0, SHOP_TITLE_PADDING_LEFT);

        GCanvas.drawString(g, fontId, caption, fx, yoff, anchor);
        // The anchor's LEFT bit is swapped for RIGHT, so the name ends rightInset pixels from the
        // screen edge while keeping the caption's vertical anchor.
        GCanvas.drawString(g, fontId, gamestate_players[mShopCurrentTank].name, GCanvas.getWidth() - rightInset, yoff, anchor & ~Graphics.LEFT | Graphics.RIGHT);

        yoff += fs;

        RM.prepareVarText(13, new String[] { String.valueOf(cash) });

        GCanvas.drawString(g, fontId, RM.t(13), fx, yoff, anchor);

        yoff += fs;

        // The scroll width is the clip width less both side insets. For example, a clip of 240
        // with fx 5 pixels in gives 240 - 5 - 5 = 230.
        final int deltaClip = -Math.max(0, fx - g.getClipX());
        final int sw = g.getClipWidth() - rightInset + deltaClip;

        if (lineScrollerDraw(LINESCROLLER_MENUCAPTION, g, RM.t(315), 1, fx, yoff, anchor, sw)) {
            Menu.scheduleMenuRefresh();
        }
    }

    /**
     * Draws one shop row in two lines: the scrolling weapon caption, then a centred ammo count
     * with "+sell price" to its left and "-buy price" to its right. The cursor row also gets a
     * highlight and the sell and buy arrows. The weapon is found by matching the row's caption
     * text against the captions of the weapon range in rules 16 and 17, so two weapons sharing a
     * caption resolve to the lower index.
     */
    private void drawShopLine(Graphics g, int fontId, String captionFromMenu, final int y, final int anchor)
    {
        menuGetTextSpacingForMenu(18, fontId);

        final Tank shopPlayer = gamestate_players[mShopCurrentTank];
        int weaponIndex = -1;
        final int weaponIndexLow = instance.getRuleValueInt(16);
        final int weaponIndexHigh = instance.getRuleValueInt(17);
        final String shopItemLabel = RM.t(Menu.getMenuItemCaption(Menu.getCurrentMenu(), Menu.sCurrentDrawnItem));

        for (int tempi = weaponIndexLow; tempi <= weaponIndexHigh; tempi++) {
            if (RM.t(RM.getValue(67, tempi, 0)).equals(shopItemLabel)) {
                weaponIndex = tempi;
                break;
            }
        }

        final int price = RM.getValue(67, weaponIndex, 2);
        final String priceString = String.valueOf(price);
        // selling returns 75% of the price
        final String sellPriceString = String.valueOf(price * 768L >> 10);
        // canBuy requires at least the full price in cash. canSell only requires one unit of ammo.
        // The arrow frame is chosen from these flags, 1 or 3 for sell and 0 or 2 for buy.
        final int weaponAmmo = shopPlayer.getWeaponAmmo(weaponIndex);
        final boolean canBuy = shopPlayer.cash >= price;
        final boolean canSell = weaponAmmo > 0;

        final int ammoWidth = GCanvas.getStringWidth(String.valueOf(99), fontId);
        final int arrowSize = GCanvas.getSpriteWidth(2);
        final int arrowSizeY = GCanvas.getSpriteHeight(2);
        final int fontHeight = GCanvas.getFontHeight(fontId);

        // Vertical centre of the second line, measured from the row top. For example, font height
        // 12 and arrow height 16 give 12 + 8 = 20, with the ammo text starting at 20 - 6 = 14.
        // This fits within the 28-pixel row that menuGetTextSpacingForMenu(18) reserves.
        final int textRowY = fontHeight + (Math.max(fontHeight, arrowSizeY) >> 1);
        final int textOff = textRowY - (fontHeight >> 1);
        final int priceSellPriceOff = textRowY - (GCanvas.getFontHeight(1) >> 1);
        // The cursor row is the one whose caption id equals the selected item's caption id. Its
        // weapon index is stored in mShopCurrentItem for the sell and buy actions and for the
        // description action 25.
        final boolean isCursorRow =
                Menu.getMenuItemCaption(18, Menu.getSelection()) == RM.getValue(67, weaponIndex, 0);

        g.setColor(COLOR_BAR);
        g.fillRect(g.getClipX(), y + 1, g.getClipWidth(), fontHeight - 2);

        GCanvas.getStringWidth(captionFromMenu, fontId);

        if (lineScrollerDraw(LINESCROLLER_DETAILEDMETEXT, g, captionFromMenu, fontId, g.getClipX(), y, anchor, g.getClipWidth())) {
            Menu.scheduleMenuRefresh();
        }

        final int ammoCenterX = g.getClipX() + (g.getClipWidth() >> 1);

        if (isCursorRow) {
            mShopCurrentItem = weaponIndex;

            g.setColor(mMenuSelectionBorderColor);
            g.fillRect(ammoCenterX - ammoWidth / 2 - 1, y + textOff, ammoWidth + 2, fontHeight - 1);

            // sell arrow
            GCanvas.drawSpriteWithHotspot(g,
                    2,
                    ammoCenterX - 3 - ammoWidth - arrowSize / 2,
                    y + textRowY,
                    canSell ? 1 : 3,
                    268435456,
                    27);

            // buy arrow
            GCanvas.drawSpriteWithHotspot(g,
                    2,
                    ammoCenterX + 3 + ammoWidth - arrowSize / 2,
                    y + textRowY,
                    canBuy ? 0 : 2,
                    268435456,
                    28);
        }

        GCanvas.drawString(g, fontId, String.valueOf(weaponAmmo), ammoCenterX, y + textOff, Graphics.HCENTER);

        {
            final String minus = "-";
            final String plus = "+";
            final int stringWidth = GCanvas.getStringWidth(minus, 1);
            // The buy price starts 6 pixels right of the arrow zone, and the sell price ends 6
            // pixels left of it. Their signs are placed by measured string width so each number
            // sits flush against its sign.
            final int buyPriceX = ammoCenterX + arrowSize + ammoWidth / 2 + 6;

            GCanvas.drawString(g, 1, minus, buyPriceX, y + priceSellPriceOff, Graphics.LEFT);
            GCanvas.drawString(g, 1, priceString, stringWidth + buyPriceX, y + priceSellPriceOff, Graphics.LEFT);

            final int sellPriceX = ammoCenterX - arrowSize - ammoWidth / 2 - 6;

            GCanvas.drawString(g, 1, sellPriceString, sellPriceX, y + priceSellPriceOff, Graphics.RIGHT);
            GCanvas.drawString(g, 1, plus, sellPriceX - GCanvas.getStringWidth(sellPriceString, 1), y + priceSellPriceOff, Graphics.RIGHT);
        }
    }

    /**
     * Draws one game-settings row: the label at the clip's left, and the value centred in a fixed
     * box on the right. The box width is the widest of captions 326 to 329 plus two arrow widths,
     * so the arrows do not move as the difficulty text changes. The arrows are only drawn on the
     * selected row.
     */
    private void drawGameSettingLine(Graphics g, int fontId, String caption, int y, int anchor) {
        final int whichItem = Menu.getMenuItemIndex(15, caption);
        final int fontHeight = GCanvas.getFontHeight(fontId);
        final int lineHeight = Math.max(GCanvas.getSpriteHeight(3), fontHeight);
        int maxValueW = -1;

        // widest difficulty caption
        for (int tempi = 326; tempi <= 329; tempi++) {
            int w = GCanvas.getStringWidth(RM.t(tempi), fontId);
            if (w > maxValueW) {
                maxValueW = w;
            }
        }

        // Centres the text inside a line as tall as the larger of the arrow sprite and the font.
        // This is the same spacing menuGetTextSpacingForMenu(15) returns.
        final int textY = y + (lineHeight >> 1) - (fontHeight >> 1);

        GCanvas.drawString(g, fontId, caption, g.getClipX(), textY, anchor);

        final int rightX = g.getClipWidth() + g.getClipX();
        final int spriteWidth = GCanvas.getSpriteWidth(3);
        final int leftArrowX = rightX - (maxValueW + spriteWidth * 2);

        if (whichItem == Menu.getSelection()) {
            GCanvas.drawSpriteWithHotspot(g,
                    3,
                    leftArrowX,
                    y + (lineHeight >> 1),
                    1,
                    268435456,
                    27);

            GCanvas.drawSpriteWithHotspot(g,
                    3,
                    rightX - spriteWidth,
                    y + (lineHeight >> 1),
                    0,
                    268435456,
                    28);
        }

        String value = null;

        // Row indexes 0 to 3 map to humans, CPUs, rounds and difficulty, in the same order
        // performGameSettingsSpecificMenuAction uses. A difficulty outside 0 to 3 leaves value
        // null, so nothing is drawn.
        switch (whichItem) {
            case 0:
                value = String.valueOf(newgamepanel_humans);
                break;
            case 1:
                value = String.valueOf(newgamepanel_cpus);
                break;
            case 2:
                value = String.valueOf(newgamepanel_rounds);
                break;
            case 3:
                int valueId = -1;

                switch (newgamepanel_difficulty) {
                    case 0:
                        valueId = 326;
                        break;
                    case 1:
                        valueId = 327;
                        break;
                    case 2:
                        valueId = 328;
                        break;
                    case 3:
                        valueId = 329;
                        break;
                }

                if (valueId != -1) {
                    value = RM.t(valueId);
                }
                break;
        }

        if (value != null) {
            GCanvas.drawString(g,
                    fontId,
                    value,
                    leftArrowX + (rightX - leftArrowX >> 1) - (GCanvas.getStringWidth(value, fontId) >> 1),
                    textY,
                    anchor);
        }
    }

    /**
     * Returns true when the item was drawn here. On menu 15, slot 1 falls through to the generic
     * title bar and every other slot is a settings row in font 1. On menu 18, slot 1 is the shop
     * header, slots 0 and 2 are shop rows, and other slots are left to the default drawing.
     */
    public final boolean menuDrawItem(Graphics g, int fontId, String caption, int y, int anchor, int slot) {
        switch (Menu.getCurrentMenu()) {
            case 15:
                if (slot != 1) {
                    drawGameSettingLine(g, 1, caption, y, anchor);
                    return true;
                }

                break;
            case 18:
                if (slot == 1) {
                    drawShopCaption(g, fontId, caption, y, anchor);
                    return true;
                }

                if (slot == 0 || slot == 2) {
                    drawShopLine(g, fontId, caption, y, anchor);
                    return true;
                }

                return false;
        }

        if (slot == 1) {
            final int h = GCanvas.getFontHeight(fontId);

            g.setColor(COLOR_BAR);
            g.fillRect(0, 0, GCanvas.getWidth(), h);
            g.setColor(COLOR_BAR_BORDER);
            g.drawLine(0, h, GCanvas.getWidth(), h);

            // The scroll width is the clip width limited to the screen, so a clip reaching past
            // either edge does not let the title scroll off-screen.
            final int rightEdge = Math.min(g.getClipX() + g.getClipWidth(), GCanvas.getWidth());
            final int leftEdge = Math.max(g.getClipX(), 0);
            int width = rightEdge - leftEdge;

            if (lineScrollerDraw(LINESCROLLER_ALLMENUTITLES, g, caption, fontId, GCanvas.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER, width)) {
                Menu.scheduleMenuRefresh();
            }

            return true;
        }

        return false;
    }

    public final boolean menuDrawItemSimple() {
        return false;
    }

    /**
     * Only paints during the first 3000 ms, and otherwise returns without touching any state. The
     * flags it sets make the next eaglview_goToTitleScreen call only clear mDrawingFinalSplash,
     * and onPrepareMenuChange(0) clears mDontInitShutter.
     */
    public final void drawFinalSplash(Graphics g, int ms) {
        if (ms < 0 || ms > 3000) {
            return;
        }

        mDrawingFinalSplash = true;
        mDontInitShutter = true;

        g.setColor(0xff001500);
        g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());

        final int width = RM.getWidth(6);

        GCanvas.drawImage(g, 6, GCanvas.getWidth() - width >> 1, 3);
    }

    public final int evaluateCondition(int condition, int param) {
        // A nonzero answer from Handson wins. Otherwise condition 7 returns 1 or -1 and every
        // other condition returns 0.
        int result = Handson.evaluateCondition(condition);

        if (result != 0)
            return result;

        switch (condition) {
            case 7:
                // resume a saved game
                if (mSaveGame == null || mSaveGame.length == 1) {
                    return -1;
                }

                return isSaveGameResumable() ? 1 : -1;
        }

        return 0;
    }

    public final void prepareSounds(Sound sound) {
        sound.prepare(27, false);
        sound.prepare(28, false);
        sound.prepare(26, false);
    }

    public final void freeSounds(Sound sound) {
        sound.free(26);
        sound.free(27);
        sound.free(28);
    }

    public final int getSoundConfirmation() {
        return 26;
    }

    public final void init() {
        onInit();
    }

    /**
     * Shows the loading screen around restart(false) when withSplash is set. It also stops music
     * from resuming after an interrupt until onPrepareMenuChange enters menu 0.
     */
    public final void initGame(boolean withSplash) {
        mResumeMusicAfterInterrupt = false;

        if (withSplash) {
            Menu.startLoading(78);
        }

        restart(false);

        if (withSplash) {
            Menu.stopLoading();
        }
    }

    public final boolean isCycleMenu() {
        return false;
    }

    public final boolean musicShouldStop(int musicId) {
        return true;
    }

    /**
     * On regaining focus, the HUD is forced to repaint and touch events queued while away are
     * skipped by resetTouchScreenQueue.
     */
    public final void notify(boolean gain) {
        if (gain) {
            hudWeaponSetDirty();

            GCanvas.setSoftButton(10, 11);

            instance.resetTouchScreenQueue();
        }
    }

    public final void onLanguageChanged() {
        Handson.onLanguageChanged();
    }

    /**
     * Shifts a[index..] right by one and writes value at index. The last element is dropped, so
     * the array length never changes.
     */
    private static void insert(int a[], int index, int value) {
        for (int i = a.length - 1; i > index; i--) {
            a[i] = a[i - 1];
        }

        a[index] = value;
    }

    /**
     * Insertion-sorts the weapons in the rule 16 to 17 index range by ascending price, skipping
     * prices of 0 or less. Equal prices keep index order because only a strictly higher price is
     * displaced. For example, prices 50, 20 and 50 for weapons 3, 4 and 5 give weapons [4, 3, 5]
     * with prices [20, 50, 50].
     */
    private void buildSortedWeaponList() {
        final int startIndex = getRuleValueInt(16);
        final int endIndex = getRuleValueInt(17);
        final int totalLength = endIndex - startIndex + 1;

        mSortedWeapons = new int[totalLength];
        mSortedWeaponPrices = new int[totalLength];

        for (int i = startIndex; i <= endIndex; i++) {
            int price = RM.getValue(67, i, 2);

            if (price > 0) {
                for (int j = 0; j < mSortedWeaponPrices.length; j++) {
                    if (mSortedWeaponPrices[j] == 0 || mSortedWeaponPrices[j] > price) {
                        insert(mSortedWeaponPrices, j, price);
                        insert(mSortedWeapons, j, i);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets per-menu UI state before any menu change, then sets up the target menu. Menu 15
     * reloads the panel defaults (1 human, 3 CPUs, difficulty 1, 5 rounds). Menu 0 returns to the
     * title screen. Menu 18 restarts both shop scrollers. Menu 16 builds the scoreboard text.
     */
    public final void onPrepareMenuChange(int menu, int previousMenu) {
        hudWeaponSetDirty();
        resetDoubleTappingControls();
        Menu.resetItemBottom();
        Menu.setMenuItemOverlayWidth(0);

        menuSelectionBarReset();

        Handson.prepareMenuChange(menu);

        if (menu == 9) {
            Menu.setDefaultSelection(menu, Menu.findMenuItem(9, 46));
        } else if (menu == 15) {
            newgamepanel_humans = 1;
            newgamepanel_cpus = 3;
            newgamepanel_difficulty = 1;
            newgamepanel_rounds = 5;
            gamestate_roundInProgress = false;
        } else if (menu == 0) {
            eaglview_goToTitleScreen();

            if (mDontInitShutter) {
                mDontInitShutter = false;
            }

            mResumeMusicAfterInterrupt = true;

            // Options are written only when leaving menu 13 for the title menu.
            if (previousMenu == 13) {
                Menu.saveOptions();
            }
        } else if (menu == 18) {
            lineScrollerInit(LINESCROLLER_DETAILEDMETEXT);
            lineScrollerInit(LINESCROLLER_MENUCAPTION);

            GCanvas.getFontHeight(0);
            Menu.getMenuSeperatorTop(18);

            // Shop items are added only while the menu is empty, so later visits reuse the list
            // built the first time.
            if (Menu.getMenuItemCount(menu) == 0) {
                buildSortedWeaponList();

                for (int j = 0; j < mSortedWeapons.length && mSortedWeaponPrices[j] > 0; j++) {
                    Menu.addMenuItem(18, RM.getValue(67, mSortedWeapons[j], 0), 0, -1, -1);
                }
            }
        } else if (menu == 16) {
            scoreboard_setup();
        }
    }

    /**
     * Builds mScoreBoardTanks by insertion in descending wins. A tank is placed before the first
     * slot that is empty or holds strictly fewer wins, so ties keep player order. For example,
     * wins A=2, B=3, C=2 give B, A, C.
     */
    private void scoreboard_sortTanks() {
        final int numTanks = count(gamestate_players);

        for (int i = 0; i < numTanks; i++) {
            mScoreBoardTanks[i] = null;
        }

        for (int i = 0; i < numTanks; i++) {
            Tank t1 = gamestate_players[i];

            for (int index = 0; index < numTanks; index++) {

                Tank t2 = mScoreBoardTanks[index];

                if (t2 == null || t1.wins > t2.wins) {
                    // make room, move all scoreboard tanks to the right
                    for (int j = numTanks - 1; j > index; j--) {
                        mScoreBoardTanks[j] = mScoreBoardTanks[j - 1];
                    }

                    mScoreBoardTanks[index] = t1;

                    break;
                }
            }
        }
    }

    /**
     * Builds one text block, with a name line and the wins, kills and deaths lines for each tank
     * in scoreboard order. Text 16 is filled with the current round and the total rounds and
     * appended at the end, and the result is stored as string 15.
     */
    private void scoreboard_setup() {
        final int numTanks = count(gamestate_players);
        String highscore = new String();

        scoreboard_sortTanks();

        for (int i = 0; i < numTanks; i++) {
            Tank t = mScoreBoardTanks[i];

            highscore += t.name + "\n";
            highscore += RM.t(331) + t.wins + "\n";
            highscore += RM.t(332) + t.kills + "\n";
            highscore += RM.t(333) + t.deaths + "\n";
            highscore += "\n";
        }

        RM.prepareVarText(16, String.valueOf(gamestate_round), String.valueOf(gamestate_rounds));

        RM.setString(15, highscore + RM.t(16));
    }

    /**
     * Action 27 lowers and 28 raises the selected setting. The rules keep humans between 1 and 4,
     * CPUs between 0 and 3, and at least two players in total. Raising one count trims the other
     * so the total stays at most 4; for example, 2 humans and 2 CPUs plus one human gives 3 and 1.
     */
    private boolean performGameSettingsSpecificMenuAction(int menuAction) {
        final int selection = Menu.getSelection();

        switch (menuAction) {
            case 27:
                switch (selection) {
                    case 0:
                        // clamp at 1 human player
                        newgamepanel_humans = Math.max(1, newgamepanel_humans - 1);

                        // Dropping to 1 human with no CPUs would leave one tank, so a CPU is added
                        // back.
                        if (newgamepanel_humans == 1 && newgamepanel_cpus == 0) {
                            newgamepanel_cpus = 1;
                        }

                        break;

                    case 1:
                        newgamepanel_cpus = Math.max(0, newgamepanel_cpus - 1);

                        if (newgamepanel_humans == 1 && newgamepanel_cpus == 0) {
                            newgamepanel_humans = 2;
                        }

                        break;

                    case 2:
                        // Rounds step by 1 up to 5 and by 5 above that, giving 1, 2, 3, 4, 5, 10,
                        // 15, 20, 25. Lowering from 10 goes to 5, and lowering from 5 goes to 4.
                        newgamepanel_rounds -= (newgamepanel_rounds > 5) ? 5 : 1;
                        newgamepanel_rounds = Math.max(1, newgamepanel_rounds);

                        break;

                    case 3:
                        newgamepanel_difficulty = Math.max(0, newgamepanel_difficulty - 1);
                        break;
                }

                Menu.scheduleMenuRefresh();

                return true;

            case 28:
                switch (selection) {
                    case 0:
                        newgamepanel_humans = Math.min(4, newgamepanel_humans + 1);
                        newgamepanel_cpus = Math.min(4 - newgamepanel_humans, newgamepanel_cpus);

                        break;

                    case 1:
                        newgamepanel_cpus = Math.min(3, newgamepanel_cpus + 1);
                        newgamepanel_humans = Math.min(4 - newgamepanel_cpus, newgamepanel_humans);
                        break;

                    case 2:
                        if (newgamepanel_rounds < 5) {
                            newgamepanel_rounds += 1;
                        } else {
                            newgamepanel_rounds = Math.min(25, newgamepanel_rounds + 5);
                        }

                        break;

                    case 3:
                        newgamepanel_difficulty = Math.min(3, newgamepanel_difficulty + 1);

                        break;
                }

                Menu.scheduleMenuRefresh();

                return true;
        }

        return false;
    }

    /**
     * Sell and buy act on mShopCurrentTank's player and the item last recorded as the cursor row.
     * The action counts as handled even when no shopper is set.
     */
    private boolean performShopSpecificMenuAction(int menuAction) {
        boolean handled = false;

        switch (menuAction) {
            case 27:
                if (mShopCurrentTank != -1) {
                    gamestate_players[mShopCurrentTank].sell(mShopCurrentItem);
                    Menu.scheduleMenuRefresh();
                }

                handled = true;

                break;

            case 28:
                if (mShopCurrentTank != -1) {
                    gamestate_players[mShopCurrentTank].buy(mShopCurrentItem);
                    Menu.scheduleMenuRefresh();
                }

                handled = true;

                break;
        }

        return handled;
    }

    /**
     * Handson gets the first chance at every action. Actions 27 and 28 are routed by the current
     * menu, and outside menus 15 and 18 they are reported as not handled.
     */
    public final boolean performMenuAction(int action, int selection) {
        if (Handson.performMenuAction(action)) {
            return true;
        }

        switch (action) {
            case 25:
            {
                // weapon description, with a fallback text
                int item = RM.getValue(67, mShopCurrentItem, 12);

                if (item == -1) {
                    item = 337;
                }

                Menu.replaceMenuItem(19, 0, item, 0, 0, 0);
                Menu.changeMenu(19, true);

                return true;
            }

            // Moves on to the next human shopper, or ends shopping when none remain.
            case 26:
                shopForAllTanks();
                return true;

            case 27:
            case 28:
                switch (Menu.getCurrentMenu()) {
                    case 15:
                        return performGameSettingsSpecificMenuAction(action);

                    case 18:
                        return performShopSpecificMenuAction(action);

                    default:
                        return false;
                }

            case 29:
                newgamepanel_startGame_prestep1(false);
                return true;

            case 30:
                newgamepanel_startGame_prestep2();
                return true;

            case 31:
                return true;

            case 32:
                resumeSaveGame();
                return true;

            case 33:
                newgamepanel_startGame_prestep1(true);
                return true;

            case 34:
                scoreboard_done();
                return true;

            case 35:
                Menu.changeMenu(0, false);
                return true;

            case 36:
                shopDoneShopping();
                return true;
        }

        return false;
    }

    /**
     * Resets the frame counter and the touch queue, then saves options, with an optional loading
     * screen around the work.
     */
    public final void restart(boolean withSplash) {
        if (withSplash) {
            Menu.startLoading(78);
        }

        mFrame = 0;

        doRestart();

        Menu.saveOptions();

        if (withSplash) {
            Menu.stopLoading();
        }
    }

    public final long getDesiredFrameTime() {
        return 42L;
    }

    /**
     * Makes the tutorial show again and wipes any saved game.
     */
    public final void onGameReset() {
        gamestate_showTutorial = true;

        clearSaveGame();
    }

    public final boolean getCustomMenuItemPosition() {
        return false;
    }

    /**
     * In menu mode 0, music resumes only past splash screen 4 when option 0 is positive. Elsewhere
     * Handson can veto it, and otherwise mResumeMusicAfterInterrupt decides.
     */
    public final boolean resumeMusicAfterInterrupt() {
        if (Menu.getMode() == 0) {
            if (Menu.getCurrentSplashScreen() > 4) {
                if (Menu.getOption(0) > 0)
                    return true;
            }

            return false;
        }

        if (!Handson.resumeMusic())
            return false;

        return mResumeMusicAfterInterrupt;
    }

    /**
     * Reads rule ruleId from the active ruleset row. Ruleset 0 is used unless mCurrentRuleset is
     * changed.
     */
    public final int getRuleValueInt(int ruleId) {
        return RM.getValue(68, mCurrentRuleset, ruleId);
    }

    /**
     * Returns the first empty weapon slot, or -1 when all 250 are taken. In that case
     * gamefield_addWeapon drops the weapon without a trace.
     */
    private int gamefield_getWeaponSlot() {
        for (int i = 0; i < gamefield_weapons.length; i++) {
            if (gamefield_weapons[i] == null) {
                return i;
            }
        }

        return -1;
    }

    public final void gamefield_addWeapon(Weapon weapon) {
        final int slot = gamefield_getWeaponSlot();

        if (slot != -1)
            gamefield_weapons[slot] = weapon;
    }

    /**
     * Creates a new dirt field sized for the current gamefield_fullscreen setting. Callers set
     * that flag first so the field matches the viewport it will fill.
     */
    private void gamefield_initWithWidth() {
        gamefield_dirtField = new DirtField_SpansNoBuffer();
        gamefield_dirtField.init(gamefield_getWidth(), gamefield_getHeight());

        gamefield_tanks = new Tank[4];
        gamefield_weapons = new Weapon[250];
    }

    private void gamefield_reset() {
        for (int i = 0; i < gamefield_tanks.length; i++) {
            gamefield_tanks[i] = null;
        }

        for (int i = 0; i < gamefield_weapons.length; i++) {
            gamefield_weapons[i] = null;
        }
    }

    /**
     * Searches strictly after index, so -1 starts at player 0. It returns -1 when no later human
     * exists, which is how shopForAllTanks finds its end.
     */
    private int gamefield_getNextHumanPlayer(int index) {
        for (int i = index + 1; i < gamestate_players.length; i++) {
            if (gamestate_players[i] != null && gamestate_players[i].controller == CONTROLLER_HUMAN) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts every occupied tank slot and subtracts the CPU-controlled ones.
     */
    private int gamefield_humanPlayers() {
        int n = 0;

        for (int i = 0; i < gamefield_tanks.length; i++) {
            if (gamefield_tanks[i] != null) {
                n++;
            }
        }

        return n - gamefield_getCpuPlayers();
    }

    private int gamefield_getCpuPlayers() {
        int n = 0;

        for (int i = 0; i < gamefield_tanks.length; i++) {
            if (gamefield_tanks[i] != null
                && gamefield_tanks[i].controller == CONTROLLER_CPU)
            {
                n++;
            }
        }

        return n;
    }

    /**
     * The field counts as idle when no weapon is alive, the dirt field has settled, the whiteout
     * has finished and no logic sound played in the last 5 frames. Turn changes and round end both
     * wait for this.
     */
    public final boolean gamefield_isReady() {
        if (count(gamefield_weapons) == 0 &&
            quote_isFinished() &&
            gamefield_dirtField.isReady() &&
            Weapon.whiteout_isFinished() &&
            sfxSoundReady()) {
            return true;
        }

        return false;
    }

    /**
     * Records an explosion as a screen-space bounding box for this frame's flash. The centre is
     * converted to screen coordinates and the radius to dirt-field pixels. Boxes wholly off-screen
     * are not recorded.
     */
    public final void gamefield_renderExplosion(int x, int y, int r, int color) {
        x = logicalToScreenX(x);
        y = logicalToScreenY(y);

        r = logicalToDirtFieldX(r);

        final int d = r * 2;
        final int x2 = x - r;
        final int y2 = y - r;

        // skip explosions outside the screen
        if (x2 + d < 0 || x2 > GCanvas.getWidth() || y2 + d < 0 || y2 > GCanvas.getHeight()) {
            return;
        }

        final int i = gamefield_numExplosions * 3;

        gamefield_numExplosions++;

        gamefield_explosions[i] = x2;
        gamefield_explosions[i + 1] = y2;
        gamefield_explosions[i + 2] = d;
        gamefield_explosions[i + 3] = color;
    }

    /**
     * The landscape is rendered into mLandscapeBuffer and redrawn only when the viewport size
     * changes or the dirt field is marked dirty. Tanks, weapons, the explosion flash, the whiteout
     * and dirt clods are painted over the cached image every frame.
     */
    private void gamefield_render(Graphics g) {
        final int width = viewportGetWidth();
        final int height = viewportGetHeight();
        final boolean isNewGraphics = width != mLandscapeBuffer.getWidth() || height != mLandscapeBuffer.getHeight();

        if (isNewGraphics) {
            mLandscapeBuffer = Image.createImage(width, height);
        }

        Graphics g2 = mLandscapeBuffer.getGraphics();

        if (isNewGraphics || gamefield_dirtField.mDirty) {
            if (!GCanvas.cheatEnabled(-1))
                DirtFieldBase.renderSky(g2);

            gamefield_dirtField.render(g2);
            gamefield_dirtField.mDirty = false;
        }

        g.drawImage(mLandscapeBuffer, viewportGetLeft(), viewportGetTop(), 0);

        for (int i = 0; i < gamefield_tanks.length; i++) {
            Tank tank = gamefield_tanks[i];

            if (tank != null)
                tank.render(g);
        }

        // Cleared just before the weapon pass, so only explosions recorded from here up to the
        // flash loop are drawn this frame.
        gamefield_numExplosions = 0;

        for (int i = 0; i < gamefield_weapons.length; i++) {
            Weapon weapon = gamefield_weapons[i];

            if (weapon != null)
                weapon.render(g);
        }

        // Sprites queued by the tanks and weapons are flushed before the flash circles, so the
        // flashes land on top of them.
        mSpriteRenderer.flushBuffer();

        // explosion flash
        final int col1 = 0xa08000;
        final int col2 = 0xffc0c0;

        // Alternates between two colours on even and odd global frames to make the flash flicker.
        g.setColor((GCanvas.getGlobalFrameCount() % 2 == 0) ? col1 : col2);

        final int STRIDE = 3;

        for (int j = 0; j < gamefield_numExplosions * STRIDE; j += STRIDE) {
            g.fillArc(gamefield_explosions[j], gamefield_explosions[j + 1], gamefield_explosions[j + 2], gamefield_explosions[j + 2], 0, 360);
        }

        Weapon.whiteout_render(g);
        Weapon.dirtclods_render(g);
    }

    /**
     * One logic sub-step. The dirt field settles only on pass 0, and tanks update on pass 0 or
     * when the settle disturbed the ground. Weapons and the whiteout update on every pass.
     */
    private void gamefield_update() {
        if (GCanvas.cheatEnabled(-1))
            return;

        boolean disturbed = false;

        if (!GCanvas.cheatEnabled(-1) && mCurrentUpdateIteration == 0) {
            disturbed |= gamefield_dirtField.update();
        }

        if (!GCanvas.cheatEnabled(-1) && (mCurrentUpdateIteration == 0 || disturbed == true)) {
            // Iterates backward because removeObject shifts later entries left. Entries after i
            // have already been visited, so none is skipped or updated twice.
            for (int i = gamefield_tanks.length - 1; i >= 0; i--) {
                if (gamefield_tanks[i] != null) {
                    gamefield_tanks[i].update();

                    if (gamefield_tanks[i].isFinished()) {
                        Game.removeObject(gamefield_tanks, i);
                    }
                }
            }
        }

        for (int i = gamefield_weapons.length - 1; i >= 0; i--) {
            if (gamefield_weapons[i] != null) {
                gamefield_weapons[i].update();

                if (gamefield_weapons[i].isFinished()) {
                    Game.removeObject(gamefield_weapons, i);
                }
            }
        }

        if (Weapon.whiteout_isEnabled()) {
            Weapon.whiteout_update();

            if (Weapon.whiteout_isFinished()) {
                Weapon.whiteout_disable();
            }
        }
    }

    private void gamestate_init() {
        gamestate_humans = 1;
        gamestate_cpus = 3;
        gamestate_difficulty = 1;
        gamestate_rounds = 5;
        gamestate_vibration = true;

        gamestate_players = new Tank[4];
    }

    /**
     * Creates a fresh tank for player slot i. Its name comes from text 14 with i + 1 filled in,
     * and its style is random.
     */
    private static Tank gamestate_presets(int i) {
        Tank t = new Tank();

        t.init();

        RM.prepareVarText(14, String.valueOf(i + 1));

        t.setName(14);
        t.initQuotes(-1);
        t.mColorMask = ~0;
        t.setStyle(GCanvas.getRandom(0, Tank.NUM_TANKSTYLES));

        return t;
    }

    /**
     * Returns null when the index is past the array or the player at it has no health. Callers
     * treat null as "no one may act".
     */
    public final Tank gamestate_currentPlayer() {
        if (gamestate_currentPlayerIndex >= gamestate_players.length)
            return null;

        Tank player = gamestate_players[gamestate_currentPlayerIndex];

        if (player.health > 0) {
            return player;
        }

        return null;
    }

    /**
     * Passes the turn. Per-turn sounds, the HUD and the spawned-weapon count are reset. The index
     * advances with wraparound and keeps stepping past empty slots and tanks without health. The
     * new player is activated, with the camera recentred only for a human, and weapon following
     * starts over.
     */
    private void gamestate_nextPlayer() {
        mFirstPlayer = false;

        sfxReset();

        hudWeaponSetDirty();

        gamestate_spawnedWeapons = 0;

        final int numPlayers = gamestate_players.length;

        if (numPlayers == 0) {
            gamestate_currentPlayerIndex = 0;
            return;
        }

        gamestate_currentPlayerIndex++;

        if (gamestate_currentPlayerIndex >= numPlayers) {
            gamestate_currentPlayerIndex = 0;
        }

        for (int i = 0; gamestate_players[gamestate_currentPlayerIndex] == null || gamestate_players[gamestate_currentPlayerIndex].health <= 0 && i <= numPlayers; i++) {
            gamestate_currentPlayerIndex++;

            if (gamestate_currentPlayerIndex >= numPlayers) {
                gamestate_currentPlayerIndex = 0;
            }
        }

        if (gamestate_currentPlayer() != null) {
            if (gamestate_currentPlayer().controller == CONTROLLER_HUMAN) {
                centerCameraOnTank(gamestate_currentPlayer());
            }

            gamestate_currentPlayer().activate();

            mCameraTargetWeapon = null;
            mCameraTargetWeaponIndex = -1;
        }
    }

    /**
     * Builds a new dirt field and empty object arrays. It then points gamefield_tanks at the same
     * Tank objects as gamestate_players, so changes to either are shared.
     */
    private void gamelayer_init() {
        gamefield_initWithWidth();

        gamelayer_gameInProgress = true;
        gamelayer_cpuSkip = true;

        gamefield_reset();

        gamefield_tanks = new Tank[gamestate_players.length];

        for (int i = 0; i < gamestate_players.length; i++) {
            gamefield_tanks[i] = gamestate_players[i];
        }

        gamelayer_angleIndicator = new GameSprite(8);

        hudWeaponSetDirty();
    }

    private void gamelayer_initWithRandomLandscape() {
        gamelayer_initWithRandomLandscape(true);
    }

    private void gamelayer_initWithRandomLandscape(boolean nextSeed) {
        gamelayer_init();
        if (nextSeed)
            gamelayer_resetWithRandomLandscape();
    }

    private void gamelayer_resetWithRandomLandscape() {
        gamelayer_resetWithRandomLandscape(true);
    }

    /**
     * Generates a landscape and places every player on it. With nextSeed false, the stored seed is
     * reused, as when resuming a save. Players are spread over mAspectRatio at even spacing in a
     * shuffled order with ±100 jitter. For example, 76800 and 3 players give a spacing of 19200,
     * so tanks sit near 19200, 38400 and 57600.
     */
    private void gamelayer_resetWithRandomLandscape(boolean nextSeed) {
        if (nextSeed)
            gamelayer_currentSeed = (int) GCanvas.getUptimeMillis();
        GCanvas.setRandomSeed(gamelayer_currentSeed);

        gamelayer_gameInProgress = true;

        gamelayer_randomLandscape();

        gamefield_reset();
        gamefield_dirtField.createSplineLandscape();

        final int numPlayers = count(gamestate_players);
        int[] randomIndex = new int[numPlayers];

        for (int i = 0; i < numPlayers; i++) {
            randomIndex[i] = i;
        }

        GCanvas.shuffle(randomIndex);

        final int playerSpread = instance.mAspectRatio / (numPlayers + 1);

        for (int i = 0; i < numPlayers; i++) {
            Tank t = gamestate_players[i];

            t.reset();

            t.setX((randomIndex[i] + 1) * playerSpread + GCanvas.getRandom(-100, 100));
            t.adjustHeightAndAngleForDirtField(gamefield_dirtField);
            gamefield_tanks[i] = t;
        }

        // Rule 2 is scaled by a random factor of -1024 to 1024 over 1024, then divided by 1000000.
        // For example, a scaled value of 25,500,000 gives a wind of 25 and a HUD value of 255.
        final int wind = getRuleValueInt(2);
        gamestate_wind = ((wind * GCanvas.getRandom(-1024, 1024)) >> 10);

        chrome_wind = 10 * gamestate_wind / 1000000;
        gamestate_wind = gamestate_wind / 1000000;

        gamelayer_chromeVisible = true;
    }

    /**
     * Picks a random id in the rule 18 to 19 range and retries until it names an image with
     * nonzero width and height. Returns -1 when both rules are -1.
     */
    private int gamelayer_randomLandscape() {
        if (getRuleValueInt(18) == -1 &&
            getRuleValueInt(19) == -1) {
            return -1;
        }

        int result;

        do {
            int low = getRuleValueInt(18);
            int high = getRuleValueInt(19);

            result = GCanvas.getRandom(low, high + 1);

            if (result > high) {
                result = high;
            }
        } while (result == -1 || RM.getWidth(result) == 0 || RM.getHeight(result) == 0);

        return result;
    }

    /**
     * One game-logic pass. The round ends when at most one tank has health and the field is idle.
     * Otherwise, once no living tank is falling, the turn passes after a shot has settled or after
     * a CPU reports that its move is done, and it also passes whenever the current player is
     * missing or dead.
     */
    private void gamelayer_update()
    {
        // give the first CPU player a short delay before it acts
        if (!gamestate_atTitleScreen && mFirstPlayer && gamestate_currentPlayer().controller == CONTROLLER_CPU && mFrame < 30)
            return;

        // While stopped, neither touch input nor the field advances.
        if (gamelayer_stopped)
            return;

        handleTouchScreenInput();

        gamefield_update();

        boolean fallingFinished = true;
        int numPlayers = 0;
        int tanksLen = count(gamefield_tanks);

        for (int i = 0; i < tanksLen; i++) {
            if (gamefield_tanks[i].health > 0) {
                numPlayers++;

                if (gamefield_tanks[i].falling) {
                    fallingFinished = false;
                }
            }
        }

        // Requires gamelayer_gameInProgress, so gamelayer_roundEnded runs only once per round,
        // since it clears that flag.
        final boolean gameOver = numPlayers <= 1 && gamelayer_gameInProgress && gamefield_isReady();

        if (gameOver) {
            gamelayer_roundEnded();
        } else {
            if (tanksLen == 0) {
                return;
            }

            if (fallingFinished) {
                if (gamestate_waitingForWeapons && gamefield_isReady()) {
                    gamestate_waitingForWeapons = false;

                    // weapon finished, hand over control
                    gamestate_nextPlayer();
                }

                Tank cur = gamestate_currentPlayer();

                // if cpu, try to move
                if (cur != null
                    && cur.controller == CONTROLLER_CPU
                    && cur.health > 0
                    && cur.cpuMove()
                    ) {
                    gamestate_nextPlayer();
                }

                cur = gamestate_currentPlayer();

                if (cur == null || cur.health <= 0) {
                    gamestate_nextPlayer();
                }
            }
        }

        gamelayer_checkForCPUSkip();
    }

    /**
     * In a round with no humans, and when rule 7 equals 1, each call runs 5 extra field updates.
     * On frames divisible by 10, every tank also takes 1 damage from itself, which pushes CPU-only
     * rounds to an end. The title screen clears gamelayer_cpuSkip so its tanks are left alone.
     */
    private void gamelayer_checkForCPUSkip() {
        if (gamelayer_cpuSkip && gamelayer_gameInProgress && gamefield_humanPlayers() == 0) {
            final boolean cpuOnly = getRuleValueInt(7) == 1;
            if (cpuOnly) {
                for (int i = 0; i < 5; i++) {
                    gamefield_update();
                }

                int tanks = count(gamefield_tanks);

                if (mFrame % 10 == 0) {
                    for (int i = 0; i < tanks; i++) {
                        gamefield_tanks[i].applyDamage(1, gamefield_tanks[i]);
                    }
                }
            }
        }
    }

    /**
     * The angle indicator is hidden while the move item is selected, because that item drives
     * instead of aiming.
     */
    private void gamelayer_renderAngleIndicator(Graphics g) {
        if (mInputMode == CAMERAMODE_AIMING && gamelayer_acceptShots()) {
            Tank t = gamestate_currentPlayer();
            int weapon = t.getSelectedWeaponKey();

            if (weapon != WEAPON_MOVE) {
                gamelayer_angleIndicator.render(-1);
            }
        }
    }

    private void gamefield_renderPostChrome(Graphics g) {
        for (int i = 0; i < gamefield_tanks.length; i++) {
            Tank tank = gamefield_tanks[i];

            if (tank != null)
                tank.renderPostChrome(g);
        }
    }

    /**
     * The field is drawn clipped to the viewport. The HUD, the post-chrome tank overlays and the
     * angle indicator are then drawn unclipped so they can use the strips outside it.
     */
    private void gamelayer_render(Graphics g) {
        GCanvas.pushClip(g);
        GCanvas.clipRect(g, g.getClipX(), viewportGetTop(), g.getClipWidth(), viewportGetHeight());

        mSpriteRenderer.begin(g);

        if (!GCanvas.cheatEnabled(-1)) {
            gamefield_render(g);
        }

        mSpriteRenderer.end();

        GCanvas.popClip(g);

        if (!GCanvas.cheatEnabled(-1)) {
            if (gamelayer_chromeVisible) {
                chrome_render_ultralow(g);
            }

            gamefield_renderPostChrome(g);

            mSpriteRenderer.begin(g);
            gamelayer_renderAngleIndicator(g);
            mSpriteRenderer.end();
        }
    }

    /**
     * Ends a round. Surviving tanks gain a win. Every player earns min(rule9 + round * rule10,
     * rule11) cash using the already incremented round; for example, 1000 + 3 * 500 capped at 3000
     * gives 2500. Outside demo mode the game is saved before the scoreboard opens.
     */
    private void gamelayer_roundEnded() {
        gamestate_roundInProgress = false;

        gamelayer_gameInProgress = false;
        gamestate_round++;

        for (int i = 0; i < gamestate_players.length; i++) {
            if (gamestate_players[i] != null) {
                if (gamestate_players[i].health > 0) {
                    gamestate_players[i].wins++;
                }
                gamestate_players[i].cash += Math.min((getRuleValueInt(9) +
                    gamestate_round * getRuleValueInt(10)), getRuleValueInt(11));
            }
        }

        // get rid of controls
        gamelayer_chromeVisible = false;

        if (Handson.demoIsActive()) {
            Menu.changeMenu(22, false);
        } else {
            saveGame();

            gamelayer_chromeVisible = false;

            scoreboard_start();
        }
    }

    private static void scoreboard_start() {
        Menu.changeMenu(16, false);
    }

    /**
     * When the last round is done, the save is cleared and the top scoreboard tank is named the
     * winner. Otherwise a new landscape is made and shopping starts.
     */
    private void scoreboard_done() {
        if (gamestate_round >= gamestate_rounds) {
            clearSaveGame();

            String victoriousName = mScoreBoardTanks[0].name;

            RM.prepareVarText(18, victoriousName);

            Menu.changeMenu(17, false);
            eaglview_goToTitleScreen();
        } else {
            gamelayer_resetWithRandomLandscape();
            startShopping();
        }
    }

    /**
     * Shots and weapon changes are allowed only for a living human whose turn it is, and only
     * while the field is idle.
     */
    public final boolean gamelayer_acceptShots() {
        Tank tank = gamestate_currentPlayer();

        if (tank != null && tank.controller == CONTROLLER_HUMAN && tank.health > 0 && gamefield_isReady()) {
            return true;
        }

        return false;
    }

    /**
     * Ignores angles outside -100 to 100 and clamps the rest to -90 to 90. For example, 85 + 10
     * becomes 90.
     */
    private void gamelayer_updateTankAngleForAngle(final int angle) {
        Tank tank = gamestate_currentPlayer();

        if (angle < -100 || angle > 100) {
            return;
        }

        tank.setAngle(GCanvas.clamp(angle, -90, 90));
        gamelayer_setAngleIndicatorFromTank(tank);
    }

    /**
     * Turns a touch point into a barrel angle. The direction from the tank to the touch is
     * measured relative to the body's tilt, points below the horizon are pinned to one side, and
     * the result is mapped to -90 to 90. For example, relative 270 gives 0, relative 180 gives
     * -90, and relative 10 is forced to 360 and gives 90.
     */
    private void gamelayer_updateTankAngle(int touchX, int touchY) {
        Tank tank = gamestate_currentPlayer();

        if (tank == null)
            return;

        Point2D target = Point2D.getLocal();
        target.set(gamefield_dirtField.logicalToScreenX(tank.x), gamefield_dirtField.logicalToScreenY(tank.y));
        target.set(touchX - target.x, touchY - target.y);
        target.unit();

        int angle = GCanvas.mathAtan2Unit(target.y, target.x);
        Point2D.freeLocal(target);

        // Converts from atan2 units, where 512 is a half turn, to degrees.
        angle = (angle * 180) / (1 << 9);
        angle = GCanvas.mathModWrap(angle - tank.body.angle, 0, 360);

        if (angle < 90) {
            angle = 360;
        }

        angle = GCanvas.clamp(angle, 180, 360);
        angle += 90;
        angle = angle % 360;

        if (angle > 180) {
            angle -= 360;
        }

        tank.setAngle(angle);

        gamelayer_setAngleIndicatorFromTank(tank);
    }

    private void gamelayer_setAngleIndicatorFromTank(Tank tank) {
        gamelayer_angleIndicator.angle = tank.barrel.angle;
        gamelayer_angleIndicator.x = tank.body.x;
        gamelayer_angleIndicator.y = tank.body.y;
    }

    /**
     * Marks the turn as waiting, so gamelayer_update passes control once the projectiles are gone
     * and the field is idle.
     */
    private void gamelayer_fireWithPower(int power) {
        Tank tank = gamestate_currentPlayer();

        tank.fireWithPower(power);
        gamestate_waitingForWeapons = true;
    }

    private void gamelayer_previousWeapon() {
        if (gamelayer_acceptShots()) {
            gamestate_currentPlayer().previousWeapon();

            hudWeaponSetDirty();
        }
    }

    private void gamelayer_nextWeapon() {
        if (gamelayer_acceptShots()) {
            gamestate_currentPlayer().nextWeapon();

            hudWeaponSetDirty();
        }
    }

    private void gamelayer_touchBeganAtX(int x, int y) {
        if (x >= viewportGetLeft() && x <= viewportGetRight() && y >= viewportGetTop() && y <= viewportGetBottom()) {
            if (gamelayer_acceptShots()) {
                gamelayer_updateTankAngle(x, y);
            }
        }
    }

    private void gamelayer_touchMovedToX(int x, int y) {
        if (x >= viewportGetLeft() && x <= viewportGetRight() && y >= viewportGetTop() && y <= viewportGetBottom()) {
            if (gamelayer_acceptShots()) {
                gamelayer_updateTankAngle(x, y);
            }
        }
    }

    /**
     * Applies swipe momentum once per frame in landscape mode. The speed decays by 5 percent with
     * integer division, so a speed of 8 goes 7, 6, 5, 4, 3, 2, 1, 0.
     */
    private void gamelayer_updateSwipeCamera() {
        if (mCurrentUpdateIteration > 0)
            return;

        if (mSwipeSpeedX != 0 && mInputMode == CAMERAMODE_LANDSCAPE) {
            int newX = gamefield_dirtField.mViewX + mSwipeSpeedX;

            gamefield_dirtField.setViewTopLeft(newX, gamefield_dirtField.mViewY);

            mSwipeSpeedX = (mSwipeSpeedX * 95) / 100;
        }
    }

    private void gamelayer_initSwipeCamera(int x) {
        mSwipeCameraLastX = x;
        mSwipeSpeedX = 0;
    }

    private void gamelayer_updateSwipeCamera(int x) {
        if (mSwipeCameraLastX == -1) {
            mSwipeCameraLastX = x;
        }

        // The speed is the previous x minus the new x, so dragging 8 pixels to the right gives -8
        // and moves the view left.
        mSwipeSpeedX = mSwipeCameraLastX - x;

        mSwipeCameraLastX = x;
    }

    private void gamelayer_releaseSwipeCamera() {
        mSwipeCameraLastX = -1;
    }

    /**
     * Marks every event queued so far as already handled and forgets any pressed hotspot.
     */
    private void resetTouchScreenQueue()
    {
        mCurrentTouchScreenEvent = GCanvas.sCurrentTouchscreenEvent;
        mInternalHotspotId = -1;
        mPressedContKey = -1;
    }

    /**
     * Replays every touch event queued since the last call, only on pass 0 and never on the title
     * screen. A press first tries hotspots. If none is hit, it aims in aiming mode or starts a
     * swipe in landscape mode. A release fires a tap only over the hotspot it was pressed on.
     * Drags aim or swipe unless a hotspot key is held.
     */
    private void handleTouchScreenInput() {
        if (gamestate_atTitleScreen) {
            return;
        }

        if (mCurrentUpdateIteration > 0)
            return;

        if (mCurrentTouchScreenEvent == -1) {
            mCurrentTouchScreenEvent = GCanvas.sCurrentTouchscreenEvent;
        }

        if (mCurrentTouchScreenEvent == -1)
            return;

        // The stored index points at the last handled event, so it is advanced before reading. For
        // example, stored 39 with current 1 handles slots 0 and 1.
        while (mCurrentTouchScreenEvent != GCanvas.sCurrentTouchscreenEvent)
        {
            // events are kept in a ring buffer of 40 entries
            mCurrentTouchScreenEvent++;
            if (mCurrentTouchScreenEvent >= 40)
                mCurrentTouchScreenEvent = 0;

            // Each ring entry is three ints: type (1 down, 2 drag, 3 up), then x and y.
            int index = mCurrentTouchScreenEvent * 3;

            int type = GCanvas.sTouchscreenEvents[index];
            int x = GCanvas.sTouchscreenEvents[index + 1];
            int y = GCanvas.sTouchscreenEvents[index + 2];
            boolean down = type == 1;
            boolean drag = type == 2;
            boolean up = type == 3;

            // SCENARIO 1: tapping menus and buttons
            if (down) {
                mInternalHotspotId = Menu.pickHotspots(x, y, 67108864);

                mPressedContKey = Menu.pickHotspots(x, y, 134217728);
                if (mPressedContKey != -1) {
                    GCanvas.simulateVKeyPressTouch(mPressedContKey);

                // SCENARIO 2: angle tank gun in aiming-mode
                } else if (mInputMode == CAMERAMODE_AIMING) {
                    gamelayer_touchBeganAtX(x, y);

                // SCENARIO 3, swipe the landscape
                } else {
                    gamelayer_initSwipeCamera(x);
                }
            }

            if (up) {
                int hotspotId = Menu.pickHotspots(x, y, 67108864);

                // button released over the same hotspot it was pressed on
                if (hotspotId > 0 && hotspotId == mInternalHotspotId) {
                    GCanvas.simulateVKeyPress(hotspotId);
                }

                if (mPressedContKey != -1) {
                    GCanvas.simulateVKeyReleaseTouch(mPressedContKey);
                } else if (mInputMode != CAMERAMODE_AIMING) {
                    gamelayer_releaseSwipeCamera();
                }
            }

            if (drag) {
                if (mPressedContKey == -1) {
                    if (mInputMode == CAMERAMODE_AIMING) {
                        gamelayer_touchMovedToX(x, y);
                    } else {
                        gamelayer_updateSwipeCamera(x);
                    }
                }
            }

            // The view also moves by the current swipe speed after each event, on top of the
            // momentum applied in gamelayer_updateSwipeCamera().
            if (mInputMode != CAMERAMODE_AIMING) {
                int newX = gamefield_dirtField.mViewX + mSwipeSpeedX;

                gamefield_dirtField.setViewTopLeft(newX, gamefield_dirtField.mViewY);
            }
        }
    }

    /**
     * Replaces all players with four title-screen tanks at 1/5 to 4/5 of mAspectRatio, each with
     * its own colour and a style cycling through 0 to 3. CPU skip is turned off so these tanks are
     * not drained by the damage shortcut.
     */
    private void titlescreen_initWithEAGLView() {
        gamelayer_initWithRandomLandscape();
        gamelayer_cpuSkip = false;

        removeAllObjects(gamestate_players);
        removeAllObjects(gamefield_tanks);

        for (int i = 0; i < 4; i++) {
            Tank tank = new Tank();

            tank.titlescreentank_init();

            tank.setX(instance.mAspectRatio / 5 * (i + 1));
            tank.adjustHeightAndAngleForDirtField(gamefield_dirtField);
            tank.mColorMask = sPlayerColors[i];

            Game.addObject(gamestate_players, tank);
            Game.addObject(gamefield_tanks, tank);
        }

        for (int i = 0; i < gamestate_players.length; i++) {
            if (gamestate_players[i] != null) {
                gamestate_players[i].setStyle(GCanvas.mathWrap(i, 0, 3));
            }
        }

        gamelayer_chromeVisible = false;
    }

    /**
     * Does nothing else while the final splash flag is set, apart from clearing it. The title
     * setup only runs when coming from outside the title screen. Fullscreen is set first so the
     * new dirt field fills the whole screen.
     */
    private void eaglview_goToTitleScreen() {
        if (mDrawingFinalSplash) {
            mDrawingFinalSplash = false;
            return;
        }

        if (!gamestate_atTitleScreen) {
            gamestate_atTitleScreen = true;
            gamefield_fullscreen = true;
            titlescreen_initWithEAGLView();
        }
    }

    /**
     * Gravity is 20 scaled by rule 8 in percent; for example, rule 150 gives 30. Fullscreen is
     * cleared before the field is rebuilt so it fits between the HUD strips.
     */
    private void eaglview_startGame(boolean firstLandscape) {
        gamestate_gravity = (20 * getRuleValueInt(8)) / 100;

        gamestate_currentPlayerIndex = 0;
        gamestate_atTitleScreen = false;
        gamefield_fullscreen = false;

        mLastFrameWithLogicsound = -1;

        gamelayer_initWithRandomLandscape(firstLandscape);
    }

    /**
     * Copies the panel choices into the game state and builds the player list. Humans get preset
     * tanks with rule 9 starting cash and fresh stats, and CPUs come from the shuffled pool.
     */
    private void newgamepanel_saveSettings() {
        gamestate_humans = newgamepanel_humans;
        gamestate_cpus = newgamepanel_cpus;
        // The top choice of 25 is stored as 1000000 rounds, so scoreboard_done practically never
        // reaches the final scoreboard.
        gamestate_rounds = newgamepanel_rounds > 20 ? 1000000: newgamepanel_rounds;
        gamestate_difficulty = newgamepanel_difficulty;

        removeAllObjects(gamestate_players);

        for (int i = 0; i < newgamepanel_humans; i++) {
            Tank t = gamestate_presets(i);
            t.controller = CONTROLLER_HUMAN;
            addObject(gamestate_players, t);

            t.cash = getRuleValueInt(9);
            t.wins = 0;
            t.kills = 0;
            t.deaths = 0;
            t.healthVisible = true;
            t.falling = false;
            t.mColorMask = sPlayerColors[i];
            t.resetWeapons();
        }

        newgamepanel_createAndShuffleCpuTanks();

        for (int i = 0; i < newgamepanel_cpus; i++) {
            Tank tank = newgamepanel_cpuTanks[i];

            tank.healthVisible = true;

            addObject(gamestate_players, tank);
        }

        for (int i = 0; i < gamestate_players.length; i++) {
            if (gamestate_players[i] != null) {
                gamestate_players[i].setStyle(GCanvas.mathWrap(i, 0, 3));
            }
        }
    }

    /**
     * Writes the save as one int array. For example, two tanks holding 3 and 1 weapon types need 8
     * + 2 * 7 + 4 * 2 = 30 ints. mSaveGame points at the same array, so isSaveGameResumable sees
     * the new state without reloading.
     */
    private void saveGame() {
        int totalWeapons = 0;
        int numPlayers = count(gamestate_players);

        for (int i = 0; i < numPlayers; i++) {
            totalWeapons += gamestate_players[i].getNumWeapons();
        }

        // header: humans, cpus, rounds, round, round finished, difficulty, seed, tutorial
        // per tank: cash, wins, style, kills, deaths, numweapons, tankid, then (weaponkey, weaponammo) pairs
        final int chunks = 8 + numPlayers * 7 + totalWeapons * 2;

        int[] result = new int[chunks];

        mSaveGame = result;

        int i = 0;

        result[i++] = gamestate_humans;
        result[i++] = gamestate_cpus;
        result[i++] = gamestate_rounds;
        result[i++] = gamestate_round;
        // Stored as 1 when no round is in progress. loadGame returns this value, and it sends a
        // resume to shopping instead of straight into play.
        result[i++] = gamestate_roundInProgress ? 0 : 1;
        result[i++] = gamestate_difficulty;
        result[i++] = gamelayer_currentSeed;
        result[i++] = gamestate_showTutorial ? 1 : 0;

        for (int j = 0; j < numPlayers; j++) {
            i = saveTank(gamestate_players[j], result, i);
        }

        RM.setRMS(2, result);
        RM.saveStore(2);
    }

    private void clearSaveGame() {
        mSaveGame = new int[1];

        RM.setRMS(2, mSaveGame);
        RM.saveStore(2);

        Menu.refreshMenu();
    }

    /**
     * Reads the save at start-up. Only arrays of at least 8 ints carry the tutorial flag, and
     * shorter or missing ones show the tutorial.
     */
    private void checkForSaveGame() {
        mSaveGame = RM.getRMSInts(2);

        if (mSaveGame != null && mSaveGame.length >= 8) {
            gamestate_showTutorial = mSaveGame[7] > 0;
        } else {
            gamestate_showTutorial = true;
        }
    }

    /**
     * A save is not resumable in demo mode, or once its last round has both been reached and
     * finished.
     */
    private boolean isSaveGameResumable() {
        if (Handson.demoIsActive()) {
            return false;
        }

        if (mSaveGame == null) {
            return false;
        }

        int rounds = mSaveGame[2];
        int round = mSaveGame[3];
        boolean roundFinished = mSaveGame[4] == 1;

        if (round >= rounds && roundFinished)
            return false;

        return true;
    }

    /**
     * Restores the header, then rebuilds the humans followed by the CPUs in the order saveGame
     * wrote them. Each CPU is first re-initialised from its stored tank id at offset 6. The weapon
     * count at offset 5 is read before loadTank moves index past the 7 tank fields. Returns
     * whether the saved round had finished.
     */
    private boolean loadGame() {
        if (mSaveGame == null) {
            return false;
        }

        int index = 0;

        gamestate_humans = mSaveGame[index++];
        gamestate_cpus = mSaveGame[index++];
        gamestate_rounds = mSaveGame[index++];
        gamestate_round = mSaveGame[index++];
        boolean roundFinished = mSaveGame[index++] == 1;
        gamestate_difficulty = mSaveGame[index++];
        gamelayer_currentSeed = mSaveGame[index++];
        gamestate_showTutorial = mSaveGame[index++] > 0;

        removeAllObjects(gamestate_players);

        for (int i = 0; i < gamestate_humans; i++) {
            Tank t = gamestate_presets(i);
            t.controller = CONTROLLER_HUMAN;
            t.mColorMask = sPlayerColors[i];
            addObject(gamestate_players, t);
            int numWeapons = mSaveGame[index + 5];
            index = loadTank(t, mSaveGame, index, true);
            index = loadTankWeapons(t, numWeapons, mSaveGame, index);
        }

        newgamepanel_createCpuTanks();

        for (int i = 0; i < gamestate_cpus; i++) {
            newgamepanel_initCpuTank(i, mSaveGame[index + 6]);
            Tank t = newgamepanel_cpuTanks[i];
            int numWeapons = mSaveGame[index + 5];
            index = loadTank(t, mSaveGame, index, false);
            addObject(gamestate_players, t);
            index = loadTankWeapons(t, numWeapons, mSaveGame, index);
        }

        return roundFinished;
    }

    /**
     * Clears the tank's weapons, then applies numWeapons (key, ammo) pairs starting at index.
     * Returns the index just after them.
     */
    private static int loadTankWeapons(Tank t, int numWeapons, int[] rms, int index) {
        t.resetWeapons();

        int i = index;

        for (int j = 0; j < numWeapons; j++) {
            t.setWeapon(rms[i], rms[i + 1]);
            i += 2;
        }

        return i;
    }

    /**
     * Reads the 7 fixed tank fields starting at index and returns index + 7. Style is skipped for
     * CPUs, which get theirs from newgamepanel_initCpuTank. Offsets 5 and 6 are read by the
     * caller.
     */
    private static int loadTank(Tank t, int[] rms, int index, boolean applyStyle) {
        t.cash = rms[index];
        t.wins = rms[index + 1];

        if (applyStyle) {
            t.setStyle(rms[index + 2]);
        }

        t.kills = rms[index + 3];
        t.deaths = rms[index + 4];
        t.healthVisible = true;

        return index + 7;
    }

    /**
     * Writes the 7 fixed fields, then one (key, ammo) pair for each weapon found by walking
     * getNextWeapon from -1. Returns the next free index.
     */
    private static int saveTank(Tank t, final int[] result, int i) {

        result[i] = t.cash;
        result[i + 1] = t.wins;
        result[i + 2] = t.style;
        result[i + 3] = t.kills;
        result[i + 4] = t.deaths;
        result[i + 6] = t.tankid;


        final int numWeapons = t.getNumWeapons();

        result[i + 5] = t.getNumWeapons();

        i += 7;

        int weaponIndex = t.getNextWeapon(-1);

        for (int j = 0; j < numWeapons; j++) {
            result[i] = t.mWeapons[weaponIndex]; // weapon key
            result[i + 1] = t.mWeaponCounts[weaponIndex]; // weapon ammo
            i += 2;

            weaponIndex = t.getNextWeapon(weaponIndex);
        }

        return i;
    }

    /**
     * Allocates the four reusable CPU tanks once. Later matches re-initialise the same objects.
     */
    private void newgamepanel_createCpuTanks() {
        if (newgamepanel_cpuTanks == null) {
            newgamepanel_cpuTanks = new Tank[4];

            for (int i = 0; i < 4; i++) {
                newgamepanel_cpuTanks[i] = new Tank();
                newgamepanel_cpuTanks[i].init();
            }
        }
    }

    /**
     * Resets one CPU tank and loads its name, colour, quotes and style from row tankId, with stats
     * cleared.
     */
    private void newgamepanel_initCpuTank(int slot, int tankId) {
        newgamepanel_cpuTanks[slot].init();
        newgamepanel_cpuTanks[slot].setName(RM.getValue(69, tankId, 0));
        newgamepanel_cpuTanks[slot].mColorMask = RM.getValue(69, tankId, 5);
        newgamepanel_cpuTanks[slot].initQuotes(tankId);
        newgamepanel_cpuTanks[slot].setStyle(RM.getValue(69, tankId, 1));
        newgamepanel_cpuTanks[slot].kills = 0;
        newgamepanel_cpuTanks[slot].deaths = 0;
        newgamepanel_cpuTanks[slot].wins = 0;
        newgamepanel_cpuTanks[slot].falling = false;
    }

    /**
     * Draws 4 distinct CPU rows out of the RM.getHeight(69) available. newgamepanel_saveSettings
     * uses the first newgamepanel_cpus of them.
     */
    private void newgamepanel_createAndShuffleCpuTanks() {
        newgamepanel_createCpuTanks();

        final int numCpus = RM.getHeight(69);

        int[] participantCpus = GCanvas.getUniqueRandomValues(0, numCpus, 4);

        for (int i = 0; i < 4; i++) {
            newgamepanel_initCpuTank(i, participantCpus[i]);
        }
    }

    /**
     * Setting -1 makes the next handleTouchScreenInput start from whatever event is current,
     * discarding anything queued.
     */
    private void clearTouchScreenQueue()
    {
        System.err.println("Resetting touchscreen queue");
        mCurrentTouchScreenEvent = -1;
    }

    /**
     * Resumable saves are offered through menu 20 unless the caller asks to go straight to the
     * settings. Going to the settings zeroes the round counter.
     */
    private void newgamepanel_startGame_prestep1(boolean continueAtGameSettings) {
        int nextMenu;

        // offer the saved game first, if there is one to resume
        if (!continueAtGameSettings && evaluateCondition(7, 0) == 1) {
            nextMenu = 20;
        } else {
            gamestate_round = 0;
            nextMenu = 15;
        }

        Menu.changeMenu(nextMenu, true);
    }

    /**
     * The tutorial menu 21 is shown once, the first time shopping ends. Later runs start the round
     * directly.
     */
    private void shopDoneShopping() {
        if (gamestate_showTutorial) {
            gamestate_showTutorial = false;
            Menu.changeMenu(21, false);
        } else {
            startRound();
        }
    }

    private void setupInitialInputMode() {
        mInputMode = CAMERAMODE_AIMING;
        gamelayer_setAngleIndicatorFromTank(gamestate_currentPlayer());
    }

    /**
     * Starts a round. The first round builds the field through newgamepanel_startGame_prestep3,
     * and later rounds regenerate the landscape. The game is then saved with the round marked in
     * progress, and the camera and aiming mode are set for the first player.
     */
    private void startRound() {
        mFirstPlayer = true;

        sfxReset();

        gamestate_roundInProgress = true;

        if (gamestate_round > 0) {
            gamelayer_resetWithRandomLandscape();
            Menu.performMenuAction(9, -1);
        } else {
            newgamepanel_startGame_prestep3(true);
        }

        saveGame();
        centerCameraOnTank(gamestate_currentPlayer());
        setupInitialInputMode();
        resetDoubleTappingControls();
        hudWeaponSetDirty();
    }

    private void resetDoubleTappingControls() {
        chrome_power = 0;
        chrome_powerVisible = false;
    }

    /**
     * The field is built without a landscape because loadGame replaces the players afterwards. A
     * round that was in progress is rebuilt from the saved seed, while a finished one goes to
     * shopping.
     */
    private void resumeSaveGame() {
        newgamepanel_startGame_prestep3(false);

        boolean useShopping = loadGame();

        if (!useShopping) {
            gamelayer_resetWithRandomLandscape(false);

            // force initial snap
            mCameraX = -1;
            centerCameraOnTank(gamestate_currentPlayer());
            setupInitialInputMode();
            resetDoubleTappingControls();
        } else {
            startShopping();
        }
    }

    /**
     * Advances to the next human after the current shopper and opens the shop menu for them. When
     * none remain, shopping ends. The selection is reset only when the shop menu is already
     * showing.
     */
    private void shopForAllTanks() {
        mShopCurrentTank = gamefield_getNextHumanPlayer(mShopCurrentTank);

        if (mShopCurrentTank == -1) {
            shopDoneShopping();
        } else {
            if (Menu.getCurrentMenu() == 18) {
                Menu.setSelection(0);
            }

            Menu.changeMenu(18, false);
        }
    }

    /**
     * CPUs shop first, then the human queue starts from -1 so player 0 is the first candidate.
     */
    private void startShopping()
    {
        Tank.shopCPU();

        mShopCurrentTank = -1;

        shopForAllTanks();
    }

    private void newgamepanel_startGame_prestep2()
    {
        newgamepanel_saveSettings();
        startShopping();
    }

    private void newgamepanel_startGame_prestep3(boolean firstLandscape)
    {
        Menu.performMenuAction(9, -1);

        eaglview_startGame(firstLandscape);
    }

    /**
     * Blends two 0xRRGGBB colours by value out of 1024. Each channel is lifted to a 10-bit fixed
     * point, weighted, and shifted back by 20. For example, 0x883300 to 0xff0000 at 512 gives red
     * 195 and green 25, which is 0xC31900.
     */
    private static int interpolateColor(int from, int to, int value) {
        int r = (from & 0xff0000) >> 6;
        int g = (from & 0xff00) << 2;
        int b = (from & 0xff) << 10;
        int r2 = (to & 0xff0000) >> 6;
        int g2 = (to & 0xff00) << 2;
        int b2 = (to & 0xff) << 10;

        return r * (1024 - value) + r2 * value >> 20 << 16 | g * (1024 - value) + g2 * value >> 20 << 8 | b * (1024 - value) + b2 * value >> 20;
    }

    private static int gamefield_getWidth() {return 128; }

    /**
     * In fullscreen, the field is kept at least the soft-key font height plus 2 pixels away from
     * both screen edges. For example, a screen of 320 with a 14-pixel font caps the height at 288.
     */
    private int gamefield_getBorderSafeHeight(int height) {
        final int falloff = 2;

        if (gamefield_fullscreen && height < GCanvas.getHeight()) {
            height = Math.min(height, GCanvas.getHeight() - 2 * (GCanvas.getFontHeight(0) + falloff));
        }

        return height;
    }

    private int gamefield_getHeight() {
        return gamefield_getBorderSafeHeight(viewportGetBottomWithoutBorder() - viewportGetTopWithoutBorder());
    }

    /**
     * The usable viewport is the outer area shrunk by the borders left over when the dirt field is
     * smaller than the screen.
     */
    public final int viewportGetTop()                 { return viewportGetTopWithoutBorder() + viewportGetBorderHeight(); }
    private int viewportGetBottom()              { return viewportGetBottomWithoutBorder() - viewportGetBorderHeight(); }
    public final int viewportGetLeft()                { return viewportGetLeftWithoutBorder() + viewportGetBorderWidth(); }
    private int viewportGetRight()               { return viewportGetRightWithoutBorder() - viewportGetBorderWidth(); }

    /**
     * Returns the vertical border from the space left over after the field's pixel height. Outside
     * fullscreen the whole leftover is returned. In fullscreen it is rounded up to even and
     * halved; for example, 49 spare pixels give 25.
     */
    private int viewportGetBorderHeight()        {
        int available = viewportGetBottomWithoutBorder() - viewportGetTopWithoutBorder();
        int diff = Math.max(0, available - gamefield_dirtField.mPixelHeight);

        if (!gamefield_fullscreen)
            return diff;

        if ((diff & 0x1) == 1)
            diff++;

        return diff >> 1;
    }

    /**
     * Centres the field horizontally. Spare width is rounded up to even and halved, so 11 spare
     * pixels give a 6-pixel border on each side.
     */
    private int viewportGetBorderWidth() {
        int diff = Math.max(0, viewportGetRightWithoutBorder() - viewportGetLeftWithoutBorder() - gamefield_dirtField.mPixelWidth);

        if ((diff & 0x1) == 1)
            diff++;

        return diff >> 1;
    }

    private static int viewportGetTopWithoutBorder() {
        return GCanvas.getFontHeight(1) + 1;
    }

    /**
     * Outside fullscreen, it stops above the soft-key row and the weapon bar. That bar is 4 pixels
     * plus the taller of font 1 and sprite 0, the same height chrome_render_ultralow draws.
     */
    private int viewportGetBottomWithoutBorder() {
        int spriteHeight = GCanvas.getSpriteHeight(0);
        int bottomBorder = 4 + Math.max(GCanvas.getFontHeight(1), spriteHeight);

        if (gamefield_fullscreen)
            return GCanvas.getHeight();

        return GCanvas.getHeight()
            - GCanvas.getFontHeight(0)
            - 4
            - bottomBorder;
    }

    private static int viewportGetLeftWithoutBorder() {
        return 0;
    }

    private static int viewportGetRightWithoutBorder() {
        return GCanvas.getWidth();
    }

    public final int viewportGetWidth()              { return viewportGetRight() - viewportGetLeft(); }
    public final int viewportGetHeight()             { return viewportGetBottom() - viewportGetTop(); }

    private boolean chrome_drawPlayerControls() {
        if (mInputMode == CAMERAMODE_AIMING && gamelayer_acceptShots()) {
            return true;
        }

        return false;
    }

    private void hudWeaponSetDirty() {
        mRedrawWeaponHud = true;
    }

    /**
     * Repaints the HUD only when it is dirty. The bottom bar shows the weapon name with its ammo
     * for humans, the power meter while charging, and the left and right arrows while aiming. The
     * top row shows the wind value with a direction image.
     */
    private void chrome_render_ultralow(Graphics g) {
        if (!mRedrawWeaponHud) {
            return;
        }

        mRedrawWeaponHud = false;

        // The arrows sit 50/1024 of the screen width in from each edge; for example, about 11
        // pixels on a 240-pixel screen.
        final int arrowInsetX = 50 * GCanvas.getWidth() >> 10;
        final int colorStart = 0x883300;
        final int colorEnd = 0xff0000;
        final int cx = GCanvas.getWidth() >> 1;
        final int width = GCanvas.getWidth();
        final int bottom = GCanvas.getHeight() - (GCanvas.getFontHeight(0) + 4);

        final int spriteHeight = GCanvas.getSpriteHeight(0);
        final int fontHeight = GCanvas.getFontHeight(1);
        final int h = 4 + Math.max(fontHeight, spriteHeight);

        final int ySel = bottom - h / 2;

        g.setColor(COLOR_BAR_BORDER);
        g.drawLine(0, bottom - h, width, bottom - h);

        g.setColor(COLOR_BAR);
        final int barTop = bottom - h + 1;
        final int barHeight = h - 1;

        String selector;

        Tank cp = gamestate_currentPlayer();

        if (cp == null) {
            selector = "";
        } else {
            // currently selected weapon
            final boolean isCpu = cp.controller == CONTROLLER_CPU;
            int whichWeapon = cp.getSelectedWeaponKey();
            int selAmmo = cp.getSelectedWeaponAmmo();

            // With no weapon selected, the tank is first advanced to its next weapon so the bar
            // always names one.
            if (whichWeapon == -1) {
                cp.nextWeapon();

                whichWeapon = cp.getSelectedWeaponKey();
                selAmmo = cp.getSelectedWeaponAmmo();
            }

            selector = RM.t(RM.getValue(67, whichWeapon, 0));

            if (!isCpu && selAmmo >= 0) {
                selector += " X" + String.valueOf(selAmmo);
            }

            if (chrome_powerVisible && gamestate_currentPlayer().controller == CONTROLLER_HUMAN) {
                final int border = 0;
                final int fullPower = 10240000;
                // t is the power as a fraction of full with 1024 as one, which drives the bar
                // length, the colour blend and the percentage. For example, a power of 5120000
                // gives t = 512 and 50 percent.
                final int t = GCanvas.div(chrome_power, fullPower);
                final int barLength = GCanvas.mul(t, width - border);

                g.setColor(interpolateColor(colorStart, colorEnd, t));
                g.fillRect(border, barTop, barLength, barHeight);

                int prcValue = (t * 100) >> 10;

                GCanvas.drawString(g, 0, String.valueOf(prcValue), cx, barTop - 2, Graphics.BOTTOM | Graphics.RIGHT);
                GCanvas.drawString(g, 0, "%", cx + 1, barTop - 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (chrome_drawPlayerControls()) {
                final int halfSpriteHeight = GCanvas.getSpriteHeight(0) / 2;
                final int spriteWidth = GCanvas.getSpriteWidth(0);

                GCanvas.drawSprite(g,
                    0,
                    arrowInsetX,
                    ySel,
                    0,
                    halfSpriteHeight,
                    0);

                GCanvas.drawSprite(g,
                    0,
                    width - arrowInsetX,
                    ySel,
                    spriteWidth,
                    halfSpriteHeight,
                    1);
            }
        }

        GCanvas.drawString(g, 1, selector, cx, ySel, Graphics.HCENTER | Graphics.VCENTER);

        RM.prepareVarText(17, String.valueOf(Math.abs(chrome_wind)));

        GCanvas.drawString(g, 1, RM.t(17), 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(COLOR_BAR_BORDER);
        g.drawLine(0, fontHeight, width, fontHeight);

        if (chrome_wind != 0) {
            int x = 0 + (GCanvas.getStringWidth(RM.t(17), 1) + 2);
            GCanvas.drawImage(g, chrome_wind > 0 ? 22 : 23, x, fontHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /**
     * Shots below a tenth of full power are dropped. Either way, the meter empties.
     */
    private void chrome_firePressed() {
        // ignore shots below 10% power
        if (chrome_power >= 10240000 / 10) {
            gamelayer_fireWithPower(chrome_power);
        }

        chrome_power = 0;
        chrome_powerVisible = false;
    }

    private void centerCameraOnTank(Tank tank) {
        mCameraTargetX = logicalToDirtFieldX(tank.x);
    }

    /**
     * Follows the first weapon with nonzero horizontal speed. It keeps following only while that
     * same object still occupies its slot, because removals shift other weapons into it.
     */
    private void centerCameraOnWeapons(int weaponsLen) {
        if (mCameraTargetWeapon == null) {
            for (int i = 0; i < weaponsLen; i++) {
                int velocity = gamefield_weapons[i].xv;

                if (velocity != 0) {
                    mCameraTargetWeaponIndex = i;
                    mCameraTargetWeapon = gamefield_weapons[i];
                    break;
                }
            }
        }

        if (mCameraTargetWeapon != null && gamefield_weapons[mCameraTargetWeaponIndex] == mCameraTargetWeapon) {
            mCameraTargetX = logicalToDirtFieldX(mCameraTargetWeapon.x);
        }
    }

    /**
     * Keeps the camera centre at least half a screen from both field edges, so the view never
     * shows past them.
     */
    private void clampCamera() {
        final int hsize = GCanvas.getWidth() >> 1;

        mCameraX = GCanvas.clamp(mCameraX, hsize, gamefield_dirtField.mPixelWidth - hsize);
        mCameraTargetX = GCanvas.clamp(mCameraTargetX, hsize, gamefield_dirtField.mPixelWidth - hsize);
    }

    // camera position in texture space
    private void setCamera(int x) {
        mCameraTargetX = x;
        mCameraX = x;

        clampCamera();
        gamefield_dirtField.setViewTopLeft(mCameraX - (GCanvas.getWidth() >> 1), 0);
    }

    /**
     * Moves the camera a third of the remaining distance per frame and snaps once the step rounds
     * to 0. For example, a distance of 10 goes 7, 5, 4, 3, 2 and then snaps.
     */
    private void updateCamera() {
        int weaponsLen = count(gamefield_weapons);

        if (weaponsLen > 0) {
            centerCameraOnWeapons(weaponsLen);
        }

        if (mCameraX == mCameraTargetX)
            return;

        int diff = mCameraTargetX - mCameraX;
        int step = diff / 3;

        if (Math.abs(step) > 0) {
            mCameraX += step;
        } else {
            mCameraX = mCameraTargetX;
        }

        clampCamera();

        gamefield_dirtField.setViewTopLeft(mCameraX - (GCanvas.getWidth() >> 1), 0);
    }

    /**
     * In landscape mode, left and right move the camera target 10 pixels instantly through
     * setCamera. In aiming mode with a human's turn, up and down change weapon and end the frame.
     * Otherwise the tank either drives with the move item or aims and charges a shot.
     */
    private void updateInput() {
        switch (mInputMode) {
            case CAMERAMODE_LANDSCAPE:
            {
                int deltaX = 0;

                if (GCanvas.isRIGHT()) {
                    deltaX = 1;
                } else if (GCanvas.isLEFT()) {
                    deltaX = -1;
                }

                if (deltaX != 0) {
                    int newX = mCameraTargetX + deltaX * 10;

                    setCamera(newX);
                    hudWeaponSetDirty();

                    return;
                }

                break;
            }

            case CAMERAMODE_AIMING:
            {
                Tank cp;

                if ((cp = gamestate_currentPlayer()) != null && cp.controller == CONTROLLER_HUMAN) {
                    if (GCanvas.consumeUP()) {
                        gamelayer_previousWeapon();
                        return;
                    }

                    if (GCanvas.consumeDOWN()) {
                        gamelayer_nextWeapon();
                        return;
                    }

                    if (cp.getSelectedWeaponKey() == WEAPON_MOVE) {
                        updateDriving(cp);
                    } else {
                        updateAiming(cp);
                        updateShooting();
                    }
                }

                break;
            }
        }
    }

    /**
     * Holding fire charges 460800 per frame up to 10240000, which takes 23 frames to fill, and a
     * full meter fires on its own. Releasing fires the charge built so far; for example, 3 frames
     * give 1382400, above the 1024000 minimum.
     */
    private void updateShooting() {
        if (mInputMode == CAMERAMODE_AIMING && gamelayer_acceptShots()) {
            if (!GCanvas.isFIRE()) {
                if (!chrome_powerVisible) {
                    return;
                }

                // fire on release
                chrome_firePressed();
                chrome_powerVisible = false;
            } else {

                if (!chrome_powerVisible) {
                    chrome_powerVisible = true;
                }

                // gaining per frame
                chrome_power = Math.min(chrome_power + 460800, 10240000);

                if (chrome_power == 10240000) {
                    chrome_firePressed();
                }
            }

            hudWeaponSetDirty();
        }
    }

    /**
     * Each left or right press turns the barrel 10 degrees.
     */
    private void updateAiming(Tank cp) {
        int delta = 0;

        if (GCanvas.consumeLEFT()) {
            delta = -1;
        } else if (GCanvas.consumeRIGHT()) {
            delta = 1;
        }

        gamelayer_updateTankAngleForAngle(cp.angle + delta * 10);
    }

    /**
     * Drives only while the move item has ammo left, which serves as fuel. One unit is spent for
     * each step the tank actually moves.
     */
    private void updateDriving(Tank cp) {
        int fuel = cp.getSelectedWeaponAmmo();

        // no fuel
        if (fuel <= 0)
            return;

        boolean drove = false;

        if (GCanvas.isLEFT()) {
            drove = cp.driveLeft();
        } else if (GCanvas.isRIGHT()) {
            drove = cp.driveRight();
        }

        if (drove) {
            cp.setSelectedWeaponAmmo(fuel - 1);
            hudWeaponSetDirty();
        }
    }

    /**
     * Removes slot and shifts the following entries left up to the first null, then clears the
     * last slot. This keeps the array packed for count() and addObject.
     */
    private static void removeObject(Object[] arr, int slot) {
        if (arr == null) {
            return;
        }

        for (int i = slot; i < arr.length - 1; i++) {
            arr[i] = arr[i + 1];
            if (arr[i] == null) {
                break;
            }
        }

        arr[arr.length - 1] = null;
    }

    private static void removeAllObjects(Object[] arr) {
        if (arr == null) {
            return;
        }

        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }

    /**
     * Puts obj in the first empty slot. A full array ignores the object silently.
     */
    private static void addObject(Object[] arr, Object obj) {
        if (arr == null) {
            return;
        }

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                arr[i] = obj;
                return;
            }
        }
    }

    /**
     * Counts entries up to the first null, so it is only accurate for arrays kept packed from
     * index 0.
     */
    public static final int count(Object[] arr) {
        if (arr == null) {
            return 0;
        }

        int n = 0;

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                break;
            }

            n++;
        }

        return n;
    }

    public final int logicalToScreenX(int worldX)   { return gamefield_dirtField.logicalToScreenX(worldX); }
    public final int logicalToScreenY(int worldY)   { return gamefield_dirtField.logicalToScreenY(worldY); }
    private int logicalToDirtFieldX(int worldX)   { return gamefield_dirtField.logicalToDirtFieldX(worldX); }

    /**
     * Converts degrees to GCanvas angle units, where 1024 is a full turn; for example, 90 gives
     * 256.
     */
    public static int fastSin(int degrees) {
        int input = (degrees * (1 << 10)) / 360;

        return GCanvas.sin(input);
    }

    public static int fastCos(int degrees) {
        int input = (degrees * (1 << 10)) / 360;

        return GCanvas.cos(input);
    }

    /**
     * Converts the unit angle back to degrees with 1024 units per turn; for example, 256 gives 90.
     */
    public static int atan2(int y, int x) {
        int angle = GCanvas.mathAtan2Unit(y, x);

        return (angle * 360) / (1 << 10);
    }

    public final boolean drawCustomSoftkeyLeft() {
        if (GCanvas.cheatEnabled(-1)) {
            return true;
        }

        return false;
    }

    public final boolean drawCustomSoftkeyRight() {
        if (GCanvas.cheatEnabled(-1)) {
            return true;
        }

        if (Menu.getMode() == 2) {
            return true;
        }

        return false;
    }

    private void sfxReset() {
        if (gamestate_atTitleScreen)
            return;

        for (int i = 0; i < mSfxPlayed.length; i++) {
            mSfxPlayed[i] = false;
        }
    }

    /**
     * While humans are playing, the field stays busy for 5 frames after each logic sound so turns
     * do not pass over it.
     */
    private boolean sfxSoundReady() {
        if (gamefield_humanPlayers() != 0 && GCanvas.getGlobalFrameCount() - mLastFrameWithLogicsound < 5)
            return false;

        return true;
    }

    /**
     * Plays a gameplay sound and vibration for sound row soundId. It is skipped on the title
     * screen and when no human plays. Each soundKind plays once per turn, and any sound whose
     * intrusion level is not 1 is dropped within 5 frames of the last one.
     */
    public final void sfxPlayLogicSound(int soundId, int soundKind)
    {
        if (gamestate_atTitleScreen) {
            return;
        }

        // no human players, nobody to play sounds for
        if (gamefield_humanPlayers() == 0) {
            return;
        }

        int intrusionLevel = RM.getValue(30, soundId, 2);

        if (mSfxPlayed[soundKind]) {
            return;
        }

        // The kind is marked before the rate check, so a sound dropped by the rate limit still
        // uses up its kind for this turn.
        mSfxPlayed[soundKind] = true;

        int tick = GCanvas.getGlobalFrameCount();

        // unless explicitly intrusive, respect rate-limiting
        if (intrusionLevel != 1 && mLastFrameWithLogicsound >= 0 && tick - mLastFrameWithLogicsound < 5)
        {
            return;
        }

        mLastFrameWithLogicsound = tick;

        int soundSlot = RM.getValue(30, soundId, 0);
        int vibrateId = RM.getValue(30, soundId, 1);

        if (soundSlot >= 0) {
            Menu.playSound(soundSlot);
        }

        if (vibrateId != 0) {
            GCanvas.vibrate(RM.getValue(29, vibrateId));
        }
    }

    /**
     * Row spacing per custom menu. Menu 15 uses the arrow-or-font height. Menu 18 uses two rows: a
     * caption line plus the taller of the arrow sprite and the font.
     */
    public final int menuGetTextSpacingForMenu(int menu, int fontId) {
        switch (menu) {

            case 15:
            {
                final int h = GCanvas.getFontHeight(1);
                final int spriteHeight = GCanvas.getSpriteHeight(3);

                return Math.max(spriteHeight, h);
            }

            case 18:
            {
                int h = GCanvas.getFontHeight(fontId);

                return h + Math.max(GCanvas.getSpriteHeight(2), h);
            }
        }

        return -1;
    }

    public final boolean menuItemsCustomDrawn(int whichMenu) {
        switch (whichMenu) {
            case 15:
            case 18:
                return true;
        }

        return false;
    }

    private static boolean quote_isFinished()
    {
        return true;
    }

    public static boolean quote_active()
    {
        return false;
    }

    public final boolean menuHotspotPerItem(int menuId) {
        if (menuId == 18) {
            return false;
        }

        if (menuId == 15) {
            return false;
        }

        return true;
    }

    public final boolean menuEnableDragInMenu(int menuId) {
        if (menuId == 18)
            return true;

        return false;
    }

    /**
     * Stores 100 * w / h in 10-bit fixed point; for example, 240 by 320 gives 75 << 10 = 76800.
     */
    public final void calcAspectRatio(int w, int h) {
        mAspectRatio = (100 * w / h) << 10;
    }

    public final int menuGetCustomItemBottom(int menu) {
        switch (menu) {
            case 18:
                return GCanvas.getHeight() - GCanvas.getFontHeight(0);
        }

        return -1;
    }

    /**
     * Reserves three font-0 rows plus padding for the shop header drawn by drawShopCaption.
     */
    public final int menuGetCustomItemTop(int menu) {
        switch (menu) {
            case 18:
                final int captionItemCount = 3;
                final int captionHeight = captionItemCount * GCanvas.getFontHeight(0);
                final int padding = SHOP_TITLE_PADDING_TOP + SHOP_TITLE_PADDING_BOTTOM;

                return captionHeight + padding;
        }

        return -1;
    }

    public final void demoHandleDemoMode(Graphics g) {
        if (!Handson.demoIsActive())
            return;

        if (Menu.getMode() == 2) {
            demoPrintIngameDemoMode(g);
        } else {
            demoPrintMenuDemoMode(g);
        }
    }

    /**
     * Draws the demo label in a framed box at the top-left, lowered to the viewport top in game
     * mode or while the attract flag is set. It draws nothing on menu 24.
     */
    private void demoPrintIngameDemoMode(Graphics g) {
        int cMenu = Menu.getCurrentMenu();
        int mode = Menu.getMode();

        if (cMenu == 24)
            return;

        int top = 0;

        if (mDrawingAttractMode || mode == 2) {
            top = viewportGetTop();
        }

        int textWidth = GCanvas.getStringWidth(RM.t(339), 1);
        int h = GCanvas.getFontHeight(1);

        g.setColor(COLOR_BAR);
        g.fillRect(0, top, textWidth + 2, h + 2);

        g.setColor(COLOR_BAR_BORDER);
        g.drawRect(0, top, textWidth + 2, h + 2);

        GCanvas.drawString(g, 1, RM.t(339), 2, top + 1, 20);
    }

    private void demoPrintMenuDemoMode(Graphics g) {
        demoPrintIngameDemoMode(g);
    }

    /**
     * Restarts a scroller's bounce cycle from the current frame.
     */
    private static void lineScrollerInit(int which) {
        sLineScrollers[which] = GCanvas.getGlobalFrameCount();
    }

    // draws a line of text, scrolling it back and forth when it is wider than allowedWidth
    private static boolean lineScrollerDraw(int which, Graphics g, String s, int fontId, int x, int y, int anchor, int allowedWidth) {
        // Returns true while the text is scrolling, so callers schedule a menu refresh to keep it
        // moving.
        int textWidth = GCanvas.getStringWidth(s, fontId);

        if (textWidth <= allowedWidth) {
            GCanvas.drawString(g, fontId, s, x, y, anchor);
            return false;
        }

        int overflow = textWidth - allowedWidth;
        int delta = GCanvas.getGlobalFrameCount() - sLineScrollers[which];
        // The cycle lasts 4 * overflow frames: it slides left, holds, slides back, and holds. For
        // example, with an overflow of 10, frames 0 to 10 shift by the frame count, 11 to 20 hold
        // at -10, 21 to 30 return, and 31 to 39 rest at x.
        int bounce = delta % (overflow * 4);
        int drawX;

        if (bounce <= overflow) {
            drawX = x - bounce;
        } else if (bounce <= 2 * overflow) {
            drawX = x - overflow;
        } else if (bounce <= 3 * overflow) {
            drawX = x - 3 * overflow + bounce;
        } else {
            drawX = x;
        }

        GCanvas.pushClip(g);

        int fontHeight = GCanvas.getFontHeight(fontId);
        int clipX = 0;
        int clipY = 0;

        // Derives the clip box from the MIDP anchor bits (LEFT 4, RIGHT 8, HCENTER 1, TOP 16,
        // BOTTOM 32, VCENTER 2). The scrolling text is then cut to allowedWidth around its anchor
        // point.
        if ((anchor & 4) > 0) {
            clipX = x;
        } else if ((anchor & 8) > 0) {
            clipX = x - allowedWidth;
        } else if ((anchor & 1) > 0) {
            clipX = x - allowedWidth / 2;
        }

        if ((anchor & 0x10) > 0) {
            clipY = y;
        } else if ((anchor & 0x20) > 0) {
            clipY = y - fontHeight;
        } else if ((anchor & 2) > 0) {
            clipY = y - fontHeight / 2;
        }

        GCanvas.clipRect(g, clipX, clipY, allowedWidth, fontHeight);

        GCanvas.drawString(g, fontId, s, drawX, y, anchor);

        GCanvas.popClip(g);

        return true;
    }
}
