package tinbrain;

import javax.microedition.lcdui.Graphics;

import tinbrain.mmapi.Sound;

/**
 * Screens and menus. The engine runs in one of three modes: splash screens (start-up and the
 * final splash on exit), menus and the game. Menus come from /res/menus.txt:
 * 
 * <pre>
 * menu id caption leftSoftLabel leftSoftAction rightSoftLabel rightSoftAction leftKeyAction rightKeyAction
 * item caption type action condition
 * </pre>
 * 
 * Captions and labels are string ids (-1 none). An item is shown while its condition is 0 or
 * less, or while the game evaluates it to 1. Actions below 25 and from 100 on are the engine's
 * (see ACTION_*), the others the game's; the game is asked first.
 */
public final class Menu {
	public static final int		MODE_SPLASH				= 0;
	public static final int		MODE_MENU				= 1;
	public static final int		MODE_GAME				= 2;

	static final int			SPLASH_START			= 0;
	static final int			SPLASH_FINAL			= 1;

	public static final int		OPTION_SOUND			= 0;
	static final int			OPTION_VIBRATION		= 1;

	static final int			ACTION_NONE				= -1;
	static final int			ACTION_BACK				= 0;
	static final int			ACTION_EXIT				= 1;
	static final int			ACTION_TOGGLE_SOUND		= 2;
	static final int			ACTION_TOGGLE_VIBRATION	= 3;
	static final int			ACTION_RESET			= 4;
	static final int			ACTION_SELECT			= 5;
	public static final int		ACTION_PLAY				= 9;
	static final int			ACTION_OPEN_MENU		= 100;	// plus the menu id

	// hotspot kinds
	public static final int		HOTSPOT_VKEY			= 0x4000000;	// soft keys; the id is the virtual key
	public static final int		HOTSPOT_GAME			= 0x10000000;	// drawn by the game; the id is a menu action
	static final int			HOTSPOT_ITEM			= 0x20000000;	// menu items; the id is the item index

	private static final int	MENU_MAIN				= 0;
	private static final int	MENU_PAUSE				= 9;
	private static final int	STRING_ON				= 5;
	private static final int	STRING_OFF				= 6;
	private static final int	FONT					= 4;
	private static final int	SOFT_FONT				= 1;
	private static final int	MARGIN					= 4;
	private static final int	ITEM_PADDING			= 4;
	private static final int	CAPTION_GAP				= 4;
	private static final int	DRAG_THRESHOLD			= 4;
	private static final int	SPLASH_FRAMES			= 36;
	private static final int	FINAL_SPLASH_MILLIS		= 3000;
	private static final int	OPTIONS_STORE			= 1;

	public static int			sCurrentDrawnItem;
	static Sound				sSound;

	private static int			sMode;
	private static int			sSplash;
	private static long			sSplashStart;
	private static int			sCurrentMenu;
	private static int[][]		sMenus;					// per menu: caption, soft keys, left/right key actions
	private static int[][]		sItems;					// per menu: caption, type, action, condition of each item
	private static int[]		sItemCount;
	private static int[]		sSelection;				// per menu: selected item
	private static int[]		sHistory				= new int[16];
	private static int			sHistoryDepth;
	private static int[]		sOptions;

	// layout of the current menu
	private static boolean		sLayoutDirty;
	private static int[]		sItemY					= new int[0];	// unscrolled item tops
	private static int[]		sItemH					= new int[0];	// item heights, 0 for hidden items
	private static int			sMenuTop;
	private static int			sCaptionY;
	private static int			sCaptionH;
	private static int			sCaptionOffset;
	private static int			sItemsTop;
	private static int			sItemsBottom;
	private static int			sScroll;
	private static int			sOverlayWidth;
	private static final int[]	sLines					= new int[2 * 64];

	private static int			sTouchRead;
	private static int			sPressY;
	private static int			sLastY;
	private static boolean		sDragging;

	private static final int[]	sHotspots				= new int[6 * 64];	// kind, id, x, y, w, h
	private static int			sHotspotCount;

	private Menu() {
	}

