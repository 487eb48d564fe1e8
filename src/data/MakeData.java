import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the game's resource files into the folder given as the first argument, in the formats
 * Game and Actor read: the part files /o0 (objects and levels), /s0 (menus and palettes), /s1
 * (intro images), /g0 (level sprites) and /m0 (sound list), and the sounds /1.snd to /8.snd.
 * Art is plain filled rectangles and sound is silent WAV audio. The build runs it before
 * packaging.
 */
public class MakeData {
    public static ByteArrayOutputStream out;
    public static int[] commandStarts = new int[16];
    public static int commandCount;

    /* Palette indices of palette 0 */
    public static final int CLEAR = 0, BLACK = 1, WHITE = 2, RED = 3, GREEN = 4, BLUE = 5,
            YELLOW = 6, CYAN = 7, MAGENTA = 8, GREY = 9, ORANGE = 10, NAVY = 11, DARK_RED = 12,
            DARK_GREEN = 13, LIGHT_GREY = 14;
    public static final int[] palette = { 0x0000, 0xF000, 0xFFFF, 0xFF44, 0xF4F4, 0xF44F, 0xFFF4,
            0xF4FF, 0xFF4F, 0xF888, 0xFA40, 0xF124, 0xF800, 0xF080, 0xFCCC };

    /* Object keys: kind << 8 | number; keys below 256 are the tile solidity records */
    public static final int AREA = 0x101, CHECKPOINT = 0x201, BEAM = 0x301, DECORATION = 0x401,
            SWITCH = 0x501, IMPACT = 0x601, DESTROYED = 0x602, DEATH = 0x603, SHOT = 0x701,
            ENEMY_SHOT = 0x702, PLAYER = 0x801, ENEMY = 0x901, SHIELD = 0xA01, FUEL = 0xA02,
            AMMO = 0xA03;

    /* The objects of /o entries 2 and 3, in their order */
    public static final int[] objectKeys = { 0, 1, 2, AREA, CHECKPOINT, BEAM, DECORATION, SWITCH,
            IMPACT, DESTROYED, DEATH, SHOT, ENEMY_SHOT, PLAYER, ENEMY, SHIELD, FUEL, AMMO };

