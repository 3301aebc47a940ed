/*
 * Runs one race. loadLevel reads a race description and a map from resources over several calls.
 * After that, updateFrame is called once per frame with the elapsed milliseconds; it moves
 * pedestrians, boats, traffic, AI racers and the player, resolves wall and body collisions, and
 * advances lap counts, ranking and the race phase. Origins are 16.16 fixed point and cells are 16
 * whole units wide, so shifting a coordinate right by 20 gives a cell index. updateCar and
 * updateOpponent write a candidate position into the static scratchX and scratchY, which hitsWall,
 * bounceFromTiles and testBodyAt read and adjust before it is committed. setCarType comes before
 * loading, and loadSounds comes before any play method.
 */
package com.dalritix.game;

import java.io.DataInputStream;
import java.io.IOException;
import com.dalritix.mm3.mobiles.nokia6600.ImageLoader;
import com.dalritix.shared.Direction;
import com.dalritix.shared.Random;
import com.dalritix.shared.mobiles.nokia6600.BaseCanvas;
import com.dalritix.shared.mobiles.nokia6600.SoundPlayer;

/**
 * The static bounds, corner and scratch fields are shared by every instance, so only one collision
 * test can be in progress at a time.
 */
public class RaceScene
{

    /**
     * Holds the cell grid, node graph and tile lookups for the current map; loadLevel calls
     * resetCells on it before the new map is read.
     */
    public NavMap track = new NavMap();
    /**
     * Zero-based map number: the race file stores it one higher, and the map resource name adds
     * the one back.
     */
    public byte   mapIndex;
    public Vehicle player = new Vehicle(10, 16);
    /**
     * Race start time from System.currentTimeMillis. It is not assigned in this class, and phase 0
     * ends once more than 4000 ms have passed since it.
     */
    public long   raceTimer;

    /**
     * Phase is 0 while waiting for the start and 1 while racing. It becomes 2 or 3 once the player
     * finishes or time runs out, and updateFrame returns at once in phase 4.
     */
    public byte   phase;

    /**
     * Indexed by an opponent's progress, which loadLevel numbers from 1, so index 0 stays false
     * here. An entry turns true when that opponent completes pathCount laps. With three entries,
     * at most two opponents fit.
     */
    private boolean[] lapCheckpoint = new boolean[3];
    /**
     * Corner coordinates of the two boxes in boxesOverlap, in 1/256 units.
     */
    private static int[] boundsX1 = new int[4]
        , boundsX2 = new int[4]
        , boundsY1 = new int[4]
        , boundsY2 = new int[4]
        ;

    /**
     * Handles from SoundPlayer, -1 until loadSounds fills them in.
     */
    private int driftSoundId = -1;
    private int crashSoundId = -1;
    private int explosionSoundId = -1;
    private int skidSoundId = -1;
    private int impactSoundId = -1;
    private int chimeSoundId = -1;
    private int startSoundId = -1;
    private boolean driftFlag = false;
    private long animTimer = 0;

    /**
     * Race kind. 0 and 1 count as practice, 3 scores elapsed time, 2 and 3 choose the best-time
     * table row, and 1 halves the player's lap count at the end. The value is also part of the
     * race resource name.
     */
    public byte raceType     = 3;
    public byte challengeMode;
    /**
     * Set to the course number only for practice races.
     */
    private int cacheKey;
    /**
     * Stage of loadLevel: 0 through 3 are successive steps, and 4 is handled like 0, so a further
     * call starts a new load.
     */
    public int loadStep;
    /**
     * Left open between step 0 and step 1, because step 1 carries on reading the map stream where
     * step 0 stopped.
     */
    public DataInputStream raceFile;
    /**
     * True when the race file's racerCount is above zero; updateFrame runs junctions, traffic and
     * traffic car updates only when this is set and phase is not 0.
     */
    public static boolean hasRacers;
    private static int racerCount;

    /**
     * Player in slot 0 and opponents after it, reordered by sortSprites into ranking order; with
     * three slots, at most two opponents fit.
     */
    public Car[] vehicles = new Car[3];

    /**
     * Result in hundredths of a second: elapsed time for raceType 3, time used of the limit
     * otherwise. It is set only when the player finishes into phase 2.
     */
    public int score;
    // player's position in the race ranking, 1-based
    public int curLap;
    /**
     * Milliseconds left of the post-finish pause; it starts at 500 and is decremented in phases 2
     * and 3.
     */
    public int countdown;
    /**
     * Race clock in milliseconds: with a limit it counts down from timeLimit, otherwise it counts
     * elapsed time up from zero.
     */
    public int countdownMax;
    /**
     * Limit in milliseconds, the race file's seconds times 1000; left unchanged when the file
     * gives zero.
     */
    public int timeLimit;
    private boolean hasTimeLimit;
    /**
     * Time of the last sortSprites call in milliseconds; zeroed during loading.
     */
    public long updateTimer;

    /**
     * scratchX and scratchY hold the candidate 16.16 position during a car update, and collPtX and
     * collPtY hold the four box corners tested by bounceFromTiles.
     */
    private static int scratchX
        , scratchY
        , tmpX2
        , tmpY2
        , collPtX[] = new int[4]
        , collPtY[] = new int[4]
        ;

    /**
     * Also chooses RoadNodes.lineMode in setupRace and the last argument that loadLevel passes to
     * readNodes.
     */
    public boolean isPractice() {
        return (raceType == 0 || raceType == 1);
    }



    /**
     * Input hooks forward to the player: brake to brake, accelerate to reverse, coast to
     * throttleUp and steerCenter to throttleDown.
     */
    public void brake() {player.brake();}
    public void accelerate() {player.reverse();}
    public void coast() {player.throttleUp();}
    public void steerCenter() {player.throttleDown();}


    /**
     * Stores the race kind and speed mode and resets phase to 0; it loads nothing, so loadLevel
     * follows with loadStep at 0 or 4.
     */
    public void setupRace(byte mode, byte speedMode) {
        raceType = mode;
        challengeMode = speedMode;
        phase = 0;
        // Practice races use line mode 1, all others 0.
        RoadNodes.lineMode = isPractice() ? (byte)1 : (byte)0;
        clearDriftFlag();
    }

    /**
     * idx indexes carSprites and carSpecs and is kept in player.distance, then copied to every
     * racer. collideWithBodies reads carSpecs[idx][4], so each row needs at least five entries.
     */
    public void setCarType(byte idx) {
        player.distance = idx;
        player.spriteIndex = GameState.carSprites[idx];
        player.setParams(GameState.carSpecs[idx][0],
            GameState.carSpecs[idx][1],
            GameState.carSpecs[idx][2],
            GameState.carSpecs[idx][3]);
        player.reset();
    }

