/*
 * Simulates a round body moving in the plane with integer fixed-point arithmetic, draws it as a
 * filled ellipse, and works out when within one step it would first touch a wall, another body or
 * a moving segment. Each step runs in order. First, step derives offset and target from velocity.
 * Next, the collision methods read position, target and offset to find the fraction of that step
 * at which a hit happens. Last, integrate swaps target into position. The hit tests return -1 when
 * they find no hit, and all bodies share one static roots array for QuadraticSolver results.
 */
import javax.microedition.lcdui.Graphics;

public final class Body {
    /**
     * Fixed-point world coordinates; integrate swaps this array object with target, so a reference
     * to either array held across an integrate call ends up pointing at the other one.
     */
    public int[] position = new int[2];
    public int[] velocity = new int[2];
    /**
     * Displacement over the latest step (velocity times dt), set by step; the collision tests and
     * dampVelocity read it.
     */
    public int[] offset = new int[2];
    public int[] target = new int[2];

    public int radius;
    public int mass;

    /**
     * Pixel size of the drawn ellipse and its half-extents, used to turn the projected centre into
     * the top-left corner that fillArc needs; all filled in by configure.
     */
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private int scaleX;
    private int scaleY;
    private int color;

    /**
     * Scratch output for QuadraticSolver shared by every Body: roots[0] is the root count, so each
     * caller must read the result before any other solve call overwrites it.
     */
    private static int[] roots = new int[3];

    public final void configure(int radius, int scaleX, int scaleY, int color) {
        this.color = color;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.radius = radius;
        // The radius goes through the same divide-by-1048575, scale and shift-by-16 mapping that
        // draw applies to positions, so the ellipse size matches the projected centre.
        this.offsetX = FixedMath.divide(radius, 1048575) * scaleX >> 16;
        this.width = this.offsetX * 2;
        this.offsetY = FixedMath.divide(radius, 1048575) * scaleY >> 16;
        this.height = this.offsetY * 2;
        this.mass = FixedMath.multiply(FixedMath.multiply(radius, radius), 205887);
    }

    public final void setPosition(int x, int y) {
        this.position[0] = x;
        this.position[1] = y;
    }

    public final void setVelocity(int vx, int vy) {
        this.velocity[0] = vx;
        this.velocity[1] = vy;
    }

    /**
     * Adds acceleration times dt into velocity; it only affects motion at the next step call,
     * which is when velocity is read.
     */
    public final void addVelocity(int ax, int ay, int dt) {
        this.velocity[0] += FixedMath.multiply(ax, dt);
        this.velocity[1] += FixedMath.multiply(ay, dt);
    }

    /**
     * Only computes target. Position changes when integrate swaps the arrays, so a collision can
     * be handled before the move is committed.
     */
    public final void step(int dt) {
        this.offset[0] = FixedMath.multiply(this.velocity[0], dt);
        this.offset[1] = FixedMath.multiply(this.velocity[1], dt);
        this.target[0] = this.position[0] + this.offset[0];
        this.target[1] = this.position[1] + this.offset[1];
    }

    /**
     * Commits the move: afterwards position holds the former target, and target holds the old
     * position until the next step overwrites it. Calling it twice without a step in between moves
     * the body back.
     */
    public final void integrate() {
        int[] tmp = this.target;
        this.target = this.position;
        this.position = tmp;
    }

    public final void draw(Graphics g) {
        // Projects the centre to pixels the same way configure sizes the ellipse; subtracting
        // offsetX and offsetY gives the bounding box corner for a full 360-degree fillArc.
        int sx = FixedMath.divide(this.position[0], 1048575) * this.scaleX >> 16;
        int sy = FixedMath.divide(this.position[1], 1048575) * this.scaleY >> 16;
        g.setColor(this.color);
        g.fillArc(sx - this.offsetX, sy - this.offsetY, this.width, this.height, 0, 360);
    }

    /**
     * Shrinks the bounds by radius so the centre can be tested, then returns the fraction of the
     * last offset at which the centre reaches the bound it moves toward. Example: position 10,
     * offset 20, shrunk maxX 25: target 30 passes the bound, so the result is divide(15, 20). It
     * returns -1 when there is no x motion or when target stays inside that bound.
     */
    public final int collisionTimeX(int minX, int maxX) {
        maxX -= this.radius;
        minX += this.radius;
        if (this.offset[0] > 0) {
            if (this.target[0] < maxX) return -1;
            return FixedMath.divide(maxX - this.position[0], this.offset[0]);
        } else if (this.offset[0] < 0) {
            if (this.target[0] > minX) return -1;
            return FixedMath.divide(minX - this.position[0], this.offset[0]);
        }
        return -1;
    }

