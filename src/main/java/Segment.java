/**
 * Holds a segment's two endpoints as x,y arrays, rewritten in place by set.
 */
public final class Segment {
    public int[] start = new int[2];
    public int[] end = new int[2];

    public final void set(int x1, int y1, int x2, int y2) {
        this.start[0] = x1;
        this.start[1] = y1;
        this.end[0] = x2;
        this.end[1] = y2;
    }
}
