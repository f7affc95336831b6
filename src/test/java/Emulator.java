import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in headless MicroEmulator, as the README's test start does, and drives it as a
 * player: keys on the canvas, the commands that the current screen shows, the platform's calls.
 */
final class Emulator {
    static MIDlet midlet;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FlipperBall"});
        shown();
    }

    /** Starts the MIDlet again in the same host, with its record stores, as the host's launcher does. */
    static void restart() throws Exception {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        shown();
    }

    private static void shown() throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FlipperBall, 5000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Display.getDisplay is not thread-safe in the host: ask only once the MIDlet has its own.
        waitFor(() -> platform().getDisplayAccess() != null && current() instanceof GameCanvas, 5000);
    }

    /** Exits a MIDlet still running, and waits until it has ended. */
    static void stop() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            command("Exit");
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        }
        midlet = null;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static GameCanvas canvas() {
        return (GameCanvas) current();
    }

    static void press(int gameAction) {
        canvas().keyPressed(canvas().getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        canvas().keyReleased(canvas().getKeyCode(gameAction));
    }

    /** Picks the command with this label among those on the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static MIDletAccess platform() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** What the canvas shows now, as 0xRRGGBB pixels. */
    static int[] screen() {
        GameCanvas c = canvas();
        int w = c.getWidth();
        int h = c.getHeight();
        Image image = Image.createImage(w, h);
        c.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Text is antialiased, so a pixel within 8 on each channel counts as the colour. */
    static boolean near(int p, int color) {
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((p >> shift & 255) - (color >> shift & 255)) > 8) return false;
        return true;
    }

    static int count(int[] screen, int color) {
        int n = 0;
        for (int p : screen)
            if (near(p, color)) n++;
        return n;
    }

    /** Mean x and y of the pixels of one colour, or null where there is none. */
    static int[] centre(int[] screen, int color) {
        int w = canvas().getWidth();
        long sx = 0, sy = 0, n = 0;
        for (int i = 0; i < screen.length; i++) {
            if (near(screen[i], color)) {
                sx += i % w;
                sy += i / w;
                n++;
            }
        }
        return n == 0 ? null : new int[] {(int) (sx / n), (int) (sy / n)};
    }

    /**
     * Where a colour shows. The game swaps its buffers outside the canvas's lock, so a paint can
     * catch a frame still being drawn: then it looks again.
     */
    static int[] find(int color) throws Exception {
        int[][] found = {null};
        waitFor(() -> (found[0] = centre(screen(), color)) != null, 2000);
        return found[0];
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
