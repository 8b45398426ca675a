import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Body against body (TileMap.overlap), body against tile (TileMap.collide) and the angle rules
 * they rest on: angleOf's quadrants and the rotation of a body's shape with its heading.
 */
public class CollisionTest {

    // A car square of half-side 7 px as drawn facing +x: front-right, rear-right, rear-left,
    // front-left.
    private static final int[][] SQUARE = {{7 << 10, 7 << 10}, {-7 << 10, 7 << 10},
            {-7 << 10, -7 << 10}, {7 << 10, -7 << 10}};

    /**
     * Position and radius are given in pixels and stored in fixed point. A null shape gives zero
     * points, so the body is a bare circle.
     */
    private static Mover body(int x, int y, int heading, int radius, int[][] shape) {
        Mover m = new Mover();
        m.setPosition(x << 10, y << 10);
        m.setShape(heading << 10, radius << 10, shape, shape == null ? 0 : shape.length);
        return m;
    }

    @Test
    public void circlesDrivenTogetherTouchHalfWay() {
        Mover a = body(100, 100, 90, 10, null);
        Mover b = body(130, 100, 90, 10, null);
        b.slotId = 8;
        CollisionResult hit = new CollisionResult();
        // 30 px apart with radii 10 + 10: a touches b after 10 of its 20 px, at x = 120 px.
        assertTrue(TileMap.overlap(a, b, new int[] {20 << 10, 0}, false, hit));
        // fraction is measured in 1024ths of the move, so 512 means half of it.
        assertEquals(512, hit.fraction);
        assertArrayEquals(new int[] {120 << 10, 100 << 10}, hit.contactPoint);
        assertEquals(8, hit.hitSlot);
        // Both roots lie behind a moving away.
        assertFalse(TileMap.overlap(a, b, new int[] {-20 << 10, 0}, false, hit));
    }

    @Test
    public void carCornerInsideATurnedCarHitsAtOnce() {
        Mover a = body(100, 100, 90, 10, SQUARE);
        // Turned 45 degrees, b is a diamond reaching 9.9 px along each axis; a's front-right
        // corner (107,107) sits 5 px left of and 1 px below its centre.
        Mover b = body(112, 106, 135, 10, SQUARE);
        CollisionResult hit = new CollisionResult();
        assertTrue(TileMap.overlap(a, b, new int[] {1 << 10, 0}, true, hit));
        // A fraction of 0 means the corner already overlaps at the start of the move.
        assertEquals(0, hit.fraction);
        assertArrayEquals(new int[] {107 << 10, 107 << 10}, hit.contactPoint);
    }

    @Test
    public void carDrivenIntoAWallReportsTheWallCell() throws Exception {
        // Starts the headless device without the MIDlet, so that Image.createImage works.
        MidpHost.init(false);
        Image[] images = {Image.createImage(16, 16), Image.createImage(16, 16)};
        // 3 rows of 4 cells on a 64x48 map of 16 px tiles. The wall is the 1 in row 1, which is
        // cell (2,1).
        byte[][] cells = {{0, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 0}};
        short[][] attrs = new short[2][12];
        attrs[1][11] = 15;
        // sequence 1 loops over entries 0..1 of the frame list: the wall tile, then nothing
        short[][] anim = {new short[7], {1, 1, 1, 0, 0, 0, 2}};
        TileMap map = new TileMap(null, 0, 0, 64, 48);
        map.addLayerSimple(0, images, 16, 16, cells, attrs, anim, new short[] {1, 0});

        // From the centre of cell (0,1) the front face (x = 15 px) reaches the wall tile's left
        // edge (x = 32 px) after 17 of 24 px.
        Mover car = body(8, 24, 90, 10, SQUARE);
        CollisionResult hit = new CollisionResult();
        assertTrue(map.collide(car, 0, new int[] {24 << 10, 0}, true, new int[20][5],
                new int[] {20}, hit));
        assertEquals(2, hit.tileX);
        assertEquals(1, hit.tileY);
        // 17 * 1024 / 24 = 725, with 2 allowed for rounding.
        assertEquals(17 * 1024 / 24, hit.fraction, 2);
        // 32 << 10 = 32768, with 64 (a sixteenth of a pixel) allowed.
        assertEquals(32 << 10, hit.contactPoint[0], 64);

        // the same cell set to the animation, now on its wall frame
        int[] cell = new int[5];
        // Pixel (40,24) lies in cell (40/16, 24/16) = (2,1).
        map.pixelToCell(0, 40, 24, cell);
        // Tile -1 puts the cell on the animation. Its current frame must be 1, the wall tile.
        map.setTile(cell, -1);
        assertEquals(1, map.getTileFrame(cell));
        assertTrue(map.collide(car, 0, new int[] {24 << 10, 0}, true, new int[20][5],
                new int[] {20}, hit));
        assertEquals(2, hit.tileX);
    }

    @Test
    public void angleOfGivesHeadingsClockwiseFromNorth() {
        // Screen y grows downward, so (0,-5) points north. angleOf minus 270, wrapped, gives the
        // heading.
        int[][] compass = {{0, -5}, {5, 0}, {0, 5}, {-5, 0}, {3, -3}, {-3, 3}};
        int[] headings = {0, 90, 180, 270, 45, 225};
        for (int i = 0; i < compass.length; i++) {
            assertEquals(headings[i], GameEngine.wrapAngle(GameMidlet.angleOf(compass[i]) - 270, 360));
        }
        // Every heading survives forward vector -> angleOf, forward = (sin h, -cos h).
        for (int h = 0; h < 360; h++) {
            double r = Math.toRadians(h);
            // Vectors of length 50000, rounded to the nearest integer, leave enough precision to
            // tell every whole degree apart.
            int[] v = {(int) Math.floor(Math.sin(r) * 50000 + 0.5), (int) Math.floor(-Math.cos(r) * 50000 + 0.5)};
            assertEquals("heading " + h, h, GameEngine.wrapAngle(GameMidlet.angleOf(v) - 270, 360));
        }
    }

    @Test
    public void shapeTurnsWithTheHeading() {
        // An oblong 12 px long and 5 px wide, facing +x at heading 90.
        int[][] oblong = {{12 << 10, 5 << 10}, {-12 << 10, 5 << 10}, {-12 << 10, -5 << 10},
                {12 << 10, -5 << 10}};
        Mover m = body(0, 0, 180, 13, oblong);
        // At heading 180, forward is (0,1) and right is (-1,0). So corner (12,5) becomes 12*(0,1)
        // + 5*(-1,0) = (-5,12).
        assertArrayEquals(new int[] {-5 << 10, 12 << 10}, m.rotatedPoints[0]);
        for (int h = 0; h < 360; h++) {
            m.setAngle(h << 10);
            double s = Math.sin(Math.toRadians(h));
            double c = Math.cos(Math.toRadians(h));
            // front-right corner = 12 * forward + 5 * right, forward = (s, -c), right = (c, s)
            assertEquals("heading " + h, (12 * s + 5 * c) * 1024, m.rotatedPoints[0][0], 16);
            assertEquals("heading " + h, (-12 * c + 5 * s) * 1024, m.rotatedPoints[0][1], 16);
        }
    }
}
