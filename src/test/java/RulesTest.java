/*
 * Checks, without the game loop, the pieces that play depends on: FixedMath's 16.16 results,
 * QuadraticSolver's root layout, the collision times of Body against walls, against another body
 * and against a moving segment, and HighScoreTable's ordering and record-store round trip.
 * Collision bodies are all built by one helper, so each time is a fraction of a single whole step,
 * with 0x8000 meaning half of it. Only the last test needs the emulator, because the record store
 * comes from the host.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on: fixed-point arithmetic, the collision times built on it, the
 * high-score table.
 */
public class RulesTest {
    /**
     * 0x3243F equals 205887, the half turn that FixedMath.sin reduces angles against.
     */
    private static final int PI = 0x3243F;

    @Test
    public void fixedMathGivesKnownValues() {
        assertEquals(6 << 16, FixedMath.multiply(3 << 16, 2 << 16));
        assertEquals(-0x8000, FixedMath.multiply(-0x10000, 0x8000));
        // The same expression sets Flipper.aimAt's flickLead. 102943 / 4369 is about 23.56, and
        // the shift keeps the integer 23.
        assertEquals(23, FixedMath.divide(102943, 4369) >> 16);
        assertEquals(0x8000, FixedMath.divide(524287, 1048575), 1);
        assertEquals(PI, FixedMath.multiply(FixedMath.multiply(0x10000, 0x10000), 205887));
        assertEquals(2 << 16, FixedMath.sqrt(4 << 16));
        // The square root of 2 is about 1.41421, and 1.41421 * 65536 is about 92682.
        assertEquals(92682, FixedMath.sqrt(2 << 16), 1);
        assertEquals(0x10000, FixedMath.sin(PI / 2), 1);
        assertEquals(0x8000, FixedMath.sin(PI / 6), 2);
        assertEquals(-0x8000, FixedMath.sin(-PI / 6), 2);
        assertEquals(0x8000, FixedMath.sin(411774 + PI / 6), 2);
        assertEquals(-0x10000, FixedMath.cos(PI), 1);
        assertEquals(0x8000, FixedMath.cos(-PI / 3), 2);
        // The level intro's turn: the inset is 0x8000 at both ends and 0 half-way.
        assertEquals(0x8000, FixedMath.pulse(0xC90FC / 2 + 102943), 1);
        assertEquals(0, FixedMath.pulse(0xC90FC / 4 + 102943), 1);
        assertEquals(0x8000, FixedMath.pulse(102943), 1);
    }

    @Test
    public void quadraticSolverCountsAndOrdersRoots() {
        int[] roots = new int[3];
        // The expected layout is the root count in roots[0], followed by the roots in ascending
        // order: x^2 - 3x + 2 gives 2 roots, 1 and 2.
        QuadraticSolver.solveQuadratic(roots, 0x10000, -3 << 16, 2 << 16);
        assertArrayEquals(new int[] {2, 1 << 16, 2 << 16}, roots);
        QuadraticSolver.solveQuadratic(roots, 0x10000, -2 << 16, 0x10000);
        assertEquals(1, roots[0]);
        assertEquals(1 << 16, roots[1]);
        QuadraticSolver.solveQuadratic(roots, 0x10000, 0, 0x10000);
        assertEquals(0, roots[0]);
        // With a zero leading coefficient the equation is linear, 2x - 4, which has the single
        // root 2.
        QuadraticSolver.solveQuadratic(roots, 0, 2 << 16, -4 << 16);
        assertEquals(1, roots[0]);
        assertEquals(2 << 16, roots[1]);
        QuadraticSolver.solveQuadratic(roots, 0, 0, 0x10000);
        assertEquals(0, roots[0]);
    }

    private static Body ball(int x, int y, int dx, int dy) {
        Body b = new Body();
        b.configure(10000, 176, 176, 0);
        b.setPosition(x, y);
        b.setVelocity(dx, dy);
        // Stepping one whole unit puts target a full velocity ahead of position, which is the span
        // that the collision times are measured over.
        b.step(0x10000);
        return b;
    }

