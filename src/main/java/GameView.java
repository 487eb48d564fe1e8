/*
 * Runs the game as a full-screen GameCanvas whose own thread calls Game.tick in a loop, adding
 * wall-clock time to elapsedTime except in state 8. Key callbacks record each key as one bit, in
 * heldKeys while it is down and in pressedKeys until the next frame. Once per frame,
 * updateKeyState turns these into changed and just-pressed masks. flushDisplay draws through
 * Actor.paint into the canvas buffer and then shows it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView
  extends GameCanvas
  implements Runnable
{
  public static long now;
  public static long lastTime;
  public static boolean painting;
  public static Thread thread;
  public static boolean running;
  /**
   * Sum of the loop's per-pass deltas (now minus lastTime); stamps such as lastKeyTime are taken
   * on this clock.
   */
  public static long elapsedTime;
  public static int width;
  public static int height;
  public static short spareShort;
  public static int spareInt;
  public static int spareCounter;
  /**
   * Combined mask from the previous updateKeyState, compared against the next one to find changes.
   */
  public static int prevKeyState;
  public static int changedKeys;
  /**
   * Set on press, cleared only by updateKeyState, so a press outlives a quick release.
   */
  public static int pressedKeys;
  /**
   * Set on press and cleared on release, so it tracks keys that are down right now.
   */
  public static int heldKeys;
  public static long lastKeyTime;
  public static int lastKeyCode;
  public static int justPressedKeys;

  public GameView()
    throws Exception
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased instead of only to
    // getKeyState.
    super(false);
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
  }

  public final void startLoop()
  {
    thread = new Thread(this);
    running = true;
    thread.start();
  }

  public static void stopLoop()
  {
    // The loop checks this flag before each pass, so the thread ends after the tick it is running.
    running = false;
    thread = null;
  }

  public final void run()
  {
    // Catching Throwable keeps one failing tick from ending the thread.
    while (running)
      try {
        now = System.currentTimeMillis();
        // Game time does not advance while in state 8
        if (Game.state != 8)
          elapsedTime += (now - lastTime);
        lastTime = now;
        Game.tick();
      } catch (Throwable e) { }
  }

  public static void flushDisplay()
  {
    try
    {
      // Game.graphics must point at the buffer before Actor.paint draws, and flushGraphics then
      // copies that buffer to the screen.
      Game.graphics = ((GameView)(Canvas)Game.screen).getGraphics();
      Actor.paint();

      ((GameView)(Canvas)Game.screen).flushGraphics();

      return;
    } catch (Throwable ignored) {
    }
  }

  public final void paint(Graphics graphics) {
    // painting blocks re-entry while a paint is in progress.
    if (painting) 
    	return;

    painting = true;
    
   
    
    painting = false;
  }

  public final synchronized void keyPressed(int keyCode) {
    Game.recordKey(keyCode);

    // In state 1 a key only advances the intro, and no key bit or timestamp is recorded.
    if (Game.state == 1) {
      Game.advanceIntro(false);
      return;
    }

    // In state 3, with pause screen 100 present (hasPauseScreen), this key opens it in state 8. It
    // clears held keys so nothing stays held into the new state.
    if ((Game.state == 3) && (Game.hasPauseScreen) && (keyCode == -6)) {
      try
      {
        Actor.handleEvent(2);
      } catch (Exception ignored) {
      }
      Game.openScreen(100);
      Game.state = 8;
      heldKeys = 0;
      return;
    }
    // Each key is tracked as one bit in the key masks
    switch (keyCode)
    {
    case -6:
      heldKeys |= 131072;
      pressedKeys |= 131072;
      break;
    case -8:
      heldKeys |= 524288;
      pressedKeys |= 524288;
      break;
    case -7:
      heldKeys |= 262144;
      pressedKeys |= 262144;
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
      // Digits take bits 0 to 9, so '5' (code 53) sets 1 << 5 = 32; '*' is bit 10, '#' bit 11,
      // directions bits 12 to 15, fire bit 16, and codes -6, -7 and -8 bits 17, 18 and 19.
      heldKeys |= 1 << keyCode - 48;
      pressedKeys |= 1 << keyCode - 48;
      break;
    case 35:
      heldKeys |= 2048;
      pressedKeys |= 2048;
      break;
    case 42:
      heldKeys |= 1024;
      pressedKeys |= 1024;
      break;
    default:
      // Only negative codes are mapped through getGameAction; other positive codes set no bit but
      // still update lastKeyTime and lastKeyCode.
      if (keyCode < 0)
        switch (getGameAction(keyCode))
        {
        case RIGHT:
          heldKeys |= 8192;
          pressedKeys |= 8192;
          break;
        case DOWN:
          heldKeys |= 32768;
          pressedKeys |= 32768;
          break;
        case LEFT:
          heldKeys |= 4096;
          pressedKeys |= 4096;
          break;
        case UP:
          heldKeys |= 16384;
          pressedKeys |= 16384;
          break;
        case FIRE:
          heldKeys |= 65536;
          pressedKeys |= 65536;
        }
      break;
    }

    lastKeyTime = elapsedTime;
    lastKeyCode = keyCode;
    
    try
    {
      Actor.handleEvent(4);
    } catch (Throwable ignored) {
    }
  }

  public final void keyReleased(int keyCode) {
    // Only heldKeys is cleared here; pressedKeys keeps the press until updateKeyState runs.
    switch (keyCode)
    {
    case -6:
      heldKeys &= ~131072;
      break;
    case -8:
      heldKeys &= ~524288;
      break;
    case -7:
      heldKeys &= ~262144;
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
      heldKeys &= ~(1 << keyCode - 48);
      break;
    case 35:
      heldKeys &= ~2048;
      break;
    case 42:
      heldKeys &= ~1024;
      break;
    default:
      if (keyCode < 0) {
        switch (getGameAction(keyCode))
        {
        case RIGHT:
          heldKeys &= ~8192;
          break;
        case DOWN:
          heldKeys &= ~32768;
          break;
        case LEFT:
          heldKeys &= ~4096;
          break;
        case UP:
          heldKeys &= ~16384;
          break;
        case FIRE:
          heldKeys &= ~65536;
        }
      }
    }

    try
    {
      Actor.handleEvent(5);
    } catch (Throwable ignored) {
    }
  }

  public static void updateKeyState() {
    // Presses since the last frame are merged with held keys, so a key pressed and released within
    // one frame still counts for that frame.
    // keyPressed() holds the screen's lock, so no press lands between this read and reset.
    int k;
    synchronized (Game.screen) {
      k = pressedKeys | heldKeys;
      pressedKeys = 0;
    }
    // Example: prevKeyState 0b01 and k 0b10 give changed 0b11 and justPressed 0b10, so releases
    // appear in changedKeys but not in justPressedKeys.
    changedKeys = (prevKeyState ^ k);
    prevKeyState = k;
    
    justPressedKeys = (prevKeyState & changedKeys);
  }
}
