/*
 * Models one world object: its position in world units, velocity, a frame script, flag bits and a
 * bounce timer, drawn through the SpriteSheet frames it is given. World coordinates are shrunk by
 * a quarter (x - x/4) before they are compared with the 176x188 view in draw, updateOffScreenFlag
 * and isInside. update decays velocity one unit per call toward zero, bounceInBounds clamps to the
 * 640x1152 world and applies velocity, and advanceFrame steps the script.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	
	public short[] script;
	public Game level;
	public int posX;
	public int posY;
	
	// 0x08: moving, 0x40: off screen, 0x80: inactive
	public int flags;
	
	public int bounceTimer;
	public int frame;
	public int animSet;
	public int frameIndex;
	
	public int velX = 0;
	public int velY = 0;
	public SpriteSheet[] frames;

	public int phase;
	public static short[] velocities;

    public int offsetX;

    public int offsetY;

    /**
     * Entry d equals (8 - d) mod 8, so 1 becomes 7; verticalMirrorDir holds (4 - d) mod 8, so 1
     * becomes 3.
     */
    public static final int[] mirrorDir = { 0, 7, 6, 5, 4, 3, 2, 1 };

    public static final int[] verticalMirrorDir = { 4, 3, 2, 1, 0, 7, 6, 5 };
	
	/**
	 * def holds x, y, the starting frame (also used as animSet) and flags; a null def leaves all
	 * of them zero.
	 */
	public Sprite(Game level, SpriteSheet[] sheets, int[] def,
			short[] script) {
		this.level = level;
		this.script = script;
		frames = sheets;
		if (def != null) {
			posX = def[0];
			posY = def[1];
			frame = animSet = def[2];
			flags = def[3];
		}
	}

    public void reset() {
		bounceTimer = phase = frameIndex = velY = velX = offsetY = offsetX = 0;
	}
	
	public final void draw(Graphics g, int cameraX, int cameraY) {
		short w = frames[0].width;
		short h = frames[0].height;
		if (hasFlag(128))
      {
			return;
		}
		// Screen x is world x times 3/4, centred on the frame and shifted by the camera: posX 400,
		// width 16 and cameraX 100 give 300 - 8 - 100 = 192, which is culled because it is not
		// below 176.
		int x = posX + offsetX;
		int y = posY + offsetY;
		x -= x >> 2;
		y -= y >> 2;
		x -= w >> 1;
		y -= h >> 1;
		x -= cameraX;
		y -= cameraY;
		if (x < -w || x >= 176 || y < -h || y >= 188)
    {
			return;
		}

			frames[frame].drawFrame(g, x, y);
	    	level.drawOverlay(frames, x, y, frame);

		
	}

    /**
     * Velocity comes from a pair of velocities per animSet: set 0 picks X and 1 picks Y for
     * animSet*2.
     */
    public final void setAnimation(short[][] animations, int set) {
		script = animations[animSet];
		// Example: animSet 2 with set 1 reads velocities[5] and velocities[6].
		velX = velocities[set + (animSet << 1)];
		velY = velocities[set + (animSet << 1) + 1];
	}
	
	public void advanceFrame() {
		if (hasFlag(128))
      {
			return;
		}
		// Example script {3, 4, -2}: frames go 3, 4, then 4 on every later call, because the index
		// keeps stepping back onto the 4.
		frame = script[frameIndex];
		frameIndex++;
		// -1 loops the script, -2 holds the last frame
		short next = script[frameIndex];
		if (next == -1) {
			frameIndex = 0;
			return;
		}
		if (next == -2) {
			frameIndex--;
		}
	}
	
	public final void bounceInBounds(int r) {
		if (hasFlag(128))
      {
			return;
		}
		// Clamps to r..640-r; only the focus sprite reverses velocity and mirrors its animSet,
		// while other sprites are clamped and keep their velocity.
		int min = r;
		int max = 640 - r;
		int v = velX;
		boolean bounce = false;
		if (posX > max) {
			posX = max;
			bounce = true;
    } else if (posX < min) {
			posX = min;
			bounce = true;
		}
		if (bounce && level.focusSprite == this) {
			v = -v;
			animSet = mirrorDir[animSet];
		}
		velX = v;
		posX += velX;
		min = r;
		max = 1152 - r;
		v = velY;
		bounce = false;
		if (posY > max) {
			posY = max;
			bounce = true;
		} else if (posY < min) {
			posY = min;
			bounce = true;
		}
		if (bounce && level.focusSprite == this) {
			v = -v;
			animSet = verticalMirrorDir[animSet];
			// A vertical bounce keeps half the timer, rounded up: 5 becomes 3.
			bounceTimer -= bounceTimer >> 1;
		}
		velY = v;
		posY += velY;
	}
	
	public final boolean tryMoveTo(Chaser chaser) {
		updateOffScreenFlag(level.viewX, level.viewY);
		if (hasFlag(64) || hasFlag(128))
      {
			return false;
		}
		// A chaser gets this position as its target only when the sprite is on screen and active,
		// and Game.isBlocked does not reject the cost from chaser to sprite.
		if (Game.isBlocked(0, Game.cost(chaser.posX, chaser.posY, posX, posY)))
      {
			return false;
		}
		chaser.targetX = posX;
		chaser.targetY = posY;
		return true;
	}
	
	public final void update() {
		// Velocity is frozen while another sprite is active unless input bit 128 is set, and while
		// input bit 4 is set.
		if (!Game.hasInputFlag(128) && Game.activeSprite != null)
      {
			return;
		}

        if (Game.hasInputFlag(4))
      {
			return;
		}

        if (velX == 0 && velY == 0) {
			flags &= ~8;
			return;
		}

		if ((velY !=
                     0)) {
			// Vertical motion is held while y is outside 48 to 1104.
			if ((posY < 48 || posY > 1104)) {
				return;
			}

        }
    	if (bounceTimer != 0) {
			// While the timer is at or above level.bounceScale it only counts down; once below,
			// each call shrinks bounceScale to three quarters, so 16 becomes 12.
			if (bounceTimer >= level.bounceScale) {
				if (bounceTimer > 0)
	            {
					bounceTimer--;
				}
				return;
			}
			level.bounceScale = (level.bounceScale >> 1) +
                                (level.bounceScale >> 2);
		}
		int v = velX;
		if (v != 0) {
			if (v < 0)
	      {
				v++;
			} else {
				v--;
			}
			// A step that reaches zero is stored only on frame 0; otherwise the velocity stays at
			// one unit, so the sprite stops only when its script shows frame 0.
			if (v == 0 ){
				if(frame==0) velX = v;
            } else{
				velX = v;
			}
		}
		v = velY;
		if (v != 0) {
			if (v < 0) {
				v++;
			} else {
				v--;
			}
			if (v == 0) {
			if(frame==0) velY = v;
		} else{
			velY = v;
        }
    }
		if (bounceTimer > 0)
    {
			bounceTimer--;
		}
	}
	
	public final int distanceTo(int x, int y) {
		return approxDistance(Math.abs(posX - x), Math.abs((posY +
				offsetY) - y));
	}
	
	/**
	 * Approximates the straight-line distance as max + min/2, less a fraction of min chosen by
	 * their ratio: 3 and 4 give 4 + 1 = 5, and since 5 < 6 the result is 5 - 0 = 5.
	 */
	private static int approxDistance(int dx, int dy) {
		int max = Math.max(dx, dy);
		dy = Math.min(dx, dy);
		dx = max + (dy >> 1);
		if (dx < dy << 1) {
			return dx - (dy >> 3);
		} else if (dx < (dy << 2)) {
			return dx - (dy >> 2);
		} else {
			return dx - ((dy >> 2) + (dy >> 3));
		}
	}
	
  public final void updateOffScreenFlag(int viewX, int viewY)
  {
    if(!hasFlag(128))
    {
      int x = posX, y = posY;
      // Inactive sprites are always marked off screen; other sprites are cleared when their scaled
      // position lies within 0..176 by 0..188 of the view, edges included.
      x -= x >> 2; y -= y >> 2;
      int offX = x - viewX;
      int offY = y - viewY;
      if( offY >= 0 && offY <= 188 &&
          offX >= 0 && offX <= 176 )
      {
        flags &= ~0x40;
        return;
      }
    }
    flags |= 0x40;
  }
	
	public final boolean isInside(int viewX, int viewY) {
		int x = posX;
		int y = posY;
		x -= x >> 2;
		y -= y >> 2;
		y -= viewY;
		// Stricter than updateOffScreenFlag: a 12-pixel margin must remain on every side.
		if (y >=(12) && y <= (188 -12)) {
			x -= viewX;
			if (x >= (12) && x <= (176 -12)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The bits match keyToFlag's directions: 4 or 8 when x is left or right of posX, 1 or 2 when y
	 * is above or below posY, and 0 when they are equal.
	 */
	public final int outcode(int x, int y) {
		int c = 0;
		if (posX != x) {
			if (x < posX) {
				c = 4;
			} else if (x > posX) {
				c = 8;
			}
		}
		if (posY != y) {
			if (y < posY) {
				c |= 1;
			} else if (y > posY) {
				c |= 2;
			}
		}
		return c;
	}
	
	public final boolean isMoving() {
		return !(velX == 0 && velY == 0);
	}
	
	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}
}
