/*
 * Draws every screen of the game onto a MIDP canvas and records key state for the game logic to
 * poll. paintContent picks a drawing method from GameState.screen. Most of those methods build on
 * drawFrame, drawSprite and the text helpers, which cut fixed {x, y, width, height} rectangles out
 * of shared images and lay out strings from TextResources. During a race, update prepares the
 * GameRenderer once, and each frame paintContent then recentres the camera and calls updateView,
 * which fills the GameState cell arrays from the track grid. Key callbacks write into actionState
 * and digitState, which the game reads with the isDown methods or clears with the consume methods.
 */
package com.dalritix.game;

import com.dalritix.mm3.mobiles.nokia6600.ImageLoader;
import com.dalritix.shared.mobiles.nokia6600.BaseCanvas;
import com.dalritix.shared.mobiles.nokia6600.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas {
	/**
	 * Set by keyPressed and never cleared in this class; keyRepeated and keyReleased leave it as
	 * it is.
	 */
	public boolean keyHeld;
	/**
	 * Eight held flags. Slots 0 to 4 follow ACTION_KEYS and are also reached by digit keys 2, 8,
	 * 4, 6 and 5. Slot 5 is the star key, slot 6 the pound key and slot 7 key code -7, while key
	 * code -6 shares slot 4.
	 */
	private boolean[] actionState;
	/**
	 * Indexed by key code minus 48, so KEY_NUM0 (48) is slot 0 and KEY_NUM9 (57) is slot 9.
	 */
	private boolean[] digitState;
	private int width;
	private int height;
	/**
	 * Static copy of the canvas width, set in the constructor, so that the static drawBoxedText
	 * can measure x from the right edge.
	 */
	private static int displayWidth;
	/**
	 * Player angle used for the last view rebuild. The value -1 forces the next updateView to
	 * rebuild, since angle >> 1 indexes DIRECTIONS and so a usable angle is never negative.
	 */
	private int lastDirection;
	private GameRenderer mapView;
	/**
	 * MIDP game action codes UP, DOWN, LEFT, RIGHT and FIRE. An action's position in this array is
	 * the actionState slot it sets.
	 */
	private static final int[] ACTION_KEYS = { 1, 6, 2, 5, 8 };
	/**
	 * Output of wrapText. It holds at most 16 lines, so text that wraps to more lines would run
	 * past the array.
	 */
	private String[] wrappedLines;
	private int wrappedCount;
	/**
	 * Compared by reference in wrapText. A different String with equal content is wrapped again,
	 * while the same String with a new width or font is not.
	 */
	private String lastText;
	/**
	 * One buffer shared by every formatTime call. Each call clears it and returns a new String
	 * from toString.
	 */
	private static StringBuffer textBuffer;
	private RaceScene world;
	/**
	 * Filled by loadCredits with up to 130 entries. creditBold at the same index marks a line that
	 * came from a '$' entry.
	 */
	private String[] creditLines;
	private boolean[] creditBold;
	/**
	 * Number of filled entries in creditLines, used as the upper bound in drawCredits.
	 */
	public int creditCount;
	/**
	 * Base time for the credits scroll. It is set by the caller when the credits screen starts.
	 */
	public long startTime;
	/**
	 * String index shown by drawMessage. It starts at -1 and must be set to a valid primaryStrings
	 * index before screen 17 is painted.
	 */
	public int infoIndex;
	/**
	 * Eight unit steps {dx, dy}, running from {1,0} through {0,-1}, {-1,0} and {0,1} in turn. The
	 * entry is picked by angle >> 1, so two angle values share each step.
	 */
	private static final byte[][] DIRECTIONS;
	/**
	 * Sprite rectangles are {x, y, width, height} inside a source image, and drawSprite shows
	 * exactly that region at a target point. BOTTOM_BAR is 176 px wide and 26 px high.
	 */
	public static final int[] BOTTOM_BAR = { 0, 0, 176, 26 };
	public static final int[] SOFT_KEY_LEFT;
	public static final int[] SOFT_KEY_RIGHT;
	public static final int[] SOFT_KEY_BASE;
	public static final int[] LABEL_LEFT;
	public static final int[] LABEL_RIGHT;
	public static final int[] LABEL_MID;
	public static final int[] CURSOR;
	public static final int[] BUTTON_MID;
	public static final int[] BUTTON_MID_ALT;
	public static final int[] BUTTON_RIGHT;
	public static final int[] BUTTON_LEFT_SEL;
	public static final int[] BUTTON_MID_SEL;
	public static final int[] BUTTON_RIGHT_SEL;
	public static final int[] PANEL_BOTTOM;
	public static final int[] PORTRAIT;
	public static final int[] BULLET;
	public static final int[] CHECK;
	public static final int[] SLIDER_END;
	public static final int[] TILE_SMALL;
	public static final int[] TILE_A;
	public static final int[] TILE_B;
	public static final int[] FIELD_LEFT;
	public static final int[] FIELD_MID;
	public static final int[] ICON_SMALL_1;
	public static final int[] ICON_SMALL_2;
	/**
	 * One 32x32 frame per raceType, taken from image 51 in drawEdit.
	 */
	public static final int[][] FRAMES;
	/**
	 * The three line heights stay 0 from the static block until a GameCanvas is constructed, so
	 * any layout done before that would stack lines on top of each other.
	 */
	public static int smallLineHeight;
	public static int lineHeight;
	public static int midLineHeight;
	/**
	 * Speed multiplier for each of the three drawBackground strips, in pixels per frameTicks step.
	 */
	private static final int[] FRAME_ORDER;

	/**
	 * Reads the canvas size once. width, height and displayWidth are not updated anywhere else in
	 * this class, so later size changes are not picked up.
	 */
	public GameCanvas() {
		this.infoIndex = -1;
		this.actionState = new boolean[8];
		this.digitState = new boolean[10];
		this.lastDirection = -1;
		this.wrappedLines = new String[16];
		this.width = this.getWidth();
		this.height = this.getHeight();
		GameCanvas.displayWidth = this.width;
		// cellSize is the next multiple of 16 strictly above the longer screen side. For 176x208
		// that is ((208 >> 4) + 1) << 4 = 14 * 16 = 224. It is set before the renderer is built.
		GameState.cellSize = ((this.width >= this.height) ? ((this.width >> 4) + 1 << 4)
				: ((this.height >> 4) + 1 << 4));
		this.mapView = new GameRenderer();
		// The font heights are read here, so the GameState fonts must exist before the canvas is
		// constructed.
		GameCanvas.smallLineHeight = GameState.smallFont.getHeight();
		GameCanvas.lineHeight = GameState.mediumFont.getHeight();
		GameCanvas.midLineHeight = GameState.largeFont.getHeight();
	}

	/**
	 * Must be called before update or any screen that reads world, because those methods
	 * dereference it without a null check.
	 */
	public void setWorld(final RaceScene world) {
		this.world = world;
	}

	/**
	 * Level read with no side effect. The flag stays set until the key is released or
	 * consumeAction clears it.
	 */
	public boolean isActionDown(final int action) {
		return this.actionState[action];
	}

	/**
	 * Takes a key code from 48 to 57, not a digit value, so isDigitDown(50) asks about the 2 key.
	 * Any other argument falls outside the array.
	 */
	public boolean isDigitDown(final int digit) {
		return this.digitState[digit - 48];
	}

	public boolean anyDigitDown() {
		for (int digit = 48; digit <= 57; ++digit) {
			if (this.digitState[digit - 48]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Edge-style read. It returns whether the action was held and clears it, so a held key counts
	 * once until a new press or repeat sets the flag again.
	 */
	public boolean consumeAction(final int action) {
		final boolean old = this.actionState[action];
		this.actionState[action] = false;
		return old;
	}

	/**
	 * Returns the key code of the lowest held digit and clears it, or -1 when none is held. With 3
	 * and 7 both held, the first call returns 51 and the next returns 55.
	 */
	public int consumeDigit() {
		for (int digit = 48; digit <= 57; ++digit) {
			if (this.digitState[digit - 48]) {
				this.digitState[digit - 48] = false;
				return digit;
			}
		}
		return -1;
	}

	/**
	 * Prepares the renderer for the current world in order: viewport, state, track, camera, and
	 * then a first view build.
	 */
	public void update() {
		this.mapView.setViewport(0, 0, this.width, this.height);
		this.mapView.setGameState(this.world);
		this.mapView.loadLevel(this.world.track);
		// Cleared before updateView so that the view is rebuilt even when the camera cell and
		// angle equal those left by a previous race.
		this.lastDirection = -1;
		this.mapView.centerCamera(this.world.player);
		this.mapView.centerCamera(this.world.player);
		this.mapView.reset();
		this.updateView();
	}

	/**
	 * Resets the clip to the whole canvas first, because the drawing helpers leave it set to small
	 * rectangles.
	 */
	private void fillScreen(final Graphics g, final int color) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(color);
		g.fillRect(0, 0, this.width, this.height);
	}

	/**
	 * Chooses the screen from GameState.screen. Codes not listed, such as 14, draw nothing.
	 */
	@Override
	protected void paintContent(final Graphics g) {
		if (!this.isShown()) {
			return;
		}
		switch (GameState.screen) {
		default: {
			break;
		}
		case 1: {
			this.drawTitle(g);
			break;
		}
		case 2: {
			this.drawSplash(g);
			break;
		}
		case 3: {
			this.drawMenu(g);
			break;
		}
		case 4: {
			this.drawGameMenu(g);
			break;
		}
		// updateView reads GameRenderer.cameraX and cameraY, so it must run after centerCamera. It
		// also runs before render in the same frame.
		case 5: {
			this.mapView.centerCamera(this.world.player);
			this.updateView();
			this.mapView.render(g);
			break;
		}
		case 6: {
			this.drawStats(g);
			break;
		}
		case 7: {
			this.drawEdit(g);
			break;
		}
		case 8: {
			this.drawPlayer(g);
			break;
		}
		case 9: {
			this.drawOptions(g);
			break;
		}
		case 10: {
			this.drawCredits(g);
			break;
		}
		// Screens 11 and 12 share drawTally, one for track 0 and one for track 1.
		case 11: {
			this.drawTally(g, 0);
			break;
		}
		case 12: {
			this.drawTally(g, 1);
			break;
		}
		case 13: {
			this.drawSummary(g);
			break;
		}
		case 15: {
			this.drawAbout(g);
			break;
		}
		case 16: {
			this.drawInfo(g);
			break;
		}
		case 17: {
			this.drawMessage(g);
			break;
		}
		// Screen 18 is a plain message with header string 26, body string 62 and bottom labels 27
		// and 22.
		case 18: {
			this.drawCenteredLine(g, 26, 62, 27, 22);
			break;
		}
		case 19: {
			this.drawHint(g);
			break;
		}
		}
	}

	// Recomputes the visible cells and the cells around the player when the camera cell or heading changes.
	private void updateView() {
		// The previous camera cell, kept so that a change can be detected after the new cell is
		// computed.
		final int x = GameState.viewCellX;
		final int y = GameState.viewCellY;
		// Camera pixel position divided by cellSize. With cellSize 224, a cameraX of 500 gives
		// cell 2.
		GameState.viewCellX = GameRenderer.cameraX / GameState.cellSize;
		GameState.viewCellY = GameRenderer.cameraY / GameState.cellSize;
		// The camera cell is held to gridSize-2 at most, so the +1 row and column read below stay
		// inside the grid.
		if (GameState.viewCellX >= GameState.gridSize - 1) {
			--GameState.viewCellX;
		}
		if (GameState.viewCellY >= GameState.gridSize - 1) {
			--GameState.viewCellY;
		}
		// The rebuild runs only when the camera cell or the player's angle differs from the last
		// rebuild. Otherwise every array keeps its contents.
		if (x != GameState.viewCellX || y != GameState.viewCellY
				|| this.world.player.angle != this.lastDirection) {
			GameState.viewCellLeft = GameState.viewCellX * GameState.cellSize;
			GameState.viewCellTop = GameState.viewCellY * GameState.cellSize;
			// Player origins carry 16 fraction bits. The division happens before the shift. For
			// example, originX = 300<<16 with cellSize 224 gives cell 1.
			int centerX = this.world.player.originX / GameState.cellSize >> 16;
			int centerY = this.world.player.originY / GameState.cellSize >> 16;
			GameState.playerCellX = centerX;
			GameState.playerCellY = centerY;
			this.lastDirection = this.world.player.angle;
			// The 2x2 block at the camera cell, in the order (x,y), (x,y+1), (x+1,y), (x+1,y+1).
			// Rows are gridSize cells apart.
			GameState.viewCells[0] = this.world.track.cells[GameState.viewCellY
					* GameState.gridSize + GameState.viewCellX];
			GameState.viewCells[1] = this.world.track.cells[(GameState.viewCellY + 1)
					* GameState.gridSize + GameState.viewCellX];
			GameState.viewCells[2] = this.world.track.cells[GameState.viewCellY
					* GameState.gridSize + GameState.viewCellX + 1];
			GameState.viewCells[3] = this.world.track.cells[(GameState.viewCellY + 1)
					* GameState.gridSize + GameState.viewCellX + 1];
			// The player cell is kept between 1 and gridSize-2 on each axis, so the ±1 neighbours
			// read below lie in the same grid. This assumes gridSize is at least 3.
			if (centerX >= GameState.gridSize - 1) {
				--centerX;
			} else if (centerX == 0) {
				++centerX;
			}
			if (centerY >= GameState.gridSize - 1) {
				--centerY;
			} else if (centerY == 0) {
				++centerY;
			}
			// angle >> 1 picks the heading step. For angle 3 that is DIRECTIONS[1] = {1,-1}, a
			// diagonal.
			final byte directionX = GameCanvas.DIRECTIONS[this.world.player.angle >> 1][0];
			final byte directionY = GameCanvas.DIRECTIONS[this.world.player.angle >> 1][1];
			final int cellIndex = centerY * GameState.gridSize + centerX;
			// aheadCells gets the three cells on the side the player faces. On a diagonal it gets
			// the two orthogonal neighbours and the corner. Otherwise it gets a full row or column
			// of three. For example, angle 5 maps to {0,-1}, which is the row above:
			// cellIndex-gridSize-1, cellIndex-gridSize and cellIndex-gridSize+1.
			if (directionX != 0) {
				// In the diagonal case with {1,-1}, the three cells are cellIndex+1,
				// cellIndex-gridSize and cellIndex-gridSize+1.
				if (directionY != 0) {
					GameState.aheadCells[0] = this.world.track.cells[cellIndex + directionX];
					GameState.aheadCells[1] = this.world.track.cells[cellIndex
							+ directionY * GameState.gridSize];
					GameState.aheadCells[2] = this.world.track.cells[cellIndex
							+ directionY * GameState.gridSize + directionX];
				} else {
					// Horizontal heading: the column beside the player on the facing side, from
					// the row above to the row below.
					GameState.aheadCells[0] = this.world.track.cells[cellIndex
							- GameState.gridSize + directionX];
					GameState.aheadCells[1] = this.world.track.cells[cellIndex + directionX];
					GameState.aheadCells[2] = this.world.track.cells[cellIndex
							+ GameState.gridSize + directionX];
				}
			} else {
				GameState.aheadCells[0] = this.world.track.cells[cellIndex + directionY
						* GameState.gridSize - 1];
				GameState.aheadCells[1] = this.world.track.cells[cellIndex + directionY
						* GameState.gridSize];
				GameState.aheadCells[2] = this.world.track.cells[cellIndex + directionY
						* GameState.gridSize + 1];
			}
			final int actualX = this.world.player.originX / GameState.cellSize >> 16;
			final int actualY = this.world.player.originY / GameState.cellSize >> 16;
			// GameState.nearCellCount counts the nearCells filled. It ends at 8 when both neighbour rows
			// lie inside the cell array.
			GameState.nearCellCount = 0;
			// Goes through columns centerX-1, centerX and centerX+1, alternating above and below.
			// nearCells therefore holds above-left, below-left, above, below, above-right and
			// below-right, and then the two side cells.
			for (byte i = 0; i < 3; ++i) {
				boolean cell = cellIndex - GameState.gridSize + i - 1 >= 0;
				if (cell && cellIndex - GameState.gridSize + i - 1 < this.world.track.cells.length) {
					GameState.nearCells[GameState.nearCellCount] = this.world.track.cells[cellIndex
							- GameState.gridSize + i - 1];
					++GameState.nearCellCount;
				}
				cell = (cellIndex + GameState.gridSize + i - 1 >= 0);
				if (cell && cellIndex + GameState.gridSize + i - 1 < this.world.track.cells.length) {
					GameState.nearCells[GameState.nearCellCount] = this.world.track.cells[cellIndex
							+ GameState.gridSize + i - 1];
					++GameState.nearCellCount;
				}
			}
			// No bounds check is made here. Because the player column was clamped to 1..gridSize-2,
			// both side neighbours are in the same row.
			GameState.nearCells[GameState.nearCellCount++] = this.world.track.cells[cellIndex - 1];
			GameState.nearCells[GameState.nearCellCount++] = this.world.track.cells[cellIndex + 1];
		}
	}

	/**
	 * Greedy word wrap into wrappedLines. It returns the line count and leaves wrappedCount set
	 * for drawWrappedText. A line grows one space-separated word at a time while the text up to
	 * the next space is narrower than width. For example, if "aa bb" fits and "aa bb cc" does not,
	 * the loop stops at the space before "cc", and the result is "aa bb" and then "cc".
	 */
	private int wrapText(final String text, final int width, final Font font) {
		// Returns the cached count for the same String object without checking width or font.
		if (this.lastText == text) {
			return this.wrappedCount;
		}
		this.lastText = text;
		int start = 0;
		int index = 0;
		this.wrappedCount = 0;
		while (start < text.length()) {
			int end;
			if (index != -1) {
				// index carries over from the previous line and holds the space that did not fit
				// there. Each new line therefore takes at least the word before that space.
				do {
					end = index;
					index = text.indexOf(' ', end + 1);
				} while (index != -1
						&& font.stringWidth(text.substring(start, index)) < width);
				// After the last space, the remainder joins the line only if it fits. Otherwise
				// the line ends at the last space and the next pass takes the rest.
				if (index == -1
						&& font.stringWidth(text.substring(start, text.length())) < width) {
					end = text.length();
				}
			} else {
				end = text.length();
			}
			this.wrappedLines[this.wrappedCount] = text.substring(start, end);
			// Skips the one space at the break. A line that ended at text.length() ends the loop.
			start = end + 1;
			++this.wrappedCount;
		}
		return this.wrappedCount;
	}

	/**
	 * Draws the lines left by the last wrapText call, gap pixels apart beyond the font height. A
	 * negative gap, as drawInfo passes, pulls lines closer together. Each line is drawn 2 px right
	 * of x with the given anchor, and the current color is used, so callers set the color first.
	 */
	private void drawWrappedText(final Graphics g, final int x, final int y, final Font font,
			final int gap, final int anchor) {
		g.setClip(0, 0, this.width, this.height);
		g.setFont(font);
		for (int line = 0; line < this.wrappedCount; ++line) {
			g.drawString(this.wrappedLines[line], x + 2, y + line * (font.getHeight() + gap), anchor);
		}
	}

	/**
	 * Common screen frame: background, optional header string, optional soft-key borders, then the
	 * two boxed corner labels. An index of -1 skips that part. The parts are drawn in this order
	 * so that later ones cover earlier ones.
	 */
	private void drawFrame(final Graphics g, final boolean borders, final int header,
			final int bottomLeft, final int bottomRight) {
		this.drawBackground(g);
		if (header != -1) {
			this.drawHeader(g, TextResources.primaryStrings[header]);
		}
		if (borders) {
			this.drawBorders(g);
		}
		// drawBoxedText mirrors x. The label passed as bottomRight, at x = width with a
		// BOTTOM|RIGHT anchor, therefore lands at the left edge, and bottomLeft lands at the right
		// edge.
		if (bottomRight != -1) {
			drawBoxedText(g, this.width, this.height,
					TextResources.primaryStrings[bottomRight], GameState.mediumFont, 40);
		}
		if (bottomLeft != -1) {
			drawBoxedText(g, 0, this.height, TextResources.primaryStrings[bottomLeft],
					GameState.mediumFont, 36);
		}
	}

	/**
	 * White screen with string 16 wrapped to the full width and centred both ways in the current
	 * font.
	 */
	private void drawTitle(final Graphics g) {
		this.fillScreen(g, 16777215);
		g.setColor(0);
		final int lines = this.wrapText(TextResources.primaryStrings[16], this.width,
				g.getFont());
		this.drawWrappedText(g, this.width / 2,
				(this.height - lines * g.getFont().getHeight()) / 2, g.getFont(), 0, 17);
	}

	/**
	 * Race rules screen: the rule text for the world's raceType, wrapped to contentWidth, then a
	 * row of four dots and a label.
	 */
	private void drawStats(final Graphics g) {
		this.drawFrame(g, true, 37, -1, -1);
		final int width = this.contentWidth();
		final int lines = this.wrapText(
				TextResources.primaryStrings[TextResources.raceRuleIds[this.world.raceType]], width,
				GameState.mediumFont);
		// Top of the text is half of the header bottom plus 6, plus half the space left after the
		// text and the bottom bar. For height 208 and five 14 px lines: (46 + 6) / 2 = 26, plus
		// (208 - 70 - 26) / 2 = 56, gives y = 82.
		this.drawWrappedText(
				g,
				5,
				(GameCanvas.PANEL_BOTTOM[3] + 6) / 2
						+ (this.height - lines * GameCanvas.lineHeight - GameCanvas.BOTTOM_BAR[3]) / 2,
				GameState.mediumFont, 2, 20);
		// Dots up to and including loadStep use ICON_SMALL_2, and the rest use ICON_SMALL_1. With
		// loadStep 1, dots 0 and 1 use ICON_SMALL_2. The row ends 5 px from the right, so dot 3
		// sits at width - 19.
		for (int dot = 0; dot < 4; ++dot) {
			if (dot <= this.world.loadStep) {
				drawSprite(g, ImageLoader.getImage(35), GameCanvas.ICON_SMALL_2, this.width - 5
						- (4 - dot) * GameCanvas.ICON_SMALL_2[2],
						this.height - 5 - GameCanvas.ICON_SMALL_2[3]);
			} else {
				drawSprite(g, ImageLoader.getImage(35), GameCanvas.ICON_SMALL_1, this.width - 5
						- (4 - dot) * GameCanvas.ICON_SMALL_1[2],
						this.height - 5 - GameCanvas.ICON_SMALL_1[3]);
			}
		}
		drawShadowText(g, 5, this.height - 5 - GameCanvas.ICON_SMALL_1[3] / 2,
				TextResources.primaryStrings[36], 16777215, GameState.mediumFont, 6);
	}

	/**
	 * Same rule text and layout as drawStats, but with a blinking string 1 at the bottom right
	 * instead of the dots.
	 */
	private void drawHint(final Graphics g) {
		this.drawFrame(g, true, 37, -1, -1);
		final int width = this.contentWidth();
		final int lines = this.wrapText(
				TextResources.primaryStrings[TextResources.raceRuleIds[this.world.raceType]], width,
				GameState.mediumFont);
		this.drawWrappedText(
				g,
				5,
				(GameCanvas.PANEL_BOTTOM[3] + 6) / 2
						+ (this.height - lines * GameCanvas.lineHeight - GameCanvas.BOTTOM_BAR[3]) / 2,
				GameState.mediumFont, 2, 20);
		// With frameTicks stepping by one, the hint is shown for 16 consecutive values and hidden for
		// the next 16.
		if ((GameState.frameTicks >> 4 & 0x1) == 0x0) {
			drawShadowText(g, this.width - 5, this.height - 5 - GameCanvas.ICON_SMALL_1[3] / 2,
					TextResources.primaryStrings[1], 16777215, GameState.mediumFont, 10);
		}
	}

	/**
	 * Shows the intro images in turn for 2000 ms each, counted from GameState.startTime; at 4500
	 * ms it shows introImages[2]. Once the index passes the end of the array, nothing is drawn.
	 */
	private void drawSplash(final Graphics g) {
		final int frame = (int) ((System.currentTimeMillis() - GameState.startTime) / 2000L);
		if (frame < GameState.introImages.length) {
			this.fillScreen(g, 16777215);
			g.drawImage(ImageLoader.getImage(GameState.introImages[frame]), this.width / 2,
					this.height / 2, 3);
		}
	}

	/**
	 * Title menu: centred image 3, image 49 resting on the header line at the right, wrapped
	 * string 121 along the bottom, and a blinking string 1.
	 */
	private void drawMenu(final Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(16777215);
		g.fillRect(0, 0, this.width, this.height);
		g.drawImage(ImageLoader.getImage(3), this.width / 2, this.height / 2, 3);
		final Image img = ImageLoader.getImage(49);
		g.drawImage(img, this.width - img.getWidth() - 4,
				GameCanvas.PANEL_BOTTOM[3] + 6 - img.getHeight(), 20);
		final int lines = this.wrapText(TextResources.primaryStrings[121], this.width,
				GameState.smallFont);
		// The text is drawn black 1 px right and down, then white, which gives a drop shadow. Line
		// i is drawn at y + i * smallLineHeight with a BOTTOM anchor, so this y puts the last
		// line's bottom at the screen bottom.
		g.setColor(0);
		this.drawWrappedText(g, 1, this.height - GameCanvas.smallLineHeight * (lines - 1),
				GameState.smallFont, 0, 36);
		g.setColor(16777215);
		this.drawWrappedText(g, 0, this.height - GameCanvas.smallLineHeight * (lines - 1) - 1,
				GameState.smallFont, 0, 36);
		// Blinks in phases of 16 frameTicks, as in drawHint.
		if ((GameState.frameTicks >> 4 & 0x1) == 0x0) {
			drawShadowText(g, this.width - 10,
					this.height - 10 - GameCanvas.smallLineHeight * lines,
					TextResources.primaryStrings[1], 16777215, GameState.smallFont, 40);
		}
	}

	/**
	 * Scrolls creditLines upward by one smallLineHeight per second since startTime, inside the
	 * band between the header and a bottom strip.
	 */
	private void drawCredits(final Graphics g) {
		this.drawBackground(g);
		final int top = GameCanvas.PANEL_BOTTOM[3] + 5;
		g.setClip(0, top, this.width, this.height - top - GameCanvas.LABEL_MID[3]);
		final long elapsed = System.currentTimeMillis() - this.startTime;
		final int scroll = (int) (elapsed * GameCanvas.smallLineHeight / 1000L);
		final int firstLine = Math.max(0, (int) (elapsed / 1000L) - 1);
		// Enough lines to fill the band plus one. The loop end is capped by creditCount so it
		// never reads past the filled entries.
		final int lineCount = (this.height - top - GameCanvas.LABEL_MID[3])
				/ GameCanvas.smallLineHeight + 1;
		final int endLine = Math.min(this.creditCount, firstLine + lineCount + 1);
		int lineY = top - (scroll - firstLine * GameCanvas.smallLineHeight);
		for (int i = firstLine; i < endLine; ++i) {
			// Lines from '$' entries use a second color.
			if (this.creditBold[i]) {
				drawShadowText(g, this.width / 2, lineY, this.creditLines[i], 16248684,
						GameState.smallFont, 1);
			} else {
				drawShadowText(g, this.width / 2, lineY, this.creditLines[i], 16777215,
						GameState.smallFont, 1);
			}
			lineY += GameCanvas.smallLineHeight;
		}
		// drawShadowText replaces the clip set above, so text can spill past the band. The bottom
		// strip and header are painted afterwards to cover it, and the strip uses the same fill
		// color as drawBackground.
		g.setColor(1055317);
		g.fillRect(0, this.height - GameCanvas.LABEL_MID[3], this.width, GameCanvas.LABEL_MID[3]);
		this.drawHeader(g, TextResources.primaryStrings[7]);
		drawBoxedText(g, 0, this.height, TextResources.primaryStrings[27],
				GameState.mediumFont, 36);
	}

	/**
	 * Lists each key label with its help string down the screen, wraps string 122 above the bottom
	 * label, and draws a double white rule midway between the two.
	 */
	private void drawAbout(final Graphics g) {
		this.drawFrame(g, false, 41, 27, -1);
		int y = GameCanvas.PANEL_BOTTOM[3];
		for (int i = 0; i < TextResources.keyHelpIds.length; ++i) {
			final String txt = GameState.keyLabels[i]
					+ TextResources.primaryStrings[TextResources.keyHelpIds[i]];
			drawShadowText(g, this.width / 2, y, txt, 16777215, GameState.mediumFont, 1);
			// Rows are 2 px tighter than the font height.
			y += GameCanvas.lineHeight - 2;
		}
		final int lines = this.wrapText(TextResources.primaryStrings[122], this.width - 10,
				GameState.mediumFont);
		final int y2 = this.height - GameCanvas.LABEL_RIGHT[3]
				- GameState.mediumFont.getHeight() * lines;
		this.drawWrappedText(g, this.width / 2, y2, GameState.mediumFont, 0, 17);
		// + binds before >>, so this is the average of the list end and the top of the wrapped
		// text.
		y = y + y2 >> 1;
		g.setClip(0, 0, this.width, this.height);
		g.setColor(16777215);
		g.drawLine(this.width / 2 - 40, y, this.width / 2 + 40, y);
		g.drawLine(this.width / 2 - 40, y - 1, this.width / 2 + 40, y - 1);
	}

	/**
	 * Options screen: every menu entry except index 2, the player name next to entry 0, the sound
	 * state next to entry 1, and a hint while the name is selected.
	 */
	private void drawOptions(final Graphics g) {
		final int width = this.contentWidth();
		// The right-hand label, string 17, appears only when the cursor is on entry 3.
		this.drawFrame(g, false, 6, 27, (GameState.cursor == 3) ? 17 : -1);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.CURSOR, 0, 59);
		int y = 59 + GameCanvas.CURSOR[3];
		for (int i = 0; i < TextResources.menuIds.length; ++i) {
			// Entry 2 is skipped, so the rows after it move up one row, while the cursor is still
			// compared with the unskipped index i.
			if (i != 2) {
				y = this.drawMenuItem(
						g,
						y,
						0,
						TextResources.primaryStrings[TextResources.menuIds[i]],
						i == GameState.cursor,
						(i == GameState.cursor) ? 16159488 : 16777215);
			}
		}
		int y2 = 59 + GameCanvas.CURSOR[3];
		final String label = TextResources.primaryStrings[TextResources.menuIds[0]];
		final int labelLength = GameState.mediumFont.stringWidth(label);
		String txt = GameState.playerName.getText();
		// A pending character, when it is not '\0', is shown after a space.
		final char b = GameState.playerName.getPendingChar();
		if (b != '\0') {
			txt = txt + " " + b;
		}
		// Blinking cursor after the name while the name entry is selected
		final boolean draw = GameState.frameTicks % 20 > 10;
		if (GameState.cursor == 0 && draw) {
			txt += "_";
		}
		// Value text starts to the right of the label: the 13 px left cap, plus the label width,
		// plus 20 px.
		drawShadowText(g, GameCanvas.BUTTON_MID[2] + labelLength + 20,
				y2 + GameCanvas.BUTTON_MID[3] / 2 + 1, txt, 16777215, GameState.smallFont, 2);
		y2 += GameCanvas.BUTTON_MID[3];
		final String label2 = TextResources.primaryStrings[TextResources.menuIds[1]];
		final int labelLength2 = GameState.mediumFont.stringWidth(label2);
		// Shows string 43 when SoundPlayer reports sound enabled, otherwise string 44.
		final String txt2 = SoundPlayer.isEnabled() ? TextResources.primaryStrings[43]
				: TextResources.primaryStrings[44];
		drawShadowText(g, GameCanvas.BUTTON_MID[2] + labelLength2 + 20,
				y2 + GameCanvas.BUTTON_MID[3] / 2 + 2, txt2, 16777215, GameState.smallFont, 2);
		if (GameState.cursor == 0) {
			drawShadowText(g, 10, this.height - 40, TextResources.primaryStrings[42], 16777215,
					GameState.smallFont, 2);
		}
	}

	/**
	 * Shows the region rect = {x, y, w, h} of img at (x, y). The clip is set to the target
	 * rectangle and the whole image is drawn shifted by the region's origin. For CURSOR
	 * {80,106,8,6} at (0,59), img is drawn at (-80,-47) with an 8x6 clip. The clip is left set
	 * afterwards.
	 */
	private static void drawSprite(final Graphics g, final Image img, final int[] rect,
			final int x, final int y) {
		g.setClip(x, y, rect[2], rect[3]);
		g.drawImage(img, x - rect[0], y - rect[1], 20);
	}

	// Horizontal position is measured from the right screen edge, hence the flipped anchor bits.
	public static void drawBoxedText(final Graphics g, final int x, final int y,
			final String s, final Font font, final int anchor) {
		// Text width plus 2 px padding. The full box is this plus the two end caps of 10 and 7 px.
		final int width = font.stringWidth(s) + 2;
		int dx = GameCanvas.displayWidth - x;
		// With width 176, anchor 40 at x = 176 gives dx = 0, so the box starts at the left edge.
		// Anchor 36 at x = 0 with a 40 px string (width 42) gives dx = 176 - 42 - 17 = 117, so the
		// 59 px box ends at the right edge.
		final int x2 = anchor ^ 0xC;
		if ((x2 & 0x1) != 0x0) {
			// With HCENTER, the box centre sits near displayWidth - x.
			dx -= width / 2 + GameCanvas.LABEL_LEFT[2];
		} else if ((x2 & 0x8) != 0x0) {
			dx -= width + GameCanvas.LABEL_LEFT[2] + GameCanvas.LABEL_RIGHT[2];
		}
		int dy = y;
		if ((x2 & 0x2) != 0x0) {
			// VCENTER raises the box by half the difference between its 17 px height and the font
			// height. BOTTOM raises it by the full 17 px.
			dy -= (GameCanvas.LABEL_MID[3] - font.getHeight()) / 2;
		} else if ((x2 & 0x20) != 0x0) {
			dy -= GameCanvas.LABEL_MID[3];
		}
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.LABEL_LEFT, dx, dy);
		// Middle tiles at 10 px steps. The extra tile after the loop is aligned to end exactly at
		// the text width, so it overlaps the previous tile when width is not a multiple of 10.
		for (int i = GameCanvas.LABEL_LEFT[2]; i < GameCanvas.LABEL_LEFT[2] + width
				- GameCanvas.LABEL_MID[2]; i += GameCanvas.LABEL_MID[2]) {
			drawSprite(g, ImageLoader.getImage(35), GameCanvas.LABEL_MID, dx + i, dy);
		}
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.LABEL_MID, dx + GameCanvas.LABEL_LEFT[2]
				+ width - GameCanvas.LABEL_MID[2], dy);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.LABEL_RIGHT, dx + width
				+ GameCanvas.LABEL_LEFT[2], dy);
		// Text starts 2 px inside the left cap and sits at half the gap between box and font
		// height, plus 2 px. The clip limits it to the padded text width.
		final int tx = dx + (GameCanvas.LABEL_LEFT[2] + 2);
		final int ty = dy + ((GameCanvas.LABEL_MID[3] - font.getHeight()) / 2 + 2);
		g.setClip(tx, ty, width, font.getHeight());
		g.setColor(0);
		g.setFont(font);
		g.drawString(s, tx, ty, 20);
	}

	/**
	 * Draws s with a black outline: four black copies offset diagonally by 1 px, then the colored
	 * copy on top. The anchor bits HCENTER, RIGHT, VCENTER and BOTTOM are resolved here by hand
	 * and the strings are then drawn TOP|LEFT, since MIDP drawString does not accept VCENTER.
	 * Other bits leave x and y as given.
	 */
	public static final void drawOutlinedText(final Graphics g, int x, int y,
			final String s, final int color, final Font font, final int anchor) {
		final int width = font.stringWidth(s) + 2;
		if ((anchor & 0x1) != 0x0) {
			x -= width / 2;
		} else if ((anchor & 0x8) != 0x0) {
			x -= width;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= font.getHeight() / 2;
		} else if ((anchor & 0x20) != 0x0) {
			y -= font.getHeight();
		}
		// The clip starts 1 px up and left to take the outline, and its width is the text width
		// plus 2.
		g.setClip(x - 1, y - 1, width, font.getHeight() + 2);
		g.setFont(font);
		g.setColor(0);
		g.drawString(s, x - 1, y - 1, 20);
		g.drawString(s, x - 1, y + 1, 20);
		g.drawString(s, x + 1, y + 1, 20);
		g.drawString(s, x + 1, y - 1, 20);
		g.setColor(color);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Same anchor handling as drawOutlinedText, but with one black copy 1 px down and right under
	 * the colored text. The clip covers the text width plus 2 and one font height, starting at the
	 * anchored point.
	 */
	public static void drawShadowText(final Graphics g, int x, int y, final String s,
			final int color, final Font font, final int anchor) {
		final int width = font.stringWidth(s) + 2;
		if ((anchor & 0x1) != 0x0) {
			x -= width / 2;
		} else if ((anchor & 0x8) != 0x0) {
			x -= width;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= font.getHeight() / 2;
		} else if ((anchor & 0x20) != 0x0) {
			y -= font.getHeight();
		}
		g.setClip(x, y, width, font.getHeight());
		g.setColor(0);
		g.setFont(font);
		g.drawString(s, x + 1, y + 1, 20);
		g.setColor(color);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Tiles image 37 over a width by height box centred on (x, y), then outlines the box in black.
	 * The clip is one pixel larger each way because drawRect covers width + 1 by height + 1
	 * pixels. Tiles start at the top left and may run past the right and bottom, where the clip
	 * cuts them.
	 */
	public static void fillPattern(final Graphics g, final int x, final int y, final int width,
			final int height) {
		final Image img = ImageLoader.getImage(37);
		g.setClip(x - width / 2, y - height / 2, width + 1, height + 1);
		for (int i = x - width / 2; i < x + width / 2; i += img.getWidth()) {
			for (int j = y - height / 2; j < y + height / 2; j += img.getHeight()) {
				g.drawImage(img, i, j, 20);
			}
		}
		g.setColor(0);
		g.drawRect(x - width / 2, y - height / 2, width, height);
	}

	/**
	 * Draws the 176x46 header region at the top left, then the title in the large font, 10 px in
	 * and centred vertically in the header.
	 */
	private void drawHeader(final Graphics g, final String txt) {
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.PANEL_BOTTOM, 0, 0);
		drawOutlinedText(g, 10, (GameCanvas.PANEL_BOTTOM[3] - GameCanvas.midLineHeight) / 2, txt,
				16777215, GameState.largeFont, 0);
	}

	/**
	 * Builds a bar w wide at (x, y) from 10 px middle tiles and a 5 px end piece. It adds an
	 * optional bullet on the left and an optional check on the right, and centres the label across
	 * the bar.
	 */
	private void drawPanel(final Graphics g, final int x, final int y, final int w,
			final boolean leftBullet, final boolean rightCheck, final String label,
			final Font font) {
		// As in drawBoxedText, the last middle tile is aligned to end right at the start of the
		// end piece.
		for (int i = x; i < x + w - GameCanvas.LABEL_MID[2] - GameCanvas.SLIDER_END[2]; i += GameCanvas.LABEL_MID[2]) {
			drawSprite(g, ImageLoader.getImage(35), GameCanvas.LABEL_MID, i, y);
		}
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.LABEL_MID, x + w - GameCanvas.LABEL_MID[2]
				- GameCanvas.SLIDER_END[2], y);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.SLIDER_END, x + w
				- GameCanvas.SLIDER_END[2], y);
		if (leftBullet) {
			drawSprite(g, ImageLoader.getImage(35), GameCanvas.BULLET, x, y);
		}
		// The check sits just inside the end piece.
		if (rightCheck) {
			drawSprite(g, ImageLoader.getImage(35), GameCanvas.CHECK, x + w - GameCanvas.CHECK[2]
					- GameCanvas.SLIDER_END[2], y);
		}
		final int ty = y + ((GameCanvas.LABEL_MID[3] - font.getHeight()) / 2 + 2);
		g.setClip(x, ty, w, font.getHeight());
		g.setColor(0);
		g.setFont(font);
		g.drawString(label, x + w / 2, ty, 17);
	}

	/**
	 * Screen width minus the 32 px soft-key column that drawBorders places, so 144 on a 176 px
	 * screen.
	 */
	private int contentWidth() {
		return this.width - GameCanvas.SOFT_KEY_BASE[2];
	}

	/**
	 * Formats hundredth-second ticks as m:ss.hh. For 12345 ticks, minutes are 12345 / 6000 = 2,
	 * seconds are 345 / 100 = 3 and hundredths are 45, giving 2:03.45. Seconds and hundredths
	 * below 10 get a leading 0, while minutes are neither wrapped nor padded.
	 */
	public static String formatTime(final int ticks) {
		GameCanvas.textBuffer.setLength(0);
		GameCanvas.textBuffer.append(ticks / 6000);
		final int mm = ticks % 6000 / 100;
		GameCanvas.textBuffer.append((mm > 9) ? ":" : ":0");
		GameCanvas.textBuffer.append(ticks % 6000 / 100);
		final int ss = ticks % 100;
		GameCanvas.textBuffer.append((ss > 9) ? "." : ".0");
		GameCanvas.textBuffer.append(ticks % 100);
		return GameCanvas.textBuffer.toString();
	}

	/**
	 * Best-times table for one track: four rows from GameState.timeLimits[track], then a ruled
	 * line and the total of those four rows.
	 */
	private void drawTally(final Graphics g, final int track) {
		final int width = this.contentWidth();
		this.drawFrame(g, false, 5, -1, 22);
		final int y = GameCanvas.PANEL_BOTTOM[3] + 6;
		// The panel is five sixths of the screen width plus 5. Track 1 shows the bullet, and both
		// tracks show the check.
		this.drawPanel(g, 0, y, this.width * 5 / 6 + 5, track == 1, true,
				TextResources.primaryStrings[TextResources.bestTimeTitleIds[track]],
				GameState.mediumFont);
		int rowY = y + (GameCanvas.LABEL_MID[3] + 20);
		int total = 0;
		for (int i = 0; i < 4; ++i) {
			final int ticks = GameState.timeLimits[track][i];
			// Track 0 takes its row labels from raceNameIds[3] and track 1 from raceNameIds[2]. Each
			// uses four consecutive strings.
			final int labelIndex = TextResources.raceNameIds
					[(track == 0) ? 3 : 2]
					+ i;
			// Anchor 4 (LEFT) leaves x as given, and anchor 8 (RIGHT) ends the time 7 px from the
			// right edge.
			drawShadowText(g, 7, rowY, TextResources.primaryStrings[labelIndex], 16777215,
					GameState.mediumFont, 4);
			drawShadowText(g, this.width - 7, rowY, formatTime(ticks), 16251046,
					GameState.mediumFont, 8);
			total += ticks;
			rowY += GameCanvas.lineHeight + 2;
		}
		// Two one-pixel lines, a colored one with a white one beneath it, separate the rows from
		// the total.
		++rowY;
		g.setClip(0, 0, this.width, this.height);
		g.setColor(16251046);
		g.drawLine(7, rowY, this.width - 7, rowY);
		g.setColor(16777215);
		g.drawLine(7, rowY + 1, this.width - 7, rowY + 1);
		rowY += 5;
		drawShadowText(g, 7, rowY, TextResources.primaryStrings[72], 16777215,
				GameState.mediumFont, 4);
		drawShadowText(g, this.width - 7, rowY, formatTime(total), 16251046,
				GameState.mediumFont, 8);
	}

	/**
	 * Like drawTally, but with one row per track, each the sum of its four times, and a grand
	 * total of both tracks.
	 */
	private void drawSummary(final Graphics g) {
		final int width = this.contentWidth();
		this.drawFrame(g, false, 5, -1, 22);
		final int rowY = GameCanvas.PANEL_BOTTOM[3] + 6;
		int total = 0;
		this.drawPanel(g, 0, rowY, this.width * 5 / 6 + 5, true, false,
				TextResources.primaryStrings[69], GameState.mediumFont);
		int row = rowY + (GameCanvas.LABEL_MID[3] + 20);
		for (int track = 0; track < 2; ++track) {
			int ticks = 0;
			for (int i = 0; i < 4; ++i) {
				ticks += GameState.timeLimits[track][i];
			}
			drawShadowText(g, 7, row, TextResources.primaryStrings[TextResources.bestTimeTitleIds[track]],
					16777215, GameState.mediumFont, 4);
			drawShadowText(g, this.width - 7, row, formatTime(ticks), 16251046,
					GameState.mediumFont, 8);
			row += GameCanvas.lineHeight + 2;
			total += ticks;
		}
		++row;
		g.setClip(0, 0, this.width, this.height);
		g.setColor(16251046);
		g.drawLine(7, row, this.width - 7, row);
		g.setColor(16777215);
		g.drawLine(7, row + 1, this.width - 7, row + 1);
		row += 5;
		drawShadowText(g, 7, row, TextResources.primaryStrings[72], 16777215, GameState.mediumFont,
				4);
		drawShadowText(g, this.width - 7, row, formatTime(total), 16251046, GameState.mediumFont, 8);
	}

	/**
	 * A frame plus one wrapped string, centred horizontally and vertically in the space between
	 * the header and the bottom bar.
	 */
	private void drawCenteredLine(final Graphics g, final int top, final int text,
			final int bottomLeft, final int bottomRight) {
		this.drawFrame(g, false, top, bottomLeft, bottomRight);
		final int lines = this.wrapText(TextResources.primaryStrings[text], this.width - 10,
				GameState.mediumFont);
		// For height 208 and two 14 px lines, y = 52 + (208 - 52 - 28 - 26) / 2 = 52 + 51 = 103.
		final int y = GameCanvas.PANEL_BOTTOM[3] + 6 + (this.height
				- (GameCanvas.PANEL_BOTTOM[3] + 6) - lines * GameCanvas.lineHeight - GameCanvas.BOTTOM_BAR[3])
				/ 2;
		g.setColor(16777215);
		this.drawWrappedText(g, this.width / 2, y, GameState.mediumFont, 0, 17);
	}

	/**
	 * Race selection screen for the world's raceType. It shows a title, a panel with the mission
	 * or difficulty name, a portrait with either lock text or a frame and time, four status tiles
	 * with a cursor box, and the selected race name in a field at the right.
	 */
	private void drawEdit(final Graphics g) {
		int title;
		String detail;
		// raceType 0 and 1 show no time. Type 2 reads timeLimits row 1 and any other type reads
		// row 0, the same pairing drawTally makes with raceNameIds[2] and [3].
		switch (this.world.raceType) {
		case 0:
		case 1: {
			title = 2;
			detail = "";
			break;
		}
		case 2: {
			title = 3;
			detail = formatTime(GameState.timeLimits[1][GameState.cursor]);
			break;
		}
		default: {
			title = 4;
			detail = formatTime(GameState.timeLimits[0][GameState.cursor]);
			break;
		}
		}
		// An unlockState of 0 shows the lock text in place of the frame and hides the right label
		// 17.
		final int status = GameState.unlockState[this.world.raceType][GameState.cursor];
		this.drawFrame(g, false, title, 27, (status != 0) ? 17 : -1);
		int y = GameCanvas.PANEL_BOTTOM[3] + 6;
		if (this.world.raceType == 0 || this.world.raceType == 1) {
			this.drawPanel(g, 0, y, this.width, this.world.raceType == 0, this.world.raceType == 1,
					TextResources.primaryStrings[TextResources.missionListIds[this.world.raceType]],
					GameState.mediumFont);
		} else {
			this.drawPanel(g, 0, y, this.width, false, false,
					TextResources.primaryStrings[TextResources.difficultyIds[GameState.difficulty]],
					GameState.mediumFont);
		}
		y += GameCanvas.LABEL_MID[3] + 6;
		drawSprite(g, ImageLoader.getImage(36), GameCanvas.PORTRAIT, this.width * 7 / 12
				- GameCanvas.PORTRAIT[2] / 2, y);
		if (status == 0) {
			drawShadowText(g, this.width * 7 / 12, y + GameCanvas.PORTRAIT[3] / 2,
					TextResources.primaryStrings[30], 16711680, GameState.mediumFont, 3);
		} else {
			int adj = 0;
			// For types 2 and 3, the time is drawn below the frame and the frame moves up 5 px to
			// make room.
			if (this.world.raceType == 2 || this.world.raceType == 3) {
				drawShadowText(g, this.width * 7 / 12, y
						+ (GameCanvas.PORTRAIT[3] + GameCanvas.FRAMES[this.world.raceType][3]) / 2,
						detail, 16777215, GameState.mediumFont, 1);
				adj = 5;
			}
			drawSprite(g, ImageLoader.getImage(51), GameCanvas.FRAMES[this.world.raceType],
					this.width * 7 / 12 - GameCanvas.FRAMES[this.world.raceType][2] / 2, y
							+ (GameCanvas.PORTRAIT[3] - GameCanvas.FRAMES[this.world.raceType][3]) / 2
							- adj);
		}
		final int pathTop = y + GameCanvas.PORTRAIT[3];
		int tx = (this.width * 7 / 12 - GameCanvas.PORTRAIT[2] / 2 - GameCanvas.TILE_SMALL[2]) / 2;
		int ty = y + (GameCanvas.PORTRAIT[3] / 2 - 2 * GameCanvas.TILE_SMALL[3]);
		// Tile per status: 0 gives TILE_B, 2 gives TILE_SMALL and any other value TILE_A. Tiles
		// stack 16 px apart to the left of the portrait.
		for (int i = 0; i < 4; ++i) {
			int[] rect = GameCanvas.TILE_A;
			if (GameState.unlockState[this.world.raceType][i] == 0) {
				rect = GameCanvas.TILE_B;
			} else if (GameState.unlockState[this.world.raceType][i] == 2) {
				rect = GameCanvas.TILE_SMALL;
			}
			drawSprite(g, ImageLoader.getImage(50), rect, tx, ty + i * GameCanvas.TILE_SMALL[3]);
		}
		g.setClip(0, 0, this.width, this.height);
		g.setColor(16777215);
		// The white rectangle marks the row at index GameState.cursor.
		g.drawRect(tx - 1, ty + GameState.cursor * GameCanvas.TILE_SMALL[3] - 1,
				GameCanvas.TILE_SMALL[2] + 1, GameCanvas.TILE_SMALL[3] + 1);
		ty += 4 * GameCanvas.TILE_SMALL[3];
		// The label index is the race type's first string plus the cursor row.
		final String label = TextResources.primaryStrings[TextResources.raceNameIds[this.world.raceType]
				+ GameState.cursor];
		final int w = GameState.mediumFont.stringWidth(label) + 2;
		tx = this.width - 10 - w;
		ty = pathTop + 6;
		// The field's left cap goes just left of the text, then middle tiles run from tx to the
		// screen edge. The label is centred on the field at width - 10 - w / 2.
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.FIELD_LEFT, tx - GameCanvas.FIELD_LEFT[2],
				ty);
		for (int i = tx; i < this.width; i += GameCanvas.FIELD_MID[2]) {
			drawSprite(g, ImageLoader.getImage(35), GameCanvas.FIELD_MID, i, ty);
		}
		tx = this.width - 10 - w / 2;
		ty += (GameCanvas.FIELD_MID[3] - GameCanvas.lineHeight) / 2 + 2;
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.setFont(GameState.mediumFont);
		g.drawString(label, tx, ty, 17);
	}

	/**
	 * Car selection: name panel, four stat bars, and the car preview at three quarters of the
	 * width. The bullet shows only when cursor > 0 and the check only when cursor < 3.
	 */
	private void drawPlayer(final Graphics g) {
		// The right label 17 is hidden while the selected car is locked.
		this.drawFrame(g, false, 48, 27,
				GameState.carLocked[GameState.cursor] ? -1 : 17);
		final int y = GameCanvas.PANEL_BOTTOM[3] + 6;
		this.drawPanel(g, 0, y, this.width, GameState.cursor > 0, GameState.cursor < 3,
				TextResources.primaryStrings[TextResources.carNameIds[GameState.cursor]],
				GameState.mediumFont);
		final int listTop = y + (GameCanvas.LABEL_MID[3] + 26);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.CURSOR, 0, listTop);
		int yy = listTop + GameCanvas.CURSOR[3];
		for (int i = 0; i < 4; ++i) {
			// Each stat bar is 40 px plus 4 px per stat point, so a stat of 5 gives 60 px; the
			// label width is used instead when it is wider.
			yy = this.drawMenuItem(g, yy, 40 + GameState.carStats[GameState.cursor][i] * 4,
					TextResources.primaryStrings[TextResources.carStatIds[i]], true, 16777215);
		}
		// The preview is centred vertically on the middle of the stat list.
		final int splashY = (listTop + GameCanvas.CURSOR[3] + yy) / 2;
		final Image ch = ImageLoader.getImage(GameState.carPreviews[GameState.cursor]);
		g.setClip(this.width / 4 * 3 - ch.getWidth() / 2, splashY - ch.getHeight() / 2,
				ch.getWidth(), ch.getHeight());
		g.drawImage(ch, this.width / 4 * 3, splashY, 3);
		if (GameState.carLocked[GameState.cursor]) {
			drawShadowText(g, this.width / 4 * 3, splashY, TextResources.primaryStrings[30],
					16711680, GameState.mediumFont, 3);
		}
	}

	/**
	 * Fills the screen, centres image 47, then draws three moving strips, each showing image 48
	 * through a 58x15 clip.
	 */
	private void drawBackground(final Graphics g) {
		this.fillScreen(g, 1055317);
		g.setClip(0, 0, this.width, this.height);
		g.drawImage(ImageLoader.getImage(47), this.width / 2, this.height / 2, 3);
		final Image img = ImageLoader.getImage(48);
		// x runs from width - 1 down to -58 before it wraps. With width 176 and speed 3,
		// frameTicks 100 gives 300 % 234 = 66 and x = 109.
		for (int i = 0; i < 3; ++i) {
			// Each strip moves at frameTicks times 1, 3 or 2 and wraps after width+58 px. That is the
			// screen plus the 58 px strip width, so a strip leaves fully before it reappears.
			final int x = this.width - 1 - GameState.frameTicks * GameCanvas.FRAME_ORDER[i]
					% (this.width + 58);
			// Strips sit at quarter steps of image 48's height, counted from where that image is
			// centred in the area below the header, minus 7.
			final int y = GameCanvas.PANEL_BOTTOM[3]
					+ (this.height - GameCanvas.PANEL_BOTTOM[3] - img.getHeight()) / 2
					+ img.getHeight() / 4 * (i + 1) - 7;
			g.setClip(x, y, 58, 15);
			g.setColor(1582443);
			g.fillRect(x, y, 58, 15);
			// Image 48 is drawn centred, like image 47, so only the part inside the strip's clip
			// shows over the fill.
			g.drawImage(img, this.width / 2, this.height / 2, 3);
		}
	}

	/**
	 * Stacks four regions from the bottom: the bottom bar across the width, then the soft-key
	 * base, the right piece and the left piece. Each is right-aligned and placed directly above
	 * the one before it.
	 */
	private void drawBorders(final Graphics g) {
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.BOTTOM_BAR, 0, this.height
				- GameCanvas.BOTTOM_BAR[3]);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.SOFT_KEY_BASE, this.width
				- GameCanvas.SOFT_KEY_BASE[2], this.height - GameCanvas.BOTTOM_BAR[3]
				- GameCanvas.SOFT_KEY_BASE[3]);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.SOFT_KEY_RIGHT, this.width
				- GameCanvas.SOFT_KEY_RIGHT[2], this.height - GameCanvas.BOTTOM_BAR[3]
				- GameCanvas.SOFT_KEY_BASE[3] - GameCanvas.SOFT_KEY_RIGHT[3]);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.SOFT_KEY_LEFT, this.width
				- GameCanvas.SOFT_KEY_LEFT[2], this.height - GameCanvas.BOTTOM_BAR[3]
				- GameCanvas.SOFT_KEY_BASE[3] - GameCanvas.SOFT_KEY_RIGHT[3]
				- GameCanvas.SOFT_KEY_LEFT[3]);
	}

	/**
	 * Draws one button row at y: a left cap, middle tiles covering the larger of minWidth and the
	 * label width plus 2, and a right cap, using the selected set of regions when selected.
	 * Returns the y of the next row, one 17 px button height below.
	 */
	private int drawMenuItem(final Graphics g, final int y, final int minWidth, final String label,
			final boolean selected, final int textColor) {
		drawSprite(g, ImageLoader.getImage(35),
				selected ? GameCanvas.BUTTON_LEFT_SEL : GameCanvas.BUTTON_MID, 0, y);
		final int width = Math.max(GameState.mediumFont.stringWidth(label) + 2, minWidth);
		// Tiles step 10 px and can run past width. The right cap is drawn afterwards at width,
		// after the 13 px left cap, and covers the overrun.
		for (int x = 0; x < width; x += GameCanvas.BUTTON_MID_ALT[2]) {
			drawSprite(g, ImageLoader.getImage(35),
					selected ? GameCanvas.BUTTON_MID_SEL : GameCanvas.BUTTON_MID_ALT,
					GameCanvas.BUTTON_MID[2] + x, y);
		}
		drawSprite(g, ImageLoader.getImage(35),
				selected ? GameCanvas.BUTTON_RIGHT_SEL : GameCanvas.BUTTON_RIGHT,
				GameCanvas.BUTTON_MID[2] + width, y);
		drawShadowText(g, GameCanvas.BUTTON_MID[2], y + GameCanvas.BUTTON_MID[3] / 2 + 2, label,
				textColor, GameState.smallFont, 2);
		return y + GameCanvas.BUTTON_MID[3];
	}

	private void drawGameMenu(final Graphics g) {
		this.drawBackground(g);
		this.drawBorders(g);
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.PANEL_BOTTOM, 0, 0);
		g.setClip(0, 0, this.width, this.height);
		final Image img = ImageLoader.getImage(49);
		g.drawImage(img, this.width - img.getWidth() - 4,
				GameCanvas.PANEL_BOTTOM[3] + 6 - img.getHeight(), 20);
		// Two boxed labels at height - 22 with HCENTER. Because drawBoxedText mirrors x, x = width
		// - 35 centres string 17 about 34 px from the left, and x = 30 centres string 8 about 32
		// px from the right.
		drawBoxedText(g, this.width - 35, this.height - 22,
				TextResources.primaryStrings[17], GameState.mediumFont, 1);
		drawBoxedText(g, 30, this.height - 22, TextResources.primaryStrings[8], GameState.mediumFont,
				1);
		// The menu list starts below the cursor sprite at y 53, with one row per mainMenuIds
		// entry.
		drawSprite(g, ImageLoader.getImage(35), GameCanvas.CURSOR, 0, 53);
		int y = 53 + GameCanvas.CURSOR[3];
		for (int i = 0; i < TextResources.mainMenuIds.length; ++i) {
			y = this.drawMenuItem(g, y, 0, TextResources.primaryStrings[TextResources.mainMenuIds[i]],
					i == GameState.cursor, (i == GameState.cursor) ? 16159488 : 16777215);
		}
	}

	/**
	 * Briefing and result text: a portrait image and a name for the world's raceType, then a
	 * string chosen by phase and GameState.selectedRace.
	 */
	private void drawInfo(final Graphics g) {
		// The left label 27 shows only in phase 0.
		this.drawFrame(g, true, -1, (this.world.phase == 0) ? 27 : -1, 22);
		// raceType 0 uses character 0 and image 45, and every other type uses character 3 and
		// image 46.
		final int spIndex = (this.world.raceType == 0) ? 0 : 3;
		this.drawHeader(g, GameState.characterNames[spIndex]);
		final int w = this.contentWidth();
		final int y = GameCanvas.PANEL_BOTTOM[3];
		int h = 0;
		final Image head = ImageLoader.getImage((this.world.raceType == 0) ? 45 : 46);
		g.setClip(0, 0, this.width, this.height);
		g.drawImage(head, w / 2, y, 17);
		h += head.getHeight() + 2;
		g.setColor(16777215);
		String moveText;
		// Phase 0 picks the briefing, phase 2 the success string and any other value the failure
		// string. Each table entry is the first string for that race type, offset by selectedRace.
		switch (this.world.phase) {
		case 0: {
			moveText = TextResources.primaryStrings[TextResources.briefingIds[this.world.raceType]
					+ GameState.selectedRace];
			break;
		}
		case 2: {
			moveText = TextResources.primaryStrings[TextResources.successIds[this.world.raceType]
					+ GameState.selectedRace];
			break;
		}
		default: {
			moveText = TextResources.primaryStrings[TextResources.failureIds[this.world.raceType]
					+ GameState.selectedRace];
			break;
		}
		}
		this.wrapText(moveText, w + 2, GameState.mediumFont);
		this.drawWrappedText(g, w / 2, y + h, GameState.mediumFont, -2, 17);
	}

	/**
	 * Shows primaryStrings[infoIndex] wrapped to contentWidth, 26 px below the header line.
	 */
	private void drawMessage(final Graphics g) {
		this.drawFrame(g, false, 59, -1, 22);
		final int width = this.contentWidth();
		final int y = GameCanvas.PANEL_BOTTOM[3] + 6;
		g.setColor(16777215);
		this.wrapText(TextResources.primaryStrings[this.infoIndex], width, GameState.mediumFont);
		this.drawWrappedText(g, width / 2, y + 26, GameState.mediumFont, 0, 17);
	}

	/**
	 * The same greedy wrap as wrapText, but without the cache, writing lines into creditLines from
	 * slot i onward. Returns the next free slot.
	 */
	private int wrapCredits(final String s, final int width, final Font font, int i) {
		int index = 0;
		int end;
		for (int start = 0; start < s.length(); start = end + 1) {
			if (index != -1) {
				do {
					end = index;
					index = s.indexOf(32, end + 1);
				} while (index != -1
						&& font.stringWidth(s.substring(start, index)) < width);
				if (index == -1
						&& font.stringWidth(s.substring(start, s.length())) < width) {
					end = s.length();
				}
			} else {
				end = s.length();
			}
			this.creditLines[i++] = s.substring(start, end);
		}
		return i;
	}

	/**
	 * Loads the credits text, then builds creditLines and creditBold. Eleven blank lines come
	 * first so the scroll starts below the band, then each entry follows, wrapped when it is wider
	 * than width - 10. The arrays hold 130 lines in all, blanks included.
	 */
	public void loadCredits() {
		TextResources.loadSecondaryStrings("/res/credits.txt");
		this.creditLines = new String[130];
		this.creditBold = new boolean[130];
		int count = 0;
		for (int i = 0; i < 11; ++i) {
			this.creditLines[count++] = "";
		}
		for (int i = 0; i < TextResources.secondaryStrings.length; ++i) {
			// Lines starting with '$' are highlighted
			final boolean bold = TextResources.secondaryStrings[i].length() > 0
					&& TextResources.secondaryStrings[i].charAt(0) == '$';
			if (bold) {
				// The '$' marker is removed before measuring, so it does not count toward the
				// width.
				TextResources.secondaryStrings[i] = TextResources.secondaryStrings[i].substring(1);
			}
			int nextCount;
			if (GameState.smallFont.stringWidth(TextResources.secondaryStrings[i]) > this.width - 10) {
				nextCount = this.wrapCredits(TextResources.secondaryStrings[i], this.width - 10,
						GameState.smallFont, count);
			} else {
				this.creditLines[count] = TextResources.secondaryStrings[i];
				nextCount = count + 1;
			}
			// Every line produced from one entry, wrapped or not, takes that entry's flag.
			for (int j = count; j < nextCount; ++j) {
				this.creditBold[j] = bold;
			}
			count = nextCount;
		}
		this.creditCount = count;
		// The loaded strings are dropped once copied, and each call to loadCredits reads the file
		// again.
		TextResources.secondaryStrings = null;
	}

	/**
	 * Drops both arrays and asks for garbage collection. loadCredits must run again before
	 * drawCredits.
	 */
	public void releaseCredits() {
		this.creditLines = null;
		this.creditBold = null;
		System.gc();
	}

	/**
	 * Press and repeat set the mapped flags and release clears them; only a press sets keyHeld.
	 */
	@Override
	protected void keyPressed(final int keyCode) {
		this.keyHeld = true;
		this.handleKey(keyCode, true);
	}

	@Override
	protected void keyRepeated(final int keyCode) {
		this.handleKey(keyCode, true);
	}

	@Override
	protected void keyReleased(final int keyCode) {
		this.handleKey(keyCode, false);
	}

	/**
	 * Digit key codes 48 to 57 set their digitState slot. Keys 2, 4, 5, 6 and 8 also set the
	 * action slot for UP, LEFT, FIRE, RIGHT and DOWN, matching ACTION_KEYS. Other codes are
	 * checked against star (42), pound (35), -6 and -7, and otherwise go through getGameAction and
	 * ACTION_KEYS. An unmapped key changes nothing.
	 */
	private void handleKey(final int k, final boolean onOff) {
		if (k >= 48 && k <= 57) {
			switch (k) {
			default: {
				break;
			}
			case 50: {
				this.actionState[0] = onOff;
				break;
			}
			case 52: {
				this.actionState[2] = onOff;
				break;
			}
			case 53: {
				this.actionState[4] = onOff;
				break;
			}
			case 54: {
				this.actionState[3] = onOff;
				break;
			}
			case 56: {
				this.actionState[1] = onOff;
				break;
			}
			}
			// The digit flag is set for every digit, including those that also set an action.
			this.digitState[k - 48] = onOff;
			return;
		}
		switch (k) {
		default: {
			// getGameAction returns 0 for a key with no game action. That matches no entry, so the
			// loop ends without a change.
			final int action = this.getGameAction(k);
			for (int i = 0; i < GameCanvas.ACTION_KEYS.length; ++i) {
				if (action == GameCanvas.ACTION_KEYS[i]) {
					this.actionState[i] = onOff;
					return;
				}
			}
			return;
		}
		case 42: {
			this.actionState[5] = onOff;
			return;
		}
		case 35: {
			this.actionState[6] = onOff;
			return;
		}
		case -6: {
			this.actionState[4] = onOff;
			return;
		}
		case -7: {
			this.actionState[7] = onOff;
			return;
		}
		}
	}

	/**
	 * Clears all eight action flags, but leaves digitState and keyHeld alone.
	 */
	public void clearActions() {
		for (int i = 0; i < this.actionState.length; ++i) {
			this.actionState[i] = false;
		}
	}

	static {
		// The rectangles below are {x, y, width, height}. PORTRAIT is used with image 36, the
		// tiles with image 50, FRAMES with image 51, and the rest with image 35.
		DIRECTIONS = new byte[][] { { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 },
				{ 0, 1 }, { 1, 1 } };
		SOFT_KEY_LEFT = new int[] { 55, 72, 15, 22 };
		SOFT_KEY_RIGHT = new int[] { 32, 72, 23, 50 };
		SOFT_KEY_BASE = new int[] { 0, 72, 32, 50 };
		LABEL_LEFT = new int[] { 70, 72, 10, 17 };
		LABEL_RIGHT = new int[] { 103, 89, 7, 17 };
		LABEL_MID = new int[] { 70, 89, 10, 17 };
		CURSOR = new int[] { 80, 106, 8, 6 };
		BUTTON_MID = new int[] { 90, 89, 13, 17 };
		BUTTON_MID_ALT = new int[] { 80, 89, 10, 17 };
		BUTTON_RIGHT = new int[] { 114, 72, 10, 17 };
		BUTTON_LEFT_SEL = new int[] { 101, 72, 13, 17 };
		BUTTON_MID_SEL = new int[] { 91, 72, 10, 17 };
		BUTTON_RIGHT_SEL = new int[] { 80, 72, 10, 17 };
		PANEL_BOTTOM = new int[] { 0, 26, 176, 46 };
		PORTRAIT = new int[] { 0, 0, 68, 79 };
		BULLET = new int[] { 110, 89, 17, 17 };
		CHECK = new int[] { 134, 72, 18, 17 };
		SLIDER_END = new int[] { 152, 72, 5, 17 };
		TILE_SMALL = new int[] { 0, 0, 16, 16 };
		TILE_A = new int[] { 16, 0, 16, 16 };
		TILE_B = new int[] { 32, 0, 16, 16 };
		FIELD_LEFT = new int[] { 124, 72, 10, 17 };
		// FIELD_MID is the same array object as BUTTON_MID_SEL, so a change to one changes both.
		FIELD_MID = BUTTON_MID_SEL;
		ICON_SMALL_1 = new int[] { 141, 89, 14, 14 };
		ICON_SMALL_2 = new int[] { 127, 89, 14, 14 };
		FRAMES = new int[][] { { 0, 0, 32, 32 }, { 32, 0, 32, 32 }, { 64, 0, 32, 32 },
				{ 96, 0, 32, 32 } };
		GameCanvas.smallLineHeight = 0;
		GameCanvas.lineHeight = 0;
		GameCanvas.midLineHeight = 0;
		FRAME_ORDER = new int[] { 1, 3, 2 };
		GameCanvas.textBuffer = new StringBuffer();
	}
}
