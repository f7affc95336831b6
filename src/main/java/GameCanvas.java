/*
 * Double-buffered canvas: the game loop draws into the back image returned by acquireBackBuffer
 * while paint shows the front image, and key presses are forwarded to the game. createBuffers must
 * run before the first paint or acquire, because both images start null. frameReady paces the loop
 * to the display, so each acquire waits until the previous repaint has actually been painted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    private FlipperBall game;
    private Image[] images;
    public Graphics[] graphicsBuffers;
    /**
     * Starting as front 1 and back 0 with frameReady true means the first acquire does not wait;
     * it shows image 0 and hands out image 1.
     */
    private int frontIndex = 1;
    private int backIndex = 0;
    private boolean frameReady = true;

    public GameCanvas() {
        this.images = new Image[2];
        this.graphicsBuffers = new Graphics[2];
    }

    protected final void paint(Graphics g) {
        g.drawImage(this.images[this.frontIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        synchronized (this) {
            this.frameReady = true;
            this.notifyAll();
        }
    }

    public final void setGame(FlipperBall game) {
        this.game = game;
    }

    public final void createBuffers() {
        int w = this.getWidth();
        int h = this.getHeight();
        this.images[0] = Image.createImage(w, h);
        this.images[1] = Image.createImage(w, h);
        this.graphicsBuffers[0] = this.images[0].getGraphics();
        this.graphicsBuffers[1] = this.images[1].getGraphics();
    }

    /**
     * The swap makes the buffer the caller just drew into the front one and requests its repaint.
     * The returned Graphics draws on the other image, which still holds an older frame. An
     * interrupted wait just rechecks the flag.
     */
    public final Graphics acquireBackBuffer() {
        while (true) {
            synchronized (this) {
                if (!this.frameReady) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
                this.frameReady = false;
            }
            int tmp = this.backIndex;
            this.backIndex = this.frontIndex;
            this.frontIndex = tmp;
            this.repaint();
            return this.graphicsBuffers[this.backIndex];
        }
    }

    public final void keyPressed(int key) {
        switch (this.getGameAction(key)) {
            case UP:
                this.game.switchSide();
                break;
            case LEFT:
                this.game.moveLeft();
                break;
            case RIGHT:
                this.game.moveRight();
                break;
            case DOWN:
                this.game.swing();
                break;
            case FIRE:
                this.game.startGame();
                break;
        }
    }

    public final void keyReleased(int key) {
        switch (this.getGameAction(key)) {
            case LEFT:
                this.game.stopMovingLeft();
                break;
            case RIGHT:
                this.game.stopMovingRight();
                break;
        }
    }
}
