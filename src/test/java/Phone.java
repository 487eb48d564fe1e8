import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, as on a phone: its MIDlet class loader defines Game,
 * Actor and GameCanvas and serves their resources, so their static state is reached through
 * those classes.
 */
public class Phone {
    public static Class<?> game, actor, canvas;
    public static DisplayAccess display;

    /**
     * Starts the game with record stores in "memory" or in "file"s. The emulator destroys the
     * previous game, whose save would then reach the new game's store: it is stopped first, and
     * left without its screen table so that it saves nothing.
     */
    public static void start(String rms) throws Exception {
        if (canvas != null) {
            call(canvas, "stopThread");
            set(game, "eventTable", null);
        }
        Headless.main(new String[] { "--quiet", "--rms", rms, "-cp",
                new File("target/classes").toURI().toString(), "Game" });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass();
        actor = game.getClassLoader().loadClass("Actor");
        canvas = game.getClassLoader().loadClass("GameCanvas");
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /* A new game, past the intro, on the main menu */
    public static void menu() throws Exception {
        start("memory");
        waitFor(() -> i(game, "state") == 2);
    }

    /* A new game in level 0: Play, then Start */
    public static void level0() throws Exception {
        menu();
        press(-5);
        press(-5);
        waitFor(() -> i(game, "state") == 3 && get(actor, "player") != null);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out in state " + i(game, "state") + " on screen "
                    + i(game, "currentScreen"), System.currentTimeMillis() < end);
        }
    }

    /**
     * Presses and releases a key, and waits until the emulator's event thread has handed both on
     * and the tick that took the key has ended: two ticks on, no key bit is left or changed.
     */
    public static void press(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        CountDownLatch delivered = new CountDownLatch(1);
        display.getDisplay().callSerially(delivered::countDown);
        delivered.await();
        waitFor(() -> i(canvas, "keyPressedBuffer") == 0 && i(canvas, "keyState") == 0
                && i(canvas, "keyChanged") == 0);
    }

    /* Puts the player at x, y at rest, and waits for its next update, which moves the camera */
    public static void moveTo(int x, int y) throws Exception {
        Object player = get(actor, "player");
        int tick = i(player, "lastTick");
        set(player, "velX", 0);
        set(player, "velY", 0);
        set(player, "posX", x);
        set(player, "posY", y);
        set(player, "posXFixed", x << 16);
        set(player, "posYFixed", y << 16);
        waitFor(() -> i(player, "lastTick") != tick);
    }

    /* The n-th live actor of a kind */
    public static Object actorOf(int kind, int n) throws Exception {
        Object[] actors = (Object[])get(actor, "actors");
        for (int i = 0; i < i(actor, "actorCount"); ++i) {
            if (i(actors[i], "kind") == kind && n-- == 0) {
                return actors[i];
            }
        }
        return null;
    }

    /* A static field of a class, or a field of an object */
    public static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        return type.getField(name).get(owner instanceof Class ? null : owner);
    }

    public static int i(Object owner, String name) throws Exception {
        return ((Number)get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        type.getField(name).set(owner instanceof Class ? null : owner, value);
    }

    /* Calls a method, private ones too; an exception it throws is rethrown as it is */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(owner instanceof Class ? null : owner, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Where the command of item of screen id starts in the screen records, read without the
     * game's shared read position: item pairs of (id, command offset) lie from +15.
     */
    public static int command(int id, int item) throws Exception {
        int base = (Short)call(game, "findEventValue", id);
        return base + shortAt((byte[])get(game, "worldBytes"), base + 15 + item * 4 + 2);
    }

    /* The number in field item of screen id: the digit count at +14, then the digits */
    public static int field(int id, int item) throws Exception {
        byte[] world = (byte[])get(game, "worldBytes");
        int at = command(id, item) + 14;
        int value = 0;
        for (int i = 0; i < shortAt(world, at); ++i) {
            value = value * 10 + world[at + 2 + i];
        }
        return value;
    }

    public static int shortAt(byte[] data, int pos) {
        return (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
    }
}
