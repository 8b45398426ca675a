package javax.microedition.media;

/**
 * Build-side stand-in for the JSR-135 PlayerListener: the host's MIDP 2.0 media subset lacks
 * STOPPED_AT_TIME, which SoundPlayer compares against. Only the members the game calls, with the
 * host's constant values; compiled ahead of the host jar.
 */
public interface PlayerListener {

    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String END_OF_MEDIA = "endOfMedia";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String ERROR = "error";

    void playerUpdate(Player player, String event, Object eventData);
}