    // Loads the race in several steps, one step per call.
    public void loadLevel(int courseNum)
{
    try {
        switch (this.loadStep) {
        case 0:
        case 4:
            int playerX = 0;
            int playerY = 0;
            int heading = 0;

            this.track.resetCells();

            // The course number is padded to two digits: raceType 3 with course 7 opens
            // /res/race_3_07.asc, and course 12 opens /res/race_3_12.asc.
            this.raceFile = new DataInputStream(this.getClass().getResourceAsStream(
                "/res/race_" + raceType + "_"+ (courseNum < 10?"0"+courseNum:""+courseNum) + ".asc"
            ));
            // The header is read with iosInt in fixed order: map number, map flag, decrement, the
            // flag un (zero means a path follows), racerCount, time limit in seconds, opponent
            // count, then the player's x, y and heading.
            this.mapIndex = (byte)(iosInt(this.raceFile) - 1);
            byte mapFlag = (byte)iosInt(this.raceFile);
            byte iType = (byte)iosInt(this.raceFile);
            byte un = (byte)iosInt(this.raceFile);
            // racerCount feeds hasRacers and, in step 1, Traffic.setCarCount; racerCnt is the
            // number of opponent records that follow.
            racerCount = (byte)iosInt(this.raceFile);
            int rTime = iosInt(this.raceFile);
            int racerCnt = iosInt(this.raceFile);
            playerX = iosInt(this.raceFile);
            playerY = iosInt(this.raceFile);
            heading = iosInt(this.raceFile);
            this.player.lapCount = 0;
            // Whole-unit file coordinates become 16.16 by shifting left 16.
            this.player.setPosition(playerX<<16, playerY<<16, heading);
            GameState.opponentCount = racerCnt;
            // Each opponent record gives x, y, heading and difficulty. Racers are taken from
            // GameState.cars, so that array needs at least racerCnt entries.
            for (int i = 0; i < racerCnt; i++)  {
                playerX = iosInt(this.raceFile);
                playerY = iosInt(this.raceFile);
                heading = iosInt(this.raceFile);
                int difficulty = iosInt(this.raceFile);
                AiDriver racer = GameState.cars[i];
                racer.applyDifficulty(difficulty);
                racer.setPosition(playerX<<16, playerY<<16, heading);
                // progress numbers opponents from 1 and is both the bit tested in RoadNodes.flags
                // and the lapCheckpoint index.
                racer.progress = i+1;
                // Opponents copy the player's car type, so setCarType has to run before this step.
                racer.distance = this.player.distance;
                // Sprite offsets alternate: opponent 0 gets the player's sprite plus 4, opponent 1
                // plus 8, opponent 2 plus 4 again.
                racer.spriteIndex = this.player.spriteIndex +
                ((1+(i%2)) << 2);
                racer.laneIndex = 0;
                racer.lapCount = 0;
            }
            // mapFlag is in effect only while readPath runs; a few steps below, mode is
            // overwritten from raceType.
            RoadNodes.mode = mapFlag;
            RoadNodes.decrement = iType;
            RoadNodes.radius = 24;
            if (un == 0)    {   RoadNodes.readPath(this.raceFile);}
            hasRacers = racerCount > 0;
            // A zero time means no limit, and the clock then counts up from zero; otherwise 90
            // seconds sets both timeLimit and countdownMax to 90000 ms.
            if (rTime == 0) {
                this.hasTimeLimit = false;
                this.countdownMax = 0;
            } else  {
                this.hasTimeLimit = true;
                this.countdownMax = (this.timeLimit = rTime * 1000);
            }
            // raceType 2 uses mode 0, in which opponents re-target the nearest flagged node; every
            // other type uses mode 1, the path waypoint at laneIndex.
            RoadNodes.mode = (raceType == 2) ? (byte)0 : (byte)1;
            this.raceFile.close();
            if (isPractice())   {this.cacheKey = courseNum;}
            // The map resource is level0 followed by mapIndex plus one, so mapIndex 2 opens
            // /res/level03.map.
            this.raceFile = new DataInputStream(this.getClass().getResourceAsStream(
                "/res/level0" + (this.mapIndex+1) + ".map"
            ));
            // These readers consume the map stream in order, and step 1 continues where
            // Junctions.load stops, so the order across both steps must match the file.
            this.track.loadMap(this.raceFile, this.mapIndex);
            PedestrianPool.readSpawns(this.raceFile, this.track);
            PedestrianPool.resetAll();
            Breakables.loadBreakables(
                this.raceFile, this.track.cells, GameState.gridSize, GameState.cellSize,
                this.track.width, this.track.height
            );
            RoadNodes.readNodes(
                this.raceFile, this.track.cells, GameState.gridSize, GameState.cellSize, !isPractice()
            );
            RoadNodes.clearFlags();

            ObjectLayout.readLayout(this.raceFile, this.track.cells,
                GameState.gridSize, GameState.cellSize, this.track.width, this.track.height
            );
            Junctions.load(
                this.raceFile, this.track.cells, GameState.gridSize, GameState.cellSize
            );
            this.loadStep = 1;
        break;
        case 1:
            // Step 1 resumes the open map stream with traffic lights, nodes and boats, then builds
            // the initial ranking.
            Traffic.setCarCount(racerCount);
            Traffic.reset(this.player.spriteIndex);
            TrafficLights.load(
                this.raceFile, this.track.cells, GameState.gridSize, GameState.cellSize,
                this.track.width, this.track.height
            );
            this.track.loadNodes(this.raceFile);
            // The count includes the player, hence opponentCount + 1.
            RoadNodes.rebuild(GameState.opponentCount+1);
            RoadNodes.findNearest(this.player);
            Boats.load(this.raceFile, this.track.width);
            // Each opponent gets a first route toward its path waypoint, which needs the nodes
            // just read.
            for (int i = 0; i < GameState.opponentCount; i++) {
                this.steerToWaypoint(GameState.cars[i], true);
            }
            // The ranking starts with the player first; sortSprites then reorders it and sets
            // curLap.
            this.vehicles[0] = this.player;
            for (int j = 0; j < GameState.opponentCount; j++) {
                this.vehicles[j+1] = GameState.cars[j];
            }
            this.sortSprites();
            this.updateTimer = 0;
            GameState.playerCellX = -1;
            GameState.playerCellY = -1;
            this.raceFile.close();
            this.loadStep = 2;
        break;
        case 2:
            // Sprites for the chosen car are loaded in a call of their own, separate from parsing.
            ImageLoader.loadSprites(this.player.spriteIndex);
            this.loadStep = 3;
        break;
        case 3:
            // Step 3 only requests garbage collection and marks loading finished.
            System.gc();
            System.gc();
            System.gc();
            this.loadStep = 4;
        break;
        default :
        }
    } catch (Exception e) {
        // Any failure, including a missing resource or a file that ends early, is rethrown as a
        // RuntimeException carrying only the original message.
        throw new RuntimeException(e.getMessage());
    }
}

