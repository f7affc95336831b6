/*
 * Runs a two-player paddle game against a computer opponent on a phone's lcdui display. The game
 * thread owns the main loop: each frame it calls update, then render, and then sleeps so that the
 * average frame time stays near a fixed minimum. An integer state selects what update and render
 * do: the title screen with bouncing balls, the level intro, serve, play, a scored point, game
 * over, a won level, and high-score entry. Positions, velocities and timers are 16.16 fixed-point
 * values, and wall positions are converted to pixels by scaling against 1048575. Key and command
 * callbacks change shared fields that the loop reads on its next frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The lifecycle callbacks, the game thread and the command callbacks all read and write the same
 * fields; only the shutdown handshake in destroyApp and run is synchronized.
 */
public class FlipperBall extends MIDlet implements
        Runnable,
        CommandListener {

    /**
     * Stays null until the first startApp, which is how startApp tells a first launch from a
     * resume.
     */
    private Thread gameThread = null;
    private GameCanvas canvas;
    private Display display;
    private int canvasWidth;
    private int canvasHeight;
    private Random random;
    private Font boldFont;
    private Font plainFont;
    private Font smallFont;
    /**
     * 0 is the title, 1 the level intro, 2 the serve countdown, 3 play, 4 a point just scored, 5
     * game over, 6 a won level, and 7 the high-score form, which neither update nor render
     * handles.
     */
    private int state;
    /**
     * While true, the loop still keeps frame timing but skips update and render.
     */
    private boolean paused;
    /**
     * Set by destroyApp; it makes run save the scores and then set threadDone instead of calling
     * notifyDestroyed.
     */
    private boolean quitRequested;
    /**
     * Set by the game thread under this object's lock once it has finished; destroyApp waits for
     * it.
     */
    private boolean threadDone;
    /**
     * Set by the Exit command; it ends the loop so that the MIDlet destroys itself.
     */
    private boolean exitRequested;
    private long lastTime;
    private long prevTime;
    /**
     * A ring buffer of the last 127 frame times in milliseconds, which averageFrame averages to
     * pace the loop.
     */
    private int[] frameTimes = new int[127];
    private int frameIndex = 0;
    private int frameAverage;
    /**
     * The simulated time per frame, in 16.16 units; run sets it to 0x1111 every frame.
     */
    private int timeStep;
    /**
     * Grows by timeStep every unpaused frame; its bits drive the blinking text and sprites.
     */
    private int animTime;
    /**
     * A countdown in the same units as timeStep; states 1, 2 and 4 to 6 advance when it reaches
     * zero or less.
     */
    private int stateTimer;
    /**
     * wallLeft to wallBottom are field coordinates (0 to 1048575); leftWallX to bottomWallY are
     * the same edges in pixels.
     */
    private int wallLeft;
    private int wallRight;
    private int leftWallX;
    private int rightWallX;
    /**
     * Pixel size and vertical pitch of the seven point slots drawn in each side wall.
     */
    private int scoreBarWidth;
    private int scoreBarHeight;
    private int scoreBarSpacing;
    private int wallTop;
    private int wallBottom;
    private int topWallY;
    private int bottomWallY;
    /**
     * The bouncing balls on the title screen, refilled by spawnBalls each time the title is shown.
     */
    private Body[] balls;
    private Body ball;
    /**
     * A copy of the game ball that simulatePath runs ahead to forecast where the computer must
     * stand.
     */
    private Body predictBall;
    /**
     * 1 while the ball travels up toward the computer and a forecast is wanted; 0 otherwise.
     */
    private int aiming = 0;
    /**
     * The y value the forecast ball must pass before simulatePath stops.
     */
    private int targetY;
    /**
     * predictSteps counts simulated frames and predictCounter counts real frames spent on the
     * forecast; predictDepth is how many frames are simulated per real frame.
     */
    private int predictSteps;
    private int predictDepth;
    private int predictCounter;
    private boolean predictHit;
    /**
     * Index of the flipper that may hit the ball next: 0 is the player's and 1 the computer's.
     * moveBall tests collisions only against this one.
     */
    private int side = 0;
    /**
     * Which way the next serve goes: 0 sends the ball down toward the player, 1 up toward the
     * computer.
     */
    private int serveSide = 0;
    /**
     * Scratch space for the three colour channels in spawnBalls.
     */
    private int[] tmpRgb = new int[3];
    private HighScoreTable scores;
    private Form highScoreForm;
    private TextField nameField;
    private Form helpForm;
    /**
     * Index 0 is the player's flipper near the bottom, and index 1 is the computer's near the top.
     */
    private Flipper[] flippers = new Flipper[2];
    /**
     * points[0] is the player's score and points[1] the computer's; seven ends the game.
     */
    private int[] points = new int[2];
    private int finalScore;
    private int level;
    private int playerColor = 0x0000FF;
    private int computerColor = 0xFF0000;

    /**
     * Filling the buffer with 50 ms makes the first averages 50 rather than 0, so the loop does
     * not sleep for the full minimum while the buffer warms up.
     */
    public FlipperBall() {
        for (int i = 0; i < 127; i++) {
            frameTimes[i] = 50;
        }
    }

    /**
     * The first call starts the game thread, and later calls only clear the pause set by pauseApp.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
        if (paused) {
            paused = false;
        }
    }

    /**
     * Before the thread exists there is nothing to pause.
     */
    protected void pauseApp() {
        if (gameThread != null) {
            paused = true;
        }
    }

    /**
     * Blocks the caller until run has left its loop, saved the scores and set threadDone under
     * this lock, so the scores are written before the MIDlet ends.
     */
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        if (gameThread != null && gameThread.isAlive()) {
            synchronized (this) {
                quitRequested = true;
                while (!threadDone) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Sets up the canvas, fonts and game objects on the game thread, then loops until quit or
     * exit. Each unpaused frame advances a fixed timeStep whatever the real time was, so game
     * speed depends on the frame rate and not on the clock.
     */
    public void run() {
        exitRequested = false;
        threadDone = false;
        quitRequested = false;
        paused = false;
        state = 0;
        random = new Random();
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        // The canvas gets a reference back to the game before its buffers are created.
        canvas.setGame(this);
        canvas.createBuffers();
        canvas.addCommand(new Command("Exit", Command.EXIT, 1));
        canvas.addCommand(new Command("Help", Command.SCREEN, 1));
        canvas.setCommandListener(this);
        display.setCurrent(canvas);
        // The canvas size is read after it becomes current, and every pixel mapping in spawnBalls
        // and initLevel uses these values.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        smallFont = Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        plainFont = Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        boldFont = Font.getFont(
                Font.FACE_MONOSPACE,
                Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        // Must come after the canvas size and fonts are known, because spawnBalls maps walls and
        // ball placement through canvasWidth and canvasHeight.
        initGame();
        lastTime = System.currentTimeMillis();
        animTime = 0;
        while (!quitRequested && !exitRequested) {
            int tries = 0;
            if (!paused) {
                timeStep = 0x1111;
                animTime += timeStep;
                update();
                render();
            }
            prevTime = lastTime;
            lastTime = System.currentTimeMillis();
            // The time since the last frame, capped at 100 ms so that one long stall cannot pull
            // the average far up.
            int elapsed = (int) (lastTime - prevTime);
            if (elapsed > 100) {
                elapsed = 100;
            }
            recordFrame(elapsed);
            frameAverage = averageFrame();
            // With timeStep 0x1111 (4369), 4369 * 250 >> 16 is 16, so the loop sleeps whenever the
            // average frame is shorter than 16 ms. An average of 10 ms gives a 6 ms sleep.
            int minFrame = (timeStep * 250) >> 16;
            if (frameAverage < minFrame) {
                try {
                    Thread.sleep(minFrame - frameAverage);
                } catch (InterruptedException e) {
                }
            } else {
                Thread.yield();
            }
        }
        // Scores are saved on both quit and exit paths, before the destroy handshake or
        // notifyDestroyed.
        scores.save();
        // On quit, destroyApp is already waiting, so the thread wakes it and returns without
        // calling notifyDestroyed.
        if (quitRequested) {
            synchronized (this) {
                threadDone = true;
                notifyAll();
            }
            return;
        }
        if (exitRequested) {
            notifyDestroyed();
        }
    }

    /**
     * frameIndex only grows, and the modulo wraps the write position over the 127 slots.
     */
    private void recordFrame(int frameTime) {
        frameTimes[frameIndex++ % 127] = frameTime;
    }

    /**
     * Sums all 127 slots, so a single slow frame raises the average by only a 127th of its time.
     */
    private int averageFrame() {
        int total = 0;
        for (int index = 0; index < 127; index++) {
            total += frameTimes[index];
        }
        return total / 127;
    }

    /**
     * Builds the help and high-score forms, loads saved scores and creates every game object once;
     * later games reuse these objects and reconfigure them through initLevel and spawnBalls.
     */
    private void initGame() {
        helpForm = new Form("Help:");
        helpForm.append("Score points by hitting the ball past your "
                        + "opponent. Use the LEFT and RIGHT keys to move "
                        + "sideways. Press the DOWN key to swing your flipper. "
                        + "Press the UP key to switch the side the flipper is "
                        + "on. The game ends when either player scores 7 "
                        + "points.");
        helpForm.addCommand(new Command("Exit", Command.EXIT, 1));
        helpForm.addCommand(new Command("OK", Command.OK, 1));
        helpForm.setCommandListener(this);
        scores = new HighScoreTable();
        highScoreForm = new Form("Congratulations:");
        highScoreForm.append("You got a high score!");
        // Names are limited to 12 characters; the entered text becomes the HighScoreEntry name in
        // commandAction.
        nameField = new TextField("Name:", null, 12, TextField.ANY);
        highScoreForm.append(nameField);
        highScoreForm.addCommand(new Command("Exit", Command.EXIT, 1));
        highScoreForm.addCommand(new Command("OK", Command.OK, 1));
        highScoreForm.setCommandListener(this);
        scores.load();
        // Six balls are created here and placed without overlap by spawnBalls.
        balls = new Body[6];
        spawnBalls();
        ball = new Body();
        predictBall = new Body();
        flippers[0] = new Flipper();
        flippers[1] = new Flipper();
    }

    /**
     * Draws the current state into the canvas back buffer. The game screen clears only the area
     * between the walls, because the walls and score slots are painted once into both buffers by
     * drawField.
     */
    private void render() {
        // While the help or high-score form is showing, nothing is drawn.
        if (display.getCurrent() != canvas) {
            return;
        }
        Graphics graphics = canvas.acquireBackBuffer();
        switch (state) {
            case 0:
                /*
                 * DRAW TITLE SCREEN:
                 */
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                int length = balls.length;
                for (int index = 0; index < length; index++) {
                    balls[index].draw(graphics);
                }
                graphics.setColor(0x222222);
                // The wall borders are painted after the balls, so any part of a ball that reaches
                // past a wall line is covered.
                graphics.fillRect(0, 0, leftWallX, canvasHeight);
                graphics.fillRect(
                        rightWallX,
                        0,
                        canvasWidth - rightWallX,
                        canvasHeight);
                graphics.fillRect(0, 0, canvasWidth, topWallY);
                graphics.fillRect(
                        0,
                        bottomWallY,
                        canvasWidth,
                        canvasHeight - bottomWallY);
                graphics.setColor(0xFFFFFF);
                int centerX = canvasWidth >> 1;
                int centerY = canvasHeight >> 1;
                int smallHeight = smallFont.getHeight();
                int plainHeight = plainFont.getHeight();
                int boldHeight = boldFont.getHeight();
                // (animTime / 8) >> 16 flips every 8 units of animTime; at 4369 per frame that is
                // about 120 frames of title text, then about 120 frames of the score table.
                if (((animTime / 8) >> 16 & 1) == 0) {
                    graphics.setColor(0x009900);
                    // Centres a block of one bold line and three small lines, where the first
                    // small line is left blank as a gap below the title.
                    int titleY = centerY - ((smallHeight * 3 + boldHeight) / 2);
                    graphics.setFont(boldFont);
                    graphics.drawString(
                            "Flipper Ball",
                            centerX,
                            titleY,
                            Graphics.HCENTER | Graphics.TOP);
                    int creditY = titleY + boldHeight;
                    graphics.setColor(0x888800);
                    graphics.setFont(smallFont);
                    int creditLineY = creditY + smallHeight;
                    graphics.drawString(
                            "Copyright (c) 2006",
                            centerX,
                            creditLineY,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(
                            "Robin Marsh",
                            centerX,
                            creditLineY + smallHeight,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    int levelX = canvasWidth / 5;
                    int scoreX = canvasWidth - levelX;
                    // Centres one header line in the plain font and seven table rows in the small
                    // font; the columns sit at one fifth, one half and four fifths of the width.
                    int headerY = centerY -
                                ((smallHeight * 7 + plainHeight) / 2);
                    graphics.setColor(0x009955);
                    graphics.setFont(plainFont);
                    graphics.drawString(
                            "Level",
                            levelX,
                            headerY,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(
                            "Player",
                            centerX,
                            headerY,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(
                            "Score",
                            scoreX,
                            headerY,
                            Graphics.HCENTER | Graphics.TOP);
                    int rowY = headerY + plainHeight;
                    graphics.setFont(smallFont);
                    graphics.setColor(0x5599FF);
                    for (int row = 0; row < 7; row++) {
                        HighScoreEntry entry = scores.get(row);
                        graphics.drawString(
                                "" + entry.level,
                                levelX,
                                rowY,
                                Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(
                                entry.name,
                                centerX,
                                rowY,
                                Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(
                                "" + entry.score,
                                scoreX,
                                rowY,
                                Graphics.HCENTER | Graphics.TOP);
                        rowY += smallHeight;
                    }
                }
                int promptY = canvasHeight - 2 * smallHeight;
                graphics.setColor(0xdd0000);
                // (animTime * 2) >> 16 flips every half unit, which is about 7.5 frames, so the
                // prompt blinks quickly.
                if (((animTime * 2) >> 16 & 1) == 0) {
                    graphics.drawString(
                            "Press FIRE to start.",
                            centerX,
                            promptY,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 1:
                /*
                 * DRAW LEVEL SCREEN:
                 */
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0xFFFFFF);
                // The ellipse is inset on each side by scale times the canvas size: scale 0 fills
                // the canvas and 0x8000 (one half) shrinks it to nothing. stateTimer counts down,
                // so the pulse input changes through the intro.
                int scale = FixedMath.pulse(stateTimer / 2 + 102943);
                int arcX = scale * canvasWidth >> 16;
                int arcY = scale * canvasHeight >> 16;
                graphics.fillArc(
                        arcX,
                        arcY,
                        canvasWidth - 2 * arcX,
                        canvasHeight - 2 * arcY,
                        0,
                        360);
                graphics.setColor(0x000000);
                graphics.setFont(boldFont);
                graphics.drawString(
                        "LEVEL",
                        canvasWidth / 2,
                        canvasHeight / 2,
                        Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString(
                        "" + level,
                        canvasWidth / 2,
                        canvasHeight / 2,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                /*
                 * DRAW GAME SCREEN:
                 */
                graphics.setColor(0x000000);
                // Only the strip between the walls is cleared, which keeps the wall and score
                // slots drawn by drawField.
                graphics.fillRect(
                        leftWallX,
                        0,
                        rightWallX - leftWallX,
                        canvasHeight);
                // During the serve countdown the ball blinks at the fast rate; in every other game
                // state it is drawn each frame.
                if ((state != 2) || (((animTime * 2) >> 16 & 1) == 0)) {
                    ball.draw(graphics);
                }
                // Blinks the slot for the point just scored. side is already set to the serving
                // side, so side 0 means the computer scored (slot for points[1]) and side 1 means
                // the player scored.
                if (state == 4) {
                    int color = 0;
                    if (((animTime * 2) >> 16 & 1) == 0) {
                        color = (side == 0) ? computerColor : playerColor;
                    }
                    if (side == 0) {
                        drawScoreBar(graphics, color, 1);
                    } else {
                        drawScoreBar(graphics, color, 0);
                    }
                } else if (state == 5) {
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(boldFont);
                    graphics.drawString(
                            "GAME",
                            canvasWidth / 2,
                            canvasHeight / 2,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString(
                            "OVER",
                            canvasWidth / 2,
                            canvasHeight / 2,
                            Graphics.HCENTER | Graphics.TOP);
                } else if (state == 6) {
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(boldFont);
                    graphics.drawString(
                            "YOU",
                            canvasWidth / 2,
                            canvasHeight / 2,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString(
                            "WIN",
                            canvasWidth / 2,
                            canvasHeight / 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                // The flippers are drawn last, over the ball and the banners.
                flippers[0].draw(graphics);
                flippers[1].draw(graphics);
                break;
        }
    }

    /**
     * Advances one frame of logic for the current state. Each timed state counts stateTimer down
     * by timeStep and changes state when it runs out, and all game states then run moveBall.
     */
    private void update() {
        switch (state) {
            case 0:
                /*
                 * UPDATE TITLE SCREEN:
                 */
                moveBalls();
                break;
            case 1:
                /* 
                 * UPDATE LEVEL SCREEN:
                 */
                stateTimer -= timeStep;
                if (stateTimer <= 0) {
                    // The walls are painted into both buffers because render only clears the
                    // middle strip; drawing into one buffer would make the walls flicker.
                    drawField(canvas.graphicsBuffers[0]);
                    drawField(canvas.graphicsBuffers[1]);
                    resetPoints();
                    serve();
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                /* 
                 * UPDATE GAME SCREEN:
                 */
                if (state == 2) {
                    stateTimer -= timeStep;
                    if (stateTimer <= 0) {
                        // 0x07FFFF is half of 1048575, the field centre. The serve goes straight
                        // down at 0x01FFFF toward the player, or straight up, in which case the
                        // computer starts its forecast at once.
                        ball.setPosition(0x07FFFF, 0x07FFFF);
                        if (serveSide == 0) {
                            ball.setVelocity(0, 0x01FFFF);
                        } else {
                            ball.setVelocity(0, -0x01FFFF);
                            computePrediction();
                        }
                        state = 3;
                    }
                } else if (state == 4) {
                    stateTimer -= timeStep;
                    if (stateTimer <= 0) {
                        // After the blink ends, the scored slot is painted permanently into both
                        // buffers so that it stays lit.
                        Graphics buffer = canvas.graphicsBuffers[0];
                        if (side == 0) {
                            drawScoreBar(buffer, computerColor, 1);
                        } else {
                            drawScoreBar(buffer, playerColor, 0);
                        }
                        buffer = canvas.graphicsBuffers[1];
                        if (side == 0) {
                            drawScoreBar(buffer, computerColor, 1);
                        } else {
                            drawScoreBar(buffer, playerColor, 0);
                        }
                        // Whoever scored last decides the ending: side 0 means the computer
                        // scored, so the game is over (state 5); side 1 means the player won the
                        // level (state 6). 0xC0000 holds the banner for about 180 frames.
                        if (points[1] == 7 || points[0] == 7) {
                            stateTimer = 0xC0000;
                            if (side == 0) {
                                state = 5;
                            } else {
                                state = 6;
                            }
                        } else {
                            serve();
                        }
                    }
                } else if (state == 5) {
                    stateTimer -= timeStep;
                    if (stateTimer <= 0) {
                        // level 2 with 4 player points gives 2000 + 4000 / 7 = 2000 + 571 = 2571;
                        // integer division drops the fraction.
                        finalScore = level * 1000 + points[0] * 1000 / 7;
                        // Only a score strictly above the lowest table entry qualifies. The return
                        // skips moveBall, and no state code runs again until the form's OK.
                        if (scores.lowestScore() < finalScore) {
                            state = 7;
                            display.setCurrent(highScoreForm);
                            return;
                        }
                        // Going back to the title re-places the balls, which also restores the
                        // title's narrower wall margins.
                        spawnBalls();
                        state = 0;
                    }
                } else if (state == 6) {
                    stateTimer -= timeStep;
                    if (stateTimer <= 0) {
                        // Next level: the computer simulates one more step per frame and moves
                        // faster. initLevel is not rerun, so these values carry over.
                        level++;
                        predictDepth++;
                        flippers[1].moveSpeed += 2097;
                        stateTimer = 0xC90FC;
                        state = 1;
                    }
                }
                // Runs in every game state, including the serve countdown and the banners, so
                // flippers keep moving during these.
                moveBall();
                break;
        }
    }

    /**
     * Sets the title-screen walls and their pixel edges, then fills balls with random
     * non-overlapping bodies of random size, colour, position and velocity. It also undoes the
     * wider walls set by initLevel.
     */
    private void spawnBalls() {
        wallLeft = 13981;
        wallTop = 13981;
        // Both far edges are mirrored from the near edges, so the box is symmetric inside 0 to
        // 1048575.
        wallBottom = wallRight = 1048575 - wallLeft;
        // divide gives the edge as a 16.16 fraction of the field, and multiplying by the pixel
        // size then shifting by 16 turns it into a pixel coordinate.
        leftWallX = FixedMath.divide(wallLeft, 1048575)
                    * canvasWidth >> 16;
        rightWallX = FixedMath.divide(wallRight, 1048575)
                     * canvasWidth >> 16;
        topWallY = FixedMath.divide(wallTop, 1048575)
                   * canvasHeight >> 16;
        bottomWallY = FixedMath.divide(wallBottom, 1048575)
                      * canvasHeight >> 16;
        int length = balls.length;
        int index = 0;
        while (index < length) {
            Body candidate = new Body();
            do {
                // The & 0x7FFFFFFF clears the sign bit, so the modulo is never negative, and the
                // radius lies in [26214, 104857).
                int radius = 26214
                             + (random.nextInt() & 0x7FFFFFFF)
                             % (104857 - 26214);
                int[] channels = tmpRgb;
                int maxC;
                int minC;
                do {
                    maxC = 255;
                    minC = 0;
                    for (int ch = 0; ch < 3; ch++) {
                        int value;
                        // Each channel is a random byte shifted into 16.16 form.
                        if ((value = (random.nextInt() & 255) << 16) > maxC) {
                            maxC = value;
                        }
                        if (value < minC) {
                            minC = value;
                        }
                        channels[ch] = value / 3;
                    }
                } while (maxC - minC <= 0);
                // Each channel is scaled by 255 / maxC, and each was already divided by 3, so the
                // brightest channel ends near 85. For example, raw channels 200, 100 and 50 become
                // about 85, 42 and 21.
                int scale = FixedMath.divide(0xFF0000, maxC - minC);
                int color = 0;
                for (int k = 0; k < 3; k++) {
                    color = color << 8 | FixedMath.multiply(
                            channels[k] - minC, scale) >> 16;
                }
                candidate.configure(radius, canvasWidth, canvasHeight, color);
                // Subtracting one unit plus the radius on each side keeps the centre, and so the
                // whole ball, at least one unit inside every wall.
                int spanX = wallRight - wallLeft - 0x020000 - radius * 2;
                int spanY = wallBottom - wallTop - 0x020000 - radius * 2;
                candidate.setPosition(
                    0x010000 + wallLeft
                    + radius
                    + (random.nextInt() & 0x7FFFFFFF) % spanX,
                    0x010000 + wallTop
                    + radius
                    + (random.nextInt() & 0x7FFFFFFF) % spanY);
                // nextInt is signed here, so each velocity component can point either way, with a
                // magnitude under 0x0FFFFF / 4.
                candidate.setVelocity(
                        random.nextInt() % 0x0FFFFF / 4,
                         random.nextInt() % 0x0FFFFF / 4);
                // A candidate that overlaps any ball already placed is thrown away and a new
                // radius, colour and position are drawn; only earlier indices are checked because
                // later ones are not placed yet.
                int overlap = 0;
                for (int j = 0; j < index; j++) {
                    if (candidate.overlaps(balls[j])) {
                        overlap = 1;
                        break;
                    }
                }
                if (overlap == 0) {
                    break;
                }
            } while (true);
            balls[index++] = candidate;
        }
    }

    /**
     * Moves the title balls one frame using events. Each pass finds the earliest ball-ball or
     * ball-wall contact within the time left, moves every ball up to it, resolves it, and repeats
     * with the rest of the frame.
     */
    private void moveBalls() {
        int remaining = timeStep;
        int length = balls.length;
        while (remaining > 0) {
            // Contact times are fractions of the remaining interval, applied through
            // multiply(remaining, earliest). Starting at 0x020000 lets any reported hit that is
            // earlier replace it; -1 means no hit.
            int earliest = 0x020000;
            int hitType = 0;
            int hitEdge = 0;
            Body first = null;
            Body second = null;
            for (int index = 0; index < length; index++) {
                // Each ball prepares a move over the whole remaining time, and the collision tests
                // below measure against these prepared moves.
                balls[index].step(remaining);
            }
            for (int index = 0; index < length - 1; index++) {
                Body bodyA = balls[index];
                for (int other = index + 1; other < length; other++) {
                    Body bodyB = balls[other];
                    int time;
                    if (
                        (time = Body.collisionTime(
                            bodyA,
                            bodyB))
                        != -1 &&
                        time < earliest) {
                        hitType = 1;
                        earliest = time;
                        first = bodyA;
                        second = bodyB;
                    }
                }
            }
            // The wall tests come after the ball pairs, and their strict < keeps an earlier pair
            // hit when the times tie.
            for (int index = 0; index < length; index++) {
                Body body = balls[index];
                int timeX;
                if (
                    (timeX = body
                             .collisionTimeX(
                                 wallLeft,
                                 wallRight))
                    != -1 &&
                    timeX < earliest) {
                    hitType = 2;
                    hitEdge = 0;
                    earliest = timeX;
                    first = body;
                }
                int timeY;
                if (
                    (timeY = body
                             .collisionTimeY(
                                 wallTop,
                                 wallBottom))
                    != -1 &&
                    timeY < earliest) {
                    hitType = 2;
                    hitEdge = 1;
                    earliest = timeY;
                    first = body;
                }
            }
            switch (hitType) {
                // With no contact in this interval every prepared move is committed and the frame
                // ends.
                case 0:
                    for (int index = 0; index < length; index++) {
                        balls[index].integrate();
                    }
                    remaining = 0;
                    break;
                case 1:
                    // All balls move to the contact time, not just the two that touch, so the
                    // whole set stays in step.
                    int stepTime = FixedMath.multiply(remaining, earliest);
                    for (int index = 0; index < length; index++) {
                        Body body = balls[index];
                        body.step(stepTime);
                        body.integrate();
                    }
                    int dx = second.position[0] - first.position[0];
                    int dy = second.position[1] - first.position[1];
                    int distance = FixedMath.sqrt(
                            FixedMath.multiply(dx, dx)
                            + FixedMath.multiply(dy, dy));
                    // n is the unit vector from first to second. approach = n·(v2 − v1) is
                    // negative only when the two close in on each other, so balls already parting
                    // are left alone.
                    int nx = FixedMath.divide(dx, distance);
                    int ny = FixedMath.divide(dy, distance);
                    int dvx = second.velocity[0] - first.velocity[0];
                    int dvy = second.velocity[1] - first.velocity[1];
                    int approach;
                    if ((approach = FixedMath.multiply(nx, dvx)
                                    + FixedMath.multiply(ny, dvy)) < 0) {
                        // + binds tighter than >>, so this is the average of the two masses. With
                        // equal masses each ratio is 1.0, so first gets approach and second gets
                        // -approach along n.
                        int meanMass = first.mass + second.mass >> 1;
                        int impulseFirst = FixedMath.multiply(
                                FixedMath.divide(second.mass, meanMass),
                                approach);
                        int impulseSecond = -FixedMath.multiply(
                                FixedMath.divide(first.mass, meanMass),
                                approach);
                        first.addVelocity(nx, ny, impulseFirst);
                        second.addVelocity(nx, ny, impulseSecond);
                    }
                    remaining -= stepTime;
                    break;
                case 2:
                    stepTime = FixedMath.multiply(remaining, earliest);
                    for (int index = 0; index < length; index++) {
                        Body body = balls[index];
                        body.step(stepTime);
                        body.integrate();
                    }
                    // A side-wall hit reverses x velocity and a top or bottom hit reverses y
                    // velocity.
                    switch (hitEdge) {
                        case 0:
                            first.velocity[0] = -first.velocity[0];
                            break;
                        case 1:
                            first.velocity[1] = -first.velocity[1];
                            break;
                    }
                    remaining -= stepTime;
                    break;
            }
        }
    }

    /**
     * Centres both flippers horizontally, clears the score, and sets the first serve and the first
     * turn to the player.
     */
    private void resetPoints() {
        flippers[1].body.position[0] = 0x07FFFF;
        flippers[0].body.position[0] = 0x07FFFF;
        points[0] = 0;
        points[1] = 0;
        aiming = 0;
        serveSide = 0;
        side = 0;
    }

    /**
     * Paints the grey side walls and seven empty slots in each. Left-wall slots go down from y = 3
     * and hold computer points; right-wall slots go up from the bottom and hold player points.
     */
    public final void drawField(Graphics graphics) {
        graphics.setColor(0x888888);
        graphics.fillRect(0, 0, leftWallX, canvasHeight);
        graphics.fillRect(rightWallX, 0, canvasWidth - rightWallX,
                canvasHeight);
        graphics.setColor(0x000000);
        int offset = 0;
        int barY = 3;
        for (int index = 0; index < 7; index++) {
            graphics.fillRect(2, barY, scoreBarWidth, scoreBarHeight);
            barY += scoreBarSpacing;
        }
        // The right column is inset 3 pixels from the right and bottom edges.
        int rightBarX = canvasWidth - (scoreBarWidth + 3);
        int bottomBarY = canvasHeight - (scoreBarHeight + 3);
        for (int index = 0; index < 7; index++) {
            graphics.fillRect(rightBarX, bottomBarY, scoreBarWidth, scoreBarHeight);
            bottomBarY -= scoreBarSpacing;
        }
    }

    /**
     * Fills the slot for the latest point of the given player, which must be at least 1. player 1
     * uses the left column from the top; player 0 uses the right column from the bottom.
     */
    private void drawScoreBar(Graphics graphics, int color, int player) {
        // For example, points[1] of 3 gives row 2, which is drawn at y = 3 + 2 * scoreBarSpacing.
        int row = points[player] - 1;
        graphics.setColor(color);
        int barX;
        int barY;
        if (player == 1) {
            barX = 2;
            barY = 3 + scoreBarSpacing * row;
        } else {
            barX = canvasWidth - (scoreBarWidth + 3);
            barY = canvasHeight - (scoreBarHeight + 3 + scoreBarSpacing * row);
        }
        graphics.fillRect(barX, barY, scoreBarWidth, scoreBarHeight);
    }

    /**
     * Centres the ball and starts the countdown of state 2; 0x60000 at 4369 per frame lasts about
     * 90 frames. The velocity is set when the countdown ends.
     */
    public final void serve() {
        ball.setPosition(0x07FFFF, 0x07FFFF);
        stateTimer = 0x60000;
        state = 2;
    }

    /**
     * Moves the game ball one frame by the same event method as moveBalls, but the only obstacles
     * are the side walls and the flipper whose turn it is. There are no top or bottom walls, so
     * the ball can leave the field and score. Afterwards it checks for a point and drives the
     * computer flipper.
     */
    public final void moveBall() {
        int remaining = timeStep;
        // Damping is applied once per frame, before any sub-steps.
        ball.dampVelocity();
        while (remaining > 0) {
            int earliest = 0x020000;
            int hitType = 0;
            int segmentSlot = 1;
            Body body = ball;
            Body hitBody = null;
            body.step(remaining);
            int timeX;
            if ((timeX = body.collisionTimeX(wallLeft, wallRight)) != -1 &&
                    timeX < earliest) {
                hitType = 2;
                earliest = timeX;
            }
            // Both flippers prepare their moves over the same interval so that the swept-segment
            // test sees where the active flipper will be.
            for (int index = 0; index < 2; index++) {
                flippers[index].update(remaining);
            }
            int timeFlipper;
            // The flipper's body is treated as a round obstacle, tested like another ball.
            if ((timeFlipper = Body.collisionTime(
                    body,
                    flippers[side].body)) != -1 &&
                timeFlipper < earliest) {
                hitType = 1;
                earliest = timeFlipper;
                hitBody = flippers[side].body;
            }
            Segment currentA;
            Segment nextA;
            int timeSegment;
            Segment currentB;
            Segment nextB;
            // The direction decides which blade segment is tested, sweeping from its current
            // position to its next one. segmentSlot stays 1 for segment A and becomes 0 for B.
            if (flippers[side].direction == 1) {
                currentA = flippers[side].segmentA;
                nextA = flippers[side].nextSegmentA;
                if (
                    (timeSegment = body.sweptCollisionTime(
                        currentA.start,
                        currentA.end,
                        nextA.start,
                        nextA.end))
                    != -1 &&
                    timeSegment < earliest) {
                    hitType = 3;
                    earliest = timeSegment;
                }
            } else {
                currentB = flippers[side].segmentB;
                nextB = flippers[side].nextSegmentB;
                if (
                    (timeSegment = body.sweptCollisionTime(
                        currentB.start,
                        currentB.end,
                        nextB.start,
                        nextB.end))
                    != -1 &&
                    timeSegment < earliest) {
                    hitType = 3;
                    earliest = timeSegment;
                    segmentSlot = 0;
                }
            }
            int stepTime;
            int dx;
            int dy;
            int distance;
            int nx;
            int ny;
            Flipper flipper;
            Segment seg;
            switch (hitType) {
                case 0:
                    body.integrate();
                    for (int i = 0; i < 2; i++) {
                        flippers[i].advance();
                    }
                    remaining = 0;
                    break;
                case 1:
                    // All moving parts advance to the contact time together before the bounce is
                    // resolved.
                    stepTime = FixedMath.multiply(remaining, earliest);
                    body.step(stepTime);
                    body.integrate();
                    for (int i = 0; i < 2; i++) {
                        flippers[i].update(stepTime);
                        flippers[i].advance();
                    }
                    dx = hitBody.position[0] - body.position[0];
                    dy = hitBody.position[1] - body.position[1];
                    distance = FixedMath.sqrt(FixedMath.multiply(dx, dx)
                            + FixedMath.multiply(dy, dy));
                    nx = FixedMath.divide(dx, distance);
                    ny = FixedMath.divide(dy, distance);
                    int dvx = hitBody.velocity[0] - body.velocity[0];
                    int dvy = hitBody.velocity[1] - body.velocity[1];
                    int approach;
                    if ((approach = FixedMath.multiply(nx, dvx)
                                    + FixedMath.multiply(ny, dvy)) < 0) {
                        // The flipper body is taken as fixed, so adding twice the closing speed
                        // along the normal reflects the ball's normal velocity in full.
                        body.addVelocity(nx, ny, 2 * approach);
                    }
                    // Vertical speed is clamped and pointed away from the flipper that hit the
                    // ball; side still names that flipper here.
                    body.velocity[1] = clampVelocity(body.velocity[1]);
                    remaining -= stepTime;
                    // Play passes to the other flipper; the computer predicts when its turn starts
                    // and sends its flipper back to the centre when it ends.
                    if (side == 0) {
                        side = 1;
                        computePrediction();
                    } else {
                        side = 0;
                        flippers[1].returnToCentre();
                    }
                    break;
                case 2:
                    stepTime = FixedMath.multiply(remaining, earliest);
                    body.step(stepTime);
                    body.integrate();
                    for (int i = 0; i < 2; i++) {
                        flippers[i].update(stepTime);
                        flippers[i].advance();
                    }
                    // Only side walls exist here, so a wall hit always reverses x velocity.
                    body.velocity[0] = -body.velocity[0];
                    remaining -= stepTime;
                    break;
                case 3:
                    flipper = flippers[side];
                    stepTime = FixedMath.multiply(remaining, earliest);
                    body.step(stepTime);
                    body.integrate();
                    for (int i = 0; i < 2; i++) {
                        flippers[i].update(stepTime);
                        flippers[i].advance();
                    }
                    // Uses the segment that was tested above, matching segmentSlot.
                    seg = segmentSlot != 0
                        ? flipper.segmentA
                        : flipper.segmentB;
                    dx = seg.start[0] - seg.end[0];
                    dy = seg.start[1] - seg.end[1];
                    distance = FixedMath.sqrt(
                            FixedMath.multiply(dx, dx)
                            + FixedMath.multiply(dy, dy));
                    // n is the segment direction turned by 90 degrees and made unit length, used
                    // as the contact normal.
                    nx = FixedMath.divide(-dy, distance);
                    ny = FixedMath.divide(dx, distance);
                    // Contact point on the ball's surface, relative to the flipper's pivot.
                    int px = body.position[0] - FixedMath.multiply(
                            nx,
                            body.radius);
                    int py = body.position[1] - FixedMath.multiply(
                            ny,
                            body.radius);
                    int rx = px - flipper.body.position[0];
                    int ry = py - flipper.body.position[1];
                    int vx = body.velocity[0];
                    int vy = body.velocity[1];
                    int spin = flipper.angleDelta;
                    // Adds the blade's rotational speed at the contact point: angleDelta times r
                    // turned by 90 degrees. A faster swing gives a larger closing speed.
                    int tx = vx - FixedMath.multiply(-spin, ry);
                    int ty = vy - FixedMath.multiply(spin, rx);
                    int relX = tx - flipper.body.velocity[0];
                    int relY = ty - flipper.body.velocity[1];
                    if ((approach = FixedMath.multiply(nx, relX)
                                    + FixedMath.multiply(ny, relY)) < 0) {
                        int impulse;
                        // The impulse is 0x02a000 times the closing speed, capped at 0x055555. For
                        // example, approach -0x10000 gives 0x2A000, while approach -0x30000 would
                        // give 0x7E000 and is capped.
                        if ((impulse = -FixedMath.multiply(
                                0x02a000, approach)) > 0x055555) {
                            impulse = 0x055555;
                        }
                        body.addVelocity(nx, ny, impulse);
                    }
                    body.velocity[1] = clampVelocity(body.velocity[1]);
                    remaining -= stepTime;
                    if (side == 0) {
                        side = 1;
                        computePrediction();
                    } else {
                        side = 0;
                        flippers[1].returnToCentre();
                    }
                    break;
            }
        }
        // Scoring is only checked during play, so a ball still moving during the banners cannot
        // add points.
        if (state == 3) {
            int hitWall = 0;
            int ballY = ball.position[1];
            // The ball must clear a field edge by 16 radii before a point counts; with radius
            // 24966 the margin is 399456.
            int margin = ball.radius * 16;
            // Leaving past the bottom (the player's end) gives the computer a point, and the next
            // serve goes to the player. Leaving past the top does the opposite.
            if (ballY > 1048575 + margin) {
                hitWall = 1;
                points[1]++;
                serveSide = 0;
                side = 0;
            }
            if (ballY < -margin) {
                hitWall = 1;
                points[0]++;
                serveSide = 1;
                side = 1;
            }
            // The ball is stopped and state 4 shows the point for about 90 frames before the next
            // serve or the ending.
            if (hitWall != 0) {
                ball.setVelocity(0, 0);
                state = 4;
                stateTimer = 0x60000;
                flippers[1].returnToCentre();
                return;
            }
            // On the computer's turn with a forecast running, each frame either advances the
            // forecast or, once it has a target, lets the flipper act on it. Both paths skip
            // settle.
            if (side == 1 && aiming == 1) {
                if (predictHit) {
                    flippers[1].tick();
                    return;
                } else {
                    simulatePath();
                    return;
                }
            }
        }
        // Reached in every other game case.
        flippers[1].settle();
    }

    /**
     * Enforces a minimum vertical speed and makes the ball head away from the flipper that just
     * hit it. 0x1000 becomes 0x00A3D7; with side 0 any positive result is flipped to negative
     * (upward), and with side 1 to positive.
     */
    private int clampVelocity(int velocity) {
        if (Math.abs(velocity) < 0x00A3D7) {
            velocity = (velocity >= 0 ? 1 : -1) * 0x00A3D7;
        }
        // side 0 (the player at the bottom) needs upward motion, so a positive y velocity is
        // negated.
        if ((side == 0) ? velocity > 0 : velocity < 0) {
            velocity = -velocity;
        }
        return velocity;
    }

    /**
     * Starts a new forecast when the ball is heading up toward the computer and clears it
     * otherwise. The forecast ball restarts from the real ball's current position and velocity.
     */
    private void computePrediction() {
        predictHit = false;
        int ballVy;
        if ((ballVy = ball.velocity[1]) < 0) {
            aiming = 1;
            // The target line sits below the computer flipper by 23301 / |vy|, so it moves further
            // below as the ball slows. At vy -0x10000 the offset is 23301; at -0x8000 it is 46602.
            targetY = flippers[1].body.position[1]
                        + FixedMath.divide(23301, -ballVy);
            predictBall.setPosition(ball.position[0], ball.position[1]);
            predictBall.setVelocity(0, 0);
            // The position is committed with zero velocity before the real velocity is copied in.
            predictBall.step(0);
            predictBall.integrate();
            predictBall.setVelocity(ball.velocity[0], ball.velocity[1]);
            predictSteps = 0;
            predictCounter = 0;
        } else {
            aiming = 0;
        }
    }

    /**
     * Runs predictDepth simulated frames per real frame until the forecast ball crosses targetY,
     * then has the computer flipper aim at that x. Deeper levels reach the target in fewer real
     * frames.
     */
    private void simulatePath() {
        predictCounter++;
        // Advance the prediction ball a few steps per frame until it reaches the target line.
        for (int step = 0; step < predictDepth; step++) {
            // Each simulated step covers the same timeStep as a real frame, so a count of
            // simulated steps equals a count of real frames.
            int time = timeStep;
            predictBall.dampVelocity();
            predictBall.step(time);
            int timeX;
            if ((timeX = predictBall.collisionTimeX(
                wallLeft,
                wallRight
                   )) != -1) {
                // On a side-wall hit the step is split: move to contact, commit, reverse x, and
                // prepare the rest of the step. Only one wall hit is handled per simulated step.
                int hitStep = FixedMath.multiply(time, timeX);
                predictBall.step(hitStep);
                predictBall.integrate();
                predictBall.velocity[0] = -predictBall.velocity[0];
                predictBall.step(time - hitStep);
            }
            predictBall.integrate();
            predictSteps++;
            if (aiming == 1) {
                if (predictBall.position[1] < targetY) {
                    predictHit = true;
                    break;
                }
            } else if (predictBall.position[1] > targetY) {
                predictHit = true;
                break;
            }
        }
        // predictSteps - predictCounter is how many real frames remain before the ball arrives;
        // for example, a crossing after 12 simulated steps found on the 4th real frame leaves 8.
        if (predictHit && aiming == 1) {
            flippers[1].aimAt(
                predictBall.position[0],
                predictSteps - predictCounter,
                timeStep);
        }
    }

    /**
     * Key handlers only forward to the player's flipper; the game thread applies the movement in
     * its next moveBall.
     */
    public final void moveLeft() {
        flippers[0].moveLeft();
    }

    /**
     * Both stop handlers call the same stopMoving.
     */
    public final void stopMovingLeft() {
        flippers[0].stopMoving();
    }

    public final void moveRight() {
        flippers[0].moveRight();
    }

    public final void stopMovingRight() {
        flippers[0].stopMoving();
    }

    public final void switchSide() {
        flippers[0].switchSide();
    }

    public final void swing() {
        flippers[0].startFlip();
    }

    /**
     * Ignored outside the title screen, so pressing fire during play does not restart the game.
     */
    public final void startGame() {
        if (state == 0) {
            initLevel();
            stateTimer = 0xC90FC;
            state = 1;
        }
    }

    /**
     * Sets the playing field, the ball and both flippers for a new game. Its computer speed and
     * forecast depth are the starting values that each won level raises.
     */
    private void initLevel() {
        // The side walls sit much further in than on the title screen, which leaves room for the
        // score slots.
        wallLeft = 116508;
        wallRight = 1048575 - wallLeft;
        leftWallX = FixedMath.divide(wallLeft, 1048575) * canvasWidth
                    >> 16;
        rightWallX = FixedMath.divide(wallRight, 1048575) * canvasWidth
                     >> 16;
        // The slots fill the left wall column with 2 pixels on each side; seven slots with 3-pixel
        // gaps take about seven eighths of the height plus the gaps.
        scoreBarWidth = leftWallX - 4;
        scoreBarHeight = canvasHeight / 8;
        scoreBarSpacing = scoreBarHeight + 3;
        ball.configure(
            24966,
            canvasWidth,
            canvasHeight,
            0xFFFFFF);
        predictBall.configure(
            24966,
            canvasWidth,
            canvasHeight,
            0xFFFFFF);
        // The player's flipper starts near the bottom of the field and the computer's (the next
        // call) near the top, which matches the scoring checks in moveBall.
        flippers[0].setup(
            996147,
            131071,
            wallLeft,
            wallRight,
            canvasWidth,
            canvasHeight,
            playerColor,
            0x00FF00,
            false);
        flippers[1].setup(
            52428,
            131071,
            wallLeft,
            wallRight,
            canvasWidth,
            canvasHeight,
            computerColor,
            0xFFFF00,
            true);
        // Starting move speed for the computer; each won level adds 2097.
        flippers[1].moveSpeed = 26564;
        level = 1;
        // Three simulated frames per real frame at level 1.
        predictDepth = 3;
    }

    /**
     * Handles commands from the canvas and both forms, then shows the chosen screen. The Help
     * command pauses the loop, and OK from the help form resumes it.
     */
    public void commandAction(Command command, Displayable displayable) {
        Displayable nextScreen;
        switch (command.getCommandType()) {
            case Command.SCREEN:
                paused = true;
                nextScreen = helpForm;
                break;
            case Command.OK:
                // In state 7, OK stores the entered name with the level and score reached and
                // returns to a fresh title screen.
                if (state == 7) {
                    scores.insert(
                            new HighScoreEntry(
                                nameField.getString(),
                                level,
                                finalScore));
                    spawnBalls();
                    state = 0;
                    nextScreen = canvas;
                } else {
                    paused = false;
                    nextScreen = canvas;
                }
                break;
            // Only sets a flag; the game thread sees it on its next check, saves the scores and
            // destroys the MIDlet.
            case Command.EXIT:
                exitRequested = true;
                nextScreen = canvas;
                break;
            default:
                return;
        }
        // Unknown command types returned above, so the shown screen does not change for them.
        display.setCurrent(nextScreen);
    }


}
