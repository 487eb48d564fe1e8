/*
 * Runs a MIDlet game whose data, menus, sprites and sounds all live in static fields shared by
 * every method. startApp indexes the packed resource files with loadResources, reads the object,
 * stage, event and world tables through openResource and the readStream helpers, restores saved
 * screen bytes, loads palettes and sprites, then sets state 1; tick and paintFrame branch on state
 * to run the intro, the menu screens, level loading, play and teardown. Menu screens are byte
 * records inside worldBytes, found through eventTable and read or changed in place through one
 * shared read cursor (recordBuffer and readPos) and one write cursor. Leaving a level passes
 * through state 5, which drops map data before switching to the state held in returnState. Sprites
 * sit in 100 parallel slots, sounds in prefetched Players, and saveState and loadState keep the
 * persistent screen records in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static. state selects what tick and paintFrame do: 7 while startApp loads, 1
 * for the image sequence, 2 and 8 for command screens, 3 runs Actor.tick, 4 loads a level, 5
 * drops map data, 6 reloads the "/s" sprites and opens screen 0.
 */
public class Game extends MIDlet implements PlayerListener {
    /**
     * Set by the constructor; handleInput calls destroyApp on it and loadSounds registers it as
     * every Player's listener.
     */
    public static Game midlet;
    public static GameCanvas screen;
    /**
     * One list of sprite ids per level, read from "/o" entry 0; state 4 passes
     * levelSprites[GameCanvas.level] to loadSprites.
     */
    public static short[][] levelSprites;
    /**
     * Raw bytes of "/o" entry 1; stays null when that entry is empty.
     */
    public static byte[] sequenceFrames;
    /**
     * One short array per object from "/o" entry 2; an object whose length is zero or less keeps a
     * null entry, and the whole table stays null when the entry or the object count is zero.
     */
    public static short[][] objectSequences;
    /**
     * objectIds and objectFlags are parallel, one short each per object, read as pairs from the
     * start of "/o" entry 3.
     */
    public static short[] objectIds;
    public static short[] objectFlags;
    /**
     * The rest of "/o" entry 3 after the id and flag pairs.
     */
    public static byte[] objectData;
    /**
     * The stream the readStream helpers consume; it is normally the stream openResource returned,
     * so it is the same object as dataStream and shares its position.
     */
    public static InputStream resourceStream;
    public static boolean firstStart;
    /**
     * recordBuffer and readPos form the read cursor used by readInt, readShort, readByte and
     * skipRead; each read moves readPos forward, so a method that reads elsewhere in the middle of
     * a record must save and restore readPos, as openScreen does.
     */
    public static byte[] recordBuffer;
    public static int readPos;
    /**
     * writeBuffer, writePos and writeCount form the write cursor; writeCount counts bytes since
     * the last setWriteBuffer and is raised by writeInt, writeShort and writeByte, while
     * writeBytes moves only writePos.
     */
    public static byte[] writeBuffer;
    public static int writePos;
    public static short writeCount;
    /**
     * Open stream of the part file named currentResName followed by resVariant; it sits at the
     * start of entry resIndex, which is one past the entry last handed out.
     */
    public static InputStream dataStream;
    public static int resIndex;
    public static int resVariant;
    /**
     * resIds and resEntries are the id table and the (length, offset) pair table of the open part
     * file, taken from the tables loadResources built.
     */
    public static short[] resIds;
    public static int[] resEntries;
    public static String currentResName;
    /**
     * Number of indexed part files; the name and table arrays have 10 slots, so all base names
     * together can index at most 10 files.
     */
    public static int resCount;
    public static String[] resNames;
    public static short[][] resShortTables;
    public static int[][] resIntTables;
    /**
     * Whole data area of a part file indexed with preload set, or null when the file is read from
     * the jar on each open.
     */
    public static byte[][] resBytes;
    /**
     * spriteIds holds the id loaded in each of the 100 slots, -2 for a free slot and -3 for a slot
     * loadSprites is about to free; the other sprite arrays are indexed by the same slot.
     */
    public static short[] spriteIds;
    /**
     * Flag byte of each slot's sprite; the flag with value 2 keeps the sprite loaded when
     * loadSprites swaps sets.
     */
    public static byte[] spriteFlags;
    /**
     * Per slot and frame, the pixels as 4444 ARGB shorts ready for drawPixels.
     */
    public static short[][][] spriteFrames;
    public static short[] spriteWidths;
    public static short[] spriteHeights;
    public static short[][] spriteXs;
    public static short[][] spriteMirroredXs;
    /**
     * Three shorts per frame: y offset, width and height.
     */
    public static short[][] spriteRects;
    /**
     * Color tables from "/s" entry 1; loadSprite maps each pixel byte through one of them.
     */
    public static short[][] palettes;
    /**
     * 48-bit state of the linear congruential generator in random.
     */
    public static long randomSeed;
    /**
     * cameraX and cameraY shift tile layers on screen; drawTileLayer adds them to every tile
     * position.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * tileMaps holds one tile byte per cell for each layer; mapCells holds nine shorts per layer:
     * pixel width, pixel height, tile width, tile height, columns, rows, tile sprite slot, and two
     * more values read from the stream.
     */
    public static byte[][] tileMaps;
    public static short[][] mapCells;
    /**
     * Set to rising values during startApp, loadSprites and level loading, with a repaint after
     * most changes.
     */
    public static int frameTick;
    public static final int loadingWidth;
    public static final int loadingHeight;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Index of the intro image on screen; -1 before the first one.
     */
    public static int introImage;
    public static long introImageTime;
    public static int introImageCount;
    /**
     * The state that state 5 switches to after freeing map data: 4 to load a level, 6 to go back
     * to the menus.
     */
    public static int returnState;
    public static long lastTickTime;
    public static int state;
    /**
     * Sprite ids the menus use, loaded at start and again by state 6.
     */
    public static short[] stageData;
    /**
     * Triples of screen id, offset of its record in worldBytes and record size; findEventValue and
     * the save code walk it in steps of 3.
     */
    public static short[] eventTable;
    /**
     * Every screen record; focus and checkbox changes are written straight into it, and saveState
     * persists the records marked persistent.
     */
    public static byte[] worldBytes;
    /**
     * Pairs of item id and command offset for the open screen; its 30 shorts fit 15 items.
     */
    public static short[] menuItems;
    public static int currentScreen;
    public static int menuBack;
    public static int menuNext;
    public static int menuUp;
    public static int menuDown;
    public static int itemCount;
    public static int commandCount;
    /**
     * Offset of the open screen's record in worldBytes; command offsets are relative to it.
     */
    public static int recordOffset;
    /**
     * focusIndex is the focused item id, focusType the first short of its command and focusOffset
     * its command offset; -1 means nothing is focused.
     */
    public static int focusIndex;
    public static int focusType;
    public static int focusOffset;
    public static boolean hasPauseScreen;
    /**
     * Argument byte of the last action 14 item, set just before Actor.handleEvent(1).
     */
    public static int menuChoice;
    public static boolean soundEnabled;
    /**
     * One prefetched Player per sound entry; soundIds holds pairs of sound id and loop count in
     * the same order, so Player i matches soundIds[2i].
     */
    public static Player[] players;
    /**
     * Id of the sound last started, or -1.
     */
    public static int currentSound;
    public static byte[] soundIds;
    /**
     * Last keys passed to recordKey; keyIndex is the next slot and keyTime when the current
     * sequence began.
     */
    public static int[] keyHistory;
    public static int keyIndex;
    public static long keyTime;
    public static boolean cheatActive;
    public static String versionText;
    /**
     * recordKey compares the four most recent keys with these values; a match toggles cheatActive,
     * which lets drawVersion show versionText.
     */
    public static final int[] cheatCode;
    public static Font font;
    /**
     * Width of versionText in font, used for the black box behind it.
     */
    public static int versionWidth;

    static {
        Game.firstStart = true;
        Game.currentResName = "";
        Game.resNames = new String[10];
        Game.resShortTables = new short[10][];
        Game.resIntTables = new int[10][];
        Game.resBytes = new byte[10][];
        // The seed is scrambled the way java.util.Random scrambles its seed and kept to 48 bits,
        // the width the generator in random works in.
        Game.randomSeed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        // Measured once so paintFrame can center the "loading" text without measuring each frame.
        loadingWidth = Font.getDefaultFont().stringWidth("loading");
        loadingHeight = Font.getDefaultFont().getHeight();
        Game.introImage = -1;
        Game.menuItems = new short[30];
        Game.currentScreen = 0;
        // -1 means no linked screen; handleInput opens a linked screen only when its value is not
        // -1.
        Game.menuBack = -1;
        Game.menuNext = -1;
        Game.menuUp = -1;
        Game.menuDown = -1;
        Game.itemCount = -1;
        Game.commandCount = -1;
        Game.recordOffset = -1;
        // -1 means no focused item, so the first selectItem has no old selected flag to clear.
        Game.focusIndex = -1;
        Game.focusType = -1;
        Game.focusOffset = -1;
        Game.hasPauseScreen = true;
        Game.soundEnabled = true;
        Game.currentSound = -1;
        // Filled with the same value recordKey writes when it clears the history.
        Game.keyHistory = new int[] { 655356, 655356, 655356, 655356 };
        Game.versionText = "G(0.8.9), GP(0.6.8)";
        cheatCode = new int[] { 48, 48, 49, 48 };
        Game.font = Font.getDefaultFont();
        Game.versionWidth = Game.font.stringWidth(Game.versionText);
    }

