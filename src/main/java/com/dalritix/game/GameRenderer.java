/*
 * Draws one frame of the race view each time render is called. Map tiles come from a ring-buffered
 * back image that drawScrolledMap keeps in step with the static camera. Cars, breakables, lights,
 * pedestrians and effects are drawn over it, then the map tiles those sprites covered get their
 * overlay frames painted on top, and the HUD or a phase panel ends the frame. The mark arrays, the
 * ring offsets and the last scroll position carry state between these steps and from frame to
 * frame. setGameState, setViewport and loadLevel must all run before render, which reads cameraX
 * and cameraY as last set by centerCamera.
 */
package com.dalritix.game;

import com.dalritix.mm3.mobiles.nokia6600.ImageLoader;
import com.dalritix.shared.Direction;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the race view: scrolling map, cars, sprites, minimap and HUD.
 */
public class GameRenderer {

    /**
     * Source of the player, track, phase, vehicle list and timers; render dereferences it at once,
     * so it must be set first.
     */
    private RaceScene gameState;

    // Map data
    public static boolean debugOverlay = false;
    /**
     * One byte per map tile, row-major with mapWidth tiles per row. Each byte is read as unsigned
     * 0..255: ids below 160 index tileSheetA, higher ids index tileSheetB at id - 160.
     */
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    private Image minimapImage;
    /**
     * The minimap window is fixed at 50 by 50 pixels; drawMinimap places minimapImage at one pixel
     * per map tile.
     */
    private int minimapWidth;
    private int minimapHeight;

    // Tile sheets: base, theme-dependent, extra frames (frame values of 500 and up)
    private Image tileSheetA;
    /**
     * Set per map theme by loadLevel; tileSheetA and tileSheetC are set once in setViewport.
     */
    private Image tileSheetB;
    /**
     * Holds the overlay frames that the frame tables name with values of 500 and up.
     */
    private Image tileSheetC;

    // Ring buffer of pre-rendered tiles, one tile larger than the view
    private Image backBuffer;
    /**
     * Graphics of backBuffer, used by the scroll methods and drawWrappedImage; its clip is
     * replaced on each use.
     */
    private Graphics backGraphics;
    /**
     * Buffer size in tiles: the view rounded up to whole tiles plus one spare column or row, so a
     * partly scrolled view is always covered.
     */
    private int bufferTilesWide;
    private int bufferTilesHigh;
    /**
     * Ring slot (0..bufferTilesWide-1) that holds the leftmost tile column now in view;
     * bufferRowOffset is the slot holding the top tile row. Scrolling moves these instead of
     * copying pixels.
     */
    private int bufferColOffset = 0;
    private int bufferRowOffset = 0;

