/*
 * Tests drive Actor only through its static methods and read the results from getDelta, speed,
 * heading and spinState. Each body comes from car(), whose constructor resets it to kind 0 before
 * the heading and raw speed are set. The tests share GameEngine.sprites with Actor: step compares
 * against slot 0, and computeDamage reads the sprite of the rammer's slotId.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest {

    /**
     * Scratch delta, overwritten by each getDelta.
     */
    private final int[] d = new int[2];

    /**
     * Heading is given in whole degrees and shifted into Actor's degrees << 10; speed is raw.
     */
    private static Actor car(int headingDeg, int speed) {
        Actor b = new Actor();
        b.heading = headingDeg << 10;
        b.speed = speed;
        return b;
    }

    @Test
    public void heldKeysAccelerateSteerBrakeAndReverse() {
        Actor east = car(90, 0);
        // Held mask 1 is UP: kind 0 gains 1024 per 100 ms, so speed reaches 1024 and then 2048.
        Actor.applyInput(east, 0, 1, 0);
        Actor.step(east, 100);
        Actor.getDelta(east, d);
        int first = d[0];
        Actor.step(east, 100);
        Actor.getDelta(east, d);
        assertTrue(first > 0 && d[0] > first);
        // Heading 90 travels along +x, so only a small rounding drift in y is allowed.
        assertTrue(Math.abs(d[1]) * 16 < d[0]);

        Actor south = car(180, 0);
        Actor.applyInput(south, 0, 1, 0);
        Actor.step(south, 100);
        Actor.getDelta(south, d);
        assertTrue(d[1] > 0 && Math.abs(d[0]) * 16 < d[1]);
        // RIGHT turns clockwise: heading 180 -> 200, so the car now drifts west as it goes south
        Actor.applyInput(south, 0, 1 | 8, 0);
        Actor.step(south, 100);
        Actor.getDelta(south, d);
        assertTrue(south.heading > 180 << 10);
        assertTrue(d[0] < 0 && d[1] > 0);

        // DOWN first brakes to a stop, then reverses
        int speed = east.speed;
        // DOWN at 2048 removes exactly kind 0's brake of 2048 per step, stopping at 0 rather than
        // crossing it.
        Actor.applyInput(east, 0, 2, 0);
        Actor.step(east, 100);
        assertTrue(east.speed >= 0 && east.speed < speed);
        // The three following steps reverse by 1024 each, down to -3072, inside the -5120 reverse
        // limit.
        for (int i = 0; i < 3; i++) {
            Actor.step(east, 100);
        }
        Actor.getDelta(east, d);
        assertTrue(east.speed < 0 && d[0] < 0);
    }

    @Test
    public void rammingHurtsTheStandingVictimAndBounceNeverMovesIntoTheObstacle() {
        int top = Actor.PARAMS[0][0];
        Mover rammer = new Mover();
        Mover victim = new Mover();
        rammer.slotId = 0;
        victim.slotId = 1;
        rammer.setPosition(0, 0);
        victim.setPosition(20 << 10, 0);
        GameEngine.sprites[0] = car(90, top);
        GameEngine.sprites[1] = car(0, 0);
        // Coasting costs 256, leaving 16128, which gives closing band 16128 >> 12 = 3.
        Actor.step(GameEngine.sprites[0], 100);
        Actor.getDelta(GameEngine.sprites[0], d);
        int speed = GameEngine.sprites[0].speed;

        // already touching the victim's left edge (given as an edge direction, as TileMap does)
        CollisionResult hit = new CollisionResult();
        hit.fraction = 0;
        Vec2.set(hit.contactPoint, 10 << 10, 0);
        Vec2.set(hit.edge, 0, 14336);

        // Fraction 0 cuts the whole move into the edge, then the 2 px push along -x leaves d[0]
        // negative.
        Actor.bounce(GameEngine.sprites[0], rammer.position, hit, d);
        assertTrue(Actor.impactForce(GameEngine.sprites[0]) >= 2);
        assertTrue(d[0] < 0);
        assertEquals(speed, GameEngine.sprites[0].speed);

        int[] still = new int[2];
        // With speed 0 the impact is 0, but the normal flips to face the victim, so it is still
        // pushed 2 px.
        Actor.bounce(GameEngine.sprites[1], victim.position, hit, still);
        int force = Actor.impactForce(GameEngine.sprites[1]);
        assertEquals(0, force);
        assertTrue(still[0] >= 1024);
        // The damage comes from the rammer's own approach speed even though the victim's force is
        // 0.
        assertTrue(Actor.computeDamage(rammer, victim, force) > 0);
    }

    @Test
    public void aStandingWalkerMetByACarIsPushedAwayFromIt() {
        Mover car = new Mover();
        Mover walker = new Mover();
        car.setShape(90 << 10, 8 << 10, new int[0][], 0);
        walker.setShape(0, 4 << 10, new int[0][], 0);
        car.setPosition(100 << 10, 100 << 10);
        walker.setPosition(112 << 10, 98 << 10);
        Actor standing = car(0, 0);
        // Kind 5 lets bounce keep the normal as it runs from the circle hit.
        Actor.setKind(standing, 5);
        // the car's circle meets the walker's; the walker is the circle hit
        CollisionResult hit = new CollisionResult();
        Vec2.set(d, 2 << 10, 0);
        assertTrue(TileMap.overlap(car, walker, d, false, hit));
        int[] still = new int[2];
        Actor.bounce(standing, walker.position, hit, still);
        assertTrue(still[0] > 0);
    }

    @Test
    public void spinIgnoresSteeringAndKeepsTheTravelDirection() {
        Actor b = car(0, 10240);
        Actor.applyInput(b, 0, 1 | 8, 0);
        // Rotation is 368640 * 100 / 1000 = 36 << 10, and slip takes it back, so the travel stays
        // straight up.
        Actor.spin(b, 360 * 1024, 333);
        Actor.step(b, 100);
        Actor.getDelta(b, d);
        assertEquals(36 << 10, b.heading);
        assertTrue(b.speed < 10240);
        assertEquals(0, d[0]);
        assertTrue(d[1] < 0);
        assertTrue(Actor.spinState(b) > 0);

        // GameEngine's corner spin passes an overflowed rate
        int rate = b.speed * 1105920 / b.mass;
        // Each step uses at most the spin time left, so 4 steps of 100 ms use up all 333 ms.
        Actor.spin(b, rate, 333);
        for (int i = 0; i < 4; i++) {
            Actor.step(b, 100);
        }
        assertEquals(0, Actor.spinState(b));
        assertTrue(b.heading >= 0 && b.heading < 360 << 10);
    }

    @Test
    public void brakingForAnExitStopsWithoutReversing() {
        Actor b = car(90, Actor.PARAMS[0][0]);
        // BRAKE takes 2048 per step toward 0, so 16384 stops after 8 steps and never goes
        // negative.
        Actor.setThrottle(b, false);
        for (int i = 0; i < 20; i++) {
            Actor.step(b, 100);
            assertTrue(b.speed >= 0);
        }
        assertTrue(Actor.getVelocity(b) <= 307);
    }
}