    public void updateFrame(int delta) {
        // delta is the elapsed time in milliseconds; a zero delta skips the whole frame.
        if (delta == 0) return;
        if (this.phase == 4) return;
        // Pedestrians update around the player's whole-unit position, offset by 9 on each axis.
        PedestrianPool.update(this.track, delta, (this.player.originX>>16)+9, (this.player.originY>>16)+9);
        Boats.update(delta, this.track.width<<4);
        if (hasRacers && this.phase != 0) {
            Junctions.updateTimers();
            // Above speed 0x1E8480, Traffic gets the view size as is and a last argument of true;
            // at or below it, both sizes are doubled.
            int camScale = (this.player.getSpeed() > 0x1E8480) ? 0 : 1;
            Traffic.updateCars(this.player.originX, this.player.originY,
                    this.player.angle, GameRenderer.viewWidth<<camScale,
                    GameRenderer.viewHeight<<camScale, camScale == 0);
            for (int i = 0; i < Traffic.activeCount; i++) {
                this.updateOpponent(Traffic.activeCars[i], delta);
            }
        }
        // Crash state is captured before the update, so startDrift fires only on the frame the
        // player goes from not crashed to crashed.
        boolean playerWasDead = this.player.isCrashed();
        this.player.update(this.track, delta);
        this.updateCar(this.player, delta);
        Breakables.checkHit(delta, this.track, this.player);
        TrafficLights.collect(delta, this.track, this.player);
        if (this.player.isCrashed() && !playerWasDead) {
            this.startDrift();
        }
        if (Breakables.wasHit() || TrafficLights.isLoaded()) {
            this.playBoom();
            BaseCanvas.onKeyInput(100, 500);
        }
        switch (this.phase) {
        case 0:
            // After 4000 ms, opponent i waits i*8 frames before moving, so the second opponent
            // starts 8 frames after the first; checkpoints are cleared for the new race.
            if (System.currentTimeMillis() - this.raceTimer > 4000L) {
                for (int i = 0; i < GameState.opponentCount; i++) {
                    GameState.cars[i].lookAhead = i * 8;
                }
                for (int i = 0; i < this.lapCheckpoint.length; ++i) {
                    this.lapCheckpoint[i] = false;
                }
                this.phase = 1;
            }
            break;
        case 1:
            // With a limit the clock drops by delta, otherwise it rises: with countdownMax at
            // 60000 and delta 40, it goes to 59960.
            this.countdownMax += (this.hasTimeLimit ? -delta : delta);
            for (int i = 0; i < GameState.opponentCount; i++) {
                AiDriver oppo = GameState.cars[i];
                // Opponent pairs are tested in both orders, once with each as car1; only contacts
                // with the player give sound and the onKeyInput call.
                if (collideCars(oppo, this.player)) {
                    this.playBoom();
                    BaseCanvas.onKeyInput(100, 500);
                }
                for (int j = 0; j < GameState.opponentCount; j++) {
                    if (i != j) {
                        this.collideCars(oppo, GameState.cars[j]);
                    }
                }
                // When an opponent advances to its next node, mode 1 steers it to its path
                // waypoint and any other mode to the nearest node flagged for it.
                if (RoadNodes.tryAdvance(oppo)) {
                    if (RoadNodes.decrement == 0) {
                        if (RoadNodes.mode == 1) {
                            this.steerToWaypoint(oppo, true);
                        }
                        else    {
                            this.steerToNearestWaypoint(oppo, true);
                        }
                    }       else    {
                        if (RoadNodes.mode == 1)    {
                            this.steerToWaypoint(oppo, true);
                        }
                        else    {this.steerToNearestWaypoint(oppo, true);
                        }
                    }
                    // An opponent that reaches pathCount laps marks its checkpoint, which later
                    // turns the player's finish into phase 3.
                    if (oppo.lapCount == RoadNodes.pathCount) {
                        this.lapCheckpoint[oppo.progress] = true;
                        this.playChime();
                    }
                    this.sortSprites();
                }
            }
            this.updateRacers(delta);
            // Each player advance plays the start tone; with decrement 0, every opponent then
            // re-targets its path waypoint.
            if (RoadNodes.tryAdvance(this.player)) {
                this.playFinish();
                if (RoadNodes.decrement == 0) {
                    for (int i = 0; i < GameState.opponentCount; i++) {
                        this.steerToWaypoint(GameState.cars[i], true);
                    }
                }
                // On the final lap, phase becomes 3 if any opponent has already finished, else it
                // stays 2.
                if (this.player.lapCount == RoadNodes.pathCount && this.phase == 1) {
                    this.phase = 2;
                    for (int i = 1; i < this.lapCheckpoint.length; ++i) {
                        if (this.lapCheckpoint[i]) {
                            this.phase = 3;
                            break;
                        }
                    }
                    if (this.phase == 2) {
                        if (raceType == 1) {
                            this.player.lapCount /= 2;
                        }
                        this.impactSound();
                        this.countdown = 500;
                        if (raceType == 3) {
                            // Example: raceType 3 finishing at 83450 ms elapsed scores 8345. With
                            // a 90000 ms limit and 6550 ms left, the score is (90000 - 6550) / 10
                            // = 8345.
                            this.score = this.countdownMax / 10;
                        }       else    {
                            this.score = (this.timeLimit - this.countdownMax) / 10;
                        }
                        if (raceType == 3 || raceType == 2) {
                            int type = (raceType == 3) ? 0 : 1;
                            // A lower score replaces the stored best for the selected race, row 0
                            // for raceType 3 and row 1 for raceType 2; the cast to short keeps
                            // only the low 16 bits.
                            if (this.score < GameState.timeLimits[type][GameState.selectedRace]) {
                                GameState.timeLimits[type][GameState.selectedRace] = (short)this.score;
                            }
                        }
                    }
                }
                else    {
                    // A lap that is not the last shows the message for 1500 ms, which is counted
                    // down by delta below.
                    GameState.messageTime = 1500;
                }
                this.sortSprites();
            }
            RoadNodes.findNearest(this.player);
            if (GameState.messageTime > 0) {
                GameState.messageTime -= delta;
            }
            // Running out of time ends the race in phase 3 with no score set.
            if (this.hasTimeLimit && this.countdownMax <= 0) {
                this.playChime();
                if (this.raceType == 1) {
                    this.player.lapCount /= 2;
                }
                this.phase = 3;
            }
            break;
        case 2:
        case 3:
            if (this.countdown > 0) {
                this.countdown -= delta;
            }
            // After the finish, reverse is called while speed is positive and brake while it is
            // negative; at zero speed neither is called.
            if (this.player.getSpeed() > 0) {
                this.player.reverse();
            }       else if (this.player.getSpeed() < 0) {
                this.player.brake();
            }
            break;
        }
        // These run every frame in all phases except 4, phase 0 included.
        Breakables.update(delta, this.track);
        TrafficLights.advance(delta, this.track);
        // A pending sound id from SoundPlayer is played at the end of each frame.
        if (SoundPlayer.pendingSound != -1) {
            SoundPlayer.playSound(SoundPlayer.pendingSound, 1);
        }
    }

    // Orders the vehicles by lap count and updates the player's position.
    private final void sortSprites() {
        // Walks from index 1 up to the last, moving each vehicle left past neighbours with fewer
        // laps; equal lap counts keep their order. The player's index plus one goes to curLap.
        int i = 1;
        // Example: laps 2, 5, 5 with the player first. The second entry moves ahead of the player,
        // and the third stops behind the equal 5, giving 5, 5, 2, so curLap is 3.
        while (i <= GameState.opponentCount) {
            Car key = this.vehicles[i];
            int j;
            for (j = i; j > 0 && this.vehicles[j-1].lapCount < key.lapCount; --j)
            {
                this.vehicles[j] = this.vehicles[j-1];
            }
            this.vehicles[j] = key;
            ++i;
        }
        for (int k = 0; k < GameState.opponentCount + 1; ++k) {
            if (this.vehicles[k] == this.player) {
                this.curLap = k + 1;
                break;
            }
        }
        // Recorded on every sort, including the ones made during loading.
        this.updateTimer = System.currentTimeMillis();
    }

