/*
 * Each test starts a fresh game through start, drives it with key codes through press or
 * display.keyPressed and keyReleased, and waits on its fields with waitFor, reading them by name
 * with get and i and overwriting them with set. The expected numbers match the resources MakeData
 * writes: level 0's pool of 11 actors, its room bounds, the pickup and checkpoint positions, the
 * screen numbers and the starting high score table of 500, 400, 300, 200 and 100. The helpers
 * touchCheckpoint and finishLevel0 build longer runs out of these steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/* One test a job, each in a new game driven by its keys: FIRE -5, UP -1, DOWN -2, soft -6, -7 */
public class GameTest extends Phone {

    @Test
    public void startLoadsShowsTheIntroImagesThenTheMainMenuWithMusic() throws Exception {
        start("memory");
        short[][][] frames = (short[][][])get(game, "spriteFrames");
        // frames is read once and then watched, so the test sees each intro image as its sprite is
        // loaded into slot 0.
        waitFor(() -> i(game, "state") == 1 && i(game, "introImage") == 0 && frames[0] != null);
        assertEquals(100, i(game, "frameTick"));
        short first = frames[0][0][0];
        waitFor(() -> i(game, "introImage") == 1 && frames[0] != null);
        // The two intro images are filled with different colours, so the first pixel changes when
        // the second one replaces the first.
        assertTrue(first != frames[0][0][0]);
        waitFor(() -> i(game, "state") == 2);
        assertEquals(0, i(game, "currentScreen"));
        // Sound 1 is the menu music, the only sound flagged to loop.
        assertEquals(1, i(game, "currentSound"));
    }

    @Test
    public void menuKeysMoveTheFocusOverItemsPassingFieldsOpenScreensAndGoBack() throws Exception {
        menu();
        // Focus starts on Play (0): DOWN gives 1, key 56 gives 2, UP gives 1, key 50 gives 0, and
        // UP from the first item wraps to the last of the four items, 3.
        int[] keys = { -2, 56, -1, 50, -1 };
        int[] focus = { 1, 2, 1, 0, 3 };
        for (int k = 0; k < keys.length; ++k) {
            press(keys[k]);
            assertEquals(focus[k], i(game, "focusIndex"));
        }
        press(-1);
        // Focus is on High scores (2), whose button opens screen 2.
        press(-5);
        waitFor(() -> i(game, "currentScreen") == 2);
        // High scores: fields 0-4, then Back (item 5), the only item that takes the focus.
        assertEquals(5, i(game, "focusIndex"));
        press(-2);
        assertEquals(5, i(game, "focusIndex"));
        press(-1);
        assertEquals(5, i(game, "focusIndex"));
        // The soft key -7 goes back to screen 0, which still has its focus on High scores.
        press(-7);
        waitFor(() -> i(game, "currentScreen") == 0);
        assertEquals(2, i(game, "focusIndex"));
        press(-1);
        // The other soft key, -6, selects like FIRE and opens Options.
        press(-6);
        waitFor(() -> i(game, "currentScreen") == 1);
    }

    @Test
    public void optionsCheckboxTurnsSoundOffAndOn() throws Exception {
        menu();
        press(-2);
        press(-5);
        waitFor(() -> i(game, "currentScreen") == 1);
        press(-5);
        waitFor(() -> !(Boolean)get(game, "soundEnabled"));
        byte[] world = (byte[])get(game, "worldBytes");
        // The checkbox's checked byte, +9 of its command, follows.
        assertEquals(0, world[command(1, 0) + 9]);
        // With sound off, no sound plays, so currentSound is -1.
        assertEquals(-1, i(game, "currentSound"));
        // Key 53 also activates the focused item, turning sound back on and restarting the menu
        // music.
        press(53);
        waitFor(() -> (Boolean)get(game, "soundEnabled") && i(game, "currentSound") == 1);
        assertEquals(1, world[command(1, 0) + 9]);
    }

    @Test
    public void playWithoutCheckpointLeadsToStartWhichLoadsLevel0() throws Exception {
        menu();
        press(-5);
        waitFor(() -> i(game, "currentScreen") == 14);
        press(-5);
        waitFor(() -> i(game, "state") == 3);
        assertEquals(0, i(canvas, "level"));
        // Eleven is the actor count that level 0 declares for its pool.
        assertEquals(11, i(actor, "actorCount"));
    }

