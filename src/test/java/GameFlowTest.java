/*
 * Drives the one headless MIDlet through menus, intro pages, play and message screens by pressing
 * canvas keys through the MidpHost helpers, checking engine state, screen id and the selected menu
 * text after each step. The MIDlet is started once in start() and lives in static fields, so each
 * test must leave it on the main menu (screen 1) for the next. Play is ended by setting
 * GameEngine.levelOver or calling setState rather than by driving a stage to its end. Saved scores
 * and settings are checked by reloading the record store with loadAllRecords and reading
 * GameMidlet.records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The whole program in the headless device, driven through canvas keys as a player would. Each
 * test starts and ends on the main menu.
 */
public class GameFlowTest extends MidpHost {

    private static GameMidlet midlet;
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        init(true);
        // Canvas state 0 means the canvas has not started yet, so this waits for the first state
        // it sets.
        await("canvas", () -> GameEngine.canvas != null && GameEngine.canvas.state != 0);
        canvas = GameEngine.canvas;
        midlet = GameEngine.host;
        // Checked before the menu wait, so the splash must still be showing when the canvas first
        // appears.
        assertEquals("splash first", 1, canvas.state);
        await("main menu after the splash", () -> midlet.screenId == 1 && canvas.state == 3);
    }

    @Test
    public void stageFromTheListPlaysFailsAndEndsInTheScoreTable() throws Exception {
        choose(GameMidlet.getText(202));
        assertEquals(2, midlet.screenId);
        assertEquals(GameMidlet.getText(300), canvas.getSelectedItem());
        // The first single stage is selected; FIRE leaves the loading screen and reaches the
        // intro, in mode 1, unlike the mode 0 of a career start.
        press(FIRE);
        awaitIntro();
        assertEquals(1, GameEngine.mode);
        press(FIRE);
        assertEquals("second intro page", 6, GameEngine.state);
        press(FIRE);
        assertEquals(24, midlet.screenId);
        assertEquals(2, canvas.state);
        assertTrue(GameEngine.gameRunning);

        // awaitPlay waits for a tick after play begins, so the UP press below is not cleared on
        // entry.
        awaitPlay();
        // Cloned because the engine keeps updating the same position array in place.
        int[] from = GameEngine.actors[0].position.clone();
        canvas.keyPressed(UP);
        Thread.sleep(1500);
        canvas.keyReleased(UP);
        int[] to = GameEngine.actors[0].position;
        assertTrue("UP moves the player", from[0] != to[0] || from[1] != to[1]);

        GameEngine.levelOver = true;
        awaitMessage("failed screen", 11, GameMidlet.failedText());
        press(FIRE);
        // Only the left soft key confirms the failed screen.
        assertEquals("FIRE does not confirm the failed screen", 11, GameEngine.state);
        press(LEFT_SOFT);
        assertEquals(15, GameEngine.state);
        assertEquals(43, midlet.screenId);
        assertEquals(GameMidlet.getText(138), canvas.getSelectedItem());
        press(DOWN);
        assertEquals(GameMidlet.getText(92), canvas.getSelectedItem());
        press(FIRE);
        assertEquals("stage score table", 32, midlet.screenId);
        assertEquals(3, canvas.state);

        // Re-reads the store, so the check sees what was written and not what is held in memory.
        GameEngine.loadAllRecords();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.records[1]));
        assertEquals(1 + Actor.stageLevels.length, in.readInt());
        // The first table is skipped entry by entry as a UTF name and an int score, leaving stage
        // 0's table next.
        for (int n = in.readInt(); n > 0; n--) {
            in.readUTF();
            in.readInt();
        }
        assertEquals("entries of stage 0's table", 1, in.readInt());
        assertEquals("XXX", in.readUTF());
        assertEquals(GameEngine.roundScore, in.readInt());

        press(FIRE);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void careerLevelWonIsSavedAndContinuedFromTheMenu() throws Exception {
        choose(GameMidlet.getText(200));
        awaitIntro();
        assertEquals(0, GameEngine.mode);
        press(FIRE);
        press(FIRE);
        awaitPlay();

        // Forces the complete screen instead of winning the level.
        GameEngine.setState(10);
        awaitMessage("complete screen", 10, GameMidlet.completeText());
        press(LEFT_SOFT);
        assertEquals("progress saved", 21, GameEngine.state);
        press(FIRE);
        assertEquals("results", 16, GameEngine.state);
        press(FIRE);
        assertEquals("next level?", 14, GameEngine.state);
        // DOWN then FIRE takes the second answer of the next-level prompt, which leads to the
        // score table.
        press(DOWN);
        press(FIRE);
        assertEquals("career score table", 31, midlet.screenId);
        int score = GameEngine.totalScore;
        assertTrue(score > 0);
        press(FIRE);

        // a new start of the same store would read the same save
        GameEngine.resetStats();
        // After resetStats, the career level and total score can only match through the saved
        // progress read back here.
        choose(GameMidlet.getText(201));
        awaitIntro();
        assertEquals(1, GameEngine.careerLevel);
        assertEquals(score, GameEngine.totalScore);
        GameEngine.setState(11);
        // Waits on the screen id alone because the failed text is not compared.
        await("failed screen", () -> GameEngine.state == 11 && midlet.screenId == 44);
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(31, midlet.screenId);
        press(FIRE);
    }

    @Test
    public void settingsToggleIsSavedToTheRecordStore() throws Exception {
        assertTrue("defaults: sound and vibration on", GameMidlet.settings[0] && GameMidlet.settings[1]);
        choose(GameMidlet.getText(204));
        assertEquals(3, midlet.screenId);
        // The second setting is toggled, and the selection must stay on it.
        press(DOWN);
        press(FIRE);
        assertFalse(GameMidlet.settings[1]);
        assertEquals("selection kept across the toggle", 1, canvas.selectedIndex);
        // Leaving the settings screen applies the vibration flag to the sound player.
        press(RIGHT_SOFT);
        assertEquals(1, midlet.screenId);
        assertFalse(GameMidlet.soundPlayer.vibrateEnabled);

        GameEngine.loadAllRecords();
        // The stored settings bytes start with 1 for sound on and 0 for vibration off.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, GameMidlet.records[2]);
    }

    @Test
    public void startedAgainAfterAPauseTheMenuAndPlayGoOn() throws Exception {
        midlet.pauseApp();
        midlet.startApp();
        // A key after the restore must still slide the menu; UP puts the selection back on the
        // first item for playStage.
        press(DOWN);
        assertEquals("menu slides after the restore", 1, canvas.selectedIndex);
        press(UP);

        playStage(0);
        midlet.pauseApp();
        int paused = GameEngine.playTimeMs;
        int[] from = GameEngine.actors[0].position.clone();
        midlet.startApp();
        canvas.keyPressed(UP);
        Thread.sleep(1500);
        canvas.keyReleased(UP);
        // Holding UP for 1500 ms must add more than 500 ms of play time, so the clock runs again
        // after the restore.
        assertTrue("play time goes on", GameEngine.playTimeMs > paused + 500);
        assertTrue("UP moves the player", from[0] != GameEngine.actors[0].position[0]
                || from[1] != GameEngine.actors[0].position[1]);

        GameEngine.levelOver = true;
        awaitMessage("failed screen", 11, GameMidlet.failedText());
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(1, midlet.screenId);
    }

    @Test
    public void outsideItsSpeedLimitsAStageEndsFailed() throws Exception {
        // Stage key 3 starts close to its minimum speed, so coasting alone sets hint 4 and then
        // fails the stage.
        playStage(3);
        // the stage starts just above its minimum speed, and coasting falls below it
        await("too slow", () -> GameMidlet.hintTexts[4].equals(GameEngine.hintText) && GameEngine.hintShown);
        awaitMessage("failed screen", 11, GameMidlet.failedText());
        assertEquals(GameMidlet.failedText(), canvas.getSelectedItem());
        press(LEFT_SOFT);
        // FIRE on the first answer replays the same stage, through its intro again.
        press(FIRE);
        awaitIntro();
        press(FIRE);
        press(FIRE);
        awaitPlay();
        canvas.keyPressed(UP);
        // Holding UP goes past the stage's maximum speed, which sets hint 3 and fails the stage
        // again.
        await("too fast", () -> GameMidlet.hintTexts[3].equals(GameEngine.hintText));
        awaitMessage("failed screen", 11, GameMidlet.failedText());
        canvas.keyReleased(UP);
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(1, midlet.screenId);
    }
}