    // Reads the next decimal number, skipping any non-digit bytes before it.
    public static final int iosInt(DataInputStream ios) throws IOException {
        // c starts at 0, which is outside 48 to 57, so the first loop always reads. Bytes above
        // 127 are negative and skipped, and so is a minus sign, so "-5" reads as 5.
        byte c = 0;
        while (c < 48 || c > 57)   {c = ios.readByte();}
        int n = c - 48;
        // The loop ends after consuming the first non-digit, so "12," returns 12 and the next call
        // starts after the comma. A stream that ends right after the last digit throws
        // EOFException from readByte.
        while (c >= 48 && c <= 57) {
            c = ios.readByte();
            if (c < 48 || c  > 57)   {continue;}
            n = (n * 10) + c - 48;
        }
        return n;
    }

    private final void updateRacers(int delta) {
        for (int i = 0; i < GameState.opponentCount; i++) {
            AiDriver racer = GameState.cars[i];
            // lookAhead counts the frames of start delay; while it is positive, the racer is
            // neither steered nor moved.
            if (racer.lookAhead > 0) {
                racer.lookAhead--;
                continue;
            }
            racer.steer();
            this.updateCar(racer, delta);
            // A stuck racer that is not pathing advances its path; one already pathing gets a
            // fresh route, and the false given here reaches recordPath as true.
            if (racer.isStuck()) {
                if (!racer.pathing) {
                    racer.advancePath();
                }       else    {
                    this.steerToWaypoint(racer, false);
                }
            }
            // origin >> 16 gives whole units; dividing by GameState.cellSize, which must be
            // nonzero, gives the cell compared against GameState.viewCellX and GameState.viewCellY, a 2
            // by 2 block where breakable and traffic light checks run.
            int col1 = racer.originX >> 16;
            int row1 = racer.originY >> 16;
            col1 /= GameState.cellSize;
            row1 /= GameState.cellSize;
            if (col1 >= GameState.viewCellX && col1 <= GameState.viewCellX + 1) {
                if (row1 >= GameState.viewCellY && row1 <= GameState.viewCellY + 1) {
                    Breakables.checkHit(delta, this.track, racer);
                    TrafficLights.collect(delta, this.track, racer);
                }
            }
        }
    }

    /**
     * Targets the midpoint of the path node at the car's laneIndex, so a node from (100, 40) to
     * (120, 60) gives (110, 50). An index at or past pathCount does nothing, and force is inverted
     * on the way to moveRacerTo.
     */
    private final void steerToWaypoint(AiDriver car, boolean force) {
        int pidx = car.laneIndex;
        if (pidx < RoadNodes.pathCount) {
            int node = RoadNodes.path[pidx];
            int tx = (RoadNodes.startXs[node] + RoadNodes.endXs[node]) / 2;
            int ty = (RoadNodes.startYs[node] + RoadNodes.endYs[node]) / 2;
            this.moveRacerTo(car, tx, ty, !force);
        }
    }

    /**
     * Among nodes whose flags have bit car.progress set, picks the one whose midpoint is closest
     * to the car in whole units by |dx| + |dy|; ties keep the lower index. With no such node, the
     * target stays (0, 0).
     */
    private final void steerToNearestWaypoint(AiDriver car, boolean force) {
        int ox = car.originX >> 16;
        int oy = car.originY >> 16;
        int tx = 0;
        int ty = 0;
        int dist = Integer.MAX_VALUE;
        for (int i = 0; i < RoadNodes.nodeCount; i++) {
            int node = i;
            // & binds looser than <<, so this tests flags & (1 << progress).
            if ((RoadNodes.flags[node] & 1 << car.progress) == 0) {
                continue;
            }
            int cx = RoadNodes.startXs[node];
            int cy = RoadNodes.startYs[node];
            int ex = RoadNodes.endXs[node];
            int ey = RoadNodes.endYs[node];
            cx = (cx + ex) / 2;
            cy = (cy + ey) / 2;
            int dx = ox - cx;
            int dy = oy - cy;
            // manhattan dist. heuristic
            dx = Math.abs(dx) + Math.abs(dy);
            if (dx >= dist) {
                continue;
            }
            tx = cx;
            ty = cy;
            dist = dx;
        }
        this.moveRacerTo(car, tx, ty, !force);
    }

    /**
     * Routes from the node nearest the car to the node nearest the target using track.findPath
     * into a 40-entry buffer, then hands the n nodes to recordPath. An
     * ArrayIndexOutOfBoundsException from either call is caught and ignored, so the call just
     * ends.
     */
    private final void moveRacerTo(AiDriver car, int tx, int ty, boolean force) {
        int node1 = this.track.nearestNode((short)(car.originX >> 16),
                (short)(car.originY >> 16));
        int node2 = this.track.nearestNode((short)tx, (short)ty);
        try {
            short[] gc = new short[40];
            int n = this.track.findPath(gc, (short)node1, (short)node2);
            car.recordPath(this.track, gc, n, force);
        } catch (ArrayIndexOutOfBoundsException exc) {
        }
    }

    /**
     * Moves one active traffic car per frame, not scaled by delta. Its 1/256-unit position plus
     * velocity becomes the 16.16 candidate, and walls are then handled as for cars.
     */
    private final void updateOpponent(TrafficCar m, int delta) {
        // + binds tighter than <<, so this is (posX + velocityX) << 8.
        this.scratchX = m.posX + m.velocityX << 8;
        this.scratchY = m.posY + m.velocityY << 8;
        if (m.velocityX != 0 || m.velocityY != 0) {
            m.computeDirection();
            if (this.hitsWall(m)) {
                this.bounceFromTiles(m);
            }
            m.posX = this.scratchX >> 8;
            m.posY = this.scratchY >> 8;
            // Per frame, velocity keeps 19/20, so 2560 becomes 2432. The spin in lane is added
            // into wait and then keeps 7/8, and bits 16 to 19 of wait give the 16-step angle, so a
            // lane of 65536 turns the car one step.
            m.velocityX = m.velocityX * 19 / 20;
            m.velocityY = m.velocityY * 19 / 20;
            m.wait += m.lane;
            m.lane = m.lane * 7 / 8;
            m.angle = (m.wait >> 16) & 0xF;
            // Traffic cars in the 2 by 2 cell block from viewCellX, viewCellY also test breakables
            // and traffic lights.
            int col2 = (m.posX >> 8) / GameState.cellSize;
            int row2 = (m.posY >> 8) / GameState.cellSize;
            m.originX = m.posX << 8;
            m.originY = m.posY << 8;
            if (col2 >= GameState.viewCellX && col2 <= GameState.viewCellX + 1) {
                if (row2 >= GameState.viewCellY && row2 <= GameState.viewCellY + 1) {
                    Breakables.checkHit(delta, this.track, m);
                    TrafficLights.collect(delta, this.track, m);
                }
            }
        }
        // Origins are resynced and body collisions run even for a car at rest, so it still picks
        // up velocity from contacts.
        m.originX = m.posX << 8;
        m.originY = m.posY << 8;
        this.collideWithBodies(m);
    }

