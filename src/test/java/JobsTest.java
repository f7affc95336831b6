/*
 * Drives the whole MIDlet through Emulator the way a player would, and judges the game only by
 * what shows: the current Displayable, pixel colours of the painted canvas, and the fbhighscore
 * record store. Each test starts a fresh MIDlet, and the @After hook exits it, so no state passes
 * from one test to the next in memory. Helpers turn colours into positions, such as the green hub,
 * the white ball and the bars in the side bands, and waits poll these until a condition holds or
 * time runs out. Where fixed key presses cannot reach a state, a test pauses the game through the
 * platform, sets its fields by reflection, then resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of shared/jobs.md, through the MIDlet in MicroEmulator, checking what the player
 * gets: the current screen, the canvas's pixels, the record store.
 */
public class JobsTest {
    /**
     * Colours as 0xRRGGBB. Emulator.count, centre and find match them within 8 on each channel,
     * while exact comparisons such as bar(...) == COMPUTER_ARM need the pixel to match exactly.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int BAND = 0x888888;
    private static final int PLAYER_HUB = 0x00FF00;
    private static final int PLAYER_ARM = 0x0000FF;
    private static final int COMPUTER_HUB = 0xFFFF00;
    private static final int COMPUTER_ARM = 0xFF0000;

    /**
     * Emulator.midlet is static, so leaving a MIDlet running would make the next test's start find
     * the old one.
     */
    @After
    public void exit() throws Exception {
        Emulator.stop();
    }

    /**
     * Emulator.screen fills the array row by row with a scanlength of the canvas width, so pixel
     * (x, y) sits at y * width + x.
     */
    private static int pixel(int[] screen, int x, int y) {
        return screen[y * Emulator.canvas().getWidth() + x];
    }

    /** Starts the MIDlet, presses FIRE and waits for the field. */
    private static void play() throws Exception {
        Emulator.start();
        Emulator.press(Canvas.FIRE);
        awaitField();
    }

    /** Waits past the level intro until the field with the player's flipper shows. */
    private static void awaitField() throws Exception {
        // centre returns null until some pixel is within 8 of pure green, and the intro frames
        // have none, so this wait ends on the first field frame.
        Emulator.waitFor(() -> Emulator.centre(Emulator.screen(), PLAYER_HUB) != null, 10000);
    }

    private static int[] ballAt() {
        return Emulator.centre(Emulator.screen(), WHITE);
    }

    /** The ball's height on screen, or -1 while it is not shown. */
    private static int ballY() {
        // Because of the -1, a test such as ballY() > h / 2 + 10 stays false while the ball is
        // hidden, instead of failing.
        int[] ball = ballAt();
        return ball == null ? -1 : ball[1];
    }

