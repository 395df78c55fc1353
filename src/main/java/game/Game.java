package game;

import game.dirtfield.DirtFieldBase;
import game.dirtfield.DirtField_RGBBuffer;

import handson.Handson;

import javax.microedition.lcdui.Graphics;

import tinbrain.GCanvas;
import tinbrain.Menu;
import tinbrain.RM;
import tinbrain.math3d.Point2D;
import tinbrain.mmapi.Sound;
import tinbrain.render2d.sprites.midp10.SpriteRenderer;

public final class Game {
	// singleton instance
	public static Game			instance								= null;
	public SpriteRenderer		mSpriteRenderer;
	protected int mFrame;														// frame counter of the game (reset on restart)
	private int					mMenuDirtFieldX;
	private int					mMenuDirtFieldScrollX;
	private boolean				mDrawingAttractMode						= false;		// set if we're drawing the attract mode (we do it in drawCustomMenuBackground() + the splash functions)
	private boolean				mDontInitShutter						= false;		// set if we shouldn't reinit the shutter scrolling effect the next time we're called
	private int					mCurrentUpdateIteration					= -1;			// iteration of the current update() function call (0 is the first call for this frame)
	private int					mMenuSelectionBarY;
	private int					mMenuSelectionBarW;
	private int					mMenuSelectionBorderColor;
	private int					mShopCurrentItem						= -1;
	private int					mShopCurrentTank						= -1;
	private int					SHOP_TITLE_PADDING_TOP					= 4;
	private int					SHOP_TITLE_PADDING_BOTTOM				= 4;
	private int					SHOP_TITLE_PADDING_LEFT					= 5;
	private boolean				mDrawingFinalSplash;
	private int[]				mSortedWeapons;										// weapons in the shop (filled in buildSortedWeaponList())
	private int[]				mSortedWeaponPrices;								// prices for weapons in the shop (filled in buildSortedWeaponList() in correspondence with mSortedWeapons)
	private Tank[]				mScoreBoardTanks						= new Tank[4];	// stored space for sorting of tanks (and displaying in the scoreboard)
	private boolean				mResumeMusicAfterInterrupt;								// Whether we need to resume the music after returning from an interrupt
	private int					mCurrentRuleset;									// Ruleset to use for the current game
	public boolean				gamefield_fullscreen					= false;
	public DirtFieldBase		gamefield_dirtField;								// dirt field of the game
	private Weapon				gamefield_weapons[];								// weapons flying through the air
	public Tank					gamefield_tanks[];									// tanks on the game field
	private int					gamefield_explosions[]					= new int[2000];
	private int					gamefield_numExplosions					= 0;
	public int					gamestate_wind;										// wind strength (and direction, also 0 is no wind)
	public int					gamestate_gravity						= 20;
	public int					gamestate_round;
	public Tank					gamestate_players[];								// Tank instances taking part in the game
	public int					gamestate_currentPlayerIndex;						// the tank who's currently in control ("current turn")
	public boolean				gamestate_waitingForWeapons;						// true if we're waiting for weapons to hit the dirt
	public boolean				gamestate_atTitleScreen;							// the game is in title screen mode
	public int					gamestate_rounds;
	public int					gamestate_difficulty;
	public int					gamestate_humans;
	private boolean				gamestate_showTutorial;								// show the tutorial before the next round is started (reset when a new game is started)
	private boolean				gamestate_roundInProgress				= false;
	public int					gamestate_cpus;
	public int					gamestate_spawnedWeapons;							// # of weapons spawned by the last weapon (counting upwards, reset upon activation of a new tank)
	public boolean				gamestate_vibration;								// whether to use the vibration
	private boolean				gamelayer_gameInProgress;
	private boolean				gamelayer_cpuSkip;									// allows fast-forwarding the round when only CPU tanks are left
	private boolean				gamelayer_stopped;									// whether updating the game layer is paused
	private boolean				gamelayer_chromeVisible;
	private int					gamelayer_currentSeed;
	GameSprite					gamelayer_angleIndicator;
	private boolean mFirstPlayer = false;
	private int					mShutterStartFrame						= -1;			// frame in which we started shutter mode
	private int					mSwipeCameraLastX						= -1;			// coordinates of the last touch screen swipe event (or -1 if no swipe is active)
	private int					mSwipeSpeedX							= 0;			// last speed of the camera (only used when swiping)
	private int mCurrentTouchScreenEvent = -1;
	private int mInternalHotspotId						= -1;							// the hotspot id of the key that was pressed while the pointer was down (see handleTouchScreenInput() )
	private int					mPressedContKey							= -1;
	private int					newgamepanel_humans						= 1;
	private int					newgamepanel_cpus						= 1;
	private int					newgamepanel_difficulty					= 1;
	private int					newgamepanel_rounds						= 5;
	private Tank[]				newgamepanel_cpuTanks;													// reusable CPU tank instances

	private static int[]		sPlayerColors							= { 0xFF7FFFFF, 0xFFFF7FFF, 0xFF7FFF7F, 0xFFFFFF7F };	// tints of the four player tanks

	private int[]				mSaveGame;												// savegame contents (null if no savegame present)

	private boolean				chrome_powerVisible;
	private int					chrome_power;
	private int					chrome_wind;							// wind strength as shown in the HUD
	private int					mOldWeapon								= -1;			// old weapon before the current weapon change ("-1" if none)
	private int					mWeaponChangeFrame						= 0;			// frame in which we've started the current weapon change anim (or -1 if not started / finished)
	private boolean				mWeaponChangeUp							= false;		// temporary while the weapon change anim is running (true=up, false=down)
	private int					COLOR_BAR								= 0x003000;
	private int					COLOR_BAR_BORDER						= 0x008000;
	private int					COLOR_CINEMASCOPE_BAR					= 0x002000;
	private boolean				mRedrawWeaponHud						= false;										// need to redraw chrome
	private int					mCameraX;									// center of the camera
	private int					mCameraTargetX;																// where the camera is scrolling to
	private Weapon				mCameraTargetWeapon;
	private int					mCameraTargetWeaponIndex;
	public int					mInputMode								= 0;
	private int					mDeltaAngle;				
	private int					mDeltaAngleLastDir;
	private int					mDeltaAngleSpeedIncreaseFrames;
	private int					mLastFrameWithLogicsound				= -1;
	private boolean[]			mSfxPlayed								= new boolean[2];
	private int					quote_x;
	private int					quote_age								= -1;
	private int					quote_string							= -1;
	private Tank				quote_owner								= null;
	private int[]				quote_lines								= new int[20];
	// aspect ratio as an ipx value ((100 * width / height) << 10)
	public int					mAspectRatio							= -1;
	private static int[]		sLineScrollers							= new int[10];													// start frames of the line scrollers

	public Game() {
		instance = this;
	}

	/**
	 * onInit() called after the complete engine has been initialized
	 */
	private void onInit() {
		gamestate_init();
		menuSelectionBarReset();
		mMenuDirtFieldX = 0;
		mMenuDirtFieldScrollX = 1;	
		mSpriteRenderer = new SpriteRenderer();
		mSpriteRenderer.init(81);
		checkForSaveGame();
		eaglview_goToTitleScreen();
	}

	/**
	 * will be called after the game has been restarted
	 */
	private void doRestart() {
		newgamepanel_startGame();  	
 	}    	                              

	/**
	 * clears the chrome area and renders the game layer
	 * 
	 * @param g
	 *            Graphics reference for the drawing context
	 */
	private void draw(Graphics g) {
		// Unless the HUD is dirty, only the bottom text line is cleared and the weapon bar from
		// earlier frames stays on screen. When dirty, y stays 0 and the whole screen is cleared.
		int y = 0;
		g.setColor(0x000000);
		// clear chrome area
		if (!mRedrawWeaponHud) {
			y = GCanvas.getHeight() - GCanvas.getFontHeight(0) - 1 + y;
		}
		g.fillRect(0, y, GCanvas.getWidth(), GCanvas.getHeight() - y);

		gamelayer_render(g);
	}


	public final int updateSoftButtonState() {
		return 0;
	}

	/**
	 * draws the game
	 * 
	 * @param g
	 *            Graphics
	 */
	public final void onDraw(Graphics g) {
		GCanvas.pushClip(g);

		GCanvas.clipRect(g, 0, 0, GCanvas.getWidth(), GCanvas.getHeight());
		draw(g);

		g.translate(0, 0);
		GCanvas.popClip(g);
	}

	/**
	 * handles input, camera and game updates once per frame
	 */
	public final void onInput() {
		mFrame++;

		updateInput();
		updateCamera();

		// do the game stuff (update() runs several iterations per frame)
		update();
	}

	public final boolean peekInput() {
		return false;
	}

	/**
	 * draws the logo on the welcome menu
	 * 
	 * @param g
	 *            Graphics
	 * @param id
	 *            menu id
	 * @return region zone value
	 */
	public final int drawCustomMenu(Graphics g, int id) {
		int regZone = 0;

		switch (id) {
			case 0: {

			int top = Menu.getMenuItemTop();

			// keep the menu caption below the logo
			int captionTop = RM.getHeight(6) + 6;

			if (top < captionTop) {
				// Push the caption down by the shortfall.
				Menu.setMenuCaptionOffset(captionTop - top);
			}

			int width = RM.getWidth(6);

			GCanvas.drawImage(g, 6, (GCanvas.getWidth() - width) >> 1, 3);

			regZone = 2;

			break;
			}
		
		}
		

		return regZone;
	}