    /**
     * Mirrors collisionTimeX on the y axis: only the bound on the side of motion is checked, so a
     * body with positive y offset is never tested against minY.
     */
    public final int collisionTimeY(int minY, int maxY) {
        int top = minY + this.radius;
        maxY -= this.radius;
        if (this.offset[1] > 0) {
            if (this.target[1] < maxY) return -1;
            return FixedMath.divide(maxY - this.position[1], this.offset[1]);
        } else if (this.offset[1] < 0) {
            if (this.target[1] > top) return -1;
            return FixedMath.divide(top - this.position[1], this.offset[1]);
        }
        return -1;
    }

    /**
     * Relative position d and relative offset v give the gap |d + v t|² − (ra+rb)². Setting it to
     * zero gives speedSq t² + 2·dot t + distSq − combinedSq = 0, whose smaller root in (0, 65536)
     * is the first contact.
     */
    public static int collisionTime(Body a, Body b) {
        int combined = a.radius + b.radius;
        int combinedSq = FixedMath.multiply(combined, combined);
        int dx = b.position[0] - a.position[0];
        int dy = b.position[1] - a.position[1];
        int distSq = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
        // Bodies already touching or overlapping at the start of the step are reported as no hit.
        if (distSq <= combinedSq) return -1;

        int dvx = b.offset[0] - a.offset[0];
        int dvy = b.offset[1] - a.offset[1];
        int dot = FixedMath.multiply(dvx, dx) + FixedMath.multiply(dvy, dy);
        // A positive dot means the relative motion increases the distance, so the bodies cannot
        // meet during this step.
        if (dot > 0) return -1;

        int speedSq = FixedMath.multiply(dvx, dvx) + FixedMath.multiply(dvy, dvy);
        QuadraticSolver.solveQuadratic(roots, speedSq, dot * 2, distSq - combinedSq);

        // roots[2] holds a current value only when roots[0] is 2, hence the roots[0] > 1 check
        // before reading it.
        if (roots[0] > 0) {
            if (roots[1] > 0 && roots[1] < 65536) return roots[1];
            if (roots[0] > 1 && roots[2] > 0 && roots[2] < 65536) return roots[2];
        }
        return -1;
    }

    /**
     * Finds when the body's edge point crosses a segment that moves from p1-p2 to p3-p4 during the
     * step, with p1 going to p3 and p2 going to p4. The edge point is the centre moved back by
     * radius along the unit normal (dx, dy) of p1→p2, so point order decides which side faces the
     * body. If no root hits, the moving endpoints are tested as small circles.
     */
    public final int sweptCollisionTime(int[] p1, int[] p2, int[] p3, int[] p4) {
        int dx = p2[1] - p1[1];
        int dy = p1[0] - p2[0];
        int len = FixedMath.sqrt(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy));

        int nextOffX = this.target[0] - FixedMath.multiply(FixedMath.divide(dx, len), this.radius);
        int nextOffY = this.target[1] - FixedMath.multiply(FixedMath.divide(dy, len), this.radius);
        int curOffX = this.position[0] - FixedMath.multiply(FixedMath.divide(dx, len), this.radius);
        int curOffY = this.position[1] - FixedMath.multiply(FixedMath.divide(dy, len), this.radius);
        int avx = nextOffX - curOffX;
        int avy = nextOffY - curOffY;

        int vx1 = p2[0] - p1[0];
        int vy1 = p2[1] - p1[1];
        int vx2 = p3[0] - p1[0];
        int vy2 = p3[1] - p1[1];
        int vx3 = p4[0] - p2[0];
        int vy3 = p4[1] - p2[1];
        // v4 is how the segment's direction changes over the step, so the direction at fraction t
        // is v1 + v4 t.
        int vx4 = vx3 - vx2;
        int vy4 = vy3 - vy2;

        int wx = curOffX - p1[0];
        int wy = curOffY - p1[1];
        // Edge-point motion relative to p1. The point sits at w + wv t from p1 and lies on the
        // segment's line when its cross product with v1 + v4 t is zero.
        int wvx = avx - vx2;
        int wvy = avy - vy2;

