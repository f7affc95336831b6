/**
 * Solves a t² + b t + c = 0 into roots. roots[0] gets the count 0, 1 or 2, and roots[1] and
 * roots[2] get the roots in ascending order. A zero a falls back to the linear root, and slots
 * beyond the count keep their old values.
 */
public final class QuadraticSolver {
    public static void solveQuadratic(int[] roots, int a, int b, int c) {
        if (a != 0) {
            int disc = FixedMath.multiply(b, b) - 4 * FixedMath.multiply(a, c);
            if (disc < 0) {
                roots[0] = 0;
            } else {
                int denom = a * 2;
                if (disc > 0) {
                    int sq = FixedMath.sqrt(disc);
                    roots[0] = 2;
                    int r1 = FixedMath.divide(-sq - b, denom);
                    int r2 = FixedMath.divide(sq - b, denom);
                    // A negative a makes the denominator negative, so r1 can be the larger root.
                    if (r1 < r2) {
                        roots[1] = r1;
                        roots[2] = r2;
                    } else {
                        roots[1] = r2;
                        roots[2] = r1;
                    }
                } else {
                    roots[0] = 1;
                    roots[1] = FixedMath.divide(-b, denom);
                }
            }
        } else {
            if (b == 0) {
                roots[0] = 0;
            } else {
                roots[0] = 1;
                roots[1] = FixedMath.divide(-c, b);
            }
        }
    }
}
