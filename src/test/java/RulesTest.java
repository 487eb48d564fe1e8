/*
 * Each test calls the game's methods and fields by reflection through Phone, on one level-0 game
 * that is set up once for the whole class. Its canvas thread is stopped first, so no game tick
 * runs between or during these calls and every change comes only from the test. The tests share
 * that one game. One test switches the state to 2 and sets it back to 3. The checkpoint test
 * rewrites actors and then restarts the level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/* The rules the jobs rest on, called on a game in level 0 whose thread is stopped */
public class RulesTest extends Phone {

    /**
     * The thread is read before stopThread and then joined, so the class's tests start only once
     * the game thread has finished.
     */
    @BeforeClass
    public static void level0Stopped() throws Exception {
        level0();
        Thread thread = (Thread)get(canvas, "thread");
        call(canvas, "stopThread");
        thread.join();
    }

    @Test
    public void fixedPointHelpers() throws Exception {
        // Values are 16.16 fixed point: 98304 is 1.5 and 131072 is 2.0, so the product 196608 is
        // 3.0. Next, 200 times 100 gives 20000 << 16, which fits in an int although the raw
        // product of the operands does not.
        assertEquals(196608, call(game, "mulFixed", 98304, 131072));
        assertEquals(20000 << 16, call(game, "mulFixed", 200 << 16, 100 << 16));
        // Dividing 3.0 by 2.0 gives 1.5, and the sign carries through to -1.5.
        assertEquals(98304, call(game, "divFixed", 196608, 131072));
        assertEquals(-98304, call(game, "divFixed", -196608, 131072));
        // Halves round upward: 1.5 gives 2 and -1.5 gives -1.
        assertEquals(2, call(game, "roundFixed", 98304));
        assertEquals(-1, call(game, "roundFixed", -98304));
        assertEquals(65536, call(game, "crossFixed", 65536, 65536, 0, 0, 65536));
        assertEquals(-1, call(game, "crossFixed", 1, 1, 4, 1, 2));
        // Dividing by zero must raise ArithmeticException, which call rethrows unwrapped.
        try {
            call(game, "divFixed", 65536, 0);
            fail();
        } catch (ArithmeticException e) {
        }
    }

    @Test
    public void formatIntAndParseInt() throws Exception {
        byte[] buffer = new byte[8];
        // formatInt writes a big-endian two-byte digit count, then one byte per digit, and returns
        // the bytes written. For 305 at offset 1 that is 0,3 then 3,0,5, and it returns 5.
        assertEquals(5, call(game, "formatInt", 305, buffer, 1));
        assertArrayEquals(new byte[] { 0, 0, 3, 3, 0, 5, 0, 0 }, buffer);
        assertEquals(305, call(game, "parseInt", buffer, 1));
        assertEquals(6, call(game, "formatInt", 1234, buffer, 0));
        assertArrayEquals(new byte[] { 0, 4, 1, 2, 3, 4 }, java.util.Arrays.copyOf(buffer, 6));
        // Zero is written as one digit, which gives 3 bytes.
        assertEquals(3, call(game, "formatInt", 0, buffer, 0));
        assertEquals(0, call(game, "parseInt", buffer, 0));
        // A negative byte is passed over without raising the place value.
        assertEquals(12, call(game, "parseInt", new byte[] { 0, 3, 1, -1, 2 }, 0));
    }

    @Test
    public void aScoreEntersTheHighScoresOnlyWhenItBeatsOne() throws Exception {
        // Each row holds a score and then the expected five table entries. The rows run in order
        // on one table: 350 goes in below 400 and pushes the last entry out, and 600 takes the
        // top. The tie at 300 and the 0 leave the table unchanged.
        int[][] cases = { { 350, 500, 400, 350, 300, 200 }, { 600, 600, 500, 400, 350, 300 },
                { 300, 600, 500, 400, 350, 300 }, { 0, 600, 500, 400, 350, 300 } };
        for (int[] c : cases) {
            set(actor, "score", c[0]);
            call(actor, "handleEvent", 7);
            for (int i = 0; i < 5; ++i) {
                assertEquals(c[i + 1], field(2, i));
            }
        }
    }

    @Test
    public void keysSetTheirBitsAndUpdateKeyStateTellsNewPresses() throws Exception {
        Object screen = get(game, "screen");
        // Each pair is a key code and its bit. The digit codes 48, 53 and 57 take bits 0, 5 and 9.
        // The other codes take bits 10 to 19 in the order listed.
        int[][] keys = { { 48, 1 }, { 53, 32 }, { 57, 512 }, { 42, 1024 }, { 35, 2048 },
                { -3, 4096 }, { -4, 8192 }, { -1, 16384 }, { -2, 32768 }, { -5, 65536 },
                { -6, 131072 }, { -7, 262144 }, { -8, 524288 } };
        // Out of play, the left soft key is a key like the others.
        set(game, "state", 2);
        // For each key, a press shows in both words on the first update. Only keyState keeps it on
        // the second update, and the release clears it.
        for (int[] key : keys) {
            call(screen, "keyPressed", key[0]);
            call(canvas, "updateKeyState");
            assertEquals(key[1], i(canvas, "keyState"));
            assertEquals(key[1], i(canvas, "keyJustPressed"));
            call(canvas, "updateKeyState");
            assertEquals(key[1], i(canvas, "keyState"));
            assertEquals(0, i(canvas, "keyJustPressed"));
            call(screen, "keyReleased", key[0]);
            call(canvas, "updateKeyState");
            assertEquals(0, i(canvas, "keyState"));
        }
        // A tap between two updates counts for one update.
        call(screen, "keyPressed", 53);
        call(screen, "keyReleased", 53);
        call(canvas, "updateKeyState");
        assertEquals(32, i(canvas, "keyJustPressed"));
        call(canvas, "updateKeyState");
        assertEquals(0, i(canvas, "keyState"));
        set(game, "state", 3);
    }