    /**
     * Displacement is velocity * delta / 1024, so a velocity of 65536 over 16 ms moves 1024, which
     * is 1/64 of a unit. hitsWall is a quick probe, and only when it reports a wall does
     * bounceFromTiles push the candidate out and reflect velocity.
     */
    private final void updateCar(Car car, int delta) {
        // braking is cleared each frame; the first body contact after this stores its midpoint in
        // cellCol and cellRow, and later contacts leave it.
        car.braking = false;
        this.scratchX = car.originX + (delta * (car.velocityX >> 5) >> 5);
        this.scratchY = car.originY + (delta * (car.velocityY >> 5) >> 5);
        this.tmpX2 = car.originX;
        this.tmpY2 = car.originY;
        car.computeDirection();
        if (this.hitsWall(car) && this.bounceFromTiles(car)) {
            this.playBoom();
            BaseCanvas.onKeyInput(100, 500);
        }
        // The candidate, as adjusted by bounceFromTiles, is committed before body collisions so
        // they test the new position.
        car.originX = this.scratchX;
        car.originY = this.scratchY;
        if (this.collideWithBodies(car)) {
            this.playCrash();
            BaseCanvas.onKeyInput(100, 500);
        }
    }

    /**
     * Tests me against the 20 Traffic.cars slots, skipping itself and slots whose speed is -1.
     * isBlocked() decides the casts below: it must be true only for a Car and false only for a
     * TrafficCar, or they throw ClassCastException.
     */
    private boolean collideWithBodies(Orientation me) {
        boolean hit = false;
        for (int i = 0; i < 20; i++) {
            TrafficCar other = Traffic.cars[i];
            if (other == me || other.speed == -1) {
                continue;
            }
            // Coarse filter in 1/256 units: 5120 is 20 whole units. Here y is compared with posY -
            // 8, while the exact test uses posY - 2048, which is 8 whole units.
            if (Math.abs((me.originX >> 8) - other.posX) > 5120) {
                continue;
            }
            if (Math.abs((me.originY >> 8) - (other.posY - 8)) > 5120) {
                continue;
            }
            // blocker or neighbor is stored once the coarse test passes, whether or not the boxes
            // turn out to overlap.
            if (me.isBlocked()) {
                other.blocker = (Car)me;
            }       else {
                other.neighbor = (TrafficCar)me;
            }
            // accurate collision test
            hit = this.boxesOverlap(me.originX >> 8, me.originY >> 8,
                    me.angle, me, other.posX, other.posY - 2048, other.angle, other);
            if (hit) {
                if (me.isBlocked()) {
                    Car playerCar = (Car)me;
                    if (!playerCar.braking) {
                        playerCar.braking = true;
                        // The first contact this frame stores the midpoint of the two centres in
                        // whole units.
                        playerCar.cellCol = ((me.originX >> 16) + (other.posX >> 8)) / 2;
                        playerCar.cellRow = ((me.originY >> 16) + (other.posY >> 8)) / 2;
                    }
                    BaseCanvas.onKeyInput(100, 500);
                }
                // classic (sort of) reflection
                int dx = other.posX - (me.originX >> 8);
                int dy = other.posY - 2048 - (me.originY >> 8);
                int dist = Random.sqrt(dx * dx + dy * dy);
                // Coincident centres have no normal, so the response is skipped even though hit is
                // true.
                if (dist == 0) {
                    continue;
                }
                int nx = (dx << 8) / dist;
                int ny = (dy << 8) / dist;
                // f1 adds both bodies' absolute normal speeds, then divides by 512 and again by 4.
                int f1 = (Math.abs(((me.velocityX >> 8) * nx + (me.velocityY >> 8) * ny)) +
                        Math.abs((other.velocityX * nx + other.velocityY * ny))) >> 9;
                f1 = f1 / 4;
                int f2 = (me.velocityX >> 8) * (-ny) + (me.velocityY >> 8) * nx >> 8;
                if (me.isBlocked()) {
                    // A Car keeps its velocity times carSpecs[type][4] / 256. The traffic car gets
                    // an impulse along the normal, clamped to 2560 per axis, and if both parts are
                    // under 96, the larger, or vy on a tie, is raised to 256 so it always moves.
                    int courseIdx = ((Car)me).distance;
                    me.velocityX = me.velocityX * GameState.carSpecs[courseIdx][4] >> 8;
                    me.velocityY = me.velocityY * GameState.carSpecs[courseIdx][4] >> 8;
                    int nf1 = f1 * 3 / 4 * GameState.carSpecs[courseIdx][4] >> 8;
                    int vx = nf1 * nx >> 7;
                    int vy = nf1 * ny >> 7;
                    int fx = (vx > 0) ? 1 : -1;
                    vx = Math.min(Math.abs(vx), 2560);
                    int fy = (vy > 0) ? 1 : -1;
                    vy = Math.min(Math.abs(vy), 2560);
                    if (vx < 96 && vy < 96) {
                        if (vx > vy) {
                            vx = 256;
                        }
                        else    {
                            vy = 256;
                        }
                    }
                    other.velocityX = vx * fx;
                    other.velocityY = vy * fy;
                    // A random spin of plus or minus 1 << 16 turns the struck car one angle step
                    // on its next update, decaying by 7/8 after that.
                    other.lane = ((Random.nextInt() & 0x1) * 2 - 1) << 16;
                    Traffic.addActive(other);
                }
                else {
                    // Traffic against traffic: half of f1 reflected back along the normal, plus
                    // me's tangential part, divided by 4 and clamped per axis to plus or minus
                    // 4096.
                    f1 /= 2;
                    int nx2 = (-f1 * nx + f2 * (-ny)) >> 2;
                    int ny2 = (-f1 * ny + f2 * nx) >> 2;
                    nx2 = ((nx2>0)?1:-1) * Math.min(Math.abs(nx2), 4096);
                    ny2 = ((ny2>0)?1:-1) * Math.min(Math.abs(ny2), 4096);
                    me.setVelocity(nx2, ny2);
                }
            }
        }
        return hit;
    }

