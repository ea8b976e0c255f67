/*
 * Runs the full-screen canvas that turns key presses into bits of the shared Game.keys mask,
 * paints the level above a black status bar, and plays MIDI tracks loaded from resources.
 * GameCanvas2 holds the state it reads and writes: music settings, the paused and shown flags,
 * soft-key mode and handedness. playMidi records a looping track in GameCanvas2.musicTrack, so
 * restartMusicIfNeeded can start it again after stopMidi or a hide has silenced it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameView extends GameCanvas {

    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font labelFont = GameView.font;
    /**
     * Parameter list for string 0, which paint draws as the pause line; each %U in that string is
     * filled in order.
     */
    public static final String[] statusLabels = {
        "5 / 0",};
    public static final String[] keyLabels = {
        "2", "8", "4", "6", "1", "3", "7", "9"
    };
    public static final String[] moveKeyLabels = {"2", "8", "4", "6"};
    public static int rowCount = 6;
    public static int colCount = 4;
    /**
     * The one shared player; stopMidi releases it before each new track is created.
     */
    private static Player player;

    public GameView() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Returns true when nothing needs restarting; otherwise it restarts the remembered track and
     * returns whether it is now playing, so false means playback did not start.
     */
    public final boolean restartMusicIfNeeded() {
        if (GameCanvas2.musicEnabled && GameCanvas2.musicTrack != -1
                && !GameView.isPlaying()) {
            GameView.playMidi(GameCanvas2.musicTrack, true);
            return GameView.isPlaying();
        }
        return true;
    }

    public static void playMidi(int id, boolean force) {
        // Only a looping (force) track is remembered; a one-shot clears the record to -1, so
        // restartMusicIfNeeded never replays it.
        GameCanvas2.musicTrack = force ? id : -1;
        if (!GameCanvas2.musicEnabled || GameCanvas2.midiBroken) {
            return;
        }
        stopMidi();
        // Any failure in loading or starting is swallowed, leaving no started player, so isPlaying
        // reports false.
        try {
            player = Manager.createPlayer(
                    Main.instance.getClass().getResourceAsStream(
                    "/" + id + ".mid"), "audio/midi");
            // A loop count of -1 repeats without end; 1 plays once.
            player.setLoopCount(force ? -1 : 1);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception ex) {
        }
    }

    private static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static void stopMidi() {
        try {
            if (player != null) {
                player.deallocate();
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    public final void hideNotify() {
        GameCanvas2.paused = true;
        // Music stops only when this canvas is still the current display; the pause flag is set
        // either way.
        if (GameCanvas2.display.getCurrent() == this) {
            stopMidi();
        }
    }

    public final void showNotify() {
        GameCanvas2.shown = true;
    }

    /**
     * Maps a key code to one bit: 1 up, 2 down, 4 left, 8 right, 32 fire, 64 and 128 soft keys,
     * 256 to 2048 for keys 1, 3, 7 and 9, and 16 for anything else. Number keys are tested before
     * getGameAction, so they keep the same bit whatever game actions the device assigns.
     */
    public final int keyToFlag(int key) {
        if (key == KEY_NUM5) {
            return 32;
        } else if ((GameCanvas2.softKeyMode == 0
                || GameCanvas2.softKeyMode == 1)
                && key == KEY_NUM0) {
            return 32;
        } else if (key == 21 || key == -21) {
            // soft keys, swapped for left-handed play
            return GameCanvas2.leftHanded ? 128 : 64;
        } else if (key == 22 || key == -22) {
            return GameCanvas2.leftHanded ? 64 : 128;
        } else if (key == KEY_NUM2) {
            return 1;
        } else if (key == KEY_NUM8) {
            return 2;
        } else if (key == KEY_NUM4) {
            return 4;
        } else if (key == KEY_NUM6) {
            return 8;
        } else if (key == KEY_NUM1) {
            return 256;
        } else if (key == KEY_NUM3) {
            return 512;
        } else if (key == KEY_NUM7) {
            return 1024;
        } else if (key == KEY_NUM9) {
            return 2048;
        }
        switch (getGameAction(key)) {
            case RIGHT:
                return 8;
            case LEFT:
                return 4;
            case DOWN:
                return 2;
            case UP:
                return 1;
            case FIRE:
                return 32;
            default:
                return 16;
        }
    }

    /**
     * While paused a fire key only ends the pause.
     */
    protected void keyPressed(int key) {
        int flag = keyToFlag(key);
        if (GameCanvas2.paused && flag == 32) {
            GameCanvas2.paused = false;
        } else {
            Game.keys |= flag;
        }
    }

    /**
     * Clears the bit keyToFlag yields for this key, so a bit stays set in Game.keys from press
     * until release.
     */
    protected void keyReleased(int key) {
        Game.keys &= ~keyToFlag(key);
    }

    /**
     * The level over the 176x188 field, and the status bar under it, which shows the pause line
     * while paused.
     */
    public void paint(Graphics g) {
        GameCanvas2.level.draw(g);
        g.setColor(0);
        // The status bar spans y 188 to 220 across the 176-pixel width; x 88 centres the pause
        // line.
        g.fillRect(0, 188, 176, 32);
        if (GameCanvas2.paused) {
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(Main.getFormattedString(0, statusLabels), 88, 198,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