	static void init() {
		String[] lines = RM.readLines("/res/menus.txt");
		sMenus = new int[32][];
		sItems = new int[32][];
		sItemCount = new int[32];
		sSelection = new int[32];
		int menu = -1;
		for (int i = 0; i < lines.length; i++) {
			int[] v = RM.parseInts(lines[i].substring(lines[i].indexOf(' ')));
			if (lines[i].startsWith("menu")) {
				menu = v[0];
				sMenus[menu] = new int[] { v[1], v[2], v[3], v[4], v[5], v[6], v[7] };
				sItems[menu] = new int[0];
			} else {
				addMenuItem(menu, v[0], v[1], v[2], v[3]);
			}
		}
		int[] options = RM.getRMSInts(OPTIONS_STORE);
		sOptions = options != null ? options : new int[] { 1, 1 };
		sSound = new Sound();
		sMode = MODE_SPLASH;
		sSplash = SPLASH_START;
		sCurrentMenu = -1;
		sHistoryDepth = 0;
		resetTouch();
	}

	// ---------------------------------------------------------------- modes

	public static int getMode() {
		return sMode;
	}

	public static int getCurrentSplashScreen() {
		return sSplash;
	}

	/**
	 * input and update of the current mode, once per frame
	 */
	static void update() {
		switch (sMode) {
			case MODE_SPLASH:
				if (sSplash == SPLASH_START && GCanvas.getGlobalFrameCount() >= SPLASH_FRAMES) {
					changeMenu(MENU_MAIN, false);
				} else if (sSplash == SPLASH_FINAL && GCanvas.getUptimeMillis() - sSplashStart > FINAL_SPLASH_MILLIS) {
					GCanvas.exit();
				}
				break;
			case MODE_MENU:
				menuInput();
				break;
			case MODE_GAME:
				if (GCanvas.consume(GCanvas.VK_SOFT_LEFT)) {
					changeMenu(MENU_PAUSE, false);
					break;
				}
				// the right soft key switches between aiming and scrolling the view
				if (GCanvas.consume(GCanvas.VK_SOFT_RIGHT)) {
					GCanvas.sGame.mInputMode = 1 - GCanvas.sGame.mInputMode;
				}
				GCanvas.sGame.onInput();
				break;
		}
	}

