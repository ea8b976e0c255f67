import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: builds the view and the level, then steps the level and repaints the view about
 * 20 times a second.
 */
public class GameCanvas2 implements Runnable {

    private static final String STORE = "game";

    public static Display display;
    public static boolean musicEnabled = true;
    public static boolean midiBroken;
    public static int musicTrack = -1;
    public static boolean paused;
    public static boolean shown;
    public static int softKeyMode = 0;
    public static boolean leftHanded;
    public static Game level;
    public boolean running = true;
    private GameView view;

    /**
     * The level goes on from the save in slot 0 when there is one.
     */
    public GameCanvas2(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        Main.loadStrings("/strings.dat");
        view = new GameView();
        // Null on a first start or with no save, which gives the starting defs.
        level = new Game(loadRecord(0));
        display.setCurrent(view);
        GameView.playMidi(0, true);
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            if (shown) {
                // Cleared first, so each show restarts the music only once.
                shown = false;
                if (!view.restartMusicIfNeeded()) {
                    midiBroken = true;
                }
            }
            // A paused level still repaints, so the view keeps drawing.
            if (!paused) {
                level.step();
            }
            view.repaint();
            // This waits for the paint, so every step gets a frame drawn.
            view.serviceRepaints();
            try {
                // The sleep follows the step and paint, so a step takes 50 ms plus their time, at
                // most 20 a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * All the bytes of a resource in the JAR, or null when there is none.
     */
    public static byte[] loadResource(String name) {
        try {
            // The leading slash looks the name up from the JAR root. A missing resource fails
            // inside the try and gives null.
            InputStream in = Main.instance.getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores a count, then each sprite's {posX, posY, animSet, flags}, in record slot + 1; RMS
     * failures are swallowed.
     */
    public static void saveRecord(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level.sprites.length);
            for (int i = 0; i < level.sprites.length; i++) {
                Sprite s = level.sprites[i];
                out.writeInt(s.posX);
                out.writeInt(s.posY);
                out.writeInt(s.animSet);
                out.writeInt(s.flags);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record IDs start at 1 and are given in order, and setRecord needs an existing ID.
            // For slot 0 on a fresh store, one empty record is added, then record 1 is written.
            while (store.getNextRecordID() <= slot + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The sprite defs saved in a slot, or null when there are none.
     */
    private static int[][] loadRecord(int slot) {
        try {
            // false: a missing store throws, which gives null.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(slot + 1);
            // The store is closed before parsing, so a bad record does not leave it open.
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The count comes first, then four ints a sprite. A short or empty record throws and
            // gives null.
            int[][] defs = new int[in.readInt()][4];
            for (int i = 0; i < defs.length; i++) {
                for (int j = 0; j < 4; j++) {
                    defs[i][j] = in.readInt();
                }
            }
            return defs;
        } catch (Exception e) {
            return null;
        }
    }
}
