/*
 * Runs the game loop on its own thread and turns full-screen canvas key events into bit masks for
 * the game. run() advances a millisecond clock and calls Game.tick() over and over, and paint()
 * hands the Graphics to Game and draws through Actor.paint(). Key callbacks set bits in keyHeld
 * and keyPressedBuffer and notify Actor. updateKeyState() then folds those bits into keyState and
 * keyJustPressed, so the game reads keys once per update rather than inside the callbacks. Every
 * field is static and shared between the loop thread and the event thread.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static long currentTime;
    public static long lastTime;
    public static boolean painting;
    public static Thread thread;
    public static boolean running;
    /* Accumulated time, not advanced while the game is in state 8 */
    public static long elapsedTime;
    public static int canvasWidth;
    public static int canvasHeight;
    public static short level = 0;
    public static int frameWidth;
    public static int frameHeight;

    /* Key bit masks: current state, bits changed since the last update, presses not yet consumed, keys held down */
    public static int keyState;
    public static int keyChanged;
    public static int keyPressedBuffer;
    public static int keyHeld;
    public static long lastKeyTime;
    public static int lastKeyCode;
    public static int keyJustPressed;

    public GameCanvas() throws Exception {
        super();
        // The screen size is fixed here rather than read from the canvas, and paint() clips to it.
        canvasWidth = 176;
        canvasHeight = 208;
    }

    public final void startThread() {
        thread = new Thread(this);
        // running is set before start() so that the new thread's first check of the loop condition
        // sees true.
        running = true;
        thread.start();
    }

    public static void stopThread() {
        // The loop ends only after its current tick returns; clearing thread does not interrupt
        // it.
        running = false;
        thread = null;
    }

    public final void run() {
        while (running) {
            try {
                currentTime = System.currentTimeMillis();
                // lastTime is updated even in state 8, so leaving that state does not add the
                // paused span; for example, a 5000 ms pause followed by a 16 ms frame adds only
                // 16.
                if (Game.state != 8) {
                    elapsedTime += currentTime - lastTime;
                }
                lastTime = currentTime;
                // Any Throwable from a tick is swallowed so the loop keeps running.
                Game.tick();
            } catch (Throwable th) {
            }
        }
    }

    public static void repaintCanvas() {
        Game.screen.repaint();
        // serviceRepaints() blocks until the pending paint has run, so the frame is drawn before
        // the caller continues.
        Game.screen.serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // The painting flag makes a nested paint call return at once instead of drawing over a
        // frame in progress.
        if (!painting) {
            painting = true;
            Game.directGraphics = DirectUtils.getDirectGraphics(graphics);
            Game.graphics = graphics;
            Game.graphics.setClip(0, 0, canvasWidth, canvasHeight);
            Actor.paint();
            painting = false;
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        Game.recordKey(keyCode);
        // In state 1 any key goes to advancing the intro and sets no key bits.
        if (Game.state == 1) {
            Game.advanceIntro(false);
            return;
        }
        // The pause branch below needs all three conditions: state 3, a pause screen, and key -6.
        // Otherwise -6 just sets bit 131072 like any other mapped key.
        if (Game.state != 3 || !Game.hasPauseScreen || keyCode != -6) {
            switch (keyCode) {
                case -8:
                    keyHeld |= 524288;
                    keyPressedBuffer |= 524288;
                    break;
                case -7:
                    keyHeld |= 262144;
                    keyPressedBuffer |= 262144;
                    break;
                case -6:
                    keyHeld |= 131072;
                    keyPressedBuffer |= 131072;
                    break;
                case 35:
                    keyHeld |= 2048;
                    keyPressedBuffer |= 2048;
                    break;
                case 42:
                    keyHeld |= 1024;
                    keyPressedBuffer |= 1024;
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    // Digits map to bits 0 to 9; for example, key 55 sets 1 << 7 = 128.
                    keyHeld |= 1 << (keyCode - 48);
                    keyPressedBuffer |= 1 << (keyCode - 48);
                    break;
                default:
                    // Only negative codes go through getGameAction. An unmatched non-negative code
                    // sets no bit but still updates lastKeyCode and raises event 4.
                    if (keyCode < 0) {
                        switch (getGameAction(keyCode)) {
                            case UP:
                                keyHeld |= 16384;
                                keyPressedBuffer |= 16384;
                                break;
                            case LEFT:
                                keyHeld |= 4096;
                                keyPressedBuffer |= 4096;
                                break;
                            case RIGHT:
                                keyHeld |= 8192;
                                keyPressedBuffer |= 8192;
                                break;
                            case DOWN:
                                keyHeld |= 32768;
                                keyPressedBuffer |= 32768;
                                break;
                            case FIRE:
                                keyHeld |= 65536;
                                keyPressedBuffer |= 65536;
                                break;
                        }
                    }
                    break;
            }
            // Stamped with the game clock, which stops in state 8, not with wall time.
            lastKeyTime = elapsedTime;
            lastKeyCode = keyCode;
            try {
                Actor.handleEvent(4);
                return;
            } catch (Throwable th) {
                return;
            }
        } else {
            // Left soft key in state 3 switches the game to state 8
            try {
                Actor.handleEvent(2);
            } catch (Exception e2) {
            }
            Game.openScreen(100);
            Game.state = 8;
            // Clearing keyHeld keeps keys pressed before the switch from staying down while in
            // state 8.
            keyHeld = 0;
        }
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -8:
                // Each mask is the complement of the bit set in keyPressed; for example, -524289
                // is ~524288. Only keyHeld is cleared, so a press not yet consumed is still seen
                // once.
                keyHeld &= -524289;
                break;
            case -7:
                keyHeld &= -262145;
                break;
            case -6:
                keyHeld &= -131073;
                break;
            case 35:
                keyHeld &= -2049;
                break;
            case 42:
                keyHeld &= -1025;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                keyHeld &= ~(1 << (keyCode - 48));
                break;
            default:
                if (keyCode < 0) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            keyHeld &= -16385;
                            break;
                        case LEFT:
                            keyHeld &= -4097;
                            break;
                        case RIGHT:
                            keyHeld &= -8193;
                            break;
                        case DOWN:
                            keyHeld &= -32769;
                            break;
                        case FIRE:
                            keyHeld &= -65537;
                            break;
                    }
                }
                break;
        }
        try {
            // Event 5 is raised for every release in any state, and failures are ignored.
            Actor.handleEvent(5);
        } catch (Throwable th) {
        }
    }

    /* Merges buffered presses with held keys and computes which keys were newly pressed */
    public static void updateKeyState() {
        // A key tapped and released between two updates still counts as down for one update,
        // because its bit stays in keyPressedBuffer until here. For example, key 53 (bit value 32)
        // tapped with nothing held gives keyState 32 and keyJustPressed 32; the next update gives
        // keyState 0.
        // keyPressed() holds the screen's lock, so no press lands between this read and reset.
        int keys;
        synchronized (Game.screen) {
            keys = keyPressedBuffer | keyHeld;
            keyPressedBuffer = 0;
        }
        // keyChanged holds the bits that differ from the previous update in either direction, and
        // ANDing it with the new state keeps only the keys that went down.
        keyChanged = keyState ^ keys;
        keyState = keys;
        keyJustPressed = keyState & keyChanged;
    }
}
