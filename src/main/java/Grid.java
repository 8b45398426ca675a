/**
 * AI cell grid: the navigation class and the reserving unit of every layer-0 cell, plus the cell
 * helpers Unit plans with. Junctions (class 2) are the regions; corridors (class 1) join them.
 */
public final class Grid {

    // 1 untimed (every unit ignores reservations and cruises slowly), 2 timed
    public static int mode;
    public static int W, H;
    // per mapIdx: 0 off-road, 1 corridor, 2 junction, 16 solid
    public static byte[] nav;
    // per mapIdx: reserving unit 0..6, 15 free
    public static byte[] owner;
    // opponent s is linked to its unit
    public static boolean[] armed = new boolean[2];
    // live traffic allowed at once
    public static int trafficCap;
    private static final int[] centre = new int[2];

    /**
     * An inactive unit gives back what it still holds and clears its stop state; an active one
     * only ages its timers by dt.
     */
    public static final void advance(Unit u, int dt) {
        if (!u.isActive()) {
            // A spawn that failed after reserving leaves its cells behind (Unit.assignFreeUnit).
            for (int i = 5; i < 69; i++) {
                int idx = u.queue[i];
                if (idx >= 0) {
                    if (owner[idx] == u.index) {
                        owner[idx] = 15;
                    }
                    u.queue[i] = -1;
                }
            }
            u.stopped = false;
            u.stopTime = 0;
            return;
        }
        // GameEngine ends the bump window only on level types that run wall collision for units.
        if (u.bumpEnd != 0 && GameEngine.reserveTime >= u.bumpEnd) {
            u.bumpEnd = 0;
        }
        // stopTime counts consecutive stopped time; any frame not stopped resets it to 0.
        u.stopTime = u.stopped ? u.stopTime + dt : 0;
    }

    /**
     * Cells under the body's bounding square: origin inclusive, size exclusive. Wrecked bodies
     * still count.
     */
    public static final boolean fetchBounds(Mover m, int[] origin, int[] size) {
        int r = m.radius;
        if (owner == null || r <= 0) {
            return false;
        }
        // Positions are pixels x1024, so one cell spans scale << 10. For scale 16, x 40960 and
        // radius 8192, origin is 2 and size is 4: cells 2 and 3.
        int sx = GameEngine.levelScaleX << 10;
        int sy = GameEngine.levelScaleY << 10;
        // A negative numerator truncates toward zero, and the max clamps it to the map edge.
        origin[0] = Math.max(0, (m.position[0] - r) / sx);
        origin[1] = Math.max(0, (m.position[1] - r) / sy);
        size[0] = Math.min(W, (m.position[0] + r) / sx + 1);
        size[1] = Math.min(H, (m.position[1] + r) / sy + 1);
        return origin[0] < size[0] && origin[1] < size[1];
    }

    public static final int opponentSlot(int index) {
        // Units 1 and 2 map to slots 0 and 1, but only while that opponent is armed.
        return (index == 1 || index == 2) && armed[index - 1] ? index - 1 : -1;
    }

    public static final int trafficSlot(int index) {
        // Units 3..6 are traffic slots 0..3; anything else gives -1.
        return 3 <= index && index <= 6 ? index - 3 : -1;
    }

    public static final boolean isBlocked(int[] cell, boolean edgeBlocks) {
        int idx = indexOf(cell);
        // An off-map cell blocks only when edgeBlocks is set.
        return idx < 0 ? edgeBlocks : nav[idx] == 16;
    }

    /**
     * Recycles traffic that fell far behind the player out of sight; the rail step moves it.
     */
    public static final void recycleTraffic(int slot, int dt) {
        int index = 3 + slot;
        Unit u = GameEngine.unitStates[index];
        Mover m = GameEngine.actors[index];
        if (m.enabled && u.distanceTo(GameEngine.actors[0].position) > u.limit
                && !GameEngine.isOnScreen(m)) {
            GameMidlet.releaseTraffic(slot, dt);
            GameMidlet.removeTraffic(slot);
        }
    }

    /**
     * A junction to start traffic in, or null for this frame; none while the live traffic is at
     * the cap.
     */
    public static final Region activeRegion() {
        return GameEngine.liveTraffic >= trafficCap ? null : spawnRegion();
    }