    @Test
    public void wallAndBallCollisionTimes() {
        // The ball's radius is 10000, so it touches the wall at 520000 when its centre reaches
        // 510000, half-way through its 20000 step. With a 5000 step it stops 15000 short.
        assertEquals(0x8000, ball(500000, 0, 20000, 0).collisionTimeX(0, 520000), 1);
        assertEquals(-1, ball(500000, 0, 5000, 0).collisionTimeX(0, 520000));
        assertEquals(0x8000, ball(0, 30000, 0, -20000).collisionTimeY(10000, 900000), 1);
        // Two balls 60000 apart close at 80000 a step: they touch when 20000 apart, half-way.
        assertEquals(0x8000, Body.collisionTime(ball(0, 0, 40000, 0), ball(60000, 0, -40000, 0)), 2);
        assertEquals(-1, Body.collisionTime(ball(0, 0, -20000, 0), ball(60000, 0, 20000, 0)));
    }

    @Test
    public void sweptCollisionTimeIsTheStepFraction() {
        int[] p1 = {400000, 500000};
        int[] p2 = {600000, 500000};
        // The segment lies at y 500000. The ball ends its step at that height, but touches when
        // its centre reaches 490000, half-way.
        assertEquals(0x8000, ball(420000, 480000, 0, 20000).sweptCollisionTime(p1, p2, p1, p2), 64);
        assertEquals(-1, ball(420000, 400000, 0, 20000).sweptCollisionTime(p1, p2, p1, p2));
        // An arm switching sides reverses its face, whose direction vanishes half-way.
        Flipper flipper = new Flipper();
        // The pivot starts at x 524287 with arm length 131071 and hub radius 21845. switchSide
        // followed by update turns the arm from angle 0 to pi in a single update, so segmentA and
        // nextSegmentA lie on opposite sides of the pivot.
        flipper.setup(996147, 131071, 116508, 932067, 176, 176, 0, 0, false);
        flipper.switchSide();
        flipper.update(4369);
        Body near = ball(584287, 956147, 0, 20000);
        assertEquals(-1, near.sweptCollisionTime(flipper.segmentA.start, flipper.segmentA.end,
                flipper.nextSegmentA.start, flipper.nextSegmentA.end));
    }

    @Test
    public void highScoreInsertKeepsOrderAndTies() {
        HighScoreTable table = new HighScoreTable();
        table.insert(new HighScoreEntry("a", 1, 2000));
        table.insert(new HighScoreEntry("b", 1, 3000));
        // Equal scores keep insertion order, so c, entered later, ranks below a.
        table.insert(new HighScoreEntry("c", 1, 2000));
        assertEquals("b", table.get(0).name);
        assertEquals("a", table.get(1).name);
        assertEquals("c", table.get(2).name);
        for (int i = 0; i < 4; i++)
            table.insert(new HighScoreEntry("d" + i, 2, 5000));
        assertEquals(2000, table.lowestScore());
        // All seven rows now hold at least 2000, so e's 1000 is not placed and c and a keep the
        // last two rows.
        table.insert(new HighScoreEntry("e", 1, 1000));
        assertEquals("c", table.get(6).name);
        assertEquals("a", table.get(5).name);
    }

    @Test
    public void highScoreTableSavesAndLoadsItsSevenEntries() throws Exception {
        Emulator.start(); // the record store comes from the host
        try {
            HighScoreTable table = new HighScoreTable();
            table.load();
            // A missing store loads as blank rows with a lowest score of 0.
            assertEquals("", table.get(0).name);
            assertEquals(0, table.lowestScore());
            // A save whose record failed leaves the store empty: loading it must not keep it open.
            RecordStore.openRecordStore("fbhighscore", true).closeRecordStore();
            table.load();
            for (int i = 0; i < 7; i++)
                table.insert(new HighScoreEntry("p" + i, i, 1000 + i));
            table.save();
            HighScoreTable loaded = new HighScoreTable();
            loaded.load();
            for (int i = 0; i < 7; i++) {
                assertEquals(table.get(i).name, loaded.get(i).name);
                assertEquals(table.get(i).level, loaded.get(i).level);
                assertEquals(table.get(i).score, loaded.get(i).score);
            }
        } finally {
            Emulator.stop();
        }
    }
}