    @Test
    public void thrustAndGravityMoveThePlayerWallsBounceItAndLavaKills() throws Exception {
        level0();
        Object player = get(actor, "player");
        int y = i(player, "posY");
        display.keyPressed(-1);
        waitFor(() -> i(player, "posY") < y - 20);
        display.keyReleased(-1);
        // Thrusting lowers the shield below 3276800, the full value (50 in 16.16 fixed point) that
        // the checkpoint restores.
        assertTrue(i(actor, "shield") < 3276800);
        waitFor(() -> i(player, "velY") > 0);
        // It falls back, and the floor at 192 turns its lower probe points, 2 pixels inside its
        // box, upwards again.
        waitFor(() -> i(player, "velY") < 0 && i(player, "posY") > y - 10);
        // The floor is tile row 12, and 12 × 16 gives 192.
        assertTrue(i(player, "posY") + 10 <= 192);
        display.keyPressed(-4);
        waitFor(() -> i(player, "posX") > 40);
        display.keyReleased(-4);
        // Key -4 moves the ship right and sets flipped, and key 55 clears it again.
        assertTrue((Boolean)get(player, "flipped"));
        display.keyPressed(55);
        waitFor(() -> !(Boolean)get(player, "flipped"));
        display.keyReleased(55);
        // The lava tiles are columns 6 and 7 of the floor row, x 96 to 127, so x 100 lies above
        // the pit; state 2 is death.
        moveTo(100, 150);
        waitFor(() -> i(player, "state") == 2);
    }

    @Test
    public void shotsSpendAmmoDestroyAnEnemyInTwoHitsAndEnemyShotsKill() throws Exception {
        level0();
        press(-5);
        assertEquals(9, i(actor, "ammo"));
        // Actors are found by kind and index: kind 7 is the player's shot, and kind 9 is the
        // enemy.
        Object shot = actorOf(7, 0);
        assertEquals(0, i(shot, "sub"));
        assertTrue(i(shot, "velX") > 0);
        // The enemy, held on the floor, fires at the player.
        Object enemy = actorOf(9, 0);
        set(enemy, "speed", 0);
        set(enemy, "posYFixed", 176 << 16);
        set(enemy, "posY", 176);
        // This brings the player level with the enemy, in its line of fire.
        moveTo(200, 180);
        waitFor(() -> i(get(actor, "player"), "state") == 2);
        // After the restart it holds its fire and takes two player shots.
        waitFor(() -> i(game, "state") == 3 && i(get(actor, "player"), "state") == 0);
        Object target = actorOf(9, 0);
        set(target, "sub", -1);
        set(target, "speed", 0);
        set(target, "posYFixed", 176 << 16);
        set(target, "posY", 176);
        moveTo(200, 180);
        press(-5);
        waitFor(() -> i(target, "shots") == 1);
        // The enemy record takes two hits and scores 50.
        press(53);
        waitFor(() -> actorOf(9, 0) == null);
        assertEquals(50, i(actor, "score"));
    }

    @Test
    public void pickupsRaiseShieldFuelAndAmmoAndScore100Each() throws Exception {
        level0();
        set(actor, "shield", 1000000);
        set(actor, "fuel", 1000000);
        // Level 0 places the shield, fuel and ammo pickups at x 40, 64 and 88, y 112.
        moveTo(38, 110);
        // The shield rises by 819200, a quarter of the full 3276800.
        waitFor(() -> i(actor, "shield") == 1819200);
        moveTo(62, 110);
        // Fuel rises by 1092266, a third of 3276800 rounded down.
        waitFor(() -> i(actor, "fuel") == 2092266);
        moveTo(86, 110);
        waitFor(() -> actorOf(10, 0) == null);
        assertEquals(13, i(actor, "ammo"));
        // Three pickups at 100 points each give 300.
        assertEquals(300, i(actor, "score"));
    }

    @Test
    public void checkpointRefillsThePlayerAndWritesTheRecord() throws Exception {
        level0();
        set(actor, "shield", 1000);
        set(actor, "fuel", 1000);
        touchCheckpoint();
        assertEquals(3276800, i(actor, "shield"));
        assertEquals(3276800, i(actor, "fuel"));
    }

    /* Touches the checkpoint, and waits until it is used and its record written */
    public static void touchCheckpoint() throws Exception {
        byte[] world = (byte[])get(game, "worldBytes");
        byte[] before = world.clone();
        // The checkpoint stands at 144, 176.
        moveTo(146, 178);
        // A change anywhere in worldBytes shows that the checkpoint record was written.
        waitFor(() -> i(actorOf(2, 0), "state") == 1 && !Arrays.equals(before, world));
    }

