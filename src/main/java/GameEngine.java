/*
 * Runs play, level loading, the game-state machine and saving as one static class whose fields
 * every method shares. processState drives the states: on entering state 2 a loader thread runs
 * beginStage, loadLevelAssets, loadLevelImages and initLevel in that order, and in state 3 each
 * frame calls tick. tick steps the nine actor slots, then checks each one against the other
 * actors, the tile map and the parked vehicles, then commits moves, camera, HUD and objectives.
 * Positions and headings are 10-bit fixed point (pixels or degrees shifted left by 10), and the
 * tempVec and hitInfo scratch objects are reused by many methods. Saves go into the
 * GameMidlet.records cache first, and saveAllRecords writes the whole cache to the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine {

    /**
     * Length of the last frame in milliseconds. playTimeMs and reserveTime grow by it and timeLeft
     * shrinks by it; processState passes tick a copy clamped to 50..100.
     */
    public static int frameTime;
    public static long startTimeMillis;
    public static int phase;

    public static GameCanvas canvas;

    /**
     * Wreck images for an on-foot actor, indexed by variant 0..4. The left set is used when the
     * angle is outside 0..180 and the right set when it is inside; the Alt sets are used when the
     * actor was not moving.
     */
    public static final int[] leftSpriteFrames = new int[]{283, 291, 295, 298, 287};
    public static final int[] rightSpriteFrames = new int[]{284, 292, 296, 299, 288};
    public static final int[] leftSpriteFramesAlt = new int[]{303, 311, 315, 318, 307};
    public static final int[] rightSpriteFramesAlt = new int[]{304, 312, 316, 319, 308};
    /**
     * Frame columns and rows for each of the three image parts. Walk and stand image sizes are
     * divided by these to get the size of one frame.
     */
    public static final int[] cellColumns = new int[]{4, 4, 8};
    public static final int[] cellRows = new int[]{4, 4, 1};
    /**
     * Five variants by three parts. The walk images are loaded only when levelType is 1, while the
     * stand images are always loaded.
     */
    public static final int[][] walkImageIds = new int[][]{{281, 280, 282}, {289, 280, 290}, {294, 293, 290}, {297, 293, 290}, {285, 280, 286}};
    public static final int[][] standImageIds = new int[][]{{301, 300, 302}, {309, 300, 310}, {314, 313, 310}, {317, 313, 310}, {305, 300, 306}};
    /**
     * buildSaveData creates a new saveOut and saveBuffer on each call.
     */
    public static DataOutputStream saveOut;
    public static ByteArrayOutputStream saveBuffer;
    public static TileMap viewport;
    /**
     * Scratch vectors reused across methods. Any method that writes one overwrites a value another
     * method left there, so nothing should be kept in them across calls.
     */
    public static int[] tempVecA = new int[2];
    public static int[] tempVecB = new int[2];
    public static int[] tempVecC = new int[2];
    public static int[] tempVecD = new int[2];
    /**
     * Five-int output buffer for cellToPixel and pixelToCell, passed to getTile afterwards.
     */
    public static int[] tempInts = new int[5];
    /**
     * One-int in/out count for viewport.collide. It is set to 20 before each call to match the 20
     * pathNodes buffers.
     */
    public static int[] tempLength = new int[1];
    /**
     * collideActors, collideWalls and collideParked fill hitInfo. isPlaceFree writes
     * scratchHitInfo instead, so a placement check leaves hitInfo as it was.
     */
    public static CollisionResult hitInfo = new CollisionResult();
    public static CollisionResult scratchHitInfo = new CollisionResult();
    /**
     * Nine actor slots. Slot 0 is the player and slot 8 is the wave marker. Slots 1..2 and 3..6
     * are the ranges that applyHit counts as bonuses and penalties.
     */
    public static Mover[] actors;
    public static GameMidlet host;
    /**
     * Passed to every overlap and collide call. Each caller sets it first: true when the player is
     * involved, otherwise true only if the actors lie inside the view's right and bottom edges.
     */
    public static boolean boundsCheck = true;
    public static int mapCount;
    public static int mapLayerCount;
    /**
     * Width and height in tiles of each map, read from the level header.
     */
    public static int[] layerWidths;
    public static int[] layerHeights;
    /**
     * Scale values from the header that loadSpriteSheet passes to addLayerSimple. boundX and
     * boundY go to each mover's setBounds.
     */
    public static int levelScaleX;
    public static int levelScaleY;
    public static int boundX;
    public static int boundY;
    public static int triggerCount;
    public static int zoneCount;
    public static int itemCount;
    /**
     * Tile bytes indexed as [layer][row][column]. Only layer 0 is ever filled.
     */
    public static byte[][][] layerData;
    /**
     * One row of 12 shorts per trigger and 7 shorts per zone, plus a flat item list. Each is null
     * when the level has none.
     */
    public static short[][] triggerData;
    public static short[][] zoneData;
    public static short[] itemData;
    /**
     * Scratch vectors that updateTrails uses for the new track point and the gap back to the
     * previous one.
     */
    public static int[] trailPoint = new int[2];
    public static int[] trailGap = new int[2];
    /**
     * Holds whichever parked row collideParked is testing, filled by loadParkedVehicle.
     * scratchActor is used the same way inside isPlaceFree, so testing rows there does not
     * overwrite parkedMover while collideParked checks it.
     */
    public static Mover parkedMover = new Mover();
    public static Mover scratchActor = new Mover();
    /**
     * Physics body for the parked vehicle under test, so bounce and damage can be worked out for
     * it like for an actor.
     */
    public static Actor scratchBody = new Actor();
    /**
     * Twenty int[5] buffers that viewport.collide fills. tempLength passes their count.
     */
    public static int[][] pathNodes;
    /**
     * processState holds this while it runs tick and clears the one-frame key masks.
     */
    public static Object lock = new Object();
    public static String statusText;
    public static int currentLevel;
    /**
     * Eleven HUD and effect images with their frame counts; uiWidths stores width divided by
     * frames. Slots 4 and 5 hold images 15 and 17, which spawnEffect uses for sparks and
     * explosions. Slots 9 and 10 are the damage overlays that tick chooses.
     */
    public static final int[] uiImageIds = new int[]{3, 4, 3, 3, 15, 17, 26, 23, 24, 29, 30};
    public static final int[] uiImageFrames = new int[]{1, 8, 11, 1, 3, 3, 1, 1, 3, 3, 3};
    /**
     * setState keeps the previous and current state. stateChanged tells processState to run
     * applyStateTransition.
     */
    public static int prevState;
    public static int state;
    public static boolean stateChanged;
    public static int bestProgress;
    /**
     * 0 means career mode, where careerLevel picks the stage. Any other value uses selectedStage.
     */
    public static int mode;
    public static int selectedStage;
    /**
     * Milliseconds added up by processState and reset to 0 when play starts. collideWalls compares
     * units' bumpEnd with it.
     */
    public static int reserveTime;
    public static int playTimeMs;
    /**
     * Key bit masks. Pressed and released are cleared after every tick, so each press is handled
     * in exactly one frame; held stays set.
     */
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static int careerLevel;
    public static int totalScore;
    public static int totalPlaySeconds;
    public static int hudX;
    public static int hudY;
    public static int hudMidX;
    public static int hudBarY;
    public static int speedGauge;
    public static int hudRightX;
    public static int hudBottomY;
    /**
     * Compass sector 0..7 toward the current objective, worked out by updateHud.
     */
    public static int compassDir;
    public static int gaugeOffset;
    /**
     * Per-slot physics body, and the movement each body made this tick, in fixed point.
     */
    public static Actor[] sprites = new Actor[9];
    public static int[][] spritePos = new int[9][2];
    /**
     * Set symmetrically when two slots collide this tick, so collideActors handles a pair only
     * once. tick clears it at the start of each frame.
     */
    public static boolean[][] collidedPairs = new boolean[9][9];
    /**
     * Number of waves and the index of the current one. waveRow holds x and y in pixels, seconds
     * of extra time and a damage repair; -1 means none.
     */
    public static int stageCount;
    public static int waveIndex;
    public static int[] waveRow;
    public static boolean levelOver;
    public static boolean timedLevel;
    public static int timeLeft;
    public static boolean opponent0Gone;
    public static boolean opponent1Gone;
    public static int bonusCount;
    public static int penaltyCount;
    /**
     * Three trail slots, each with a left (A) and a right (B) track of up to 30 fixed-point
     * points. slotIndex is -1 until the first startTrail.
     */
    public static int[][][] trailA = new int[3][30][2];
    public static int[][][] trailB = new int[3][30][2];
    public static int[] trailCountA = new int[3];
    public static int[] trailCountB = new int[3];
    public static int[] trailCountC = new int[3];
    public static int slotIndex = -1;
    /**
     * Sixteen effect slots. An image, position, frame age, frame count and owning actor run in
     * parallel with each flag.
     */
    public static boolean[] effectActive = new boolean[16];
    /**
     * Each timer is {period, remaining, running} as used by startTimer and tickCounter.
     */
    public static int[][] effectTimers = new int[16][3];
    public static Image[] effectImages = new Image[16];
    public static int[][] effectPos = new int[16][2];
    public static int[] effectAge = new int[16];
    public static int[] effectDuration = new int[16];
    public static int[] effectOwner = new int[16];
    public static boolean warnedLow;
    public static boolean warnedMid;
    public static boolean warnedCritical;
    public static boolean hintShown;
    public static int[] bandLimits = new int[3];
    public static String hintText;
    public static int roundScore;
    public static int bonusPoints;
    public static Image[] uiImages = new Image[11];
    public static int[] uiWidths = new int[11];
    public static int[] uiHeights = new int[11];
    /**
     * Six vehicle strips, each cut into 16 frames across. vehicleHeights is also used to find the
     * front and back of a vehicle.
     */
    public static Image[] vehicleImages = new Image[6];
    public static int[] vehicleWidths = new int[6];
    public static int[] vehicleHeights = new int[6];
    public static Image[][] walkImages = new Image[5][walkImageIds[0].length];
    public static int[][] walkWidths = new int[5][walkImageIds[0].length];
    public static int[][] walkHeights = new int[5][walkImageIds[0].length];
    public static Image[][] standImages = new Image[5][standImageIds[0].length];
    public static int[][] standWidths = new int[5][standImageIds[0].length];
    public static int[][] standHeights = new int[5][standImageIds[0].length];
    public static Image backgroundImage;
    /**
     * Two corner points, set by setCanvas to 0,0 and the screen size.
     */
    public static int[][] cameraBounds;
    /**
     * The levelType whose sheet and images are loaded, or -1 before any level. levelChanged says
     * whether the last load replaced them.
     */
    public static int loadedLevel;
    public static boolean levelChanged;
    public static boolean gameRunning = false;
    public static boolean showHud = false;
    public static boolean paused = false;
    public static int[] scratchVecA = new int[2];
    public static int[] scratchVecB = new int[2];
    public static int[] scratchVecC = new int[2];
    public static int[] scratchVecD = new int[2];
    /**
     * Fixed pools filled once by initialize and then reused, so nothing is allocated in them
     * during play.
     */
    public static Region[] regions = new Region[117];
    public static Unit[] unitStates = new Unit[9];
    public static PathSearch[] opponentRoutes = new PathSearch[2];
    public static int liveTraffic;
    public static int unitCapacity;
    public static int spawnTimer;
    public static int storedValue3;
    public static int spawnWeight4;
    public static int spawnWeight5;
    public static int spawnWeight6;
    public static int spawnWeight7;
    public static int spawnWeightSum;
    public static int storedValue9;
    public static Region[] pickups = new Region[4];
    public static int[] pickupValues = new int[4];
    public static int pickupCount;
    public static int[] nearestFrom = new int[2];
    public static int effectCount;
    public static int regionCount;
    public static Region[] nearestRegions = new Region[12];
    public static int[] nearestDistances = new int[12];
    public static int worstNearestSlot;
    public static byte[] recordBuffer = new byte[5000];
    /**
     * True while that opponent is at or beyond escapeDistance. processOpponentCommand updates them
     * and initLevel sets them back to true.
     */
    private static boolean opponent0Away = true;
    private static boolean opponent1Away = true;
    /**
     * Created on the first randomInt call and seeded from the clock.
     */
    public static Random random = null;

    /**
     * Fills the fixed pools and sets state and loadedLevel to -1, so the first level load replaces
     * everything. It must run before setCanvas, which writes into the cameraBounds array created
     * here.
     */
    public static final void initialize(GameMidlet midlet) {

        statusText = "\n\n" + GameMidlet.loadingText;
        host = midlet;
        for (int i = 0; i < 117; i++) {
            regions[i] = new Region();
        }
        for (int i = 0; i < 9; i++) {
            unitStates[i] = new Unit();
        }
        for (int i = 0; i < 2; i++) {
            opponentRoutes[i] = new PathSearch();
        }
        GameMidlet.resetLevelData();
        actors = new Mover[9];
        pathNodes = new int[20][];
        for (int i = 0; i < 20; i++) {
            pathNodes[i] = new int[5];
        }
        cameraBounds = new int[2][2];
        loadedLevel = -1;
        state = -1;
    }

    /**
     * Reads a level from consecutive resources of type 5: the header at resourceId, then one
     * resource for each used layer, then triggers, zones and items. Each of the last three takes
     * an id even when its count is zero, so the layout stays fixed. For example, with id 40 and
     * one layer the layer is 41, triggers 42, zones 43 and items 44. An IOException stops the load
     * and leaves the arrays not yet read as null.
     */
    public static final void loadLevel(int resourceId) {
        layerData = null;
        triggerData = zoneData = null;
        itemData = null;
        DataInputStream stream = null;
        int resourceIndex = 0;

        try {
            stream = GameMidlet.resources.openStream(5, resourceId);

            // The header lists the map count and a layer count, and then a width and height for
            // each map.
            mapCount = stream.readInt();
            mapLayerCount = stream.readInt();
            // only the first layer is used
            mapLayerCount = 1;
            layerWidths = new int[mapCount];
            layerHeights = new int[mapCount];

            for (int layer = 0; layer < mapCount; layer++) {

                layerWidths[layer] = stream.readInt();
                layerHeights[layer] = stream.readInt();
            }

            // Multiplying by 100 and dividing by 100 returns the value unchanged as long as the
            // product fits in an int.
            levelScaleX = (stream.readInt() * 100) / 100;
            levelScaleY = (stream.readInt() * 100) / 100;
            boundX = (stream.readInt() * 100) / 100;
            boundY = (stream.readInt() * 100) / 100;
            // The record counts decide below whether each later resource is opened at all.
            triggerCount = stream.readInt();
            zoneCount = stream.readInt();
            itemCount = stream.readInt();
            resourceIndex = resourceId + 1;

            layerData = new byte[mapLayerCount][][];

            for (int layer = 0; layer < mapLayerCount; layer++) {

                layerData[layer] = new byte[layerHeights[layer]][layerWidths[layer]];

                // Closes the header stream, or the previous layer's stream, before opening the
                // next layer's resource.
                if (stream != null) {
                    stream.close();
                }

                stream = GameMidlet.resources.openStream(5, resourceIndex);

                for (int row = 0; row < layerHeights[layer]; row++) {

                    // Fills one map row with width bytes. Rows are stored top to bottom.
                    stream.read(layerData[layer][row], 0, layerWidths[layer]);
                }
                resourceIndex++;
            }

            if (stream != null) {
                stream.close();
            }

            if (triggerCount > 0) {

                stream = GameMidlet.resources.openStream(5, resourceIndex);

                // Each trigger is 12 consecutive shorts.
                triggerData = new short[triggerCount][12];

                for (int row = 0; row < triggerCount; row++) {

                    for (int col = 0; col < 12; col++) {

                        triggerData[row][col] = stream.readShort();
                    }
                }
            } else {
                triggerData = null;
            }
            // The id moves on even when there are no triggers, so zones and items keep their fixed
            // ids.
            resourceIndex++;

            if (stream != null) {
                stream.close();
            }

            if (zoneCount > 0) {

                stream = GameMidlet.resources.openStream(5, resourceIndex);

                zoneData = new short[zoneCount][7];

                for (int row = 0; row < zoneCount; row++) {

                    for (int col = 0; col < 7; col++) {

                        zoneData[row][col] = stream.readShort();
                    }
                }
            } else {
                zoneData = null;
            }
            resourceIndex++;

            if (stream != null) {
                stream.close();
            }

            if (itemCount > 0) {

                stream = GameMidlet.resources.openStream(5, resourceIndex);

                itemData = new short[itemCount];

                for (int index = 0; index < itemCount; index++) {

                    itemData[index] = stream.readShort();
                }
            } else {
                itemData = null;
            }
        } catch (IOException ex) {
        }

        // Closes whichever stream was still open, including one left open when an exception
        // stopped the reads.
        try {

            if (stream != null) {

                stream.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the camera rectangle to the whole screen starting at 0,0.
     */
    public static final void setCanvas(GameCanvas gameCanvas) {

        canvas = gameCanvas;
        cameraBounds[0][0] = 0;
        cameraBounds[0][1] = 0;
        cameraBounds[1][0] = GameCanvas.screenWidth;
        cameraBounds[1][1] = GameCanvas.screenHeight;
    }

    /**
     * Plays one frame with dt already clamped by processState. The order is: quit key, vehicle
     * toggle, animations and effects, player input, then stepping every actor before any collision
     * test, because a pair test needs both actors' deltas. After that come trails, collisions per
     * actor, committing moves with damage overlays, and finally camera, HUD, opponents and
     * objectives.
     */
    public static final void tick(int dt) {

        // With the quit key enabled, bit 0x8000 goes straight to state 10 and skips the rest of
        // the frame.
        if (GameMidlet.quitKeyEnabled && ((keysPressed & 0x8000) != 0)) {

            setState(10);
            return;
        }
        // Play time uses the unclamped frameTime, so the time shown matches real time even when dt
        // was clamped.
        playTimeMs += frameTime;

        // The player can only get in or out when levelType is not 1 and they are not wrecked. Bit
        // 0x20 leaves a vehicle, or enters one when on foot. If leaveVehicle paused because the
        // car was too fast, a frame with no keys tries again and any key cancels.
        if (GameMidlet.levelType != 1 && !actors[0].flipped) {

            if ((keysPressed & 0x20) != 0) {

                if (actors[0].moveStep != 5) {

                    leaveVehicle();
                } else {
                    enterVehicle();
                }
            } else if (paused) {

                if (keysPressed == 0) {

                    leaveVehicle();
                } else {

                    paused = false;
                }
            }
        }

        viewport.updateAnimations(dt);
        updateEffects(dt);

        if (!actors[0].flipped && !actors[0].gone) {

            // Same as skipping input when paused and the keys are exactly 0 or exactly 32, so the
            // stopping car is not driven while waiting to get out.
            if ((keysPressed != 0 || !paused) && (keysPressed != 32 || !paused)) {

                Actor.applyInput(sprites[0], keysPressed, keysHeld, keysReleased);
            }

            // Bits 0x10 or 0x400 use an action if any are left; otherwise hint 12 is shown.
            if (((keysPressed & 0x10) != 0) || ((keysPressed & 0x400) != 0)) {

                if (GameMidlet.actionCount > 0) {

                    GameMidlet.useAction();
                } else {

                    showHint(12);
                }
            }
        }

        // Units 1..6 that are both direct-linked and on foot are skipped while in a junction, and
        // steerUnit may take over movement; anything not stepped gets a zero delta so collision
        // sees it as standing.
        for (int index = 0; index < 9; index++) {
            if (index != 8 && actors[index].enabled && (!unitStates[index].hasDirectLink() || !unitStates[index].isOnFoot() || !unitStates[index].inJunction)) {
                if (!GameMidlet.steerUnit(index, dt)) {
                    Actor.step(sprites[index], dt);
                    // getDelta stores this step's movement in spritePos. The collision passes and
                    // commitMove both read it.
                    Actor.getDelta(sprites[index], spritePos[index]);
                }
            } else {
                Vec2.zero(spritePos[index]);
            }
            // Every row is cleared while index walks all nine slots, so the whole pair matrix
            // starts the frame empty.
            for (int other = 0; other < 9; other++) {
                collidedPairs[index][other] = false;
            }
        }
        // Trails are drawn from the player's position before this tick's move is committed.
        updateTrails(dt);
        // Slot 8 does not run its own collision pass. It only takes part as the other actor in
        // collideActors.
        for (int index = 0; index < 9; index++) {
            if (index != 8 && actors[index].enabled) {
                updateActor(dt, index);
            }
        }
        for (int index = 0; index < 9; index++) {
            // The overlay is reset every frame. It stays 0 at 50 damage or less and at 100 or
            // more, becomes 9 above 50 and 10 above 75. For example, damage 80 shows overlay 10
            // and, for the player, plays sound 2.
            sprites[index].overlayIndex = 0;
            if (index != 8 && actors[index].enabled) {
                commitMove(dt, index);
                if (actors[index].damage > 50 && actors[index].damage < 100) {
                    sprites[index].overlayIndex = 9;
                    if (actors[index].damage > 75) {
                        sprites[index].overlayIndex = 10;
                        if (index == 0) {
                            GameMidlet.playSound(2);
                        }
                    }
                    // Places the smoke overlay just past the vehicle's front.
                    projectSpriteOffset(sprites[index].overlayPos, sprites[index], actors[index], true, 0);
                    sprites[index].overlayTimer += dt;
                    if (sprites[index].overlayTimer > 100) {
                        sprites[index].overlayTimer = 0;
                        // Moves to the next overlay frame every 100 ms and wraps by that image's
                        // frame count. For example, image 10 has 3 frames and cycles 0, 1, 2.
                        sprites[index].overlayFrame = (sprites[index].overlayFrame + 1) % uiImageFrames[sprites[index].overlayIndex];
                    }
                }
            }
        }
        updateCamera(dt);
        updateHud();
        GameMidlet.updateOpponents(dt);
        updateObjectives(dt);
    }

    /**
     * Sets dest to a point half the vehicle image height plus 2 pixels from its centre, in front
     * when forward is true and behind otherwise. The heading comes from the body's drift angle or
     * heading, or from facing when body is null, all in degrees shifted by 10. Because sin and cos
     * are scaled by 1024, multiplying them by a length in pixels gives a fixed-point offset that
     * can be added to position directly.
     */
    public static final void projectSpriteOffset(int[] dest, Actor body, Mover mover, boolean forward, int facing) {
        int turn = 0;
        int heading;

        if (body != null) {

            if (body.useDriftAngle) {
                heading = body.driftAngle;
            } else {

                heading = body.heading;
            }
        } else {
            heading = facing;
        }

        if (!forward) {
            turn = 180;
        }

        // Taking 180 off the heading points the offset backward. For example, heading 30 gives 210
        // when forward is false.
        int angle = wrapAngle((heading >> 10) - turn, 360);
        int halfHeight = ((vehicleHeights[mover.moveStep] >> 1) + 2);
        int ox = GameMidlet.sin(angle) * halfHeight;
        int oy = -(GameMidlet.cos(angle) * halfHeight);

        dest[0] = mover.position[0] + ox;
        dest[1] = mover.position[1] + oy;
    }

    /**
     * Moves round the three trail slots, so the fourth trail reuses the oldest slot, clears its
     * counts and plays sound 8. Starting from -1, the first trail goes into slot 0.
     */
    public static final void startTrail() {

        slotIndex = (slotIndex + 1) % 3;
        trailCountA[slotIndex] = 0;
        trailCountB[slotIndex] = 0;
        trailCountC[slotIndex] = 0;

        GameMidlet.playSound(8);
    }

    /**
     * Ends the current trail by copying each track's last point until the track holds 30 points.
     * updateTrails stops adding once a track is full. Nothing happens unless both tracks already
     * hold a point.
     */
    public static final void extendTrail() {

        int index = 0;
        if (slotIndex < 0) {
            return;
        }

        if (trailCountA[slotIndex] > 0 && trailCountB[slotIndex] > 0) {
            for (index = trailCountA[slotIndex]; index < 30; trailCountA[slotIndex]++, index++) {

                trailA[slotIndex][index][0] = trailA[slotIndex][index - 1][0];
                trailA[slotIndex][index][1] = trailA[slotIndex][index - 1][1];
            }

            for (index = trailCountB[slotIndex]; index < 30; trailCountB[slotIndex]++, index++) {

                trailB[slotIndex][index][0] = trailB[slotIndex][index - 1][0];
                trailB[slotIndex][index][1] = trailB[slotIndex][index - 1][1];
            }
        }
    }

    /**
     * Adds one point to each track of the current trail slot: a point behind the player's centre,
     * moved sideways by half the radius (left for A, right for B). When the new point is more than
     * 2048 (two pixels) from the last one, points are added along the gap first to keep the line
     * continuous. For example, a gap of 5000 adds points at 2048 and 4096 and then the real point,
     * three in total.
     */
    public static final void updateTrails(int dt) {

        Mover mover = actors[0];
        Actor body = sprites[0];
        int heading;

        if (body.useDriftAngle) {

            heading = body.driftAngle;
        } else {

            heading = body.heading;
        }
        // No trail has been started since initLevel.
        if (slotIndex < 0) {
            return;
        }
        // A full slot, or one filled by extendTrail, gets no more points.
        if (trailCountA[slotIndex] >= 30
                || trailCountB[slotIndex] >= 30) {
            return;
        }

        int angle = wrapAngle((heading >> 10) - 180, 360);
        // radius - 4096 is the distance behind the centre; sin and cos are 10-bit fixed point,
        // hence the shift right by 10.
        int deltaX = (GameMidlet.sin(angle) * (mover.radius - 4096)) >> 10;
        int deltaY = -(GameMidlet.cos(angle) * (mover.radius - 4096)) >> 10;

        // an overflowing trail ends in an index error, which is ignored
        try {

            // 90 degrees off the heading gives one side of the car. The second block uses 270 for
            // the other side.
            int side = wrapAngle((heading >> 10) - 90, 360);

            int sideX = (GameMidlet.sin(side) * (mover.radius >> 1)) >> 10;
            int sideY = -(GameMidlet.cos(side) * (mover.radius >> 1)) >> 10;
            trailPoint[0] = (mover.position[0] + deltaX) + sideX;
            trailPoint[1] = (mover.position[1] + deltaY) + sideY;

            if (trailCountA[slotIndex] > 0) {

                Vec2.sub(trailGap, trailPoint,
                        trailA[slotIndex][trailCountA[slotIndex] - 1]);

                int distance = Vec2.length(trailGap);

                Vec2.normalize(trailGap, trailGap);
                // Each fill step moves the direction in trailGap by 2048 times it, shifted down by
                // 10.
                for (int step = 2048; step < distance; step += 2048) {

                    trailA[slotIndex][trailCountA[slotIndex]][0] = trailA[slotIndex][trailCountA[slotIndex] - 1][0] + (trailGap[0] * 2048 >> 10);
                    trailA[slotIndex][trailCountA[slotIndex]][1] = trailA[slotIndex][trailCountA[slotIndex] - 1][1] + (trailGap[1] * 2048 >> 10);

                    trailCountA[slotIndex]++;
                }
            }
            trailA[slotIndex][trailCountA[slotIndex]][0] = trailPoint[0];
            trailA[slotIndex][trailCountA[slotIndex]][1] = trailPoint[1];

            trailCountA[slotIndex]++;
        } catch (Exception ex_) {
        }
        try {

            int side = wrapAngle((heading >> 10) - 270, 360);

            int sideX = (GameMidlet.sin(side) * (mover.radius >> 1)) >> 10;
            int sideY = -(GameMidlet.cos(side) * (mover.radius >> 1)) >> 10;
            trailPoint[0] = (mover.position[0] + deltaX) + sideX;
            trailPoint[1] = (mover.position[1] + deltaY) + sideY;

            if (trailCountB[slotIndex] > 0) {

                Vec2.sub(trailGap, trailPoint,
                        trailB[slotIndex][trailCountB[slotIndex] - 1]);

                int distance = Vec2.length(trailGap);

                Vec2.normalize(trailGap, trailGap);

                for (int step = 2048; step < distance; step += 2048) {

                    trailB[slotIndex][trailCountB[slotIndex]][0] = trailB[slotIndex][trailCountB[slotIndex] - 1][0] + (trailGap[0] * 2048 >> 10);
                    trailB[slotIndex][trailCountB[slotIndex]][1] = trailB[slotIndex][trailCountB[slotIndex] - 1][1] + (trailGap[1] * 2048 >> 10);

                    trailCountB[slotIndex]++;
                }
            }
            trailB[slotIndex][trailCountB[slotIndex]][0] = trailPoint[0];
            trailB[slotIndex][trailCountB[slotIndex]][1] = trailPoint[1];

            trailCountB[slotIndex]++;
        } catch (Exception ex_) {
        }
    }

    /**
     * The exit counts only for the player when the objective is 0 or 1, or for opponent 0's slot
     * when it is 4 or 5. If the current wave has text, state 8 shows it and stateAction calls
     * nextWave afterwards; otherwise nextWave runs at once.
     */
    public static final void handleExitZone(int index) {

        boolean win = false;

        if (index == 0 && (GameMidlet.objectiveType == 0 || GameMidlet.objectiveType == 1)) {
            win = true;
        } else if (index == GameMidlet.opponentIndex(0) && (GameMidlet.objectiveType == 4 || GameMidlet.objectiveType == 5)) {
            win = true;
        }
        if (!win) {
            return;
        }

        if (GameMidlet.waveText(waveIndex) != null) {

            setState(8);
        } else {

            nextWave();
        }
    }

    /**
     * Tests the actor against each higher slot, so each pair is looked at from its lower index,
     * and collidedPairs skips pairs already handled. On a hit it starts unit bumps and ends the
     * player's trail. A hit on slot 8 counts as a wave exit; any other hit is a crash. A fast
     * corner-to-corner crash spins both bodies and returns. Otherwise each side bounces and takes
     * damage, except that an on-foot body (kind 5) does not push back a vehicle.
     */
    public static final void collideActors(int dt, int actorIndex) {

        boolean collision = false;
        int[] diff = tempVecA;
        CollisionResult hit = GameEngine.hitInfo;
        Mover other = null;
        Mover mover = actors[actorIndex];
        Actor body = sprites[actorIndex];
        int[] pos = spritePos[actorIndex];

        for (int index = actorIndex + 1; index < 9; index++) {

            if (index == actorIndex || !actors[index].enabled) {
            } else if (collidedPairs[actorIndex][index] || collidedPairs[index][actorIndex]) {
            } else {

                other = actors[index];
                Actor oBody = sprites[index];
                int[] oPos = spritePos[index];
                Vec2.sub(diff, pos, oPos);

                // Exact bounds are always used when the player is involved. For two other actors
                // they are used only when both are inside the view's right and bottom edges.
                if (actorIndex == 0 || index == 0) {

                    boundsCheck = true;
                } else {

                    boundsCheck = false;

                    if ((mover.pixelX - viewport.scrollX) < viewport.viewWidth
                            && (mover.pixelY - viewport.scrollY) < viewport.viewHeight
                            && (other.pixelX - viewport.scrollX) < viewport.viewWidth
                            && (other.pixelY - viewport.scrollY) < viewport.viewHeight) {

                        boundsCheck = true;
                    }
                }

                TileMap.overlap(mover, other, diff, boundsCheck, hit);
                collision = TileMap.overlap(mover, other, diff, boundsCheck, hit);

                if (collision) {

                    collidedPairs[actorIndex][index] = true;
                    collidedPairs[index][actorIndex] = true;

                    // Units 1..6 start a bump when they collide. collideWalls reads its bumpEnd.
                    if (actorIndex >= 1 && actorIndex <= 6) {

                        unitStates[actorIndex].startBump();
                    }

                    if (index >= 1 && index <= 6) {

                        unitStates[index].startBump();
                    }

                    if (actorIndex == 0 || index == 0) {

                        extendTrail();
                    }

                    // A hit on slot 8, the wave marker, is a wave exit, not a physical hit, so it
                    // triggers the wave check and no bounce.
                    if (hit.hitSlot == 8) {

                        handleExitZone(actorIndex);
                    } else {

                        // The spin case needs the player to be in the crash and either body to be
                        // going at least 768/1024 of its first top speed. For example,
                        // maxSpeeds[0] 4096 gives a limit of 3072.
                        if ((actorIndex == 0 || index == 0)
                                && (body.speed >= 768 * body.maxSpeeds[0] >> 10
                                || oBody.speed >= 768 * oBody.maxSpeeds[0] >> 10)) {

                            // curAngle is the mover's bearing as seen from the other body, shifted
                            // by 270 into the same frame as headings. Negating the vector gives
                            // the opposite bearing, targetAngle.
                            int[] refVec = tempVecB;
                            Vec2.sub(refVec,
                                    mover.position, other.position);

                            int curAngle = wrapAngle(
                                    GameMidlet.angleOf(refVec) - 270, 360);

                            GameMidlet.scale(refVec, refVec, -1);

                            int targetAngle = wrapAngle(
                                    GameMidlet.angleOf(refVec) - 270, 360);

                            // corner-to-corner hits spin both bodies
                            for (int corner = 0; corner < 4; corner++) {

                                // Corners sit 45, 135, 225 and 315 degrees from the heading, and a
                                // corner matches when it is within 25 degrees of the bearing. Only
                                // corners 0 and 3 on both bodies, at 45 and 315, cause the spin.
                                int bodyAngle = wrapAngle(
                                        (corner * 90) + 45 + (body.heading
                                                >> 10), 360);

                                if (Math.abs(bodyAngle - curAngle)
                                        <= 25) {

                                    for (int otherCorner = 0; otherCorner < 4; otherCorner++) {

                                        int oBodyAngle
                                                = wrapAngle((otherCorner * 90) + 45
                                                        + (oBody.heading >> 10), 360);

                                        if (Math.abs(oBodyAngle - targetAngle)
                                                <= 25 && (corner == 0 || corner == 3) && (otherCorner == 0 || otherCorner == 3)) {

                                            // For example speed 3072 on mass 1024 gives a spin
                                            // rate of 3072 * 1105920 / 1024, worked out in long.
                                            int spinRate = (int) ((long) body.speed
                                                    * 1105920 / body.mass);

                                            // Corner 0 spins the body one way and turns it back by
                                            // 90 degrees; corner 3 does the opposite. Speed is
                                            // then cut to a third.
                                            if (corner == 0) {

                                                Actor.spin(body,
                                                        spinRate, 333);

                                                bodyAngle -= 90;
                                                bodyAngle = wrapAngle(bodyAngle, 360);
                                            } else if (corner == 3) {

                                                Actor.spin(body,
                                                        -spinRate, 333);

                                                bodyAngle += 90;
                                                bodyAngle = wrapAngle(bodyAngle, 360);
                                            }

                                            body.heading = bodyAngle << 10;
                                            body.speed /= 3;

                                            int otherSpinRate = (int) ((long) oBody.speed
                                                    * 1105920 / oBody.mass);

                                            if (otherCorner == 0) {

                                                Actor.spin(oBody,
                                                        otherSpinRate, 333);

                                                oBodyAngle -= 90;
                                                oBodyAngle = wrapAngle(oBodyAngle, 360);
                                            } else if (otherCorner == 3) {

                                                Actor.spin(oBody,
                                                        -otherSpinRate, 333);

                                                oBodyAngle += 90;
                                                oBodyAngle = wrapAngle(oBodyAngle, 360);
                                            }

                                            oBody.heading = oBodyAngle << 10;
                                            oBody.speed /= 3;
                                            // Returning skips all higher slots for this actor
                                            // during this tick.
                                            return;
                                        }
                                    }
                                    // After one body corner matches, its other corners are not
                                    // tried, and the crash falls through to the normal bounce
                                    // below.
                                    break;
                                }
                            }
                        }

                        if (oBody.kind != 5
                                || body.kind == 5) {

                            Actor.bounce(body,
                                    mover.position, hit, pos);

                            // The force comes from the bounce just applied. computeDamage takes
                            // the other actor as the one hitting.
                            int force = Actor.impactForce(body);
                            int damage
                                    = Actor.computeDamage(other, mover, force);

                            applyHit(actorIndex, index, force, hit.contactPoint,
                                    damage, false);

                            // The collision factor is applied only when the body is not already
                            // spinning.
                            if (Actor.spinState(body) == 0) {

                                Actor.applyFactor(body,
                                        Actor.collisionFactor(mover.moveStep,
                                                other.moveStep, force));
                            }

                            int newAngle = body.heading;

                            // Keeps the mover's collision shape turned the same way as the body's
                            // new heading.
                            if (newAngle != mover.angle) {

                                mover.setAngle(newAngle);
                            }
                        }

                        if (body.kind != 5
                                || oBody.kind == 5) {

                            Actor.bounce(oBody,
                                    other.position, hit, oPos);

                            int force = Actor.impactForce(oBody);
                            int damage
                                    = Actor.computeDamage(mover, other, force);

                            applyHit(index, actorIndex, force, hit.contactPoint,
                                    damage, false);

                            if (Actor.spinState(oBody) == 0) {

                                Actor.applyFactor(oBody,
                                        Actor.collisionFactor(other.moveStep,
                                                mover.moveStep, force));
                            }

                            int newAngle = oBody.heading;

                            if (newAngle != other.angle) {

                                other.setAngle(newAngle);
                            }
                        }
                    }
                } else if (index != 8) {
                } else {

                    // When the overlap test misses slot 8, reaching it still counts within the sum
                    // of both radii. The cheap box test runs before the square-root length. For
                    // example, diff (30000, 40000) has length 50000 and counts for any spread
                    // above that.
                    Vec2.sub(diff, mover.position, other.position);

                    int spread = mover.radius + other.radius;

                    if (Math.abs(diff[0]) <= spread
                            && Math.abs(diff[1]) <= spread) {

                        int dist = Vec2.length(diff);

                        if (dist < spread) {

                            handleExitZone(actorIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks one actor against the tile map and applies the bounce, damage, breakable tile and
     * grip factor. Units 1..6 are skipped on levelType 1. They are also skipped unless a bump is
     * still running: once bumpEnd falls behind reserveTime it is cleared and the unit ignores
     * walls.
     */
    public static final void collideWalls(int dt, int index) {

        int[] nodeCount = GameEngine.tempLength;
        CollisionResult hit = GameEngine.hitInfo;
        int[] location = GameEngine.tempInts;

        if (1 <= index && index <= 6) {

            if (GameMidlet.levelType == 1) {

                return;
            } else if (unitStates[index].bumpEnd < reserveTime) {

                unitStates[index].bumpEnd = 0;
                return;
            }
        }

        Mover mover = actors[index];
        Actor body = sprites[index];
        int[] pos = spritePos[index];

        // Tells collide that pathNodes can take 20 nodes.
        nodeCount[0] = 20;
        boundsCheck = index == 0 ? true : false;

        boolean hitWall
                = viewport.collide(mover, 0, pos, boundsCheck,
                        pathNodes, nodeCount, hit);

        if (hitWall) {

            if (index == 0) {

                extendTrail();
            }

            // Turns the hit tile into a pixel location, which both getTile and setTile use.
            viewport.cellToPixel(0,
                    hit.tileX, hit.tileY, location);

            short[] tile =
                    viewport.getTile(location, null);

            if (tile == null) {

                return;
            } else if (index == 0
                    && tile[7] != 0
                    && body.speed >= 768 * body.maxSpeeds[0] >> 10) {

                int[] toMover = tempVecB;
                toMover[0] = location[0] << 10;
                toMover[1] = location[1] << 10;
                Vec2.sub(toMover, mover.position, toMover);

                int angle = wrapAngle(
                        GameMidlet.angleOf(toMover) - 270, 360);

                int cornerAngle = (tile[7] - 1) * 90 + 45;

                if (Math.abs(angle - cornerAngle) <= 25) {

                    // Spins the body a full turn. The new heading adds the heading's direction,
                    // rounded to whole degrees, to the unit vector pointing away from the tile.
                    Actor.spin(body, 360 * 1024, 333);

                    int[] direction = tempVecC;
                    Actor.directionVector(body, body.heading >> 10 << 10, direction);

                    Vec2.normalize(toMover, toMover);
                    Vec2.add(direction, direction, toMover);

                    angle = wrapAngle(
                            GameMidlet.angleOf(direction) - 270, 360);

                    body.heading = angle << 10;
                    body.speed /= 3;
                    // Walls never hurt an on-foot actor, because moveStep 5 gives 0 damage and
                    // applyHit ignores 0.
                    int damage
                            = mover.moveStep == 5 ? 0 : 1;

                    applyHit(index, -1, 1, hit.contactPoint,
                            damage, true);
                    // the move of this tick still ends at the corner, not inside the wall
                    Actor.bounce(body, mover.position, hit, pos);

                    return;
                }
            }

            Actor.bounce(body,
                    mover.position, hit, pos);

            int force = Actor.impactForce(body);

            // A nonzero tile[4] replaces the hit tile with that value, which changes the map.
            if (tile[4] != 0) {

                viewport.setTile(location, tile[4]);
            }

            int damage
                    = mover.moveStep == 5 ? 0 : 1;

            applyHit(index, -1, force, hit.contactPoint, damage, true);

            // The grip factor depends on the vehicle kind, the tile's tile[5] and the force.
            Actor.applyFactor(body,
                    Actor.wallFactor(mover.moveStep, tile[5], force));

            int newAngle = body.heading;

            if (newAngle != mover.angle) {

                mover.setAngle(newAngle);
            }
        }
    }

    /**
     * Tests one actor against every parked vehicle row. Row fields are: 0 and 1 x and y in pixels,
     * 2 heading, 3 kind (6 means an empty row), 4 variant, 5 damage and 6 smoke timer. Each row is
     * loaded into parkedMover and scratchBody, pushed and damaged by the actor, and undone if it
     * would overlap something. Rows above 50 damage smoke, rows at 100 explode, and on-foot rows
     * at 100 on levelType 1 become a body effect.
     */
    public static final void collideParked(int dt, int index) {

        CollisionResult hit = GameEngine.hitInfo;
        int[] pts = tempVecA;

        Mover mover = actors[index];
        Actor body = sprites[index];
        int[] pos = spritePos[index];

        if ((1 <= index && index <= 6)
                && GameMidlet.levelType == 1) {

            return;
        }

        Mover parked = GameEngine.parkedMover;
        int[] offset = tempVecB;
        Actor parkedBody
                = GameEngine.scratchBody;

        offset[0] = 0;
        offset[1] = 0;

        if (index != 0) {

            boundsCheck = false;

            if ((mover.pixelX - viewport.scrollX) < viewport.viewWidth
                    && (mover.pixelY - viewport.scrollY) < viewport.viewHeight) {

                boundsCheck = true;
            }
        } else {

            boundsCheck = true;
        }

        for (int row = 0; row < GameMidlet.vehicleCount; row++) {

            // Probe vector of half a pixel on each axis, reset for every row because overlap and
            // bounce work with it.
            pts[0] = 512;
            pts[1] = 512;
            int kind = GameMidlet.vehicles[row][3];

            if (kind == 6) {

                continue;
            }

            parkedBody.heading = GameMidlet.vehicles[row][2];
            parkedBody.speed = 0;
            Actor.setKind(parkedBody, kind);

            loadParkedVehicle(parked, row);

            // The player skips parked rows past the view's right or bottom edge.
            if (index == 0
                    && ((parked.pixelX - viewport.scrollX) >= viewport.viewWidth
                    || (parked.pixelY - viewport.scrollY) >= viewport.viewHeight)) {
            } else {

                TileMap.overlap(mover, parked,
                        pts, boundsCheck, hit);

                boolean collided = TileMap.overlap(mover, parked, pts, boundsCheck, hit);

                if (collided) {

                    Actor.bounce(body,
                            mover.position, hit, pos);

                    int force = Actor.impactForce(body);
                    int damage = 0;

                    // A parked vehicle hurts the actor only if the actor is in a vehicle and going
                    // faster than 3072.
                    if (mover.moveStep != 5
                            && body.speed > 3072) {

                        damage = Actor.computeDamage(parked, mover, force);
                    }

                    applyHit(index, -1, force, hit.contactPoint,
                            damage, true);

                    Actor.applyFactor(body,
                            Actor.collisionFactor(mover.moveStep, kind, force));

                    // Parked on-foot rows (kind 5) are never pushed. Others take the bounce's
                    // heading and pixel offset, and if isPlaceFree then finds the spot blocked,
                    // the heading and position go back while the damage still counts.
                    if (parkedBody.kind != 5) {

                        Actor.bounce(parkedBody,
                                parked.position, hit, offset);

                        int parkedDamage = Actor.computeDamage(mover, parked, Actor.impactForce(parkedBody));

                        int oldAngle = GameMidlet.vehicles[row][2];
                        GameMidlet.vehicles[row][2] = parkedBody.heading;

                        GameMidlet.vehicles[row][0]
                                += offset[0] >> 10;

                        GameMidlet.vehicles[row][1]
                                += offset[1] >> 10;

                        loadParkedVehicle(parked, row);

                        if (!isPlaceFree(row, true)) {

                            GameMidlet.vehicles[row][2] = oldAngle;

                            GameMidlet.vehicles[row][0]
                                    -= offset[0] >> 10;

                            GameMidlet.vehicles[row][1]
                                    -= offset[1] >> 10;
                        }

                        GameMidlet.vehicles[row][5] += parkedDamage;
                        // Row damage is capped at 100, the level that explodes it below.
                        GameMidlet.vehicles[row][5] = Math.min(GameMidlet.vehicles[row][5], 100);
                    }

                    int newAngle = body.heading;

                    if (newAngle != mover.angle) {

                        mover.setAngle(newAngle);
                    }
                }

                // Each row changes to 6 when it is removed, so the removal and its penalty happen
                // once even though every actor runs this loop.
                if (GameMidlet.vehicles[row][3] == 5) {

                    if (GameMidlet.levelType == 1) {
                        if (GameMidlet.vehicles[row][5] < 100) {
                            continue;
                        }

                        int angle = GameMidlet.vehicles[row][2] >> 10;
                        int[] frames;

                        penaltyCount++;

                        if (angle >= 0 && angle <= 180) {
                            frames = GameEngine.rightSpriteFrames;
                        } else {
                            frames = leftSpriteFrames;
                        }

                        GameMidlet.vehicles[row][3] = 6;

                        spawnEffect(-1, parked.position, frames[GameMidlet.vehicles[row][4]], 2, 500);
                    }
                } else if (GameMidlet.vehicles[row][5] <= 50) {
                } else {

                    int frame = 29;

                    if (GameMidlet.vehicles[row][5] >= 100) {

                        penaltyCount++;
                        spawnEffect(-1, parked.position, 17, uiImageFrames[5], 250);
                        GameMidlet.vehicles[row][3] = 6;
                    } else if (GameMidlet.vehicles[row][5] > 75) {

                        frame = 30;
                    }

                    // A smoke puff starts from the front of the parked vehicle every 200 ms.
                    GameMidlet.vehicles[row][6] += dt;

                    if (GameMidlet.vehicles[row][6] > 200) {

                        GameMidlet.vehicles[row][6] = 0;

                        projectSpriteOffset(pts, null, parked, true,
                                GameMidlet.vehicles[row][2]);

                        spawnEffect(-1, pts, frame, 3, 100);
                    }
                }
            }
        }
    }

    /**
     * Runs the three collision passes for one actor in a fixed order: other actors, then walls,
     * then parked vehicles.
     */
    public static final void updateActor(int dt, int index) {

        collideActors(dt, index);
        collideWalls(dt, index);
        collideParked(dt, index);
    }

    /**
     * Applies this tick's heading and delta, then sets grip from the tile under the new position.
     * On foot, the sprite is a quarter turn found by ((degrees+45)*4/360) with 4 folded back to 0.
     * For example, 100 gives 1 and 330 gives 0. The walk frame moves on only when the actor moved.
     * Grip is 10*tile[6] when tile[6] is positive, for example 50 gives 500, and 1024 otherwise.
     */
    public static final void commitMove(int dt, int index) {
        int[] location = tempInts;
        Mover mover = actors[index];
        Actor body = sprites[index];
        int angle = body.heading;

        if (angle != mover.angle) {

            mover.setAngle(angle);
        }

        if (mover.moveStep == 5) {

            mover.spriteIndex = ((body.heading >> 10) + 45) * 4 / 360;

            if (mover.spriteIndex == 4) {

                mover.spriteIndex = 0;
            }

            if (spritePos[index][0] != 0
                    || spritePos[index][1] != 0) {

                mover.walkFrame = (mover.walkFrame + 1) % 4;
            }
        } else {

            mover.spriteIndex = body.direction;
        }

        mover.translate(
                spritePos[index][0], spritePos[index][1]);

        viewport.pixelToCell(0,
                mover.position[0] >> 10, mover.position[1] >> 10, location);

        short[] tile
                = viewport.getTile(location, null);

        if (tile == null
                || tile[6] <= 0) {

            Actor.setGrip(body, 1024);
        } else {

            Actor.setGrip(body, 10 * tile[6]);
        }
    }

    /**
     * Adds damage to the actor in slot index, or to injury when on foot; amounts of zero or less
     * do nothing. Both are capped at 100, and reaching 100 wrecks the actor. otherIndex -1 means
     * a wall or parked vehicle.
     */
    public static final void applyHit(int index, int otherIndex, int force, int[] hitPoint, int damage, boolean scenery) {

        Mover mover = actors[index];

        if (damage > 0) {

            if (mover.moveStep != 5) {

                // Scenery never hurts the two opponent slots.
                if (scenery) {

                    for (int opponent = 0; opponent < 2; opponent++) {

                        if (index == GameMidlet.opponentIndex(opponent)) {

                            damage = 0;
                            break;
                        }
                    }
                } else if (GameMidlet.objectiveType == 4) {

                    for (int opponent = 0; opponent < 2; opponent++) {

                        if (otherIndex != 0
                                && index == GameMidlet.opponentIndex(opponent)) {

                            damage = 0;
                            break;
                        }
                    }
                }

                mover.damage += damage;
                mover.damage = Math.min(mover.damage, 100);

                if (mover.gone || mover.flipped) {

                    return;
                } else {

                    // Slots 1..2 count as wrecked at wreckThreshold and everyone else at 100.
                    // Wrecking an opponent adds a bonus; a traffic slot 3..6 adds a penalty only
                    // when the player hit it.
                    int threshold = 100;

                    if (index >= 1
                            && index <= 2) {

                        threshold = GameMidlet.wreckThreshold;
                    }

                    if (mover.damage >= threshold) {

                        if (index >= 1
                                && index <= 2) {

                            bonusCount++;
                        } else if (index >= 3
                                && index <= 6
                                && otherIndex == 0) {

                            penaltyCount++;
                        }
                    }

                    // At 100 the vehicle explodes, with a blast at its centre and a spark at the
                    // hit point, and leaves play. updateEffects sets gone once these effects owned
                    // by the slot have ended.
                    if (mover.damage >= 100) {

                        if (index == 0) {

                            GameMidlet.soundPlayer.vibrate(1000);
                        } else {

                            GameMidlet.playSound(6);
                        }

                        spawnEffect(index,
                                mover.position, 17, uiImageFrames[5], 250);
                        spawnEffect(index, hitPoint, 15, uiImageFrames[4], 100);

                        mover.flipped = true;
                        mover.present = false;
                        mover.enabled = false;
                    } else {

                        // The player vibrates for force 2 or more and hears sound 5 on hitting
                        // traffic unless the force is 4.
                        if (index == 0) {

                            if (force >= 2) {

                                GameMidlet.soundPlayer.vibrate(500);
                            }

                            if (otherIndex >= 3
                                    && otherIndex <= 6
                                    && force != 4) {

                                GameMidlet.playSound(5);
                            }
                        } else if (!GameMidlet.muteHitSounds) {

                            GameMidlet.playSound(4);
                        }

                        // Sparks appear only against another vehicle. otherIndex -1 (scenery) and
                        // on-foot actors give none.
                        if (otherIndex >= 0
                                && actors[otherIndex].moveStep != 5) {

                            spawnEffect(index, hitPoint, 15, uiImageFrames[4], 100);
                        }
                    }
                }
            } else {

                mover.injury += damage;

                mover.injury = Math.min(mover.injury, 100);

                if (mover.gone || mover.flipped) {

                    return;
                } else {

                    int threshold = 100;

                    if (index >= 1
                            && index <= 2) {

                        threshold = GameMidlet.wreckThreshold;
                    }

                    if (mover.injury >= threshold) {

                        GameMidlet.playSound(4);

                        if (index >= 1
                                && index <= 2) {

                            bonusCount++;
                        } else if (index >= 3
                                && index <= 6) {

                            penaltyCount++;
                        }
                    }

                    if (mover.injury >= 100) {

                        // The on-foot wreck image depends on whether the actor was moving and
                        // which half of the circle its angle faces; variant picks the entry.
                        int[] frames = null;
                        int angle = mover.angle >> 10;

                        if (mover.moving) {

                            if (angle >= 0
                                    && angle <= 180) {

                                frames = GameEngine.rightSpriteFrames;
                            } else {

                                frames = GameEngine.leftSpriteFrames;
                            }
                        } else if (angle >= 0
                                && angle <= 180) {

                            frames = GameEngine.rightSpriteFramesAlt;
                        } else {

                            frames = GameEngine.leftSpriteFramesAlt;
                        }

                        spawnEffect(index,
                                mover.position, frames[mover.variant], 2, 500);

                        mover.flipped = true;
                        mover.present = false;
                        mover.enabled = false;
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * Turns the scroll into fixed point, lets followCamera move it so the player stays in the view
     * minus the HUD height, and scrolls back in whole pixels.
     */
    public static final void updateCamera(int dt) {

        int[] pos = tempVecA;

        Vec2.set(pos, viewport.scrollX << 10, viewport.scrollY << 10);

        Actor.followCamera(sprites[0],
                actors[0].position, pos, viewport.viewWidth,
                viewport.viewHeight - uiHeights[3]);

        viewport.scrollTo(pos[0] >> 10, pos[1] >> 10);
    }

    /**
     * Both screens go through the host: 44 for text and 43 for lists.
     */
    public static final void showMessage(String msg, boolean fullScreen, String title) {

        GameEngine.host.displayText(44, msg, fullScreen, title);
    }

    public static final void showMenu(String[] items, boolean fullScreen, String title) {

        GameEngine.host.displayList(43, items, fullScreen, title);
    }

    /**
     * Runs once per frame. dt is clamped to 50..100 ms, so frameTime 16 gives 50 and 250 gives
     * 100. A pending state change is applied first. State 1 jumps to 5, and state 3 ticks under
     * the lock and clears the one-frame key masks before repainting outside it.
     */
    public static final void processState() {

        int elapsed = GameEngine.frameTime;
        int minFrame = 50;
        if (elapsed < minFrame) {
            elapsed = minFrame;
        }

        int maxFrame = 100;
        if (elapsed > maxFrame) {
            elapsed = maxFrame;
        }

        reserveTime += frameTime;

        if (stateChanged) {

            stateChanged = false;
            applyStateTransition();
        }
        switch (state) {
            case 1:
                setState(5);
                return;

            case 3:
                synchronized (lock) {

                    GameEngine.tick(elapsed);
                    keysPressed = 0;
                    keysReleased = 0;
                }

                GameEngine.canvas.repaint();
                GameEngine.canvas.serviceRepaints();
                break;

            default:
                break;
        }
    }

    /**
     * Career mode submits totalScore with stage 0 and shows screen 31. Single-stage mode submits
     * roundScore with selectedStage+1 and shows screen 32.
     */
    public static final void showResults() {

        resetActors();
        canvas.returnToMenu();

        if (mode == 0) {

            host.submitScore("XXX", totalScore, 0);
            host.showScreen(31);
            return;
        }

        host.submitScore("XXX", roundScore, selectedStage + 1);
        host.showScreen(32);
    }

    /**
     * Handles confirmation of the message or menu shown for the current state; i is the menu item
     * chosen in states 14 and 15. It returns 24 or 25 when play goes on and 1 after results are
     * shown. For -1 it immediately shows the new state's screen through applyStateTransition.
     */
    public static final int stateAction(int i) {

        int result = -1;

        switch (state) {

            case 5:
                setState(6);
                break;

            case 6:
                setState(3);
                GameMidlet.soundPlayer.stop();
                reserveTime = 0;
                playTimeMs = 0;
                result = 24;
                break;

            case 7:
                setState(3);
                result = 25;
                break;

            case 8:
                GameMidlet.soundPlayer.stop();
                // nextWave returns -1 after moving to state 10, and the completion message then
                // appears through applyStateTransition.
                if (nextWave() != -1) {
                    result = 24;
                }
                break;

            case 10:
                setState(12);
                break;

            case 11:
                setState(13);
                break;

            case 13:
                showResults();
                result = 1;
                break;

            case 14:
            case 15:

                // Item 0 reloads the stage through state 2. Item 1 leaves for the results.
                switch (i) {
                    case 0:
                        showProgress(5);
                        setState(2);
                        break;

                    case 1:
                        showResults();
                        result = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 16:

                // careerLevel was already raised in state 12. Below 23 the continue menu appears;
                // at 23 settings[4] is set, settings and progress are saved, and help follows.
                if (mode == 0) {

                    if (careerLevel < 23) {

                        setState(14);
                        break;
                    }

                    GameMidlet.settings[4] = true;

                    host.saveSettings();

                    saveProgress();
                    setState(17);
                    break;
                }

                setState(20);
                break;

            case 17:
                setState(20);
                break;

            case 21:
            case 22:
                setState(16);
                break;

            default:
                break;
        }

        if (result == -1) {

            applyStateTransition();
        }

        return result;
    }

    /**
     * Setting the same state again while a change is pending does nothing, so prevState keeps the
     * older value and applyStateTransition still sees a change. For example, after 5 to 6 is
     * pending, setState(6) leaves prevState at 5.
     */
    public static final void setState(int newState) {

        if (stateChanged && newState == state) {
        } else {

            prevState = state;
            state = newState;
            stateChanged = true;
        }
    }

    /**
     * Runs the garbage collector, sets statusText to two newlines, the loading text, two spaces
     * and the percentage, shows screen 39 and yields so other threads can run.
     */
    public static final void showProgress(int pct) {

        System.gc();

        statusText
                = "\n\n" + GameMidlet.loadingText
                + "  " + pct + "%";

        host.showScreen(39);
        Thread.yield();
    }

    /**
     * Runs the entry actions for state. changed is false when the state equals prevState, and then
     * the message states do nothing. State 2 starts loading and moves to 5. States 12 and 13 score
     * or reset, choose the next state and call themselves once more so its entry action runs too.
     */
    public static final void applyStateTransition() {

        boolean changed = state != prevState;

        switch (state) {

            case 2:

                gameRunning = false;
                startLoadingThread();

                showMessage(GameMidlet.introText(),
                        false, null);

                setState(5);
                return;

            case 3:
                keysPressed = 0;
                keysHeld = 0;
                keysReleased = 0;
                return;

            case 5:

                if (changed) {

                    showMessage(GameMidlet.introText(), false, null);
                    return;
                }
                break;

            case 6:
            case 7:

                if (changed) {

                    showMessage(GameMidlet.retryText(), false, null);
                    return;
                }
                break;

            case 8:

                if (changed) {

                    showMessage(GameMidlet.waveText(waveIndex), false, null);
                    return;
                }
                break;

            case 10:

                releaseVehicleImages();

                if (changed) {

                    showMessage(GameMidlet.completeText(), false, null);
                    return;
                }
                break;

            case 11:

                releaseVehicleImages();

                if (changed) {

                    showMessage(GameMidlet.failedText(), false, null);
                    return;
                }
                break;

            case 12:

                // Scoring must come before resetActors, because resetActors clears nothing that
                // scoring needs but the career counter moves on right after it.
                updateScore();
                resetActors();

                if (mode == 0) {

                    careerLevel++;

                    if (careerLevel < 23) {

                        if (host.canContinue()) {

                            setState(21);
                        } else {

                            setState(22);
                        }
                    } else {

                        setState(16);
                    }
                } else {

                    setState(16);
                }

                applyStateTransition();
                return;

            case 13:

                resetActors();
                setState(15);
                applyStateTransition();
                return;

            case 14:

                if (changed) {

                    showMenu(new String[]{
                        GameMidlet.getText(138),
                        GameMidlet.getText(92)
                    }, true, GameMidlet.getText(99));
                    return;
                }
                break;

            case 15:

                if (changed) {

                    showMenu(new String[]{
                        GameMidlet.getText(138),
                        GameMidlet.getText(92)
                    }, true, GameMidlet.getText(103));
                    return;
                }
                break;

            case 16:

                if (changed) {

                    showMessage(buildStatsText(), true, null);
                    return;
                }
                break;

            case 17:

                if (changed) {

                    showMessage(buildHelpText(), true, null);
                    return;
                }
                break;

            case 20:

                showResults();
                break;

            case 21:

                if (changed) {

                    showMessage(GameMidlet.getText(61), true, null);
                    return;
                }
                break;

            case 22:

                if (changed) {

                    showMessage(GameMidlet.getText(112), true, null);
                    return;
                }
                break;

            default:
                break;
        }
    }

    public static final String buildHelpText() {

        // Text 137 and a newline, followed by texts 135 and 136.
        String help = GameMidlet.getText(137) + "\n";
        help += GameMidlet.getText(135);
        return help += GameMidlet.getText(136);
    }

    /**
     * Builds the end-of-round stats. Adding 500 to playTimeMs itself rounds to the nearest second.
     * For example, 3725400 ms becomes 3725900 and shows 1:02:05; under an hour, 125000 ms shows
     * 2:05. In career mode the rounded seconds are also added to totalPlaySeconds each time this
     * runs.
     */
    public static final String buildStatsText() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(GameMidlet.statLabels[0] + "\n");

        if (mode == 0) {
            buffer.append(GameMidlet.statLabels[1]
                    + " " + careerLevel + "\n");
        }

        buffer.append(GameMidlet.statLabels[2]
                + " " + roundScore + "\n\n");

        playTimeMs += 500;

        int mins = playTimeMs / 1000 / 60 % 60;
        int secs = playTimeMs / 1000 % 60;

        if (playTimeMs >= 3600000) {

            buffer.append(GameMidlet.statLabels[3] + " "
                    + (playTimeMs / 3600000) + ":"
                    + (mins < 10 ? "0" : "")
                    + mins + ":"
                    + (secs < 10 ? "0" : "")
                    + secs + "\n");
        } else {

            buffer.append(GameMidlet.statLabels[3] + " "
                    + (playTimeMs / 1000 / 60)
                    + ":" + (secs < 10 ? "0" : "")
                    + secs + "\n");
        }

        if (GameMidlet.objectiveType != 4) {

            buffer.append(GameMidlet.statLabels[4] + ": "
                    + bonusPoints + "\n");
        }

        buffer.append(GameMidlet.statLabels[5] + ": "
                + bonusCount + "\n");

        buffer.append(GameMidlet.statLabels[6] + " "
                + actors[0].damage + "\n");

        buffer.append(GameMidlet.statLabels[7] + ": "
                + penaltyCount + "\n\n");

        if (mode == 0) {

            totalPlaySeconds += playTimeMs / 1000;

            int totalMins = totalPlaySeconds / 60 % 60;
            int totalSecs = totalPlaySeconds % 60;

            buffer.append(GameMidlet.statLabels[8] + " "
                    + GameMidlet.statLabels[9] + " "
                    + (totalPlaySeconds / 3600) + ":"
                    + (totalMins < 10 ? "0" : "")
                    + totalMins + ":"
                    + (totalSecs < 10 ? "0" : "")
                    + totalSecs + "\n");
        }

        return buffer.toString();
    }

    /**
     * Clears the four values that buildSaveData writes.
     */
    public static final void resetStats() {

        bestProgress = 0;
        careerLevel = 0;
        totalScore = 0;
        totalPlaySeconds = 0;
    }

    /**
     * Writes only into cache slot 4. saveAllRecords puts it in the record store.
     */
    public static final void saveProgress() {

        saveRecord("s.dat", 4, buildSaveData(true));
    }

    /**
     * Writes a tag int then four progress ints. Tag 41 is written when finished is true, but
     * readSave accepts only 42.
     */
    public static final byte[] buildSaveData(boolean finished) {

        try {

            saveBuffer = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveBuffer);

            if (finished) {
                saveOut.writeInt(41);
            } else {

                saveOut.writeInt(42);
            }

            // The four ints must stay in the order readSave reads them.
            saveOut.writeInt(bestProgress);
            saveOut.writeInt(careerLevel);
            saveOut.writeInt(totalScore);
            saveOut.writeInt(totalPlaySeconds);
        } catch (IOException ex) {
        }

        return saveBuffer.toByteArray();
    }

    /**
     * Checks the tag. With load true it also reads the four progress ints in the order
     * buildSaveData wrote them; a short stream leaves the rest unchanged and returns false.
     */
    public static final boolean readSave(DataInputStream input, boolean load) {

        boolean valid = false;

        try {

            if (input.readInt() == 42) {

                if (load) {

                    bestProgress = input.readInt();
                    careerLevel = input.readInt();
                    totalScore = input.readInt();
                    totalPlaySeconds = input.readInt();
                }

                valid = true;
            }
        } catch (IOException ex) {
        }

        return valid;
    }

    /**
     * Cuts the level's sheet into square frames across one row, each as wide as the sheet is high.
     * For example, a 16-pixel-high sheet gives 16x16 frames at x 0, 16, 32 and so on. It then
     * creates or resets the viewport, loads the map only when the map id changes, and adds each
     * used layer.
     */
    public static final void loadSpriteSheet(int levelType) {

        int resourceId = Actor.sheetIds[levelType];
        int frameCount = Actor.sheetFrameCounts[levelType];

        Image[] frames = new Image[frameCount];
        Image sheet = GameMidlet.resources.getImage(resourceId);
        int frameSize = sheet.getHeight();
        int sx = 0;

        for (int frame = 0; frame < frameCount; frame++) {

            frames[frame] = Image.createImage(sheet, sx, 0, frameSize, frameSize, 0);
            sx += frameSize;
        }

        if (viewport != null) {

            viewport.init(GameEngine.canvas, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.screenWidth,
                    GameCanvas.screenHeight);
        } else {

            viewport = new TileMap(
                    GameEngine.canvas, GameCanvas.viewX, GameCanvas.viewY, GameCanvas.screenWidth,
                    GameCanvas.screenHeight);
        }

        if (currentLevel != Actor.mapIds[levelType]) {
            loadLevel(Actor.mapIds[levelType]);
        }

        currentLevel = Actor.mapIds[levelType];

        for (int layer = 0; layer < mapLayerCount; layer++) {

            viewport.addLayerSimple(layer, frames,
                    levelScaleX, levelScaleY, layerData[layer],
                    triggerData, zoneData, itemData);
        }
    }

    /**
     * Splash uses background image 2, otherwise 6. loadBackground loads the same pair.
     */
    public static final void releaseBackground(boolean splash) {

        canvas.backgroundImages[0] = null;

        if (splash) {

            GameMidlet.resources.release(1, 2);
            return;
        }

        GameMidlet.resources.release(1, 6);
    }

    public static final void loadBackground(boolean splash) {

        if (splash) {

            canvas.backgroundImages[0] = GameMidlet.resources.getImage(2);
            return;
        }

        canvas.backgroundImages[0] = GameMidlet.resources.getImage(6);
    }

    /**
     * Drops the six vehicle strips and releases them in the resource cache before a collection.
     */
    public static final void releaseVehicleImages() {

        for (int index = 0; index < 6; index++) {

            GameEngine.vehicleImages[index] = null;
            GameMidlet.resources.release(1,
                    Actor.vehicleImageIds[index]);
        }

        System.gc();
    }

    /**
     * Releases the walk images of every variant and part.
     */
    public static final void releaseTileImages() {

        for (int variant = 0; variant < 5; variant++) {

            for (int part = 0; part < GameEngine.walkImageIds[0].length; part++) {

                GameEngine.walkImages[variant][part] = null;
                GameMidlet.resources.release(1,
                        GameEngine.walkImageIds[variant][part]);
            }
        }
    }

    /**
     * First loading step, run on the loader thread. It hides the HUD, clears actors and keys,
     * picks the stage id from the career list or the stage list, loads it and loads the eleven UI
     * images. initLevel later lays out the HUD from their sizes.
     */
    public static final void beginStage() {

        int stageId = 0;

        showHud = false;
        canvas.state = 3;
        resetActors();
        releaseBackground(false);
        phase = 0;
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;

        if (mode == 0) {
            stageId = Actor.careerLevels[careerLevel];
        } else {
            stageId = Actor.stageLevels[selectedStage];
        }

        showProgress(10);
        GameMidlet.loadStage(stageId);
        showProgress(20);

        for (int index = 0; index < 11; index++) {

            GameEngine.uiImages[index] = GameMidlet.resources.getImage(uiImageIds[index]);
            uiWidths[index]
                    = GameEngine.uiImages[index].getWidth() / uiImageFrames[index];
            uiHeights[index]
                    = GameEngine.uiImages[index].getHeight();
        }
        backgroundImage = GameMidlet.resources.getImage(320);
        showProgress(30);
    }

    /**
     * Swaps level assets only when levelType differs from the loaded one. It clears the layer,
     * releases each frame of the old sheet, the resource at the old map id plus 1, and either the
     * vehicle or the walk images. levelChanged tells initLevel's prepareLevel call whether a swap
     * happened. The images needed for the new type are then loaded either way.
     */
    public static final void loadLevelAssets() {

        if (GameEngine.loadedLevel != GameMidlet.levelType) {

            if (viewport != null) {

                viewport.clearLayer();
            }

            showProgress(40);

            if (loadedLevel != -1) {

                int resourceId = Actor.sheetIds[loadedLevel];
                int frameCount = Actor.sheetFrameCounts[loadedLevel];

                for (int frame = 0; frame < frameCount; frame++) {

                    GameMidlet.resources.release(1,
                            resourceId + frame);
                }

                GameMidlet.resources.release(5,
                        Actor.mapIds[loadedLevel] + 1);

                if (GameMidlet.levelType == 1) {
                    releaseVehicleImages();
                } else {
                    releaseTileImages();
                }
            }

            System.gc();
            Thread.yield();
            loadedLevel = GameMidlet.levelType;
            levelChanged = true;
        } else {

            levelChanged = false;
        }

        // Vehicle strips are loaded unless levelType is 1, each cut into 16 frames across.
        if (GameMidlet.levelType != 1) {

            for (int index = 0; index < 6; index++) {

                GameEngine.vehicleImages[index] = GameMidlet.resources.getImage(Actor.vehicleImageIds[index]);
                vehicleWidths[index]
                        = GameEngine.vehicleImages[index].getWidth() / 16;

                vehicleHeights[index] = GameEngine.vehicleImages[index].getHeight();
            }
        }

        for (int variant = 0; variant < 5; variant++) {

            for (int part = 0; part < standImageIds[0].length; part++) {

                // Walk images are needed only on levelType 1. Stand images are loaded for every
                // type.
                if (GameMidlet.levelType == 1) {

                    walkImages[variant][part] = GameMidlet.resources.getImage(walkImageIds[variant][part]);
                    walkWidths[variant][part]
                            = walkImages[variant][part].getWidth() / cellColumns[part];

                    walkHeights[variant][part]
                            = walkImages[variant][part].getHeight() / cellRows[part];
                }

                standImages[variant][part] = GameMidlet.resources.getImage(standImageIds[variant][part]);
                standWidths[variant][part] = standImages[variant][part].getWidth() / cellColumns[part];
                standHeights[variant][part] = standImages[variant][part].getHeight() / cellRows[part];
            }
        }

        showProgress(50);
    }

    public static final void loadLevelImages() {

        loadSpriteSheet(GameMidlet.levelType);
        showProgress(60);
    }

    /**
     * Last loading step. It resets bodies and actors, HUD layout, waves, timers, effects, trails
     * and scores, builds the player from the stage's start data, places the first wave marker and
     * prepares the level. Setting canvas.state 2 and gameRunning ends loading.
     */
    public static final void initLevel() {
        opponent0Away = true;
        opponent1Away = true;

        for (int unitIndex = 0; unitIndex < 9; unitIndex++) {

            if (sprites[unitIndex] == null) {

                sprites[unitIndex] = new Actor();
            } else {
                Actor.reset(sprites[unitIndex]);
            }

            Actor.configure(sprites[unitIndex],
                    GameMidlet.settings[2],
                    GameMidlet.settings[3]);
        }

        // HUD items sit 2 pixels in from the view's bottom-left, sized by gauge image 3 and image
        // 1.
        hudX = GameCanvas.viewX + 2;

        hudY = GameCanvas.viewY
                + GameCanvas.screenHeight - uiHeights[3] - 2;

        gaugeOffset = 0;
        hudMidX = hudX + uiWidths[3] + 2;

        hudBarY = GameCanvas.viewY
                + GameCanvas.screenHeight - uiHeights[3] - 2;

        hudRightX = GameCanvas.screenWidth - uiWidths[1] - 5;
        hudBottomY = GameCanvas.viewY
                + GameCanvas.screenHeight - uiHeights[1] - 2;

        stageCount
                = GameMidlet.getWaveCount();
        waveIndex = 0;
        waveRow = null;

        if (stageCount > 0) {

            waveRow
                    = GameMidlet.getWave(0);
        }

        viewport.scrollTo(GameMidlet.startX + 50, GameMidlet.startY);

        // timeLimit is in seconds, and timeLeft counts down in milliseconds.
        timeLeft = GameMidlet.timeLimit * 1000;
        levelOver = false;

        // Only levelType 0 is timed. onEvent chooses the opponents' mode from this flag.
        switch (GameMidlet.levelType) {

            case 0:

                timedLevel
                        = true;
                break;

            case 1:
            case 2:

                timedLevel
                        = false;
                break;

            default:
                break;
        }

        opponent0Gone = false;
        opponent1Gone = false;
        bonusCount = 0;
        penaltyCount = 0;
        slotIndex = -1;

        for (int slot = 0; slot < 3; slot++) {

            trailCountA[slot] = 0;
            trailCountB[slot] = 0;
            trailCountC[slot] = 0;
        }
        for (int index = 0; index < 16; index++) {

            effectActive[index] = false;
            effectAge[index] = 0;
            effectImages[index] = null;
            effectDuration[index] = 0;
            effectOwner[index] = 0;
            effectPos[index][1]
                    = effectPos[index][0] = 0;

            stopTimer(effectTimers[index]);
        }

        warnedLow = false;
        warnedMid = false;
        warnedCritical = false;
        hintShown = false;

        // bandLimits is cleared like the effect timers.
        stopTimer(bandLimits);
        hintText = GameMidlet.hintTexts[0];

        roundScore = 0;
        bonusPoints = 0;

        for (int index = 0; index < 9; index++) {

            if (actors[index] == null) {

                actors[index] = new Mover();
            }

        }

        for (int index = 0; index < 9; index++) {

            actors[index].reset();
        }

        for (int index = 0; index < 9; index++) {

            for (int other = 0; other < 9; other++) {

                collidedPairs[index][other] = false;
            }
        }

        Mover mover = actors[0];

        GameMidlet.setupVehicle(mover, null,
                GameMidlet.playerVehicle);

        Actor.setKind(sprites[0],
                mover.moveStep);

        mover.damage = 0;
        mover.injury = 0;
        mover.effectCount = 0;
        mover.flipped = false;
        mover.gone = false;
        mover.reset();
        mover.slotId = 0;
        mover.enabled = true;
        mover.present = true;

        mover.setShape(GameMidlet.startAngle,
                Actor.sizeOf(mover.moveStep),
                Actor.shapeOf(mover.moveStep),
                Actor.shapePointCounts[mover.moveStep]);

        mover.setBounds(GameEngine.boundX, GameEngine.boundY);

        mover.setPosition(GameMidlet.startX << 10,
                GameMidlet.startY
                << 10);

        sprites[0].heading = GameMidlet.startAngle;

        sprites[0].direction = Actor.directionFor(sprites[0].heading);

        // Levels with a minimum speed start above their warning speed: minimum plus 204/1024 of
        // the maximum, or of 100 when there is none. For example, min 30 and max 100 give 30+19=49
        // and a velocity of 490.
        if (GameMidlet.minSpeed >= 0) {

            int maxSpeed
                    = GameMidlet.maxSpeed >= 0 ? GameMidlet.maxSpeed : 100;

            int warnSpeed
                    = GameMidlet.minSpeed + (204 * maxSpeed >> 10);

            Actor.setVelocity(sprites[0],
                    10 * warnSpeed);
        }

        // The wave marker is placed unless the objective is 2.
        if (GameMidlet.objectiveType != 2
                && stageCount > 0) {

            spawnEnemyWave();
        }

        showProgress(70);
        GameMidlet.prepareLevel(levelChanged);
        updateHud();

        Thread.yield();
        canvas.state = 2;
        gameRunning = true;
    }

    /**
     * Runs the loading sequence on a new thread, so applyStateTransition can show the intro
     * message while it works.
     */
    public static final void startLoadingThread() {

        Thread loader = new Thread() {

            public final void run() {

                GameEngine.runLoading();
            }
        };

        loader.start();
    }

    /**
     * The order matters. beginStage loads the UI sizes that initLevel uses for the HUD,
     * loadLevelAssets sets levelChanged, and loadLevelImages creates the viewport that initLevel
     * scrolls.
     */
    public static final void runLoading() {

        beginStage();
        loadLevelAssets();
        loadLevelImages();
        initLevel();
    }

    /**
     * Takes every actor out of play and clears the hint, since ids 13 and up clear it.
     */
    public static final void resetActors() {

        for (int index = 0; index < 9; index++) {

            if (actors[index] == null) {
                continue;
            }

            actors[index].enabled = false;
            actors[index].present = false;
        }

        showHint(13);
    }

    /**
     * Checks the lose and win conditions after each tick; a negative limit in GameMidlet turns its
     * check off. The time hint fires once at 256/1024 of the limit, for example 30 seconds left of
     * 120. Damage hints fire at 25% and 75% of damageLimit. Speed is the absolute velocity times
     * 100, shifted down by 10.
     */
    public static final void updateObjectives(int elapsed) {

        if (GameMidlet.timeLimit >= 0) {

            timeLeft -= frameTime;

            int warnSeconds = 256 * GameMidlet.timeLimit >> 10;

            if (!warnedCritical
                    && timeLeft <= (1000 * warnSeconds)) {

                showHint(2);
                warnedCritical = true;
            }

            if (timeLeft <= 0) {

                timeLeft = 0;
                levelOver = true;
            }
        }

        if (GameMidlet.damageLimit >= 0) {

            if (!warnedLow
                    && (actors[0].damage >= GameMidlet.damageLimit
                    * 256 >> 10)) {

                showHint(0);
                warnedLow = true;
            }

            if (!warnedMid && (actors[0].damage >= GameMidlet.damageLimit
                    * 768
                    >> 10)) {

                showHint(1);
                warnedMid = true;
            }

            if (actors[0].damage >= GameMidlet.damageLimit
                    || actors[0].gone) {

                levelOver = true;
            }
        } else if (actors[0].gone) {

            levelOver = true;
        }

        if (GameMidlet.minSpeed >= 0
                || GameMidlet.maxSpeed >= 0) {

            int speed = Math.abs(Actor.getVelocity(sprites[0]) * 100);
            speed >>= 10;

            if (GameMidlet.minSpeed >= 0) {

                int maxSpeed
                        = GameMidlet.maxSpeed >= 0 ? GameMidlet.maxSpeed : 100;

                // The minimum speed warns at minimum plus about 20% of the maximum and loses at or
                // below the minimum.
                int warnSpeed = GameMidlet.minSpeed + (204 * maxSpeed >> 10);

                if (speed <= warnSpeed) {

                    showHint(4);
                }

                if (speed <= GameMidlet.minSpeed) {

                    levelOver = true;
                }
            }

            if (GameMidlet.maxSpeed >= 0) {

                // The maximum warns at 819/1024, about 80%: a limit of 100 warns at 79 and loses
                // at 100.
                int warnSpeed = 819 * GameMidlet.maxSpeed >> 10;

                if (speed >= warnSpeed) {

                    showHint(3);
                }

                if (speed >= GameMidlet.maxSpeed) {

                    levelOver = true;
                }
            }
        }

        // Objective 1 falls through to the opponent check once no targets remain. Objectives 1 and
        // 2 win when every configured opponent is gone, while objective 3 looks only at opponent
        // 0. Objective 4 loses when either opponent is gone and objective 5 when opponent 0 is.
        switch (GameMidlet.objectiveType) {

            case 1:

                if (GameMidlet.remainingTargets > 0) {

                    break;
                }

            case 2:
            case 3:

                if ((GameMidlet.opponent0Type
                        >= 0 && !opponent0Gone)
                        || (GameMidlet.objectiveType != 3
                        && GameMidlet.opponent1Type >= 0
                        && !opponent1Gone)) {
                    break;
                }

                setState(10);
                break;

            case 4:

                if (opponent0Gone || opponent1Gone) {

                    levelOver = true;
                }
                break;

            case 5:

                if (opponent0Gone) {

                    levelOver = true;
                }
                break;

            default:
                break;
        }

        // setState(11) comes last, so a loss in the same tick replaces a win already set.
        // frameTime is zeroed along with the play time.
        if (levelOver) {

            playTimeMs = 0;
            frameTime = 0;
            setState(11);
        }
    }

    /**
     * Ids 0..12 pick a hint text. 13 or more hides it.
     */
    public static final void showHint(int hintId) {

        if (hintId >= 13) {

            hintShown = false;
            return;
        }

        hintText = GameMidlet.hintTexts[hintId];
        hintShown = true;
    }

    /**
     * The bonus is parTime minus the rounded seconds played, never below 0, and always 0 in
     * objective 4. The base of 100 plus bonus is multiplied by a percentage: 100, minus 10 each at
     * 50 and 75 damage, plus 10 per bonus and minus 10 per penalty. For example, par 90 and 60400
     * ms give 130, and damage 60 with one bonus keeps 100, for 13000. A negative result counts as
     * 0.
     */
    public static final void updateScore() {

        if (GameMidlet.objectiveType != 4) {

            bonusPoints = GameMidlet.parTime
                    - ((playTimeMs + 500) / 1000);
        } else {

            bonusPoints = 0;
        }

        bonusPoints = Math.max(bonusPoints, 0);
        roundScore = 100 + bonusPoints;

        int multiplier = 100;

        if (GameMidlet.damageLimit >= 0) {

            if (actors[0].damage >= 50) {

                multiplier -= 10;
            }

            if (actors[0].damage >= 75) {

                multiplier -= 10;
            }
        }

        multiplier += bonusCount * 10;
        multiplier -= penaltyCount * 10;

        roundScore *= multiplier;

        if (roundScore < 0) {

            roundScore = 0;
        }

        totalScore += roundScore;
    }

    /**
     * Resets slot 8 at the wave's pixel position with size 71680 and no shape points, so it is
     * only a round trigger area.
     */
    public static final void spawnEnemyWave() {

        waveRow
                = GameMidlet.getWave((short) waveIndex);

        Mover mover = actors[8];

        mover.reset();
        mover.slotId = 8;
        mover.enabled = true;

        mover.setPosition(
                waveRow[0] << 10, waveRow[1] << 10);

        mover.setShape(0, 71680, null, 0);
    }

    /**
     * Gives the current wave's rewards: waveRow[2] seconds added to the clock, and waveRow[3]
     * taken off the player's damage, never below 0, with sound 9. It then places the next marker
     * and returns 1 with play resumed, or moves to state 10 and returns -1 when no waves remain.
     */
    public static final int nextWave() {

        if (stageCount > 0
                && waveRow != null) {

            if (waveRow[2] >= 0) {

                timeLeft += waveRow[2] * 1000;
            }

            if (waveRow[3] >= 0) {

                actors[0].damage -= waveRow[3];
                actors[0].damage = Math.max(0,
                        actors[0].damage);

                GameMidlet.playSound(9);
            }

            waveIndex++;

            if (waveIndex < stageCount) {

                spawnEnemyWave();

                if (state != 3) {

                    setState(3);
                }

                return 1;
            }

            setState(10);
            return -1;
        }

        setState(10);
        return -1;
    }

    /**
     * Points at opponent slot 1 while it is in play, then slot 2. Returns null when both are gone.
     */
    public static final int[] getTarget() {

        int[] target = null;

        if (!opponent0Gone) {

            target = actors[1].position;
        } else if (!opponent1Gone) {

            target = actors[2].position;
        }

        return target;
    }

    /**
     * Sets showHud, the compass toward the objective and the two gauges. A target more than 512000
     * (500 pixels) away on either axis is shifted down by 10 before the angle is taken. compassDir
     * is (angle+22)/45 plus 2, wrapped once: 100 degrees gives 4 and 350 gives 2.
     */
    public static final void updateHud() {

        int[] toTarget = tempVecA;
        int[] target = null;

        showHud = true;

        switch (GameMidlet.objectiveType) {

            case 0:

                target = actors[8].position;
                break;

            case 1:

                if (GameMidlet.escapeDistance > 0
                        && GameMidlet.remainingTargets <= 0) {

                    target = actors[8].position;
                    showHud = false;
                    break;
                } else if (GameMidlet.remainingTargets > 0) {

                    target = actors[8].position;
                    break;
                }

                target = getTarget();
                break;

            case 2:

                target = getTarget();
                break;

            case 3:
            case 4:
            case 5:

                target = actors[1].position;
                break;

            default:
                break;
        }

        Vec2.sub(toTarget, target, actors[0].position);

        if (Math.abs(toTarget[0]) > 512000
                || Math.abs(toTarget[1]) > 512000) {

            toTarget[0] >>= 10;
            toTarget[1] >>= 10;
        }

        compassDir
                = (GameMidlet.angleOf(toTarget) + 22) / 45;

        compassDir += 2;

        if (compassDir >= 8) {

            compassDir -= 8;
        }

        int gauge = 0;
        int barWidth = uiWidths[3] + 1;

        if (actors[0].moveStep != 5) {

            gauge = actors[0].damage;
        } else {

            gauge = actors[0].injury;
        }

        // The gauge is damage, or injury on foot, as a share of the bar, rounded down to tenths
        // and measured from the right. For example, bar 49 and damage 37 give 18, rounded to 15,
        // for an offset of 34.
        gaugeOffset = barWidth * gauge / 100;

        int step = (uiWidths[3] + 1)
                / 10;

        gaugeOffset /= step;
        gaugeOffset *= step;
        gaugeOffset = uiWidths[3] - gaugeOffset;

        // On foot the speed gauge only shows standing (0) or moving (10).
        if (actors[0].moveStep == 5) {

            speedGauge
                    = sprites[0].speed == 0 ? 0 : 10;
            return;
        }

        // Speed scaled so that 20480 maps to 130. For example, speed 10240 gives 512 and then 65.
        int speedRatio = (sprites[0].speed << 10)
                / 20480;

        speedGauge = 130 * speedRatio >> 10;

        if (speedGauge < 0) {

            speedGauge = 0;
        }
    }

    /**
     * Takes the first free effect slot. An owning actor counts its live effects in effectCount; if
     * no slot is free and it has none, it is marked as gone at once.
     */
    public static final void spawnEffect(int owner, int[] position, int imageId, int frameCount, int interval) {

        int index = 0;
        boolean found = false;

        while (index < 16) {

            if (effectActive[index]) {

                index++;
                continue;
            }

            effectActive[index] = true;
            // One frame passes each time the timer fires; after frameCount frames the slot is
            // freed. For example, 3 frames at 100 ms last about 300 ms.
            startTimer(effectTimers[index], interval);

            effectImages[index] = GameMidlet.resources.getImage(imageId);
            effectDuration[index] = frameCount;

            effectPos[index][0] = position[0];
            effectPos[index][1] = position[1];

            effectAge[index] = 0;
            effectOwner[index] = owner;

            if (owner >= 0) {

                if (owner >= 0
                        && owner < 9) {

                    actors[owner].effectCount++;
                }
            }

            found = true;
            break;
        }

        // An owner with no free slot and no effects pending is marked gone now, because otherwise
        // it would wait for effects that will never end.
        if (owner >= 0
                && !found) {

            if (owner >= 0
                    && owner < 9) {

                if (actors[owner].effectCount == 0) {

                    actors[owner].gone = true;
                }
            }
        }
    }

    /**
     * Moves each live effect on by one frame when its timer fires. When an effect ends, its
     * owner's count drops, and a wrecked owner with no effects left is removed from play.
     */
    public static final void updateEffects(int elapsed) {

        for (int index = 0; index < 16; index++) {

            if (!effectActive[index]) {
                continue;
            }

            if (!tickCounter(effectTimers[index], elapsed)) {
                continue;
            }

            effectAge[index]++;

            if (effectAge[index] < effectDuration[index]) {
                continue;
            }

            effectActive[index] = false;
            if (effectOwner[index] >= 0
                    && effectOwner[index] < 9) {

                actors[effectOwner[index]].effectCount--;

                if (actors[effectOwner[index]].flipped
                        && actors[effectOwner[index]].effectCount <= 0) {

                    actors[effectOwner[index]].gone = true;
                    actors[effectOwner[index]].enabled = false;
                    actors[effectOwner[index]].present = false;
                }
            }
        }
    }

    /**
     * Only works when exits are enabled. Going faster than 307 pauses and cuts the throttle
     * instead, and tick tries again. The exit point is radius plus 10 pixels out from the car's
     * left side. If that spot is free it is pulled back 3 pixels and the car is parked in the
     * first empty row, or a new row at vehicleCount, and the player turns into the on-foot kind.
     * Otherwise the player stays put and hint 7 appears.
     */
    public static final void leaveVehicle() {

        int[] carPos = tempVecA;
        int[] exitPos = tempVecB;
        int[] offset = tempVecC;
        Mover mover = actors[0];

        if (GameMidlet.exitEnabled == 1) {

            if (!mover.flipped
                    && !mover.gone) {

                if (Actor.getVelocity(sprites[0]) <= 307) {

                    paused = false;
                    extendTrail();

                    carPos[0] = mover.position[0];
                    carPos[1] = mover.position[1];

                    int angle = wrapAngle(
                            (sprites[0].heading >> 10) - 90, 360);

                    int sinAngle = GameMidlet.sin(angle);
                    int cosAngle = GameMidlet.cos(angle);
                    offset[0] = sinAngle * (mover.radius + 10240) >> 10;

                    offset[1] = -(cosAngle * (mover.radius + 10240))
                            >> 10;

                    exitPos[0] = mover.position[0] + offset[0];
                    exitPos[1] = mover.position[1] + offset[1];

                    mover.setPosition(exitPos[0], exitPos[1]);

                    if (isPlaceFree(0, false)) {

                        exitPos[0] -= sinAngle * 3072
                                >> 10;

                        exitPos[1] -= -(cosAngle * 3072)
                                >> 10;

                        mover.setPosition(exitPos[0], exitPos[1]);

                        int row;

                        for (row = 0; row < GameMidlet.vehicleCount
                                && GameMidlet.vehicles[row][3] != 6; row++) {
                        }

                        // all 18 slots are taken
                        if (row == 18) {

                            int slot;

                            for (slot = 0; slot < GameMidlet.vehicleCount
                                    && GameCanvas.drawUnit(null, null, slot); slot++) {
                            }

                            row = slot % 18;
                        }

                        GameMidlet.vehicles[row][0] = carPos[0] >> 10;
                        GameMidlet.vehicles[row][1] = carPos[1] >> 10;
                        GameMidlet.vehicles[row][2] = sprites[0].heading;
                        GameMidlet.vehicles[row][3] = actors[0].moveStep;
                        GameMidlet.vehicles[row][5] = actors[0].damage;

                        // A car left with more than 90 damage is stored at 100, which
                        // collideParked then treats as wrecked.
                        if (actors[0].damage > 90) {

                            GameMidlet.vehicles[row][5] = 100;
                        }

                        if (row == GameMidlet.vehicleCount) {

                            GameMidlet.vehicleCount++;
                        }

                        GameMidlet.playSound(6);
                        mover.moveStep = 5;
                        mover.damage = 0;

                        mover.setShape(mover.angle,
                                Actor.sizeOf(mover.moveStep),
                                Actor.shapeOf(mover.moveStep),
                                Actor.shapePointCounts[mover.moveStep]);

                        Actor.setKind(sprites[0],
                                mover.moveStep);

                        showHint(13);
                    } else {
                        mover.setPosition(carPos[0], carPos[1]);
                        showHint(7);
                    }
                    return;
                }

                paused = true;
                Actor.setThrottle(sprites[0], false);
                return;
            }
        } else {

            showHint(8);
        }
    }

    /**
     * Looks for a parked row whose box gap to the player is no more than 3 pixels on both axes,
     * and takes its kind, heading, position and damage, capped at 90. If none is close, traffic
     * slots 0..3 can be taken the same way, while an opponent slot 4..5 in reach only sets hint
     * 10. Meeting an enabled on-foot actor ends the search. The hint is 6 when nothing was taken,
     * 11 when exits are disabled and 13 (cleared) when a vehicle was taken.
     */
    public static final void enterVehicle() {

        int[] delta = tempVecA;
        int[] parkedPos = tempVecB;
        Mover mover = actors[0];
        int hintId = 6;

        if (GameMidlet.exitEnabled == 1) {

            for (int index = 0; index < GameMidlet.vehicleCount; index++) {

                if (GameMidlet.vehicles[index][3] >= 6) {
                    continue;
                }

                int kind = GameMidlet.vehicles[index][3];
                parkedPos[0] = GameMidlet.vehicles[index][0] << 10;
                parkedPos[1] = GameMidlet.vehicles[index][1] << 10;
                int margin = Actor.sizeOf(kind);

                Vec2.sub(delta,
                        mover.position, parkedPos);

                delta[0] = Math.abs(delta[0]);
                delta[0] -= mover.radius;
                delta[0] -= margin;
                delta[1] = Math.abs(delta[1]);
                delta[1] -= mover.radius;
                delta[1] -= margin;
                // The gap is the distance between centres minus both sizes. For example, 20 pixels
                // apart with sizes 8 and 10 gives 2, which is within 3.
                margin = 3;

                if (delta[0] <= margin
                        << 10
                        && delta[1] <= margin << 10) {

                    mover.moveStep = kind;
                    mover.damage = GameMidlet.vehicles[index][5];

                    int cappedDamage = mover.damage > 90 ? 90 : mover.damage;
                    mover.damage = cappedDamage;

                    mover.setPosition(parkedPos[0], parkedPos[1]);

                    mover.setShape(
                            GameMidlet.vehicles[index][2],
                            Actor.sizeOf(kind),
                            Actor.shapeOf(kind),
                            Actor.shapePointCounts[kind]);

                    Actor.setKind(sprites[0],
                            mover.moveStep);

                    sprites[0].heading
                            = GameMidlet.vehicles[index][2];

                    sprites[0].direction
                            = Actor.directionFor(sprites[0].heading);

                    GameMidlet.vehicles[index][3] = 6;
                    hintId = 13;
                    break;
                }
            }

            if (mover.moveStep == 5) {

                // Slots 0..3 come from trafficIndex and 4..5 from opponentIndex.
                for (int slot = 0; slot < 6; slot++) {
                    int actorIndex;

                    if (slot < 4) {

                        actorIndex
                                = GameMidlet.trafficIndex(slot);
                    } else {

                        actorIndex = GameMidlet.opponentIndex(slot - 4);
                    }

                    if (!actors[actorIndex].enabled
                            || actors[actorIndex].flipped
                            || actors[actorIndex].gone) {
                        continue;
                    } else if (actors[actorIndex].moveStep == 5) {

                        break;
                    }

                    Vec2.sub(delta,
                            mover.position, actors[actorIndex].position);

                    delta[0] = Math.abs(delta[0]);
                    delta[0] -= mover.radius;
                    delta[0] -= actors[actorIndex].radius;
                    delta[1] = Math.abs(delta[1]);
                    delta[1] -= mover.radius;
                    delta[1] -= actors[actorIndex].radius;
                    int margin = 3;

                    if (delta[0] <= margin
                            << 10
                            && delta[1] <= margin << 10) {

                        // Opponents cannot be taken over. Only the hint changes and the search
                        // goes on.
                        if (slot >= 4) {

                            hintId = 10;
                            continue;
                        }

                        mover.moveStep = actors[actorIndex].moveStep;
                        sprites[0].heading
                                = sprites[actorIndex].heading;

                        sprites[0].direction
                                = Actor.directionFor(sprites[0].heading);

                        mover.damage = actors[actorIndex].damage;
                        mover.setPosition(actors[actorIndex].position[0], actors[actorIndex].position[1]);
                        mover.angle = actors[actorIndex].angle;

                        mover.setShape(mover.angle,
                                Actor.sizeOf(mover.moveStep),
                                Actor.shapeOf(mover.moveStep),
                                Actor.shapePointCounts[mover.moveStep]);

                        Actor.setKind(sprites[0],
                                mover.moveStep);

                        actors[actorIndex].present = false;
                        actors[actorIndex].enabled = false;
                        GameMidlet.releaseTraffic(slot, 0);
                        hintId = 13;
                        break;
                    } else {

                        hintId = 6;
                    }

                }
            }
        } else {

            hintId = 11;
        }

        showHint(hintId);
    }

    /**
     * True when the mover fits without touching walls, enabled actors or parked vehicles. With
     * parked true, the parked vehicle is tested via parkedMover, and its own row (index) is skipped.
     */
    public static final boolean isPlaceFree(int index, boolean parked) {

        int[] moveVec = GameEngine.tempVecD;
        CollisionResult hit = GameEngine.scratchHitInfo;
        int[] cellCount = GameEngine.tempLength;
        // With parked true, index is a row in GameMidlet.vehicles, so all nine actor slots are
        // tested against parkedMover.
        Mover mover = parked ? parkedMover : actors[index];

        moveVec[0] = 512;
        moveVec[1] = 512;
        cellCount[0] = 20;

        boolean blocked
                = viewport.collide(mover, 0, moveVec,
                        false, pathNodes, cellCount, hit);

        if (!blocked) {

            for (int other = 0; other < 9; other++) {

                if (!parked
                        && other == index) {
                    continue;
                }

                if (!actors[other].enabled
                        || actors[other].gone) {
                    continue;
                }

                blocked = TileMap.overlap(mover, actors[other],
                        moveVec, false, hit);

                if (blocked) {

                    break;
                }
            }
        }

        if (!blocked) {

            for (int row = 0; row < GameMidlet.vehicleCount; row++) {

                int kind = GameMidlet.vehicles[row][3];

                if (parked
                        && index == row) {
                    continue;
                }

                if (kind == 6) {
                    continue;
                }

                // scratchActor is used so that parkedMover keeps the vehicle being tested.
                loadParkedVehicle(scratchActor, row);
                blocked = TileMap.overlap(mover, scratchActor,
                        moveVec, true, hit);

                if (blocked) {

                    break;
                }
            }
        }
        return !blocked;
    }

    /**
     * Fills mover from a parked row: kind, pixel tile position, heading and shape. slotId 10 lies
     * outside the nine actor slots.
     */
    public static final void loadParkedVehicle(Mover mover, int row) {

        int kind = GameMidlet.vehicles[row][3];
        mover.slotId = 10;
        mover.moveStep = kind;

        mover.setTile(GameMidlet.vehicles[row][0],
                GameMidlet.vehicles[row][1]);

        mover.setShape(GameMidlet.vehicles[row][2],
                Actor.sizeOf(kind),
                Actor.shapeOf(kind),
                Actor.shapePointCounts[kind]);

        mover.enabled = true;
        mover.flipped = false;
    }

    /**
     * True only when the whole sprite, centred on the mover, lies strictly inside the screen on
     * every side.
     */
    public static final boolean isOnScreen(Mover mover) {

        int width = vehicleWidths[mover.moveStep];
        int height = vehicleHeights[mover.moveStep];

        int left = (mover.pixelX - viewport.scrollX) - (width >> 1);

        int top = (mover.pixelY - viewport.scrollY) - (height >> 1);

        return left > 0 && left + width < GameCanvas.screenWidth
                && top > 0 && top + height < GameCanvas.screenHeight;
    }

    /**
     * Event 2 sets up the level's opponents: start positions, and a behaviour and target that
     * depend on the objective. It also caps traffic at 4 and sets spawn values 4..7. Event 5
     * resets the opponents; other ids do nothing.
     */
    public static final void onEvent(int id, int unused) {

        int[] pos = tempVecA;

        switch (id) {
            case 2:

                GameMidlet.resetOpponents();
                GameMidlet.setOpponentMode(
                        GameEngine.timedLevel ? 2 : 1);
                if (GameMidlet.opponent0Type >= 0) {

                    pos[0] = GameMidlet.opponent0X << 10;
                    pos[1] = GameMidlet.opponent0Y << 10;
                    GameMidlet.setOpponentPos(0, pos);

                    switch (GameMidlet.objectiveType) {
                        case 0:
                            GameMidlet.setOpponentBehaviour(0, 3);
                            GameMidlet.setOpponentTarget(0, 15);
                            break;

                        case 1:
                            GameMidlet.setOpponentBehaviour(0, 10);
                            GameMidlet.setOpponentTarget(0, 0);
                            break;

                        case 2:
                        case 3:
                            GameMidlet.setOpponentBehaviour(0, 9);
                            GameMidlet.setOpponentTarget(0, 0);
                            break;

                        case 4:
                            GameMidlet.setOpponentBehaviour(0, 11);
                            GameMidlet.setOpponentTarget(0, 8);
                            break;

                        case 5:
                            GameMidlet.setOpponentBehaviour(0, 11);
                            GameMidlet.setOpponentTarget(0, 8);
                            break;

                        default:
                            break;
                    }
                }

                if (GameMidlet.opponent1Type >= 0) {

                    pos[0] = GameMidlet.opponent1X << 10;
                    pos[1] = GameMidlet.opponent1Y << 10;
                    GameMidlet.setOpponentPos(1, pos);

                    switch (GameMidlet.objectiveType) {
                        case 1:
                        case 3:
                            GameMidlet.setOpponentBehaviour(1, 10);
                            GameMidlet.setOpponentTarget(1, 0);
                            break;

                        case 2:
                            GameMidlet.setOpponentBehaviour(1, 9);
                            GameMidlet.setOpponentTarget(1, 0);
                            break;

                        case 5:
                            GameMidlet.setOpponentBehaviour(1, 10);
                            GameMidlet.setOpponentTarget(1, GameMidlet.opponentIndex(0));
                            break;

                        default:
                            break;
                    }
                }

                GameMidlet.setTrafficCount(GameMidlet.trafficCount < 4
                        ? GameMidlet.trafficCount : 4);

                GameMidlet.setSpawnValue(4,
                        GameMidlet.spawnValueA);

                GameMidlet.setSpawnValue(5,
                        GameMidlet.spawnValueB);

                GameMidlet.setSpawnValue(6,
                        GameMidlet.spawnValueC);

                GameMidlet.setSpawnValue(7,
                        GameMidlet.spawnValueD);
                return;

            case 3:
                return;

            case 5:
                GameMidlet.resetOpponents();
                break;

            default:
                break;
        }
    }

    /**
     * Command 2 spawns the opponent and returns false, marking it gone, when its spot is blocked.
     * Command 3 is the per-frame update: catch and escape distances, then steering and publishing
     * the position while below wreckThreshold, otherwise wreck handling. Command 5 disables the
     * slot.
     */
    public static final boolean processOpponentCommand(int command, int dt, boolean key, int slot, int opponent) {

        boolean success = true;
        int[] vec = tempVecA;
        Mover mover = actors[slot];

        switch (command) {
            case 2:

                if (opponent == 0) {

                    GameMidlet.setupVehicle(mover, null,
                            GameMidlet.opponent0Type);
                } else if (opponent == 1) {

                    GameMidlet.setupVehicle(mover, null,
                            GameMidlet.opponent1Type);
                }

                Actor.setKind(sprites[slot],
                        mover.moveStep);

                mover.damage = 0;
                mover.effectCount = 0;
                mover.flipped = false;
                mover.gone = false;
                mover.injury = 0;
                mover.spriteIndex = 0;
                mover.walkFrame = 0;
                GameMidlet.getOpponentSpawn(opponent, vec);
                mover.reset();
                mover.slotId = slot;

                mover.setBounds(boundX, boundY);

                mover.setShape(mover.angle,
                        Actor.sizeOf(mover.moveStep),
                        Actor.shapeOf(mover.moveStep),
                        Actor.shapePointCounts[mover.moveStep]);

                mover.setPosition(vec[0], vec[1]);

                if (isPlaceFree(slot, false)) {

                    mover.enabled = true;
                    mover.present = true;
                } else {

                    success = false;

                    if (opponent == 0) {

                        opponent0Gone = true;
                    } else {

                        opponent1Gone = true;
                    }
                }
                break;

            case 3:

                if ((GameMidlet.catchDistance >= 0
                        || GameMidlet.escapeDistance >= 0)
                        && (GameMidlet.objectiveType != 5
                        || opponent == 0
                        || GameMidlet.objectiveType == 1)) {

                    int[] offset = tempVecB;
                    Vec2.sub(offset,
                            mover.position, actors[0].position);

                    int distance = Vec2.length(offset) >> 10;

                    // Hint 5 shows within catchDistance plus 153/1024 of the escape range, or of
                    // 200 when there is none, and the player loses at catchDistance. For example,
                    // catch 50 and escape 300 warn at 94.
                    if (GameMidlet.catchDistance >= 0) {

                        int range = GameMidlet.escapeDistance >= 0 ? GameMidlet.escapeDistance : 200;

                        if (distance <= GameMidlet.catchDistance + (153 * range >> 10)) {

                            showHint(5);
                        }

                        if (distance <= GameMidlet.catchDistance) {

                            levelOver = true;
                        }
                    }

                    if (GameMidlet.escapeDistance >= 0) {

                        // Hint 6 shows at 870/1024 of escapeDistance, for example 254 of 300. In
                        // objective 1 the player wins once both opponents are away or gone;
                        // otherwise the player loses when both are away and still present.
                        int distLimit = 870 * GameMidlet.escapeDistance
                                >> 10;

                        if (distance >= distLimit
                                && (opponent == 0
                                || actors[1].gone)
                                && GameMidlet.objectiveType != 1) {

                            showHint(6);
                        }

                        if (distance >= GameMidlet.escapeDistance) {

                            if (opponent == 0) {

                                opponent0Away = true;
                            }

                            if (opponent == 1) {

                                opponent1Away = true;
                            }

                            if (GameMidlet.objectiveType == 1) {

                                if ((opponent0Away
                                        || actors[1].gone)
                                        && (opponent1Away
                                        || actors[2].gone)) {

                                    setState(10);
                                }
                            } else if (opponent0Away
                                    && !actors[1].gone
                                    && opponent1Away
                                    && !actors[2].gone) {

                                levelOver = true;
                            }
                        } else {

                            if (opponent == 0) {

                                opponent0Away = false;
                            }

                            if (opponent == 1) {

                                opponent1Away = false;
                            }
                        }
                    }
                }

                if (mover.damage < GameMidlet.wreckThreshold
                        && mover.injury < GameMidlet.wreckThreshold) {

                    if (mover.flipped) {

                        GameMidlet.opponentWrecked(opponent);
                        break;
                    }

                    int[] offset = tempVecB;
                    int[] pos = tempVecC;

                    // In objectives 4 and 5, slot 1 is not steered here.
                    if (GameMidlet.objectiveType != 4
                            && GameMidlet.objectiveType != 5) {

                        GameMidlet.steerOpponent(dt, key, slot);
                    } else if (slot != 1) {

                        GameMidlet.steerOpponent(dt, key, slot);
                    }

                    Actor.getDelta(sprites[slot], offset);
                    pos[0] = mover.position[0];
                    pos[1] = mover.position[1];

                    GameMidlet.setOpponentPos(opponent, pos);
                    break;
                }

                if (opponent == 0) {

                    opponent0Gone = true;
                } else {

                    opponent1Gone = true;
                }

                GameMidlet.opponentWrecked(opponent);

                // In objective 5, opponent 1 is placed at a respawn point and comes back with full
                // health if the spot is free and canRespawn allows it; otherwise it stays out of
                // play.
                if (GameMidlet.objectiveType == 5
                        && opponent == 1) {

                    int[] regionId = tempLength;
                    Vec2.zero(vec);

                    GameMidlet.findRespawn(null, vec, regionId);

                    GameMidlet.setOpponentPos(opponent, vec);
                    mover.setPosition(vec[0], vec[1]);

                    if (isPlaceFree(slot, false)
                            && GameMidlet.canRespawn(opponent)) {

                        mover.damage = 0;
                        mover.effectCount = 0;
                        mover.gone = false;
                        mover.injury = 0;
                        mover.flipped = false;
                        mover.enabled = true;
                        mover.present = true;
                    }
                    break;
                }

                GameMidlet.removeOpponent(opponent);

                mover.enabled = false;
                mover.present = false;
                break;

            case 5:

                mover.enabled = false;
                break;

            default:

                break;
        }

        return success;
    }

    /**
     * Command 2 spawns traffic: kind 6 picks vehicle type 8 or 9, kind 7 picks 13 or 14, and
     * anything else picks 0..4. It returns false when the spawn spot is blocked. Command 3 removes
     * gone cars, reports wrecked ones and otherwise publishes the position. Command 5 disables the
     * slot.
     */
    public static final boolean processTrafficCommand(int command, int dt, boolean key, int slot, int traffic) {

        boolean success = true;
        int[] vec = tempVecA;
        Mover mover = actors[slot];

        switch (command) {
            case 2:

                int kind = GameMidlet.trafficKind(traffic);

                if (6 == kind) {

                    GameMidlet.setupVehicle(mover, null,
                            8 + randomInt(2));
                } else if (7 == kind) {

                    GameMidlet.setupVehicle(mover, null,
                            13 + randomInt(2));
                } else {

                    GameMidlet.setupVehicle(mover, null,
                            randomInt(5));
                }

                Actor.setKind(sprites[slot],
                        mover.moveStep);

                mover.damage = 0;
                mover.injury = 0;
                mover.effectCount = 0;
                mover.flipped = false;
                mover.gone = false;
                mover.spriteIndex = 0;
                mover.walkFrame = 0;
                GameMidlet.getTrafficSpawn(traffic, vec);
                mover.reset();
                mover.slotId = slot;

                mover.setBounds(boundX, boundY);

                mover.setShape(mover.angle,
                        Actor.sizeOf(mover.moveStep),
                        Actor.shapeOf(mover.moveStep),
                        Actor.shapePointCounts[mover.moveStep]);

                mover.setPosition(vec[0], vec[1]);

                if (isPlaceFree(slot, false)) {

                    mover.enabled = true;
                    mover.present = true;
                } else {

                    success = false;
                }
                break;

            case 3:

                if (mover.gone) {

                    GameMidlet.releaseTraffic(traffic, dt);
                    GameMidlet.removeTraffic(traffic);
                } else if (mover.flipped) {

                    GameMidlet.wreckTraffic(traffic);
                } else {

                    int[] offset = tempVecB;
                    int[] pos = tempVecC;

                    Actor.getDelta(sprites[slot], offset);
                    pos[0] = mover.position[0];
                    pos[1] = mover.position[1];

                    GameMidlet.setTrafficPos(traffic, pos);
                }
                break;

            case 5:

                mover.enabled = false;
                break;

            default:

                break;
        }

        return success;
    }

    /**
     * Clears remaining time and the running flag and keeps the period.
     */
    public static final void stopTimer(int[] timer) {

        timer[1] = timer[2] = 0;
    }

    /**
     * Starts a timer with the given period; running flag 1.
     */
    public static final void startTimer(int[] timer, int period) {

        timer[0] = timer[1] = period;
        timer[2] = 1;
    }

    /**
     * While running, counts remaining time down and returns true once each time it reaches zero. A
     * positive period adds the period back so any overshoot carries over: period 100 with 60 ms
     * steps goes 40, then -20 (fires), then 80. A period of 0 or less fires once and stops.
     */
    public static final boolean tickCounter(int[] counter, int elapsed) {

        boolean fired = false;
        if (counter[2] == 1) {
            counter[1] -= elapsed;
            if (counter[1] <= 0) {
                if (counter[0] > 0) {
                    counter[1] += counter[0];
                } else {
                    counter[2] = 0;
                }
                fired = true;
            }
        }
        return fired;
    }

    /**
     * Corrects by one turn only, so the input must lie in -limit..2*limit-1. For example, -30
     * gives 330 and 400 gives 40.
     */
    public static final int wrapAngle(int angle, int limit) {

        if (angle >= limit) {
            angle -= limit;
        } else if (angle < 0) {
            angle += limit;
        }

        return angle;
    }

    /**
     * Lazily seeded; returns 0..bound-1. bound must be positive.
     */
    public static final int randomInt(int bound) {

        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Copies inData into cache slot id-1 and always returns true. The record store is written only
     * by saveAllRecords.
     */
    public static final boolean saveRecord(String fileName, int id, byte[] inData) {

        GameMidlet.records[id - 1] = new byte[inData.length];

        System.arraycopy(inData, 0, GameMidlet.records[id - 1], 0,
                GameMidlet.records[id - 1].length);

        return true;
    }

    /**
     * recordIndex counts from 1, so 1 is slot 0.
     */
    public static final byte[] getCachedRecord(String storeName, int recordIndex) {

        return GameMidlet.records[recordIndex - 1];
    }

    /**
     * Opens the store, creating it if missing, and returns a copy of the record. Any failure, such
     * as a missing id, gives null; the store is closed either way.
     */
    public static final byte[] readRecord(String storeName, int recordIndex) {

        RecordStore fileStore = null;
        byte[] outData = null;

        try {

            fileStore = RecordStore.openRecordStore(storeName, true);
            outData = new byte[fileStore.getRecordSize(recordIndex)];

            byte[] data = fileStore.getRecord(recordIndex);

            System.arraycopy(data, 0, outData, 0, outData.length);
        } catch (InvalidRecordIDException ex) {
        } catch (Exception ex) {
        } finally {

            try {

                if (fileStore != null) {

                    fileStore.closeRecordStore();
                }
            } catch (Exception ex_) {
            }
        }

        return outData;
    }

    public static final void deleteRecord(String storeName) {

        try {

            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads from the records cache, not the store, and returns null when that slot is empty.
     */
    public static final DataInputStream openRecordStream(String storeName, int recordIndex) {

        DataInputStream stream = null;
        byte[] data = getCachedRecord(storeName, recordIndex);

        if (data != null) {

            stream = new DataInputStream(
                    new ByteArrayInputStream(data));
        }
        return stream;
    }

    /**
     * Does not create the store, so a missing store, or any failure, returns -1.
     */
    public static final int getRecordFreeSpace(String storeName) {

        int bytes = -1;
        RecordStore recordStore = null;

        try {

            recordStore = RecordStore.openRecordStore(storeName, false);

            bytes = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return bytes;
    }

    /**
     * Fills cache slots 0..3 from store records 1..4; a missing record leaves its slot null.
     */
    public static final void loadAllRecords() {

        GameMidlet.records[0] = new byte[4];
        GameMidlet.records[1] = null;
        GameMidlet.records[2] = new byte[GameMidlet.settings.length];
        GameMidlet.records[3] = new byte[2048];

        GameMidlet.records[0]
                = readRecord("s.dat", 1);

        GameMidlet.records[1]
                = readRecord("s.dat", 2);

        GameMidlet.records[2]
                = readRecord("s.dat", 3);

        GameMidlet.records[3]
                = readRecord("s.dat", 4);
    }

    /**
     * Rewrites the whole store so records keep ids 1..n in array order; a null record throws and
     * stops the write, and the store is closed either way.
     */
    public static final void saveAllRecords() {

        RecordStore fileStore = null;

        try {
            // Deleting first makes addRecord give ids starting at 1, so record ids keep matching
            // cache slots plus 1.
            RecordStore.deleteRecordStore("s.dat");
        } catch (Exception ex) {
        }
        try {

            fileStore
                    = RecordStore.openRecordStore("s.dat", true);

            for (int index = 0; index < GameMidlet.records.length; index++) {

                fileStore.addRecord(GameMidlet.records[index], 0,
                        GameMidlet.records[index].length);
            }
        } catch (Exception ex) {
        } finally {

            try {

                if (fileStore != null) {

                    fileStore.closeRecordStore();
                }
            } catch (Exception ex_) {
            }
        }
    }
}
