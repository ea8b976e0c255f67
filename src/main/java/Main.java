/*
 * Starts the game as a MIDlet, keeps a static instance used to load resources, and serves a string
 * table read from a resource file. Strings are looked up by index, and placeholders are filled by
 * replacing each %U with the given parameters in order.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    
    private GameCanvas2 engine;
    public static Main instance;
    public static String strings[];
    
    public Main() {
        instance = this;
        engine = new GameCanvas2(this);
    }
    
    public final void startApp() { }
    
    /**
     * Sets the pause flag only once the engine exists.
     */
    public final void pauseApp() {
        if(engine != null) {
            GameCanvas2.paused = true;
        }
    }
    
    public final void destroyApp(boolean unconditional) {
        // Saves record 0 first, then clears the engine's running flag.
        GameCanvas2.saveRecord(0);
        engine.running = false;
    }
    
    public static void loadStrings(String file) {
        DataInputStream dis = null;
        try {
            // The file holds an int count followed by that many UTF strings; a read failure is
            // swallowed and leaves the remaining entries null.
            dis = new DataInputStream(instance.getClass().getResourceAsStream(file));
            strings = new String[dis.readInt()];
            for (int i=0;i<strings.length;i++){
                strings[i] = dis.readUTF();
            }
        } catch (Exception e) {
        } finally {
            try { dis.close(); } catch (Exception e) { }
        }
    }
    
    public static String getString(int id) {
        return strings[id];
    }
    
    /**
     * Each parameter replaces the first remaining %U, so parameters fill placeholders left to
     * right; a parameter with no %U left changes nothing.
     */
    public static String getFormattedString(int id, String params[]) {
        String base = getString(id);
        if (params.length==1) base = replaceFirst(base, "%U", params[0]);
        else {
            for (int i=0; i<params.length; i++) {
                base = replaceFirst(base, "%U", params[i]);
            }
        }
        return base;
    }
    
    /**
     * Replaces only the first occurrence of p; with no match, the input string is returned
     * unchanged.
     */
    public static String replaceFirst(String old, String p, String n) {
        int i = 0;
        String ret = null;
        if ((i = old.indexOf(p)) != -1) {
            ret = old.substring(0,i)+n+old.substring(i+p.length());
        } else {
            ret = old;
        }
        return ret;
    }
    
}