    @Test
    public void theSwitchUnlocksRoom2AndTurnsTheBeamOffWhileALitBeamKills() throws Exception {
        level0();
        moveTo(300, 50);
        // Area 1 is room 2, and x 300, y 50 lies inside room 1's exit, 288 to 320 by 16 to 96.
        waitFor(() -> i(get(actor, "focus"), "objectId") == 1);
        // As the beam lights up (state 1 to 2), the player flies into it.
        Object beam = actorOf(3, 0);
        waitFor(() -> i(beam, "state") == 1);
        waitFor(() -> i(beam, "state") == 2);
        // The beam runs down x 480.
        moveTo(474, 60);
        waitFor(() -> i(get(actor, "player"), "state") == 2);
        waitFor(() -> i(game, "state") == 3 && i(get(actor, "player"), "state") == 0);
        moveTo(300, 50);
        // Room 2 is locked: its exit stays closed until the switch.
        waitFor(() -> i(get(actor, "focus"), "objectId") == 1
                && !(Boolean)get(get(actor, "focus"), "flipped"));
        // The switch stands at 560, 184.
        moveTo(562, 180);
        waitFor(() -> i(actorOf(5, 0), "state") == 1
                && (Boolean)get(get(actor, "focus"), "flipped"));
        assertEquals(4, i(actorOf(3, 0), "state"));
        // 0x402020 is the second colour given in the beam's record.
        assertEquals(0x402020, i(actorOf(3, 0), "frameCursor"));
    }

    @Test
    public void deathRestartsTheLevelFromTheCheckpointWithLossesBeforeItStillGone()
            throws Exception {
        level0();
        // This takes the shield pickup, index 2 of kind 10.
        moveTo(38, 110);
        waitFor(() -> actorOf(10, 2) == null);
        touchCheckpoint();
        moveTo(100, 150);
        waitFor(() -> i(get(actor, "player"), "state") == 2);
        waitFor(() -> i(game, "state") == 3 && i(get(actor, "player"), "state") == 0);
        assertEquals(1, i(actorOf(2, 0), "state"));
        // The fuel pickup (index 1) was not taken, so it is back, while the shield taken before
        // the checkpoint stays gone.
        assertNotNull(actorOf(10, 1));
        assertNull(actorOf(10, 2));
        assertTrue(Math.abs(i(get(actor, "player"), "posX") - 146) < 4);
    }

    @Test
    public void room1ExitLeadsIntoRoom2WhereTheCameraFollows() throws Exception {
        level0();
        moveTo(300, 50);
        // 320 is room 2's left edge, and 336 is its entry x.
        waitFor(() -> i(get(actor, "focus"), "objectId") == 1 && i(actor, "cameraX") == 320);
        assertEquals(336, i(get(actor, "player"), "posX"));
        moveTo(520, 100);
        // The camera keeps the player in the middle of the 176-pixel screen, so 520 − 88 = 432.
        waitFor(() -> i(actor, "cameraX") == 520 - 88);
    }

    @Test
    public void levelCompleteShowsTheScoreAndAKeyLoadsLevel1WithIt() throws Exception {
        finishLevel0();
    }

    @Test
    public void gameCompleteRecordsTheHighScoreAndReturnsToTheMenu() throws Exception {
        int score = finishLevel0();
        // Level 1's exit spans x 48 to 80, y 150 to 192.
        moveTo(52, 170);
        waitFor(() -> i(game, "currentScreen") == 13 && field(13, 0) > 0);
        int total = i(actor, "score");
        assertTrue(total > score);
        assertEquals(total, field(13, 0));
        press(53);
        waitFor(() -> i(game, "state") == 2 && i(game, "currentScreen") == 0);
        // The new total takes first place and pushes the old 500 down to the second field.
        assertEquals(total, field(2, 0));
        assertEquals(500, field(2, 1));
    }

    /* Plays level 0 to its end and into level 1; returns the score carried over */
    public static int finishLevel0() throws Exception {
        level0();
        moveTo(300, 50);
        waitFor(() -> i(get(actor, "focus"), "objectId") == 1);
        moveTo(562, 180);
        waitFor(() -> i(actorOf(5, 0), "state") == 1);
        // Room 2's exit spans x 608 to 640, y 16 to 80.
        moveTo(620, 40);
        waitFor(() -> i(game, "currentScreen") == 12 && field(12, 0) > 0);
        // mode is 1 while the level-complete screen shows and 0 again once level 1 runs.
        assertEquals(1, i(actor, "mode"));
        int score = i(actor, "score");
        assertEquals(score, field(12, 0));
        press(53);
        waitFor(() -> i(canvas, "level") == 1 && i(game, "state") == 3 && i(actor, "mode") == 0);
        assertEquals(score, i(actor, "score"));
        return score;
    }

