/**
 * Body physics of one actor slot. Headings are degrees << 10, 0 = up, clockwise; speed is signed,
 * in 1/1024 px per 100 ms.
 */
public final class Actor {

    /**
     * Parallel to shapes: four outline corners for each vehicle kind, none for kind 5.
     */
    public static final int[] shapePointCounts = new int[]{4, 4, 4, 4, 4, 0};
    public static final int[] mapIds = new int[]{10, 10, 10};
    public static final int[] sheetIds = new int[]{330, 330, 330};
    public static final int[] sheetFrameCounts = new int[]{6, 6, 6};
    public static final int[] careerLevels = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5,
        0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4};
    public static final int[] stageLevels = new int[]{0, 1, 2, 3, 4, 5};
    public static final int[] vehicleImageIds = new int[]{340, 341, 342, 343, 344, 345};
    /**
     * Per kind: top forward, top reverse, AI chase cap, accel and brake per 100 ms, turn degrees
     * per second, AI ramp up and ramp down (x100). Kind 5 is on foot.
     */
    public static final int[][] PARAMS = new int[][]{
        {16384, 5120, 16384, 1024, 2048, 200, 13, -4},
        {18432, 5120, 18432, 1152, 2048, 200, 13, -4},
        {20480, 5120, 20480, 1280, 2304, 220, 14, -5},
        {14336, 4096, 14336, 768, 1536, 160, 12, -3},
        {12288, 4096, 12288, 640, 1280, 140, 11, -3},
        {2048, 1024, 2048, 2048, 2048, 360, 11, -5}};
    /**
     * 1024 = 1 and only the ratios matter. computeDamage and collisionFactor divide by these, so
     * none may be 0.
     */
    public static final int[] MASS = new int[]{1024, 1024, 896, 1536, 2048, 256};
    /**
     * Vehicle outline as the body looks facing +x (heading 90): front-right, rear-right, rear-left,
     * front-left; longer than wide, so a body meeting another head-on or in line finds the end it
     * runs into, not a side.
     */
    private static final int[][] CAR
            = new int[][]{{8192, 6144}, {-8192, 6144}, {-8192, -6144}, {8192, -6144}};
    public static final int[][][] shapes
            = new int[][][]{CAR, CAR, CAR, CAR, CAR, new int[0][]};

    /**
     * A full turn in heading units is 368640, so HALF is 184320.
     */
    private static final int FULL = 360 << 10;
    private static final int HALF = 180 << 10;
    private static final int COAST = 0;
    private static final int ACCEL = 1;
    private static final int REVERSE = 2;
    private static final int BRAKE = 3;
    /**
     * Scratch vectors shared by every body. bounce, computeDamage and velocity overwrite them, so
     * a value in them lasts only until the next of these calls.
     */
    private static final int[] tmpNormal = new int[2];
    private static final int[] tmpVecA = new int[2];
    private static final int[] tmpVecB = new int[2];

    public int heading;
    public int speed;
    public int mass;
    public int kind;
    public int[] maxSpeeds;
    public int direction;
    public int driftAngle;
    public boolean useDriftAngle;
    public int overlayIndex;
    public int overlayTimer;
    public int overlayFrame;
    public int[] overlayPos = new int[2];
    public int[] headingVector = new int[2];

    public int steer;                  // -1 left, 0, 1 right
    public int throttle;               // COAST, ACCEL, REVERSE or BRAKE
    public int grip;
    public int slip;                   // travel = heading + slip
    public int spinRate;               // degrees << 10 per second
    public int spinTime;               // ms left
    public int dx, dy;                 // displacement of the last step
    public int impact;                 // closing speed of the last bounce
    public boolean optionA, optionB;

    public Actor() {
        reset(this);
    }

    public static final void reset(Actor b) {
        setKind(b, 0);
        b.heading = 0;
        b.speed = 0;
        b.direction = 0;
        b.driftAngle = 0;
        b.useDriftAngle = false;
        b.overlayIndex = 0;
        b.overlayTimer = 0;
        b.overlayFrame = 0;
        Vec2.zero(b.overlayPos);
        b.steer = 0;
        b.throttle = COAST;
        b.grip = 1024;
        b.slip = 0;
        b.spinRate = 0;
        b.spinTime = 0;
        b.dx = 0;
        b.dy = 0;
        b.impact = 0;
        b.optionA = false;
        b.optionB = false;
    }

    public static final void configure(Actor b, boolean optionA, boolean optionB) {
        b.optionA = optionA;
        b.optionB = optionB;
    }

    /**
     * Leaves heading and speed alone; the next step clamps speed to the new kind's limits.
     */
    public static final void setKind(Actor b, int k) {
        b.kind = k;
        b.mass = MASS[k];
        b.maxSpeeds = PARAMS[k];
    }

    /**
     * Driving reads only the held mask: RIGHT (8) and LEFT (4) steer, UP (1) accelerates, DOWN
     * (2) brakes and then reverses; no driving key coasts.
     */
    public static final void applyInput(Actor b, int pressed, int held, int released) {
        b.steer = ((held & 8) != 0 ? 1 : 0) - ((held & 4) != 0 ? 1 : 0);
        b.throttle = (held & 1) != 0 ? ACCEL : (held & 2) != 0 ? REVERSE : COAST;
    }

    /**
     * Braking to a stop never reverses; it lasts until the next applyInput.
     */
    public static final void setThrottle(Actor b, boolean on) {
        b.throttle = on ? ACCEL : BRAKE;
        if (!on) {
            b.steer = 0;
        }
    }

    public static final void setGrip(Actor b, int g) {
        b.grip = Math.min(g, 1024);
    }

    /**
     * While spinning the body turns at rate (degrees << 10 per second) for ms, ignores steering
     * and throttle, and keeps travelling the way it went.
     */
    public static final void spin(Actor b, int rate, int ms) {
        b.spinRate = rate;
        b.spinTime = ms;
    }

    public static final int spinState(Actor b) {
        return b.spinTime;
    }

    /**
     * Advances one body by dt ms: spin or steering and throttle, then the speed clamp, the angle
     * wrap and the move delta in dx, dy. Position is not touched here.
     */
    public static final void step(Actor b, int dt) {
        int[] p = b.maxSpeeds;
        int s = b.speed;
        boolean drifting = b.useDriftAngle;

        if (b.spinTime > 0) {
            int d = Math.min(dt, b.spinTime);
            // The long product keeps spinRate * d in range. Heading and slip move by opposite
            // amounts, so driftAngle (the travel direction) stays put.
            int rot = (int) ((long) b.spinRate * d / 1000);
            b.heading += rot;
            b.slip -= rot;
            b.spinTime -= d;
            // A spinning body loses 256 per 100 ms (128 in a 50 ms frame) and never passes zero.
            s = toward(s, 256 * dt / 100);
        } else {
            // Vehicles turn with the sign of their speed (not standing); on foot turns in place.
            int turn = b.steer * p[5] * 1024 * dt / 1000;
            if (b.kind != 5) {
                turn = s > 0 ? turn : s < 0 ? -turn : 0;
            }
            // With p[5] = 200 and dt = 50, turn is 200 * 1024 * 50 / 1000 = 10240, which is 10
            // degrees.
            b.heading += turn;
            // Heading turns but travel (heading + slip) does not; the slip decay below pulls
            // travel after the heading.
            b.slip -= turn;

            int accel = p[3] * dt / 100;
            int brake = p[4] * dt / 100;
            int friction = 256 * dt / 100;
            // on foot walking starts and stops within one tick
            if (b.kind == 5) {
                accel = brake = friction = p[0];
            }
            if (b.throttle == ACCEL) {
                // Pushing against the motion brakes first and stops at 0; the direction changes
                // only on a later tick.
                s = s < 0 ? Math.min(0, s + brake) : s + accel;
            } else if (b.throttle == REVERSE) {
                s = s > 0 ? Math.max(0, s - brake) : s - accel;
            } else {
                s = toward(s, b.throttle == BRAKE ? brake : friction);
            }
            // Full grip (and a walker) goes where it faces at once, whatever the frame time; less
            // grip lets the travel lag behind the heading: a drift.
            if (b.kind == 5 || b.grip >= 1024) {
                b.slip = 0;
            }
            // Each 100 ms removes grip / 1024 of the slip, capped at all of it: grip 512 halves it
            // per 100 ms, and a long frame never overshoots past zero.
            b.slip -= b.slip * Math.min(1024, b.grip * dt / 100) >> 10;
            // Anything under one degree is dropped, so slip reaches exactly 0 and useDriftAngle
            // turns off.
            if (Math.abs(b.slip) < 1024) {
                b.slip = 0;
            }
        }
        // Every path is clamped to -p[1]..p[0]; this is what enforces a new kind's limits after
        // setKind.
        b.speed = Math.max(-p[1], Math.min(p[0], s));

        b.heading = wrap(b.heading);
        // Slip is kept in -HALF..HALF-1, so its sign tells on which side of the heading travel
        // lies.
        b.slip = wrap(b.slip + HALF) - HALF;
        b.driftAngle = wrap(b.heading + b.slip);
        b.useDriftAngle = b.slip != 0;
        b.direction = directionFor(b.heading);
        // The trail starts only on the tick a drift begins, and only for sprites[0].
        if (b.useDriftAngle && !drifting && b == GameEngine.sprites[0]) {
            GameEngine.startTrail();
        }

        // Travel follows driftAngle, not heading. Example: speed 16384 and dt 50 give dist 8192 (8
        // px); at driftAngle 90 << 10 that is dx 8192, dy 0.
        int dist = b.speed * dt / 100;
        int t = b.driftAngle >> 10;
        b.dx = GameMidlet.sin(t) * dist >> 10;
        b.dy = -GameMidlet.cos(t) * dist >> 10;
    }

    public static final void getDelta(Actor b, int[] out) {
        out[0] = b.dx;
        out[1] = b.dy;
    }

    /**
     * Cuts the pending move delta so the body goes no further into the obstacle than the contact,
     * then pushes it 2 px away, also when delta is 0: a parked row moves by delta >> 10 whole
     * pixels. Records the closing speed; speed is kept.
     */
    public static final void bounce(Actor b, int[] pos, CollisionResult hit, int[] delta) {
        int[] n = tmpNormal;
        int[] away = tmpVecA;

        // hit.edge is an edge direction; its perpendicular is turned to face the body
        Vec2.set(n, -hit.edge[1], hit.edge[0]);
        Vec2.sub(away, pos, hit.contactPoint);
        // A walker has no outline, so its hit is circle to circle: n then runs from the centre of
        // the circle hit to the contact ahead of the moving body, and faces the walker unless the
        // walker is that circle.
        boolean faces = b.kind == 5 && (away[0] != -n[0] || away[1] != -n[1]);
        // A zero edge falls back to the contact-to-centre line. If the centre sits on the contact,
        // n falls back to the reverse of travel, so n is never normalized from zero.
        if (n[0] == 0 && n[1] == 0) {
            Vec2.copy(n, away);
            if (n[0] == 0 && n[1] == 0) {
                directionVector(b, b.driftAngle + HALF, n);
            }
        }
        Vec2.normalize(n, n);
        // n is turned to point from the contact towards the body; a walker's circle normal keeps
        // its sign.
        if (!faces && Vec2.dot(n, away) < 0) {
            Vec2.set(n, -n[0], -n[1]);
        }

        velocity(b, tmpVecB);
        // Already overlapping, a body that runs into the contact with its front is stopped against
        // its travel: the edge found beside the contact would let it slide on through.
        if (hit.fraction <= 0 && b.speed != 0 && !faces && Vec2.dot(tmpVecB, away) < 0) {
            directionVector(b, b.driftAngle, away);
            if (b.speed > 0) {
                Vec2.set(away, -away[0], -away[1]);
            }
            // 724 / 1024 is about cos 45 degrees: the travel line replaces n when n lies more than
            // about 45 degrees off it.
            if (Math.abs(Vec2.dot(n, away)) < 724) {
                Vec2.copy(n, away);
            }
        }
        // This is the closing speed along n, and 0 when the body already moves away.
        b.impact = Math.max(0, -Vec2.dot(tmpVecB, n));

        // Only the inward part of delta beyond the contact is removed: dn = -2048 with fraction
        // 512 keeps -1024 of it, and fraction 0 removes all of it.
        int dn = Vec2.dot(delta, n);
        int f = Math.max(0, Math.min(1024, hit.fraction));
        if (dn < 0) {
            int cut = dn * (1024 - f) >> 10;
            delta[0] -= n[0] * cut >> 10;
            delta[1] -= n[1] * cut >> 10;
        }
        // n is x1024, so this adds 2048 (2 px) along n.
        delta[0] += n[0] << 1;
        delta[1] += n[1] << 1;
    }

    public static final int impactForce(Actor b) {
        return band(b.impact);
    }

    /**
     * Damage 0..100 that victim takes from src. The band is the larger of force and src's own
     * approach speed towards victim, so a rammed or standing victim is hurt too.
     */
    public static final int computeDamage(Mover src, Mover victim, int force) {
        // Example: band 2 from a MASS 2048 source on a MASS 1024 victim gives 2 * 5 * 2048 / 1024
        // = 20.
        int level = force;
        // The approach speed is read from sprites[slotId] only for slotId 0..8.
        if (0 <= src.slotId && src.slotId < 9) {
            Vec2.sub(tmpVecA, victim.position, src.position);
            Vec2.normalize(tmpVecA, tmpVecA);
            velocity(GameEngine.sprites[src.slotId], tmpVecB);
            level = Math.max(level, band(Vec2.dot(tmpVecB, tmpVecA)));
        }
        if (level == 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, level * 5 * MASS[src.moveStep] / MASS[victim.moveStep]));
    }

    public static final void applyFactor(Actor b, int f) {
        b.speed = (int) ((long) b.speed * f >> 10);
    }

    public static final int collisionFactor(int myKind, int otherKind, int force) {
        // Equal masses at force 4 keep 1024 - 512 = 512, half the speed; a heavier other body
        // takes more.
        int f = 1024 - force * 256 * MASS[otherKind] / (MASS[myKind] + MASS[otherKind]);
        return Math.max(0, Math.min(1024, f));
    }

    /**
     * A tile with a wall material keeps 10 * material / 1024 of the speed; otherwise each force
     * band costs 192 / 1024.
     */
    public static final int wallFactor(int kind, int material, int force) {
        // Example: material 50 keeps 500; material 0 at force 4 keeps 1024 - 768 = 256.
        return material > 0 ? Math.min(1024, 10 * material) : Math.max(0, 1024 - 192 * force);
    }

    /**
     * cam is the view's top-left (fixed) and moves a quarter of the way to centre the target,
     * looking two steps ahead; the target is then kept 16 px (at most a quarter view) off every
     * edge.
     */
    public static final void followCamera(Actor b, int[] target, int[] cam, int viewW, int viewH) {
        int t = b.driftAngle >> 10;
        int ahead = b.speed << 1;
        cam[0] = follow(cam[0], target[0], viewW << 10, GameMidlet.sin(t) * ahead >> 10);
        cam[1] = follow(cam[1], target[1], viewH << 10, -GameMidlet.cos(t) * ahead >> 10);
    }

    private static int follow(int cam, int target, int view, int ahead) {
        int quarter = view >> 2;
        ahead = Math.max(-quarter, Math.min(quarter, ahead));
        // Shift binds looser than + and -, so the whole offset is quartered and cam moves a
        // quarter of the way per call.
        cam += target - (view >> 1) + ahead - cam >> 2;
        int margin = Math.min(16 << 10, quarter);
        // Keeps target between margin and view - margin from cam.
        return Math.max(target - view + margin, Math.min(target - margin, cam));
    }

    /**
     * Speed as a signed fraction (x1024) of the kind's top speed.
     */
    public static final int getVelocity(Actor b) {
        // Divides by the kind's top forward speed, which is never 0 in PARAMS.
        return (int) (((long) b.speed << 10) / b.maxSpeeds[0]);
    }

    public static final void setVelocity(Actor b, int v) {
        b.speed = (int) ((long) v * b.maxSpeeds[0] >> 10);
        b.slip = 0;
    }

    /**
     * Sprite column 0..15 for a heading: 0 = up, clockwise.
     */
    public static final int directionFor(int heading) {
        // Java % keeps the sign, so it is applied twice to bring negative headings into 0..359.
        int deg = ((heading >> 10) % 360 + 360) % 360;
        // Rounds to the nearest 22.5-degree column: 350 degrees gives 16, which & 15 wraps to 0.
        return ((deg * 16 + 180) / 360) & 15;
    }

    public static final void directionVector(Actor b, int angle, int[] out) {
        out[0] = GameMidlet.sin(angle >> 10);
        out[1] = -GameMidlet.cos(angle >> 10);
    }

    public static final void copyFacing(Actor b, int[] facing, int[] out) {
        directionVector(b, b.heading, facing);
        Vec2.copy(out, facing);
    }

    /**
     * Radius in fixed px: half a vehicle's length. A placed body must stand this far from every
     * other one (GameEngine.isPlaceFree), so a parked car pushed clear of its pusher counts as free.
     */
    public static final int sizeOf(int kind) {
        // 8 px is half the 16 px length of the CAR outline.
        return kind == 5 ? 4 << 10 : 8 << 10;
    }

    public static final int[][] shapeOf(int kind) {
        return shapes[kind];
    }

    private static int band(int closing) {
        // One band per 4096 of closing speed, capped at 4; for example, 10000 gives 2.
        return Math.min(4, Math.max(0, closing) >> 12);
    }

    private static void velocity(Actor b, int[] out) {
        directionVector(b, b.driftAngle, out);
        Vec2.scale(out, out, b.speed);
    }

    private static int toward(int s, int by) {
        // Moves s towards 0 by the given amount, never past it.
        return s > 0 ? Math.max(0, s - by) : Math.min(0, s + by);
    }

    private static int wrap(int a) {
        // Java % can leave a negative remainder; adding FULL brings it into 0..FULL-1.
        a %= FULL;
        return a < 0 ? a + FULL : a;
    }
}
