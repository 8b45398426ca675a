import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Test helper: brings up MicroEmulator's headless device (in-memory record store) so that MIDP
 * images, fonts and record stores work, optionally starts the game's MIDlet in it, and presses its
 * keys as a player does.
 */
public class MidpHost {

    /**
     * MIDP key codes as the canvas receives them. NUM0 is the character '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, NUM0 = 48;

    private static Common emulator;

    public static synchronized Common init(boolean startMidlet) throws Exception {
        // Only the first call sets up the emulator. A later call's startMidlet has no effect.
        if (emulator == null) {
            // Common is reached through Headless's private emulator field.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            List params = new ArrayList();
            // An in-memory record store, kept for as long as this emulator lives.
            params.add("--rms");
            params.add("memory");
            if (startMidlet) {
                // the MIDlet shares the test's classes (and so the game's statics)
                params.add("--usesystemclassloader");
                params.add("GameMidlet");
            }
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            if (startMidlet) {
                emulator.initMIDlet(true);
            }
        }
        return emulator;
    }

    /** Starts the MIDlet and waits for its main menu after the splash. */
    public static void startGame() throws Exception {
        init(true);
        await("main menu", () -> GameEngine.host != null && GameEngine.host.screenId == 1
                && GameEngine.canvas.state == 3);
    }

    /** A menu ignores keys while its slide runs, so each press waits for the slide to end. */
    public static void press(int key) throws Exception {
        GameEngine.canvas.keyPressed(key);
        GameEngine.canvas.keyReleased(key);
        await("menu slide", () -> !GameEngine.canvas.scrolling);
    }

    public static void choose(String label) throws Exception {
        // At most 8 DOWN presses. If the label is not found by then, the assert fails.
        for (int i = 0; i < 8 && !label.equals(GameEngine.canvas.getSelectedItem()); i++) {
            press(DOWN);
        }
        assertEquals(label, GameEngine.canvas.getSelectedItem());
        press(FIRE);
    }

    /** From the main menu, single stage k through its two intro pages to a tick of play. */
    public static void playStage(int k) throws Exception {
        choose(GameMidlet.getText(202));
        // Stage k is k DOWN presses below the first entry of the list.
        for (int i = 0; i < k; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitIntro();
        press(FIRE);
        press(FIRE);
        awaitPlay();
    }

    /** The intro replaces the loading screen, which ignores every key. */
    public static void awaitIntro() throws Exception {
        await("intro", () -> GameEngine.state == 5 && GameEngine.host.screenId == 44
                && GameEngine.canvas.getSelectedItem().length() > 0
                && GameMidlet.introText().startsWith(GameEngine.canvas.getSelectedItem()));
    }

    /**
     * The keys are cleared on entering engine state 3; the frame that showed the intro may still
     * tick once before that entry, so this waits for a tick after it.
     */
    public static void awaitPlay() throws Exception {
        await("play", () -> GameEngine.host.screenId == 24 && GameEngine.canvas.state == 2
                && !GameEngine.stateChanged);
        int entered = GameEngine.playTimeMs;
        await("a tick in play", () -> GameEngine.playTimeMs > entered);
    }

    /**
     * A message screen in engine state s: displayText sets the screen id before the canvas takes the
     * text, and the first text laid out can take a while, so this waits for the text itself.
     */
    public static void awaitMessage(String what, int s, String text) throws Exception {
        await(what, () -> GameEngine.state == s && GameEngine.host.screenId == 44
                && GameEngine.canvas.state == 3 && GameEngine.canvas.getSelectedItem().length() > 0
                && text.startsWith(GameEngine.canvas.getSelectedItem()));
    }

    public static void await(String what, BooleanSupplier done) throws Exception {
        // Gives up after 30 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen "
                        + (GameEngine.host == null ? -1 : GameEngine.host.screenId) + ", engine state "
                        + GameEngine.state + ")");
            }
            Thread.sleep(20);
        }
    }
}