    // Frame offsets for the base tile sheet (tile ids 0-159)
    private static final short[] tileFramesBase = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 509, 510, -1, 503, 501, -1, -1, 502, 500, 500, 500, -1, -1,
            -1, 512, 511, -1, 76, -1, 78, 79, -1, -1, 82, 83, -1, -1, -1, -1, 88, -1, -1, -1, -1, -1, -1, -1, -1, 97,
            98, 99, -1, -1, 102, 103, 104, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 117, 118, -1, -1, 121, 122,
            123, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 523, -1, -1, 507, -1, -1, -1, 508, 508,
            508, -1, -1, -1, -1, -1, -1, -1, 507, -1, -1, -1};

    // Frame offsets for theme 0 (tile ids 160 and up)
    private static final short[] themeFramesA = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 501, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 507, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 503, 45,
            46, 47, 48, 49, 504, 505, -1, -1, -1, -1, -1, -1, -1, -1};

    // Frame offsets for theme 1 (tile ids 160 and up)
    private static final short[] themeFramesB = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 513, 514, 515, 516, -1, -1, 517, 518, -1, -1, -1, -1, -1, 64, 65, -1, -1, -1, -1, -1, 519,
            520, -1, -1, -1, -1, 77, 78, -1, -1, -1, -1, 521, 522, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1};

    // Frame offsets for theme 2 (tile ids 160 and up)
    private static final short[] themeFramesC = {-1, -1, -1, -1, 525, -1, -1, -1, -1, -1, -1, 529, -1, -1, -1, -1, -1, -1, 524, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 526, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, 49, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 527, 528, 528, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Theme table chosen by loadLevel and indexed by tile id - 160. In every table, -1 means the
     * tile has no overlay frame, a value under 500 is a column in the tile's own sheet, and 500
     * and up is column value - 500 in tileSheetC. Static, so all renderer instances share it.
     */
    private static short[] activeFrames;

    // Marked tiles for post-pass rendering (player cars, etc.)
    private int[] markX;
    private int[] markY;
    /**
     * Number of filled slots in markX/markY, which hold tile coordinates whose overlay frames are
     * painted again after the sprites. addMarks adds six per call with duplicates kept,
     * renderPedestrians adds one per tile not yet listed, and the arrays hold 153.
     */
    private int markCount;

    // Player position in the previous frame
    private int lastPlayerX;
    /**
     * Player origin at the end of the previous render; the crash marker takes its heading from the
     * change since then.
     */
    private int lastPlayerY;

    // Camera position in pixels
    public static int cameraX;
    /**
     * Top-left of the view in world pixels. Static, so shared by every instance and readable
     * without one.
     */
    public static int cameraY;

    // Viewport
    public static int viewWidth;
    /**
     * Size of the visible area in pixels; most drawing clips to 0..viewWidth by 0..viewHeight
     * without adding viewportX or viewportY.
     */
    public static int viewHeight;

    public static boolean showMinimap = true;

    // Timing
    private long startTime;
    /**
     * Counts render calls.
     */
    private int frameCounter;

    // Sprites deferred to a later drawing pass
    private static int[] visibleSpriteIndices = new int[40];
    /**
     * Number of entries in the static visibleSpriteIndices, at most 40; reset each frame before
     * collectVisibleSprites fills it.
     */
    private int visibleSpriteCount = 0;

    // Pooled short-lived effects
    private int[] effectX = new int[8];
    private int[] effectY = new int[8];
    private int[] effectTimer = new int[8];
    /**
     * Next slot to fill in the eight-entry effect pool; wraps to 0, so a ninth effect replaces the
     * oldest one.
     */
    private int effectIndex;

    /**
     * Screen offset of the view inside the canvas; only the map blit and the pedestrian clip add
     * it.
     */
    private int viewportX;
    private int viewportY;

    private static final int[] hudColors = {
            0x66CE92, 0xEA5A00, 0x8026CD, 0xFF24DC, 0x782900
    };

    public GameRenderer() {
        startTime = System.currentTimeMillis();
        frameCounter = 0;
        // 153 mark slots, shared by all cars, traffic and pedestrians in one frame.
        int maxMarks = 18 + 120 + 15;
        markX = new int[maxMarks];
        markY = new int[maxMarks];
    }

    /** Set the render area within the canvas. */
    public void setViewport(int x, int y, int width, int height) {
        // Stores the view geometry that the camera clamp, the ring buffer and all culling checks
        // use.
        viewportX = x;
        viewportY = y;
        viewWidth = width;
        viewHeight = height;
        // Back buffer: the view rounded up to whole tiles, plus one tile each way
        bufferTilesWide = (viewWidth + 16 - 1) / 16 + 1;
        // E.g. a height of 208 gives (208 + 15) / 16 = 13 whole tiles, plus one, so 14 rows and a
        // 224-pixel buffer.
        bufferTilesHigh = (viewHeight + 16 - 1) / 16 + 1;
        // The buffer image is made on the first call only, so the first viewport fixes its pixel
        // size; later calls recompute the tile counts but keep that image.
        if (backBuffer == null) {
            backBuffer = Image.createImage(
                    bufferTilesWide * 16,
                    bufferTilesHigh * 16);
            backGraphics = backBuffer.getGraphics();
        }

        // These two sheets are the same for all maps
        tileSheetA = ImageLoader.getImage(16);
        tileSheetC = ImageLoader.getImage(21);
    }

    public void setGameState(RaceScene state) {
        this.gameState = state;
    }

    /** Load a map from binary data. */
    public void loadLevel(NavMap map) {
        // The map's elevation bytes are used directly as the tile ids that drawTile, cacheTile and
        // drawCachedTile read.
        mapData = map.elevation;
        mapWidth = map.width;
        mapHeight = map.height;

        minimapImage = map.renderMap();
        // Fixed window size in pixels, independent of the map's size.
        minimapWidth = 50;
        minimapHeight = 50;

        // Select tileset and tile frame mapping based on map theme
        switch (map.mode) {
            // Modes other than 0, 1 and 2 match no case and keep tileSheetB and activeFrames from
            // the previous load.
            case 0:
                tileSheetB = ImageLoader.getImage(17);
                activeFrames = themeFramesA;
                break;
            case 1:
                tileSheetB = ImageLoader.getImage(18);
                activeFrames = themeFramesB;
                break;
            case 2:
                tileSheetB = ImageLoader.getImage(19);
                activeFrames = themeFramesC;
                break;
        }
    }

    /** Reset scroll state for a new race. */
    public void reset() {
        // Back to ring slot 0, matching the full redraw that the next frame will do.
        bufferColOffset = 0;
        bufferRowOffset = 0;
        // -2 makes the next drawScrolledMap see a jump of at least two tiles for any camera tile
        // of 0 or more, so it rebuilds the whole buffer.
        lastTileX = -2;
        lastTileY = -2;
    }

    /** Centers the camera on the given position, halving large jumps. */
    public final void centerCamera(Orientation orientation) {
        // Shifting right by 16 turns the scaled origin into world pixels.
        int targetX = orientation.originX >> 16;
        int targetY = orientation.originY >> 16;

        int prevX = cameraX;
        int prevY = cameraY;

        // Puts the target at the middle of the view.
        cameraX = targetX - (viewWidth >> 1);
        cameraY = targetY - (viewHeight >> 1);

        // Clamp to map bounds
        int maxX = (mapWidth << 4) - viewWidth - 1;
        if (cameraX > maxX) {
            cameraX = maxX;
        } else if (cameraX < 0) {
            cameraX = 0;
        }

        int maxY = (mapHeight << 4) - viewHeight - 1;
        if (cameraY > maxY) {
            cameraY = maxY;
        } else if (cameraY < 0) {
            cameraY = 0;
        }

        // Smooth transition if large jump
        if (Math.abs(cameraX - prevX) > 16
                || Math.abs(cameraY - prevY) > 16) {
            // When either axis moved over 16 pixels, both move only halfway: e.g. previous 100 and
            // new 300 give 200, and later calls close the rest of the gap.
            cameraX = (prevX + cameraX) >> 1;
            cameraY = (prevY + cameraY) >> 1;
        }
    }

    /** Clipped draw with anchor-to-origin offset mapping. */
    private final void drawClippedImage(Graphics g, Image img,
            int screenX, int screenY,
            int width, int height,
            int imgX, int imgY) {
        // Quick reject: completely off-screen
        if (screenX > -width && screenX < viewWidth
                && screenY > -height && screenY < viewHeight) {
            // Clip to the destination box, then shift the whole image so its source point (imgX,
            // imgY) lands at (screenX, screenY); 20 is TOP|LEFT. The clip stays set after the
            // call, and an off-view box leaves it unchanged.
            g.setClip(screenX, screenY, width, height);
            g.drawImage(img, screenX - imgX, screenY - imgY, 20);
        }
    }

    private final void addEffect(int x, int y) {
        // Each effect lives 16 render calls; renderEffects counts the timer down.
        effectTimer[effectIndex] = 16;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        effectIndex = (effectIndex + 1) % 8;
    }

    // ========== Main render ==========

    public final void render(Graphics g) {
        frameCounter++;
        // Marks are collected again each frame by renderPlayer, renderTraffic and
        // renderPedestrians, and consumed at the end of render().
        markCount = 0;

        // Layer 1: scrolling map tiles
        drawScrolledMap(g);

        // Player crash marker
        if (gameState.player.crashed) {
            // Subtracting 589824 before the shift gives the pixel position minus 9; cy then adds
            // 7, so the marker sits at x - 9, y - 2.
            int cx = (gameState.player.originX - 589824) >> 16;
            int cy = ((gameState.player.originY - 589824) >> 16) + 9 - 2;
            // Heading comes from the player's motion since the last frame; the y difference is
            // taken old minus new, so moving up the screen is positive.
            int angle = Direction.sectorOf(
                    (gameState.player.originX - lastPlayerX) >> 16,
                    (lastPlayerY - gameState.player.originY) >> 16);
            Image carImg = ImageLoader.getImage(39);
            // Drawn into the back buffer, not the screen, and this frame's map blit is already
            // done, so it shows from the next frame on and stays until a scroll or full redraw
            // paints over that ring slot.
            drawWrappedImage(carImg, cx, cy, 16, 16,
                    (angle % 8) * 16, 0);
            // Paints the overlay frames of the nearby tiles into the back buffer after the marker,
            // so those overlays cover it.
            markCollision(gameState.player);
        }

        // Traffic cars
        if (RaceScene.hasRacers) {
            renderTraffic(g);
        }

        // AI opponent cars
        for (int i = 0; i < GameState.opponentCount; i++) {
            AiDriver car = GameState.cars[i];
            // Screen position of the car's origin; the check below keeps an 18-pixel margin so
            // partly visible cars still draw.
            int sx = (car.originX >> 16) - cameraX;
            int sy = (car.originY >> 16) - cameraY;

            // Render if within view bounds
            if (sx + 18 >= 0 && sx - 18 < viewWidth
                    && sy + 18 >= 0 && sy - 18 < viewHeight) {
                renderPlayer(g, car);
                if (car.braking) {
                    // A braking car leaves a short effect at its cellCol/cellRow point.
                    addEffect(car.cellCol, car.cellRow);
                }
            }
        }

        // Layer 2: breakables (some queued for a later pass)
        visibleSpriteCount = 0;
        // Four view cells are scanned; breakables below ANIM_MIN are queued here and drawn after
        // the player car.
        for (int i = 0; i < 4; i++) {
            collectVisibleSprites(g, GameState.viewCells[i]);
        }

        // Player car
        renderPlayer(g, gameState.player);
        // Updated after the crash marker and renderPlayer have used the previous values.
        lastPlayerX = gameState.player.originX;
        lastPlayerY = gameState.player.originY;
        if (gameState.player.braking) {
            addEffect(gameState.player.cellCol, gameState.player.cellRow);
        }

        // Second pass: deferred sprites
        renderVisibleSprites(g);

        // Tile overlays
        renderBoats(g);

        // Collectible items
        for (int i = 0; i < 4; i++) {
            renderTrafficLights(g, GameState.viewCells[i]);
        }

        // Pedestrians + tile marking
        renderPedestrians(g);

        // Effects
        renderEffects(g);

        // Re-render marked map tiles over sprites
        for (int i = 0; i < markCount; i++) {
            // Paints each marked tile's overlay frame straight to the screen above all sprites;
            // duplicate marks are simply painted more than once.
            int tileIndex = markX[i] + markY[i] * mapWidth;
            int px = (markX[i] << 4) - cameraX;
            int py = (markY[i] << 4) - cameraY;
            drawCachedTile(g, tileIndex, px, py);
        }

        // Overlay sprite on the player's tile
        int playerTileX = gameState.player.originX >> 16;
        // Both values are pixel positions, despite the names.
        int playerTileY = gameState.player.originY >> 16;
        // The strict checks skip positions on or outside the span stored for this track mode.
        int[] mapBounds = NavMap.SPAN_TABLE[gameState.track.mode];
        if (playerTileX > mapBounds[0] && playerTileX < mapBounds[2]
                && playerTileY > mapBounds[1] && playerTileY < mapBounds[3]) {
            // Tile under the point 8 pixels below the player; the shift is applied after adding 8.
            int tileCol = (playerTileY + 8 >> 4) * gameState.track.width
                    + (playerTileX >> 4);
            if (tileCol >= 0 && tileCol < mapData.length) {
                int elevation = mapData[tileCol];
                if (elevation < 0)
                    elevation += 256;
                // Only theme tiles (id 160 and up) whose table entry is not -1 get the extra
                // 11-pixel-wide sprite, with its frame chosen by angle >> 1.
                if (elevation >= 160 && activeFrames[elevation - 160] != -1) {
                    Image bridge = ImageLoader.getImage(53);
                    drawClippedImage(g, bridge,
                            playerTileX - cameraX - 5,
                            playerTileY - cameraY,
                            11, bridge.getHeight(),
                            (gameState.player.angle >> 1) * 11, 0);
                }
            }
        }

        // Waypoint markers
        for (int i = 0; i < 4; i++) {
            renderMarkers(g, GameState.viewCells[i]);
        }

        // Layer 4: player names
        g.setClip(0, 0, viewWidth, viewHeight);
        // Names are drawn for on-screen opponents only, with margins of half the name width
        // sideways and a vertical range that depends on the font height.
        for (int i = 0; i < GameState.opponentCount; i++) {
            Orientation car = GameState.cars[i];
            int nameW = GameState.mediumFont.stringWidth(GameState.characterNames[i]);
            int px = (car.originX >> 16) - cameraX;
            int py = (car.originY >> 16) - cameraY;

            if (px >= -(nameW / 2) && px <= viewWidth + (nameW / 2)
                    && py >= 13 && py <= viewHeight + 9 + 4 + GameState.mediumFont.getHeight()) {
                GameCanvas.drawShadowText(g, px, py - 2,
                        GameState.characterNames[i],
                        0xFFFFFF, GameState.mediumFont, 33);
            }
        }

        // Layer 5: HUD and messages based on phase
        switch (gameState.phase) {
            // Counts whole seconds to raceTimer + 4000; integer division rounds toward zero, so
            // 2500 ms left shows 2 and the last second before and after the start shows string 24
            // instead of 0.
            case 0: // COUNTDOWN
                drawHud(g, gameState.player);
                long countdown = (gameState.raceTimer + 4000L
                        - System.currentTimeMillis()) / 1000L;
                GameCanvas.drawOutlinedText(g, viewWidth / 2, viewHeight / 3,
                        countdown != 0L ? ("" + countdown)
                                : TextResources.primaryStrings[24],
                        0xF7F8A6, GameState.largeFont, 3);
                break;

            case 1: // RACING
                drawHud(g, gameState.player);
                // The message shows only while bit 2 of messageTime is clear, so it alternates in
                // runs of four values; in race type 1 it shows only while the player's lapCount is
                // odd.
                if (GameState.messageTime > 0 && (GameState.messageTime >> 2 & 1) == 0
                        && (gameState.raceType != 1 || (gameState.player.lapCount & 1) != 0))
                    drawMessage(g);
                break;

            case 2:
                if (gameState.countdown <= 0) {
                    // For race types 2 and 3 the panel grows by 25, the title moves up 15 and the
                    // standings move down 15 to make room for the two time rows.
                    int paused_posOff = 0, paused_modeOff = 0;
                    int paused_listOff = 0;
                    if (gameState.raceType == 2 || gameState.raceType == 3) {
                        paused_posOff = 25;
                        paused_modeOff = 15;
                        paused_listOff = 20;
                        paused_listOff -= 5;
                    }

                    // The panel is the title width plus 8, but at least viewWidth - 40.
                    int cModeW = GameState.largeFont.stringWidth(TextResources.primaryStrings[TextResources.winIds[gameState.raceType]]) + 8;
                    if (cModeW < viewWidth - 40)
                        cModeW = viewWidth - 40;

                    GameCanvas.fillPattern(g, viewWidth / 2, viewHeight / 2, cModeW, 125 + paused_posOff);

                    GameCanvas.drawOutlinedText(g, viewWidth / 2, 60 - paused_modeOff, TextResources.primaryStrings[TextResources.winIds[gameState.raceType]], 0xF7EF6C, GameState.largeFont, 1);
                    GameCanvas.drawBoxedText(g, viewWidth, viewHeight, TextResources.primaryStrings[22], GameState.mediumFont, 40);
                    renderStandings(g, 100 + paused_listOff);

                    if (gameState.raceType == 2 || gameState.raceType == 3) {
                        int col1 = 30;
                        int col2 = viewWidth - 30;
                        GameCanvas.drawShadowText(g, col1, 80, TextResources.primaryStrings[75], 0xF7EF6C, GameState.mediumFont, 6);
                        GameCanvas.drawShadowText(g, col2, 80, GameCanvas.formatTime(gameState.score), 0xFFFFFF, GameState.mediumFont, 10);

                        GameCanvas.drawShadowText(g, col1, 95, TextResources.primaryStrings[76], 0xF7EF6C, GameState.mediumFont, 6);
                        // Row 1 of timeLimits serves race type 2 and row 0 type 3. The limit
                        // blinks on bit 3 of frameTicks and stays steady once the score exceeds
                        // it.
                        int tLimit = GameState.timeLimits[gameState.raceType == 2 ? 1 : 0][GameState.selectedRace];
                        if ((GameState.frameTicks >> 3 & 1) == 0 || tLimit < gameState.score)
                            GameCanvas.drawShadowText(g, col2, 95, GameCanvas.formatTime(tLimit), 0xFFFFFF, GameState.mediumFont, 10);
                    }
                }
                break;

            case 3: {
                if (gameState.countdown <= 0) {
                    // Same panel layout as case 2, with the lose title in red and no time rows.
                    int gw = GameState.largeFont.stringWidth(TextResources.primaryStrings[TextResources.loseIds[gameState.raceType]]) + 8;
                    if (gw < viewWidth - 40)
                        gw = viewWidth - 40;

                    GameCanvas.fillPattern(g, viewWidth / 2, viewHeight / 2, gw, 125);
                    GameCanvas.drawOutlinedText(g, viewWidth / 2, 60, TextResources.primaryStrings[TextResources.loseIds[gameState.raceType]], 0xFF0000, GameState.largeFont, 1);
                    GameCanvas.drawBoxedText(g, viewWidth, viewHeight, TextResources.primaryStrings[22], GameState.mediumFont, 40);

                    // String 23 is added in the lower-left corner except in practice.
                    if (!gameState.isPractice())
                        GameCanvas.drawBoxedText(g, 0, viewHeight, TextResources.primaryStrings[23], GameState.mediumFont, 36);

                    renderStandings(g, 100);
                }

            }
                break;
            case 4:
                // Pause menu: five entries 15 pixels apart; the entry at GameState.cursor is drawn
                // in the highlight color.
                GameCanvas.fillPattern(g, viewWidth / 2, viewHeight / 2, viewWidth - 40, 130);
                GameCanvas.drawOutlinedText(g, viewWidth / 2, viewHeight / 3 - 10, TextResources.primaryStrings[25],
                        0xF7F8A6, GameState.largeFont, 3);
                for (int i = 0; i < 5; i++) {
                    int color = GameState.cursor != i ? 0xF7F8A6 : 0xF69300;
                    GameCanvas.drawShadowText(g, viewWidth / 2, viewHeight / 3 + 25 + 15 * i,
                            TextResources.primaryStrings[TextResources.pauseMenuIds[i]], color, GameState.mediumFont, 3);
                }
                GameCanvas.drawBoxedText(g, viewWidth, viewHeight, TextResources.primaryStrings[17], GameState.mediumFont, 40);
                break;
        }
    }

    // ========== Effect rendering ==========

    private final void renderEffects(Graphics g) {
        // Frames are 16 pixels wide on one row of the effect sheet, centred on the stored point.
        Image effectImg = ImageLoader.getImage(40);
        for (int i = 0; i < 8; i++) {
            if (effectTimer[i] <= 0)
                continue;
            // timer / 4 picks the frame: 16 gives column 4, 12 to 15 give column 3, and 1 to 3
            // give column 0, so each slot ends after 16 calls.
            int frame = effectTimer[i] / 4 * 16;
            drawClippedImage(g, effectImg, effectX[i] - cameraX - 8, effectY[i] - cameraY - 8, 16, 16, frame, 0);
            effectTimer[i]--;
        }
    }

    // ========== Boat rendering ==========

    private final void renderBoats(Graphics g) {
        // Each boat's image shows only over a run of tiles with id 129 on its row, drawn one
        // 16-pixel slice per tile.
        Image overlay = ImageLoader.getImage(38);
        for (int i = 0; i < Boats.count; i++) {
            int x = Boats.offsets[i];
            int y = Boats.ys[i];
            int imgW = overlay.getWidth();
            // First and last tile indexes on the boat's row covered from x to x + image width.
            int tileStart = (y >> 4) * gameState.track.width + (x >> 4);
            int tileEnd = (y >> 4) * gameState.track.width + (x + imgW >> 4);
            int px = x >> 4 << 4;
            int cur;
            // Skips tiles before the first id-129 tile, moving tileStart and px along with it.
            for (cur = tileStart; cur <= tileEnd; cur++) {
                if ((gameState.track.elevation[cur] & 0xFF) == 129)
                    break;
                tileStart++;
                px += 16;
            }
            for (cur = tileStart; cur <= tileEnd; cur++) {
                if ((gameState.track.elevation[cur] & 0xFF) != 129)
                    break;
                // Source x = px - x slides the image across the tiles: e.g. x = 40 and px = 32
                // give -8, so only the image's first 8 pixels fill that tile. forward picks the
                // top or bottom half of the image.
                drawClippedImage(g, overlay, px - cameraX, y - cameraY,
                        16, 16, px - x,
                        Boats.forward[i] ? 0 : overlay.getHeight() / 2);
                px += 16;
            }
        }
    }

    // ========== Standings table ==========

    private final void renderStandings(Graphics g, int startY) {
        // Three column headers at one quarter, one half and three quarters of the view width.
        GameCanvas.drawShadowText(g, viewWidth / 4, startY, TextResources.primaryStrings[32], 0xF7F8A6, GameState.mediumFont, 17);
        GameCanvas.drawShadowText(g, viewWidth / 2, startY, TextResources.primaryStrings[33], 0xF7F8A6, GameState.mediumFont, 17);
        GameCanvas.drawShadowText(g, viewWidth * 3 / 4, startY, TextResources.primaryStrings[34], 0xF7F8A6, GameState.mediumFont, 17);

        int y = startY + (GameState.mediumFont.getHeight() + 5);
        // One row per racer in vehicles order, numbered from 1, so the list holds opponentCount +
        // 1 entries.
        for (int i = 0; i < GameState.opponentCount + 1; i++) {
            Car racer = gameState.vehicles[i];
            // The player shows the entered name, or string 33 when it is empty; others get
            // characterNames indexed by progress >> 1.
            String playerinfo_name = (racer == gameState.player) ? GameState.playerName.getText().equals("") ? TextResources.primaryStrings[33] : GameState.playerName.getText() : GameState.characterNames[racer.progress >> 1];
            GameCanvas.drawShadowText(g, viewWidth / 4, y, "" + (i + 1), 0xFFFFFF, GameState.mediumFont, 17);
            // Only the player's own name blinks, on bit 3 of frameTicks.
            if (racer != gameState.player || (GameState.frameTicks >> 3 & 1) == 0)
                GameCanvas.drawShadowText(g, viewWidth / 2, y, playerinfo_name, 0xFFFFFF, GameState.mediumFont, 17);
            GameCanvas.drawShadowText(g, viewWidth * 3 / 4, y, "" + racer.lapCount, 0xFFFFFF, GameState.mediumFont, 17);
            y += GameState.mediumFont.getHeight();
        }
    }

    // ========== Traffic light rendering ==========

    private final void renderTrafficLights(Graphics g, Cell route) {
        // Each cell owns a run of lightCount entries starting at firstLight in the TrafficLights
        // arrays.
        for (int i = 0; i < route.lightCount; i++) {
            int itemIdx = route.firstLight + i;
            // State 0 draws an 8 by 15 frame whose bottom edge sits 8 pixels below posY; the
            // column is size / 2 * 8, plus 32 when size differs from the Junctions.state value for
            // its kind.
            if (TrafficLights.state[itemIdx] == 0) {
                int sprType = TrafficLights.kind[itemIdx];
                byte maxFrame = Junctions.state[sprType];
                int orientation = (TrafficLights.size[itemIdx] == maxFrame) ? 0 : 32;
                int frameX = (TrafficLights.size[itemIdx] / 2) * 8;
                int sx = TrafficLights.posX[itemIdx] - cameraX - 4;
                int sy = TrafficLights.posY[itemIdx] - cameraY - 15 + 8;
                drawClippedImage(g, ImageLoader.getImage(32),
                        sx, sy, 8, 15, frameX + orientation, 0);
            } else if (TrafficLights.state[itemIdx] < 40) {
                int sx = TrafficLights.posX[itemIdx] - cameraX - 7;
                int sy = TrafficLights.posY[itemIdx] - cameraY - 19;
                int frameX = (TrafficLights.state[itemIdx] < 20)
                        ? (17 * (TrafficLights.state[itemIdx] / 2))
                        : 170;
                drawClippedImage(g, ImageLoader.getImage(32),
                        sx, sy, 17, 23, frameX, 15);
            }
        }
    }

    // ========== Traffic car rendering ==========

    private final void renderTraffic(Graphics g) {
        // Traffic car sprites draw with a fixed 200 by 200 clip, not the view size.
        g.setClip(0, 0, 200, 200);
        g.setColor(0x00FF00);
        for (int i = 0; i < Traffic.carCount; i++) {
            TrafficCar car = Traffic.cars[i];
            // A speed of -1 marks an unused traffic slot.
            if (car.speed == -1)
                continue;
            // Traffic positions are shifted by 8, not 16, and the sprite's top-left sits 9 pixels
            // up and left of that point.
            int sx = (car.posX >> 8) - cameraX - 9;
            int sy = (car.posY >> 8) - cameraY - 9;
            ImageLoader.drawSprite(g, car, sx, sy, viewWidth, viewHeight);
            if (car.state == 3) {
                // Only cars in state 3 mark the tiles they cover.
                addMarks(sx + cameraX, sy + cameraY, car.angle);
            }
        }
    }

    // ========== Pedestrian rendering ==========

    private final void renderPedestrians(Graphics g) {
        g.setColor(0x00FF00);
        // Unlike most layers this clip adds the viewport offset.
        g.setClip(viewportX, viewportY, viewWidth, viewHeight);
        int frameOffset = GameState.frameTicks >> 2;
        for (int i = 0; i < PedestrianPool.count; i++) {
            Actor pedestrian = PedestrianPool.pedestrians[i];
            // Pedestrians in state 2 hold a fixed frame i % 3; the others step through three
            // frames, one step per four frameTicks, offset by index so they do not all move in
            // step.
            int walkFrame = (pedestrian.state == 2) ? i % 3 : (frameOffset + i) % 3;
            int sx = pedestrian.screenX - 3 - cameraX;
            int sy = pedestrian.screenY - 4 - cameraY;
            Image spriteSheet = ImageLoader.getImage(27);
            // Columns are 6 pixels wide in groups of three frames chosen by dirX * 3 + 3; rows are
            // 8 high, chosen by dirY + 1, and facing 1 moves to the lower half of the sheet.
            drawClippedImage(g, spriteSheet, sx, sy, 6, 8,
                    (pedestrian.dirX * 3 + 3 + walkFrame) * 6,
                    (pedestrian.dirY + 1) * 8 + pedestrian.facing * spriteSheet.getHeight() / 2);

            // The tile under the pedestrian is marked once; a linear search skips tiles already
            // listed.
            int markerX = pedestrian.screenX >> 4;
            int markerY = pedestrian.screenY >> 4;
            int j;
            for (j = 0; j < markCount; j++) {
                if (markerX == markX[j] && markerY == markY[j])
                    break;
            }
            if (j == markCount) {
                markX[markCount] = markerX;
                markY[markCount++] = markerY;
            }
        }
    }

    // ========== Deferred breakable rendering ==========

    private final void renderVisibleSprites(Graphics g) {
        // Draws the breakables queued by collectVisibleSprites, now above the player car.
        for (int i = 0; i < visibleSpriteCount; i++) {
            int index = visibleSpriteIndices[i];
            int type = Breakables.kind[index];
            int animSpeed = Breakables.FRAME_DELAYS[type];
            int sx = Breakables.xs[index] - cameraX - Breakables.ANIM_STEP[type] / 2;
            int sy = Breakables.ys[index] - cameraY - Breakables.HEIGHTS[type] + 8;
            // Animated frame = state / FRAME_DELAYS, e.g. state 7 with delay 3 gives frame 2,
            // offset by ANIM_STEP per frame.
            int frameX = Breakables.ANIM_STEP[type] * (Breakables.state[index] / animSpeed);
            drawClippedImage(g, ImageLoader.getImage(31),
                    sx, sy, Breakables.ANIM_STEP[type], Breakables.HEIGHTS[type], frameX,
                    Breakables.ANIM_OFFSET[type]);
        }
    }

    private final void collectVisibleSprites(Graphics g, Cell route) {
        // Breakables with state below ANIM_MIN are queued to be drawn after the player car. Once
        // the 40 slots are full, further ones are dropped for this frame. States from ANIM_MIN to
        // below ANIM_MAX draw the last frame now, behind the player. Higher states are not drawn.
        for (int i = 0; i < route.breakableCount; i++) {
            int index = route.firstBreakable + i;
            byte type = Breakables.kind[index];
            if (Breakables.state[index] < Breakables.ANIM_MIN[Breakables.kind[index]]) {
                if (visibleSpriteCount < 40) {
                    visibleSpriteIndices[visibleSpriteCount++] = index;
                }
                continue;
            }
            if (Breakables.state[index] < Breakables.ANIM_MAX[type]) {
                int animSpeed = Breakables.FRAME_DELAYS[type];
                int sx = Breakables.xs[index] - cameraX - Breakables.ANIM_STEP[type] / 2;
                int sy = Breakables.ys[index] - cameraY - Breakables.HEIGHTS[type] + 8;
                // States in this band always show the last frame, FRAME_COUNTS - 1.
                int frameX = (Breakables.FRAME_COUNTS[type] - 1) * Breakables.ANIM_STEP[type];
                drawClippedImage(g, ImageLoader.getImage(31),
                        sx, sy, Breakables.ANIM_STEP[type], Breakables.HEIGHTS[type], frameX,
                        Breakables.ANIM_OFFSET[type]);
            }
        }
    }

    // ========== Road node marker rendering ==========

    private final void renderMarkers(Graphics g, Cell route) {
        // In node mode 1 only the node at the player's laneIndex on the path is drawn and the
        // route is ignored; otherwise every node in this cell with flag bit 0 set is drawn.
        if (RoadNodes.mode == 1 && gameState.player.laneIndex < RoadNodes.pathCount) {
            int wp = gameState.player.laneIndex;
            renderMarker(g, RoadNodes.path[wp]);
        } else {
            for (int i = 0; i < route.nodeCount; i++) {
                int wp = route.firstNode + i;
                if ((RoadNodes.flags[wp] & 1) != 0) {
                    renderMarker(g, wp);
                }
            }
        }
    }

    /**
     * Outside practice the node's segment is drawn as a green line, with its marker above the
     * segment's midpoint.
     */
    private final void renderMarker(Graphics g, int waypointIdx) {
        // Draw green line between waypoints
        if (!gameState.isPractice()) {
            int x1 = RoadNodes.startXs[waypointIdx] - cameraX;
            int y1 = RoadNodes.startYs[waypointIdx] - cameraY;
            int x2 = RoadNodes.endXs[waypointIdx] - cameraX;
            int y2 = RoadNodes.endYs[waypointIdx] - cameraY;
            g.setColor(0x00FF00);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.drawLine(x1, y1, x2, y2);
            // Two extra strokes, one pixel left and one pixel up, make the line thicker.
            g.drawLine(x1 - 1, y1, x2 - 1, y2);
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
        }

        // Render marker icon at midpoint
        int midX = (RoadNodes.startXs[waypointIdx] + RoadNodes.endXs[waypointIdx]) / 2 - cameraX;
        int midY = (RoadNodes.startYs[waypointIdx] + RoadNodes.endYs[waypointIdx]) / 2 - cameraY;
        if (gameState.isPractice()) {
            // Practice uses a 32 by 32 icon centred near the midpoint, chosen by raceType 0 or
            // not.
            midX -= 16;
            midY -= 17;
            drawClippedImage(g, (gameState.raceType == 0)
                    ? ImageLoader.getImage(29)
                    : ImageLoader.getImage(30),
                    midX, midY, 32, 32, 0, 0);
        } else {
            midX -= 7;
            midY -= 29;
            // (frameTicks >> 1) % 4 gives 0, 1, 2, 3, and 3 is turned into 1, so the icon bobs
            // through offsets 0, 1, 2, 1.
            int animFrame = (GameState.frameTicks >> 1) % 4;
            if (animFrame == 3) {
                animFrame = 1;
            }
            drawClippedImage(g, ImageLoader.getImage(28),
                    midX, midY + animFrame, 15, 26, 0, 0);
        }
    }

    // ========== Player car rendering ==========

    private final void renderPlayer(Graphics g, Car car) {
        // The sprite's top-left is 9 pixels up and left of the car's pixel position.
        int sx = ((car.originX - 589824) >> 16) - cameraX;
        int sy = ((car.originY - 589824) >> 16) - cameraY;
        ImageLoader.drawSprite(g, car, sx, sy, viewWidth, viewHeight);
        // Marks start 7 pixels lower than the sprite's top-left; world coordinates are passed
        // since marks are map tiles.
        addMarks(sx + cameraX, sy + 7 + cameraY, car.angle);
    }

    // ========== Map tile marking ==========

    private final void addMarks(int worldX, int worldY, int angle) {
        // Marks the 2 by 2 tile block at the given point plus two more tiles. E.g. (100, 50) gives
        // (6,3), (7,3), (6,4), (7,4), then (8,4) and (8,3) when dir is below 3, or (6,5) and (7,5)
        // otherwise.
        int dir = angle % 8;
        markX[markCount] = worldX >> 4;
        markY[markCount] = worldY >> 4;
        markX[markCount + 1] = markX[markCount] + 1;
        markY[markCount + 1] = markY[markCount];
        markX[markCount + 2] = markX[markCount];
        markY[markCount + 2] = markY[markCount] + 1;
        markX[markCount + 3] = markX[markCount] + 1;
        markY[markCount + 3] = markY[markCount] + 1;
        if (dir < 3) {
            markX[markCount + 4] = markX[markCount] + 2;
            markY[markCount + 4] = markY[markCount] + 1;
            markX[markCount + 5] = markX[markCount] + 2;
            markY[markCount + 5] = markY[markCount];
        } else {
            markX[markCount + 4] = markX[markCount];
            markY[markCount + 4] = markY[markCount] + 2;
            markX[markCount + 5] = markX[markCount] + 1;
            markY[markCount + 5] = markY[markCount] + 2;
        }
        markCount += 6;
    }

    private final void markCollision(Orientation orientation) {
        // posY works out to the pixel y + 16 and posX to the pixel x - 9.
        int posX = (orientation.originX >> 16) - 9;
        int posY = ((orientation.originY >> 16) + 18) - 2;
        // Clearing the low four bits snaps to the tile's top-left pixel, matching the >> 4 tile
        // index below.
        int cellX = posX & ~0xf;
        int cellY = posY & ~0xf;
        int tileCol = (posX >> 4) + (posY >> 4) * mapWidth;
        // Repaints the overlays of the tile at (posX, posY), the one to its right, and the two
        // above them.
        cacheTile(tileCol - mapWidth, cellX, cellY - 16);
        cacheTile(tileCol - mapWidth + 1, cellX + 16, cellY - 16);
        cacheTile(tileCol, cellX, cellY);
        cacheTile(tileCol + 1, cellX + 16, cellY);
    }

    // ========== Back-buffered wrapped image drawing ==========

    private final void drawWrappedImage(Image img, int x, int y,
            int width, int height,
            int srcX, int srcY) {
        // Draws an image into the ring buffer at a world position, splitting it the same way
        // drawScrolledMap splits the blit, so it appears wherever that world area is shown.
        int tileX = cameraX >> 4;
        int tileY = cameraY >> 4;
        int subTileX = cameraX & 0xf;
        int subTileY = cameraY & 0xf;

        // leftWrapX and leftWrapY are the buffer sizes from the ring offset to the far edge, the
        // part shown first; leftWrapW and leftWrapH are the sizes before the offset, which show
        // after it.
        int leftWrapX = (bufferTilesWide - bufferColOffset) << 4;
        int leftWrapW = bufferColOffset << 4;
        int leftWrapY = (bufferTilesHigh - bufferRowOffset) << 4;
        int leftWrapH = bufferRowOffset << 4;

        boolean wrappedHoriz = (leftWrapX - subTileX) < viewWidth;
        boolean wrappedVert = (leftWrapY - subTileY) < viewHeight;

        int tileStartX = (cameraX >> 4) << 4;
        int tileStartY = (cameraY >> 4) << 4;
        int barW = bufferTilesWide << 4;
        int barH = bufferTilesHigh << 4;

        // Position relative to the view's first tile, moved to that tile's ring slot.
        int dx = leftWrapW + x - tileStartX;
        int dy = leftWrapH + y - tileStartY;

        // Main copy, clipped to the region from the offset slot to the buffer's far edge.
        if (dx > -width && dx < barW && dy > -height && dy < barH) {
            backGraphics.setClip(dx, dy, width, height);
            backGraphics.clipRect(leftWrapW, leftWrapH, leftWrapX, leftWrapY);
            backGraphics.drawImage(img, dx - srcX, dy - srcY, 20);
        }

        // Copy for positions past the far edge, landing in the slots before bufferColOffset. E.g.
        // with 12 columns, offset 3 and the view starting at pixel 320, x = 480 lands at buffer x
        // 16, slot 1.
        if (wrappedHoriz) {
            dx = x - tileStartX - leftWrapX;
            dy = leftWrapH + y - tileStartY;
            if (dx > -width && dx < barW && dy > -height && dy < barH) {
                backGraphics.setClip(dx, dy, width, height);
                backGraphics.clipRect(0, leftWrapH, leftWrapW, leftWrapY);
                backGraphics.drawImage(img, dx - srcX, dy - srcY, 20);
            }

            if (wrappedVert) {
                dx = x - tileStartX - leftWrapX;
                dy = y - tileStartY - leftWrapY;
                if (dx > -width && dx < barW && dy > -height && dy < barH) {
                    backGraphics.setClip(dx, dy, width, height);
                    backGraphics.clipRect(0, 0, leftWrapW, leftWrapH);
                    backGraphics.drawImage(img, dx - srcX, dy - srcY, 20);
                }
            }
        }

        // Same for positions past the bottom edge, landing in rows before bufferRowOffset.
        if (wrappedVert) {
            dx = leftWrapW + x - tileStartX;
            dy = y - tileStartY - leftWrapY;
            if (dx > -width && dx < barW && dy > -height && dy < barH) {
                backGraphics.setClip(dx, dy, width, height);
                backGraphics.clipRect(leftWrapW, 0, leftWrapX, leftWrapH);
                backGraphics.drawImage(img, dx - srcX, dy - srcY, 20);
            }
        }
    }

    // ========== Smooth scrolling map ==========

    // Tracking last rendered scroll position
    private int lastTileX = Integer.MIN_VALUE;
    /**
     * Starting at Integer.MIN_VALUE makes the first tileX - lastTileX overflow to a large negative
     * number for any tile of 0 or more, so the first frame does a full redraw.
     */
    private int lastTileY = Integer.MIN_VALUE;

    private final void drawScrolledMap(Graphics g) {
        // Splits the camera into whole tiles, which drive the ring buffer, and a 0..15 pixel
        // remainder that shifts the blit.
        int tileX = cameraX >> 4;
        int tileY = cameraY >> 4;
        int offsetX = cameraX & 0xf;
        int offsetY = cameraY & 0xf;

        // Tile steps since the last frame; a step of one on an axis updates one column or row, and
        // more than one forces a full redraw.
        int scrollDx = tileX - lastTileX;
        int scrollDy = tileY - lastTileY;

        // Full redraw when the view moved more than one tile
        if (scrollDx > 1 || scrollDx < -1 || scrollDy > 1 || scrollDy < -1) {
            int mapIndex = tileX + tileY * mapWidth;
            // Tiles to skip from the end of one buffer row to the start of the next map row.
            int nextRowSkip = mapWidth - bufferTilesWide;
            for (int row = 0; row < bufferTilesHigh; row++) {
                for (int col = 0; col < bufferTilesWide; col++) {
                    // Indexes outside mapData are skipped in drawTile, so those buffer cells keep
                    // whatever they held.
                    drawTile(backGraphics, mapIndex, col << 4, row << 4);
                    mapIndex++;
                }
                mapIndex += nextRowSkip;
            }
            // A full redraw lays tiles from slot 0, so the ring starts over.
            bufferColOffset = 0;
            bufferRowOffset = 0;
        } else {
            // Scroll one column per frame
            if (scrollDx == 1) {
                // The column uses lastTileY because the buffer rows still map from the old top
                // row; the row step that follows uses the new tileX, so after a diagonal move the
                // corner tile is right.
                scrollColumnRight(backGraphics, tileX, lastTileY);
            } else if (scrollDx == -1) {
                scrollColumnLeft(backGraphics, tileX, lastTileY);
            }

            // Scroll one row per frame
            if (scrollDy == 1) {
                scrollRowDown(backGraphics, tileX, tileY);
            } else if (scrollDy == -1) {
                scrollRowUp(backGraphics, tileX, tileY);
            }
        }

        // Must be saved every frame, or the next frame would measure its step from an older
        // position.
        lastTileX = tileX;
        lastTileY = tileY;

        // Blit the ring buffer to screen in up to four pieces
        int drawOffsetX = viewportX - offsetX;
        int drawOffsetY = viewportY - offsetY;

        // The ring is split at the offsets into up to four pieces: main, right wrap, bottom wrap
        // and corner.
        int leftWrapX = (bufferTilesWide - bufferColOffset) << 4;
        int leftWrapW = bufferColOffset << 4;
        int leftWrapY = (bufferTilesHigh - bufferRowOffset) << 4;
        int leftWrapH = bufferRowOffset << 4;

        // A wrap piece is needed only when the part from the offset to the far edge, less the
        // pixel remainder, is narrower than the view. E.g. 12 columns, offset 3 and remainder 5:
        // 144 - 5 = 139 < 176, so 37 pixels come from slots 0..2.
        boolean wrappedHoriz = (leftWrapX - offsetX) < viewWidth;
        boolean wrappedVert = (leftWrapY - offsetY) < viewHeight;

        int mainW = leftWrapX - offsetX;
        int mainH = leftWrapY - offsetY;

        // Buffer x leftWrapW lands at viewportX - offsetX, so the offset slot is the first column
        // on screen.
        g.setClip(viewportX, viewportY,
                Math.min(mainW, viewWidth),
                Math.min(mainH, viewHeight));
        g.drawImage(backBuffer,
                drawOffsetX - leftWrapW, drawOffsetY - leftWrapH, 20);

        // The slots before the offset are drawn directly right of the main piece.
        if (wrappedHoriz) {
            g.setClip(viewportX + mainW, viewportY,
                    viewWidth - mainW,
                    Math.min(mainH, viewHeight));
            g.drawImage(backBuffer,
                    drawOffsetX + leftWrapX, drawOffsetY - leftWrapH, 20);

            // The corner piece is only possible when both axes wrap.
            if (wrappedVert) {
                g.setClip(viewportX + mainW, viewportY + mainH,
                        viewWidth - mainW,
                        viewHeight - mainH);
                g.drawImage(backBuffer,
                        drawOffsetX + leftWrapX, drawOffsetY + leftWrapY, 20);
            }
        }

        // The rows before bufferRowOffset are drawn directly below the main piece.
        if (wrappedVert) {
            g.setClip(viewportX, viewportY + mainH,
                    Math.min(mainW, viewWidth),
                    viewHeight - mainH);
            g.drawImage(backBuffer,
                    drawOffsetX - leftWrapW, drawOffsetY + leftWrapY, 20);
        }
    }

    /** View moved one tile left: redraw the column entering on the left. */
    private final void scrollColumnLeft(Graphics g, int tileX, int tileY) {
        // The offset moves back first, into the slot that held the column that just left on the
        // right, so the new left column is written there.
        bufferColOffset--;
        if (bufferColOffset == -1) {
            bufferColOffset = bufferTilesWide - 1;
        }

        // Column tileX starting at the top map row; the row loops begin at the slot holding that
        // row and wrap to 0.
        int mapIndex = tileX + tileY * mapWidth;
        int bufferX = bufferColOffset << 4;

        for (int row = bufferRowOffset; row < bufferTilesHigh; row++) {
            drawTile(g, mapIndex, bufferX, row << 4);
            mapIndex += mapWidth;
        }
        for (int row = 0; row < bufferRowOffset; row++) {
            drawTile(g, mapIndex, bufferX, row << 4);
            mapIndex += mapWidth;
        }
    }

    /** View moved one tile right: redraw the column entering on the right. */
    private final void scrollColumnRight(Graphics g, int tileX, int tileY) {
        // Rightmost map column of the new view, written into the slot that held the column that
        // just left on the left.
        int mapIndex = tileX + bufferTilesWide - 1 + tileY * mapWidth;
        int bufferX = bufferColOffset << 4;

        for (int row = bufferRowOffset; row < bufferTilesHigh; row++) {
            drawTile(g, mapIndex, bufferX, row << 4);
            mapIndex += mapWidth;
        }
        for (int row = 0; row < bufferRowOffset; row++) {
            drawTile(g, mapIndex, bufferX, row << 4);
            mapIndex += mapWidth;
        }

        // The offset advances after writing, so that slot becomes the rightmost one.
        bufferColOffset++;
        if (bufferColOffset == bufferTilesWide) {
            bufferColOffset = 0;
        }
    }

    /** View moved one tile up: redraw the row entering at the top. */
    private final void scrollRowUp(Graphics g, int tileX, int tileY) {
        // As in scrollColumnLeft, the offset moves first and the new top row goes into the freed
        // slot.
        bufferRowOffset--;
        if (bufferRowOffset == -1) {
            bufferRowOffset = bufferTilesHigh - 1;
        }

        // Columns go from bufferColOffset to the end and then wrap, matching map columns tileX
        // onward.
        int mapIndex = tileX + tileY * mapWidth;
        int bufferY = bufferRowOffset << 4;

        for (int col = bufferColOffset; col < bufferTilesWide; col++) {
            drawTile(g, mapIndex, col << 4, bufferY);
            mapIndex++;
        }
        for (int col = 0; col < bufferColOffset; col++) {
            drawTile(g, mapIndex, col << 4, bufferY);
            mapIndex++;
        }
    }

    /** View moved one tile down: redraw the row entering at the bottom. */
    private final void scrollRowDown(Graphics g, int tileX, int tileY) {
        // Bottom map row of the new view, written into the slot that held the row that just left
        // at the top, before the offset advances.
        int mapIndex = tileX + (tileY + bufferTilesHigh - 1) * mapWidth;
        int bufferY = bufferRowOffset << 4;

        for (int col = bufferColOffset; col < bufferTilesWide; col++) {
            drawTile(g, mapIndex, col << 4, bufferY);
            mapIndex++;
        }
        for (int col = 0; col < bufferColOffset; col++) {
            drawTile(g, mapIndex, col << 4, bufferY);
            mapIndex++;
        }

        bufferRowOffset++;
        if (bufferRowOffset == bufferTilesHigh) {
            bufferRowOffset = 0;
        }
    }

    /** Draw a single map tile at the given buffer position. */
    private final void drawTile(Graphics g, int tileIndex, int bufX, int bufY) {
        // Out-of-range indexes draw nothing.
        if (tileIndex < 0 || tileIndex >= mapData.length)
            return;

        int tileId = mapData[tileIndex];
        if (tileId < 0)
            tileId += 256;

        // Each sheet is one row of 16-pixel tiles; the clip keeps just the chosen column. E.g. id
        // 200 shifts tileSheetB left by 640 pixels.
        g.setClip(bufX, bufY, 16, 16);
        if (tileId < 160) {
            g.drawImage(tileSheetA, bufX - (tileId << 4), bufY, 20);
        } else {
            g.drawImage(tileSheetB, bufX - ((tileId - 160) << 4), bufY, 20);
        }
    }

    /** Redraws a tile's overlay frame into the back buffer. */
    private final void cacheTile(int tileIndex, int x, int y) {
        // Same lookup as drawCachedTile, but the overlay goes into the back buffer through
        // drawWrappedImage, so it persists until that slot is redrawn.
        if (tileIndex < 0 || tileIndex >= mapData.length)
            return;

        int tileId = mapData[tileIndex];
        if (tileId < 0)
            tileId += 256;

        // An entry of -1 means no overlay frame. E.g. an entry of 76 takes column 76 of the tile's
        // own sheet (source x 1216), and 503 takes column 3 of tileSheetC.
        short frameOffset;
        Image sheet;
        if (tileId < 160) {
            frameOffset = tileFramesBase[tileId];
            sheet = tileSheetA;
        } else {
            int adjustedId = tileId - 160;
            frameOffset = activeFrames[adjustedId];
            sheet = tileSheetB;
        }

        if (frameOffset == -1)
            return;

        int sourceX;
        if (frameOffset < 500) {
            sourceX = frameOffset;
        } else {
            sheet = tileSheetC;
            sourceX = frameOffset - 500;
        }

        drawWrappedImage(sheet, x, y, 16, 16,
                sourceX << 4, 0);
    }

    /** Draws a tile's overlay frame directly to the screen. */
    private final void drawCachedTile(Graphics g, int tileIndex, int x, int y) {
        // Same frame lookup as cacheTile, drawn straight to the screen for the end-of-frame mark
        // pass.
        if (tileIndex < 0 || tileIndex >= mapData.length)
            return;

        int tileId = mapData[tileIndex];
        if (tileId < 0)
            tileId += 256;

        short frameOffset;
        Image sheet;
        if (tileId < 160) {
            frameOffset = tileFramesBase[tileId];
            sheet = tileSheetA;
        } else {
            int adjustedId = tileId - 160;
            frameOffset = activeFrames[adjustedId];
            sheet = tileSheetB;
        }

        if (frameOffset == -1)
            return;

        int sourceX;
        if (frameOffset < 500) {
            sourceX = frameOffset;
        } else {
            sheet = tileSheetC;
            sourceX = frameOffset - 500;
        }

        drawClippedImage(g, sheet, x, y, 16, 16,
                sourceX << 4, 0);
    }

    // ========== HUD ==========

    private final void drawHud(Graphics g, Vehicle racer) {
        // The absolute value makes reverse speed fill the bar the same way.
        int absSpeed = Math.abs(racer.getSpeed());

        // Speed bar
        int speedFill = absSpeed * 7 / racer.getMaxSpeed();
        // speedFill runs 0..7 at full speed. The bar image holds two strips stacked: the top half
        // is drawn whole as background, then the bottom half is drawn clipped to 5 + 4 * speedFill
        // pixels, e.g. 33 when full.
        Image energyBg = ImageLoader.getImage(22);
        int hlfSpeedBarHeight = energyBg.getHeight() / 2;
        g.setClip(1, viewHeight - hlfSpeedBarHeight - 1,
                energyBg.getWidth(), hlfSpeedBarHeight);
        g.drawImage(ImageLoader.getImage(22),
                1, viewHeight - hlfSpeedBarHeight - 1, 20);
        g.setClip(1, viewHeight - hlfSpeedBarHeight - 1,
                5 + speedFill * 4, hlfSpeedBarHeight);
        // Drawn one half-height higher, so its lower half falls in the clip set above.
        g.drawImage(energyBg, 1, viewHeight - 2 * hlfSpeedBarHeight - 1, 20);

        // Speed digits
        ImageLoader.drawNumber(g, (absSpeed * 198) / 8000000,
                40, viewHeight - 13, 25, 8, 3, false);
        // E.g. a speed of 4000000 gives 4000000 * 198 / 8000000 = 99 as the shown number.
        Image speedImg = ImageLoader.getImage(23);
        g.setClip(61, viewHeight - 13, viewWidth, viewHeight);
        g.drawImage(speedImg, 66, viewHeight - 13, 20);

        // Top-left panel
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(ImageLoader.getImage(24),
                1, 1, 20);

        // Race timer
        if ((gameState.raceType == 2 || gameState.raceType == 1)
                && gameState.countdownMax <= 10000 && (GameState.frameTicks >> 3 & 1) != 0) {
            // Timer not drawn
        } else {
            // Timer colon
            drawClippedImage(g, ImageLoader.getImage(26),
                    26, 4, 4, 10, 0, 0);
            // Minutes and seconds from countdownMax in ms, with seconds floored at 0: e.g. 75000
            // gives 1 and 15. In race types 1 and 2 the timer blinks on bit 3 of frameTicks once
            // 10000 or less remains.
            ImageLoader.drawNumber(g, gameState.countdownMax / 60000,
                    12, 2, 25, 8, 2, false);
            int seconds = Math.max(0, gameState.countdownMax / 1000 % 60);
            ImageLoader.drawNumber(g, seconds, 29, 2, 25, 8, 2, true);
        }

        // Lap/position display
        if (System.currentTimeMillis() - gameState.updateTimer <= 3000L
                && gameState.raceType != 2) {
            // For 3 seconds after updateTimer the blinking curLap and racer-count numbers are
            // shown; race type 2 never shows them.
            if ((GameState.frameTicks >> 3 & 1) == 0) {
                drawClippedImage(g, ImageLoader.getImage(26),
                        145, 2, 4, 10, 4, 0);
                ImageLoader.drawNumber(g, gameState.curLap,
                        135, 2, 25, 8, 1, false);
                ImageLoader.drawNumber(g, GameState.opponentCount + 1,
                        151, 2, 25, 8, 1, false);
            }
        } else {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.drawImage(ImageLoader.getImage(33),
                    115, 1, 20);
            drawClippedImage(g, ImageLoader.getImage(26),
                    145, 2, 4, 10, 4, 0);
            // Otherwise the racer's lapCount is shown over the path length, both halved in race
            // type 1: e.g. 3 of 6 becomes 1 of 3.
            int currentPos = racer.lapCount;
            int totalLaps = RoadNodes.pathCount;
            if (gameState.raceType == 1) {
                currentPos /= 2;
                totalLaps /= 2;
            }
            ImageLoader.drawNumber(g, currentPos, 135, 2, 25, 8, 1, false);
            ImageLoader.drawNumber(g, totalLaps, 151, 2, 25, 8, 1, false);
        }

        // Directional compass
        if (gameState.player.lapCount < RoadNodes.pathCount
                && gameState.raceType != 2) {
            // Points toward the current node, using its segment midpoint when lineMode is 0 and
            // its start point otherwise.
            int wp = RoadNodes.current;
            int dx, dy;
            if (RoadNodes.lineMode == 0) {
                dx = (RoadNodes.startXs[wp] + RoadNodes.endXs[wp] >> 1) - (racer.originX >> 16);
                dy = (RoadNodes.startYs[wp] + RoadNodes.endYs[wp] >> 1) - (racer.originY >> 16);
            } else {
                dx = RoadNodes.startXs[wp] - (racer.originX >> 16);
                dy = RoadNodes.startYs[wp] - (racer.originY >> 16);
            }

            int angle = Direction.sectorOf(dx, dy);
            // Turns the sector into one of eight arrow frames: e.g. sector 4 gives (8 - 2) % 8 =
            // 6.
            angle = (8 - (angle + 1 >> 1)) % 8;

            int centerX = viewWidth / 2;
            int centerY = 14;
            int radius = 11;
            g.setClip(0, 0, viewWidth, viewHeight);

            // Draw frame
            g.setColor(0);
            // A black rectangle one pixel right and up makes a shadow behind the yellow frame.
            g.drawRect(centerX - radius + 1, centerY - radius - 1,
                    radius * 2 + 1, radius * 2 + 1);
            g.setColor(0xFFFF00);
            g.drawRect(centerX - radius, centerY - radius,
                    radius * 2 + 1, radius * 2 + 1);

            // Draw direction arrow
            g.setClip(centerX - 9, 5, 19, 19);
            // Arrow frames are 19 pixels wide; the shift leaves column 19 * angle inside the clip.
            g.drawImage(ImageLoader.getImage(34),
                    centerX - 8 - 19 * angle - 1, 5, 20);
        }

        if (showMinimap)
            drawMinimap(g, racer);
    }

    private final void drawMessage(Graphics g) {
        // Each race type has its own message id.
        int msgId = TextResources.raceMessageIds[gameState.raceType];
        java.lang.String msg = TextResources.primaryStrings[msgId];
        int y = viewHeight / 3;
        // Splits the message at the first space at or after two characters before the middle,
        // when there is one. The second line keeps that space at its start.
        int spaceIdx = msg.indexOf(" ", msg.length() / 2 - 2);
        // Long messages wrap to two lines, with the second line one font height plus 4 lower; a
        // message with no space after the search point stays on one line.
        if (GameState.largeFont.stringWidth(msg) > viewWidth * 5 / 6 && spaceIdx >= 0) {
            GameCanvas.drawOutlinedText(g, viewWidth / 2, y,
                    msg.substring(0, spaceIdx), 0xF7EF6C, GameState.largeFont, 3);
            y += GameState.largeFont.getHeight() + 4;
            msg = msg.substring(spaceIdx);
        }
        GameCanvas.drawOutlinedText(g, viewWidth / 2, y, msg, 0xF7EF6C, GameState.largeFont, 3);
    }

    // ========== Minimap ==========

    private final void drawMinimap(Graphics g, Vehicle racer) {
        // Bottom-right corner, one pixel in from the view edges.
        int mapX = viewWidth - minimapWidth - 1;
        int mapY = viewHeight - minimapHeight - 1;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(mapX, mapY, minimapWidth + 2, minimapHeight + 2);
        g.setClip(mapX + 1, mapY + 1, minimapWidth + 2, minimapHeight + 2);

        // Shifting by 20 gives the racer's tile, which is also its minimap pixel.
        int racerTileX = racer.originX >> 20;
        int racerTileY = racer.originY >> 20;

        int offsetX;
        // The window centres on the racer but clamps at the map edges: e.g. on an 80-tile map,
        // tile 60 is past 55, so the offset is 30.
        if (racerTileX < minimapWidth / 2) {
            offsetX = 0;
        } else if (racerTileX > mapWidth - minimapWidth / 2) {
            offsetX = mapWidth - minimapWidth;
        } else {
            offsetX = racerTileX - minimapWidth / 2;
        }

        int offsetY;
        if (racerTileY < minimapHeight / 2) {
            offsetY = 0;
        } else if (racerTileY > mapHeight - minimapHeight / 2) {
            offsetY = mapHeight - minimapHeight;
        } else {
            offsetY = racerTileY - minimapHeight / 2;
        }

        // Drawn at minus the window offset, so the clip shows the 50 by 50 part around the racer.
        g.drawImage(minimapImage, mapX + 1 - offsetX, mapY + 1 - offsetY, 20);

        // Draw waypoints
        g.setColor(0x00FF00);
        // Outside node mode 1 every flagged node on the path is drawn and the current one is
        // highlighted; in mode 1 only the player's next node is drawn.
        if (RoadNodes.mode != 1) {
            for (int i = 0; i < RoadNodes.pathCount; i++) {
                int wp = RoadNodes.path[i];
                if ((RoadNodes.flags[wp] & 1) != 0) {
                    drawMinimapActor(g, wp, mapX, mapY, offsetX, offsetY, wp == RoadNodes.current);
                }
            }
        } else if (gameState.player.laneIndex < RoadNodes.pathCount) {
            int wp = gameState.player.laneIndex;
            drawMinimapActor(g, RoadNodes.path[wp], mapX, mapY, offsetX, offsetY, true);
        }

        // Draw opponents
        g.setClip(mapX + 1, mapY + 1, viewWidth, viewHeight);
        // Opponents are 3 by 3 outlines centred on their tiles; negative tile coordinates are
        // skipped.
        g.setColor(0xFF4040);
        for (int i = 0; i < GameState.opponentCount; i++) {
            Orientation car = GameState.cars[i];
            int cx = car.originX >> 20;
            int cy = car.originY >> 20;
            if (cx >= 0 && cy >= 0) {
                g.drawRect(mapX + cx - offsetX - 1,
                        mapY + cy - offsetY - 1, 2, 2);
            }
        }

        // Draw player
        g.setColor(0);
        // The player's outline is not shifted back by one like the opponents', so it starts at the
        // racer's tile.
        g.drawRect(mapX + racerTileX - offsetX,
                mapY + racerTileY - offsetY, 2, 2);
    }

    private final void drawMinimapActor(Graphics g, int waypointIdx,
            int mapX, int mapY, int offsetX, int offsetY,
            boolean highlight) {
        // Node midpoint in tiles, then its distance from the window centre.
        int mx = (RoadNodes.startXs[waypointIdx] + RoadNodes.endXs[waypointIdx]) / 2 >> 4;
        int my = (RoadNodes.startYs[waypointIdx] + RoadNodes.endYs[waypointIdx]) / 2 >> 4;

        int dx = mx - (offsetX + minimapWidth / 2);
        int dy = my - (offsetY + minimapHeight / 2);

        // The highlighted node blinks between 3 and 5 pixels on bit 3 of frameTicks.
        int markerSize = highlight
                ? (GameState.frameTicks >> 3 & 1) == 0 ? 3 : 5
                : 3;

        // If within minimap bounds, draw marker on map
        if (Math.abs(dx) <= minimapWidth / 2 && Math.abs(dy) <= minimapHeight / 2) {
            // Nodes within 25 tiles of the centre on both axes are a filled square centred on the
            // node.
            g.setClip(mapX + 1, mapY + 1, viewWidth, viewHeight);
            g.fillRect(mapX + mx - offsetX - (markerSize >> 1),
                    mapY + my - offsetY - (markerSize >> 1),
                    markerSize, markerSize);
        } else {
            // Draw edge arrow
            int edgeX, edgeY, direction;

            // Others get an arrow on the window edge, on the axis where the node is farther away,
            // with the other coordinate scaled by the slope. E.g. dx 50, dy 20: edgeX 21, edgeY 21
            // * 20 / 50 - 1 = 7, arrow frame 0.
            if (dx > 0 && dx >= Math.abs(dy)) {
                edgeX = minimapWidth / 2 - 4;
                edgeY = edgeX * dy / dx - 1;
                direction = 0;
            } else if (dx < 0 && -dx >= Math.abs(dy)) {
                edgeX = -minimapWidth / 2 + 1;
                edgeY = edgeX * dy / dx - 1;
                direction = 2;
            } else if (dy > 0 && Math.abs(dx) <= dy) {
                edgeY = minimapHeight / 2 - 4;
                edgeX = edgeY * dx / dy - 1;
                direction = 3;
            } else {
                edgeY = -minimapHeight / 2 + 1;
                edgeX = edgeY * dx / dy - 1;
                direction = 1;
            }

            // Edge positions are relative to the window centre until here.
            edgeX += mapX + minimapWidth / 2;
            edgeY += mapY + minimapHeight / 2;

            // Arrow frames are 5 by 5 in one row: 0 right, 1 up, 2 left, 3 down.
            g.setClip(edgeX, edgeY, 5, 5);
            g.drawImage(ImageLoader.getImage(52),
                    edgeX - 5 * direction, edgeY, 20);
        }
    }
}