    @Test
    public void pauseStopsGameTimeAndResumeReplayAndQuitWork() throws Exception {
        level0();
        press(-6);
        waitFor(() -> i(game, "state") == 8);
        assertEquals(100, i(game, "currentScreen"));
        // Once a loop pass has begun in state 8, game time stands still.
        long now = System.currentTimeMillis();
        waitFor(() -> (Long)get(canvas, "lastTime") > now);
        long time = (Long)get(canvas, "elapsedTime");
        Thread.sleep(200);
        assertEquals(time, get(canvas, "elapsedTime"));
        press(-5);
        waitFor(() -> i(game, "state") == 3);
        waitFor(() -> (Long)get(canvas, "elapsedTime") > time);
        moveTo(38, 110);
        waitFor(() -> actorOf(10, 2) == null);
        press(-6);
        // DOWN moves from Resume to Replay level, which restores the shield pickup.
        press(-2);
        press(-5);
        waitFor(() -> i(game, "state") == 3 && actorOf(10, 2) != null);
        // The pause screen keeps its focus on Replay level; Quit to menu is next.
        press(-6);
        press(-2);
        press(-5);
        waitFor(() -> i(game, "state") == 2 && i(game, "currentScreen") == 0);
        // Quitting to the menu restarts the menu music.
        assertEquals(1, i(game, "currentSound"));
    }

    @Test
    public void continueRestartsTheSavedLevelFromItsCheckpoint() throws Exception {
        level0();
        touchCheckpoint();
        press(-6);
        // Two DOWN presses reach Quit to menu.
        press(-2);
        press(-2);
        press(-5);
        waitFor(() -> i(game, "state") == 2);
        // With a checkpoint saved, Play opens screen 11 rather than Start.
        press(-5);
        waitFor(() -> i(game, "currentScreen") == 11);
        press(-5);
        waitFor(() -> i(game, "state") == 3 && get(actor, "player") != null);
        assertEquals(1, i(actorOf(2, 0), "state"));
        assertTrue(Math.abs(i(get(actor, "player"), "posX") - 146) < 4);
    }

    @Test
    public void exitSavesTheStoreAndTheNextStartRestoresSoundScoresAndCheckpoint()
            throws Exception {
        // Removing the emulator's store directory makes the first start("file") begin without
        // saved data.
        deleteAll(new File("target/home/.microemulator"));
        start("file");
        waitFor(() -> i(game, "state") == 2);
        // With no checkpoint, the first FIRE opens Start and the second loads level 0.
        press(-5);
        press(-5);
        waitFor(() -> i(game, "state") == 3 && get(actor, "player") != null);
        set(actor, "score", 250);
        press(-6);
        press(-2);
        press(-2);
        press(-5);
        waitFor(() -> i(game, "state") == 2);
        press(-2);
        press(-5);
        press(-5);
        waitFor(() -> !(Boolean)get(game, "soundEnabled"));
        // Back returns to the menu with focus on Options, and two DOWN presses reach Exit.
        press(-7);
        press(-2);
        press(-2);
        // Exit stops the game thread, so no later tick clears the key.
        display.keyPressed(-5);
        waitFor(() -> !(Boolean)get(canvas, "running"));
        start("file");
        waitFor(() -> i(game, "state") == 2);
        assertFalse((Boolean)get(game, "soundEnabled"));
        // 250 ranks after 300, so it lands in field 3 of 500, 400, 300, 250, 100.
        assertEquals(250, field(2, 3));
        press(-5);
        waitFor(() -> i(game, "currentScreen") == 11);
    }

    /**
     * Children go first because File.delete does not remove a directory that still has entries;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    public static void deleteAll(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    @Test
    public void keys0010WithinThreeSecondsShowAndHideTheVersionText() throws Exception {
        menu();
        // The keys 48, 48, 49, 48 are the characters 0, 0, 1 and 0; the same sequence entered a
        // second time turns the flag off.
        for (int key : new int[] { 48, 48, 49, 48 }) {
            press(key);
        }
        assertTrue((Boolean)get(game, "cheatActive"));
        for (int key : new int[] { 48, 48, 49, 48 }) {
            press(key);
        }
        assertFalse((Boolean)get(game, "cheatActive"));
    }
}
