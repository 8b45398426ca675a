/**
 * Shared static state; the class declares no instance fields.
 */
public final class Globals {

    // filled by GameMidlet.setMatrix for Mover.setAngle
    public static final int[] rotationMatrix = new int[4];
}
