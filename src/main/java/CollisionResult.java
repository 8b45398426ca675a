/**
 * Answer of one collision test; Actor.bounce reads fraction, contactPoint and edge from it.
 */
public final class CollisionResult {

    // 0..1024 share of the tested move at first contact; 0 = already overlapping
    public int fraction;
    // world position, fixed point
    public final int[] contactPoint = new int[2];
    // an edge direction (or the contact-to-centre line turned 90 degrees), not a perpendicular
    public final int[] edge = new int[2];
    // Mover.slotId of the body hit (8 = wave marker)
    public int hitSlot;
    // cell of the tile hit, set by TileMap.collide only
    public int tileX, tileY;
}
