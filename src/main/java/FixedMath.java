/**
 * 16.16 fixed-point arithmetic in int and long only: 0x10000 is 1.0, 0x3243F is pi and 411774 is
 * 2 pi. Division by zero is not guarded.
 */
public final class FixedMath {
    public static int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Bit-by-bit integer square root of a << 16, which is the 16.16 root of a. Negative values give
     * 0.
     */
    public static int sqrt(int a) {
        if (a <= 0) return 0;
        long value = (long) a << 16;
        long root = 0;
        long bit = 1L << 48;
        while (bit > value) bit >>= 2;
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Any angle is brought into -pi/2..pi/2 first, where a Taylor series up to x^9 is exact to
     * about one unit.
     */
    public static int sin(int a) {
        a %= 411774;
        if (a > 205887) a -= 411774;
        if (a < -205887) a += 411774;
        if (a > 102943) a = 205887 - a;
        if (a < -102943) a = -205887 - a;
        long x2 = (long) a * a >> 16;
        long term = a;
        long sum = a;
        for (int n = 2; n <= 8; n += 2) {
            term = -(term * x2 >> 16) / (n * (n + 1));
            sum += term;
        }
        if (sum > 0x10000) return 0x10000;
        if (sum < -0x10000) return -0x10000;
        return (int) sum;
    }

    public static int cos(int a) {
        return sin(a + 102943);
    }

    /**
     * (1 + sin a) / 4: 0x8000 at a sine of 1, 0 at a sine of -1. Over the level intro's turn from
     * 5 pi/2 down to pi/2 the inset falls from 0x8000 to 0 and rises again, so the ellipse grows and
     * shrinks.
     */
    public static int pulse(int a) {
        return (0x10000 + sin(a)) >> 2;
    }
}