        // Quadratic in the step fraction at which the ball's edge point lies on the moving segment
        int quadA = FixedMath.multiply(wvy, vx4) - FixedMath.multiply(wvx, vy4);
        int quadB = FixedMath.multiply(wy, vx4) - FixedMath.multiply(wx, vy4) + FixedMath.multiply(wvy, vx1) - FixedMath.multiply(wvx, vy1);
        int quadC = FixedMath.multiply(wy, vx1) - FixedMath.multiply(wx, vy1);

        QuadraticSolver.solveQuadratic(roots, quadA, quadB, quadC);

        if (roots[0] > 0) {
            if (roots[1] >= 0 && roots[1] <= 0x10000) {
                // A root only puts the point on the segment's line. This ratio must lie within the
                // segment for a hit, and it falls back to y when the x term is zero; the root is
                // then the hit time. An arm switching sides reverses the direction, which vanishes
                // half-way: no hit there.
                int num = wx + FixedMath.multiply(wvx, roots[1]);
                int den = vx1 + FixedMath.multiply(vx4, roots[1]);
                if (den == 0) {
                    num = wy + FixedMath.multiply(wvy, roots[1]);
                    den = vy1 + FixedMath.multiply(vy4, roots[1]);
                }
                int t;
                if (den != 0 && (t = FixedMath.divide(num, den)) >= 0 && t <= 0x10000) return roots[1];
            }
            if (roots[0] > 1 && roots[2] >= 0 && roots[2] <= 0x10000) {
                int num = wx + FixedMath.multiply(wvx, roots[2]);
                int den = vx1 + FixedMath.multiply(vx4, roots[2]);
                if (den == 0) {
                    num = wy + FixedMath.multiply(wvy, roots[2]);
                    den = vy1 + FixedMath.multiply(vy4, roots[2]);
                }
                int t;
                if (den != 0 && (t = FixedMath.divide(num, den)) >= 0 && t <= 0x10000) return roots[2];
            }
        }

        int result;
        // Endpoint fallback tests p1→p3 first, then p2→p4. The first endpoint that reports a hit
        // is returned, not the earlier of the two times.
        if ((result = this.edgeCollisionTime(p1, p3)) != -1) return result;
        if ((result = this.edgeCollisionTime(p2, p4)) != -1) return result;
        return -1;
    }

    /**
     * Treats the endpoint moving from p1 to p2 as a circle of radius 12483 and solves the same
     * quadratic as collisionTime. The relative motion dv is the endpoint's displacement minus the
     * body's offset.
     */
    private int edgeCollisionTime(int[] p1, int[] p2) {
        int edgeRadius = this.radius + 12483;
        int threshold = FixedMath.multiply(edgeRadius, edgeRadius);
        int dx = p1[0] - this.position[0];
        int dy = p1[1] - this.position[1];
        int distSq = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
        if (distSq <= threshold) return -1;

        int dvx = p2[0] - p1[0] - this.offset[0];
        int dvy = p2[1] - p1[1] - this.offset[1];
        int dot = FixedMath.multiply(dvx, dx) + FixedMath.multiply(dvy, dy);
        if (dot > 0) return -1;

        int speedSq = FixedMath.multiply(dvx, dvx) + FixedMath.multiply(dvy, dvy);
        QuadraticSolver.solveQuadratic(roots, speedSq, 2 * dot, distSq - threshold);

        if (roots[0] > 0) {
            if (roots[1] > 0 && roots[1] < 65536) return roots[1];
            if (roots[0] > 1 && roots[2] > 0 && roots[2] < 65536) return roots[2];
        }
        return -1;
    }

    /**
     * Compares squared distances to avoid a square root; exact contact counts as overlap.
     */
    public final boolean overlaps(Body other) {
        int combined = this.radius + other.radius;
        int thresholdSq = FixedMath.multiply(combined, combined);
        int dx = this.position[0] - other.position[0];
        int dy = this.position[1] - other.position[1];
        int distSq = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy);
        return distSq <= thresholdSq;
    }

    /**
     * Above the speedSq limit 20971, removes a seventh of the latest offset from velocity. Integer
     * division truncates toward zero, so an offset of 700 lowers velocity by 100 while an offset
     * of -6 changes nothing.
     */
    public final void dampVelocity() {
        int speedSq = FixedMath.multiply(this.velocity[0], this.velocity[0])
                + FixedMath.multiply(this.velocity[1], this.velocity[1]);
        if (speedSq > 20971) {
            this.velocity[0] -= this.offset[0] / 7;
            this.velocity[1] -= this.offset[1] / 7;
        }
    }
}