    /**
     * Linear search for the position of id in objectIds; the loop has no bound, so id must be
     * present or the index runs past the end of the array.
     */
    public static int indexOfId(short id) {
        int i;
        for(i = 0; Game.objectIds[i] != id; ++i) {
        }

        return i;
    }

    /**
     * The canvas is shown and its thread started before startApp, with state 7, so paintFrame
     * shows "loading" and tick repaints it every 200 ms while the resources load. Any Throwable is
     * swallowed.
     */
    public Game() {
        try {
            // Replaces the text set in the static block; drawVersion shows this one.
            Game.versionText = "G: 1.1.8; GP: 0.8.2";
            Game.midlet = this;
            Game.introImage = -1;
            Game.screen = new GameCanvas();
            Display.getDisplay(Game.midlet).setCurrent(Game.screen);
            Game.state = 7;
            Game.screen.startThread();
            return;
        }
        catch(Throwable e) {
            return;
        }
    }

    /**
     * The firstStart guard makes the loading run once, since the platform can call startApp again
     * after pauseApp. Each step depends on earlier ones: the packed files must be indexed before
     * openResource, the sprite tables set up before loadSprites, and eventTable and worldBytes
     * read before loadState, updatePauseScreenFlag and isChecked.
     */
    public void startApp() {
        if(Game.firstStart) {
            try {
                // Indexed without preload, so openResource reads entries of these files from the
                // jar.
                Game.loadResources("/o", false);
                Game.loadResources("/s", false);
                Game.loadResources("/g", false);
                Game.loadSounds();
                Game.frameTick = 10;
                Game.resourceStream = Game.openResource("/o", 0);
                // "/o" entry 0 starts with the object count and the level count, followed by one
                // length-prefixed short list per level.
                short objectCount = Game.readStreamShort();
                Game.levelSprites = new short[Game.readStreamShort()][];
                int i;
                for(i = 0; i < Game.levelSprites.length; ++i) {
                    short length = Game.readStreamShort();
                    Game.levelSprites[i] = new short[length];
                    Game.readShortArray(Game.levelSprites[i], length);
                }

                // findResourceLength returns the entry's byte length. A zero-length entry 1 leaves
                // sequenceFrames null.
                int size = Game.findResourceLength("/o0", (short)1);
                if(size > 0) {
                    Game.sequenceFrames = new byte[size];
                    Game.resourceStream = Game.openResource("/o", 1);
                    Game.readStreamBytes(Game.sequenceFrames, 0, Game.sequenceFrames.length);
                }

                Game.frameTick = 20;
                size = Game.findResourceLength("/o0", (short)2);
                // Both the entry length and the object count must be non-zero, otherwise
                // objectSequences stays null.
                if(size != 0 && objectCount != 0) {
                    Game.objectSequences = new short[objectCount][];
                    Game.resourceStream = Game.openResource("/o", 2);
                    for(i = 0; i < objectCount; ++i) {
                        short length = Game.readStreamShort();
                        if(length > 0) {
                            Game.objectSequences[i] = new short[length];
                            Game.readShortArray(Game.objectSequences[i], length);
                        }
                    }
                }

                if(objectCount != 0) {
                    Game.objectIds = new short[objectCount];
                    Game.objectFlags = new short[objectCount];
                    // Entry 3 holds two shorts per object and then the object data, so the data
                    // length is the entry length minus 4 bytes per object; a 1000-byte entry with
                    // 50 objects leaves 800 bytes.
                    Game.objectData = new byte[Game.findResourceLength("/o0", (short)3) - (objectCount * 4)];
                    Game.resourceStream = Game.openResource("/o", 3);
                    for(i = 0; i < objectCount; ++i) {
                        Game.objectIds[i] = Game.readStreamShort();
                        Game.objectFlags[i] = Game.readStreamShort();
                    }

                    Game.readStreamBytes(Game.objectData, 0, Game.objectData.length);
                }

                // Clears currentResName, so the next openResource starts a fresh file lookup.
                Game.closeResource();
                Game.resourceStream = null;
                Game.frameTick = 30;
                // All 75 actors are created once here and reused by every level.
                Actor.actors = new Actor[75];
                for(i = 0; i < 75; ++i) {
                    Actor.actors[i] = new Actor();
                }

                Game.initSpriteTables();
                Game.resourceStream = Game.openResource("/s", 0);
                // "/s" entry 0 holds the intro image count (the low byte of a short), stageData,
                // the number of event triples, the event table and worldBytes, each
                // length-prefixed.
                Game.introImageCount = ((byte)Game.readStreamShort());
                Game.stageData = new short[Game.readStreamShort()];
                Game.readShortArray(Game.stageData, Game.stageData.length);
                Game.eventTable = new short[Game.readStreamShort() * 3];
                Game.readShortArray(Game.eventTable, Game.eventTable.length);
                Game.worldBytes = new byte[Game.readStreamShort()];
                Game.readStreamBytes(Game.worldBytes, 0, Game.worldBytes.length);
                // Runs after worldBytes and eventTable exist, because it copies saved records over
                // parts of worldBytes.
                Game.loadState();
                Game.updatePauseScreenFlag();
                try {
                    // Sound follows the checked byte of item 0 on screen 1; if that screen or item
                    // cannot be read, the exception leaves soundEnabled true.
                    Game.soundEnabled = Game.isChecked(1, 0);
                }
                catch(Exception e) {
                }

                Game.frameTick = 100;
                // The palettes must be loaded before loadSprites, because loadSprite looks up
                // every pixel in palettes.
                Game.loadPalettes();
                Game.loadSprites(Game.stageData, "/s");
                Game.resourceStream = null;
                Game.frameTick = 100;
                Game.firstStart = false;
                // State 1 starts the intro images.
                Game.state = 1;
                return;
            }
            catch(Throwable e) {
                // On failure state stays 7 and firstStart stays true, so the "loading" text
                // remains.
                return;
            }
        }
    }

    public void pauseApp() {
    }

    /**
     * Saves the screen records first, then stops sound 1 and the canvas thread; notifyDestroyed
     * runs outside the try, so the MIDlet ends even if those steps throw.
     */
    public void destroyApp(boolean unconditional) {
        try {
            Game.saveState();
            Game.stopSound(1);
            GameCanvas.stopThread();
            Game.screen = null;
        }
        catch(Throwable e) {
        }

        this.notifyDestroyed();
        Game.midlet = null;
        System.gc();
    }

    /**
     * An offset of -1 keeps readPos, so only the buffer changes.
     */
    public static void setReadBuffer(byte[] data, int offset) {
        Game.recordBuffer = data;
        if(offset != -1) {
            Game.readPos = offset;
        }
    }

    public static void skipRead(int count) {
        Game.readPos += count;
    }

    public static int readInt() {
        // Big-endian; each byte is masked to 0..255 before shifting so a negative byte does not
        // fill the upper bits with ones.
        return ((Game.recordBuffer[Game.readPos++] & 255) << 24 | (Game.recordBuffer[Game.readPos++] & 255) << 16 | (Game.recordBuffer[Game.readPos++] & 255) << 8 | Game.recordBuffer[Game.readPos++] & 255);
    }

    public static short readShort() {
        // The short cast restores the sign: bytes 0xFF, 0xFE give -2, while bytes 0x01, 0xFF give
        // 511.
        return ((short)((Game.recordBuffer[Game.readPos++] & 255) << 8 | Game.recordBuffer[Game.readPos++] & 255));
    }

    public static byte readByte() {
        return Game.recordBuffer[Game.readPos++];
    }

    /**
     * An offset of -1 keeps writePos; writeCount always restarts at zero.
     */
    public static void setWriteBuffer(byte[] data, int offset) {
        Game.writeBuffer = data;
        if(offset != -1) {
            Game.writePos = offset;
        }

        Game.writeCount = 0;
    }

    public static void writeInt(int value) {
        Game.writeBuffer[Game.writePos++] = ((byte)(value >>> 24 & 255));
        Game.writeBuffer[Game.writePos++] = ((byte)(value >>> 16 & 255));
        Game.writeBuffer[Game.writePos++] = ((byte)(value >>> 8 & 255));
        Game.writeBuffer[Game.writePos++] = ((byte)(value & 255));
        Game.writeCount = ((short)(Game.writeCount + 4));
    }

