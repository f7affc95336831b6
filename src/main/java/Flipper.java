/*
 * Drives one flipper: a pivot body that slides horizontally between clamped bounds, and an arm of
 * length radius at an angle that a flick swings along a sine curve and that can face either side.
 * update computes the next pose into the body target, nextSegmentA/B and tip, and advance then
 * commits it. Between those two calls, segmentA/B and nextSegmentA/B describe the arm before and
 * after the step. aimAt, tick, returnToCentre and settle steer the flipper automatically through a
 * stop threshold and a countdown timer for the flick.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Flipper {
    public Body body = new Body();
    public int[] tip = new int[2];

    public Segment segmentA = new Segment();
    public Segment segmentB = new Segment();
    public Segment nextSegmentA = new Segment();
    public Segment nextSegmentB = new Segment();

    private int minX;
    private int maxX;
    private int scaleX;
    private int scaleY;

    /**
     * 0 is idle and 1 is swinging; startFlip only begins a swing from 0.
     */
    public int state = 0;
    /**
     * 1 rests the arm at angle 0 and 0 rests it at 0x3243F; update toggles this when a switch
     * request is pending.
     */
    public int direction = 1;
    public int radius;
    public int moveSpeed = 34952;
    public int angle = 0;
    public int targetAngle = 0;
    public int velocityX = 0;
    public int angleDelta = 0;
    public int flickFactor = 68629;
    public boolean pressPending = false;
    public int swingTime;
    public int flickRate = 190054;
    public boolean mirrored;

    private int arcSweep;
    private int arcHalfSweep;
    private int arcWidth;
    private int arcHeight;
    private int arcOffsetX;
    private int arcOffsetY;

    private int threshold;
    private int margin;
    public int timer;
    private int flickLead;

    private int color;
    private Random random = new Random();

    public final void setup(int startY, int radius, int minX, int maxX, int scaleX, int scaleY, int color, int ballColor, boolean mirrored) {
        this.mirrored = mirrored;
        this.color = color;
        this.radius = radius;
        // The bounds shrink by the arm length so the pivot always stays that far inside minX and
        // maxX.
        this.minX = radius + minX;
        this.maxX = maxX - radius;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // The pivot body is one sixth of the arm length, and its radius also sets the half-width
        // of both arm sides.
        this.body.configure(radius / 6, scaleX, scaleY, ballColor);
        this.body.setPosition(524287, startY);
        this.body.setVelocity(0, 0);

        this.arcOffsetX = FixedMath.divide(radius, 1048575) * scaleX >> 16;
        this.arcWidth = this.arcOffsetX * 2;
        this.arcOffsetY = FixedMath.divide(radius, 1048575) * scaleY >> 16;
        this.arcHeight = this.arcOffsetY * 2;
        this.arcHalfSweep = 8;
        this.arcSweep = this.arcHalfSweep * 2;
        this.margin = FixedMath.divide(FixedMath.multiply(radius, 589824), 655360);

        // update(0) builds the starting pose without moving, and advance commits it, so segmentA/B
        // and angle are set before the first real step.
        this.update(0);
        this.advance();
    }

    /**
     * Must follow each update: swaps the body position and both segment pairs, and adopts
     * targetAngle as angle.
     */
    public final void advance() {
        this.body.integrate();
        Segment tmp = this.segmentA;
        this.segmentA = this.nextSegmentA;
        this.nextSegmentA = tmp;
        tmp = this.segmentB;
        this.segmentB = this.nextSegmentB;
        this.nextSegmentB = tmp;
        this.angle = this.targetAngle;
    }

    public final void draw(Graphics g) {
        int sx = FixedMath.divide(this.tip[0], 1048575) * this.scaleX >> 16;
        int sy = FixedMath.divide(this.tip[1], 1048575) * this.scaleY >> 16;
        g.setColor(this.color);
        // Adds 0x3243F, scales by 360 over 411774, then shifts the negated value right by 16; the
        // arithmetic shift rounds toward negative infinity.
        int drawAngle = FixedMath.divide((this.angle + 0x3243F) * 360, 411774);
        drawAngle = -drawAngle >> 16;
        // The wedge spans arcHalfSweep degrees on each side of the drawn angle; the sign flip suits
        // fillArc's counterclockwise angles.
        g.fillArc(sx - this.arcOffsetX, sy - this.arcOffsetY, this.arcWidth, this.arcHeight, drawAngle - this.arcHalfSweep, this.arcSweep);
        this.body.draw(g);
    }

    public final void moveLeft() {
        this.velocityX = -this.moveSpeed;
    }

    public final void moveRight() {
        this.velocityX = this.moveSpeed;
    }

    /**
     * In state 1 the swing time advances by dt times flickRate until it reaches 411774, then the
     * arm snaps to its rest angle and returns to state 0. A pending switch is applied only on a
     * later call made while idle, and it sets angle as well, so the arm jumps without sweeping.
     */
    public final void update(int dt) {
        if (this.state == 1) {
            if (this.swingTime < 411774) {
                int offset = FixedMath.multiply(FixedMath.sin(this.swingTime), this.flickFactor);
                if (this.mirrored) offset = -offset;

                if (this.direction == 1) {
                    this.targetAngle = offset;
                } else {
                    this.targetAngle = 0x3243F - offset;
                }
                // Change in arm angle over this step; it stays zero when idle.
                this.angleDelta = this.targetAngle - this.angle;
                this.swingTime += FixedMath.multiply(dt, this.flickRate);
            } else {
                if (this.direction == 1) {
                    this.targetAngle = 0;
                } else {
                    this.targetAngle = 0x3243F;
                }
                this.angleDelta = 0;
                this.state = 0;
            }
        } else if (this.pressPending) {
            if (this.direction == 1) {
                this.direction = 0;
                this.targetAngle = 0x3243F;
                this.angle = 0x3243F;
            } else {
                this.direction = 1;
                this.targetAngle = 0;
                this.angle = 0;
            }
            this.pressPending = false;
        }

        // The pivot moves only horizontally, at velocityX. Hitting either bound also stops it.
        this.body.setVelocity(this.velocityX, 0);
        this.body.step(dt);

        // Clamping target after step keeps the pivot in bounds, but the body's offset still holds
        // the unclamped displacement.
        int x = this.body.target[0];
        if (x < this.minX) {
            x = this.minX;
            this.body.target[0] = x;
            this.velocityX = 0;
        } else if (x > this.maxX) {
            x = this.maxX;
            this.body.target[0] = x;
            this.velocityX = 0;
        }

        int y = this.body.target[1];
        int cos = FixedMath.cos(this.targetAngle);
        int sin = FixedMath.sin(this.targetAngle);

        // The tip lies radius along the angle from the pivot, and perp is the pivot radius at
        // right angles, so each side runs from one edge of the pivot to the tip.
        int extX = x + FixedMath.multiply(cos, this.radius);
        int extY = y + FixedMath.multiply(sin, this.radius);
        int perpX = FixedMath.multiply(-sin, this.body.radius);
        int perpY = FixedMath.multiply(cos, this.body.radius);

        // mirrored only changes which Segment object receives which side; each side keeps the same
        // point order.
        if (this.mirrored) {
            this.nextSegmentA.set(extX, extY, x + perpX, y + perpY);
            this.nextSegmentB.set(x - perpX, y - perpY, extX, extY);
        } else {
            this.nextSegmentB.set(extX, extY, x + perpX, y + perpY);
            this.nextSegmentA.set(x - perpX, y - perpY, extX, extY);
        }

        // tip is written at once, unlike the segments and angle, so draw pairs the new tip with
        // the old angle until advance runs.
        this.tip[0] = extX;
        this.tip[1] = extY;
    }

    public final void startFlip() {
        if (this.state != 0) return;
        this.swingTime = 0;
        this.state = 1;
    }

    public final void switchSide() {
        this.pressPending = true;
    }

    public final void stopMoving() {
        this.velocityX = 0;
    }

    /**
     * flickLead is 102943 over timeStep as whole ticks: the flick fires when the countdown timer
     * reaches it.
     */
    public final void aimAt(int targetX, int framesLeft, int timeStep) {
        this.flickLead = FixedMath.divide(102943, timeStep) >> 16;
        // nextInt may be negative, so the random part lies strictly between -flickLead/2 and
        // flickLead/2.
        this.timer = framesLeft + (this.random.nextInt() % (this.flickLead / 2));

        int x = this.body.position[0];
        // The arm turns to face the target. From the left it uses direction 1 and stops margin
        // short; otherwise it uses direction 0 and stops margin beyond. Example: x 100, target
        // 500, margin 50 gives threshold 450 and a move right.
        if (x < targetX) {
            if (this.direction != 1) this.switchSide();
            this.threshold = targetX - this.margin;
        } else {
            if (this.direction != 0) this.switchSide();
            this.threshold = targetX + this.margin;
        }

        if (x < this.threshold) {
            this.moveRight();
        } else {
            this.moveLeft();
        }
    }

    public final void tick() {
        int x = this.body.position[0];
        // Stops once the pivot passes threshold in its direction of travel; with velocityX zero
        // the test becomes x < threshold and at most stops again.
        if (this.velocityX > 0 ? x > this.threshold : x < this.threshold) {
            this.stopMoving();
        }
        // A timer that starts at or below flickLead never equals it after decrementing, so no
        // flick happens for that aim.
        this.timer--;
        // The flick fires only on the tick where timer equals flickLead exactly.
        if (this.timer == this.flickLead) {
            this.startFlip();
        }
    }

    public final void returnToCentre() {
        int x = this.body.position[0];
        // Same x that setup starts the pivot at; settle then stops the pivot once it crosses that
        // point.
        this.threshold = 524287;
        if (x < this.threshold) {
            if (this.direction != 1) this.switchSide();
            this.moveRight();
        } else {
            if (this.direction != 0) this.switchSide();
            this.moveLeft();
        }
    }

    /**
     * Applies tick's stop test without counting down the timer.
     */
    public final void settle() {
        int x = this.body.position[0];
        if (this.velocityX > 0 ? x > this.threshold : x < this.threshold) {
            this.stopMoving();
        }
    }
}
