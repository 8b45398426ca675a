import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On foot in a running stage (key 0, "Checkpoints"): the walker meets the walls of the blocks.
 */
public class WalkingTest extends MidpHost {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        playStage(0);
    }

    @Test
    public void alongAWallAtASlightAngleTheWalkerGoesOn() throws Exception {
        Mover player = GameEngine.actors[0];
        // Placed under the game lock so the game loop does not move the walker between the two
        // writes.
        synchronized (GameEngine.lock) {
            // south along the west wall of the first block (x 112), 7 degrees into it
            player.setPosition(104 << 10, 120 << 10);
            GameEngine.sprites[0].heading = 173 << 10;
        }
        GameEngine.canvas.keyPressed(UP);
        // The walker must get 56 px south of its start at y 120.
        await("on along the wall", () -> player.position[1] >> 10 > 176);
        GameEngine.canvas.keyReleased(UP);
        assertTrue("beside the wall, not in it", player.position[0] >> 10 < 112);
    }
}
