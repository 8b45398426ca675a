/*
 * Loads every stage key in single-stage mode with GameEngine.runLoading, holding GameEngine.lock
 * around each one, and checks the player, both opponent slots, the parked rows and the first wave
 * body against the fields the loader filled. Drawing is checked by rendering the game into an
 * offscreen image twice, with a body shown and then hidden or a row changed, and requiring the
 * sampled pixel to differ. resetActors runs at the end of each stage before the next key is
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Every stage file loads through the game's own loader, and its player, opponents, parked rows and
 * wave marker stand, and are drawn, where the file puts them.
 */
public class StageLoadTest extends MidpHost {

    @Test
    public void eachStageLoadsItsBodiesWhereTheFileSaysAndDrawsThem() throws Exception {
        startGame();
        for (int k = 0; k < Actor.stageLevels.length; k++) {
            synchronized (GameEngine.lock) {
                GameEngine.mode = 1;
                GameEngine.selectedStage = k;
                // Loads synchronously on the test thread, so no menus or intro screens are
                // involved.
                GameEngine.runLoading();
                String stage = "stage " + k;
                assertTrue(stage, GameMidlet.introText().length() > 0);
                assertEquals(stage, 32, GameEngine.layerWidths[0]);

                Mover player = GameEngine.actors[0];
                assertEquals(stage, GameMidlet.startX << 10, player.position[0]);
                assertEquals(stage, GameMidlet.startY << 10, player.position[1]);
                // In level type 1 the player starts with move step 5, the value DrivingTest waits
                // for as on foot.
                assertEquals(stage, GameMidlet.levelType == 1 ? 5 : GameMidlet.playerVehicle, player.moveStep);
                // Twenty 100 ms updates move the viewport over the player before the pixel under
                // it is sampled.
                for (int i = 0; i < 20; i++) {
                    // the camera closes in on the player tick by tick
                    GameEngine.updateCamera(100);
                }
                assertDrawn(stage + " player", player.pixelX, player.pixelY, player);

                // A negative opponent type means that slot stays disabled; actors 1 and 2 hold
                // opponents 0 and 1.
                int[] types = {GameMidlet.opponent0Type, GameMidlet.opponent1Type};
                int[][] starts = {{GameMidlet.opponent0X, GameMidlet.opponent0Y},
                        {GameMidlet.opponent1X, GameMidlet.opponent1Y}};
                for (int s = 0; s < 2; s++) {
                    Mover m = GameEngine.actors[1 + s];
                    assertEquals(stage + " opponent " + s, types[s] >= 0, m.enabled);
                    if (types[s] >= 0) {
                        assertEquals(starts[s][0] << 10, m.position[0]);
                        assertEquals(starts[s][1] << 10, m.position[1]);
                        assertTrue(stage + " opponent " + s + " armed", Grid.armed[s]);
                    }
                }
                assertFalse(stage, GameEngine.opponent0Gone || GameEngine.opponent1Gone);

                // Loaded rows all use kinds below 6, the ones DrivingTest counts as parked.
                for (int i = 0; i < GameMidlet.vehicleCount; i++) {
                    assertTrue(stage + " parked row " + i, GameMidlet.vehicles[i][3] < 6);
                }
                if (GameMidlet.levelType == 1) {
                    // a row of kind 5 (a person) beside the player, facing north-north-west
                    int[] row = GameMidlet.vehicles[0];
                    row[0] = player.pixelX + 30;
                    row[1] = player.pixelY;
                    row[2] = 330 << 10;
                    row[3] = 5;
                    row[4] = 0;
                    GameMidlet.vehicleCount = Math.max(1, GameMidlet.vehicleCount);
                    int x = row[0] - GameEngine.viewport.scrollX;
                    // One pixel above the row's point, converted to screen coordinates by
                    // subtracting the viewport scroll.
                    int y = row[1] - GameEngine.viewport.scrollY - 1;
                    int shown = pixel(x, y);
                    // Changing the kind to 6 must change that pixel, which shows the kind 5 row
                    // was drawn there.
                    row[3] = 6;
                    assertNotEquals(stage + " person facing 330", shown, pixel(x, y));
                }
                if (GameMidlet.getWaveCount() > 0) {
                    // The wave marker body is actor 8, placed on the first wave point.
                    assertEquals(stage, GameMidlet.getWave(0)[0] << 10, GameEngine.actors[8].position[0]);
                    assertEquals(stage, GameMidlet.getWave(0)[1] << 10, GameEngine.actors[8].position[1]);
                }
                GameEngine.resetActors();
            }
        }
    }

    /** The pixel under the body changes when the body is hidden. */
    private static void assertDrawn(String what, int x, int y, Mover body) {
        // Map pixels become screen pixels by subtracting the viewport scroll.
        int sx = x - GameEngine.viewport.scrollX;
        int sy = y - GameEngine.viewport.scrollY;
        int shown = pixel(sx, sy);
        body.present = false;
        int hidden = pixel(sx, sy);
        // Restored at once so later stages and checks see the body drawn again.
        body.present = true;
        assertNotEquals(what, shown, hidden);
    }

    private static int pixel(int x, int y) {
        // A fresh screen-sized image on each call, so every sample comes from a full redraw.
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameEngine.canvas.drawGame(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