	/**
	 * draws the menu background
	 * 
	 * @param g
	 *            Graphics
	 * @param id
	 *            menu id
	 */
	public final void drawCustomMenuBackground(Graphics g, int id) {
		
		if (Handson.menuDrawOutroScreen(g, id)) {
			return;
		}

		if (Menu.getMode() != Menu.MODE_SPLASH) {
			if (Menu.getCurrentMenu() != 0) {
				// we've left the welcome screen, so once we return there
				// it should reinit the game
				g.setColor(0xFF001500);
				g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());

				mDrawingAttractMode = false;
			} else {
				// attract mode means we're scrolling over the map one pixel per
				// frame
				mDrawingAttractMode = true;
				drawAttractMode(g);
			}
		}
	}

	private void drawAttractMode(Graphics g) {
		mMenuDirtFieldX += mMenuDirtFieldScrollX;
		// Reverses direction once the view passes either end of the field.
		if (mMenuDirtFieldX < 0 || mMenuDirtFieldX > gamefield_dirtField.mPixelWidth - GCanvas.getWidth()) {
			mMenuDirtFieldScrollX *= -1;
		}
		gamefield_dirtField.setViewTopLeft(mMenuDirtFieldX, 0);

		// actually draw stuff
		update();
		draw(g);
	}

	private void update() {
		// update game model (here we decided to run this more than once to get
		// faster-than-framerate gameplay)
		for (mCurrentUpdateIteration = 0; mCurrentUpdateIteration < 8; mCurrentUpdateIteration++) {
			gamelayer_update();
		}

		gamelayer_updateSwipeCamera(); // <- only call after all the update
										// handling is done to avoid
										// synchronizing problems as we swipe for
										// camera and the weapons flip the
										// surface.

		if (gamestate_currentPlayer() != null && gamestate_currentPlayer().controller == 0) {
			gamelayer_setAngleIndicatorFromTank(gamestate_currentPlayer());
		}
	}

	/**
	 * does this menu want to highlight its selection in any way?
	 * 
	 * @return true if the selection should be highlighted
	 */
	public final boolean menuHighlightSelection() {
		// we prefer to do it ourselves with menuDrawSelectionBar()
		return true;
	}

	private void menuSelectionBarReset() {
		mMenuSelectionBarY = -1;
		mMenuSelectionBarW = -1;
	}

	/**
	 * draw a custom selection bar
	 * 
	 * @param g
	 *            draw context
	 * @param x
	 *            x position where the new selection bar starts
	 * @param y
	 *            y position to which the selection bar should be moved
	 * @param h
	 *            height of the selection bar (depends on the item's height)
	 * @return always true
	 */
	public final boolean menuDrawSelectionBar(Graphics g, int x, int y, int h) {
		int currentMenu = Menu.getCurrentMenu();

		if (currentMenu == 24) {
			// no selection bar in this menu
			return true;
		}

		boolean animated = true;
		boolean cyclic = false;
		int paddingX = 5;

		switch (currentMenu) {
			case 0:
				cyclic = true;
				break;
			case 18:
				animated = false;
				paddingX = 0;
				break;
		}

		// moving speed: each frame the bar moves 800/1024 of the remaining distance
		int speedFilter = 800;

		int hTarget = h;
		int hMax = hTarget;

		// cut down to even numbers to ensure maximum alignment
		int hDraw = (hMax - hTarget) & 0xfffffffe;

		// Each frame the bar moves 800/1024 of the remaining gap. Example: 100 px away it moves
		// 78, then 17, and so on; once the step rounds to 0 it snaps.
		int ydist = (y - mMenuSelectionBarY) * speedFilter >> 10;
		// -1, set by menuSelectionBarReset, snaps the bar straight to the item on the first draw
		// after a menu change.
		mMenuSelectionBarY = ((mMenuSelectionBarY == -1) || (ydist == 0)) ? y : mMenuSelectionBarY + ydist;
		int wTarget = GCanvas.getStringWidth(RM.t(Menu.getMenuItemCaption(currentMenu, Menu.getSelection())), 4) + paddingX * 2;
		int wmove = (wTarget - mMenuSelectionBarW) * speedFilter >> 10;
		mMenuSelectionBarW = ((mMenuSelectionBarW == -1) || (wmove == 0)) ? wTarget : mMenuSelectionBarW + wmove;

		int barWidth = GCanvas.getWidth() - x;
		// Menus 15 and 18 keep the caller's x and fill to the right edge. All others center the
		// bar on the caption width.
		if (currentMenu != 18 && currentMenu != 15) {
			x = (GCanvas.getWidth() - mMenuSelectionBarW) / 2;
			barWidth = mMenuSelectionBarW;
		}

		// here we clip x as well. otherwise we'll see decorations when drawing
		// selection at the edges of very large strings (which have the same size
		// as the caption) and when dragging
		GCanvas.pushClip(g);
		g.setClip(x, g.getClipY(), GCanvas.getWidth() - x, g.getClipHeight());

		if (animated) {
			if (cyclic) {
				// draw a tiled image bar
				GCanvas.fillRectWithImage(g, 35, x, mMenuSelectionBarY + (hDraw >> 1), x + barWidth, mMenuSelectionBarY + (hDraw >> 1) + hTarget);
			} else {
				// draw a green tint
				g.setColor(0xFF003000);
				g.fillRect(x, mMenuSelectionBarY + (hDraw >> 1), barWidth, hTarget);
			}
		}

		// pulse selection border color (i.e. animate it between two values)
		int blendCycleLength = 32;
		// Triangle wave: (frame % 32) × 16 climbs 0..496, and values above 255 are mirrored to 511
		// - v, so the factor rises and falls over 32 frames.
		int blendFactorFrame = (GCanvas.getGlobalFrameCount() % blendCycleLength) * 16;
		if (blendFactorFrame > 255) {
			blendFactorFrame = 511 - blendFactorFrame;
		}

		// Green channel 128..256, capped at 210. Example: factor 160 gives 128 + 80 = 208, shifted
		// into the green byte.
		mMenuSelectionBorderColor = Math.min(210, 128 + 128 * blendFactorFrame / 255) << 8;

		// finaly draw the nice border
		g.setColor(mMenuSelectionBorderColor);
		g.drawRect(x, mMenuSelectionBarY + (hDraw >> 1), barWidth - 1, hTarget);

		GCanvas.popClip(g);

		return true;
	}

	private void drawShopCaption(Graphics g, int font, String caption, int y, int anchor) {
		int fontHeight = GCanvas.getFontHeight(font);
		int barHeight = fontHeight * 3 + SHOP_TITLE_PADDING_TOP + SHOP_TITLE_PADDING_BOTTOM;
		int cash = gamestate_players[mShopCurrentTank].cash;
		g.setColor(COLOR_BAR);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), barHeight);
		g.setColor(COLOR_BAR_BORDER);
		g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, barHeight);
		int yStart = g.getClipY() + SHOP_TITLE_PADDING_TOP;

		int defaultX2 = Math.max(0, g.getClipX() + SHOP_TITLE_PADDING_LEFT);
		int defaultX1 = Math.max(0, SHOP_TITLE_PADDING_LEFT);

		int x = defaultX2;
		int y2 = yStart;
		GCanvas.drawString(g, font, caption, x, y2, anchor);
		GCanvas.drawString(g, font, gamestate_players[mShopCurrentTank].name, GCanvas.getWidth() - defaultX1, y2, (anchor & ~Graphics.LEFT) | Graphics.RIGHT);

		y2 = yStart + fontHeight;

		RM.prepareVarText(13, new String[]{ String.valueOf(cash) });
		GCanvas.drawString(g, font, RM.t(13), x, y2, anchor);

		y2 = yStart + fontHeight + fontHeight;
		int scrollerWidth = g.getClipWidth() - defaultX1 - Math.max(0, x - g.getClipX());
		if (lineScrollerDraw(0, g, RM.t(315), 1, x, y2, anchor, scrollerWidth)) {
			Menu.scheduleMenuRefresh();
		}
	}

	private void drawShopLine(Graphics g, int font, String caption, int y, int anchor) {
		menuGetTextSpacingForMenu(18, font);

		Tank tank = gamestate_players[mShopCurrentTank];

		int menuWeapon = -1;
		
		
		// convert menu index to weaponIndex
		int valueBegin = getRuleValueInt(16);
		int valueEnd = getRuleValueInt(17);
		
		
	    String currCaption = RM.t(Menu.getMenuItemCaption(Menu.getCurrentMenu(), Menu.sCurrentDrawnItem));
	    // Menu items only carry name ids, so the weapon index is found by matching the translated
	    // caption against each weapon name in the rule range.
	    for(int i = valueBegin; i <= valueEnd; i++){
	    	 if(RM.t(RM.getValue(82, i, 0)).equals(currCaption)){
	    		 menuWeapon = i;
	    		 break;
	    	 }
	    }
		
		// The refund below is 768/1024 = 75% of the cost, computed in long so the product cannot
		// overflow. Example: cost 150 gives a refund of 112.
		int cost = RM.getValue(82, menuWeapon, 2);
		String costString = String.valueOf(cost);
		
		// calculate the refund value (75% of weapon price)
		String refundString = String.valueOf((cost * 768L) >> 10);
		int ammo = tank.getWeaponAmmo(menuWeapon);
		
		boolean canBuy = tank.cash >= cost;
		boolean canSell = ammo > 0;

		// get the width of a two digit ammo string
		String ammoString = String.valueOf(99);
		int ammoWidth = GCanvas.getStringWidth(ammoString, font);
		
		// get the width of the small icons and the actual height of their sprite images
		int smallIconWidth = GCanvas.getSpriteWidth(2);
		int smallIconHeight = GCanvas.getSpriteHeight(2);

		// calculate title bar and small icon spacing
		int fontHeight = GCanvas.getFontHeight(font);

		// Icons and ammo sit on a second row below the name, centered on the taller of font and
		// icon.
		int iconYOffset = fontHeight + (Math.max(fontHeight, smallIconHeight) >> 1);
		int iconYCentering = iconYOffset - (fontHeight >> 1);

		int refundCostY = iconYOffset - (GCanvas.getFontHeight(1) >> 1);

		// tell the other paint methods which item is selected (this is destroyed when entering/leaving menus)
		boolean selected = Menu.getMenuItemCaption(18, Menu.getSelection()) == RM.getValue(82, menuWeapon, 0);

		// draw the bar
		g.setColor(COLOR_BAR);
		g.fillRect(g.getClipX(), y + 1, g.getClipWidth(), fontHeight - 2);

		// draw the actual weapon string
		if (lineScrollerDraw(1, g, caption, font, g.getClipX(), y, anchor, g.getClipWidth())) {
			Menu.scheduleMenuRefresh();
		}

		int centerX = g.getClipX() + (g.getClipWidth() >> 1);

		// if selected, draw the purchase/sell icons
		if (selected) {
			// cache the current weapon index
			mShopCurrentItem = menuWeapon;


			g.setColor(mMenuSelectionBorderColor);
			g.fillRect(centerX - ammoWidth / 2 - 4, y + iconYCentering, ammoWidth + 8, fontHeight - 1);
			
			// draw the buttons sell / buy around the ammo count
			GCanvas.drawSpriteWithHotspot(g, 2, centerX - 10 - ammoWidth - smallIconWidth / 2, y + iconYOffset, canSell ? 1 : 3, Menu.HOTSPOT_GAME,
				27);
			GCanvas.drawSpriteWithHotspot(g, 2, centerX + 10 + ammoWidth - smallIconWidth / 2, y + iconYOffset, canBuy ? 0 : 2, Menu.HOTSPOT_GAME,
			28);
		}
		GCanvas.drawString(g, font, String.valueOf(ammo), centerX, y + iconYCentering, Graphics.HCENTER);

		// draw cost and refund values
		String minus = "-";
		String plus = "+";
		int minusWidth = GCanvas.getStringWidth(minus, 1);
		int x = centerX + smallIconWidth + ammoWidth / 2 + 20;
		GCanvas.drawString(g, 1, minus, x, y + refundCostY, Graphics.LEFT);
		x += minusWidth;
		GCanvas.drawString(g, 1, costString, x, y + refundCostY, Graphics.LEFT);
		x = centerX - smallIconWidth - ammoWidth / 2 - 20;
		GCanvas.drawString(g, 1, refundString, x, y + refundCostY, Graphics.RIGHT);
		GCanvas.drawString(g, 1, plus, x - GCanvas.getStringWidth(refundString, 1), y + refundCostY, Graphics.RIGHT);
	}

	private void drawGameSettingLine(Graphics g, int font, String caption, int y, int anchor) {
		int id = Menu.getMenuItemIndex(15, caption);
		int fontHeight = GCanvas.getFontHeight(font);
		int maxHeight = Math.max(GCanvas.getSpriteHeight(3), fontHeight);
		// The value area is as wide as the widest difficulty text, so the arrows stay put while
		// values change.
		int width = -1;

		// widest difficulty text
		for (int i = 326; i <= 329; i++) {
			int stringWidth = GCanvas.getStringWidth(RM.t(i), font);
			if (stringWidth > width) {
				width = stringWidth;
			}
		}
		int halfFontHeight = fontHeight >> 1;
		int halfArrowHeight = maxHeight >> 1;

		int drawY = (maxHeight >> 1) + y - halfFontHeight;

		// caption of menu item left
		GCanvas.drawString(g, font, caption, g.getClipX(), drawY, anchor);

		// value area at the right: arrows on both sides of the widest value text
		int right = g.getClipWidth() + g.getClipX();
		int x1 = right;
		int arrowWidth = GCanvas.getSpriteWidth(3);
		int x2 = right - (width + arrowWidth * 2);

		int textId = 0;
		String val = null;

		// draw the arrows right of the menu entry if selected
		if (id == Menu.getSelection()) {
			GCanvas.drawSpriteWithHotspot(g, 3, x2, y + halfArrowHeight, 1, Menu.HOTSPOT_GAME, 27);
			GCanvas.drawSpriteWithHotspot(g, 3, x1 - arrowWidth, y + halfArrowHeight, 0, Menu.HOTSPOT_GAME, 28);
		}

		switch (id) {
			case 0:
				val = String.valueOf(newgamepanel_humans);
			break;
			case 1:
				val = String.valueOf(newgamepanel_cpus);
			break;

			case 2:
				val = String.valueOf(newgamepanel_rounds);
			break;

			case 3:
				switch (newgamepanel_difficulty) {
					case 0:
						textId = 326;
						break;
					case 1:
						textId = 327;
						break;
					case 2:
						textId = 328;
						break;
					case 3:
						textId = 329;
						break;
					// An unknown difficulty draws no value.
					default:
						return;
				}
				val = RM.t(textId);
			break;
		}

		// center the draw coordinates between x1 and x2
		if (val != null) {
			GCanvas.drawString(g, font, val, x2 + (((x1 - x2) >> 1) - (GCanvas.getStringWidth(val, font) >> 1)), drawY, anchor);
		}
	}

	/**
	 * handle some custom drawing for the game settings and shop menus
	 * 
	 * @param g
	 *            Graphics
	 * @param font
	 *            caption font
	 * @param caption
	 *            caption string
	 * @param y
	 *            y coordinate
	 * @param anchor
	 *            anchor of the text
	 * @param item
	 *            the item type (caption or normal)
	 * @return return true if we've handled the drawing
	 */
	public final boolean menuDrawItem(Graphics g, int font, String caption, int y, int anchor, int item) {

		switch (Menu.getCurrentMenu()) {
			case 15: {
				if (item != 1) {
					drawGameSettingLine(g, 1, caption, y, anchor);
					return true;
				}
				break;
			}
			case 18: {
				switch (item) {
					case 1:
						drawShopCaption(g, font, caption, y, anchor);
						return true;
					case 0:
					case 2:
						drawShopLine(g, font, caption, y, anchor);
						return true;
					
					default:
						return false;
				}
			}
		}

		// draw a basic colored bar for the caption
		if (item == 1) {
			int itemHeight = GCanvas.getFontHeight(font);

			// draw background and border
			g.setColor(COLOR_BAR);
			g.fillRect(0, 0, GCanvas.getWidth(), itemHeight);
			g.setColor(COLOR_BAR_BORDER);
			g.drawLine(0, itemHeight, GCanvas.getWidth(), itemHeight);

			// draw caption line using our string scroller

			int maxTXW = Math.min(g.getClipX() + g.getClipWidth(), GCanvas.getWidth()) - Math.max(g.getClipX(), 0);

			int x = GCanvas.getWidth() >> 1;
			if (lineScrollerDraw(2, g, caption, font, x, 0, Graphics.TOP | Graphics.HCENTER, maxTXW)) {
				Menu.scheduleMenuRefresh();
			}

			// done drawing
			return true;
		}

		// didn't do custom drawing
		return false;
	}

	/**
	 * menuDrawItemSimple
	 * 
	 * @return always false
	 */
	public final boolean menuDrawItemSimple() {
		return false;
	}

	/**
	 * draw final game splash screen
	 * 
	 * @param graphics
	 *            Graphics
	 * @param yoffs
	 *            offset
	 */
	public final void drawFinalSplash(Graphics graphics, int yoffs) {
		// Offsets outside 0..3000 draw nothing.
		if (yoffs < 0 || yoffs > 3000) {
			return;
		}

		mDrawingFinalSplash = true;

		// we want to use the shutter mode/camera, so we draw the attract mode
		if (!mDontInitShutter) {
			// The shutter starts only on the first splash frame. mDontInitShutter also stops
			// onPrepareMenuChange from restarting it once.
			mShutterStartFrame = GCanvas.getGlobalFrameCount();
		}
		mDontInitShutter = true;
		mDrawingAttractMode = true;
		drawAttractMode(graphics);

		// draw the logo on top
		int width = RM.getWidth(6);
		GCanvas.drawImage(graphics, 6, (GCanvas.getWidth() - width) >> 1, 3);
	}

	/**
	 * @param cond
	 *            the condition to evaluate
	 * @param flags
	 *            parameters for game logic not handled by Handson
	 */
	public final int evaluateCondition(int cond, int flags) {
		// Handson gets the first say, and any nonzero answer wins. 0 means not handled; cond 7
		// answers 1 or -1.
		int v = Handson.evaluateCondition$255f288(cond);
		if (v != 0) {
			return v;
		}

		switch (cond) {
			case 7:
				// resumable savegame available?
				if (mSaveGame == null || mSaveGame.length == 1) {
					// == 1 means we've loaded the savegame file but no
					// resumable game was present
					return -1;
				} else {
					if (isSaveGameResumable()) {
						return 1;
					} else {
						return -1;
					}
				}
		}

		return 0;
	}

	/**
	 * prepares the game sounds
	 * 
	 * @param s
	 *            Sound
	 */
	public final void prepareSounds(Sound s) {
		s.prepare(27, false);
		s.prepare(28, false);
		s.prepare(29, false);
		s.prepare(30, false);
		s.prepare(31, false);
		s.prepare(32, false);
		s.prepare(26, false);
	}

	/**
	 * releases the loaded sounds
	 * 
	 * @param s
	 *            Sound
	 */
	public final void freeSounds(Sound s) {
		s.free(26);
		s.free(27);
		s.free(28);
		s.free(29);
		s.free(30);
		s.free(31);
		s.free(32);
	}

	/**
	 * @return confirm Sound
	 */
	public final int getSoundConfirmation() {
		return 26;
	}

	/**
	 * init the game instance
	 */
	public final void init() {
		// initialize our game instance
		onInit();
	}

	/**
	 * initialize the game
	 * 
	 * @param showLoading
	 *            show the loading screen
	 */
	public final void initGame(boolean showLoading) {
		mResumeMusicAfterInterrupt = false;
		if (showLoading) {
			Menu.startLoading(78);
		}

		restart(false);
		if (showLoading) {
			Menu.stopLoading();
		}
	}

	public final boolean isCycleMenu() {
		return false;
	}

	/**
	 * return true if the current menu music should stop, false if not.
	 * 
	 * @param menuID
	 *            the ID of the current menu
	 * @return true if the music should stop.
	 * 
	 */
	public final boolean musicShouldStop(int menuID) {
		return true;
	}

	/**
	 * notify custom engine that its app focus state changes.
	 * 
	 * @param appHasFocus
	 *            whether the engine has focus
	 */
	public final void notify(boolean appHasFocus) {
		if (appHasFocus) {
			hudWeaponSetDirty();

			GCanvas.setSoftButton(10, 11);

			// reset the touch screen events
			resetTouchScreenQueue();
		}
	}

	/**
	 * called on language change. Note: needed by Handson
	 */
	public final void onLanguageChanged() {
		Handson.onLanguageChanged();
	}

	/**
	 * Shifts array[index..] one slot right and drops the last element. Callers rely on a free zero
	 * slot at the end.
	 */
	private static void insert(int[] array, int index, int i) {
		for (int n = array.length - 1; n > index; n--) {
			array[n] = array[n - 1];
		}
		array[index] = i;
	}

	/**
	 * Insertion sort by ascending price of the weapons in the rule 16..17 range. A price of 0
	 * marks a free slot, so weapons priced 0 or less are left out and leave zeros at the end.
	 * Example: prices 50, 20, 50 give [20, 50, 50] with the weapons in the same order.
	 */
	private void buildSortedWeaponList() {
		int valueBegin = getRuleValueInt(16);
		int valueEnd = getRuleValueInt(17);

		mSortedWeapons = new int[valueEnd - valueBegin + 1];
		mSortedWeaponPrices = new int[mSortedWeapons.length];
		for (int i = valueBegin; i <= valueEnd; i++) {
			int price = RM.getValue(82, i, 2);
			if (price <= 0) {
				continue;
			}

			for (int n = 0; n < mSortedWeaponPrices.length; n++) {
				// Insert before the first strictly higher price, so equal prices keep their range
				// order.
				if (mSortedWeaponPrices[n] == 0 || mSortedWeaponPrices[n] > price) {
					insert(mSortedWeaponPrices, n, price);
					insert(mSortedWeapons, n, i);
					break;
				}
			}

		}
	}

	/**
	 * allows manipulation of menu items before they are created
	 * 
	 * @param menuID
	 *            the ID of the menu about to be opened
	 * @param previousMenuID
	 *            the ID of the previous menu (or -1)
	 * 
	 */
	public final void onPrepareMenuChange(int menuID, int previousMenuID) {
		hudWeaponSetDirty();
		resetDoubleTappingControls();
		Menu.resetItemBottom();
		Menu.setMenuItemOverlayWith(0);

		menuSelectionBarReset();

		Handson.prepareMenuChange$255f295(menuID);


		if (menuID == 9) {
			Menu.setDefaultSelection(menuID, Menu.findMenuItem(9, 46));
		} else if (menuID == 15) {
			// reset settings whenever the player enters the game panel
			newgamepanel_humans = 1;
			newgamepanel_cpus = 3;
			newgamepanel_difficulty = 1;
			newgamepanel_rounds = 5;
			gamestate_roundInProgress = false;
		} else if (menuID == 0) {
			// return to the title screen (will set gamestate_atTitleScreen)
			eaglview_goToTitleScreen();

			// use shutter effect unless it was suppressed once
			if (!mDontInitShutter) {
				// The suppression by mDontInitShutter lasts for a single menu change.
				mShutterStartFrame = GCanvas.getGlobalFrameCount();
			} else {
				mDontInitShutter = false;
			}

			// resume music
			mResumeMusicAfterInterrupt = true;

			if (previousMenuID == 13) {
				// options may have changed, so save them
				Menu.saveOptions();
			}
		} else if (menuID == 18) {
			lineScrollerInit(1);
			lineScrollerInit(0);
			Menu.getMenuSeparatorTop(18);
			// Items are added only while menu 18 is empty, so the weapon list is built once and
			// kept.
			if (Menu.getMenuItemCount(menuID) == 0) {
				buildSortedWeaponList();

				// The list ends at the first zero price, where the skipped weapons left free
				// slots.
				for (int n = 0; n < mSortedWeapons.length; n++) {
					if (mSortedWeaponPrices[n] <= 0) {
						break;
					}
					int weaponName = RM.getValue(82, mSortedWeapons[n], 0);
					Menu.addMenuItem(18, weaponName, 0, -1, -1);
				}
			}
		} else if (menuID == 16) {
			// sort the tanks according to # of wins
			scoreboard_setup();

		}
	}

	/**
	 * Sorts by wins, highest first. On a tie the earlier player stays ahead, because only strictly
	 * more wins moves a tank up.
	 */
	private void scoreboard_sortTanks() {
		int size = count(gamestate_players);

		for (int i = 0; i < size; i++) {
			mScoreBoardTanks[i] = null;
		}

		for (int n = 0; n < size; n++) {
			Tank tank = gamestate_players[n];
			for (int i = 0; i < size; i++) {
				if (mScoreBoardTanks[i] == null || tank.wins > mScoreBoardTanks[i].wins) {
					// Make room at i. Only size entries are in use, so the entry shifted into the
					// last slot is null.
					for (int k = size - 1; k > i; k--) {
						mScoreBoardTanks[k] = mScoreBoardTanks[k - 1];
					}
					mScoreBoardTanks[i] = tank;
					break;
				}
			}
		}
	}

	private void scoreboard_setup() {
		int size = count(gamestate_players);
		String temp = "";
		String newline = "\n";
		scoreboard_sortTanks();

		// one block per tank: name, wins, kills and deaths
		for (int i = 0; i < size; i++) {
			Tank tank = mScoreBoardTanks[i];
			temp += tank.name + newline;
			temp += RM.t(331) + tank.wins + newline;
			temp += RM.t(332) + tank.kills + newline;
			temp += RM.t(333) + tank.deaths + newline + newline;
		}

		// round counter
		RM.prepareVarText(16, String.valueOf(gamestate_round), String.valueOf(gamestate_rounds));
		RM.setString(15, temp + RM.t(16));
	}

	private boolean performGameSettingsSpecificMenuAction(int mkey) {
		int actionItem = Menu.getSelection();

		switch (mkey) {
			case 27:
				switch (actionItem) {
					case 0:

					newgamepanel_humans = Math.max(1, newgamepanel_humans - 1);
					// A single human needs at least one CPU opponent.
					if (newgamepanel_humans == 1 && newgamepanel_cpus == 0) {
							newgamepanel_cpus = 1;
					}
					break;

					case 1:

					newgamepanel_cpus = Math.max(0, newgamepanel_cpus - 1);
					// Removing the last CPU with one human adds a second human, so there are
					// always at least two tanks.
					if (newgamepanel_humans == 1 && newgamepanel_cpus == 0) {
							newgamepanel_humans = 2;
					}
					break;

					case 2:
					// Above 5 the rounds step down by 5, otherwise by 1: 10 → 5, 5 → 4, and never
					// below 1.
					newgamepanel_rounds -= (newgamepanel_rounds > 5) ? 5 : 1;
					newgamepanel_rounds = Math.max(1, newgamepanel_rounds);
					break;

					// change difficulty
					case 3:
					newgamepanel_difficulty = Math.max(
					0, newgamepanel_difficulty - 1);
					break;

					default:
					break;
				}

				Menu.scheduleMenuRefresh();
				return true;
			case 28:
				switch (actionItem) {
					case 0:

					// Humans plus CPUs never exceed the four tank slots; raising the humans cuts
					// the CPUs to fit.
					newgamepanel_humans = Math.min(4, newgamepanel_humans + 1);
					newgamepanel_cpus = Math.min(4 - newgamepanel_humans, newgamepanel_cpus);
					break;

					case 1:

					// CPUs stop at 3 so that at least one human slot remains.
					newgamepanel_cpus = Math.min(4 - 1, newgamepanel_cpus + 1);
					newgamepanel_humans = Math.min(4 - newgamepanel_cpus, newgamepanel_humans);
					break;

					case 2:
					// below 5: steps of 1, from 5 on: steps of 5
					newgamepanel_rounds += (newgamepanel_rounds < 5) ? 1 : 5;
					// The reachable values are 1..5, 10, 15, 20 and 25.
					newgamepanel_rounds = Math.min(25, newgamepanel_rounds);
					break;

					// change difficulty
					case 3:

					newgamepanel_difficulty = Math.min(3, newgamepanel_difficulty + 1);
					break;

					default:
					break;
				}
				Menu.scheduleMenuRefresh();
				return true;

			default:
				// nothing to do
				return false;
		}
	}

	private boolean performShopSpecificMenuAction(int mkey) {
		switch (mkey) {
			case 27:
				if (mShopCurrentTank != -1) {
					// mShopCurrentItem is the weapon of the row last drawn as selected in
					// drawShopLine.
					gamestate_players[mShopCurrentTank].sell(mShopCurrentItem);
					Menu.scheduleMenuRefresh();
				}
				return true;

			case 28:
				if (mShopCurrentTank != -1) {
					gamestate_players[mShopCurrentTank].buy(mShopCurrentItem);
					Menu.scheduleMenuRefresh();
				}
				return true;
		}

		return false;
	}
	/**
	 * Allows to perform actions when a menu item has been activated
	 * 
	 * @param key
	 *            the menu action
	 * @param menuID
	 *            ID of the current menu
	 * 
	 * @return true if the action has been handled, false otherwise
	 */
	public final boolean performMenuAction(int key, int menuID) {
		if (Handson.performMenuAction$255f299(key)) {
			return true;
		}

		switch (key) {
			case 25: {
				// show the help text of the selected shop weapon (or the default text)
				int hintID = RM.getValue(82, mShopCurrentItem, 12);

				if (hintID == -1) {
					hintID = 337;
				}

				Menu.replaceMenuItem(19, 0, hintID, 0, 0, 0);
				Menu.changeMenu(19, true);
				return true;
			}
			case 26:
				shopForAllTanks();
				return true;

			case 27:
			case 28:// handle various actions in specific menu items
				switch (Menu.getCurrentMenu()) {
					case 15:
					return performGameSettingsSpecificMenuAction(key);
					case 18:
					return performShopSpecificMenuAction(key);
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
				// start the game, continue savegame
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
	 * @param showLoading
	 *            show the loading screen
	 */
	public final void restart(boolean showLoading) {
		if (showLoading) {
			Menu.startLoading(78);
		}
		mFrame = 0;
		doRestart();
		Menu.saveOptions();

		if (showLoading) {
			Menu.stopLoading();
		}

	}

	/**
	 * @return desired frame time in milliseconds
	 */
	public final long getDesiredFrameTime() {
		return 42L; // 24 FPS

	}

	/**
	 * React on "Reset Game Settings" menu entry.
	 */
	public final void onGameReset() {
		// clear the savegame as well
		gamestate_showTutorial = true;
		clearSaveGame();
	}

	/**
	 * @param menuID
	 *            the current menu
	 * @return false, no custom positioning
	 */
	public final boolean getCustomMenuItemPosition(int menuID) {
		return false;

	}

	/**
	 * resume music after returning from an interrupt
	 * 
	 * @return true if music should be resumed.
	 */
	public final boolean resumeMusicAfterInterrupt() {
		// text screens
		if (Menu.getMode() == Menu.MODE_SPLASH) {
			if (Menu.getCurrentSplashScreen() > 4) {
				// check if music is on
				if (Menu.getOption(Menu.OPTION_SOUND) > 0) {
					return true;
				}
			}

			return false;
		}

		if (!Handson.resumeMusic()) {
			return false;
		}

		return mResumeMusicAfterInterrupt;
	}

	/**
	 * get a currently valid rule value
	 * 
	 * @param ruleOffset
	 *            column of the rule in the current ruleset
	 * @return the associated value
	 */
	public final int getRuleValueInt(int ruleOffset) {
		return RM.getValue(83, mCurrentRuleset, ruleOffset);
	}

	private int gamefield_getWeaponSlot() {
		for (int n = 0; n < gamefield_weapons.length; n++) {
			if (gamefield_weapons[n] == null) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * add the specified weapon to the first free slot (dropped if none is free)
	 * 
	 * @param weapon
	 *            Weapon
	 */
	public final void gamefield_addWeapon(Weapon weapon) {
		int n = gamefield_getWeaponSlot();
		if (n == -1) {
			return;
		}

		gamefield_weapons[n] = weapon;
	}

	private void gamefield_initWithWidth() {

		gamefield_dirtField = new DirtField_RGBBuffer();
		gamefield_dirtField.init(gamefield_getWidth(), gamefield_getHeight());

		mShutterStartFrame = GCanvas.getGlobalFrameCount();
		
		gamefield_tanks = new Tank[4];
		// Up to 250 weapons in flight; gamefield_addWeapon drops any beyond that.
		gamefield_weapons = new Weapon[250];
	}

	private void gamefield_reset() {
		for (int i = 0; i < gamefield_tanks.length; i++) {
			gamefield_tanks[i] = null;
		}

		for (int i = 0; i < gamefield_weapons.length; i++) {
			gamefield_weapons[i] = null;
		}

		Weapon.dirtclods_reset();
	}

	private int gamefield_getNextHumanPlayer(int lastPlayer) {
		for (int n = lastPlayer + 1; n < gamestate_players.length; n++) {
			if (gamestate_players[n] != null && gamestate_players[n].controller == 0) {
				return n;
			}
		}

		return -1;
	}

	private int gamefield_humanPlayers() {
		int count = 0;

		for (int n = 0; n < gamefield_tanks.length; n++) {
			if (gamefield_tanks[n] != null) {
				count++;
			}
		}

		// Any tank whose controller is not 1 counts as human.
		return count - gamefield_getCpuPlayers();
	}

	private int gamefield_getCpuPlayers() {
		int count = 0;

		for (int n = 0; n < gamefield_tanks.length; n++) {
			if (gamefield_tanks[n] != null && gamefield_tanks[n].controller == 1) {
				count++;
			}
		}

		return count;
	}

	// returns true if no weapons are flying anymore and all effects are done:
	// this is part of gamestate_waitingForWeapons
	public final boolean gamefield_isReady() {
		if (count(gamefield_weapons) == 0 && quote_isFinished() && gamefield_dirtField.isReady()
				&& Weapon.whiteout_isFinished() && sfxSoundReady()) {
			return true;
		}

		return false;
	}

	/**
	 * queue an explosion circle for drawing
	 * 
	 * @param x
	 *            x pos on board.
	 * @param y
	 *            y pos on board.
	 * @param radius
	 *            radius to take
	 * @param color
	 *            color to use
	 */
	public final void gamefield_renderExplosion(int x, int y, int radius, int color) {
		// convert logical coords to an on screen position
		x = logicalToScreenX(x);
		y = logicalToScreenY(y);
		radius = logicalToDirtFieldX(radius);

		int diameter = radius * 2;
		int newX = x - radius;
		int newY = y - radius;

		// bail out if we're way off camera
		if (newX + diameter < 0 || newX > GCanvas.getWidth() || newY + diameter < 0 || newY > GCanvas.getHeight()) {
			return;
		}

		int cnt = gamefield_numExplosions++;
		cnt *= 3;
		gamefield_explosions[cnt] = newX;
		gamefield_explosions[cnt + 1] = newY;
		gamefield_explosions[cnt + 2] = diameter;
		gamefield_explosions[cnt + 3] = color;
	}

	private void gamefield_render(Graphics g) {
		// paint the sky
		if (!GCanvas.cheatEnabled(-1)) {
			gamefield_dirtField.renderSky(g);
		}

		// draw dirt field (which may contain an image)
		gamefield_dirtField.render(g);
	
		// draw the tanks
		for (int i = 0; i < gamefield_tanks.length; i++) {
			if (gamefield_tanks[i] != null) {
				gamefield_tanks[i].render(g);
			}
		}

		// draw weapons
		gamefield_numExplosions = 0;
		// Weapons queue their explosions during their render calls, so the counter is zeroed right
		// before them. The circles are drawn after the sprite flush, on top of the queued sprites.
		for (int i = 0; i < gamefield_weapons.length; i++) {
			if (gamefield_weapons[i] != null) {
				gamefield_weapons[i].render(g);
			}
		}

		// draw sprites that were queued up during the render* calls above
		mSpriteRenderer.flushBuffer();

		// draw explosions (flickering between two colors)
		int expl = GCanvas.getGlobalFrameCount() % 2;
		if (expl == 0) {
			g.setColor(0xA08000);
		} else {
			g.setColor(0xFFC0C0);
		}
		for (int i = 0; i < gamefield_numExplosions * 3; i += 3) {
			g.fillArc(gamefield_explosions[i], gamefield_explosions[i + 1], gamefield_explosions[i + 2], gamefield_explosions[i + 2], 0, 360);
		}


		// draw whiteout
		Weapon.whiteout_render(g);
		
		
		// draw dirt clods
		Weapon.dirtclods_render(g);
	}

	private void gamefield_update() {
		if (GCanvas.cheatEnabled(-1)) {
			return;
		}
		
		if (!GCanvas.cheatEnabled(-1)) {
			gamefield_dirtField.update();
		}
		
	
		// update tanks
		if (!GCanvas.cheatEnabled(-1)) {
			// Walk backwards. removeObject shifts the later slots down, and those were already
			// updated in this pass, so no tank is skipped or updated twice. The weapon loop below
			// works the same way.
			for (int i = gamefield_tanks.length - 1; i >= 0; i--) {
				if (gamefield_tanks[i] != null) {
					gamefield_tanks[i].update();
					if (gamefield_tanks[i].isFinished()) {
						removeObject(gamefield_tanks, i);
					}
				}
			}
		}
		
		// update weapons
		for (int n = gamefield_weapons.length - 1; n >= 0; n--) {
			if (gamefield_weapons[n] != null) {
	
				gamefield_weapons[n].update();
				if (gamefield_weapons[n].isFinished()) {
					removeObject(gamefield_weapons, n);
				}
			}	
		}
		Weapon.dirtclods_update();
			
		// handle whiteout anim
		if (Weapon.whiteout_isEnabled()) {
			Weapon.whiteout_update();

			if (Weapon.whiteout_isFinished()) {
				Weapon.whiteout_disable();
			}
		}

		quote_update();
	}

	private void gamestate_init() {
		gamestate_humans = 1;
		gamestate_cpus = 3;
		gamestate_difficulty = 1;
		gamestate_rounds = 5;
		gamestate_vibration = true;
		gamestate_players = new Tank[4];
	}

	private static Tank gamestate_presets(int index) {
		Tank newTank = new Tank();
		newTank.init();

		// put a number as default name into the string
		RM.prepareVarText(14, String.valueOf(index + 1));

		// actually set a default name
		newTank.setName(14);

		newTank.initQuotes(-1);

		newTank.mColorMask = -1;

		// player get a random style
		newTank.setStyle(GCanvas.getRandom(0, 4));

		return newTank;
	}

	/**
	 * accesor to get the current player. added check for dead players to make
	 * sure we never use a dead player.
	 * 
	 * @return the current player Tank, if he is not dead
	 */
	public final Tank gamestate_currentPlayer() {
		// Returns null for a dead tank, so callers need a null check.
		if (gamestate_currentPlayerIndex < gamestate_players.length && gamestate_players[gamestate_currentPlayerIndex].health > 0) {
			return gamestate_players[gamestate_currentPlayerIndex];
		}

		return null;
	}

	private void gamestate_nextPlayer() {
		mFirstPlayer = false;
		sfxReset();
		hudWeaponSetDirty();

		// there is no "this shot spawned X fragments" right now, so reset the
		// counter
		gamestate_spawnedWeapons = 0;

		int size = gamestate_players.length;

		if (size == 0) {
			gamestate_currentPlayerIndex = 0;
			return;
		}

		// Turn order is slot order with wrap-around.
		gamestate_currentPlayerIndex++;

		if (gamestate_currentPlayerIndex >= size) {
			gamestate_currentPlayerIndex = 0;
		}

		// skip empty slots, and dead tanks for at most one full pass
		int i = 0;
		// Empty slots are always skipped. Dead tanks are skipped for at most size + 1 steps; after
		// that a dead tank may stay current, and gamestate_currentPlayer returns null for it.
		while (gamestate_players[gamestate_currentPlayerIndex] == null
			|| (gamestate_players[gamestate_currentPlayerIndex].health <= 0 && i <= size)) {
			gamestate_currentPlayerIndex++;

			if (gamestate_currentPlayerIndex >= size) {
				gamestate_currentPlayerIndex = 0;
			}
			i++;
		}

		// center camera to the player and activate this player's tank
		if (gamestate_currentPlayer() != null) {
			if (gamestate_currentPlayer().controller == 0) {
				centerCameraOnTank(gamestate_currentPlayer());
			}

			gamestate_currentPlayer().activate();
			// Forget any weapon the camera was following during the last turn.
			mCameraTargetWeapon = null;
			mCameraTargetWeaponIndex = -1;
		}

	}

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

	private void gamelayer_initWithRandomLandscape(boolean createNewSeed) {
		gamelayer_init();

		if (createNewSeed) {
			gamelayer_resetWithRandomLandscape();
		}
	}

	private void gamelayer_resetWithRandomLandscape() {
		gamelayer_resetWithRandomLandscape(true);
	}

	private void gamelayer_resetWithRandomLandscape(boolean forcenewseed) {
		if (forcenewseed) {
			// The seed is kept and saved, so a resumed game can rebuild this landscape by passing
			// forcenewseed false.
			gamelayer_currentSeed = (int) GCanvas.getUptimeMillis();
		}

		// Seeding must come before every random call below (landscape pick, spline, shuffle,
		// jitter, wind), so that one seed always gives the same field.
		GCanvas.setRandomSeed(gamelayer_currentSeed);
		gamelayer_gameInProgress = true;

		int imageRid = gamelayer_randomLandscape();

		gamefield_reset();

		// either a generated landscape or one from an image
		if (GCanvas.getRandom(0, 100) < getRuleValueInt(15)) {
			gamefield_dirtField.createSplineLandscape();
		} else {
			gamefield_dirtField.loadLandscapeFromFile(imageRid);
		}

		// divide up the playing field evenly according to the number of tanks
		int numTanks = count(gamestate_players);
		int tanks[] = new int[numTanks];

		for (int i = 0; i < tanks.length; i++) {
			tanks[i] = i;
		}
		GCanvas.shuffle(tanks);
		// Splits the field width, in mAspectRatio units, into numTanks + 1 gaps. The shuffled
		// slots 0..numTanks-1 plus one give each tank its own gap. Example: mAspectRatio 86016
		// with 4 tanks gives gs = 17203, so tanks stand near 17203, 34406, 51609 and 68812 before
		// the jitter.
		int gs = mAspectRatio / (numTanks + 1);
		
		for (int i = 0; i < numTanks; i++) {
			Tank t = gamestate_players[i];


			// establish x coords for the tank with a little jitter: random
			// distribution across the playing field (but every tank gets its
			// own spot)
			t.reset();

			// Position tanks with separation
			t.setX((tanks[i] + 1) * gs + GCanvas.getRandom(-100, 100));
			t.adjustHeightAndAngleForDirtField(gamefield_dirtField);

			gamefield_tanks[i] = t;
		}

		// randomly apply the round wind factor
		int factor;

		// getRandom(-1024, 1024) times factor, shifted down by 10, spans about -factor..factor.
		// The HUD value is taken before the divide and keeps one more digit. Example: factor
		// 5000000 and a random 512 give 2500000, shown as 25 while the game uses 2.
		factor = getRuleValueInt(2);

		// random value between -1 and 1 (fixed point), multiplied with the factor
		gamestate_wind = (int) (((long) GCanvas.getRandom(-1024, 1024) * factor) >> 10);

		// wind as shown in the HUD
		chrome_wind = gamestate_wind * 10 / 1000000;

		// scale the wind down for calculations
		gamestate_wind /= 1000000;

		gamelayer_chromeVisible = true;
	}

	private int gamelayer_randomLandscape() {
		// no landscape images configured
		if (getRuleValueInt(18) == -1
		&& getRuleValueInt(19) == -1) {
			return -1;
		}

		// pick random landscapes until a valid image is found
		int id;
		// Ids with an empty image are drawn again. The loop ends only once an id in range has a
		// non-empty image.
		do {
			int first = getRuleValueInt(18);
			// The upper bound is rule 19 plus one and id is capped below it, so rule 19 itself is
			// the last id that can be picked.
			int end = getRuleValueInt(19) + 1;
			id = GCanvas.getRandom(first, end);

			if (id > end - 1) {
				id = end - 1;
			}
		} while (id == -1 
				|| RM.getWidth(id) == 0 || RM.getHeight(id) == 0);

		return id;
	}

	/**
	 * Get a randomized background sky image.
	 * 
	 * @return the rm id of the sky image
	 */
	public final int gamelayer_randomSky() {
		// pick random skies until a valid image is found
		while (true) {
			int first = getRuleValueInt(22);
			int end = getRuleValueInt(23);
			int id = GCanvas.getRandom(first, end);

			// Retries until an id with a non-empty image is drawn.
			if (id != -1 && RM.getWidth(id) != 0 && RM.getHeight(id) != 0) {
				return id;
			}
		}
	}

	private void gamelayer_update() {
		int count = 0;
		boolean tankFalling = false;
		
		// While mFirstPlayer is set (it is cleared in gamestate_nextPlayer), a CPU opening the
		// round waits until mFrame reaches 30 before anything is updated.
		if (!gamestate_atTitleScreen && mFirstPlayer && gamestate_currentPlayer() != null && gamestate_currentPlayer().controller == 1 && mFrame < 30) {
			return;
		}

		if (gamelayer_stopped) {
			return;
		}

		handleTouchScreenInput();
		
		gamefield_update();

		// count the living tanks and check if one of them is falling
		count = count(gamefield_tanks);
		// count stops at the first null slot, so gamefield_tanks must stay packed from index 0.
		// removeObject keeps it that way.
		int livingTanks = 0;
		for (int n = 0; n < count; n++) {
			if (gamefield_tanks[n].health > 0) {
				livingTanks++;
				if (gamefield_tanks[n].falling) {
					tankFalling = true;
				}
			}
		}

		// if there's only one tank left, the round is over
		if (livingTanks <= 1 && gamelayer_gameInProgress && gamefield_isReady()) {
			// The round ends only after flying weapons, quotes, whiteout and the sound gap are
			// done, so the final shot plays out first.
			gamelayer_roundEnded();
		} else {
			if (count == 0) {
				return;
			}

			if (!tankFalling) {
				// check what to do if weapons hit the dirt
				if (gamestate_waitingForWeapons && gamefield_isReady()) {
					gamestate_waitingForWeapons = false;
					gamestate_nextPlayer();
				}

				// if a CPU is active, let it move/shoot/whatever
				Tank curTank = gamestate_currentPlayer();
				if (curTank != null && curTank.controller == 1 && curTank.health > 0) {
					if (curTank.cpuMove()) {
						gamestate_nextPlayer();
					}
				}

				// if the active player got destroyed, push the game forward
				curTank = gamestate_currentPlayer();
				if (curTank == null || curTank.health <= 0) {

					gamestate_nextPlayer();
				}
			}
		}

		// fast-forward if only CPU tanks are left
		gamelayer_checkForCPUSkip();
	}

	private void gamelayer_checkForCPUSkip() {
		// gamelayer_cpuSkip is false on the title screen, so the attract mode is never sped up or
		// damaged.
		if (gamelayer_cpuSkip && gamelayer_gameInProgress && gamefield_humanPlayers() == 0) {

			boolean skip = (getRuleValueInt(7) == 1);

			if (skip) {
				// This runs inside each of the 8 update iterations, so a CPU-only round gets 40
				// extra field updates per frame.
				for (int n = 0; n < 5; n++) {
					gamefield_update();
				}

				int cnt = count(gamefield_tanks);
				// mFrame does not change between the 8 iterations, so on every tenth frame each
				// tank takes 1 damage 8 times, wearing all tanks down. The tank is both target and
				// source.
				if (mFrame % 10 == 0) {
					for (int i = 0; i < cnt; i++) {
						// each tank is damaged by itself
						gamefield_tanks[i].applyDamage(1, gamefield_tanks[i]);
					}
				}
			}
		}
	}

	private void gamelayer_renderAngleIndicator(Graphics g) {
		if (mInputMode == 1 && gamelayer_acceptShots()) {
			Tank current = gamestate_currentPlayer();
			// Key 41 is the driving weapon, which gets no aim indicator.
			if (current.getSelectedWeaponKey() != 41) {
				gamelayer_angleIndicator.render(-1);
			}
		}
	}

	private void gamefield_renderBorders(Graphics graphics) {
		int top = 0;
		int bottom = 0;
		boolean zooming = false;
		int w = viewportGetBorderWidth();
		int h = viewportGetBorderHeight();

		// side borders
		if (w > 0) {
			graphics.setColor(COLOR_CINEMASCOPE_BAR);
			graphics.fillRect(0, viewportGetTopWithoutBorder(), w, viewportGetBottomWithoutBorder());
			graphics.fillRect(viewportGetRight(), viewportGetTopWithoutBorder(), w, viewportGetBottomWithoutBorder());
		}

		// Cinemascope borders (opening like a shutter for 10 frames after mShutterStartFrame)
		zooming = ((GCanvas.getGlobalFrameCount() - mShutterStartFrame) < 10);
		// For 10 frames after mShutterStartFrame, the top and bottom bars start at half the
		// viewport height each and open up. The lambda argument falls 1024, 922, ... 103.
		if (h > 0 || zooming) {
			if (zooming) {
				top = bottom = ((viewportGetHeight() >> 1) * GCanvas.ipGetLambda(1024 - ((GCanvas.getGlobalFrameCount() - mShutterStartFrame) << 10) / 10, 3)) >> 10;
			}

			graphics.setColor(COLOR_CINEMASCOPE_BAR);
			graphics.fillRect(viewportGetLeftWithoutBorder(), viewportGetTopWithoutBorder(), viewportGetRightWithoutBorder() - viewportGetLeftWithoutBorder(), h + top);
			graphics.fillRect(viewportGetLeftWithoutBorder(), viewportGetBottom() - bottom, viewportGetRightWithoutBorder() - viewportGetLeftWithoutBorder(), h + bottom);
			graphics.setColor(COLOR_BAR_BORDER);
			graphics.drawLine(viewportGetLeftWithoutBorder(), viewportGetTop() - 2 + top, viewportGetRightWithoutBorder(), viewportGetTop()
				- 2 + top);
			graphics.drawLine(viewportGetLeftWithoutBorder(), viewportGetBottom() + 1 - bottom, viewportGetRightWithoutBorder(), viewportGetBottom() + 1 - bottom);

		}

	}

	
	private void gamefield_renderPostChrome(Graphics g) {
		// here we paint all stuff which should always go after the chrome
		for (int i = 0; i < gamefield_tanks.length; i++) {
			if (gamefield_tanks[i] != null) {
				gamefield_tanks[i].renderPostChrome(g);
			}
		}
	}

	/*
	 * renders all game objects
	 * 
	 * @param: g the draw context of canvas
	 */
	private void gamelayer_render(Graphics g) {

		// clip the canvas area to the viewport
		GCanvas.pushClip(g);

		// Field drawing is clipped to the viewport; borders and chrome are drawn after the clip is
		// popped.
		GCanvas.clipRect(g, g.getClipX(), viewportGetTop(), g.getClipWidth(), viewportGetHeight());

		mSpriteRenderer.begin(g);

		if (!GCanvas.cheatEnabled(-1)) {
			gamefield_render(g);
		}

		mSpriteRenderer.end();
		GCanvas.popClip(g);

		if (!GCanvas.cheatEnabled(-1)) {
			gamefield_renderBorders(g);
		}

		if (!GCanvas.cheatEnabled(-1)) {
			if (gamelayer_chromeVisible) {
				chrome_render(g);
			}

			gamefield_renderPostChrome(g);

			// A separate sprite batch after the chrome keeps the angle indicator on top of it.
			mSpriteRenderer.begin(g);
			gamelayer_renderAngleIndicator(g);
			mSpriteRenderer.end();
		}

	}

	private void gamelayer_roundEnded() {
		// finish the round
		gamestate_roundInProgress = false;
		gamelayer_gameInProgress = false;
		gamestate_round++;

		// recalculate the scores for the tanks
		for (int i = 0; i < gamestate_players.length; i++) {
			Tank t = gamestate_players[i];
			if (t == null) {
				continue;
			}

			// Every surviving tank counts a win, including CPUs.
			if (t.health > 0) {
				t.wins++;
			}

			// Reward uses the already incremented round: rule 9 plus round × rule 10, capped at
			// rule 11. Example: 100 + 3 × 50 = 250, under a cap of 300, gives 250.
			t.cash += Math.min(getRuleValueInt(9)
						+ (gamestate_round * getRuleValueInt(10)), getRuleValueInt(11));
		}

		gamelayer_chromeVisible = false;

		// skip scoreboard in Demo Mode
		if (Handson.demoIsActive()) {
			Menu.changeMenu(22, false);
			return;
		}

		saveGame();
		gamelayer_chromeVisible = false;

		// show scoreboard
		scoreboard_start();
	}

	private static void scoreboard_start() {
		Menu.changeMenu(16, false);
	}

	private void scoreboard_done() {
		// did the user finish all rounds?
		if (gamestate_round >= gamestate_rounds) {
			// then stop and invalidate the savegame
			clearSaveGame();

			// display the winner of the game
			Tank tank = mScoreBoardTanks[0];
			// mScoreBoardTanks was sorted when menu 16 opened (scoreboard_setup), so index 0 holds
			// the tank with the most wins.
			RM.prepareVarText(18, tank.name);

			Menu.changeMenu(17, false);

			// return to the title screen (attract mode)
			eaglview_goToTitleScreen();
		} else {
			// no, so start a new round
			gamelayer_resetWithRandomLandscape();
			startShopping();
		}
	}

	private boolean gamelayer_acceptShots() {
		Tank tank = gamestate_currentPlayer();
		if (tank != null && tank.controller == 0 && tank.health > 0 && gamefield_isReady()) {
			return true;
		}

		return false;
	}

	private void gamelayer_updateTankAngleForAngle(int angle) {
		Tank tank = gamestate_currentPlayer();
		// Values beyond ±100 are ignored rather than clamped; values within that range are clamped
		// to ±90.
		if (angle < -100 || angle > 100) {
			return;
		}

		int compensatedAngle = GCanvas.clamp(angle, -90, 90);
		tank.setAngle(compensatedAngle);
		gamelayer_setAngleIndicatorFromTank(tank);
	}

	private void gamelayer_updateTankAngle(int x, int y) {
		// aim the current tank towards the touched screen point
		Tank tank = gamestate_currentPlayer();
		if (tank == null) {
			return;
		}

		// determine the direction the player touched (2D vector as seen from
		// the tank)
		Point2D pos = Point2D.getLocal();
		pos.set(gamefield_dirtField.logicalToScreenX(tank.x), gamefield_dirtField.logicalToScreenY(tank.y));
		pos.set(x - pos.x, y - pos.y);
		pos.unit();

		// convert to degrees (the unit angle has 1024 steps per full circle)
		int tmp = GCanvas.mathAtan2Unit(pos.y, pos.x) * 180;

		// mathAtan2Unit has 1024 steps per circle; × 180 / 512 turns that into degrees. Example:
		// 256 becomes 90.
		tmp /= 512;

		// Angle relative to the tank body, wrapped into 0..360. Values under 90 become 360, so the
		// clamp below pins them to that end instead of to 180.
		int modAngle = GCanvas.mathModWrap(tmp - tank.body.angle, 0, 360);
		if (modAngle < 90) {
			modAngle = 360;
		}

		modAngle = GCanvas.clamp(modAngle, 180, 360);

		// correct the angle with a +90 degree bias and normalize to -180..180
		tmp = (modAngle + 90) % 360;

		// Maps 180..360 onto -90..90: 180 → -90, 270 → 0, 360 → 90.
		if (tmp > 180) {
			tmp -= 360;
		}

		tank.setAngle(tmp);

		Point2D.freeLocal(pos);
		gamelayer_setAngleIndicatorFromTank(tank);
	}

	private void gamelayer_setAngleIndicatorFromTank(Tank t) {
		gamelayer_angleIndicator.angle = t.barrel.angle;
		gamelayer_angleIndicator.x = t.body.x;
		gamelayer_angleIndicator.y = t.body.y;
	}

	private void gamelayer_fireWithPower(int power) {
		Tank tank = gamestate_currentPlayer();
		tank.fireWithPower(power);

		gamestate_waitingForWeapons = true;
	}

	/**
	 * Select the previous weapon
	 */
	private void gamelayer_previousWeapon() {
		if (gamelayer_acceptShots()) {
			mOldWeapon = gamestate_currentPlayer().getSelectedWeaponKey();
			gamestate_currentPlayer().previousWeapon();

			// make sure the weapon change anim is started
			mWeaponChangeFrame = mFrame;
			mWeaponChangeUp = true;
			hudWeaponSetDirty();
		}
	}

	/**
	 * Select the next weapon
	 */
	private void gamelayer_nextWeapon() {
		if (gamelayer_acceptShots()) {
			mOldWeapon = gamestate_currentPlayer().getSelectedWeaponKey();
			gamestate_currentPlayer().nextWeapon();

			// make sure the weapon change anim is started
			mWeaponChangeFrame = mFrame;
			mWeaponChangeUp = false;
			hudWeaponSetDirty();
		}
	}

	private void gamelayer_touchBeganAtX(int x, int y) {

		// only aim from touches inside the viewport
		if (x >= viewportGetLeft() && x <= viewportGetRight() && y >= viewportGetTop() && y <= viewportGetBottom() && gamelayer_acceptShots()) {
			gamelayer_updateTankAngle(x, y);
		}
	}

	private void gamelayer_touchMovedToX(int x, int y) {

		// only aim from touches inside the viewport
		if (x >= viewportGetLeft() && x <= viewportGetRight() && y >= viewportGetTop() && y <= viewportGetBottom() && gamelayer_acceptShots()) {
			gamelayer_updateTankAngle(x, y);
		}
	}

	private void gamelayer_updateSwipeCamera() {
		if (mCurrentUpdateIteration > 0) {
			return;
		}

		if (mSwipeSpeedX != 0 && mInputMode == 0) {
			gamefield_dirtField.setViewTopLeft(gamefield_dirtField.mViewX + mSwipeSpeedX, gamefield_dirtField.mViewY);

			// decelerate camera down exponentially until it reaches zero
			mSwipeSpeedX = mSwipeSpeedX * 95 / 100;
		}
	}

	private void gamelayer_initSwipeCamera(int x) {
		// setup swipe state
		mSwipeCameraLastX = x;
		mSwipeSpeedX = 0;
	}

	/*
	 * update swipe states
	 */
	private void gamelayer_updateSwipeCamera(int x) {
		if (mSwipeCameraLastX == -1) {
			mSwipeCameraLastX = x;
		}

		// register speed
		mSwipeSpeedX = mSwipeCameraLastX - x;
		// The speed stored above is positive when the finger moves left, which moves the view
		// right.
		mSwipeCameraLastX = x;
	}

	private void gamelayer_releaseSwipeCamera() {
		// mark swipe as not active
		mSwipeCameraLastX = -1;
	}

	/**
	 * Same jump on focus regain: pending events are skipped, and any held hotspot or controller
	 * key is forgotten.
	 */
	private void resetTouchScreenQueue() {
		// reset the touchscreen event queue
		mCurrentTouchScreenEvent = GCanvas.sCurrentTouchscreenEvent;
		mInternalHotspotId = -1;
		mPressedContKey = -1;
	}



	/*
	 * state machine that handles input from the touchscreen
	 */
	private void handleTouchScreenInput() {

		if (gamestate_atTitleScreen) {
			return;
		}

		// only the top-level update function handles touchscreen input
		if (mCurrentUpdateIteration > 0) {
			return;
		}

		// initialize state
		if (mCurrentTouchScreenEvent == -1) {
			// On the first call the reader jumps to the writer, so events queued before are
			// dropped.
			mCurrentTouchScreenEvent = GCanvas.sCurrentTouchscreenEvent;
		}

		// nothing happened so far, so we don't do anything
		if (mCurrentTouchScreenEvent == -1) {
			return;
		}

		// state machine
		int newEvent = 0;
		int eventType = 0;
		int curEvent = 0;

		int x = 0;
		int y = 0;

		// Reads every event after mCurrentTouchScreenEvent, up to and including the writer's
		// current index.
		while (mCurrentTouchScreenEvent != GCanvas.sCurrentTouchscreenEvent) {
			// get the next event from the ring buffer (40 events, 3 ints each)
			mCurrentTouchScreenEvent++;
			if (mCurrentTouchScreenEvent >= 40) {
				mCurrentTouchScreenEvent = 0;
			}

			newEvent = mCurrentTouchScreenEvent * 3;
			eventType = GCanvas.sTouchscreenEvents[newEvent];
			x = GCanvas.sTouchscreenEvents[newEvent + 1];
			y = GCanvas.sTouchscreenEvents[newEvent + 2];

			// Two hotspot kinds: HOTSPOT_VKEY hotspots fire on release over the same hotspot, while
			// 0x8000000 hotspots act as controller keys held from press to release.
			switch (eventType) {
				case 1: {
					// press
					mInternalHotspotId = Menu.pickHotspots(x, y, Menu.HOTSPOT_VKEY);
					mPressedContKey = Menu.pickHotspots(x, y, 0x8000000);

					if (mPressedContKey != -1) {
						// simulate the controller key press
						GCanvas.simulateVKeyPressTouch(mPressedContKey);
					} else {
						if (mInputMode == 1) {
							gamelayer_touchBeganAtX(x, y);
						} else {
							gamelayer_initSwipeCamera(x);
						}
					}
					break;
				}

				case 2: {
					// drag
					if (mPressedContKey == -1) {
						if (mInputMode == 1) {
							gamelayer_touchMovedToX(x, y);
						} else {
							gamelayer_updateSwipeCamera(x);
						}
					}
					break;
				}

				case 3: {
					// release: check if we're really in the hotspot area where the key press occured before actually
					// triggering the event (i.e. short drags would allow us to easily escape without activating
					// a key)
					curEvent = Menu.pickHotspots(x, y, Menu.HOTSPOT_VKEY);

					// Only ids above 0 are triggered.
					if (curEvent > 0 && curEvent == mInternalHotspotId) {
						GCanvas.simulateVKeyPress(curEvent);
					}

					if (mPressedContKey != -1) {
						// release the pressed controller button
						GCanvas.simulateVKeyReleaseTouch(mPressedContKey);
					} else {
						if (mInputMode == 1) {
							// nothing to do here
						} else {
							// mark swipe as not active
							gamelayer_releaseSwipeCamera();
						}
					}
					break;
				}
				
			}

			// update swipe state and offsets
			if (mInputMode != 1) {
				// Every event pushes the view by the last swipe speed.
				int targetx = gamefield_dirtField.mViewX + mSwipeSpeedX;
				gamefield_dirtField.setViewTopLeft(targetx, gamefield_dirtField.mViewY);
			}
		}
	}

	private void titlescreen_initWithEAGLView() {
		gamelayer_initWithRandomLandscape();
		// No fast-forward or damage for the CPU-only title tanks.
		gamelayer_cpuSkip = false;

		removeAllObjects(gamestate_players);

		removeAllObjects(gamefield_tanks);

		// initialize four tanks, evenly spread over the gamefield
		for (int i = 0; i < 4; i++) {
			Tank t = new Tank();
			t.titlescreentank_init();
			// Four tanks at 1/5 to 4/5 of the field width.
			t.setX((mAspectRatio / (4 + 1)) * (i + 1));
			t.adjustHeightAndAngleForDirtField(gamefield_dirtField);
			t.mColorMask = sPlayerColors[i];
			addObject(gamestate_players, t);
			addObject(gamefield_tanks, t);
		}

		// a separate loop to set the style of all tanks
		for (int i = 0; i < gamestate_players.length; i++) {
			if (gamestate_players[i] != null) {
				gamestate_players[i].setStyle(GCanvas.mathWrap(i, 0, 3));
			}
		}

		gamelayer_chromeVisible = false;
	}

	private void eaglview_goToTitleScreen() {
		// Right after the final splash the attract field is kept; the flag is consumed once.
		if (mDrawingFinalSplash) {
			mDrawingFinalSplash = false;
			return;
		}

		// Rebuilt only when coming from a game, not on every return to the title menu.
		if (!gamestate_atTitleScreen) {
			gamestate_atTitleScreen = true;
			gamefield_fullscreen = true;
			titlescreen_initWithEAGLView();
		}
	}

	private void eaglview_startGame(boolean useRandomLandscape) {
		// Base gravity 20 scaled by rule 8 as a percentage: 150 gives 30.
		gamestate_gravity = (20 * getRuleValueInt(8)) / 100;
		gamestate_currentPlayerIndex = 0;
		gamestate_atTitleScreen = false;
		gamefield_fullscreen = false;
		mLastFrameWithLogicsound = -1;

		gamelayer_initWithRandomLandscape(useRandomLandscape);
	}

	private void newgamepanel_saveSettings() {
		gamestate_humans = newgamepanel_humans;
		gamestate_cpus = newgamepanel_cpus;
		// Settings above 20 (only 25, the menu maximum) become 1000000 rounds, so such a game does
		// not end by round count.
		gamestate_rounds = newgamepanel_rounds > 20 ? 1000000 : newgamepanel_rounds;
		gamestate_difficulty = newgamepanel_difficulty;

		// push back tanks into the state machine
		removeAllObjects(gamestate_players);

		// create the human tanks
		for (int i = 0; i < newgamepanel_humans; i++) {
			Tank t = gamestate_presets(i);
			t.controller = 0;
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

		// Only the first newgamepanel_cpus of the four shuffled CPU tanks take part.
		for (int i = 0; i < newgamepanel_cpus; i++) {
			Tank t = newgamepanel_cpuTanks[i];
			t.healthVisible = true;
			addObject(gamestate_players, t);
		}

		// a separate loop, which uses all cpus and humans
		for (int i = 0; i < gamestate_players.length; i++) {
			if (gamestate_players[i] != null) {
				gamestate_players[i].setStyle(GCanvas.mathWrap(i, 0, 3));
			}
		}
	}

	private void saveGame() {
		int i;
		int tanks = count(gamestate_players);

		// remember the weapons
		int weapons = 0;
		for (i = 0; i < tanks; i++) {
			weapons += gamestate_players[i].getNumWeapons();
		}

		// 8 general ints, 7 ints per tank, 2 ints per weapon entry
		int[] saveInts = new int[8 + 7 * tanks + weapons * 2];

		// Layout: ints 0-7 hold the general state. Then comes one 7-int block per tank, in
		// gamestate_players order, each followed directly by its [weapon, count] pairs. Example:
		// two tanks owning 3 and 1 weapon entries need 8 + 14 + 8 = 30 ints. mSaveGame is the same
		// array written to the store below, so isSaveGameResumable and evaluateCondition see this
		// state without reloading.
		mSaveGame = saveInts;

		// general integers
		saveInts[0] = gamestate_humans;
		saveInts[1] = gamestate_cpus;
		saveInts[2] = gamestate_rounds;
		// Stored as 1 when no round is running. loadGame and isSaveGameResumable read 1 as "round
		// finished", which sends a resume to the shop instead of back into the round.
		saveInts[4] = gamestate_roundInProgress ? 0 : 1;
		saveInts[3] = gamestate_round;
		saveInts[5] = gamestate_difficulty;
		saveInts[6] = gamelayer_currentSeed;
		saveInts[7] = (gamestate_showTutorial ? 1 : 0);
		int arrayOffset = 8;

		// tank stats
		for (i = 0; i < tanks; i++) {
			Tank t = gamestate_players[i];

			saveInts[arrayOffset + 0] = t.cash;
			saveInts[arrayOffset + 1] = t.wins;
			saveInts[arrayOffset + 2] = t.style;
			saveInts[arrayOffset + 3] = t.kills;
			saveInts[arrayOffset + 4] = t.deaths;
			saveInts[arrayOffset + 6] = t.tankid;

			// weapon data: number of entries at offset 5, then
			// [weapon] [quantity] pairs after the tank block
			int nw = t.getNumWeapons();
			// Slot 5 of the block holds the number of weapon pairs that follow it. loadGame reads
			// this before loadTank moves the offset on.
			saveInts[arrayOffset + 5] = t.getNumWeapons();
			// Step past the 7-int block. The weapon pairs are written right after it, so the next
			// tank starts 7 + 2 * nw ints further on.
			arrayOffset += 7;
			// getNextWeapon(-1) starts the walk over owned weapons. Exactly nw pairs are written,
			// matching the space reserved through getNumWeapons above.
			int index = t.getNextWeapon(-1);

			for (int n = 0; n < nw; n++) {
				saveInts[arrayOffset++] = t.mWeapons[index];
				saveInts[arrayOffset++] = t.mWeaponCounts[index];
				index = t.getNextWeapon(index);
			}
		}

		RM.setRMS(2, saveInts);
		RM.saveStore(2);
	}

	private void clearSaveGame() {
		mSaveGame = new int[1]; // must NOT be "null" for various checks in the game!
		RM.setRMS(2, mSaveGame);
		RM.saveStore(2);

		// update the main menu to reflect that the user can't resume the savegame again
		Menu.refreshMenu();
	}

	private void checkForSaveGame() {
		mSaveGame = RM.getRMSInts(2);

		// Both a missing store and the one-element cleared marker land in the else branch and turn
		// the tutorial back on.
		if (mSaveGame != null && mSaveGame.length >= 8) {
			// there is a savegame, so restore the tutorial flag
			gamestate_showTutorial = mSaveGame[7] > 0;
		} else {
			gamestate_showTutorial = true;
		}
	}

	private boolean isSaveGameResumable() {
		if (Handson.demoIsActive()) {
			return false;
		}

		// no savegame available?
		if (mSaveGame == null) {
			return false;
		}

		// Expects a full savegame of at least 8 ints. evaluateCondition filters out the
		// one-element cleared marker before calling this.
		int rounds = mSaveGame[2];
		int round = mSaveGame[3];
		boolean roundFinished = mSaveGame[4] == 1;

		// game at the end?
		if (round >= rounds && roundFinished) {
			// Not resumable only when the last round was reached and no round was left running. A
			// save taken during the last round stays resumable.
			return false;
		}

		return true;
	}

	private boolean loadGame() {
		// no savegame available?
		if (mSaveGame == null) {
			return false;
		}

		// parse savegame data
		gamestate_humans = mSaveGame[0];
		gamestate_cpus = mSaveGame[1];
		gamestate_rounds = mSaveGame[2];
		gamestate_round = mSaveGame[3];
		boolean roundFinished = mSaveGame[4] == 1;
		gamestate_difficulty = mSaveGame[5];
		gamelayer_currentSeed = mSaveGame[6];
		gamestate_showTutorial = mSaveGame[7] > 0;

		// setup tanks from the savegame
		removeAllObjects(gamestate_players);
		// Tanks must be read in the order saveGame wrote them: humans first, then CPUs. This
		// matches newgamepanel_saveSettings adding humans before CPUs.
		int arrayOffset = 8;

		// add savegame tanks
		for (int i = 0; i < gamestate_humans; i++) {
			Tank tank = gamestate_presets(i);

			// Read the pair count before loadTank advances the offset past the 7-int block.
			int nw = mSaveGame[arrayOffset + 5]; // num weapons
			tank.controller = 0;
			tank.mColorMask = sPlayerColors[i];
			addObject(gamestate_players, tank);
			arrayOffset = loadTank(tank, mSaveGame, arrayOffset, true);
			// load the tank weapons of the savegame
			arrayOffset = loadTankWeapons(tank, nw, mSaveGame, arrayOffset);
		}

		// add savegame cpus
		newgamepanel_createCpuTanks();

		for (int i = 0; i < gamestate_cpus; i++) {
			// CPU tanks are rebuilt from the id stored in slot 6, which restores name, color and
			// style. For that reason loadTank is told not to set the stored style.
			newgamepanel_initCpuTank(i, mSaveGame[arrayOffset + 6]);
			Tank tank = newgamepanel_cpuTanks[i];
			int nw = mSaveGame[arrayOffset + 5]; // num weapons
			// loadTank returns offset + 7, and loadTankWeapons then consumes 2 ints per pair,
			// leaving the offset at the next tank block.
			arrayOffset = loadTank(tank, mSaveGame, arrayOffset, false);

			addObject(gamestate_players, tank);
			// load the tank weapons of the savegame
			arrayOffset = loadTankWeapons(tank, nw, mSaveGame, arrayOffset);
		}

		// return true if the current round was finished before quitting
		return roundFinished;
	}

	private static int loadTankWeapons(Tank tank, int numWeaponsForTank, int[] saveInts, int offset) {
		// Weapons are reset first so that only the saved pairs remain.
		tank.resetWeapons();

		for (int i = 0; i < numWeaponsForTank; i++) {
			int weaponType = saveInts[offset++];
			int count = saveInts[offset++];
			tank.setWeapon(weaponType, count);
		}
		return offset;
	}

	private static int loadTank(Tank t, int[] src, int offset, boolean humanLoad) {
		// Block slots: 0 cash, 1 wins, 2 style, 3 kills, 4 deaths, 5 weapon pair count, 6 tank id.
		// Slots 5 and 6 are read by the caller.
		t.cash = src[offset + 0];
		t.wins = src[offset + 1];

		if (humanLoad) {
			t.setStyle(src[offset + 2]);
		}

		t.kills = src[offset + 3];
		t.deaths = src[offset + 4];
		t.healthVisible = true;

		// each tank block has 7 entries
		return offset + 7;
	}

	private void newgamepanel_createCpuTanks() {
		// create one time only
		if (newgamepanel_cpuTanks == null) {
			newgamepanel_cpuTanks = new Tank[4];

			for (int i = 0; i < 4; i++) {
				newgamepanel_cpuTanks[i] = new Tank();
				newgamepanel_cpuTanks[i].init();
			}
		}
	}

	private void newgamepanel_initCpuTank(int tank, int cpuID) {
		// reinitialize this tank
		newgamepanel_cpuTanks[tank].init();

		Tank t = newgamepanel_cpuTanks[tank];
		t.setName(RM.getValue(84, cpuID, 0));
		t.mColorMask = RM.getValue(84, cpuID, 5);

		t.initQuotes(cpuID);

		t.setStyle(RM.getValue(84, cpuID, 1));

		t.kills = 0;
		t.deaths = 0;
		t.wins = 0;
		t.falling = false;
	}

	private void newgamepanel_createAndShuffleCpuTanks() {
		newgamepanel_createCpuTanks();

		final int maxCpuTanks = 4;
		int lastName = RM.getHeight(84);

		// Four distinct ids, so no two CPU tanks share an entry.
		int cpuIds[] = GCanvas.getUniqueRandomValues(0, lastName, maxCpuTanks);

		for (int i = 0; i < maxCpuTanks; i++) {
			newgamepanel_initCpuTank(i, cpuIds[i]);
		}
	}

	private void newgamepanel_startGame() {
		System.err.println("Resetting touchscreen queue");
		// -1 makes handleTouchScreenInput resync with the writer on its next call.
		mCurrentTouchScreenEvent = -1;
	}

	/*
	 * Call when New Game is pressed
	 */
	private void newgamepanel_startGame_prestep1(boolean randomLandscape) {
		int nextMenu = 15;

		// ask before overwriting a resumable savegame
		if (!randomLandscape && evaluateCondition(7, 0) == 1) {
			nextMenu = 20;
		} else {
			// gamestate_round is reset only when going straight to the settings menu.
			gamestate_round = 0;
		}

		Menu.changeMenu(nextMenu, true);
	}

	/**
	 * Called after the user finished shopping, shows the tutorial once or
	 * calls startRound()
	 */
	private void shopDoneShopping() {
		if (gamestate_showTutorial) {
			gamestate_showTutorial = false;
			Menu.changeMenu(21, false);
			return;
		}
		startRound();
	}

	/**
	 * set initial input mode for a new player
	 */
	private void setupInitialInputMode() {
		mInputMode = 1;
		gamelayer_setAngleIndicatorFromTank(gamestate_currentPlayer());
	}

	/**
	 * start a new round. called from various locations when the pre-game
	 * settings were all made
	 */
	private void startRound() {
		mFirstPlayer = true;

		sfxReset();


		gamestate_roundInProgress = true;

		// first round or a later one?
		if (gamestate_round > 0) {
			gamelayer_resetWithRandomLandscape();
			Menu.performMenuAction(Menu.ACTION_PLAY, -1);
		} else {
			newgamepanel_startGame_prestep3(true);
		}

		// save the current game state in all cases to allow for the re-entrance into the shop
		saveGame();

		// auto-scroll map
		centerCameraOnTank(gamestate_currentPlayer());
		setupInitialInputMode();

		resetDoubleTappingControls();

		hudWeaponSetDirty();
	}

	private void resetDoubleTappingControls() {
		chrome_power = 0;
		chrome_powerVisible = false;
	}

	private void resumeSaveGame() {
		// Sets up the field without creating a landscape; the landscape follows once loadGame has
		// restored the seed.
		newgamepanel_startGame_prestep3(false);

		// loadGame must run before the landscape is rebuilt. It restores gamelayer_currentSeed,
		// and resetting with forcenewseed false then regenerates the same landscape from that
		// seed.
		if (loadGame()) {
			// re-enter the shop rather than keep playing the current round
			startShopping();
		} else {
			// continue the round of the savegame
			gamelayer_resetWithRandomLandscape(false);

			// center the camera to the first tank
			mCameraX = -1;
			// mCameraX set to -1 differs from any clamped target, so updateCamera scrolls toward
			// this tank on the next frame.
			centerCameraOnTank(gamestate_currentPlayer());
			setupInitialInputMode();
			resetDoubleTappingControls();
		}
	}

	/**
	 * Walks the human players in slot order, starting after the last one; -1 starts at slot 0.
	 */
	private void shopForAllTanks() {
		// get next human player index or -1
		mShopCurrentTank = gamefield_getNextHumanPlayer(mShopCurrentTank);
		if (mShopCurrentTank == -1) {
			// if none was found, we're done
			shopDoneShopping();
			return;
		}
		// if another player was found, preselect the first weapon
		if (Menu.getCurrentMenu() == 18) {
			Menu.setSelection(0);
		}
		Menu.changeMenu(18, false);
	}

	// let the CPU players buy some weapons and start shopping
	private void startShopping() {
		Tank.shopCPU();

		// now it's time for the HUMAN players to shop
		mShopCurrentTank = -1;
		shopForAllTanks();
	}

	private void newgamepanel_startGame_prestep2() {
		// commit game settings
		newgamepanel_saveSettings();
		startShopping();
	}

	private void newgamepanel_startGame_prestep3(boolean randomizeLandscape) {
		Menu.performMenuAction(Menu.ACTION_PLAY, -1);
		eaglview_startGame(randomizeLandscape);
	}
	
	
	/**
	 * interpolate between two RGB color values
	 * 
	 * @param color
	 *            color A to interpolate
	 * @param color2
	 *            color B to interpolate
	 * @param frac
	 *            10 bit ipx color A-B interpolation factor
	 * @return interpolated 24-bit RGB color value
	 */
	private static int interpolateColor(int color, int color2, int frac) {
		// Each channel is moved to bit 10 (red >> 6, green << 2, blue << 10) and weighted by frac
		// and 1024 - frac; >> 20 removes both 10-bit scales. Example: 0x883300 to 0xFF0000 at frac
		// 512 gives 0xC31900. The largest sum, 255 << 10 times 1024, still fits in an int.
		return ((((((color & 0xff0000) >> 6) * (1024 - frac) + ((color2 & 0xff0000) >> 6) * frac) >> 20) << 16))
			| (((((color & 0xff00) << 2) * (1024 - frac) + ((color2 & 0xff00) << 2) * frac) >> 20) << 8)
			| (((((color & 0xff) << 10) * (1024 - frac) + ((color2 & 0xff) << 10) * frac) >> 20));
	}

	private static int gamefield_getWidth() {
		return 176;
	}

	private int gamefield_getBorderSafeHeight(int h) {
		// in fullscreen mode, leave room for a line of text at the top and the bottom
		if (gamefield_fullscreen && h < GCanvas.getHeight()) {
			// Fullscreen keeps one text line plus 2 px free at both top and bottom.
			int lineHeight = GCanvas.getFontHeight(0) + 2;
			h = Math.min(h, GCanvas.getHeight() - lineHeight * 2);
		}

		return h;
	}

	private int gamefield_getHeight() {
		// determine initial size of game field
		int h = Math.min(viewportGetBottomWithoutBorder() - viewportGetTopWithoutBorder(), 220);

		return gamefield_getBorderSafeHeight(h);
	}

	public final int viewportGetTop() {
		return viewportGetTopWithoutBorder() + viewportGetBorderHeight();
	}

	private int viewportGetBottom() {
		return viewportGetBottomWithoutBorder() - viewportGetBorderHeight();
	}

	public final int viewportGetLeft() {
		return viewportGetLeftWithoutBorder() + viewportGetBorderWidth();
	}

	private int viewportGetRight() {
		return viewportGetRightWithoutBorder() - viewportGetBorderWidth();
	}

	private int viewportGetBorderHeight() {
		int height = viewportGetBottomWithoutBorder() - viewportGetTopWithoutBorder();
		int h = Math.max(0, height - gamefield_dirtField.mPixelHeight);

		// not fullscreen: the whole remaining space is used as border
		if (!gamefield_fullscreen) {
			// Outside fullscreen the full spare height is returned unhalved.
			return h;
		}

		// ensure that h will remain even (should give us full alignment of
		// images)
		if ((h & 1) == 1) {
			// Example: 13 spare rows become 14, giving a 7-row border.
			h++;
		}

		h = h >> 1;

		// fullscreen: half of the space on each side
		return h;
	}

	private int viewportGetBorderWidth() {
		int width = viewportGetRightWithoutBorder() - viewportGetLeftWithoutBorder();
		int w = Math.max(0, width - gamefield_dirtField.mPixelWidth);

		// ensure w remains even so it can be divided by two and centered
		if ((w & 1) == 1) {
			// Same rounding: 5 spare columns give 3 on each side.
			w++;
		}

		return w >> 1;
	}

	private static int viewportGetTopWithoutBorder() {
		return 0;
	}

	private int viewportGetBottomWithoutBorder() {
		int spriteHeight = GCanvas.getSpriteHeight(0);
		int lineHeight = 4 + Math.max(GCanvas.getFontHeight(1), spriteHeight);
		// Outside fullscreen the bottom leaves room for the weapon bar and the text line below it.
		int bottom = GCanvas.getHeight() - GCanvas.getFontHeight(0) - 4 - lineHeight;

		if (gamefield_fullscreen) {
			bottom = GCanvas.getHeight();
		}

		return bottom;
	}

	private static int viewportGetLeftWithoutBorder() {
		return 0;
	}

	private static int viewportGetRightWithoutBorder() {
		return GCanvas.getWidth();
	}

	public final int viewportGetWidth() {
		return viewportGetRight() - viewportGetLeft();
	}

	public final int viewportGetHeight() {
		return viewportGetBottom() - viewportGetTop();
	}

	private boolean chrome_drawPlayerControls() {
		if (mInputMode == 1 && gamelayer_acceptShots()) {
			return true;
		}
		return false;
	}

	// marks the hud stuff as modified, so it is redrawn on the next
	// chrome_render()
	private void hudWeaponSetDirty() {
		mRedrawWeaponHud = true;
	}

	
	private void chrome_render(Graphics graphics) {
		int centerX = GCanvas.getWidth() >> 1;
		int smallMarginX = (50 * GCanvas.getWidth()) >> 10;
		int colorR = 0xFF0000;
		int colorL = 0x883300;

		int screenWidth = GCanvas.getWidth();
		int screenHeight = GCanvas.getHeight();

		int smallIconHeight = GCanvas.getSpriteHeight(0);

		int smallIconWidthMax = screenWidth;
		int frameTop = screenHeight - (GCanvas.getFontHeight(0) + 4);

		// draw the border line
		graphics.setColor(COLOR_BAR_BORDER);
		graphics.drawLine(0, frameTop, screenWidth, frameTop);

		int captionHeight = 4 + Math.max(GCanvas.getFontHeight(1), smallIconHeight);

		// vertical center of the weapon bar
		int labelY = frameTop - (captionHeight / 2);

		// top and height of the weapon bar
		int barY = frameTop - captionHeight + 1;
		int barHeight = captionHeight - 1;

		// The bar background is repainted only when dirty or while a weapon change animates.
		if (mRedrawWeaponHud || (mWeaponChangeFrame != -1 && mOldWeapon != -1)) {
			graphics.drawLine(0, frameTop - captionHeight, screenWidth, frameTop - captionHeight);

			graphics.setColor(COLOR_BAR);
			graphics.fillRect(0, barY, screenWidth, captionHeight - 1);
		}

		// draw the game quotes
		quote_render(graphics, barY);

		String wpn = null;
		Tank drawTank = gamestate_currentPlayer();
		if (drawTank == null) {
			wpn = "";
		} else {
			boolean isCpuInput = (drawTank.controller == 1);
			int currentWeapon = drawTank.getSelectedWeaponKey();
			int weaponAmmo = drawTank.getSelectedWeaponAmmo();

			// no weapon selected: pick the next one
			if (currentWeapon == -1) {
				// Selects a weapon lazily when none is selected yet.
				drawTank.nextWeapon();
				currentWeapon = drawTank.getSelectedWeaponKey();
				weaponAmmo = drawTank.getSelectedWeaponAmmo();
			}

			// weapon name and ammo
			wpn = RM.t(RM.getValue(82, currentWeapon, 0));
			if (!isCpuInput && weaponAmmo >= 0) {
				wpn = wpn + " X" + String.valueOf(weaponAmmo);
			}

			// draw the power bar and percentage for the player
			if (chrome_powerVisible && gamestate_currentPlayer().controller == 0) {
				int powerX = 0;

				// power relative to the maximum (10 bit fixed point)
				int power = GCanvas.div(chrome_power, 10240000);

				int winPower = GCanvas.mul(power, smallIconWidthMax - powerX);

				// chose the color of the bar
				graphics.setColor(interpolateColor(colorL, colorR, power));

				graphics.fillRect(powerX, barY, winPower, barHeight);

				GCanvas.drawString(graphics, 0, String.valueOf((power * 100) >> 10), centerX, barY - 2, Graphics.BOTTOM | Graphics.RIGHT);
				GCanvas.drawString(graphics, 0, "%", centerX + 1, barY - 2, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (chrome_drawPlayerControls()) {
				int offsetY = GCanvas.getSpriteHeight(0) / 2;
				int iconWidth = GCanvas.getSpriteWidth(0);
				GCanvas.drawSprite(graphics, 0, smallMarginX, labelY, 0, offsetY, 0);

				GCanvas.drawSprite(graphics, 0, smallIconWidthMax - smallMarginX, labelY, iconWidth, offsetY, 1);
			}
		}

		// animate the weapon change
		if (mWeaponChangeFrame != -1 && mOldWeapon != -1) {
			// 0 - 1024 over 5 frames
			int step = (mFrame - mWeaponChangeFrame) << 10;
			// step runs 0..1024 over 5 frames of mFrame. The animation ends when the lambda
			// reaches 1024.
			int weaponChangeAnim = 5;
			step = step / weaponChangeAnim;

			int lambda = GCanvas.ipGetLambda(step, 2);

			int lineHeight = Math.max(GCanvas.getFontHeight(0), smallIconHeight);
			int moveOffset = (lambda * lineHeight) >> 10;

			String old = RM.t(RM.getValue(82, mOldWeapon, 0));

			int oldAmmo = drawTank.getWeaponAmmo(mOldWeapon);
			if (oldAmmo >= 0) {
				old = old + " X" + String.valueOf(oldAmmo);
			}

			// clip and draw in the weapon bar
			GCanvas.pushClip(graphics);
			graphics.setClip(0, barY, screenWidth, barHeight);

			int y = 0;
			int offset = 0;
			if (mWeaponChangeUp) {
				// old text moves up
				y = labelY - moveOffset;

				// new text follows from below
				offset = labelY + lineHeight - moveOffset;
			} else {
				// old text moves down
				y = labelY + moveOffset;

				// new text follows from above
				offset = labelY - lineHeight + moveOffset;
			}

			GCanvas.drawString(graphics, 1, old, centerX, y, Graphics.VCENTER | Graphics.HCENTER);
			GCanvas.drawString(graphics, 1, wpn, centerX, offset, Graphics.VCENTER | Graphics.HCENTER);

			// reset animation, if it is completed
			if (lambda == 1024) {
				mWeaponChangeFrame = -1;
				mOldWeapon = -1;
			}
			GCanvas.popClip(graphics);
		} else if (mRedrawWeaponHud) {
			// weapon label is centered
			GCanvas.drawString(graphics, 1, wpn, centerX, labelY, Graphics.VCENTER | Graphics.HCENTER);
		}

		

		// draw the wind label and its direction arrow at the top left
		int labelX = 8;
		int windFontHeight = GCanvas.getFontHeight(1);
		int labelMiddle = windFontHeight / 2;
		RM.prepareVarText(17, String.valueOf(Math.abs(chrome_wind)));

		boolean centerAnchor = false;
		if (labelMiddle - windFontHeight < 0) {
			centerAnchor = true;
			GCanvas.drawString(graphics, 1, RM.t(17), labelX, labelMiddle, Graphics.LEFT | Graphics.VCENTER);
		} else {
			GCanvas.drawString(graphics, 1, RM.t(17), labelX, labelMiddle, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (chrome_wind != 0) {
			int windWidth = GCanvas.getStringWidth(RM.t(17), 1);

			int windX;
			int windFlags = Graphics.TOP | Graphics.HCENTER;
			if (centerAnchor) {
				windX = labelX + (windWidth + 3);
				windFlags = Graphics.LEFT | Graphics.VCENTER;
			} else {
				windX = labelX + (windWidth >> 1);
			}

			GCanvas.drawImage(graphics, chrome_wind > 0 ? 22 : 23, windX, labelMiddle, windFlags);
		}

		if (mRedrawWeaponHud) {
			mRedrawWeaponHud = false;
		}
	}

	private void chrome_firePressed() {
		// fire if we're above the minimum power threshold
		if (chrome_power >= 1024000) {
			// 1024000 is a tenth of full power. Releasing after fewer than 5 frames (4 × 230400 =
			// 921600) fires nothing.
			gamelayer_fireWithPower(chrome_power);
		}

		// done
		chrome_power = 0;
		chrome_powerVisible = false;
	}

	private void centerCameraOnTank(Tank tank) {
		mCameraTargetX = logicalToDirtFieldX(tank.x);
	}

	private void centerCameraOnWeapons(int count) {
		// if we haven't got a camera target, go looking for one
		if (mCameraTargetWeapon == null) {
			// Follows the first weapon with horizontal speed.
			for (int i = 0; i < count; i++) {
				if (gamefield_weapons[i].xv != 0) {
					mCameraTargetWeaponIndex = i;
					mCameraTargetWeapon = gamefield_weapons[i];
					break;
				}
			}
		}

		// let the camera scroll to the current weapon while it is still in its slot
		if (mCameraTargetWeapon != null && gamefield_weapons[mCameraTargetWeaponIndex] == mCameraTargetWeapon) {
			// removeObject shifts slots, so following stops once the weapon is no longer in its
			// recorded slot.
			mCameraTargetX = logicalToDirtFieldX(mCameraTargetWeapon.x);
		}
	}

	private void clampCamera() {
		// Keeps the view center at least half a screen from both field edges, so the view stays
		// inside the field.
		int cameraMin = GCanvas.getWidth() >> 1;
		int cameraMax = gamefield_dirtField.mPixelWidth - cameraMin;
		mCameraX = GCanvas.clamp(mCameraX, cameraMin, cameraMax);
		mCameraTargetX = GCanvas.clamp(mCameraTargetX, cameraMin, cameraMax);
	}

	private void setCamera(int x) {
		mCameraTargetX = x;
		mCameraX = x;

		clampCamera();
		gamefield_dirtField.setViewTopLeft(mCameraX - (GCanvas.getWidth() >> 1), 0);
	}

	private void updateCamera() {
		// if there are weapons in the air, follow them
		int count = count(gamefield_weapons);
		if (count > 0) {
			centerCameraOnWeapons(count);
		}

		// adjust mCameraX so it reaches mCameraTargetX
		if (mCameraX != mCameraTargetX) {
			// Moves a third of the gap per frame. Below 3 px the integer third is 0, so it snaps.
			// Example: a gap of 90 becomes 60, then 40.
			int diff = mCameraTargetX - mCameraX;

			// move a third of the distance per frame
			if (Math.abs(diff / 3) > 0) {
				mCameraX += diff / 3;
			} else {
				mCameraX = mCameraTargetX;
			}

			clampCamera();
			gamefield_dirtField.setViewTopLeft(mCameraX - (GCanvas.getWidth() >> 1), 0);
		}
	}

	private void updateInput() {
		switch (mInputMode) {
			case 0: {
				// scroll the map with left/right
				int direction = GCanvas.isRIGHT() ? 1 : (GCanvas.isLEFT() ? -1 : 0);

				if (direction != 0) {
					// Scrolls 10 px per frame while held.
					setCamera(mCameraTargetX + (direction * 10));
					hudWeaponSetDirty();
				}
				break;
			}
			case 1: {
				Tank tank = gamestate_currentPlayer();

				// only for human players
				if (tank != null && tank.controller == 0) {
					if (GCanvas.consumeUP()) {
						gamelayer_previousWeapon();
						break;
					}
					if (GCanvas.consumeDOWN()) {
						gamelayer_nextWeapon();
						break;
					}
					// Weapon key 41 turns left/right from aiming into driving.
					if (tank.getSelectedWeaponKey() == 41) {
						updateDriving(tank);
					} else {
						updateAiming(tank);
						updateShooting();
					}
				}
			}
		}
	}

	private void updateShooting() {
		if (mInputMode == 1 && gamelayer_acceptShots()) {
			// charge while fire is held, shoot on release
			if (GCanvas.isFIRE()) {
				if (!chrome_powerVisible) {
					chrome_powerVisible = true;
				}

				// 230400 per frame reaches the 10240000 cap after 45 frames held, about 1.9 s at
				// 42 ms per frame.
				chrome_power = Math.min(chrome_power + 230400, 10240000);

				// fire instantly if the use has full power
				if (chrome_power == 10240000) {
					chrome_firePressed();
				}
				hudWeaponSetDirty();
			} else {
				// nothing to release if charging hasn't started
				if (!chrome_powerVisible) {
					return;
				}

				// key up
				chrome_firePressed();

				chrome_powerVisible = false;
				hudWeaponSetDirty();
			}
		}
	}

	private void updateAiming(Tank tank) {

		int direction = 0;

		if (GCanvas.isLEFT()) {
			direction = -1;
		} else {
			if (GCanvas.isRIGHT()) {
				direction = 1;
			}
		}

		// this will reset the angle speed if a direction change occures
		if (direction == 0 || direction != mDeltaAngleLastDir) {
			// Releasing or reversing resets the step to 1 degree.
			mDeltaAngle = 1;
			mDeltaAngleSpeedIncreaseFrames = 0;
			mDeltaAngleLastDir = direction;
		}

		// move the angle accordingly
		if (direction != 0) {
			int angle = tank.angle + direction * mDeltaAngle;

			gamelayer_updateTankAngleForAngle(angle);

			// increase the angle speed if the user holds a button
			mDeltaAngleSpeedIncreaseFrames++;
			// Holding adds 1 degree to the step every 4 frames: 1, 1, 1, 1, 2, 2, 2, 2, 3...
			if (mDeltaAngleSpeedIncreaseFrames >= 4) {
				mDeltaAngleSpeedIncreaseFrames = 0;
				mDeltaAngle += 1;
			}
		}

	}

	private void updateDriving(Tank tank) {
		// driving uses up the ammo of the selected drive weapon
		int ammo = tank.getSelectedWeaponAmmo();
		// No driving with zero ammo.
		if (ammo <= 0) {
			return;
		}

		boolean continuePerform = false;
		if (GCanvas.isLEFT()) {
			continuePerform = tank.driveLeft();
		} else {
			if (GCanvas.isRIGHT()) {
				continuePerform = tank.driveRight();
			}
		}

		if (continuePerform) {
			// Each successful drive step costs one ammo of the selected weapon.
			tank.setSelectedWeaponAmmo(ammo - 1);
			hudWeaponSetDirty();
		}
	}

	/**
	 * Removes the entry at index and shifts the following entries left up to the first null,
	 * keeping the array packed for count and addObject.
	 */
	private static void removeObject(Object[] objects, int index) {
		if (objects == null) {
			return;
		}

		for (int i = index; i < objects.length - 1; i++) {
			objects[i] = objects[i + 1];
			if (objects[i] == null) {
				break;
			}
		}
		objects[objects.length - 1] = null;
	}

	private static void removeAllObjects(Object[] objects) {
		if (objects == null) {
			return;
		}

		for (int i = 0; i < objects.length; i++) {
			objects[i] = null;
		}
	}

	private static void addObject(Object[] objects, Object object) {
		if (objects == null) {
			return;
		}

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				objects[i] = object;
				return;
			}
		}
	}

	/**
	 * count all non-null objects at the start of an array
	 * 
	 * @param objects
	 *            Object array
	 * @return number of items in the (first unbroken) array, or 0 if the array
	 *         is null
	 */
	public static final int count(Object[] objects) {
		if (objects == null) {
			return 0;
		}

		int n = 0;
		for (; n < objects.length; n++) {
			if (objects[n] == null) {
				break;
			}
		}

		return n;
	}

	/**
	 * Convert logical X coordinate to a screen coordinate
	 * 
	 * @param x
	 *            coordinate
	 * @return x coordinate in screen space
	 */
	public final int logicalToScreenX(int x) {
		return gamefield_dirtField.logicalToScreenX(x);
	}

	/**
	 * Convert logical Y coordinate to a screen coordinate
	 * 
	 * @param y
	 *            coordinate
	 * @return y coordinate in screen space
	 */
	public final int logicalToScreenY(int y) {
		return gamefield_dirtField.logicalToScreenY(y);
	}

	/**
	 * Convert logical X to dirt field X
	 * 
	 * @param x
	 *            logical x coordinate
	 * @return x in dirt field coordinates
	 */
	private int logicalToDirtFieldX(int x) {
		return gamefield_dirtField.logicalToDirtFieldX(x);
	}

	/**
	 * Return the sine of an angle, example 90
	 * 
	 * @param deg
	 *            angle in deg0 to 360 deg
	 * @return sine value
	 */
	public static int fastSin(int deg) {
		// 360 degrees map to 1024 steps: 90 becomes 256. Division truncates, so 1 degree becomes
		// 2.
		deg = (deg * 1024) / 360;
		return GCanvas.sin(deg);
	}

	/**
	 * Return the cosine of an angle.
	 * 
	 * @param deg
	 *            angle in deg0 to 360 deg
	 * @return cosine value
	 */
	public static int fastCos(int deg) {
		deg = (deg * 1024) / 360;
		return GCanvas.cos(deg);
	}

	/**
	 * Return the angle of the vector (x, y).
	 * 
	 * @param y
	 *            y coordinate
	 * @param x
	 *            x coordinate
	 * @return angle in degrees
	 */
	public static int atan2(int y, int x) {
		int r = GCanvas.mathAtan2Unit(y, x);
		// Inverse mapping: 256 becomes 90.
		r = (r * 360) / 1024;
		return r;
	}

	/**
	 * Allows you to switch off the custom draw of the left softkey
	 * 
	 * @return true, if the softkey is drawed by drawCustomSoftkeys()
	 */
	public final boolean drawCustomSoftkeyLeft() {
		if (GCanvas.cheatEnabled(-1)) {
			return true;
		}
		return false;

	}

	/**
	 * Allows you to switch off the custom draw of the right softkey
	 * 
	 * @return true, if the softkey is drawed by drawCustomSoftkeys()
	 */
	public final boolean drawCustomSoftkeyRight() {
		if (GCanvas.cheatEnabled(-1)) {
			return true;
		}

		if (Menu.getMode() == Menu.MODE_GAME) {
			return true;
		}

		return false;

	}

	/*
	 * reset the "played sounds". used to ensure that only ONE sound is played
	 * per channel for each player turn
	 */
	private void sfxReset() {
		if (gamestate_atTitleScreen) {
			return;
		}

		for (int i = 0; i < mSfxPlayed.length; i++) {
			mSfxPlayed[i] = false;
		}
	}

	private boolean sfxSoundReady() {
		// Holds back gamefield_isReady for 10 frames after a logic sound. CPU-only games do not
		// wait.
		if (gamefield_humanPlayers() == 0) {
			return true;
		}

		// check if (currentFrame - lastSoundFrame < framesPerSound)
		if (GCanvas.getGlobalFrameCount() - mLastFrameWithLogicsound < 10) {
			return false;
		}

		return true;
	}

	/**
	 * play this logic sound (and vibration), unless a sound was played too recently.
	 * 
	 * @param logicSound
	 *            the logical sound name.
	 * @param channel
	 *            the channel which may only play once per turn
	 */
	public final void sfxPlayLogicSound(int logicSound, int channel) {
		if (gamestate_atTitleScreen) {
			return;
		}

		// don't bother playing sound if there are no human players left
		if (gamefield_humanPlayers() == 0) {
			return;
		}

		// check whether this sound may play right away
		int cnt = RM.getValue(34, logicSound, 2);

		// was this sound already played on this channel? skip it
		if (mSfxPlayed[channel]) {
			return;
		}

		// The channel is marked before the throttle check, so a throttled sound still uses up the
		// channel for this turn.
		mSfxPlayed[channel] = true;

		// Value 1 in column 2 skips the 10-frame gap. A negative mLastFrameWithLogicsound means no
		// sound has played since the game started.
		int currentFrame = GCanvas.getGlobalFrameCount();

		// check if (currentFrame - lastSoundFrame < framesPerSound)
		if (cnt != 1 && mLastFrameWithLogicsound >= 0 && currentFrame - mLastFrameWithLogicsound < 10) {
			return;
		}

		mLastFrameWithLogicsound = currentFrame;

		int snd = RM.getValue(34, logicSound, 0);

		// vibration profile of the sound
		int vib = RM.getValue(34, logicSound, 1);

		if (snd >= 0) {
			Menu.playSound(snd);
		}

		if (vib != 0) {
			int vibrationAmount = RM.getValue(33, vib);

			GCanvas.vibrate(vibrationAmount);
		}
	}

	/**
	 * determine how much space should be left empty between rows in this menu
	 * 
	 * @param menuID
	 *            the ID of the menu
	 * @param font
	 *            the font of the items
	 * @return the space in pixels or -1 to use the default value
	 */
	public final int menuGetTextSpacingForMenu(int menuID, int font) {
		switch (menuID) {
			case 15: {
				int smallFontHeight = GCanvas.getFontHeight(1);
				int arrowHeight = GCanvas.getSpriteHeight(3);
				return Math.max(arrowHeight, smallFontHeight);
			}
			case 18: {
				int captionHeight = GCanvas.getFontHeight(font);
				int iconHeight = GCanvas.getSpriteHeight(2);
				// A shop row is a name line plus an icon line as tall as the larger of icon and
				// font.
				return captionHeight + Math.max(iconHeight, captionHeight);
			}

			default: {
				// use default spacing between menu items
				return -1;
			}
		}
	}

	/**
	 * determine whether some items should be custom drawn in this menu
	 * 
	 * @param menuID
	 *            the ID of the menu
	 * @return true if the items of this menu are custom drawn, false otherwise
	 */
	public final boolean menuItemsCustomDrawn(int menuID) {
		switch (menuID) {
			case 15:
			return true;
			case 18:
			return true;

			default:
			return false;
		}
	}

	public final void quote_addQuote(int id, int x, int y, Tank owner) {
		if (gamestate_atTitleScreen) {
			return;
		}

		quote_age = 0;
		quote_string = id;
		quote_x = x;
		quote_owner = owner;

		// measure the string so it's within the game bounds
		String quote = RM.t(quote_string);
		int quoteLenPx = gamefield_dirtField.dirtFieldToLogicalX(GCanvas.getStringWidth(quote, 0));

		// Keeps half the quote width inside the field on both sides.
		quote_x = Math.min(quote_x, gamefield_dirtField.mWidth - (quoteLenPx >> 1));
		quote_x = Math.max(quote_x, (quoteLenPx >> 1));
	}

	private boolean quote_isFinished() {
		// Finished when idle (-1) or older than 180 updates. quote_update runs in gamefield_update
		// once per update iteration, 8 per frame, so a quote lasts about 23 frames.
		return quote_age != -1 && quote_age <= 180 ? false : true;
	}

	private void quote_update() {
		if (quote_age == -1) // no active quote
		{
			return;
		}

		quote_age++;

		if (quote_isFinished()) {
			quote_age = -1;
			quote_string = -1;
			quote_owner = null;
		}
	}

	private void quote_render(Graphics g, int y) {
		if (quote_string == -1) {
			return;
		}

		String owner = quote_owner.name;
		String sep = ": ";
		int ownerWidth = GCanvas.getStringWidth(owner, 1);
		int x = ownerWidth + GCanvas.getStringWidth(sep, 1);

		// break the quote into lines next to the owner name
		String quote = RM.t(quote_string);

		int lines = Menu.breakLine(quote_lines, 1, quote, g.getClipWidth() - x - 4);
		int fontHeight = GCanvas.getFontHeight(1);

		// top of the quotation bar above y
		int top = y - lines * fontHeight - 4;

		GCanvas.pushClip(g);
		g.setClip(g.getClipX(), top, g.getClipWidth(), y - top - 1);

		// ANIMATION: slide in at the start, slide out at the end
		int dx = (quote_age << 10) / 180;

		// Age is scaled to 0..1024 over the 180 updates. The first and last eighth slide the bar
		// in and out, and << 3 stretches each eighth to 0..1024.
		if (dx < 128) {
			top = y - ((GCanvas.ipGetLambda(dx << 3, 2) * (fontHeight * lines)) >> 10);
		} else if (dx > 896) {
			dx -= 896;
			top = top + ((GCanvas.ipGetLambda(dx << 3, 1) * (fontHeight * lines)) >> 10);
		}

		int x1 = g.getClipX();
		int y1 = top;
		int x2 = g.getClipX() + g.getClipWidth();
		int y2 = top + (fontHeight * lines) + 4;

		GCanvas.fillRectWithImage(g, 35, x1, y1, x2, y - 1);

		// draw border
		g.setColor(COLOR_BAR_BORDER);
		g.drawRect(x1, y1, x2 - x1, y2 - y1 - 1 + 4);

		// draw owner: 
		GCanvas.drawString(g, 1, owner, g.getClipX() + 2, top + 2, Graphics.LEFT);

		// draw ": "
		GCanvas.drawString(g, 1, sep, g.getClipX() + ownerWidth + 2, top + 2, Graphics.LEFT);

		int lineY = top + 2;

		for (int i = 0; i < lines; i++) {
			GCanvas.drawString(g, 1, quote.substring(quote_lines[i * 2], quote_lines[i * 2 + 1]), x + 2, lineY, Graphics.LEFT);
			lineY += fontHeight;
		}

		GCanvas.popClip(g);
	}

	/**
	 * is a quote active for the specified player?
	 * 
	 * @param tank
	 *            the player to check
	 * @return true if a quote is active for the player.
	 */
	public final boolean quote_active(Tank tank) {
		if (quote_owner != tank) {
			return false;
		}

		// quote not active anymore?
		if (quote_isFinished()) {
			return false;
		}

		return true;
	}

	/**
	 * resets the quotes of a specified tank
	 * 
	 * @param t
	 *            the tank (instance to be exact) to reset
	 */
	public final void quote_reset(Tank t) {
		if (quote_owner != t) {
			return;
		}

		// reset, stop this quote immediately
		quote_age = -1;
		quote_string = -1;
		quote_owner = null;
	}

	/**
	 * check if the current menu should have a hotspot for every item.
	 * 
	 * @param menuID
	 *            the ID of the menu
	 * 
	 * @return true if this menu should have a hotspot for every item, false otherwise.
	 */
	public final boolean menuHotspotPerItem(int menuID) {
		if (menuID == 18) {
			return false;
		}

		if (menuID == 15) {
			return false;
		}

		return true;
	}

	/**
	 * if this menu should be dragable.
	 * 
	 * @param menuID
	 *            the ID of the menu
	 * 
	 * @return true if the user should be able to drag in the menu, otherwise
	 *         false.
	 */
	public final boolean menuEnableDragInMenu(int menuID) {
		if (menuID == 18) {
			return true;
		}

		return false;
	}

	/**
	 * determines the aspect ratio of the game, used for placing the tanks.
	 * 
	 * @param width
	 *            the width of the canvas
	 * @param height
	 *            the height of the canvas
	 */
	public final void calcAspectRatio(int width, int height) {
		// The integer ratio is taken first: 240 × 320 gives 75, stored as 76800.
		mAspectRatio = (width * 100 / height) << 10;
	}

	public final int menuGetCustomItemBottom(int menuID) {
		switch (menuID) {
			case 18:
			return GCanvas.getHeight() - GCanvas.getFontHeight(0);
		}
		return -1;
	}

	public final int menuGetCustomItemTop(int menuID) {
		if (menuID == 18) {
			int captionHeight = GCanvas.getFontHeight(0);
			int lines = 3;
			// Three caption lines plus padding, matching the bar drawn in drawShopCaption.
			return captionHeight * lines + SHOP_TITLE_PADDING_TOP + SHOP_TITLE_PADDING_BOTTOM;
		}
		return -1;
	}


	/**
	 * handle demo mode drawing
	 * 
	 * @param g
	 *            the graphics to draw the demo text on
	 */
	public final void demoHandleDemoMode(Graphics g) {
		if (!Handson.demoIsActive()) {
			return;
		}

		if (Menu.getMode() == Menu.MODE_GAME) {
			demoPrintIngameDemoMode(g);
		} else {
			demoPrintMenuDemoMode(g);
		}
	}

	private void demoPrintIngameDemoMode(Graphics g) {
		int menuID = Menu.getCurrentMenu();
		int menuType = Menu.getMode();

		if (menuID == 24) {
			// nothing to draw in this menu
			return;
		}

		if (GCanvas.getGlobalFrameCount() % 20 > 10) {
			int x = 0;
			int y = 0;
			String caption = RM.t(339);
			int width = GCanvas.getStringWidth(caption, 1);
			int height = GCanvas.getFontHeight(1);

			// draw below the top border when the game field is shown
			if (mDrawingAttractMode || menuType == Menu.MODE_GAME) {
				y = viewportGetTop();
			}

			// draw a border and background
			g.setColor(COLOR_BAR);
			g.fillRect(x, y, width + 2, height + 2);
			g.setColor(COLOR_BAR_BORDER);
			g.drawRect(x, y, width + 2, height + 2);

			// finally draw the text
			GCanvas.drawString(g, 1, caption, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void demoPrintMenuDemoMode(Graphics g) {
		demoPrintIngameDemoMode(g);
	}
	private static void lineScrollerInit(int scrollerID) {
		sLineScrollers[scrollerID] = GCanvas.getGlobalFrameCount();
	}

	private static boolean lineScrollerDraw(int scrollerID, Graphics graphics, String line, int font, int x, int y, int anchor, int maxWidth) {
		int width = GCanvas.getStringWidth(line, font);
		if (width <= maxWidth) {
			// no scrolling required, just use the standard draw method
			GCanvas.drawString(graphics, font, line, x, y, anchor);
			return false;
		}

		int offs = width - maxWidth;

		// cycle: scroll to the end, wait, scroll back, wait (offs frames each)
		int ticks = GCanvas.getGlobalFrameCount() - sLineScrollers[scrollerID];
		// One cycle is 4 × offs frames: scroll out by offs, hold, scroll back, hold. Example: text
		// 150 px wide in 100 px gives offs 50 and a 200-frame cycle.
		int totalTicks = offs * 4;
		ticks %= totalTicks;

		int scroll = 0;
		if (ticks <= offs) {
			scroll = x - ticks;
		} else if (ticks <= offs * 2) {
			scroll = x - offs;
		} else if (ticks <= offs * 3) {
			scroll = x - offs * 3 + ticks;
		} else {
			scroll = x;
		}

		// determine caption bounds
		int caption_x1 = 0;
		int caption_y1 = 0;

		GCanvas.pushClip(graphics);

		int cfontHeight = GCanvas.getFontHeight(font);

		if ((anchor & Graphics.LEFT) > 0) {
			caption_x1 = x;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			caption_x1 = x - maxWidth;
		} else if ((anchor & Graphics.HCENTER) > 0) {
			caption_x1 = x - (maxWidth / 2);
		}

		if ((anchor & Graphics.TOP) > 0) {
			caption_y1 = y;
		} else if ((anchor & Graphics.BOTTOM) > 0) {
			caption_y1 = y - cfontHeight;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			caption_y1 = y - (cfontHeight / 2);
		}

		// Clip to the box the anchor implies, so the shifted text shows only within maxWidth.
		GCanvas.clipRect(graphics, caption_x1, caption_y1, maxWidth, cfontHeight);
		GCanvas.drawString(graphics, font, line, scroll, y, anchor);
		GCanvas.popClip(graphics);

		return true;
	}

}