    @Test
    public void openResourceReadsForwardOnlyAndMovesOnAcrossParts() throws Exception {
        set(game, "resourceStream", call(game, "openResource", "/s", 0));
        assertEquals((short)2, call(game, "readStreamShort"));
        // Sprite 101 lies in /s1, after 100: width 160, height 100, one frame, magenta pixels.
        InputStream stream = (InputStream)call(game, "openResource", "/s", 101);
        set(game, "resourceStream", stream);
        stream.skip(3);
        assertEquals((short)160, call(game, "readStreamShort"));
        assertEquals((short)100, call(game, "readStreamShort"));
        stream.skip(10);
        assertEquals(8, stream.read());
        // Once a later part is open, asking for an index in an earlier part of the same base
        // fails.
        try {
            call(game, "openResource", "/s", 10);
            fail("no way back to an earlier part");
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // Another base starts that base again at part 0.
        set(game, "resourceStream", call(game, "openResource", "/o", 0));
        assertEquals((short)18, call(game, "readStreamShort"));
        // After the switch to /o, index 10 of /s opens again.
        stream = (InputStream)call(game, "openResource", "/s", 10);
        stream.read();
        assertEquals(2, stream.read());
        // A stream that hands over one byte a read still fills the whole block.
        set(game, "resourceStream", new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, 1);
            }
        });
        byte[] block = new byte[3];
        // The whole block must be filled even though this stream hands over one byte per read
        // call.
        call(game, "readStreamBytes", block, 0, 3);
        assertArrayEquals(new byte[] { 1, 2, 3 }, block);
    }

    @Test
    public void theCollisionLayerIsDecodedFromItsRunLengthCodes() throws Exception {
        byte[] tiles = ((byte[][])get(game, "tileMaps"))[0];
        // The layer is 40 columns by 13 rows and is all zero except one tile 3 and a floor row of
        // 1s, with 2s at columns 6 and 7.
        byte[] expected = new byte[40 * 13];
        expected[11 * 40 + 27] = 3;
        for (int column = 0; column < 40; ++column) {
            expected[12 * 40 + column] = (byte)(column == 6 || column == 7 ? 2 : 1);
        }
        assertArrayEquals(expected, tiles);
        short[] cells = ((short[][])get(game, "mapCells"))[0];
        // 640 and 208 are 40 and 13 times 16.
        assertEquals(640, cells[0]);
        assertEquals(208, cells[1]);
    }

    @Test
    public void theCheckpointRecordIsReadBackAsWritten() throws Exception {
        byte[] queue = (byte[])get(actor, "removedActors");
        // Byte 0 of the queue is its count: the count is raised first and the removed actor's
        // result is stored at that new index.
        queue[++queue[0]] = (byte)(int)(Integer)call(actor, "removeActor", actorOf(10, 1));
        Object enemy = actorOf(9, 0);
        set(enemy, "posX", 250);
        set(enemy, "posY", 100);
        set(actorOf(2, 0), "state", 1);
        set(actorOf(3, 0), "state", 0);
        set(actorOf(5, 0), "state", 1);
        // In room 2, whose exit that used switch opened.
        Object room2 = actorOf(1, 1);
        set(room2, "flipped", true);
        set(actor, "focus", room2);
        Object player = get(actor, "player");
        set(player, "posXFixed", 100 << 16 | 5);
        set(player, "posYFixed", 60 << 16);
        int[] values = { 12345, 54321, 7, 4321 };
        String[] names = { "fuel", "shield", "ammo", "score" };
        for (int i = 0; i < 4; ++i) {
            set(actor, names[i], values[i]);
        }
        // Event 10 writes the checkpoint from the state set up above.
        call(actor, "handleEvent", 10);
        // The level restarts from it, as after a death.
        set(actor, "restart", true);
        call(game, "gotoLevel", -1);
        // Ticks run by hand until the restarted level reaches play state 3.
        do {
            call(game, "tick");
        } while (i(game, "state") != 3);
        assertEquals(10, i(actor, "actorCount"));
        assertEquals(2, i(actorOf(10, 1), "sub"));
        assertEquals(250, i(actorOf(9, 0), "posX"));
        assertEquals(100, i(actorOf(9, 0), "posY"));
        assertEquals(1, i(actorOf(2, 0), "state"));
        assertEquals(0x402020, i(actorOf(3, 0), "frameCursor"));
        assertEquals(1, i(actorOf(5, 0), "state"));
        assertEquals(1, i(get(actor, "focus"), "objectId"));
        assertTrue((Boolean)get(get(actor, "focus"), "flipped"));
        // The fraction comes back intact, and the whole y is checked separately.
        assertEquals(100 << 16 | 5, i(get(actor, "player"), "posXFixed"));
        assertEquals(60, i(get(actor, "player"), "posY"));
        for (int i = 0; i < 4; ++i) {
            assertEquals(values[i], i(actor, names[i]));
        }
    }
}
