import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * The AI director: units routed over the junction grid by Unit, Region and PathSearch, moved by
 * the rail step, and traffic started by Unit.assignFreeUnit.
 */
public class TrafficTest {

    private static final int N = 20;

    private static boolean cross;

    private static boolean road(int c) {
        // With cross set, cells 8..11 are a third road each way, so the map gains a middle
        // crossing between the four junctions.
        return c >= 2 && c <= 5 || c >= 14 && c <= 17 || cross && c >= 8 && c <= 11;
    }

    /**
     * A 20 x 20 map of 16 px cells: two roads each way (cells 2..5 and 14..17, two lanes per
     * direction) that meet in four junctions linked in a ring; walls elsewhere.
     */
    private static void ringMap() {
        // The engine is set up once per run: unitStates[0] still null means it has not been
        // initialized.
        if (GameEngine.unitStates[0] == null) {
            GameEngine.initialize(null);
        }
        // no opponents, no traffic
        GameMidlet.resetLevelData();
        GameEngine.layerWidths = new int[] {N};
        GameEngine.layerHeights = new int[] {N};
        GameEngine.levelScaleX = 16;
        GameEngine.levelScaleY = 16;
        Grid.W = N;
        Grid.H = N;
        Grid.nav = new byte[N * N];
        Grid.owner = new byte[N * N];
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                boolean inner = x > 1 && x < N - 2 && y > 1 && y < N - 2;
                // Junction cells get 2, plain road 1, walls 16; the two-cell border is wall even
                // under a road, so every road ends in a junction.
                Grid.nav[y * N + x] = (byte) (road(x) && road(y) ? 2
                        : inner && (road(x) || road(y)) ? 1 : 16);
            }
        }
        // Region.buildRegionGraph without its progress reports, which need the MIDlet
        Region.growAllRegions();
        Region.measureEdges();
        Region.linkHorizontalNeighbors();
        Region.linkVerticalNeighbors();
        // Nine slots: the tests use 1 and 3 as cars and 8 as a target.
        for (int i = 0; i < 9; i++) {
            GameEngine.actors[i] = new Mover();
            GameEngine.sprites[i] = new Actor();
            GameEngine.actors[i].setShape(0, Actor.sizeOf(0), Actor.shapeOf(0), Actor.shapePointCounts[0]);
        }
        GameMidlet.prepareLevel(false);
    }

    /** Traffic unit 3, its body at (x,y) px, started there. */
    private static Unit startedAt(int x, int y) {
        // Positions are px shifted left 10 bits; the unit takes its position before start, which
        // picks its junction from it.
        GameEngine.actors[3].setPosition(x << 10, y << 10);
        GameEngine.unitStates[3].applyPosition(GameEngine.actors[3].position);
        GameEngine.unitStates[3].start();
        return GameEngine.unitStates[3];
    }

    @After
    public void forgetMap() {
        // These statics are shared: make the next level load reread its map and rebuild the grid.
        GameEngine.loadedLevel = -1;
        GameEngine.currentLevel = 0;
        cross = false;
    }

    @Test
    public void escortDrivesToTheJunctionOfItsTarget() {
        ringMap();
        GameMidlet.objectiveType = 4;
        GameMidlet.wreckThreshold = 100;
        Region goal = GameMidlet.regionAt(16, 16);
        // 264 px is cell 16, inside the bottom-right junction the escort must reach.
        GameEngine.actors[8].setPosition(264 << 10, 264 << 10);
        Mover m = GameEngine.actors[1];
        // eastbound lane just past the top-left junction
        m.setPosition(120 << 10, 88 << 10);
        m.enabled = true;
        GameMidlet.setOpponentPos(0, m.position);
        GameMidlet.behaviour[0] = 11;
        GameMidlet.target[0] = 8;
        assertTrue(GameMidlet.canRespawn(0));

        int[] cell = new int[2];
        // At most 600 ticks of 100 ms; the loop ends once the car's cell lies in the goal
        // junction.
        for (int t = 0; t < 600 && GameMidlet.regionAt(cell[0], cell[1]) != goal; t++) {
            GameEngine.reserveTime += 100;
            // steerUnit leaves the step in spritePos[1]; the test moves the body by it itself.
            if (GameMidlet.steerUnit(1, 100)) {
                m.translate(GameEngine.spritePos[1][0], GameEngine.spritePos[1][1]);
            }
            GameEngine.unitStates[1].update(100);
            GameMidlet.toCell(m.position, cell);
        }
        assertSame(goal, GameMidlet.regionAt(cell[0], cell[1]));
    }

    @Test(timeout = 10000)
    public void aChaserInACorridorCanTurnAround() {
        ringMap();
        Mover m = GameEngine.actors[1];
        Unit u = GameEngine.unitStates[1];
        m.enabled = true;
        GameMidlet.behaviour[0] = 10;
        GameMidlet.target[0] = 8;
        // eastbound between the two top junctions: inner lane, then outer lane
        for (int y = 72; y <= 88; y += 16) {
            m.setPosition(120 << 10, y << 10);
            GameMidlet.setOpponentPos(0, m.position);
            assertTrue(GameMidlet.canRespawn(0));
            assertSame(GameMidlet.regionAt(16, 3), u.endNode);
            // nothing reserved ahead yet: the turn is planned from the body's own cells
            assertTrue(Grid.fetchBounds(m, u.origin, u.corner));
            assertTrue("turn from y " + y, u.checkFollowPossible());
        }
    }

    @Test
    public void aCarThatGivesWayTakesNoPartOfAnOccupiedCrossing() {
        ringMap();
        Grid.mode = 2;
        // 200 px is cell 12, just west of the junction at cells 14..17.
        Unit u = startedAt(200, 72);
        u.state = 4;
        u.startNode = GameMidlet.regionAt(3, 3);
        u.endNode = GameMidlet.regionAt(16, 3);
        // another car stands in the junction ahead
        for (int y = 2; y < 6; y++) {
            for (int x = 14; x < 18; x++) {
                // Owner 5 stands for a car other than unit 3.
                Grid.setSlotOwner(Grid.cellAt(x, y), 5);
            }
        }
        // The crossing must be taken whole or not at all: nothing queued, nothing reserved.
        assertFalse(u.stepToward());
        assertEquals("cells of the crossing still to take", 0, u.queue[3]);
        assertEquals("cells reserved", 0, u.queue[1]);
    }

    @Test
    public void aLaneChangeAcrossACrossingTakesAsManyCellsNorthAsEast() {
        cross = true;
        ringMap();
        Unit u = GameEngine.unitStates[3];
        Region middle = GameMidlet.regionAt(9, 9);
        int[] eastwards = {Region.indexOfLink(GameMidlet.regionAt(3, 9), middle),
                Region.indexOfLink(middle, GameMidlet.regionAt(16, 9))};
        int[] northwards = {Region.indexOfLink(GameMidlet.regionAt(9, 16), middle),
                Region.indexOfLink(middle, GameMidlet.regionAt(9, 3))};
        // in at lane 0, out at lane 1: a leg in, a step across and a leg out
        assertEquals(5, u.estimateSteps(middle, eastwards[0], 0, eastwards[1], 1, 0, null));
        assertEquals(5, u.estimateSteps(middle, northwards[0], 0, northwards[1], 1, 0, null));
    }

    @Test(timeout = 10000)
    public void aCarAtADeadEndWaits() {
        ringMap();
        Region corner = GameMidlet.regionAt(3, 3);
        Region east = GameMidlet.regionAt(16, 3);
        // the road south out of the corner is gone
        corner.links[Region.indexOfLink(corner, GameMidlet.regionAt(3, 16))][2] = -1;
        Unit u = startedAt(120, 88);
        u.state = 4;
        u.startNode = east;
        u.endNode = corner;
        // The timeout catches a search that loops instead of giving up.
        assertFalse(u.stepToward());
    }

    @Test
    public void aStartedUnitTakesTheJunctionNearestIt() {
        ringMap();
        // a search near the top-left junction first, as an opponent's arming does
        Region.searchNearest(new int[] {72 << 10, 72 << 10}, null);
        Unit u = startedAt(264, 264);
        assertSame(GameMidlet.regionAt(16, 16), u.startNode);
    }

    @Test
    public void idleUnitGivesBackWhatAFailedSpawnReserved() {
        ringMap();
        Unit u = GameEngine.unitStates[3];
        u.state = 4;
        u.reserveSlot(Grid.cellAt(8, 3), Unit.unitHolder);
        u.reserveSlot(Grid.cellAt(9, 3), Unit.unitHolder);
        // a mode-1 unit drives over reservations and takes the second cell
        Grid.setSlotOwner(Grid.cellAt(9, 3), 4);
        // Only the cell the unit still holds is given back; the one unit 4 took keeps owner 4.
        u.state = 0;
        u.update(100);
        u.cancelAndReset();
        assertEquals(15, Grid.getOwner(Grid.cellAt(8, 3)));
        assertEquals(4, Grid.getOwner(Grid.cellAt(9, 3)));
    }

    @Test
    public void bodyBoundsAreClippedToTheMapAndKeptForWrecks() {
        ringMap();
        Mover m = GameEngine.actors[3];
        int[] origin = new int[2];
        int[] size = new int[2];
        // A disabled body, as a wreck is, still gets bounds.
        m.enabled = false;
        // 315 px is cell 19 and 10 px cell 0; the far corner is clipped to the map's 20 columns.
        m.setPosition(315 << 10, 10 << 10);
        assertTrue(Grid.fetchBounds(m, origin, size));
        assertArrayEquals(new int[] {19, 0}, origin);
        assertArrayEquals(new int[] {20, 2}, size);
        // 400 px lies wholly off the 320 px map, so no bounds.
        m.setPosition(400 << 10, 6 << 10);
        assertFalse(Grid.fetchBounds(m, origin, size));
    }

    @Test
    public void unitWithNothingReservedWaitsInPlace() {
        ringMap();
        Unit u = startedAt(120, 72);
        u.state = 4;
        // under way, but its ring was just emptied (a bump or a wreck)
        GameEngine.sprites[3].speed = 5000;
        u.speedCap = 5000;
        // A leftover step and speed must both be cleared, and the unit marked stopped.
        GameEngine.spritePos[3][0] = 7;
        assertTrue(GameMidlet.steerUnit(3, 100));
        assertArrayEquals(new int[] {0, 0}, GameEngine.spritePos[3]);
        assertEquals(0, GameEngine.sprites[3].speed);
        assertTrue(u.stopped);
    }

    @Test
    public void trafficStartsInAJunctionOutOfViewAndStopsAtTheCap() throws Exception {
        MidpHost.init(true);
        // Waits up to 10 s for the game to reach screen 1.
        for (int i = 0; i < 100 && (GameEngine.host == null || GameEngine.host.screenId != 1); i++) {
            Thread.sleep(100);
        }
        synchronized (GameEngine.lock) {
            // stage key 3: two cars of traffic (states 4 and 5), two opponents
            GameEngine.mode = 1;
            GameEngine.selectedStage = 3;
            GameEngine.runLoading();
            assertTrue(Grid.armed[0] && Grid.armed[1]);

            // No car starts with reserveTime at 6900.
            GameEngine.reserveTime = 6900;
            Unit.assignFreeUnit(100);
            assertEquals(0, GameEngine.liveTraffic);

            // a spawn on a junction where a car stands fails and gives back the cells it took
            GameEngine.reserveTime = 7000;
            int[] centre = new int[2];
            for (int i = 0; i < GameEngine.regionCount; i++) {
                final int pick = i;
                // nextInt always returns i, so spawnRegion picks a fixed region; the first one it
                // returns gets actor 1 on its centre.
                GameEngine.random = new Random() {
                    public int nextInt() {
                        return pick;
                    }
                };
                Region r = Grid.spawnRegion();
                if (r != null) {
                    r.copyCenter(centre);
                    GameEngine.actors[1].setPosition(centre[0], centre[1]);
                    Unit.assignFreeUnit(100);
                    break;
                }
            }
            GameEngine.random = null;
            assertEquals(0, GameEngine.liveTraffic);
            for (int c = 0; c < Grid.owner.length; c++) {
                // No cell may keep owner 3 to 6: the failed spawn kept none of its cells.
                assertTrue("cell " + c, Grid.owner[c] < 3 || Grid.owner[c] > 6);
            }

            for (int t = 0; t < 200 && GameEngine.liveTraffic == 0; t++) {
                Unit.assignFreeUnit(100);
            }
            assertEquals(1, GameEngine.liveTraffic);
            int k = 3;
            while (GameEngine.unitStates[k].state == 0) {
                k++;
            }
            Unit u = GameEngine.unitStates[k];
            Mover m = GameEngine.actors[k];
            assertTrue(u.state == 4 || u.state == 5);
            assertTrue(m.enabled);
            assertFalse(GameEngine.isOnScreen(m));
            Region r = GameMidlet.regionAt(u.currentCell[0], u.currentCell[1]);
            assertNotNull(r);
            r.copyCenter(centre);
            // A started car stands exactly on its junction's centre.
            assertArrayEquals(centre, m.position);

            for (int t = 0; t < 400; t++) {
                Unit.assignFreeUnit(100);
            }
            // 400 more calls leave the count at 2, the cap for this stage.
            assertEquals(2, GameEngine.liveTraffic);
        }
    }

    @Test
    public void anOpponentDrivingAwayInAnUntimedLevelStillSpeedsUp() throws Exception {
        MidpHost.init(true);
        MidpHost.await("the game", () -> GameEngine.host != null && GameEngine.host.splashDone);
        synchronized (GameEngine.lock) {
            // stage key 2: level type 2 has no timer, so its opponents run in mode 1
            GameEngine.mode = 1;
            GameEngine.selectedStage = 2;
            GameEngine.runLoading();
            assertEquals(1, Grid.mode);
            Actor car = GameEngine.sprites[1];
            // opponent 0 stands south-east of the player: heading south is driving away
            car.heading = 180 << 10;
            car.speed = 0;
            for (int t = 0; t < 5; t++) {
                // Each call sees the speed the last one set; the result must pass 1024, one unit
                // in 10-bit fixed point.
                car.speed = GameEngine.unitStates[1].computeSpeedCap(9);
            }
            assertTrue("speed " + car.speed, car.speed > 1024);
        }
    }
}