    /**
     * Resolves contact between two Cars with a coarse check of 20 units (20480 << 6 in 16.16),
     * then the box test. Each car takes the shared normal speed in opposite directions, keeps its
     * own tangential part, and is moved one unit apart along the normal. Coincident centres return
     * false.
     */
    private boolean collideCars(Car car1, Car car2) {
        int maxDist = 20480 << 6;
        if (Math.abs(car1.originX - car2.originX) > maxDist) {
            return false;
        }
        if (Math.abs(car1.originY - car2.originY) > maxDist) {
            return false;
        }
        if (!this.boxesOverlap(car1.originX >> 8, car1.originY >> 8,
                car1.angle, car1, car2.originX >> 8, car2.originY >> 8,
                car2.angle, car2)) {
            return false;
        }
        // Shifting the sum right by 17 gives the mean centre in whole units.
        int centerX = car1.originX + car2.originX >> 17;
        int centerY = car1.originY + car2.originY >> 17;
        if (!car1.braking) {
            car1.braking = true;
            car1.cellCol = centerX;
            car1.cellRow = centerY;
        }
        if (!car2.braking) {
            car2.braking = true;
            car2.cellCol = centerX;
            car2.cellRow = centerY;
        }
        int dx = (car2.originX >> 8) - (car1.originX >> 8);
        int dy = (car2.originY >> 8) - (car1.originY >> 8);
        int dist = Random.sqrt(dx * dx + dy * dy);
        if (dist == 0) {
            return false;
        }
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        int tx = -ny;
        int ty = nx;
        int v1n = Math.abs(((car1.velocityX >> 8) * nx + (car1.velocityY >> 8) * ny)) +
            Math.abs(((car2.velocityX >> 8) * nx + (car2.velocityY >> 8) * ny));
        // v1n is the summed absolute normal speed divided by 1024, and both cars leave along the
        // normal at this same speed.
        v1n >>= 10;
        int v1t = (car1.velocityX >> 8) * (-ny) + (car1.velocityY >> 8) * nx >> 8;
        car1.setVelocity(-v1n * nx + v1t * (-ny),
                -v1n * ny + v1t * nx);
        // n has length 256, so n << 8 is one whole unit in 16.16 along the normal.
        car1.originX -= nx << 8;
        car1.originY -= ny << 8;
        int v2t = (car2.velocityX >> 8) * (-ny) + (car2.velocityY >> 8) * nx >> 8;
        car2.setVelocity(v1n * nx + v2t * (-ny),
                v1n * ny + v2t * nx);
        car2.originX += nx << 8;
        car2.originY += ny << 8;
        return true;
    }