    /**
     * A random junction, or null: it needs a link, its centre within 800 px (Manhattan) of the
     * player and its whole rectangle out of view.
     */
    public static final Region spawnRegion() {
        // One random pick per call; a rejected pick returns null rather than retrying, so a start
        // may take several frames.
        Region r = GameEngine.regions[GameEngine.randomInt(GameEngine.regionCount)];
        int[] b = r.bounds;
        int[] p = GameEngine.actors[0].position;
        int[] c = centre;
        int sx = GameEngine.levelScaleX;
        int sy = GameEngine.levelScaleY;
        TileMap view = GameEngine.viewport;
        r.copyCenter(c);
        // A side whose links entry [2] is -1 has no link. 819200 is 800 << 10. The view test is
        // strict, so a rectangle only touching the view edge counts as out of view.
        if (r.links[0][2] == -1 && r.links[1][2] == -1 && r.links[2][2] == -1 && r.links[3][2] == -1
                || Math.abs(c[0] - p[0]) + Math.abs(c[1] - p[1]) > 819200
                || (b[2] * sx > view.scrollX && b[0] * sx < view.scrollX + view.viewWidth
                && b[3] * sy > view.scrollY && b[1] * sy < view.scrollY + view.viewHeight)) {
            return null;
        }
        return r;
    }

    public static final boolean isAreaFree(int who, int x0, int y0, int x1, int y1) {
        // True only when every clipped cell is owned by who; free cells (15) fail. A rectangle
        // empty after clipping gives true.
        for (int y = Math.max(0, y0); y < Math.min(H, y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(W, x1); x++) {
                if (owner[y * W + x] != who) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first owner in the rectangle (clipped to the map) that is neither free nor who; 15 if
     * there is none.
     */
    public static final int otherOwnerInArea(int who, int x0, int y0, int x1, int y1) {
        for (int y = Math.max(0, y0); y < Math.min(H, y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(W, x1); x++) {
                int o = owner[y * W + x];
                if (o != 15 && o != who) {
                    return o;
                }
            }
        }
        return 15;
    }

    public static final int cellAt(int x, int y) {
        // Row-major index; -1 off the map.
        return x >= 0 && x < W && y >= 0 && y < H ? y * W + x : -1;
    }

    public static final int indexOf(int[] c) {
        return cellAt(c[0], c[1]);
    }

    /**
     * The cell of a mapIdx; null for an index off the map, which is how an empty ring (-1)
     * shows.
     */
    public static final int[] cellOf(int idx, int[] out) {
        if (idx < 0 || idx >= W * H) {
            return null;
        }
        // For example, with W 40, idx 85 is cell (5, 2).
        out[0] = idx % W;
        out[1] = idx / W;
        return out;
    }

    // Off the map counts as taken by something that is not a unit.
    public static final int getOwner(int idx) {
        // 14 is neither a unit index (0..6) nor free (15).
        return idx < 0 ? 14 : owner[idx];
    }

    public static final void setSlotOwner(int idx, int o) {
        // A negative index is ignored, so an empty ring slot (-1) can be passed straight in.
        if (idx >= 0) {
            owner[idx] = (byte) o;
        }
    }

    public static final boolean isInJunction(int x, int y) {
        return GameMidlet.regionAt(x, y) != null;
    }

    // Opposite side; 4 (no side) is allowed in and gives 2.
    public static final int oppositeSide(int d) {
        // 0 and 2 swap, as do 1 and 3.
        return (d + 2) & 3;
    }

    public static final int dirFromAxis(int side) {
        return side;
    }

    /**
     * The U-turn target: level with c along the travel direction dir, across the road in the lane
     * of p, at most two cells over, so that the path from the cell beside the body stays straight
     * or diagonal (Unit.simulateSteps ends only on such a path).
     */
    public static final void uTurnTarget(int dir, int[] p, int[] c, int[] out) {
        int axis = dir == 1 || dir == 3 ? 1 : 0;
        out[1 - axis] = c[1 - axis];
        // Clamped to within two cells of c. For c 10, p 15 gives 12 and p 9 gives 9.
        out[axis] = Math.max(c[axis] - 2, Math.min(c[axis] + 2, p[axis]));
    }

    public static final boolean reachedTarget(int[] cell, int[] end) {
        return cell[0] == end[0] && cell[1] == end[1];
    }

    // Cell to the fixed-point centre of that cell.
    public static final void cellCentre(int[] cell, int[] fixedOut) {
        int sx = GameEngine.levelScaleX;
        int sy = GameEngine.levelScaleY;
        // For scale 16, cell 3 gives (48 + 8) << 10 = 57344.
        fixedOut[0] = (cell[0] * sx + (sx >> 1)) << 10;
        fixedOut[1] = (cell[1] * sy + (sy >> 1)) << 10;
    }

    public static final int maxAbs(int[] v) {
        // Chebyshev length: the larger of the two absolute components.
        return Math.max(Math.abs(v[0]), Math.abs(v[1]));
    }

    public static final int distanceSq(int[] a, int[] b) {
        int dx = a[0] - b[0];
        int dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }
}