    /* Stage sprites in /s, and level sprites in /g, each list in file order */
    public static final int TEXT = 10, TEXT_FOCUSED = 11, DIGITS = 12, LOGO = 13, START = 14,
            START_FOCUSED = 15, CHECKED = 16, CHECKED_FOCUSED = 17, UNCHECKED = 18,
            UNCHECKED_FOCUSED = 19;
    public static final int TILES = 40, SHIP = 41, FLAME = 42, THRUST = 43, HUD = 44,
            BACKDROP = 45, SHOT_SPRITE = 46, ENEMY_SPRITE = 47, ENEMY_SHOT_SPRITE = 48,
            EFFECT = 49, CHECKPOINT_SPRITE = 50, SWITCH_SPRITE = 51, PICKUP = 52,
            DECORATION_SPRITE = 53;
    public static final int[] stageSprites = { TEXT, TEXT_FOCUSED, DIGITS, LOGO, START,
            START_FOCUSED, CHECKED, CHECKED_FOCUSED, UNCHECKED, UNCHECKED_FOCUSED };
    public static final int[][] levelSprites = {
            { TILES, SHIP, FLAME, THRUST, HUD, BACKDROP, SHOT_SPRITE, ENEMY_SPRITE,
                    ENEMY_SHOT_SPRITE, EFFECT, CHECKPOINT_SPRITE, SWITCH_SPRITE, PICKUP,
                    DECORATION_SPRITE },
            { TILES, SHIP, FLAME, THRUST, HUD, BACKDROP, SHOT_SPRITE, EFFECT } };

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        writeFile(new File(folder, "o0"), part(new int[] { 0, 1, 2, 3, 256, 257 },
                new byte[][] { objectTable(), sequenceFrames(), sequences(), objects(), level0(),
                        level1() }));
        writeFile(new File(folder, "s0"), stage());
        // The intro images, read last, lie in a second part.
        writeFile(new File(folder, "s1"), part(new int[] { 100, 101 },
                new byte[][] { block(0, 160, 100, BLUE), block(0, 160, 100, MAGENTA) }));
        writeFile(new File(folder, "g0"), levelSpriteFile());
        writeFile(new File(folder, "m0"), part(new int[] { 0 }, new byte[][] { sounds() }));
        for (int id = 1; id <= 8; ++id) {
            writeFile(new File(folder, id + ".snd"), silence());
        }
    }

    public static void writeFile(File file, byte[] data) throws Exception {
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
    }

    public static void begin() {
        out = new ByteArrayOutputStream();
    }

    public static byte[] end() {
        return out.toByteArray();
    }

    public static void writeByte(int value) {
        out.write(value);
    }

    public static void writeShort(int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    public static void writeInt(int value) {
        writeShort(value >>> 16);
        writeShort(value);
    }

    public static void writeShorts(int... values) {
        for (int value : values) {
            writeShort(value);
        }
    }

    public static void writeBytes(byte[] data) {
        out.write(data, 0, data.length);
    }

    /**
     * A part file: an int count, then per entry its id, length and absolute offset, then the
     * entries' bytes in header order.
     */
    public static byte[] part(int[] ids, byte[][] entries) {
        begin();
        writeInt(ids.length);
        int offset = 4 + ids.length * 12;
        for (int i = 0; i < ids.length; ++i) {
            writeInt(ids[i]);
            writeInt(entries[i].length);
            writeInt(offset);
            offset += entries[i].length;
        }
        for (int i = 0; i < ids.length; ++i) {
            writeBytes(entries[i]);
        }
        return end();
    }

    /**
     * A sprite of palette 0. Each frame is {width, height, xOffset, yOffset, colour}: a filled
     * rectangle. Frame headers are stored last frame first, pixels first frame first.
     */
    public static byte[] sprite(int flags, int width, int height, int[][] frames) {
        begin();
        writeByte(0);
        writeByte(flags);
        writeByte(0);
        writeShorts(width, height, frames.length);
        for (int i = frames.length; --i >= 0;) {
            writeShorts(frames[i][1], frames[i][0], frames[i][2], frames[i][3]);
        }
        for (int[] frame : frames) {
            for (int pixel = frame[0] * frame[1]; --pixel >= 0;) {
                writeByte(frame[4]);
            }
        }
        return end();
    }

    /* A sprite with one frame that fills it */
    public static byte[] block(int flags, int width, int height, int colour) {
        return sprite(flags, width, height, new int[][] { { width, height, 0, 0, colour } });
    }

    /* /o entry 0: object count, then per level the /g sprites it loads */
    public static byte[] objectTable() {
        begin();
        writeShorts(objectKeys.length, levelSprites.length);
        for (int[] ids : levelSprites) {
            writeShort(ids.length);
            writeShorts(ids);
        }
        return end();
    }

    /* /o entry 1: the frame numbers that animation sequences step through */
    public static byte[] sequenceFrames() {
        return new byte[] { 0, 1, 2 };
    }

    /**
     * /o entry 2: per object, in the order of entry 3, its (start, end) pairs into entry 1. The
     * three tile records have none.
     */
    public static byte[] sequences() {
        begin();
        writeShorts(0, 0, 0);
        writeShorts(0);               // area
        writeShorts(4, 0, 0, 1, 1);   // checkpoint: unused, used
        writeShorts(0);               // beam
        writeShorts(2, 0, 1);         // decoration blinks
        writeShorts(4, 0, 0, 1, 1);   // switch: off, on
        writeShorts(2, 0, 2);         // impact
        writeShorts(2, 0, 2);         // destroyed
        writeShorts(2, 0, 2);         // death
        writeShorts(2, 0, 0);         // shot
        writeShorts(2, 0, 0);         // enemy shot
        writeShorts(2, 0, 0);         // player
        writeShorts(2, 0, 1);         // enemy
        writeShorts(2, 0, 0);         // shield
        writeShorts(2, 1, 1);         // fuel
        writeShorts(2, 2, 2);         // ammo
        return end();
    }

    /**
     * /o entry 3: the keys and record offsets, then the records. Tile values 1, 2 and 3 are a wall
     * (shape 1, kind 1), a lethal block (shape 1, kind 2) and a slope (shape 2, kind 3).
     */
    public static byte[] objects() {
        byte[][] records = new byte[objectKeys.length][];
        records[0] = shorts(0x0101);
        records[1] = shorts(0x0102);
        records[2] = shorts(0x0203);
        records[3] = record(-1, 0);
        records[4] = record(CHECKPOINT_SPRITE, 150);
        begin();
        writeShort(-1);
        writeInt(60);
        writeInt(1500);
        writeInt(0xFF4040);
        writeInt(0x402020);
        records[5] = end();
        records[6] = record(DECORATION_SPRITE, 400);
        records[7] = record(SWITCH_SPRITE, 150);
        records[8] = record(EFFECT, 60);
        records[9] = record(EFFECT, 100);
        records[10] = record(EFFECT, 150);
        records[11] = shot(SHOT_SPRITE, 4);
        records[12] = shot(ENEMY_SHOT_SPRITE, 2);
        records[13] = record(SHIP, 40, DEATH, SHOT, FLAME, THRUST, HUD, DIGITS, BACKDROP);
        begin();
        writeShort(ENEMY_SPRITE);
        writeInt(40);
        writeShorts(DESTROYED, ENEMY_SHOT);
        writeInt(2000);
        writeBytes(new byte[] { 1, 2, 50 });
        records[14] = end();
        records[15] = pickup(0);
        records[16] = pickup(1);
        records[17] = pickup(2);
        begin();
        int offset = 0;
        for (int i = 0; i < objectKeys.length; ++i) {
            writeShorts(objectKeys[i], offset);
            offset += records[i].length;
        }
        for (byte[] data : records) {
            writeBytes(data);
        }
        return end();
    }

    public static byte[] shorts(int... values) {
        begin();
        writeShorts(values);
        return end();
    }

    /* A record of a sprite id and an int period, followed by shorts */
    public static byte[] record(int spriteId, int period, int... shorts) {
        begin();
        writeShort(spriteId);
        writeInt(period);
        writeShorts(shorts);
        return end();
    }

    public static byte[] shot(int spriteId, int speed) {
        begin();
        writeShort(spriteId);
        writeInt(30);
        writeShort(IMPACT);
        writeByte(speed);
        return end();
    }

    public static byte[] pickup(int type) {
        begin();
        writeShort(PICKUP);
        writeInt(100);
        writeByte(type);
        return end();
    }

    /**
     * The collision layer of a level, columns x rows tiles, run-length coded: a code of 2 or more
     * is that many empty tiles, otherwise 2 - code literal bytes follow.
     */
    public static void writeLayer(String[] rows) {
        writeShorts(TILES, rows[0].length(), rows.length, 0, 0, rows[0].length() * rows.length);
        StringBuilder tiles = new StringBuilder();
        for (String row : rows) {
            tiles.append(row);
        }
        int pos = 0;
        while (pos < tiles.length()) {
            int run = 0;
            while (pos + run < tiles.length() && tiles.charAt(pos + run) == '.' && run < 127) {
                ++run;
            }
            if (run >= 2) {
                writeByte(run);
                pos += run;
                continue;
            }
            // Up to 130 tiles up to the next run of two empty ones go out as literals.
            int end = pos + 1;
            while (end < tiles.length() && end - pos < 130
                    && !tiles.substring(end).startsWith("..")) {
                ++end;
            }
            writeByte(2 - (end - pos));
            while (pos < end) {
                writeByte(" .#!/".indexOf(tiles.charAt(pos++)) - 1);
            }
        }
    }

    /**
     * The group bounds of the actor pool, pair 10 first: ends[k] is the end index of kind k, and
     * kind k starts where kind k - 1 ends.
     */
    public static void writeRanges(int... ends) {
        for (int kind = 10; kind >= 0; --kind) {
            writeShorts(kind == 0 ? 0 : ends[kind - 1], ends[kind]);
        }
    }

    /* Area: room edges, exit rectangle, entry point, objectId and the objectId of the next area */
    public static void writeArea(int left, int top, int right, int bottom, int exitLeft,
            int exitTop, int exitRight, int exitBottom, int entryX, int entryY, int objectId,
            int nextAreaId) {
        writeShorts(AREA, left, top, right, bottom, exitLeft, exitTop, exitRight, exitBottom,
                entryX, entryY);
        writeInt(objectId);
        writeInt(nextAreaId);
    }

    /**
     * Level 0: room 1 (0 to 320) holds the start, the pickups, a decoration, the checkpoint, a
     * lava pit and the enemy; its exit, top right, leads into room 2 (320 to 640), where a beam
     * and a slope lie before the exit, which the switch unlocks. Pool: areas 0-1, checkpoint 2,
     * beam 3, decoration 4, switch 5, player 6, enemy 7, pickups 8-10.
     */
    public static byte[] level0() {
        begin();
        writeShort(1);
        writeLayer(new String[] {
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                "........................................",
                ".........................../............",
                "######!!################################" });
        writeRanges(0, 2, 3, 4, 5, 6, 6, 6, 7, 8, 11);
        writeShort(11);
        writeShorts(AMMO, 88, 112);
        writeShorts(FUEL, 64, 112);
        writeShorts(SHIELD, 40, 112);
        writeShorts(ENEMY, 272, 48, 272, 48, 272, 150);
        writeInt(0);
        writeShorts(PLAYER, 24, 176);
        writeShorts(SWITCH, 560, 184);
        writeInt(1);
        writeShorts(DECORATION, 120, 40);
        writeShorts(BEAM, 480, 16, 480, 112);
        writeInt(1);
        writeShorts(CHECKPOINT, 144, 176);
        writeArea(320, 0, 640, 208, 608, 16, 640, 80, 336, 40, 1, -1);
        writeArea(0, 0, 320, 208, 288, 16, 320, 96, 24, 176, -1, 1);
        return end();
    }

    /* Level 1: one room the size of the screen, its exit just right of the start */
    public static byte[] level1() {
        begin();
        writeShort(1);
        writeLayer(new String[] {
                "...........", "...........", "...........", "...........", "...........",
                "...........", "...........", "...........", "...........", "...........",
                "...........", "...........", "###########" });
        writeRanges(0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2);
        writeShort(2);
        writeShorts(PLAYER, 24, 176);
        writeArea(0, 0, 176, 208, 48, 150, 80, 192, 24, 176, -1, -1);
        return end();
    }

    /* A screen command: type, x, y */
    public static void command(int type, int x, int y) {
        commandStarts[commandCount++] = out.size();
        writeShorts(type, x, y);
    }

    public static void writeText(int n, int frame) {
        writeShort(n);
        for (int i = 0; i < n; ++i) {
            writeByte(frame);
        }
    }

    /* A text button drawn as n blocks of one glyph frame */
    public static void textButton(int y, int selected, int action, int argument, int n,
            int frame) {
        command(3, 88 - n * 4, y);
        writeBytes(new byte[] { (byte)selected, (byte)action, (byte)argument });
        writeShorts(TEXT, TEXT_FOCUSED);
        writeText(n, frame);
    }

    public static void box(int x, int y, int width, int height, int fillRgb) {
        command(6, x, y);
        writeShorts(width, height);
        writeByte(0);
        writeInt(fillRgb);
        writeInt(0xFFFFFF);
    }

    /* A line of n blocks of one glyph frame, centred */
    public static void title(int y, int n, int frame) {
        command(1, 88 - n * 4, y);
        writeShort(TEXT);
        writeText(n, frame);
    }

    /* A number field holding value, with room for capacity digits */
    public static void field(int x, int y, int capacity, int value) {
        command(7, x, y);
        writeBytes(new byte[] { 0, 0 });
        writeShorts(capacity, DIGITS, DIGITS);
        String digits = value < 0 ? "" : Integer.toString(value);
        writeShort(digits.length());
        for (int i = 0; i < capacity; ++i) {
            writeByte(i < digits.length() ? digits.charAt(i) - '0' : 0);
        }
    }

    /**
     * A screen record. items holds each item's command number; the body writes the commands in
     * drawing order, and command() notes where each starts.
     */
    public static byte[] screen(int persistent, int back, int next, int[] items, Runnable body) {
        begin();
        commandCount = 0;
        body.run();
        byte[] commands = end();
        int header = 15 + items.length * 4;
        begin();
        writeShort(header - 2);
        writeByte(persistent);
        writeShorts(back, next, -1, -1, items.length, commandCount);
        for (int i = 0; i < items.length; ++i) {
            writeShorts(i, header + commandStarts[items[i]]);
        }
        writeBytes(commands);
        return end();
    }

    /**
     * /s0: entry 0 (intro count, stage sprites, screen table, screens), entry 1 (palettes), then
     * the stage sprites.
     */
    public static byte[] stage() {
        int[] ids = { 0, 1, 2, 10, 11, 12, 13, 14, 100 };
        byte[][] screens = {
                // 0 main menu: logo, Play, Options, High scores, Exit
                screen(0, -1, -1, new int[] { 2, 3, 4, 5 }, () -> {
                    box(0, 0, 175, 207, 0x102040);
                    command(2, 24, 16);
                    writeShort(LOGO);
                    textButton(70, 1, 14, 0, 4, 1);
                    textButton(95, 0, 11, 1, 7, 4);
                    textButton(120, 0, 11, 2, 5, 3);
                    textButton(145, 0, 13, 0, 4, 0);
                }),
                // 1 options: the sound checkbox
                screen(1, 0, -1, new int[] { 2 }, () -> {
                    box(0, 0, 175, 207, 0x102040);
                    title(12, 7, 4);
                    command(5, 82, 90);
                    writeBytes(new byte[] { 1, 17, 0, 1 });
                    writeShorts(CHECKED, CHECKED_FOCUSED, UNCHECKED, UNCHECKED_FOCUSED);
                }),
                // 2 high scores: five fields, Back
                screen(1, 0, 0, new int[] { 2, 3, 4, 5, 6, 7 }, () -> {
                    box(0, 0, 175, 207, 0x102040);
                    title(12, 5, 3);
                    for (int i = 0; i < 5; ++i) {
                        field(70, 40 + i * 20, 6, 500 - i * 100);
                    }
                    textButton(160, 1, 11, 0, 4, 0);
                }),
                // 10 the checkpoint record, never shown
                screen(1, -1, -1, new int[] { 0 }, () -> field(0, 0, 48, -1)),
                // 11 a checkpoint is saved: Continue, New game
                screen(0, 0, -1, new int[] { 1, 2 }, () -> {
                    box(0, 0, 175, 207, 0x102040);
                    textButton(80, 1, 14, 1, 8, 1);
                    textButton(110, 0, 11, 14, 6, 2);
                }),
                // 12 level complete and 13 last level complete: the score
                screen(0, -1, -1, new int[] { 2 }, () -> {
                    box(28, 70, 120, 60, 0x204010);
                    title(80, 6, 6);
                    field(70, 105, 6, -1);
                }),
                screen(0, -1, -1, new int[] { 2 }, () -> {
                    box(28, 70, 120, 60, 0x401020);
                    title(80, 8, 6);
                    field(70, 105, 6, -1);
                }),
                // 14 Start
                screen(0, 0, -1, new int[] { 2 }, () -> {
                    box(0, 0, 175, 207, 0x102040);
                    title(12, 4, 1);
                    command(4, 56, 96);
                    writeBytes(new byte[] { 1, 12, 0 });
                    writeShorts(START, START_FOCUSED);
                }),
                // 100 pause: Resume, Replay level, Quit to menu, Quit game
                screen(0, -1, -1, new int[] { 1, 2, 3, 4 }, () -> {
                    box(28, 40, 120, 120, 0x202020);
                    textButton(60, 1, 16, 0, 3, 1);
                    textButton(85, 0, 14, 2, 3, 2);
                    textButton(110, 0, 15, 0, 3, 3);
                    textButton(135, 0, 14, 3, 3, 0);
                }) };
        begin();
        writeShort(2);
        writeShort(stageSprites.length);
        writeShorts(stageSprites);
        writeShort(ids.length);
        int offset = 0;
        for (int i = 0; i < ids.length; ++i) {
            writeShorts(ids[i], offset, screens[i].length);
            offset += screens[i].length;
        }
        writeShort(offset);
        for (byte[] screen : screens) {
            writeBytes(screen);
        }
        byte[] header = end();
        begin();
        writeByte(1);
        writeByte(palette.length - 1);
        for (int i = palette.length; --i >= 0;) {
            writeShort(palette[i]);
        }
        byte[] palettes = end();
        int[][] text = new int[8][];
        int[][] focused = new int[8][];
        int[] colours = { RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA, GREY, ORANGE };
        for (int i = 0; i < 8; ++i) {
            text[i] = new int[] { 6, 6, 1, 1, colours[i] };
            focused[i] = new int[] { 8, 8, 0, 0, WHITE };
        }
        int[] entries = new int[2 + stageSprites.length];
        entries[1] = 1;
        System.arraycopy(stageSprites, 0, entries, 2, stageSprites.length);
        return part(entries, new byte[][] { header, palettes, sprite(2, 8, 8, text),
                        sprite(2, 8, 8, focused), digits(), block(0, 128, 24, CYAN),
                        block(0, 64, 16, DARK_GREEN), block(0, 64, 16, GREEN),
                        block(0, 12, 12, GREEN), block(0, 12, 12, WHITE),
                        block(0, 12, 12, DARK_RED), block(0, 12, 12, RED) });
    }

    /* Digit d is a bar d + 1 pixels high, so the digits can be told apart */
    public static byte[] digits() {
        int[][] frames = new int[10][];
        for (int d = 0; d < 10; ++d) {
            frames[d] = new int[] { 5, d + 1, 0, 9 - d, WHITE };
        }
        return sprite(2, 6, 10, frames);
    }

    /* /g: the level sprites in the order of levelSprites[0] */
    public static byte[] levelSpriteFile() {
        return part(levelSprites[0], new byte[][] {
                sprite(0, 16, 16, new int[][] { { 16, 16, 0, 0, GREY }, { 16, 16, 0, 0, RED },
                        { 16, 16, 0, 0, DARK_GREEN } }),
                // Both facings: right (cyan) then left (light grey), three frames each.
                sprite(1, 12, 12, new int[][] { { 12, 12, 0, 0, CYAN }, { 12, 11, 0, 1, CYAN },
                        { 12, 10, 0, 2, CYAN }, { 12, 12, 0, 0, LIGHT_GREY },
                        { 12, 11, 0, 1, LIGHT_GREY }, { 12, 10, 0, 2, LIGHT_GREY } }),
                sprite(0, 20, 12, new int[][] { { 4, 4, 0, 4, ORANGE }, { 4, 4, 0, 4, YELLOW },
                        { 4, 4, 16, 4, ORANGE }, { 4, 4, 16, 4, YELLOW } }),
                sprite(0, 12, 16, new int[][] { { 4, 4, 4, 12, ORANGE },
                        { 4, 4, 4, 12, YELLOW } }),
                sprite(0, 8, 8, new int[][] { { 8, 8, 0, 0, BLUE }, { 8, 8, 0, 0, ORANGE },
                        { 8, 8, 0, 0, WHITE }, { 8, 8, 0, 0, YELLOW } }),
                block(0, 176, 208, NAVY),
                block(0, 4, 4, YELLOW),
                sprite(0, 14, 14, new int[][] { { 14, 14, 0, 0, MAGENTA },
                        { 12, 12, 1, 1, MAGENTA } }),
                block(0, 4, 4, RED),
                sprite(0, 12, 12, new int[][] { { 4, 4, 4, 4, ORANGE }, { 8, 8, 2, 2, ORANGE },
                        { 12, 12, 0, 0, YELLOW } }),
                sprite(0, 16, 16, new int[][] { { 16, 16, 0, 0, BLUE },
                        { 16, 16, 0, 0, GREEN } }),
                sprite(0, 16, 8, new int[][] { { 16, 8, 0, 0, DARK_RED },
                        { 16, 8, 0, 0, GREEN } }),
                sprite(0, 8, 8, new int[][] { { 8, 8, 0, 0, ORANGE }, { 8, 8, 0, 0, BLUE },
                        { 8, 8, 0, 0, YELLOW } }),
                sprite(0, 8, 8, new int[][] { { 8, 8, 0, 0, WHITE }, { 8, 8, 0, 0, GREY } }) });
    }

    /* /m entry 0: sounds 1 to 8, all audio/x-wav; the menu music (1) loops */
    public static byte[] sounds() {
        begin();
        writeShort(8);
        for (int id = 1; id <= 8; ++id) {
            writeShort(id);
            writeByte(2);
            writeByte(id == 1 ? -1 : 1);
        }
        return end();
    }

    /* A tenth of a second of silence: 8 kHz, 8-bit, mono PCM in a WAV file */
    public static byte[] silence() {
        begin();
        writeBytes("RIFF".getBytes());
        writeLittle(36 + 800, 4);
        writeBytes("WAVEfmt ".getBytes());
        writeLittle(16, 4);
        writeLittle(1, 2);
        writeLittle(1, 2);
        writeLittle(8000, 4);
        writeLittle(8000, 4);
        writeLittle(1, 2);
        writeLittle(8, 2);
        writeBytes("data".getBytes());
        writeLittle(800, 4);
        for (int i = 0; i < 800; ++i) {
            writeByte(128);
        }
        return end();
    }

    public static void writeLittle(int value, int count) {
        for (int i = 0; i < count; ++i) {
            writeByte(value >>> (i * 8));
        }
    }
}
