public final class Mover {

    // State flags
    public boolean paused;
    public boolean waiting;
    public boolean enabled;
    public boolean gone;

    // Timing
    public int ticksRemaining = 0;

    // Position (fixed point, 10 fractional bits)
    public int[] position = new int[2];
    /**
     * Pixel coordinates are recomputed on every setPosition, so they stay equal to position >> 10
     * only when position is written through setPosition.
     */
    public int pixelX, pixelY;         // current pixel coords (= position >> 10)

    public int velocity;
    public int maxPos;

    public int spriteIndex = 0;
    public int animId;
    public boolean bounded = false;    // clamp position to 0..maxX / 0..maxY when set

    public int phase = 0;

    public int angle;                  // rotation applied to the shape points
    public int radius;
    public int[][] shapePoints;        // shape points as given
    public int[][] rotatedPoints;            // shape points rotated by angle
    public int maxX, maxY;             // position bounds used while bounded is set
    public int pointCount;               // number of shape points
    public int axisSpd;
    public int altSpd;

    public int alphaR, alphaG = 0;

    public boolean pastPauseInit;

    public int damage;                 // vehicle damage 0..100; 100 wrecks
    public int injury;                 // on-foot injury 0..100
    public boolean present;            // present and drawn
    public boolean flipped;            // wrecked
    public int effectCount;            // live effects owned
    public int moveStep;               // kind: 0..4 vehicle, 5 on foot, 6 empty parked row
    public int slotId;                 // actor slot; 8 wave marker, 10 parked scratch body
    public int walkFrame;
    public int variant;                // people-sheet variant 0..4
    public boolean moving;
    public int frameCount;
    public int scale;

    public Mover() {
        // Ten slots are allocated up front; setShape with a count above 10 would index past
        // the end of both buffers.
        shapePoints = new int[10][];
        rotatedPoints = new int[10][];
        for (int i = 0; i < 10; i++) {
            shapePoints[i] = new int[2];
            rotatedPoints[i] = new int[2];
        }
        reset();
    }

    public final void reset() {
        ticksRemaining = 0;
        waiting = false;
        paused = false;
        bounded = false;
        maxX = 0;
        maxY = 0;
        pointCount = 0;
        angle = 0;
    }

    /**
     * Tile to fixed point: tile 3 becomes 3 << 10 = 3072.
     */
    public final void setTile(int x, int y) {
        setPosition(x << 10, y << 10);
    }

    public final void setPosition(int x, int y) {
        // Clamping happens before the pixel coordinates are derived, so pixelX and pixelY never fall
        // outside the bounds while bounded is set.
        if (bounded) {
            if (x < 0) x = 0;
            else if (x > maxX) x = maxX;
            if (y < 0) y = 0;
            else if (y > maxY) y = maxY;
        }
        position[0] = x;
        pixelX = x >> 10;
        position[1] = y;
        pixelY = y >> 10;
    }

    /**
     * Bounds are given in tiles, so setBounds(5, 4) allows x in 0..5120 and y in 0..4096; the
     * upper bound is the start of tile 5, not its end.
     */
    public final void setBounds(int tx, int ty) {
        bounded = true;
        maxX = tx << 10;
        maxY = ty << 10;
    }

    public final void setShape(int angle, int radius, int[][] shape, int count) {
        this.radius = radius;
        for (int i = 0; i < count; i++) {
            Vec2.copy(shapePoints[i], shape[i]);
        }
        pointCount = count;
        // Rotation runs after pointCount is set, since setAngle only transforms the first pointCount
        // points.
        setAngle(angle);
    }

    public final void setAngle(int a) {
        angle = a;
        if (pointCount > 0) {
            // The angle is itself fixed point; only its integer part reaches the trig lookups.
            int cos = GameMidlet.cos(a >> 10);
            int sin = GameMidlet.sin(a >> 10);
            GameMidlet.setMatrix(Globals.rotationMatrix, sin, -cos, cos, sin);
            for (int i = 0; i < pointCount; i++) {
                GameMidlet.transformVector(rotatedPoints[i], Globals.rotationMatrix, shapePoints[i]);
            }
        }
    }

    public final void translate(int x, int y) {
        // Routing through setPosition keeps the bounds clamp and the tile coordinates in step with
        // the move.
        setPosition(position[0] + x, position[1] + y);
    }
}