	/**
	 * draws the current mode, then the soft keys
	 */
	static void draw(Graphics g) {
		sHotspotCount = 0;
		switch (sMode) {
			case MODE_SPLASH:
				if (sSplash == SPLASH_START) {
					g.setColor(0);
					g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
					GCanvas.drawImage(g, 6, GCanvas.getWidth() >> 1, GCanvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					GCanvas.sGame.drawFinalSplash(g, (int) (GCanvas.getUptimeMillis() - sSplashStart));
				}
				return;
			case MODE_MENU:
				drawMenu(g);
				break;
			case MODE_GAME:
				GCanvas.sGame.onDraw(g);
				break;
		}
		g.setClip(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
		drawSoftkeys(g);
	}

	/**
	 * shows a loading screen with the given string until the next frame is drawn
	 */
	public static void startLoading(int stringId) {
		Graphics g = GCanvas.getBufferGraphics();
		g.setColor(0);
		g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
		GCanvas.drawString(g, FONT, RM.t(stringId), GCanvas.getWidth() >> 1, GCanvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		GCanvas.flushBuffer();
	}

	/**
	 * ends the loading screen: the next frame replaces it
	 */
	public static void stopLoading() {
	}

	// ---------------------------------------------------------------- options and sound

	public static int getOption(int option) {
		return sOptions[option];
	}

	/**
	 * keeps the options in their record store
	 */
	public static void saveOptions() {
		RM.setRMS(OPTIONS_STORE, sOptions);
		RM.saveStore(OPTIONS_STORE);
	}

	/**
	 * plays a sound if the sound option is on
	 */
	public static void playSound(int id) {
		if (sOptions[OPTION_SOUND] > 0) {
			sSound.play(id);
		}
	}

	// ---------------------------------------------------------------- menus and their items

	public static int getCurrentMenu() {
		return sCurrentMenu;
	}

	/**
	 * opens a menu (and the menu mode)
	 * 
	 * @param remember
	 *            whether "back" returns to the current menu; otherwise the way back is forgotten
	 */
	public static void changeMenu(int menuID, boolean remember) {
		if (!remember) {
			sHistoryDepth = 0;
		} else if (sMode == MODE_MENU && sHistoryDepth < sHistory.length) {
			sHistory[sHistoryDepth++] = sCurrentMenu;
		}
		openMenu(menuID);
	}

	private static void openMenu(int menuID) {
		int previous = sCurrentMenu;
		GCanvas.sGame.onPrepareMenuChange(menuID, previous);
		if (GCanvas.sGame.musicShouldStop(menuID)) {
			sSound.stopMusic();
		}
		if (sMode != MODE_MENU) {
			resetTouch();
		}
		sMode = MODE_MENU;
		sCurrentMenu = menuID;
		sCaptionOffset = 0;
		sScroll = 0;
		layout();
		select(sSelection[menuID]);
	}

	private static void back() {
		if (sHistoryDepth > 0) {
			openMenu(sHistory[--sHistoryDepth]);
		}
	}

	/**
	 * performs a menu action: the game may handle it, else the engine does
	 */
	public static void performMenuAction(int action, int menuID) {
		if (action == ACTION_NONE || GCanvas.sGame.performMenuAction(action, menuID)) {
			return;
		}
		switch (action) {
			case ACTION_BACK:
				back();
				break;
			case ACTION_EXIT:
				sMode = MODE_SPLASH;
				sSplash = SPLASH_FINAL;
				sSplashStart = GCanvas.getUptimeMillis();
				break;
			case ACTION_TOGGLE_SOUND:
			case ACTION_TOGGLE_VIBRATION:
				sOptions[action - ACTION_TOGGLE_SOUND] ^= 1;
				scheduleMenuRefresh();
				break;
			case ACTION_RESET:
				GCanvas.sGame.onGameReset();
				break;
			case ACTION_SELECT:
				playSound(GCanvas.sGame.getSoundConfirmation());
				performMenuAction(sItems[sCurrentMenu][getSelection() * 4 + 2], sCurrentMenu);
				break;
			case ACTION_PLAY:
				sMode = MODE_GAME;
				GCanvas.sGame.initGame(true);
				break;
			default:
				if (action >= ACTION_OPEN_MENU) {
					changeMenu(action - ACTION_OPEN_MENU, true);
				}
		}
	}

	public static int getSelection() {
		return sSelection[sCurrentMenu];
	}

	/**
	 * selects an item of the current menu
	 */
	public static void setSelection(int index) {
		sSelection[sCurrentMenu] = index;
	}

	/**
	 * sets the item that is selected when the menu opens
	 */
	public static void setDefaultSelection(int menuID, int index) {
		sSelection[menuID] = index;
	}

	/**
	 * @return the index of the item with this caption string, or -1
	 */
	public static int findMenuItem(int menuID, int caption) {
		for (int i = 0; i < sItemCount[menuID]; i++) {
			if (sItems[menuID][i * 4] == caption) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the item whose caption reads as the given text, or -1
	 */
	public static int getMenuItemIndex(int menuID, String caption) {
		for (int i = 0; i < sItemCount[menuID]; i++) {
			if (RM.t(sItems[menuID][i * 4]).equals(caption)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the caption string id of an item
	 */
	public static int getMenuItemCaption(int menuID, int index) {
		return sItems[menuID][index * 4];
	}

	public static int getMenuItemCount(int menuID) {
		return sItemCount[menuID];
	}

	public static void addMenuItem(int menuID, int caption, int type, int action, int condition) {
		int n = sItemCount[menuID] * 4;
		if (n == sItems[menuID].length) {
			int[] grown = new int[n + 32];
			System.arraycopy(sItems[menuID], 0, grown, 0, n);
			sItems[menuID] = grown;
		}
		sItemCount[menuID]++;
		replaceMenuItem(menuID, n / 4, caption, type, action, condition);
	}

	public static void replaceMenuItem(int menuID, int index, int caption, int type, int action, int condition) {
		int[] items = sItems[menuID];
		items[index * 4] = caption;
		items[index * 4 + 1] = type;
		items[index * 4 + 2] = action;
		items[index * 4 + 3] = condition;
		scheduleMenuRefresh();
	}

	/**
	 * lays the current menu out again before it is drawn next
	 */
	public static void scheduleMenuRefresh() {
		sLayoutDirty = true;
	}

	/**
	 * lays the current menu out again now (conditions of its items may have changed)
	 */
	public static void refreshMenu() {
		if (sCurrentMenu != -1) {
			layout();
			select(getSelection());
		}
	}

	/**
	 * @return the top of the menu (its caption), not counting the caption offset
	 */
	public static int getMenuItemTop() {
		if (sLayoutDirty) {
			layout();
		}
		return sMenuTop;
	}

	/**
	 * moves the caption and the items of the current menu down
	 */
	public static void setMenuCaptionOffset(int offset) {
		sCaptionOffset = offset;
		sLayoutDirty = true;
	}

	/**
	 * @return the top of the item area below the caption
	 */
	public static int getMenuSeparatorTop(int menuID) {
		int top = GCanvas.sGame.menuGetCustomItemTop(menuID);
		return top >= 0 ? top : sItemsTop;
	}

	/**
	 * lets the game's menuGetCustomItemBottom decide the bottom of the items again
	 */
	public static void resetItemBottom() {
		sLayoutDirty = true;
	}

	/**
	 * keeps room of the given width free at the right of the items
	 */
	public static void setMenuItemOverlayWith(int width) {
		sOverlayWidth = width;
		sLayoutDirty = true;
	}

	private static String itemText(int menuID, int index) {
		int[] items = sItems[menuID];
		String text = RM.t(items[index * 4]);
		int action = items[index * 4 + 2];
		if (action == ACTION_TOGGLE_SOUND || action == ACTION_TOGGLE_VIBRATION) {
			text += ": " + RM.t(sOptions[action - ACTION_TOGGLE_SOUND] > 0 ? STRING_ON : STRING_OFF);
		}
		return text;
	}

	private static int softBarHeight() {
		return GCanvas.getFontHeight(SOFT_FONT) + 2;
	}

	private static void layout() {
		int menu = sCurrentMenu;
		int count = sItemCount[menu];
		sItemY = new int[count];
		sItemH = new int[count];
		int spacing = GCanvas.sGame.menuGetTextSpacingForMenu(menu, FONT);
		int width = GCanvas.getWidth() - 2 * MARGIN - sOverlayWidth;
		int total = 0;
		for (int i = 0; i < count; i++) {
			int condition = sItems[menu][i * 4 + 3];
			if (condition <= 0 || GCanvas.sGame.evaluateCondition(condition, 0) == 1) {
				sItemH[i] = spacing >= 0 ? spacing : breakLine(sLines, FONT, itemText(menu, i), width) * GCanvas.getFontHeight(FONT) + ITEM_PADDING;
			}
			sItemY[i] = total;
			total += sItemH[i];
		}
		int bottom = GCanvas.sGame.menuGetCustomItemBottom(menu);
		sItemsBottom = bottom >= 0 ? bottom : GCanvas.getHeight() - softBarHeight();
		int customTop = GCanvas.sGame.menuGetCustomItemTop(menu);
		sCaptionH = sMenus[menu][0] != -1 ? GCanvas.getFontHeight(FONT) + 2 : 0;
		// the caption and the items are centred on the screen if they fit
		sMenuTop = customTop >= 0 ? 0 : Math.max(0, (sItemsBottom - sCaptionH - CAPTION_GAP - total) / 2);
		sCaptionY = sMenuTop + sCaptionOffset;
		if (customTop >= 0) {
			sCaptionH = customTop - sCaptionY;
			sItemsTop = customTop;
		} else {
			sItemsTop = sCaptionY + sCaptionH + CAPTION_GAP;
		}
		for (int i = 0; i < count; i++) {
			sItemY[i] += sItemsTop;
		}
		sLayoutDirty = false;
		clampScroll();
	}

	private static void clampScroll() {
		int n = sItemY.length;
		int end = n > 0 ? sItemY[n - 1] + sItemH[n - 1] : sItemsTop;
		sScroll = GCanvas.clamp(sScroll, 0, Math.max(0, end - sItemsBottom));
	}

	/**
	 * selects the item (or the first shown one, if it is hidden) and scrolls it into view
	 */
	private static void select(int index) {
		int count = sItemH.length;
		if (index < 0 || index >= count || sItemH[index] == 0) {
			index = 0;
			while (index < count - 1 && sItemH[index] == 0) {
				index++;
			}
		}
		setSelection(index);
		if (index < count) {
			int y = sItemY[index];
			if (y - sScroll < sItemsTop) {
				sScroll = y - sItemsTop;
			} else if (y + sItemH[index] - sScroll > sItemsBottom) {
				// an item taller than the area shows its top
				sScroll = Math.min(y - sItemsTop, y + sItemH[index] - sItemsBottom);
			}
			clampScroll();
		}
	}

	/**
	 * up and down: scrolls through a selected item taller than the area, else selects the next
	 * shown item
	 */
	private static void moveSelection(int direction) {
		int selection = getSelection();
		int count = sItemH.length;
		if (selection < count) {
			int top = sItemY[selection] - sScroll;
			if ((direction > 0 && top + sItemH[selection] > sItemsBottom) || (direction < 0 && top < sItemsTop)) {
				sScroll += direction * GCanvas.getFontHeight(FONT);
				clampScroll();
				return;
			}
		}
		int index = selection;
		for (int i = 0; i < count; i++) {
			index += direction;
			if (index < 0 || index >= count) {
				if (!GCanvas.sGame.isCycleMenu()) {
					return;
				}
				index = (index + count) % count;
			}
			if (sItemH[index] > 0) {
				select(index);
				return;
			}
		}
	}

	private static void menuInput() {
		int menu = sCurrentMenu;
		int[] def = sMenus[menu];
		if (GCanvas.consume(GCanvas.VK_UP)) {
			moveSelection(-1);
		} else if (GCanvas.consume(GCanvas.VK_DOWN)) {
			moveSelection(1);
		} else if (GCanvas.consume(GCanvas.VK_LEFT)) {
			performMenuAction(def[5], menu);
		} else if (GCanvas.consume(GCanvas.VK_RIGHT)) {
			performMenuAction(def[6], menu);
		} else if (GCanvas.consume(GCanvas.VK_FIRE)) {
			performMenuAction(ACTION_SELECT, menu);
		} else if (GCanvas.consume(GCanvas.VK_SOFT_LEFT)) {
			performMenuAction(def[2], menu);
		} else if (GCanvas.consume(GCanvas.VK_SOFT_RIGHT)) {
			performMenuAction(def[4], menu);
		}
		touchInput();
	}

	// ---------------------------------------------------------------- touch and hotspots

	/**
	 * skips the touch events so far
	 */
	static void resetTouch() {
		sTouchRead = GCanvas.sCurrentTouchscreenEvent;
		sDragging = false;
	}

	private static void touchInput() {
		while (sMode == MODE_MENU && sTouchRead != GCanvas.sCurrentTouchscreenEvent) {
			sTouchRead = (sTouchRead + 1) % 40;
			int type = GCanvas.sTouchscreenEvents[sTouchRead * 3];
			int x = GCanvas.sTouchscreenEvents[sTouchRead * 3 + 1];
			int y = GCanvas.sTouchscreenEvents[sTouchRead * 3 + 2];
			switch (type) {
				case 1:
					sPressY = sLastY = y;
					sDragging = false;
					break;
				case 2:
					if (GCanvas.sGame.menuEnableDragInMenu(sCurrentMenu) && (sDragging || Math.abs(y - sPressY) > DRAG_THRESHOLD)) {
						sDragging = true;
						sScroll -= y - sLastY;
						clampScroll();
					}
					sLastY = y;
					break;
				case 3:
					if (!sDragging) {
						tap(x, y);
					}
					sDragging = false;
					break;
			}
		}
	}

	/**
	 * a tap on a hotspot drawn by the game performs its action, one on a soft key presses it, one
	 * on an item selects it and, in menus with a hotspot per item, activates it
	 */
	private static void tap(int x, int y) {
		int id = pickHotspots(x, y, HOTSPOT_GAME);
		if (id != -1) {
			performMenuAction(id, sCurrentMenu);
			return;
		}
		id = pickHotspots(x, y, HOTSPOT_VKEY);
		if (id != -1) {
			GCanvas.simulateVKeyPress(id);
			return;
		}
		id = pickHotspots(x, y, HOTSPOT_ITEM);
		if (id != -1) {
			select(id);
			if (GCanvas.sGame.menuHotspotPerItem(sCurrentMenu)) {
				performMenuAction(ACTION_SELECT, sCurrentMenu);
			}
		}
	}

	static void addHotspot(int kind, int id, int x, int y, int w, int h) {
		if (sHotspotCount * 6 < sHotspots.length) {
			int n = sHotspotCount++ * 6;
			sHotspots[n] = kind;
			sHotspots[n + 1] = id;
			sHotspots[n + 2] = x;
			sHotspots[n + 3] = y;
			sHotspots[n + 4] = w;
			sHotspots[n + 5] = h;
		}
	}

	/**
	 * @return the id of the topmost hotspot of a kind in the mask under the point, or -1
	 */
	public static int pickHotspots(int x, int y, int mask) {
		for (int n = (sHotspotCount - 1) * 6; n >= 0; n -= 6) {
			if ((sHotspots[n] & mask) != 0 && x >= sHotspots[n + 2] && y >= sHotspots[n + 3] && x < sHotspots[n + 2] + sHotspots[n + 4]
					&& y < sHotspots[n + 3] + sHotspots[n + 5]) {
				return sHotspots[n + 1];
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * breaks a text into lines no wider than width, at spaces and at line breaks
	 * 
	 * @param lines
	 *            receives start and end index of each line
	 * @return the number of lines
	 */
	public static int breakLine(int[] lines, int font, String text, int width) {
		int count = 0;
		int start = 0;
		int length = text.length();
		while (count * 2 < lines.length) {
			int end = -1;
			int i = start;
			while (true) {
				int next = i;
				while (next < length && text.charAt(next) != ' ' && text.charAt(next) != '\n') {
					next++;
				}
				// a word that does not fit starts the next line
				if (end != -1 && GCanvas.getStringWidth(text.substring(start, next), font) > width) {
					break;
				}
				end = next;
				if (next >= length || text.charAt(next) == '\n') {
					break;
				}
				i = next + 1;
			}
			lines[count * 2] = start;
			lines[count * 2 + 1] = end;
			count++;
			if (end >= length) {
				break;
			}
			start = end + 1;
		}
		return count;
	}

	private static void drawMenu(Graphics g) {
		int menu = sCurrentMenu;
		int width = GCanvas.getWidth();
		int height = GCanvas.getHeight();
		GCanvas.sGame.drawCustomMenuBackground(g, menu);
		g.setClip(0, 0, width, height);
		GCanvas.sGame.drawCustomMenu(g, menu);
		g.setClip(0, 0, width, height);
		if (sLayoutDirty) {
			layout();
		}
		int anchor = Graphics.TOP | (GCanvas.sGame.menuItemsCustomDrawn(menu) ? Graphics.LEFT : Graphics.HCENTER);

		if (sMenus[menu][0] != -1) {
			String caption = RM.t(sMenus[menu][0]);
			g.translate(0, sCaptionY);
			g.setClip(0, 0, width, sCaptionH);
			if (!GCanvas.sGame.menuDrawItem(g, FONT, caption, 0, anchor, 1)) {
				GCanvas.drawString(g, FONT, caption, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			}
			g.translate(0, -sCaptionY);
		}

		int areaHeight = sItemsBottom - sItemsTop;
		int selection = getSelection();
		g.setClip(0, sItemsTop, width, areaHeight);
		if (selection < sItemH.length && sItemH[selection] > 0 && GCanvas.sGame.menuHighlightSelection()) {
			GCanvas.sGame.menuDrawSelectionBar(g, MARGIN, sItemY[selection] - sScroll, sItemH[selection]);
		}
		int itemWidth = width - 2 * MARGIN - sOverlayWidth;
		for (int i = 0; i < sItemH.length; i++) {
			int y = sItemY[i] - sScroll;
			if (sItemH[i] == 0 || y + sItemH[i] <= sItemsTop || y >= sItemsBottom) {
				continue;
			}
			g.setClip(0, sItemsTop, width, areaHeight);
			g.clipRect(MARGIN, y, itemWidth, sItemH[i]);
			addHotspot(HOTSPOT_ITEM, i, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			sCurrentDrawnItem = i;
			String text = itemText(menu, i);
			if (!GCanvas.sGame.menuDrawItem(g, FONT, text, y, anchor, i == selection ? 2 : 0) && !GCanvas.sGame.menuDrawItemSimple()) {
				int lines = breakLine(sLines, FONT, text, itemWidth);
				for (int l = 0; l < lines; l++) {
					GCanvas.drawString(g, FONT, text.substring(sLines[l * 2], sLines[l * 2 + 1]), width >> 1, y + (ITEM_PADDING >> 1) + l
						* GCanvas.getFontHeight(FONT), Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	private static void drawSoftkeys(Graphics g) {
		int left = GCanvas.sSoftLeft;
		int right = GCanvas.sSoftRight;
		if (sMode == MODE_MENU) {
			left = sMenus[sCurrentMenu][1];
			right = sMenus[sCurrentMenu][3];
		}
		int height = GCanvas.getHeight();
		int barHeight = softBarHeight();
		if (left != -1 && !GCanvas.sGame.drawCustomSoftkeyLeft()) {
			GCanvas.drawString(g, SOFT_FONT, RM.t(left), 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
			addHotspot(HOTSPOT_VKEY, GCanvas.VK_SOFT_LEFT, 0, height - barHeight, GCanvas.getWidth() / 3, barHeight);
		}
		if (right != -1 && !GCanvas.sGame.drawCustomSoftkeyRight()) {
			GCanvas.drawString(g, SOFT_FONT, RM.t(right), GCanvas.getWidth() - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			addHotspot(HOTSPOT_VKEY, GCanvas.VK_SOFT_RIGHT, GCanvas.getWidth() * 2 / 3, height - barHeight, GCanvas.getWidth() / 3, barHeight);
		}
	}
}
