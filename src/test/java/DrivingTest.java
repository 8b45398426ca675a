import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Driving in a running stage (key 1, "Pursuit": leaving and entering vehicles allowed): bodies
 * block each other, parked cars get pushed, and the player leaves and retakes the car.
 */
public class DrivingTest extends MidpHost {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        playStage(1);
        // the pursuer may come close or drop behind: the stage must not end under the tests
        GameMidlet.catchDistance = -1;
        GameMidlet.escapeDistance = -1;
    }

    @Test
    public void leavingAndTakingACarAgain() throws Exception {
        // moveStep 5 is the value the test takes to mean the player is on foot.
        Mover player = GameEngine.actors[0];
        int rows = GameMidlet.vehicleCount;
        press(NUM0);
        await("on foot", () -> player.moveStep == 5);
        // Leaving the car appends a vehicles row whose column 3 is 0.
        assertEquals("the car stays parked", rows + 1, GameMidlet.vehicleCount);
        assertEquals(0, GameMidlet.vehicles[rows][3]);
        int parked = parkedCount();
        press(NUM0);
        await("in a car again", () -> player.moveStep != 5);
        assertEquals("its row is freed", parked - 1, parkedCount());
    }

    private static int parkedCount() {
        int n = 0;
        for (int i = 0; i < GameMidlet.vehicleCount; i++) {
            // A row counts as parked while its column 3 is below 6.
            n += GameMidlet.vehicles[i][3] < 6 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aCarDrivenIntoAParkedOneInItsLanePushesIt() throws Exception {
        Mover player = GameEngine.actors[0];
        // Holding the engine lock keeps the game thread from moving bodies between these writes.
        synchronized (GameEngine.lock) {
            // the parked van of the stage, moved into the player's lane ahead of it
            GameMidlet.vehicles[0][0] = (player.position[0] >> 10) + 60;
            GameMidlet.vehicles[0][1] = player.position[1] >> 10;
            GameMidlet.vehicles[0][2] = 90 << 10;
        }
        int parkedAt = GameMidlet.vehicles[0][0];
        GameEngine.canvas.keyPressed(UP);
        Thread.sleep(2000);
        GameEngine.canvas.keyReleased(UP);
        assertTrue("pushed", GameMidlet.vehicles[0][0] > parkedAt);
        assertTrue("not driven through", player.position[0] >> 10 < GameMidlet.vehicles[0][0]);
    }

    @Test
    public void carsMeetingHeadOnStopAtEachOtherInsteadOfPassing() {
        synchronized (GameEngine.lock) {
            Mover a = GameEngine.actors[0];
            Mover b = GameEngine.actors[1];
            // The pursuer starts 24 px east of the player.
            meet(324, 72);
            // each would move 20 px this tick: far enough to swap places unseen
            GameEngine.spritePos[0][0] = 20 << 10;
            GameEngine.spritePos[0][1] = 0;
            GameEngine.spritePos[1][0] = -20 << 10;
            GameEngine.spritePos[1][1] = 0;
            GameEngine.collideActors(100, 0);
            int gap = (b.position[0] + GameEngine.spritePos[1][0]) - (a.position[0] + GameEngine.spritePos[0][0]);
            assertTrue("still apart after the tick: " + gap, gap > 0);
        }
    }

    @Test
    public void carsMeetingCornerToCornerFastSpinOffEachOther() {
        synchronized (GameEngine.lock) {
            Actor carA = GameEngine.sprites[0];
            Actor carB = GameEngine.sprites[1];
            // the pursuer overlaps the player's north-west corner with its own, both flat out
            meet(284, 60);
            carA.speed = carA.maxSpeeds[0];
            carB.speed = carB.maxSpeeds[0];
            // Computed in long so that the expected rate does not wrap.
            long rateA = (long) carA.speed * 1105920 / carA.mass;
            GameEngine.collidedPairs[0][1] = GameEngine.collidedPairs[1][0] = false;
            GameEngine.collideActors(100, 0);
            // each turns 45 degrees off its heading and spins at a rate that grows with its speed
            assertEquals(45 << 10, carA.heading);
            assertEquals(225 << 10, carB.heading);
            assertEquals(rateA, carA.spinRate);
            assertTrue(Actor.spinState(carB) > 0);
            // the other tests start from standing cars
            carA.speed = carB.speed = carA.spinTime = carB.spinTime = 0;
        }
    }

    /** The player at (300,72) facing east, the pursuer at (x,y) facing west. */
    private static void meet(int x, int y) {
        GameEngine.actors[0].setPosition(300 << 10, 72 << 10);
        GameEngine.actors[1].setPosition(x << 10, y << 10);
        GameEngine.actors[0].setAngle(90 << 10);
        GameEngine.actors[1].setAngle(270 << 10);
        GameEngine.sprites[0].heading = 90 << 10;
        GameEngine.sprites[1].heading = 270 << 10;
    }

    /**
     * The Mover angle and the Actor heading are kept separately, so both are set.
     */
    private static void place(int x, int y, int heading, int speed) {
        synchronized (GameEngine.lock) {
            GameEngine.actors[0].setPosition(x << 10, y << 10);
            GameEngine.actors[0].setAngle(heading << 10);
            GameEngine.sprites[0].heading = heading << 10;
            GameEngine.sprites[0].speed = speed;
        }
    }

    /**
     * The attributes of the tile under the body's centre.
     */
    private static short[] tileUnder(Mover body) {
        int[] cell = new int[5];
        GameEngine.viewport.pixelToCell(0, body.position[0] >> 10, body.position[1] >> 10, cell);
        return GameEngine.viewport.getTile(cell, null);
    }

    @Test
    public void aCarBreaksABarrierAndDrivesOnOverIt() throws Exception {
        Mover player = GameEngine.actors[0];
        byte[] row = GameEngine.layerData[0][13];
        // triggerData[tile][4] is the tile the barrier cell must turn into once it is hit.
        int after = GameEngine.triggerData[row[9]][4];
        // along the sidewalk south of the first block, west into the barrier at cell (9,13)
        place(200, 216, 270, 0);
        GameEngine.canvas.keyPressed(UP);
        // x < 144 px means the player is past the left edge of cell 9.
        await("on past the barrier", () -> player.position[0] >> 10 < 9 * 16);
        GameEngine.canvas.keyReleased(UP);
        assertEquals(after, row[9]);
        assertEquals(0, GameEngine.triggerData[after][11]);
        // the next stage reads the map again, barrier and all
        GameEngine.currentLevel = 0;
        // Back at the start for the tests that follow.
        place(120, 88, 90, 0);
    }

    @Test
    public void aCarHittingABlockCornerFastSpinsOffIt() throws Exception {
        Mover player = GameEngine.actors[0];
        // flat out from the north-east into the north-east corner of the first block
        place(250, 70, 225, GameEngine.sprites[0].maxSpeeds[0]);
        await("spin", () -> Actor.spinState(GameEngine.sprites[0]) > 0);
        synchronized (GameEngine.lock) {
            // The test takes tile attribute 8 equal to 16 as wall.
            assertTrue("outside the wall", tileUnder(player)[8] != 16);
        }
        place(120, 88, 90, 0);
    }
}