    /**
     * Tests two oriented boxes, centred at positions in 1/256 units with half-axes axisA and axisB
     * for each direction, by checking whether any corner of one lies inside the other. A corner p
     * is inside when |p·A| and |p·B| stay within the squared axis lengths, each component padded
     * by 1. Boxes that overlap with no corner inside the other return false.
     */
    private boolean boxesOverlap(int x1, int y1, int dir1, Orientation a,
        int x2, int y2, int dir2, Orientation b) {
        boundsX1[0] = x1 + (a.axisAX[dir1] + a.axisBX[dir1] >> 8);
        boundsX1[1] = x1 + (a.axisAX[dir1] - a.axisBX[dir1] >> 8);
        boundsX1[2] = x1 - (a.axisAX[dir1] + a.axisBX[dir1] >> 8);
        boundsX1[3] = x1 - (a.axisAX[dir1] - a.axisBX[dir1] >> 8);
        boundsX2[0] = x2 + (b.axisAX[dir2] + b.axisBX[dir2] >> 8);
        boundsX2[1] = x2 + (b.axisAX[dir2] - b.axisBX[dir2] >> 8);
        boundsX2[2] = x2 - (b.axisAX[dir2] + b.axisBX[dir2] >> 8);
        boundsX2[3] = x2 - (b.axisAX[dir2] - b.axisBX[dir2] >> 8);
        boundsY1[0] = y1 + (a.axisAY[dir1] + a.axisBY[dir1] >> 8);
        boundsY1[1] = y1 + (a.axisAY[dir1] - a.axisBY[dir1] >> 8);
        boundsY1[2] = y1 - (a.axisAY[dir1] + a.axisBY[dir1] >> 8);
        boundsY1[3] = y1 - (a.axisAY[dir1] - a.axisBY[dir1] >> 8);
        boundsY2[0] = y2 + (b.axisAY[dir2] + b.axisBY[dir2] >> 8);
        boundsY2[1] = y2 + (b.axisAY[dir2] - b.axisBY[dir2] >> 8);
        boundsY2[2] = y2 - (b.axisAY[dir2] + b.axisBY[dir2] >> 8);
        boundsY2[3] = y2 - (b.axisAY[dir2] - b.axisBY[dir2] >> 8);
        // Example: A = (10, 0) and B = (0, 5) give maxAX 11*11 + 1*1 = 122 and maxBX 1*1 + 6*6 =
        // 37; a corner offset of (9, 3) projects to 90 and 15, inside both.
        int maxAX = ((b.axisAX[dir2] >> 8) + 1) * ((b.axisAX[dir2] >> 8) + 1) +
            ((b.axisAY[dir2] >> 8) + 1) * ((b.axisAY[dir2] >> 8) + 1);
        int maxBX = ((b.axisBX[dir2] >> 8) + 1) * ((b.axisBX[dir2] >> 8) + 1) +
            ((b.axisBY[dir2] >> 8) + 1) * ((b.axisBY[dir2] >> 8) + 1);
        for (int i = 0; i < 4; i++) {
            int ax = boundsX1[i] - x2;
            int ay = boundsY1[i] - y2;
            int da = (b.axisAX[dir2] >> 8) * ax + (b.axisAY[dir2] >> 8) * ay;
            if (da < -maxAX || da > maxAX) {
                continue;
            }
            int db = (b.axisBX[dir2] >> 8) * ax + (b.axisBY[dir2] >> 8) * ay;
            if (db < -maxBX || db > maxBX) {
                continue;
            }
            return true;
        }
        maxAX = ((a.axisAX[dir1] >> 8) + 1) * ((a.axisAX[dir1] >> 8) + 1) +
            ((a.axisAY[dir1] >> 8) + 1) * ((a.axisAY[dir1] >> 8) + 1);
        maxBX = ((a.axisBX[dir1] >> 8) + 1) * ((a.axisBX[dir1] >> 8) + 1) +
            ((a.axisBY[dir1] >> 8) + 1) * ((a.axisBY[dir1] >> 8) + 1);
        for (int i = 0; i < 4; i++) {
            int ax = boundsX2[i] - x1;
            int ay = boundsY2[i] - y1;
            int da = (a.axisAX[dir1] >> 8) * ax + (a.axisAY[dir1] >> 8) * ay;
            if (da < -maxAX || da > maxAX) {
                continue;
            }
            int db = (a.axisBX[dir1] >> 8) * ax + (a.axisBY[dir1] >> 8) * ay;
            if (db < -maxBX || db > maxBX) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Edge codes 1, 2, 4 and 8 push a corner one unit past the tile's low-y, high-x, high-y or
     * low-x face and flip one velocity axis. Codes 16 to 128 slide along a diagonal and swap the
     * velocity axes, and codes 256 to 2048 handle a tile corner lying inside the body. Returns
     * true when any corner lies in a nonzero tile.
     */
    private boolean bounceFromTiles(Orientation car)
    {
        collPtX[0] = this.scratchX + car.axisAX[car.angle] - car.axisBX[car.angle];
        collPtX[1] = this.scratchX + car.axisAX[car.angle] + car.axisBX[car.angle];
        collPtX[2] = this.scratchX - car.axisAX[car.angle] + car.axisBX[car.angle];
        collPtX[3] = this.scratchX - car.axisAX[car.angle] - car.axisBX[car.angle];
        collPtY[0] = this.scratchY + car.axisAY[car.angle] - car.axisBY[car.angle];
        collPtY[1] = this.scratchY + car.axisAY[car.angle] + car.axisBY[car.angle];
        collPtY[2] = this.scratchY - car.axisAY[car.angle] + car.axisBY[car.angle];
        collPtY[3] = this.scratchY - car.axisAY[car.angle] - car.axisBY[car.angle];
        int dxTotal = 0;
        int dyTotal = 0;
        int blockerMask = 0;
        int cornerCount = 0;
        int cornerAngle = 0;
        for (int i = 0; i < 4; i++) {
            int tile = this.track.tileAt(collPtX[i], collPtY[i]);
            if (tile != 0) {
                ++cornerCount;
                int cx = collPtX[i] >> 20;
                int cy = collPtY[i] >> 20;
                // Combined codes 6, 12, 9 and 3 are resolved by heading. Two quarter ranges pick a
                // face directly. In the third, a cell corner inside the body gives a corner code;
                // otherwise Direction.sectorOf of the point relative to that cell corner is
                // compared with the angle.
                if ((tile & 0x6) == 6) {
                    if (car.angle >= 0 && car.angle <= 4) {
                        tile = 4;
                    } else if (car.angle >= 8 && car.angle <= 12) {
                        tile = 2;
                    } else if (car.angle >= 4 && car.angle <= 8) {
                        if (this.testBodyAt(cx+1<<20, cy+1<<20, car)) {
                            tile = 256;
                        } else {
                            int dir = Direction.sectorOf(
                                collPtX[i] - (cx+1<<20), (cy+1<<20) - collPtY[i]);
                            tile = (dir > car.angle) ? 4 : 2;
                        }
                    }
                }
                else if ((tile & 0xC) == 12) {
                    if (car.angle >= 4 && car.angle <= 8) {
                        tile = 4;
                    } else if (car.angle >= 12 && car.angle <= 16) {
                        tile = 8;
                    } else if (car.angle >= 0 && car.angle <= 4) {
                        if (this.testBodyAt(cx<<20, cy+1<<20, car)) {
                            tile = 512;
                        } else {
                            int dir = Direction.sectorOf(
                                collPtX[i] - (cx<<20), (cy+1<<20) - collPtY[i]);
                            tile = (dir < car.angle) ? 4 : 8;
                        }
                    }
                }
                else if ((tile & 0x9) == 9) {
                    if (car.angle >= 8 && car.angle <= 12) {
                        tile = 1;
                    } else if (car.angle >= 0 && car.angle <= 4) {
                        tile = 8;
                    } else if (car.angle >= 12 && car.angle <= 16) {
                        if (this.testBodyAt(cx<<20, cy<<20, car)) {
                            tile = 1024;
                        } else {
                            int dir = Direction.sectorOf(
                                collPtX[i] - (cx<<20), (cy<<20) - collPtY[i]);
                            tile = (dir < car.angle) ? 1 : 8;
                        }
                    }
                }
                else if ((tile & 0x3) == 3) {
                    if (car.angle >= 12 && car.angle <= 16) {
                        tile = 1;
                    } else if (car.angle >= 4 && car.angle <= 8) {
                        tile = 2;
                    } else if (car.angle >= 8 && car.angle <= 12) {
                        if (this.testBodyAt(cx+1<<20, cy<<20, car)) {
                            tile = 2048;
                        } else {
                            int dir = Direction.sectorOf(
                                collPtX[i] - (cx+1<<20), (cy<<20) - collPtY[i]);
                            tile = (dir > car.angle) ? 1 : 2;
                        }
                    }
                }
                // blockerMask holds codes already applied, so a second corner in the same kind of
                // tile matches no case and adds no push or flip, though it still counts in
                // cornerCount.
                switch (tile & ~blockerMask) {
                case 1:
                    // Example: a corner 8 units into cell row 20 gives (20 << 20) - y - 65536,
                    // minus 9 units, which leaves it one unit before the row's first y.
                    dyTotal += (cy<<20) - collPtY[i] - 65536;
                    car.velocityY = -car.velocityY;
                    cornerAngle = 0;
                    break;

                case 2:
                    dxTotal += (cx+1<<20) - collPtX[i] + 65536;
                    car.velocityX = -car.velocityX;
                    cornerAngle = 4;
                    break;

                case 4:
                    dyTotal += (cy+1<<20) - collPtY[i] + 65536;
                    car.velocityY = -car.velocityY;
                    cornerAngle = 0;
                    break;

                case 8:
                    dxTotal += (cx<<20) - collPtX[i] - 65536;
                    car.velocityX = -car.velocityX;
                    cornerAngle = 4;
                    break;

                case 16:
                {
                    // A diagonal face moves the corner along both axes by half the summed distance
                    // from the cell corner, then one unit further.
                    int delta = ((cx+1<<20) - collPtX[i] +
                            (collPtY[i] - (cy<<20))) >> 1;
                    dxTotal += (cx+1<<20) - delta - collPtX[i] + 65536;
                    dyTotal += (cy<<20) + delta - collPtY[i] + 65536;
                    int tmp = car.velocityX;
                    car.velocityX = -car.velocityY;
                    car.velocityY = -tmp;
                    cornerAngle = 2;
                    break;
                }

                case 32:
                {
                    int delta = (collPtX[i] - (cx<<20) +
                            (collPtY[i] - (cy<<20))) >> 1;
                    dxTotal += (cx<<20) + delta - collPtX[i] - 65536;
                    dyTotal += (cy<<20) + delta - collPtY[i] + 65536;
                    int tmp = car.velocityX;
                    car.velocityX = car.velocityY;
                    car.velocityY = tmp;
                    cornerAngle = 6;
                    break;
                }

                case 64:
                {
                    int delta = ((cx+1<<20) - collPtX[i] +
                            (collPtY[i] - (cy<<20))) >> 1;
                    dxTotal += (cx+1<<20) - delta - collPtX[i] - 65536;
                    dyTotal += (cy<<20) + delta - collPtY[i] - 65536;
                    int tmp = car.velocityX;
                    car.velocityX = -car.velocityY;
                    car.velocityY = -tmp;
                    cornerAngle = 2;
                    break;
                }

                case 128:
                {
                    int delta = (collPtX[i] - (cx<<20) +
                            (collPtY[i] - (cy<<20))) >> 1;
                    dxTotal += (cx<<20) + delta - collPtX[i] + 65536;
                    dyTotal += (cy<<20) + delta - collPtY[i] - 65536;
                    int tmp = car.velocityX;
                    car.velocityX = car.velocityY;
                    car.velocityY = tmp;
                    cornerAngle = 6;
                    break;
                }

                case 256:
                {
                    dxTotal += (cx+1<<20) - collPtX[i] + 65536;
                    dyTotal += (cy+1<<20) - collPtY[i] + 65536;
                    int tmp = car.velocityX;
                    car.velocityX = -car.velocityY;
                    car.velocityY = -tmp;
                    cornerAngle = -1;
                    break;
                }

                case 512:
                {
                    dxTotal += (cx<<20) - collPtX[i] - 65536;
                    dyTotal += (cy+1<<20) - collPtY[i] + 65536;
                    int tmp = car.velocityX;
                    car.velocityX = -car.velocityY;
                    car.velocityY = -tmp;
                    cornerAngle = -1;
                    break;
                }

                case 1024:
                {
                    dxTotal += (cx<<20) - collPtX[i] - 65536;
                    dyTotal += (cy<<20) - collPtY[i] - 65536;
                    int tmp = car.velocityX;
                    car.velocityX = -car.velocityY;
                    car.velocityY = -tmp;
                    cornerAngle = -1;
                    break;
                }

                case 2048:
                {
                    dxTotal += (cx+1<<20) - collPtX[i] + 65536;
                    dyTotal += (cy<<20) - collPtY[i] - 65536;
                    int tmp = car.velocityX;
                    car.velocityX = -car.velocityY;
                    car.velocityY = -tmp;
                    cornerAngle = -1;
                    break;
                }

                default:
                }
                blockerMask |= tile;
            }
        }
        this.scratchX += dxTotal;
        this.scratchY += dyTotal;
        // Any contact halves velocity. With exactly one solid corner, a heading 1 to 3 steps from
        // the face angle turns one step toward it, one more than 4 steps away turns one step
        // further away, and exactly 4 is left alone. Example: angle 14 against cornerAngle 0
        // unwraps to -2, becomes -1 and is stored as 15.
        if (blockerMask != 0) {
            car.velocityX /= 2;
            car.velocityY /= 2;
            if (cornerCount == 1) {
                if (Math.abs(car.angle - cornerAngle) > 8) {
                    car.angle -= 16;
                }
                int delta = car.angle - cornerAngle;
                int sign = (delta >= 0) ? 1 : -1;
                delta = Math.abs(delta);
                if (delta > 0 && delta < 4) {
                    car.angle = sign * (delta - 1) + cornerAngle;
                }       else if (delta > 4) {
                    car.angle = sign * (delta + 1) + cornerAngle;
                }
                car.angle &= 0xF;
            }
            BaseCanvas.onKeyInput(100, 500);
        }
        return blockerMask != 0;
    }

    /**
     * Asks whether point x, y lies inside the body at the candidate position by moving its origin
     * there for containsPoint and restoring it afterwards.
     */
    private final boolean testBodyAt(int x, int y, Orientation obj) {
        int sx = obj.originX;
        int sy = obj.originY;
        obj.originX = this.scratchX;
        obj.originY = this.scratchY;
        boolean hit = obj.containsPoint(x, y);
        obj.originX = sx;
        obj.originY = sy;
        return hit;
    }

    /**
     * Probes the four cells at the candidate position offset by dirX and dirY, in the order
     * (+x,-y), (+x,+y), (-x,+y), (-x,-y). A first probe outside the map returns false at once, and
     * a later one outside it is no wall. Any nonzero cellType is a wall.
     */
    private final boolean hitsWall(Orientation car) {
        // + and - bind tighter than >>, so this is (scratchX + dirX) >> 20, a cell index.
        int cx = this.scratchX + car.dirX >> 20;
        int cy = this.scratchY - car.dirY >> 20;
        int sw = this.track.width;
        if (cx >= 0 && cx < sw && cy >= 0 && cy < this.track.height) {
            if (this.track.cellType[cx + cy * sw] != 0) {
                return true;
            }
        }       else    {
            return false;
        }
        // Probe 2 reuses the x cell that probe 1 proved in range, so only y is checked; probe 4
        // likewise reuses probe 1's y cell.
        cx = this.scratchX + car.dirX >> 20;
        cy = this.scratchY + car.dirY >> 20;
        if (cy >= 0 && cy < this.track.height && this.track.cellType[cx + cy * sw] != 0) {
            return true;
        }
        cx = this.scratchX - car.dirX >> 20;
        if (cx >= 0 && cx < sw && cy >= 0 && cy < this.track.height
                && this.track.cellType[cx + cy * sw] != 0) {
            return true;
        }
        cy = this.scratchY - car.dirY >> 20;
        return cx >= 0 && cx < sw && this.track.cellType[cx + cy * sw] != 0;
    }

    // ==========================================
    // Audio
    // ==========================================
    byte[] startToneData = new byte[] {2, 74, 58, 97, 85, -71, -47, -91, -47, -79, -107, -112, 4, 0, 17, 36, -53, -24, 35, 3, 16, 73, 24, 0, 0};
    byte[] skidToneData = new byte[] {2, 74, 58, 97, 85, -71, -47, -91, -47, -79, -107, -112, 4, 0, 25, 16, -53, -24, 34, -62, 12, 34, -62, 12, 34, -62, 12, 73, 20, 0, 0};
    byte[] chimeToneData = new byte[] {2, 74, 58, 97, 85, -71, -47, -91, -47, -79, -107, -112, 4, 0, 19, 30, -53, -23, 39, 2, 112, 39, 4, 25, -128, 0};
    byte[] impactToneData = new byte[] {2, 74, 58, 97, 85, -71, -47, -91, -47, -79, -107, -112, 4, 0, 23, 30, -53, -24, 35, 2, -80, 35, 3, 16, 43, 4, -111, -128, 0};

    /**
     * Loads three AMR clips by resource path and four tones from the byte arrays above; the play
     * methods pass whatever id is stored, which is -1 before this runs.
     */
    public void loadSounds() {
        this.driftSoundId = SoundPlayer.loadAmr("/res/drift.amr");
        this.crashSoundId = SoundPlayer.loadAmr("/res/crash.amr");
        this.explosionSoundId = SoundPlayer.loadAmr("/res/boom.amr");
        this.skidSoundId = SoundPlayer.loadSound(this.skidToneData);
        this.impactSoundId = SoundPlayer.loadSound(this.impactToneData);
        this.chimeSoundId = SoundPlayer.loadSound(this.chimeToneData);
        this.startSoundId = SoundPlayer.loadSound(this.startToneData);
    }

    public void clearDriftFlag() {
        this.driftFlag = false;
    }
    /**
     * updateFrame calls this when the player becomes crashed; clearDriftFlag and setupRace reset
     * the flag.
     */
    public void startDrift() {
        this.driftFlag = true;
        SoundPlayer.playAmr(this.driftSoundId, 1);
    }
    public void playCrash() {
        SoundPlayer.playAmr(this.crashSoundId, 1);
    }
    public void playBoom() {
        SoundPlayer.playAmr(this.explosionSoundId, 1);
    }
    public void playSkid() {
        SoundPlayer.playSound(this.skidSoundId, 1);
    }
    /**
     * Played when the player finishes into phase 2.
     */
    public void impactSound() {
        SoundPlayer.playSound(this.impactSoundId, 1);
    }
    /**
     * Played when an opponent completes its laps and when the time limit runs out.
     */
    public void playChime() {
        SoundPlayer.playSound(this.chimeSoundId, 1);
    }
    /**
     * Plays the tone loaded from startToneData, which updateFrame uses each time the player
     * advances along the path.
     */
    public void playFinish() {
        SoundPlayer.playSound(this.startSoundId, 1);
    }
}
