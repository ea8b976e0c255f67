/*
 * These tests start the MIDlet once in a headless emulator, then work either on the running engine
 * through its shared statics (level, display, paused, keys) or on their own Game objects, which
 * they step by hand. The engine thread steps the shared level every 50 ms unless it is paused, so
 * each test starts paused with no keys held, and tests that need motion unpause and sleep for a
 * few ticks. Tests that change static settings or tables put them back before they return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as a phone starts it.
 */
public class GameTest {

    @BeforeClass
    public static void startMidlet() {
        Headless.main(new String[] { "--usesystemclassloader", "Main" });
    }

    /** The engine's own level stands still unless a test lets it run. */
    @Before
    public void pauseEngine() {
        // With the engine paused, positions on the shared level stay where a test puts them, and
        // clearing keys drops any key an earlier test left held.
        GameCanvas2.paused = true;
        Game.keys = 0;
    }

    @Test
    public void heldKeyMovesThePlayerAndAPauseFreezesTheLevelUntilFire() throws Exception {
        GameView view = (GameView) GameCanvas2.display.getCurrent();
        Sprite player = GameCanvas2.level.player;
        GameCanvas2.paused = false;
        int x = player.posX;
        // Key 6 gives bit 8, DIRECTIONS[8] is 2, and its velocity is (8, 0), so over about six 50
        // ms ticks posX should grow.
        view.keyPressed(Canvas.KEY_NUM6);
        Thread.sleep(300);
        assertTrue(player.posX > x);
        assertEquals(0, statusBarWhite(view));

        Main.instance.pauseApp();
        // The 100 ms wait lets a step already under way finish before x is read, so the next 300
        // ms must show no motion at all.
        Thread.sleep(100);
        x = player.posX;
        Thread.sleep(300);
        assertEquals(x, player.posX);
        assertTrue(statusBarWhite(view) > 0);

        // Key 6 is still held, so motion after fire shows that fire ends the pause.
        view.keyPressed(Canvas.KEY_NUM5);
        Thread.sleep(300);
        assertTrue(player.posX > x);
        // With no bits left, DIRECTIONS[0] is -1, so steer resets the player and it stops.
        view.keyReleased(Canvas.KEY_NUM6);
        Thread.sleep(100);
        x = player.posX;
        Thread.sleep(200);
        assertEquals(x, player.posX);

        view.hideNotify();
        assertTrue(GameCanvas2.paused);
    }

