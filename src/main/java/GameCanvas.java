import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Double-buffered: the game draws into the back image while paint shows the front one.
 */
public final class GameCanvas extends Canvas {
    private FlipperBall game;
    private Image[] images;
    public Graphics[] graphicsBuffers;
    private int frontIndex = 1;
    private int backIndex = 0;
    /**
     * Cleared when a buffer is handed out and set again after paint, so at most one frame waits
     * for a repaint.
     */
    private boolean frameReady = true;

    public GameCanvas() {
        this.images = new Image[2];
        this.graphicsBuffers = new Graphics[2];
    }

    protected final void paint(Graphics g) {
        g.drawImage(this.images[this.frontIndex], 0, 0, 20);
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
     * Blocks until the last frame was painted, then swaps the indices so the image just drawn is
     * shown. The caller gets the other image to draw next.
     */
    public final Graphics acquireBackBuffer() {
        while (true) {
            synchronized (this) {
                if (!this.frameReady) {
                    try {
                        // Interruption is ignored; the loop rechecks the flag, so a spurious
                        // wakeup waits again.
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
        // Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        switch (this.getGameAction(key)) {
            case 1:
                this.game.switchSide();
                break;
            case 2:
                this.game.moveLeft();
                break;
            case 5:
                this.game.moveRight();
                break;
            case 6:
                this.game.swing();
                break;
            case 8:
                this.game.startGame();
                break;
        }
    }

    /**
     * Only LEFT and RIGHT act on release.
     */
    public final void keyReleased(int key) {
        switch (this.getGameAction(key)) {
            case 2:
                this.game.stopMovingLeft();
                break;
            case 5:
                this.game.stopMovingRight();
                break;
        }
    }
}
