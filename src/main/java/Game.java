import javax.microedition.lcdui.Graphics;

/**
 * The level: a field of tiles, the player the keys steer, the ball the view follows and a medic
 * that chases the ball. World units are drawn at 3/4 scale through a 176x188 view.
 */
public class Game {

    /** Input bits held down, as GameView.keyToFlag gives them. */
    public static int keys;
    /** The player while a direction is held, otherwise null. */
    public static Sprite activeSprite;

    /** {posX, posY, animSet, flags} of the player, the ball and the medic. */
    private static final int[][] DEFS = { { 320, 640, 0, 0 }, { 320, 576, 0, 0 }, { 480, 900, 0, 0 } };
    /** One (x, y) velocity a direction; directions run clockwise from 0, up. */
    private static final short[] VELOCITIES = { 0, -8, 6, -6, 8, 0, 6, 6, 0, 8, -6, 6, -8, 0, -6, -6 };
    /** The direction of each mix of the bits 1 up, 2 down, 4 left and 8 right; -1 for none. */
    private static final byte[] DIRECTIONS = { -1, 0, 4, -1, 6, 7, 5, 6, 2, 1, 3, 2, -1, 0, 4, -1 };
    /** Those bits for the diagonal keys 256, 512, 1024 and 2048. */
    private static final int[] DIAGONALS = { 5, 9, 6, 10 };
    /** How far, as a cost, each kind of chaser goes after its target. */
    private static final int[] RANGES = { 320 };
    private static final short[] ROLL = { 0, 1, 2, 3, -1 };

    public Sprite[] sprites;
    public Sprite player;
    public Sprite ball;
    public Sprite medic;
    public Sprite focusSprite;
    public Chaser chaser = new Chaser();
    public SpriteSheet[] tiles;
    public int viewX;
    public int viewY;
    public int bounceScale;
    private short[][] playerScripts = new short[8][];
    private short[][] medicScripts = new short[8][];
    private short[][] ballScripts = new short[8][];
    private Graphics graphics;

    /**
     * Builds the sprites from defs, or from the starting ones when defs is null.
     */
    public Game(int[][] defs) {
        if (defs == null) {
            defs = DEFS;
        }
        // This table is static and is set again for every Sprite each time a Game is built.
        Sprite.velocities = VELOCITIES;
        for (int d = 0; d < 8; d++) {
            playerScripts[d] = new short[] { (short) d, (short) (8 + d), -1 };
            medicScripts[d] = new short[] { (short) d, -1 };
            ballScripts[d] = ROLL;
        }
        tiles = new SpriteSheet("tiles.png").sliceGrid(16, 16);
        player = new Sprite(this, new SpriteSheet(GameCanvas2.loadResource("player.png")).sliceByWidth(73),
                defs[0], null);
        ball = new Sprite(this, new SpriteSheet("ballb.png").sliceByWidth(3), defs[1], ROLL);
        medic = new Sprite(this, new SpriteSheet("medic.png").sliceByWidth(6), defs[2], null);
        // The ball rests on its first frame, whatever direction it last took.
        ball.frame = 0;
        focusSprite = ball;
        // This order must match the rows of DEFS and the order saveRecord writes.
        sprites = new Sprite[] { player, ball, medic };
    }

    /**
     * The player follows the keys and fire kicks the ball within reach; the medic chases the ball
     * while it is on screen and in range; then every sprite moves and the view follows the ball.
     */
    public void step() {
        // The low four bits are the straight keys; each held diagonal key adds its pair, so key
        // 512 adds 9 (up and right), and DIRECTIONS[9] is 1, up-right.
        int code = keys & 15;
        for (int i = 0; i < 4; i++) {
            if (hasInputFlag(256 << i)) {
                code |= DIAGONALS[i];
            }
        }
        // Opposite keys cancel: up and down together make 3, which maps to -1, and the player
        // stops.
        activeSprite = DIRECTIONS[code] < 0 ? null : player;
        steer(player, playerScripts, DIRECTIONS[code]);
        if (hasInputFlag(32) && ball.distanceTo(player.posX, player.posY) < 40) {
            // animSet is the direction index, so the ball goes the way the player faces.
            ball.animSet = player.animSet;
            ball.setAnimation(ballScripts, 0);
            ball.bounceTimer = 16;
            bounceScale = 8;
        }
        // The ball is updated and advanced here, so the loop below skips it to advance its frame
        // only once a step.
        ball.update();
        if (ball.isMoving()) {
            ball.advanceFrame();
        }
        // tryMoveTo works from the chaser's position, so it must be copied from the medic each
        // step first.
        chaser.posX = medic.posX;
        chaser.posY = medic.posY;
        // outcode must give the same up, down, left and right bits as the keys, because it indexes
        // DIRECTIONS.
        steer(medic, medicScripts, ball.tryMoveTo(chaser)
                ? DIRECTIONS[medic.outcode(chaser.targetX, chaser.targetY)] : -1);
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            // The margin is two thirds of the first frame's width: a 30 pixel frame gives 20.
            s.bounceInBounds(s.frames[0].width * 2 / 3);
            if (s != ball && s.isMoving()) {
                s.advanceFrame();
            }
        }
        // The view moves only once the ball leaves it. A ball at x 400 gives 400 - 100 - 88 = 212,
        // kept within 0 to 304.
        if (!ball.isInside(viewX, viewY)) {
            viewX = Math.max(0, Math.min(480 - 176, ball.posX - (ball.posX >> 2) - 88));
            viewY = Math.max(0, Math.min(864 - 188, ball.posY - (ball.posY >> 2) - 94));
        }
    }

    /**
     * A negative direction stops the sprite; otherwise the direction picks the animation set and
     * script 0.
     */
    private static void steer(Sprite s, short[][] scripts, int dir) {
        if (dir < 0) {
            s.reset();
        } else {
            s.animSet = dir;
            s.setAnimation(scripts, 0);
        }
    }

    public static boolean hasInputFlag(int flag) {
        return (keys & flag) != 0;
    }

    /**
     * The Manhattan distance between two points.
     */
    public static int cost(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * True when the cost is beyond the range of that kind of chaser (kind 0, the medic).
     */
    public static boolean isBlocked(int kind, int cost) {
        return cost > RANGES[kind];
    }

    /**
     * Marks the player's sprite with a small bar above it.
     */
    public void drawOverlay(SpriteSheet[] sheets, int x, int y, int frame) {
        // This compares the array reference, so only the player's own frame array is marked.
        if (sheets == player.frames) {
            // graphics is stored by draw, so this must only run after a draw has begun.
            graphics.setColor(0xFFFF00);
            graphics.fillRect(x + (sheets[frame].width >> 1) - 2, y - 4, 4, 2);
        }
    }

    /**
     * The tiles under the view, then the sprites.
     */
    public void draw(Graphics g) {
        graphics = g;
        // Starting at minus the view's offset within a tile keeps the tiles on a 16-pixel grid:
        // viewY 37 puts the first row at -5.
        for (int y = -(viewY & 15); y < 188; y += 16) {
            for (int x = -(viewX & 15); x < 176; x += 16) {
                tiles[0].drawFrame(g, x, y);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(g, viewX, viewY);
        }
    }
}