    @Test
    public void job1TitleScreenWithBouncingBallsAndHighScores() throws Exception {
        Emulator.start();
        // The later checks only make sense once the title is painted, and this pixel colour is the
        // signal that it is.
        Emulator.waitFor(() -> pixel(Emulator.screen(), 0, 0) == 0x222222, 3000);
        int[] first = Emulator.screen();
        Thread.sleep(200);
        assertFalse("the balls move", java.util.Arrays.equals(first, Emulator.screen()));
        boolean[] seen = new boolean[4];
        // The colours need not all appear in the same frame, so each flag latches across polls.
        // Flags 2 and 3 together require the 0xDD0000 prompt to be present in one frame and absent
        // in another, that is, to blink.
        Emulator.waitFor(() -> {
            int[] s = Emulator.screen();
            seen[0] |= Emulator.count(s, 0x009900) > 0;
            seen[1] |= Emulator.count(s, 0x5599FF) > 0;
            int prompt = Emulator.count(s, 0xDD0000);
            seen[2] |= prompt > 0;
            seen[3] |= prompt == 0;
            return seen[0] && seen[1] && seen[2] && seen[3];
        }, 15000);
        Emulator.command("Help");
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 2000);
        assertEquals("Help:", ((Form) Emulator.current()).getTitle());
    }

    @Test
    public void job2FireShowsTheLevelIntroThenServes() throws Exception {
        Emulator.start();
        Emulator.press(Canvas.FIRE);
        // white[0] is the largest count of white pixels seen so far, and white[1] latches once the
        // count drops below half of a peak above 5000. That drop is the intro's large white area
        // shrinking, so the field is expected next.
        int[] white = {0, 0, 0};
        Emulator.waitFor(() -> {
            int n = Emulator.count(Emulator.screen(), WHITE);
            if (white[1] == 0) white[0] = Math.max(white[0], n);
            if (white[0] > 5000 && n < white[0] / 2) white[1] = 1;
            return white[1] == 1;
        }, 10000);
        awaitField();
        int[] field = Emulator.screen();
        int h = Emulator.canvas().getHeight();
        int w = Emulator.canvas().getWidth();
        int slots = 0;
        // Walking down column 3, each change from BAND to black marks the top edge of one empty
        // slot, so 7 edges mean 7 slots in the left band.
        for (int y = 1; y < h; y++)
            if (pixel(field, 3, y) == 0 && pixel(field, 3, y - 1) == BAND) slots++;
        assertEquals(7, slots);
        // Black near the bottom of the right band shows that its lowest slot is still empty at the
        // start.
        assertEquals(0, pixel(field, w - 4, h - 10));
        Emulator.find(COMPUTER_HUB);
        // The ball first disappears and then shows again moving down past the middle, and FIRE is
        // pressed in the middle of that rally.
        Emulator.waitFor(() -> ballAt() == null, 3000);
        Emulator.waitFor(() -> ballY() > h / 2 + 10, 5000);
        Emulator.press(Canvas.FIRE);
        Thread.sleep(100);
        // One frame time after FIRE, the top-left pixel still shows the band, so the field is
        // still displayed and not another screen.
        assertEquals(BAND, pixel(Emulator.screen(), 0, 0));
    }

    @Test
    public void job8PlatformPauseResumeDestroyAndExit() throws Exception {
        play();
        int h = Emulator.canvas().getHeight();
        Emulator.waitFor(() -> ballY() > h / 2 + 5, 5000);
        // pauseApp and startApp are called directly, as the platform would call them. Two paints
        // 300 ms apart being equal shows that nothing moves while paused.
        Emulator.platform().pauseApp();
        Thread.sleep(100);
        int[] frozen = Emulator.screen();
        Thread.sleep(300);
        assertTrue(java.util.Arrays.equals(frozen, Emulator.screen()));
        Emulator.platform().startApp();
        Thread.sleep(300);
        assertFalse(java.util.Arrays.equals(frozen, Emulator.screen()));
        Emulator.platform().destroyApp(true);
        // After destroyApp the store must exist, and no thread may still be inside
        // FlipperBall.run, so the game loop has ended.
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("fbhighscore"));
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                assertNotEquals("FlipperBall.run", e.getClassName() + "." + e.getMethodName());

        play();
        // Here stop picks Exit on the Help form, so exiting from that screen must also keep the
        // store.
        Emulator.command("Help");
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 2000);
        Emulator.stop();
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("fbhighscore"));
    }

    /** Holds LEFT or RIGHT until the player's hub reaches x on screen. */
    private static void moveHubTo(int x) throws Exception {
        // The direction is chosen once. The wait ends as soon as the hub reaches or passes x, so
        // the hub may end up a few pixels beyond it.
        int key = Emulator.find(PLAYER_HUB)[0] > x ? Canvas.LEFT : Canvas.RIGHT;
        Emulator.press(key);
        Emulator.waitFor(() -> {
            int hub = Emulator.find(PLAYER_HUB)[0];
            return key == Canvas.LEFT ? hub <= x : hub >= x;
        }, 5000);
        Emulator.release(key);
    }

    /** Waits for the served ball, then for it to turn back up above the player's flipper. */
    private static void ballReturnedByPlayer() throws Exception {
        // hubY is read once. Screen y grows downwards, so lowest tracks the largest y the ball
        // reaches, and the wait ends when it has come within 30 px above the hub and then risen 10
        // px.
        int hubY = Emulator.find(PLAYER_HUB)[1];
        int[] lowest = {0};
        Emulator.waitFor(() -> {
            int[] ball = ballAt();
            if (ball == null) return false;
            assertTrue("the ball passed the player", ball[1] < hubY);
            lowest[0] = Math.max(lowest[0], ball[1]);
            return lowest[0] > hubY - 30 && ball[1] < lowest[0] - 10;
        }, 10000);
    }

    @Test
    public void job3PlayersFlipperMovesSwitchesFlicksAndReturnsTheBall() throws Exception {
        play();
        int centre = Emulator.find(PLAYER_HUB)[0];
        Emulator.press(Canvas.LEFT);
        Thread.sleep(150);
        Emulator.release(Canvas.LEFT);
        Thread.sleep(50);
        int[] hub = Emulator.find(PLAYER_HUB);
        // Holding LEFT for 150 ms must carry the hub more than 2 px, which separates real movement
        // from the jitter of centre.
        assertTrue(hub[0] < centre - 2);
        Thread.sleep(200);
        assertEquals("released, it stops", hub[0], Emulator.find(PLAYER_HUB)[0]);
        // At rest the arm lies to the right of the hub, matching Flipper's angle 0, where the tip
        // is at x + radius.
        assertTrue(Emulator.find(PLAYER_ARM)[0] > hub[0]);
        Emulator.press(Canvas.UP);
        Emulator.waitFor(() -> Emulator.find(PLAYER_ARM)[0] < hub[0], 2000);
        Emulator.press(Canvas.DOWN);
        // A flick moves the arm up or down from the hub's height, so a vertical offset of more
        // than 4 px shows that it started.
        Emulator.waitFor(() -> Math.abs(Emulator.find(PLAYER_ARM)[1] - hub[1]) > 4, 2000);
        Emulator.press(Canvas.UP);
        // Flipper.update applies a pending switch only when no flick is running, so this wait also
        // covers the end of the flick started by DOWN.
        Emulator.waitFor(() -> Emulator.find(PLAYER_ARM)[0] > hub[0], 2000);
        // The ball is served at the centre; with the hub 11 pixels to its left it meets the arm.
        moveHubTo(centre - 11);
        ballReturnedByPlayer();
    }

    @Test
    public void job4ComputerMeetsTheBallThenReturnsToTheCentre() throws Exception {
        play();
        int centre = Emulator.find(COMPUTER_HUB)[0];
        moveHubTo(centre - 11);
        ballReturnedByPlayer();
        // gap keeps the smallest horizontal distance between ball and hub while the ball is above
        // hub + 12 px, that is, near the hub. moved latches once the hub strays more than 3 px
        // from its start.
        int[] gap = {Integer.MAX_VALUE};
        boolean[] moved = {false};
        Emulator.waitFor(() -> {
            int[] s = Emulator.screen();
            int[] ball = Emulator.centre(s, WHITE);
            int[] hub = Emulator.centre(s, COMPUTER_HUB);
            if (hub == null) return false;
            moved[0] |= Math.abs(hub[0] - centre) > 3;
            if (ball != null && ball[1] < hub[1] + 12) gap[0] = Math.min(gap[0], Math.abs(ball[0] - hub[0]));
            // The rally counts as met only after the ball came within 30 px and then fell 40 px
            // past the hub.
            return ball != null && gap[0] < 30 && ball[1] > hub[1] + 40;
        }, 10000);
        assertTrue("it moved to meet the ball", moved[0]);
        // Within 1 px of its starting x, matching the centre that Flipper.returnToCentre aims for.
        Emulator.waitFor(() -> Math.abs(Emulator.find(COMPUTER_HUB)[0] - centre) <= 1, 5000);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not inherited.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Dark pixels of the level number, read once the intro's ellipse lies under it. */
    private static int introDigit() throws Exception {
        int w = Emulator.canvas().getWidth();
        int h = Emulator.canvas().getHeight();
        int[] dark = {0};
        Emulator.waitFor(() -> {
            int[] s = Emulator.screen();
            // Only a frame with a black top-left pixel and white at (w/2, h/4) is counted. The
            // loop runs on that one frame, so dark holds the count for a single 16 by 14 box.
            if (pixel(s, 0, 0) != 0 || pixel(s, w / 2, h / 4) != WHITE) return false;
            for (int y = h / 2; y < h / 2 + 14; y++)
                for (int x = w / 2 - 8; x < w / 2 + 8; x++)
                    if (!Emulator.near(pixel(s, x, y), WHITE)) dark[0]++;
            return true;
        }, 10000);
        return dark[0];
    }

    /** The colour of the score bar in a slot: player 1 fills the left band downwards. */
    private static int bar(int player, int row) {
        int w = Emulator.canvas().getWidth();
        int h = Emulator.canvas().getHeight();
        // For a height of 160, spacing is 23, so row 6 of the left band is read at y = 3 + 138 + 5
        // = 146.
        int spacing = h / 8 + 3;
        int[] s = Emulator.screen();
        return player == 1 ? pixel(s, 8, 3 + spacing * row + 5) : pixel(s, w - 8, h - 8 - spacing * row);
    }

    @Test
    public void job5PointsGameEndAndNextLevel() throws Exception {
        Emulator.start();
        Emulator.press(Canvas.FIRE);
        int level1 = introDigit();
        awaitField();
        int h = Emulator.canvas().getHeight();
        moveHubTo(45);
        // The ball passes the bottom: the computer's first bar blinks, then stays while it serves.
        Emulator.waitFor(() -> bar(1, 0) == COMPUTER_ARM, 15000);
        Emulator.waitFor(() -> bar(1, 0) == 0, 2000);
        Emulator.waitFor(() -> Math.abs(ballY() - h / 2) < 3, 5000);
        for (int i = 0; i < 10; i++, Thread.sleep(30))
            assertEquals(COMPUTER_ARM, bar(1, 0));
        assertEquals(0, bar(1, 1));

        // Seven won rallies against the computer need skill that no fixed key sequence has: while
        // the platform pauses the game, the player is given six points and the ball is put past
        // the top, where a won rally leaves it.
        Emulator.waitFor(() -> ballY() > h / 2 + 10, 5000);
        // The fields are set only while the game is paused, so the loop cannot overwrite them
        // between the two writes. Six points plus the one won here fill all seven slots, and x
        // 0x07FFFF is 524287, the centre x where Flipper.setup puts the pivot.
        Emulator.platform().pauseApp();
        Thread.sleep(100);
        ((int[]) field(Emulator.midlet, "points"))[0] = 6;
        ((Body) field(Emulator.midlet, "ball")).setPosition(0x07FFFF, -0x100000);
        Emulator.platform().startApp();
        // bar(0, 6) is the seventh slot, read from the bottom of the right band up.
        Emulator.waitFor(() -> bar(0, 6) == PLAYER_ARM, 3000);
        Emulator.waitFor(() -> Emulator.count(Emulator.screen(), WHITE) > 150, 5000);
        assertNotEquals("LEVEL 2", level1, introDigit());
        awaitField();
        // The next level starts with the computer's bar cleared.
        assertEquals(0, bar(1, 0));
        Flipper computer = ((Flipper[]) field(Emulator.midlet, "flippers"))[1];
        assertEquals("a faster computer", 26564 + 2097, computer.moveSpeed);
    }

    /** Whether the title's table shows a name in its first row. */
    private static boolean firstNameShown() {
        int w = Emulator.canvas().getWidth();
        int h = Emulator.canvas().getHeight();
        int small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        // The table block is seven small rows under one medium heading, centred vertically, and
        // its first row begins one heading height below the top of the block.
        int rowY = h / 2 - (small * 7 + plain) / 2 + plain;
        int[] s = Emulator.screen();
        for (int y = rowY; y < rowY + small; y++)
            for (int x = w / 2 - 15; x < w / 2 + 15; x++)
                if (Emulator.near(pixel(s, x, y), 0x5599FF)) return true;
        return false;
    }

    @Test
    public void job6LostGameEntersTheHighScoreTableAndItIsKept() throws Exception {
        play();
        // Parking the hub at x 45 lets every ball pass, so the computer wins the game, which can
        // take a long time, hence the three-minute wait.
        moveHubTo(45);
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 180000);
        Form form = (Form) Emulator.current();
        assertEquals("Congratulations:", form.getTitle());
        ((TextField) form.get(1)).setString("ANN");
        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.current() instanceof GameCanvas && firstNameShown(), 10000);
        Emulator.stop();
        RecordStore store = RecordStore.openRecordStore("fbhighscore", false);
        // Record 1 holds the first row as a UTF name followed by two ints, level and then score.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("ANN", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals(1000, in.readInt());
        // The memory record store survives restart in the same host, so the name shown again comes
        // from loading it.
        Emulator.restart();
        Emulator.waitFor(JobsTest::firstNameShown, 10000);
    }

    @Test
    public void job7HelpPausesAndOkResumes() throws Exception {
        play();
        int h = Emulator.canvas().getHeight();
        Emulator.waitFor(() -> ballY() > h / 2 + 5, 5000);
        int before = Emulator.find(WHITE)[1];
        Emulator.command("Help");
        Emulator.waitFor(() -> Emulator.current() instanceof Form, 2000);
        // The wait lasts far longer than 6 px of ball travel would take, so a ball close to before
        // shows that play was held while Help was shown.
        Thread.sleep(1500);
        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.current() instanceof GameCanvas, 2000);
        int[] shown = Emulator.screen();
        Emulator.waitFor(() -> !java.util.Arrays.equals(shown, Emulator.screen()), 2000);
        int after = Emulator.find(WHITE)[1];
        assertTrue("play resumes where it stopped", Math.abs(after - before) < 6);
        Thread.sleep(300);
        assertNotEquals("play resumes", after, Emulator.find(WHITE)[1]);
    }
}
