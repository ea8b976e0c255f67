/**
 * Where a chaser stands and the point it walks to; Sprite.tryMoveTo sets the target.
 */
public class Chaser {

    public int posX;
    public int posY;
    /**
     * Game reads these only after tryMoveTo returns true.
     */
    public int targetX;
    public int targetY;
}
