import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: brings up MicroEmulator's headless device (in-memory record store) so that MIDP
 * images, fonts and record stores work, and optionally starts the game's MIDlet in it.
 */
public final class MidpHost {

    private static Common emulator;

    public static synchronized Common init(boolean startMidlet) throws Exception {
        if (emulator == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            List params = new ArrayList();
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
}