    public static void writeShort(int value) {
        Game.writeBuffer[Game.writePos++] = ((byte)(value >>> 8 & 255));
        Game.writeBuffer[Game.writePos++] = ((byte)(value & 255));
        Game.writeCount = ((short)(Game.writeCount + 2));
    }

    public static void writeByte(int value) {
        Game.writeBuffer[Game.writePos++] = ((byte)value);
        Game.writeCount = ((short)(Game.writeCount + 1));
    }

    /**
     * Copies length bytes at the cursor; unlike the other writers it leaves writeCount unchanged.
     */
    public static void writeBytes(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, Game.writeBuffer, Game.writePos, length);
        Game.writePos += length;
    }

    public static int readStreamInt() throws Exception {
        // InputStream.read already returns 0..255, so no masking is needed; at end of stream it
        // returns -1, which turns the whole result into -1 instead of throwing.
        return (Game.resourceStream.read() << 24 | Game.resourceStream.read() << 16 | Game.resourceStream.read() << 8 | Game.resourceStream.read());
    }

    public static short readStreamShort() throws Exception {
        // At end of stream both reads return -1, giving -1.
        return ((short)(Game.resourceStream.read() << 8 | Game.resourceStream.read()));
    }

    /**
     * Reads count big-endian shorts from resourceStream into the start of array.
     */
    public static void readShortArray(short[] array, int count) throws Exception {
        int i = 0;
        while(i < count) {
            array[i] = Game.readStreamShort();
            ++i;
        }
    }

    /* A stream may hand over fewer bytes than asked, so reading goes on until length or the end */
    public static void readStreamBytes(byte[] data, int offset, int length) throws Exception {
        int n;
        // At end of stream read returns -1, so the loop stops quietly and the rest of data keeps
        // its old contents.
        while(length > 0 && (n = Game.resourceStream.read(data, offset, length)) > 0) {
            offset += n;
            length -= n;
        }
    }

    /**
     * Indexes the part files baseName + "0", baseName + "1" and so on until one is missing. Each
     * starts with an entry count and then 12 bytes per entry: id, length and offset as ints, which
     * become ids and the (length, offset) pairs in offsets. With preload set the data area is read
     * into resBytes; otherwise the file is closed and later reopened by openResource.
     */
    public static void loadResources(String baseName, boolean preload) throws Exception {
        int part = 0;
        while(true) {
            String name = baseName + part;
            // Resources are looked up through the String class, with absolute names such as "/o0".
            Game.resourceStream = "S".getClass().getResourceAsStream(name);
            if(Game.resourceStream == null) {
                break;
            }

            int entryCount = Game.readStreamInt();
            short[] ids = new short[entryCount];
            int[] offsets = new int[entryCount << 1];
            int i;
            for(i = 0; i < entryCount; ++i) {
                ids[i] = ((short)Game.readStreamInt());
                offsets[i << 1] = Game.readStreamInt();
                offsets[1 + (i << 1)] = Game.readStreamInt();
            }

            if(preload) {
                // The data area runs from the first entry's offset to the end of the last entry;
                // with a 28-byte header and entries at 28 (100 bytes) and 128 (50 bytes) that is
                // 128 + 50 - 28 = 150 bytes. The read starts right after the header, so the first
                // offset must equal the header size.
                Game.readStreamBytes((Game.resBytes[Game.resCount] = new byte[offsets[offsets.length - 1] + offsets[offsets.length - 2] - offsets[1]]), 0, Game.resBytes[Game.resCount].length);
                // offsets become relative to the data that follows the header
                int headerSize = 4 + entryCount * 12;
                // k starts at the last odd index, so only the offset of each pair changes: in the
                // example above offsets 28 and 128 become 0 and 100, their positions in resBytes.
                int k = offsets.length + 1;
                while(true) {
                    k -= 2;
                    if(k < 0) {
                        break;
                    }

                    offsets[k] -= headerSize;
                }
            }

            Game.resNames[Game.resCount] = name;
            Game.resShortTables[Game.resCount] = ids;
            Game.resIntTables[Game.resCount++] = offsets;
            Game.resourceStream.close();
            ++part;
        }
    }

    /**
     * Returns dataStream positioned at the start of the entry with the given id in the part files
     * of name, calling itself once after opening the right file. Entries must be requested in
     * rising offset order, each read to its end, because the skip is measured from the start of
     * entry resIndex; with entries at 28, 128 and 178, opening entry 0 and reading its 100 bytes
     * leaves resIndex 1 at 128, so opening the entry at 178 skips 50 bytes.
     */
    public static InputStream openResource(String name, int index) throws Exception {
        if(name.equals(Game.currentResName)) {
            int entry = Game.resIds.length;
            while(true) {
                --entry;
                if(entry < 0) {
                    break;
                }

                if(index == Game.resIds[entry]) {
                    if(Game.resIndex != entry) {
                        Game.dataStream.skip(Game.resEntries[1 + (entry << 1)] - Game.resEntries[1 + (Game.resIndex << 1)]);
                    }

                    Game.resIndex = entry + 1;
                    return Game.dataStream;
                }
            }

            // The id is not in this part, so the search moves on to the next part file, for
            // example from "/o0" to "/o1".
            ++Game.resVariant;
        }
        else {
            // A new base name starts again at part 0.
            Game.resVariant = 0;
            Game.currentResName = name;
        }

        if(Game.dataStream != null) {
            Game.dataStream.close();
            Game.dataStream = null;
            // The old stream is closed and collected before another file is opened.
            System.gc();
        }

        String fileName = Game.currentResName + Game.resVariant;
        int res = Game.resCount;
        // The part file must have been indexed by loadResources; otherwise res ends at -1 and the
        // table lookups throw.
        while(--res >= 0 && !fileName.equals(Game.resNames[res])) {
        }

        Game.resIds = Game.resShortTables[res];
        Game.resEntries = Game.resIntTables[res];
        Game.resIndex = 0;
        if(Game.resBytes[res] != null) {
            // Preloaded offsets are relative to resBytes and the first is 0, so the byte stream
            // starts at entry 0.
            Game.dataStream = new ByteArrayInputStream(Game.resBytes[res]);
        }
        else {
            Game.dataStream = "S".getClass().getResourceAsStream(fileName);
            // A jar stream starts at the header, so it skips to the first entry's offset.
            Game.dataStream.skip(Game.resEntries[1]);
        }

        // The name now matches currentResName, so the recursive call takes the search branch.
        return Game.openResource(Game.currentResName, index);
    }

    /**
     * dataStream must be open. The null name makes the next openResource call take the new-file
     * branch.
     */
    public static void closeResource() throws Exception {
        Game.dataStream.close();
        Game.dataStream = null;
        Game.resIds = null;
        Game.resEntries = null;
        Game.currentResName = null;
    }

    /**
     * Looks only in the one part file named, such as "/o0", not in later parts. Both the file and
     * the id must be indexed; otherwise the index goes negative and the table access throws.
     */
    public static int findResourceLength(String name, short id) {
        int res = Game.resCount;
        while(--res >= 0 && !name.equals(Game.resNames[res])) {
        }

        int entry = Game.resShortTables[res].length;
        while(--entry >= 0 && id != Game.resShortTables[res][entry]) {
        }

        // Even positions of each pair table hold the lengths.
        return Game.resIntTables[res][entry << 1];
    }

    /**
     * Returns the slot holding id, or -1. The search runs from slot 99 down, so indexOfSprite(-2)
     * gives the highest free slot.
     */
    public static short indexOfSprite(short id) {
        int index = Game.spriteIds.length;
        while(--index >= 0 && id != Game.spriteIds[index]) {
        }

        return ((short)index);
    }

    /**
     * Allocates 100 empty slots and marks each one free with -2.
     */
    public static void initSpriteTables() {
        Game.spriteIds = new short[100];
        Game.spriteFlags = new byte[100];
        Game.spriteWidths = new short[100];
        Game.spriteHeights = new short[100];
        Game.spriteXs = new short[100][];
        Game.spriteFrames = new short[100][][];
        Game.spriteMirroredXs = new short[100][];
        Game.spriteRects = new short[100][];
        int i = 100;
        while(--i >= 0) {
            Game.spriteIds[i] = -2;
        }
    }

    /**
     * Replaces the loaded sprite set with ids: slots whose id is not in ids and whose flag value 2
     * is clear are freed, then every id in ids that is not loaded goes into a free slot. Freeing
     * and System.gc come before loading so the freed memory can hold the new pixels. With no free
     * slot left indexOfSprite returns -1 and the store into spriteIds throws.
     */
    public static void loadSprites(short[] ids, String path) throws Exception {
        Game.frameTick += 10;
        GameCanvas.repaintCanvas();
        short[] loaded = Game.spriteIds;
        // spriteIds is swapped to ids for a moment, so indexOfSprite answers whether a loaded id
        // is still wanted.
        Game.spriteIds = ids;
        int i = loaded.length;
        // mark sprites that are not needed any more and not flagged as persistent
        while(--i >= 0) {
            if(Game.indexOfSprite(loaded[i]) < 0 && (Game.spriteFlags[i] & 2) == 0) {
                loaded[i] = -3;
            }
        }

        // The slot table is restored before freeing and loading.
        Game.spriteIds = loaded;
        int slot = 100;
        while(--slot >= 0) {
            if(Game.spriteIds[slot] == -3) {
                Game.freeSprite(slot);
            }
        }

        System.gc();
        Game.frameTick += 10;
        GameCanvas.repaintCanvas();
        int next = 0;
        while(next < ids.length) {
            if(Game.indexOfSprite(ids[next]) < 0) {
                short free = Game.indexOfSprite((short)-2);
                Game.spriteIds[free] = ids[next++];
                Game.loadSprite(Game.spriteIds[free], free, path);
                continue;
            }

            // The id is already in a slot and is left as it is.
            ++next;
        }

        Game.frameTick += 10;
        GameCanvas.repaintCanvas();
    }

    /**
     * Each frame has three rect values: y offset, width and height, with width also used as scan
     * length. For frame 2, k is 6 and the part is drawn at (x + offset, y + rects[6]) with size
     * rects[7] by rects[8]. A non-zero transform takes the x offset from spriteMirroredXs, which
     * holds the mirrored offsets.
     */
    public static void drawSpritePart(int id, int frame, int x, int y, int transform) {
        short offsetX = (transform == 0 ? Game.spriteXs : Game.spriteMirroredXs)[id][frame];
        short[] rects = Game.spriteRects[id];
        int k;
        Game.directGraphics.drawPixels(Game.spriteFrames[id][frame], true, 0, rects[(k = frame + (frame << 1)) + 1], x + offsetX, y + rects[k++], rects[k++], rects[k], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        Game.graphics.setColor(33023);
    }

    /**
     * Marks the slot free and drops its frame arrays; spriteFlags, spriteWidths and spriteHeights
     * keep their old values until loadSprite overwrites them.
     */
    public static void freeSprite(int index) {
        Game.spriteIds[index] = -2;
        Game.spriteRects[index] = null;
        Game.spriteMirroredXs[index] = null;
        Game.spriteXs[index] = null;
        Game.spriteFrames[index] = null;
    }

    /**
     * Entry layout is a skipped byte, a flags byte, and a palette index into palettes. Then come
     * the sprite width, height and frame count, four shorts per frame, and finally one
     * palette-index byte per pixel for each frame in order.
     */
    public static void loadSprite(short id, short index, String path) throws Exception {
        Game.resourceStream = Game.openResource(path, id);
        Game.resourceStream.read();
        int flags = Game.resourceStream.read();
        Game.spriteFlags[index] = ((byte)flags);
        int paletteIndex = Game.resourceStream.read();
        short[] palette = Game.palettes[paletteIndex];
        short width = Game.spriteWidths[index] = Game.readStreamShort();
        Game.spriteHeights[index] = Game.readStreamShort();
        int count = Game.readStreamShort();
        short frameCount = ((short)count);
        short[] xs = Game.spriteXs[index] = new short[count];
        short[] ys = Game.spriteMirroredXs[index] = new short[count];
        // The frame table is read from the last frame to the first, and within a frame as height,
        // width, x offset and y offset, filling rects from its end.
        int pos = count + count + count;
        short[] rects = Game.spriteRects[index] = new short[pos];
        // The mirrored offset is sprite width minus frame width minus x offset: width 32, frame
        // width 10 and x 4 give 18, so the frame sits as far from the right edge as it did from
        // the left.
        while(--count >= 0) {
            --pos;
            rects[pos] = Game.readStreamShort();
            --pos;
            // offset used when the frame is drawn mirrored
            ys[count] = ((short)(width - (rects[pos] = Game.readStreamShort()) - (xs[count] = Game.readStreamShort())));
            --pos;
            rects[pos] = Game.readStreamShort();
        }

        Game.spriteFrames[index] = new short[frameCount][];
        // rectPos starts at frame 0's width; two reads take width and height, and the extra step
        // skips the next frame's y offset, so frame 1 reads rects[4] and rects[5].
        int rectPos = 1;
        for(int frame = 0; frame < frameCount; ++frame) {
            int pixelCount;
            short[] pixels;
            Game.spriteFrames[index][frame] = pixels = new short[pixelCount = rects[rectPos++] * rects[rectPos++]];
            int pixel = 0;
            while(--pixelCount >= 0) {
                // Each byte indexes the palette, so a byte past the palette's end, or -1 at end of
                // stream, throws.
                pixels[pixel++] = palette[Game.resourceStream.read()];
            }

            ++rectPos;
        }
    }

    /**
     * Reads "/s" entry 1: a count byte, then per palette a byte holding its size minus one and
     * that many colors. Colors fill from the last index down, so with a size byte of 15 the
     * palette has 16 entries and the first short read goes to index 15.
     */
    public static void loadPalettes() throws Exception {
        Game.resourceStream = Game.openResource("/s", 1);
        int count = Game.resourceStream.read();
        Game.palettes = new short[count][];
        int i = 0;
        while(i < count) {
            int length = Game.resourceStream.read() + 1;
            Game.palettes[i] = new short[length];
            while(--length >= 0) {
                Game.palettes[i][length] = Game.readStreamShort();
            }

            ++i;
        }
    }

    /**
     * Uses the same 48-bit linear congruential step as java.util.Random and takes the top 31 bits.
     * A bound of 0 is treated as 1, which always gives 0.
     */
    public static int random(int bound) {
        if(bound == 0) {
            bound = 1;
        }

        int value;
        int result;
        do {
            Game.randomSeed = Game.randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
            value = ((int)(Game.randomSeed >>> 17));
            result = value % bound;
        }
        while(value - result + (bound - 1) < 0);

        return result;
    }

    /**
     * Draws only the tiles of layer index that meet the visible window, row by row. A cell byte of
     * 0 is empty, and a byte n draws frame n - 1 of the layer's tile sprite at the tile's position
     * plus that frame's x and y offsets.
     */
    public static void drawTileLayer(int index) {
        // The window in layer coordinates undoes the graphics translation and the camera. It then
        // extends by GameCanvas.frameWidth across and GameCanvas.frameHeight down.
        int left = -Game.graphics.getTranslateX() - Game.cameraX;
        int top = -Game.graphics.getTranslateY() - Game.cameraY;
        int right = left + GameCanvas.frameWidth;
        int bottom = top + GameCanvas.frameHeight;
        byte[] map = Game.tileMaps[index];
        short[] cell = Game.mapCells[index];
        short columns = cell[4];
        short tileWidth = cell[2];
        short tileHeight = cell[3];
        short[][] frames = Game.spriteFrames[cell[6]];
        short[] rects = Game.spriteRects[cell[6]];
        short[] xs = Game.spriteXs[cell[6]];
        // Example: tile width 16 and left 40 give first column 2; a right edge of 200 inside a
        // 320-pixel layer gives last column 199 / 16 = 12, while a right edge past the layer
        // clamps to the last column.
        int firstColumn = left > 0 ? left / tileWidth : 0;
        int row = top > 0 ? top / tileHeight : 0;
        int lastColumn = right > cell[0] ? columns - 1 : (right - 1) / tileWidth;
        int lastRow = bottom > cell[1] ? cell[5] - 1 : (bottom - 1) / tileHeight;
        // rowBase is the map index of the row's first cell.
        int rowBase = row * columns;
        // Tile positions are turned back into drawing coordinates by adding the camera offset.
        int startX = firstColumn * tileWidth + Game.cameraX;
        int drawY = row * tileHeight + Game.cameraY;
        for(; row <= lastRow; ++row) {
            int drawX = startX;
            for(int column = firstColumn; column <= lastColumn; ++column) {
                int tile = map[rowBase + column] - 1;
                if(tile >= 0) {
                    int k;
                    Game.directGraphics.drawPixels(frames[tile], true, 0, rects[(k = tile + (tile << 1)) + 1], drawX + xs[tile], drawY + rects[k++], rects[k++], rects[k], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                drawX += tileWidth;
            }

            rowBase += columns;
            drawY += tileHeight;
        }
    }

    /**
     * Reads all layers of the current level from "/o" entry GameCanvas.level + 256, last layer
     * first. The tile sprites must already be loaded, because each layer's sprite id is turned
     * into a slot and its tile size read from the sprite tables. The stream is left at the end of
     * the layers, and tick reads the actor data that follows from the same stream.
     */
    public static void loadMapTable() throws Exception {
        Game.resourceStream = Game.openResource("/o", GameCanvas.level + 256);
        int layer = Game.readStreamShort();
        Game.tileMaps = new byte[layer][];
        Game.mapCells = new short[layer][9];
        while(--layer >= 0) {
            // Fields are read in stream order: tile sprite id (turned into its slot), columns,
            // rows and two more shorts; the tile size then comes from the sprite, and the pixel
            // size is tile size times count, so 16-pixel tiles in 20 columns give 320.
            Game.mapCells[layer][6] = Game.indexOfSprite(Game.readStreamShort());
            Game.mapCells[layer][4] = Game.readStreamShort();
            Game.mapCells[layer][5] = Game.readStreamShort();
            Game.mapCells[layer][7] = Game.readStreamShort();
            Game.mapCells[layer][8] = Game.readStreamShort();
            Game.mapCells[layer][2] = Game.spriteWidths[Game.mapCells[layer][6]];
            Game.mapCells[layer][3] = Game.spriteHeights[Game.mapCells[layer][6]];
            Game.mapCells[layer][0] = ((short)(Game.mapCells[layer][2] * Game.mapCells[layer][4]));
            Game.mapCells[layer][1] = ((short)(Game.mapCells[layer][3] * Game.mapCells[layer][5]));
            int pos = 0;
            short length = Game.readStreamShort();
            byte[] tiles = Game.tileMaps[layer] = new byte[length];
            // run-length data: a code of 2 or more is a run of empty tiles,
            // otherwise 2 - code literal bytes follow
            while(pos < length) {
                // The cast makes the code signed: 5 writes five zeros, 1 reads one literal byte, 0
                // reads two and -3 reads five.
                int code = (byte)Game.resourceStream.read();
                if(code >= 2) {
                    while(--code >= 0) {
                        tiles[pos++] = 0;
                    }

                    continue;
                }

                int literal = 2 - code;
                Game.readStreamBytes(tiles, pos, literal);
                pos += literal;
            }
        }
    }

    /**
     * Shows the next image of the startup sequence in sprite slot 0 every 3 seconds, or at once
     * when force is set. The first call loads id 100, because introImage starts at -1. After
     * introImageCount images the slot is freed and screen 0, the main menu, opens.
     */
    public static void advanceIntro(boolean force) {
        if(GameCanvas.elapsedTime - Game.introImageTime > 3000L || force) {
            Game.introImageTime = GameCanvas.elapsedTime;
            ++Game.introImage;
            if(Game.introImage >= Game.introImageCount) {
                Game.freeSprite(0);
                Game.playSound(1);
                Game.openScreen(0);
                Game.state = 2;
                return;
            }

            // The previous image's pixels are dropped and collected before the next one is read
            // into the same slot.
            Game.spriteFrames[0] = null;
            System.gc();
            try {
                Game.loadSprite(((short)(Game.introImage + 100)), (short)0, "/s");
                GameCanvas.repaintCanvas();
            }
            catch(Throwable e) {
            }
        }
    }

    /**
     * Draws the frame for the current state. States 2 and 8 skip the black clear, so drawCommands
     * draws over the previous frame; state 3 gets only the clear from this method.
     */
    public static void paintFrame() {
        if(Game.state != 2 && Game.state != 8) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }

        switch(Game.state) {
            case 1: {
                // Centers intro frame 0: a 100-pixel-wide image on a 240-pixel canvas starts at x
                // 70.
                Game.drawSpritePart(0, 0, (GameCanvas.canvasWidth - Game.spriteWidths[0]) / 2, (GameCanvas.canvasHeight - Game.spriteHeights[0]) / 2, 0);
                return;
            }
            case 2: 
            case 8: {
                Game.drawCommands();
                Game.drawVersion();
                return;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                Game.graphics.setColor(255, 255, 255);
                Game.graphics.drawString("loading", (GameCanvas.canvasWidth - Game.loadingWidth) / 2, (GameCanvas.canvasHeight - Game.loadingHeight) / 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    /**
     * Passing -1 keeps GameCanvas.level, restarting the current level. The detour through state 5
     * frees the old map before state 4 loads the new one.
     */
    public static void gotoLevel(int index) {
        Game.stopSound(1);
        Game.returnState = 4;
        if(index != -1) {
            GameCanvas.level = ((short)index);
        }

        Game.state = 5;
    }

    /**
     * Sends event 7 to the actors before state 5 frees the map and state 6 reloads the menu
     * sprites.
     */
    public static void returnToMenu() throws Exception {
        Actor.handleEvent(7);
        Game.returnState = 6;
        Game.state = 5;
    }

    public static final void tick() throws Exception {
        // Runs first so handleInput sees this tick's keyJustPressed bits.
        GameCanvas.updateKeyState();
        switch(Game.state) {
            case 1: {
                Game.advanceIntro(false);
                break;
            }
            case 2: 
            case 8: {
                Game.handleInput();
                break;
            }
            case 3: {
                Actor.tick();
                break;
            }
            // Order matters here. The level's sprites load first, then loadMapTable, which needs
            // their tile sizes, then the actor data read straight on from the map entry's stream.
            case 4: {
                Game.frameTick = 0;
                GameCanvas.repaintCanvas();
                Game.loadSprites(Game.levelSprites[GameCanvas.level], "/g");
                Game.frameTick = 60;
                GameCanvas.repaintCanvas();
                Game.loadMapTable();
                Game.frameTick = 90;
                GameCanvas.repaintCanvas();
                // Reads 11 pairs of shorts into actorRanges, from pair 10 down to 0.
                int i = 11;
                while(--i >= 0) {
                    Actor.actorRanges[i << 1] = Game.readStreamShort();
                    Actor.actorRanges[(i << 1) + 1] = Game.readStreamShort();
                }

                // Actor.actorCount actors are set up from the last to the first.
                Actor.actorCount = Game.readStreamShort();
                int entity = Actor.actorCount;
                while(--entity >= 0) {
                    Actor.actors[entity].setup();
                }

                Actor.handleEvent(6);
                // State 3 runs the level from the next tick.
                Game.state = 3;
                break;
            }
            case 5: {
                if(Game.tileMaps != null) {
                    int i = Game.tileMaps.length;
                    while(--i >= 0) {
                        // Each layer is dropped before its array, so the map memory can be
                        // collected before the next level or the menus load.
                        Game.tileMaps[i] = null;
                    }

                    Game.tileMaps = null;
                }

                if(Game.mapCells != null) {
                    int i = Game.mapCells.length;
                    while(--i >= 0) {
                        Game.mapCells[i] = null;
                    }

                    Game.mapCells = null;
                }

                // returnState is set before this state is entered, by gotoLevel (4) or returnToMenu
                // (6).
                Game.state = Game.returnState;
                break;
            }
            case 6: {
                Game.loadSprites(Game.stageData, "/s");
                Game.playSound(1);
                Game.openScreen(0);
                Game.state = 2;
                break;
            }
            case 7: {
                // Repaints at most every 200 ms while startApp is still loading.
                if(GameCanvas.elapsedTime - Game.lastTickTime > 200L) {
                    Game.lastTickTime = GameCanvas.elapsedTime;
                    GameCanvas.repaintCanvas();
                }
            }
        }
    }

    /**
     * Returns the record offset for screen id; the search has no bound, so the id must be in
     * eventTable.
     */
    public static short findEventValue(int id) {
        int i;
        for(i = 0; Game.eventTable[i] != id; i += 3) {
        }

        return Game.eventTable[i + 1];
    }

    /**
     * Packs every record whose persistence byte (byte 2) is non-zero into one buffer as a size
     * short followed by the record bytes, in eventTable order, and stores it as the record of
     * store "mn". Two persistent records of 40 and 12 bytes give 2 + 40 + 2 + 12 = 56 bytes.
     */
    public static void saveState() {
        byte[] data = new byte[Game.worldBytes.length];
        Game.setWriteBuffer(data, 0);
        int i;
        for(i = 0; i < Game.eventTable.length; i += 3) {
            Game.setReadBuffer(Game.worldBytes, Game.eventTable[i + 1]);
            short size = Game.eventTable[i + 2];
            Game.skipRead(2);
            if(Game.readByte() != 0) {
                Game.writeShort(size);
                Game.writeBytes(Game.worldBytes, Game.eventTable[i + 1], size);
            }
        }

        Game.saveRecord("mn", data, 0, Game.writePos);
    }

    /**
     * Copies saved records back in the same eventTable order, using the persistence bytes in the
     * current worldBytes to decide which records were saved. A missing or empty store changes
     * nothing; a size that does not match the current record stops the restore and keeps the
     * records already copied.
     */
    public static void loadState() {
        int length = Game.loadRecord("mn");
        if(length == 0) {
            return;
        }

        // loadRecord left the saved bytes in recordBuffer.
        byte[] data = Game.recordBuffer;
        int pos = 0;
        int i;
        for(i = 0; i < Game.eventTable.length; i += 3) {
            Game.setReadBuffer(Game.worldBytes, Game.eventTable[i + 1]);
            short size = Game.eventTable[i + 2];
            Game.skipRead(2);
            if(Game.readByte() != 0) {
                int storedSize = ((data[pos++] & 255) << 8 | data[pos++] & 255);
                if(storedSize != size) {
                    return;
                }

                System.arraycopy(data, pos, Game.worldBytes, Game.eventTable[i + 1], size);
                pos += size;
            }
        }
    }

    /**
     * A screen record at recordOffset begins with a short: commands start that many bytes after
     * it. Then follow a persistence byte and shorts menuBack, menuNext, menuUp, menuDown,
     * itemCount and commandCount (the number of draw commands). Last come itemCount pairs of item
     * id and command offset. A command starts with type, x, y, and its byte 6 is the selected flag.
     */
    public static void openScreen(int dialog) {
        Game.currentScreen = dialog;
        Game.recordOffset = Game.findEventValue(dialog);
        Game.setReadBuffer(Game.worldBytes, Game.recordOffset);
        Game.readShort();
        Game.readByte();
        Game.menuBack = Game.readShort();
        Game.menuNext = Game.readShort();
        Game.menuUp = Game.readShort();
        Game.menuDown = Game.readShort();
        Game.itemCount = Game.readShort();
        Game.commandCount = Game.readShort();
        short selected = -1;
        int item = 0;
        int slot = 0;
        while(item < Game.itemCount) {
            short itemId = Game.menuItems[slot] = Game.readShort();
            short itemOffset = Game.readShort();
            Game.menuItems[1 + slot] = itemOffset;
            // readPos is saved because checking the item's command moves the shared cursor away
            // from the pair list.
            int savedPos = Game.readPos;
            Game.readPos = itemOffset + Game.recordOffset;
            Game.skipRead(6);
            if(Game.readByte() == 1) {
                selected = itemId;
            }

            Game.readPos = savedPos;
            ++item;
            slot += 2;
        }

        // The last item with its flag set wins; force keeps selectItem from clearing a flag
        // through focusIndex, which still refers to the previous screen.
        if(selected != -1) {
            Game.selectItem(selected, true);
            return;
        }

        // With no selected item, focus is cleared and handleInput reacts only to the screen links.
        Game.focusIndex = -1;
        Game.focusType = -1;
    }

    /**
     * Returns the command offset of item id on the open screen; the id must be present, as the
     * search has no bound.
     */
    public static int findMenuItem(int id) {
        int i;
        for(i = 0; Game.menuItems[i] != id; i += 2) {
        }

        return Game.menuItems[i + 1];
    }

    /**
     * base + 11 holds itemCount, followed by commandCount and the (id, offset) pairs. Returns the
     * offset for key, or -1.
     */
    public static int readEntryValue(int base, int key) {
        Game.setReadBuffer(Game.worldBytes, base);
        // The 11 bytes are the leading short, the persistence byte and the four link shorts.
        Game.skipRead(11);
        short count = Game.readShort();
        Game.skipRead(2);
        int i = 0;
        while(i < count) {
            short entryKey = Game.readShort();
            short entryValue = Game.readShort();
            if(key == entryKey) {
                return entryValue;
            }

            ++i;
        }

        return -1;
    }

    /**
     * Returns the first short of item key's command on screen eventId, which is its type;
     * moveFocusPrev and moveFocusNext use it to pass over type 7 items.
     */
    public static int readEntryShort(int eventId, int key) {
        short base = Game.findEventValue(eventId);
        int offset = Game.readEntryValue(base, key);
        Game.setReadBuffer(Game.worldBytes, offset + base);
        return Game.readShort();
    }

    /**
     * Moves the focus on the open screen to item: clears the old item's selected byte unless force
     * is set, sets the new one and reads the new type. Writes go through the write cursor, so
     * readPos stays at recordOffset until skipRead moves it to the command.
     */
    public static void selectItem(int item, boolean force) {
        if(Game.itemCount == 0) {
            Game.focusIndex = -1;
            return;
        }

        Game.setReadBuffer(Game.worldBytes, Game.recordOffset);
        if(Game.focusIndex != -1 && !force) {
            Game.setWriteBuffer(Game.worldBytes, Game.recordOffset + Game.findMenuItem(Game.focusIndex) + 6);
            Game.writeByte(0);
        }

        Game.focusOffset = Game.findMenuItem(item);
        Game.setWriteBuffer(Game.worldBytes, Game.recordOffset + Game.focusOffset + 6);
        Game.writeByte(1);
        Game.skipRead(Game.focusOffset);
        Game.focusType = Game.readShort();
        Game.focusIndex = item;
    }

    /**
     * Reads the length-prefixed field at byte 14 of item field's command on screen eventId. With a
     * null buffer it only returns the length; otherwise it copies the two-byte prefix and length
     * bytes to buffer at offset. The layout is the one formatInt writes and drawCommands type 7
     * draws from.
     */
    public static int readRecordField(int eventId, int field, byte[] buffer, int offset) {
        short base = Game.findEventValue(eventId);
        int entry = Game.readEntryValue(base, field);
        Game.setReadBuffer(Game.worldBytes, base + entry + 14);
        short length = Game.readShort();
        if(buffer == null) {
            return length;
        }

        System.arraycopy(Game.worldBytes, Game.readPos - 2, buffer, offset, length + 2);
        return length;
    }

    /**
     * Copies a length-prefixed field back into byte 14 of the item's command. The length comes
     * from buffer's first two bytes, and that many bytes plus the prefix are copied from offset.
     */
    public static void writeRecordField(int eventId, int field, byte[] buffer, int offset) {
        short base = Game.findEventValue(eventId);
        int entry = Game.readEntryValue(base, field);
        System.arraycopy(buffer, offset, Game.worldBytes, base + entry + 14, ((buffer[0] & 255) << 8 | buffer[1] & 255) + 2);
    }

    /**
     * Returns the checked byte (byte 9) of item field on screen eventId, the byte handleInput
     * flips and drawCommands type 5 reads.
     */
    public static boolean isChecked(int eventId, int field) {
        short base = Game.findEventValue(eventId);
        int entry = Game.readEntryValue(base, field);
        Game.setReadBuffer(Game.worldBytes, base + entry + 9);
        if(Game.readByte() != 0) {
            return true;
        }

        return false;
    }

    /**
     * hasPauseScreen is true only when eventTable has screen 100, the pause menu.
     */
    public static final void updatePauseScreenFlag() {
        Game.hasPauseScreen = true;
        int i = 0;
        while(i < Game.eventTable.length) {
            if(Game.eventTable[i] == 100) {
                return;
            }

            i += 3;
        }

        Game.hasPauseScreen = false;
    }

    /**
     * Moves focus to the previous item. Before the first item, it switches to menuUp's screen
     * and focuses its last item when that is set, otherwise it wraps to the last item.
     */
    public static void moveFocusPrev() {
        int item = Game.focusIndex - 1;
        if(item < 0) {
            if(Game.menuUp != -1) {
                Game.openScreen(Game.menuUp);
                if(Game.itemCount > 0) {
                    Game.selectItem(Game.itemCount - 1, false);
                }

                return;
            }

            if(Game.menuUp == -1) {
                item = Game.itemCount - 1;
            }
            else {
                item = 0;
            }
        }

        // type 7 items cannot take the focus
        if(Game.readEntryShort(Game.currentScreen, item) == 7) {
            // The type 7 item is selected first so the recursive call steps on from it.
            Game.selectItem(item, false);
            Game.moveFocusPrev();
            return;
        }

        Game.selectItem(item, false);
    }

    /**
     * Past the last item, it switches to menuDown's screen and focuses its first item when that is
     * set. Otherwise it wraps to 0, or stays on the last item when menuUp is set.
     */
    public static void moveFocusNext() {
        int item = Game.focusIndex + 1;
        if(item >= Game.itemCount) {
            if(Game.menuDown != -1) {
                Game.openScreen(Game.menuDown);
                if(Game.itemCount > 0) {
                    Game.selectItem(0, false);
                }

                return;
            }

            if(Game.menuUp == -1) {
                item = 0;
            }
            else {
                --item;
            }
        }

        if(Game.readEntryShort(Game.currentScreen, item) == 7) {
            // Selecting the skipped item makes the recursive call continue past it.
            Game.selectItem(item, false);
            Game.moveFocusNext();
            return;
        }

        Game.selectItem(item, false);
    }

    /**
     * Only focus types 3, 4 and 5 react to keys. Handled key bits are cleared so the screen-switch
     * checks below do not fire for the same press. For other focus types the bits stay set, and
     * those checks switch to menuUp, menuDown or menuNext.
     */
    public static void handleInput() throws Exception {
        switch(Game.focusType) {
            case 3: 
            case 4: 
            case 5: {
                if((GameCanvas.keyJustPressed & 0x4004) != 0) {
                    GameCanvas.keyJustPressed &= ~0x4004;
                    Game.moveFocusPrev();
                }

                if((GameCanvas.keyJustPressed & 0x8100) != 0) {
                    GameCanvas.keyJustPressed &= ~0x8100;
                    Game.moveFocusNext();
                }

                if((GameCanvas.keyJustPressed & 0x30020) != 0) {
                    // The focused command's byte 7 is the action and byte 8 its argument.
                    Game.setReadBuffer(Game.worldBytes, Game.recordOffset + Game.focusOffset);
                    Game.skipRead(7);
                    byte action = Game.readByte();
                    byte argument = Game.readByte();
                    GameCanvas.keyJustPressed &= ~0x30020;
                    switch(action) {
                        case 10: 
                        case 14: 
                        case 17: {
                            // For a checkbox item (type 5) any of these actions flips byte 9;
                            // action 17 also switches sound.
                            if(Game.focusType == 5) {
                                Game.setReadBuffer(Game.worldBytes, Game.recordOffset + Game.focusOffset + 9);
                                int checked = Game.readByte() == 0 ? 1 : 0;
                                Game.setWriteBuffer(Game.worldBytes, Game.recordOffset + Game.focusOffset + 9);
                                Game.writeByte(checked);
                                if(action == 17) {
                                    if(checked != 0) {
                                        Game.soundEnabled = true;
                                        Game.playSound(1);
                                    }
                                    else {
                                        // stopSound does nothing once sound is off, so it runs
                                        // before soundEnabled is cleared; likewise soundEnabled is
                                        // set before playSound above.
                                        Game.stopSound(1);
                                        Game.soundEnabled = false;
                                    }
                                }
                            }

                            if(action == 14) {
                                // menuChoice carries the argument to the actors.
                                Game.menuChoice = argument;
                                Actor.handleEvent(1);
                            }
                            break;
                        }
                        case 11: {
                            // Returns without the link checks or a repaint.
                            Game.openScreen(argument);
                            return;
                        }
                        case 12: {
                            // An argument of -1 restarts the current level.
                            Game.gotoLevel(argument);
                            break;
                        }
                        case 13: {
                            Game.midlet.destroyApp(true);
                            break;
                        }
                        case 15: {
                            Game.returnToMenu();
                            break;
                        }
                        case 16: {
                            Actor.handleEvent(3);
                            // Resumes play after event 3.
                            Game.state = 3;
                            break;
                        }
                    }
                }
            }
        }

        // These bits are still set here only when the focused item did not handle the press.
        if((GameCanvas.keyJustPressed & 0x4004) != 0 && Game.menuUp != -1) {
            Game.openScreen(Game.menuUp);
        }

        if((GameCanvas.keyJustPressed & 0x8100) != 0 && Game.menuDown != -1) {
            Game.openScreen(Game.menuDown);
        }

        if((GameCanvas.keyJustPressed & 0x30020) != 0 && Game.menuNext != -1) {
            Game.openScreen(Game.menuNext);
        }

        // The back bit is always cleared; it opens menuBack when that link is set.
        if((GameCanvas.keyJustPressed & 0x40000) != 0) {
            GameCanvas.keyJustPressed &= ~0x40000;
            if(Game.menuBack != -1) {
                Game.openScreen(Game.menuBack);
            }
        }

        GameCanvas.repaintCanvas();
    }

    /**
     * Draws commandCount commands, starting after the skip given by the record's first short. Each
     * command begins with type, x and y. An unknown type consumes only those six bytes, so any
     * further data it has is read as the next command.
     */
    public static void drawCommands() {
        Game.setReadBuffer(Game.worldBytes, Game.recordOffset);
        Game.skipRead(Game.readShort());
        int remaining = Game.commandCount;
        while(true) {
            int current = remaining;
            remaining = current - 1;
            if(current == 0) {
                return;
            }

            short type = Game.readShort();
            short x = Game.readShort();
            short y = Game.readShort();
            switch(type) {
                case 1: {
                    // Type 1 is a sprite id followed by the entries drawEntries reads.
                    Game.drawEntries(x, y, Game.indexOfSprite(Game.readShort()));
                    continue;
                }
                case 2: {
                    short sprite = Game.indexOfSprite(Game.readShort());
                    Game.drawSpritePart(sprite, 0, x, y, 0);
                    continue;
                }
                case 3: {
                    // Types 3 to 5 read the selected byte at 6 and skip the action and argument
                    // bytes.
                    byte selected = Game.readByte();
                    Game.skipRead(2);
                    short normal = Game.indexOfSprite(Game.readShort());
                    short focused = Game.indexOfSprite(Game.readShort());
                    Game.drawEntries(x, y, selected == 0 ? normal : focused);
                    continue;
                }
                case 4: {
                    byte selected = Game.readByte();
                    Game.skipRead(2);
                    short normal = Game.readShort();
                    // A normal sprite of -1 means nothing is drawn while the item is not selected.
                    if(normal != -1) {
                        normal = Game.indexOfSprite(normal);
                    }

                    short focused = Game.indexOfSprite(Game.readShort());
                    short sprite = selected == 0 ? normal : focused;
                    if(sprite != -1) {
                        Game.drawSpritePart(sprite, 0, x, y, 0);
                    }

                    continue;
                }
                case 5: {
                    byte selected = Game.readByte();
                    Game.skipRead(2);
                    // Byte 9 is the checked flag handleInput flips.
                    byte checked = Game.readByte();
                    short checkedNormal = Game.indexOfSprite(Game.readShort());
                    short checkedFocused = Game.indexOfSprite(Game.readShort());
                    short uncheckedNormal = Game.indexOfSprite(Game.readShort());
                    short uncheckedFocused = Game.indexOfSprite(Game.readShort());
                    short sprite;
                    if(checked == 0) {
                        sprite = selected == 0 ? uncheckedNormal : uncheckedFocused;
                    }
                    else {
                        sprite = selected == 0 ? checkedNormal : checkedFocused;
                    }

                    Game.drawSpritePart(sprite, 0, x, y, 0);
                    continue;
                }
                case 6: {
                    // Type 6 is a box: width, height, a skipped byte, then fill and border colors
                    // as RGB ints; drawRect covers width + 1 by height + 1 pixels, so the border
                    // reaches one pixel past the fill on the right and bottom.
                    short width = Game.readShort();
                    short height = Game.readShort();
                    Game.readByte();
                    int fillColor = Game.readInt();
                    Game.graphics.setColor(fillColor);
                    Game.graphics.fillRect(x, y, width, height);
                    int borderColor = Game.readInt();
                    Game.graphics.setColor(borderColor);
                    Game.graphics.drawRect(x, y, width, height);
                    continue;
                }
                case 7: {
                    byte selected = Game.readByte();
                    Game.skipRead(1);
                    // length is the room reserved for entries; the skip after drawEntries passes
                    // the unused part, so a length of 10 with 4 entries skips 6 bytes and the next
                    // command starts in the right place. These entries begin at byte 14, the field
                    // readRecordField and writeRecordField access.
                    short length = Game.readShort();
                    short normal = Game.indexOfSprite(Game.readShort());
                    short focused = Game.indexOfSprite(Game.readShort());
                    Game.skipRead(length - Game.drawEntries(x, y, selected == 0 ? normal : focused));
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }

    /**
     * Reads a count and that many frame bytes at the cursor and draws them left to right in cells
     * the size of sprite slot id; returns count, the number of frame bytes read.
     */
    public static int drawEntries(int x, int y, short id) {
        short count = Game.readShort();
        short cellWidth = Game.spriteWidths[id];
        short cellHeight = Game.spriteHeights[id];
        int startX = x;
        int i = 0;
        while(i < count) {
            byte frame = Game.readByte();
            // -2 starts a new line
            if(frame == -2) {
                x = startX;
                y += cellHeight;
            }
            else {
                // Other negative values leave an empty cell.
                if(frame >= 0) {
                    Game.drawSpritePart(id, frame, x, y, 0);
                }

                x += cellWidth;
            }

            ++i;
        }

        return count;
    }

    /**
     * Writes value's decimal digits as byte values 0 to 9 after a two-byte big-endian length, the
     * field layout drawEntries draws as sprite frames, and returns the bytes written. Digits come
     * out least significant first and are then reversed in place: 305 first gives 5, 0, 3 and ends
     * as 0, 3, 3, 0, 5 with a return of 5.
     */
    public static int formatInt(int value, byte[] buffer, int offset) {
        int pos = offset + 2;
        do {
            buffer[pos++] = ((byte)(value % 10));
        }
        while((value /= 10) > 0);

        // The high length byte is 0, as an int has at most 10 digits.
        buffer[offset] = 0;
        int total = pos - offset;
        buffer[offset + 1] = ((byte)(total - 2));
        // Only the first half is swapped with the mirror half; with 3 digits only positions 0 and
        // 2 swap.
        int half = (total - 2) >> 1;
        offset += 2;
        int i = 0;
        while(i < half) {
            byte digit = buffer[i + offset];
            buffer[i + offset] = buffer[offset + total - 3 - i];
            buffer[offset + total - 3 - i] = digit;
            ++i;
        }

        return total;
    }

    /**
     * Reads a field in formatInt's layout and moves the shared read cursor into buffer. Digits are
     * taken from last to first with the multiplier growing by 10, and negative bytes are skipped
     * without raising it: 0, 3, 3, 0, 5 gives 5 + 0 * 10 + 3 * 100 = 305.
     */
    public static int parseInt(byte[] buffer, int offset) {
        Game.setReadBuffer(buffer, offset);
        int digits = Game.readShort();
        int result = 0;
        int multiplier = 1;
        while(--digits >= 0) {
            if(buffer[digits + Game.readPos] >= 0) {
                result += buffer[digits + Game.readPos] * multiplier;
                multiplier *= 10;
            }
        }

        return result;
    }

    /**
     * Returns the even position of id in soundIds, whose half is its Player index, or -1 when
     * absent.
     */
    public static int findSoundIndex(int id) {
        int i;
        for(i = 0; i < Game.soundIds.length; i += 2) {
            if(Game.soundIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads "/m" entry 0: a sound count, then per sound a short id (kept as a byte), a content
     * type byte (1 MIDI, 2 WAV) and a loop count byte. Each sound is the jar resource "/" + id +
     * ".snd", realized and prefetched now so playSound can start it quickly. An exception ends the
     * loop and leaves the remaining players null.
     */
    public static void loadSounds() {
        try {
            Game.loadResources("/m", false);
            Game.resourceStream = Game.openResource("/m", 0);
            short count = Game.readStreamShort();
            Game.soundIds = new byte[count * 2];
            Game.players = new Player[count];
            String[] types = new String[]{"", "audio/midi", "audio/x-wav"};
            int i;
            for(i = 0; i < count; ++i) {
                Game.soundIds[i << 1] = ((byte)Game.readStreamShort());
                int type = Game.resourceStream.read();
                Game.soundIds[1 + (i << 1)] = ((byte)Game.resourceStream.read());
                String contentType = types[type];
                String fileName = "/" + Game.soundIds[i << 1] + ".snd";
                Game.players[i] = Manager.createPlayer("S".getClass().getResourceAsStream(fileName), contentType);
                Player player = Game.players[i];
                player.realize();
                player.prefetch();
                player.addPlayerListener(Game.midlet);
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Does nothing when sound is off. Otherwise it stops the current sound and starts id with its
     * stored loop count; a loop count of -1 repeats until stopped, per the Player interface. Any
     * failure, an unknown id included, leaves currentSound -1.
     */
    public static void playSound(int id) {
        if(!Game.soundEnabled) {
            return;
        }

        try {
            Game.stopSound(Game.currentSound);
            if(Game.currentSound >= 0) {
                return;
            }

            int index = Game.findSoundIndex(id);
            Player player = Game.players[index >> 1];
            player.setLoopCount(Game.soundIds[index + 1]);
            player.start();
            Game.currentSound = id;
            return;
        }
        catch(Exception e) {
            Game.currentSound = -1;
            return;
        }
    }

    /**
     * With sound on, stops id's player when id is not negative and clears currentSound even if
     * stop throws. With sound off it leaves currentSound unchanged.
     */
    public static void stopSound(int id) {
        if(!Game.soundEnabled) {
            return;
        }

        try {
            if(id >= 0) {
                int index = Game.findSoundIndex(id);
                Game.players[index >> 1].stop();
            }
        }
        catch(Exception e) {
        }

        Game.currentSound = -1;
    }

    /**
     * Acts on an ERROR event, or on a close, stop, end-of-media or device-unavailable event while
     * currentSound is above 0. Sound 1 stays recorded as current; any other sound is cleared and
     * its player stopped.
     */
    public void playerUpdate(Player player, String event, Object data) {
        try {
            if(event != PlayerListener.ERROR && (Game.currentSound <= 0 || event != PlayerListener.CLOSED && event != PlayerListener.STOPPED && event != PlayerListener.END_OF_MEDIA && event != PlayerListener.DEVICE_UNAVAILABLE)) {
                return;
            }

            if(Game.currentSound != 1) {
                Game.currentSound = -1;
                try {
                    player.stop();
                }
                catch(Exception e) {
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Loads the first record of storeName into recordBuffer with readPos 0 and returns its length,
     * replacing the shared read cursor; a missing or empty store returns 0.
     */
    public static int loadRecord(String storeName) {
        int length = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            Game.recordBuffer = store.enumerateRecords(null, null, false).nextRecord();
            Game.readPos = 0;
            store.closeRecordStore();
            length = Game.recordBuffer.length;
        }
        catch(Exception e) {
        }

        return length;
    }

    /**
     * Overwrites the first record of storeName, creating the store if needed; when the store has
     * no record, nextRecordId throws and the data is added as a new record. Errors are ignored.
     */
    public static void saveRecord(String storeName, byte[] data, int offset, int size) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, offset, size);
            }
            catch(Exception e) {
                store.addRecord(data, offset, size);
            }

            store.closeRecordStore();
        }
        catch(Exception e) {
        }
    }

    /**
     * The 3-second window runs from the first key of a sequence, because keyTime only changes when
     * the history is reset: keys at 0, 1, 2 and 2.5 s form one sequence, while a key at 3.5 s
     * clears the history and starts a new one. After every fourth key the index returns to 0,
     * matched or not.
     */
    public static void recordKey(int key) {
        long now = System.currentTimeMillis();
        if(now - Game.keyTime > 3000L) {
            Game.keyTime = now;
            int i = Game.keyHistory.length;
            while(--i >= 0) {
                Game.keyHistory[i] = 655356;
            }

            Game.keyIndex = 0;
        }

        int length = Game.keyHistory.length;
        Game.keyHistory[Game.keyIndex++] = key;
        if(Game.keyIndex == length) {
            boolean matches = true;
            while(--length >= 0) {
                matches &= Game.cheatCode[length] == Game.keyHistory[length];
            }

            if(matches) {
                Game.cheatActive = !Game.cheatActive;
            }

            Game.keyIndex = 0;
        }
    }

    /**
     * Shows versionText in white on a black box at the top left while cheatActive is set.
     */
    public static void drawVersion() {
        if(Game.cheatActive) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, Game.versionWidth, Game.font.getHeight());
            Game.graphics.setColor(16777215);
            Game.graphics.setFont(Game.font);
            Game.graphics.drawString(Game.versionText, 0, 0, 0);
        }
    }

    // 16.16 fixed-point helpers
    public static final int mulFixed(int a, int b) {
        // Multiplies in 64 bits before shifting back: 1.5 (98304) times 2.0 (131072) gives 196608,
        // which is 3.0.
        return (int)((long)a * b >> 16);
    }

    /**
     * Shifts the dividend up in 64 bits first, so 3.0 / 2.0 gives 98304 (1.5); a zero b throws
     * ArithmeticException.
     */
    public static final int divFixed(int a, int b) {
        return (int)(((long)a << 16) / b);
    }

    /**
     * Adds one half and shifts, so 1.5 (98304) rounds to 2 and -1.5 to -1, since the arithmetic
     * shift rounds down.
     */
    public static final int roundFixed(int a) {
        return a + 32768 >> 16;
    }

    /**
     * Takes x1 * y1 - x2 * y2 in 64 bits and divides by d, truncating toward zero; d must not be
     * zero.
     */
    public static final int crossFixed(int x1, int y1, int x2, int y2, int d) {
        return (int)(((long)x1 * y1 - (long)x2 * y2) / d);
    }

    /**
     * The first rectangle spans x1..x2 and y1..y2, the second x3..x4 and y3..y4; the comparisons
     * are strict, so rectangles that only share an edge do not overlap.
     */
    public static boolean rectOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1;
    }

    /**
     * Left and top edges are inside, right and bottom edges outside, so two rectangles that touch
     * never both hold a point.
     */
    public static boolean pointInRect(int px, int py, int x, int y, int x2, int y2) {
        return x <= px && px < x2 && y <= py && py < y2;
    }
}