    /** Paints the view and counts the white pixels of the status bar under the green field. */
    private static int statusBarWhite(GameView view) {
        // The image is 176x220: rows 0 to 187 are the 176x188 field and rows 188 to 219 are the
        // status bar, which starts at index 176 * 188 = 33088.
        Image image = Image.createImage(176, 220);
        view.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        assertEquals(0x2E8B3C, rgb[0] & 0xFFFFFF);
        int white = 0;
        for (int i = 176 * 188; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                white++;
            }
        }
        return white;
    }

    @Test
    public void keyToFlagGivesOneBitPerKey() {
        GameView view = (GameView) GameCanvas2.display.getCurrent();
        int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM1,
                Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_STAR,
                view.getKeyCode(Canvas.UP), view.getKeyCode(Canvas.RIGHT), view.getKeyCode(Canvas.FIRE), 21, -22 };
        // This runs in parallel with keys; the codes 21 and -22 give 64 and 128 when right-handed.
        int[] flags = { 1, 2, 4, 8, 256, 512, 1024, 2048, 32, 16, 1, 8, 32, 64, 128 };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(flags[i], view.keyToFlag(keys[i]));
        }
        GameCanvas2.leftHanded = true;
        assertEquals(128, view.keyToFlag(-21));
        assertEquals(64, view.keyToFlag(22));
        GameCanvas2.leftHanded = false;

        // KEY_NUM0 is fire in soft-key modes 0 and 1, but in mode 2 it gives 16, the same bit as
        // KEY_STAR.
        assertEquals(32, view.keyToFlag(Canvas.KEY_NUM0));
        GameCanvas2.softKeyMode = 1;
        assertEquals(32, view.keyToFlag(Canvas.KEY_NUM0));
        GameCanvas2.softKeyMode = 2;
        assertEquals(16, view.keyToFlag(Canvas.KEY_NUM0));
        GameCanvas2.softKeyMode = 0;
    }

    @Test
    public void aFailedMusicRestartMarksMidiBroken() throws Exception {
        Main midlet = Main.instance;
        GameView.stopMidi();
        GameCanvas2.midiBroken = false;
        // Stopping the music and setting a track makes the engine try a restart on its next round.
        GameCanvas2.musicTrack = 0;
        // with no MIDlet to read the track from, the restart fails
        Main.instance = null;
        // The run loop checks shown, clears it and attempts the restart; the poll waits up to 100
        // x 50 ms = 5 s for midiBroken.
        GameCanvas2.shown = true;
        for (int i = 0; i < 100 && !GameCanvas2.midiBroken; i++) {
            Thread.sleep(50);
        }
        // Main.instance is restored before the asserts, so a failure cannot leave it null for
        // later tests.
        Main.instance = midlet;
        assertFalse(GameCanvas2.shown);
        assertTrue(GameCanvas2.midiBroken);
    }

    @Test
    public void aKickedBallBouncesFromTheEdgeAndComesToRest() {
        Game level = new Game(null);
        Sprite ball = level.ball;
        // The player ends up 20 units left of the ball, inside the kick reach of 40, and direction
        // 2 moves right at (8, 0), so at x = 600 the ball starts out moving right.
        kick(level, 600, ball.posY, 2);
        assertTrue(ball.velX > 0);
        boolean bounced = false;
        for (int i = 0; i < 200 && ball.isMoving(); i++) {
            level.step();
            bounced |= ball.velX < 0;
        }
        assertTrue(bounced);
        assertFalse(ball.isMoving());
        assertTrue(ball.posX < 600);

        // kicked down and to the right, it leaves the bottom edge up and to the right
        kick(level, 320, 1130, 3);
        // Direction 3 is (6, 6). After the ball leaves the bottom edge, velY turns negative and
        // animSet becomes 1, which is (6, -6).
        for (int i = 0; i < 20 && ball.velY > 0; i++) {
            level.step();
        }
        assertTrue(ball.velY < 0);
        assertEquals(1, ball.animSet);
    }

    /** Puts the ball at (x, y) and the player beside it facing dir, and presses fire once. */
    private static void kick(Game level, int x, int y, int dir) {
        level.ball.posX = x;
        level.ball.posY = y;
        level.player.posX = x - 20;
        level.player.posY = y;
        level.player.animSet = dir;
        // Fire is held for exactly one step, and that step copies the player's animSet to the
        // ball.
        Game.keys = 32;
        level.step();
        Game.keys = 0;
    }

    @Test
    public void theMedicChasesOnlyAnOnScreenBallInRange() {
        Game level = new Game(null);
        Sprite ball = level.ball;
        Sprite medic = level.medic;
        // One step first lets the view follow the ball before the medic is placed.
        level.step();
        medic.posX = ball.posX + 100;
        medic.posY = ball.posY;
        // The medic is 100 away, within the range of 320, so its target becomes the ball and it
        // walks left.
        level.step();
        assertEquals(ball.posX, level.chaser.targetX);
        assertTrue(medic.velX < 0);

        // At a cost of 400, the medic is beyond RANGES[0] = 320, so it stands still.
        medic.posX = ball.posX + 400;
        level.step();
        assertFalse(medic.isMoving());

        medic.posX = ball.posX + 100;
        // Step steers the medic before it moves the view back at its end, so during this step the
        // ball counts as off screen.
        level.viewX += 176;
        level.step();
        assertFalse(medic.isMoving());
    }

    @Test
    public void frameMapsSliceToTheirLengthAndReuseTheirSourceCells() throws Exception {
        Game level = GameCanvas2.level;
        assertEquals(128, level.tiles.length);
        assertEquals(4, level.ball.frames.length);
        assertEquals(10, level.medic.frames.length);
        assertEquals(120, level.player.frames.length);
        // tilesMap entry 30 reuses frame 20, the sixth cell; entry 90 is -2
        assertEquals(source(level.tiles[20]), source(level.tiles[30]));
        // 80 means srcX 80 and srcY 0, which is the sixth 16-pixel cell.
        assertEquals(80, source(level.tiles[30]));
        assertNull(level.tiles[90]);
        // defaultMap entry 13 reuses frame 11, the ninth cell
        assertEquals(source(level.player.frames[11]), source(level.player.frames[13]));
    }

    /** The source offset of a frame, as srcX + 1000 * srcY. */
    private static int source(SpriteSheet frame) throws Exception {
        // srcX and srcY are private, so reflection reads them.
        Field x = SpriteSheet.class.getDeclaredField("srcX");
        Field y = SpriteSheet.class.getDeclaredField("srcY");
        x.setAccessible(true);
        y.setAccessible(true);
        return x.getInt(frame) + 1000 * y.getInt(frame);
    }

    @Test
    public void aSaveIsRestoredAtTheNextStartAndAnEmptyStoreStartsFromTheDefaults() throws Exception {
        Sprite player = GameCanvas2.level.player;
        player.posX = 100;
        player.posY = 200;
        player.animSet = 3;
        GameCanvas2.level.ball.posX = 300;
        // The values set above come back in the next engine, which shows that tearing down the
        // MIDlet saved them to slot 0.
        Main.instance.destroyApp(true);
        GameCanvas2 engine = new GameCanvas2(Main.instance);
        // Stopping the new engine's loop keeps a second thread from stepping the level.
        engine.running = false;
        player = GameCanvas2.level.player;
        assertEquals(100, player.posX);
        assertEquals(200, player.posY);
        assertEquals(3, player.animSet);
        assertEquals(300, GameCanvas2.level.ball.posX);

        // With the store gone, loadRecord returns null and Game takes the first row of DEFS, (320,
        // 640).
        RecordStore.deleteRecordStore("game");
        new GameCanvas2(Main.instance);
        assertEquals(320, GameCanvas2.level.player.posX);
        assertEquals(640, GameCanvas2.level.player.posY);
        // the display shows each new view, then queues the old one's hideNotify, which pauses
        // the level: let two rounds of its queue pass before the next test
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            // The lock is taken before callSerially, so the notify cannot arrive before wait
            // releases it and waits.
            synchronized (done) {
                GameCanvas2.display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });
                done.wait();
            }
        }
    }

    @Test
    public void formattedStringsFillTheMarkersInOrder() {
        assertEquals("Paused - press 5 / 0", Main.getFormattedString(0, GameView.statusLabels));
        String[] table = Main.strings;
        // Markers are filled in order. A third argument has no marker and is ignored, and a marker
        // with no argument stays as it is.
        Main.strings = new String[] { "%U and %U" };
        assertEquals("a and b", Main.getFormattedString(0, new String[] { "a", "b", "c" }));
        assertEquals("a and %U", Main.getFormattedString(0, new String[] { "a" }));
        Main.strings = null;
        // A missing file leaves strings null, and the real table is put back afterwards.
        Main.loadStrings("/missing.dat");
        assertNull(Main.strings);
        Main.strings = table;
    }
}
