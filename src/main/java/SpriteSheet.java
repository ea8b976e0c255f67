/*
 * Holds a bitmap and draws either all of it or one cell, given by a source rectangle and a MIDP
 * drawRegion transform. The named constructor picks a frame map (and, for tiles, a flag table)
 * into static fields by name prefix, and the byte-array constructor always picks the default map;
 * the next sliceGrid call consumes and clears them. Slicing must therefore follow construction
 * before another sheet is built, since the maps belong to whichever constructor ran last. A frame
 * map lets one image supply extra frames as transformed copies of earlier cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private int transform = 0;
	public short width;
	public short height;
	private Image image;
	private int srcX;
	private int srcY;
	
	private static byte[] frameMap;
	private static byte[] frameFlags;
	
	private static final byte[] medicMap = { -1, -1, -1, 1, 0, -1, -1, 5, -1, 8 };
	private static final byte[] ballMap = { -1, -1, -1, 1 };
	private static final byte[] defaultMap = { -1, -1, -1, -1, -1, 3, 2, 1, -1, -1, -1, -1, -1, 11, 10, 9, -1, -1, 16, 17, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 32, 33, 30, 31, 28, 29, 26, 25, 24, 27, 22, 23, 20, 21, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 57, 58, 59, 54, 55, 56, 51, 52, 53, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, 78, 79, 76, 77, 74, 75, -1, -1, -1, -1, -1, -1, -1, -1, -1, 96, -1, 98, -1, -1, 101,
		-1, -1, 104, -1, -1, -1, 108, -1, 110, -1, -1, 113, 112, -1, -1, 116, 115 };
	
	private static final byte[] tilesMap = { -1, 0, -1, 2, -1, 4, -1, 6, -1, 8, 0, 0, 2, 2, 4, 4, 6, 6, 8, 8, -1, 0, -1, 8,
		-1, -1, -1, -1, -1, -1, 20, 0, 22, 8, 24, 25, 26, 27, 28, 29, 29, 28, 27, 26, 25, 24, 8, 22, 0, 20, 29, 28,
		27, 26, 25, 24, 8, 22, 0, 20, -1, -1, -1, -1, 63, 62, 61, 60, -1, 68, -1, 70, -1, -1, -1, -1, -1, -1, -1,
		-1, 76, 77, 78, 79, 73, 72, 75, 74, -1, -1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 102,
		101, 103, 104, 102, 101, 104, 103, 104, 103, 101, 102, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	
	private static final byte[] tilesFlags = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 0, 17, 0, 17, 0, 0, 0,
		0, 0, 0, 2, 4, 2, 4, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 16, 1, 16, 1, 3, 3, 3, 3, 3, 3, 5, 8, 5, 5, 0, 0,
		0, 0, 8, 8, 8, 8, 0, 8, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 1, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public SpriteSheet(String imageName) {
		// An empty name builds a blank holder and leaves the static maps untouched, which
		// sliceGrid relies on while it fills its output.
		if (!(imageName)
        .equals("")) {
			System.gc();
			byte[] iData = GameCanvas2.loadResource(imageName);
			if (imageName.startsWith("tiles")) {
				frameMap = tilesMap;
				frameFlags = tilesFlags;
			} else if (imageName.startsWith("ballb")) {
				frameMap = ballMap;
			} else if (imageName.startsWith("medic")) {
				frameMap = medicMap;
			}
			try {
				image = Image.createImage(iData, 0, iData.length);
				width = (short) image.getWidth();
				height = (short) image.getHeight();
			} catch (Exception ex) {
			}
		}
	}

	public SpriteSheet(byte[] imgData) {
		try {
			frameMap = defaultMap;
			image = Image.createImage(imgData, 0, imgData.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Makes cell (x, y) of a w-by-h grid that shares the parent's image: cell (2, 1) of 16x20
	 * cells starts at 32, 20.
	 */
	private SpriteSheet(SpriteSheet sheet, int x, int y, int w, int h) {
		width = (short) w;
		height = (short) h;
		image = sheet.image;
		srcX = x * w;
		srcY = y * h;
	}
	
	/**
	 * Divides the sheet into count equal-width cells across the full height.
	 */
	public final SpriteSheet[] sliceByWidth(int count) {
		// Example: width 96 and count 4 give 24-pixel cells.
		return sliceGrid(width / count, height);
	}
	
	public final SpriteSheet[] sliceGrid(int w, int h) {
		// Integer division drops any leftover pixels at the right and bottom edges.
		int columns = width / w;
		int rows = height / h;
		SpriteSheet[] sheets = new SpriteSheet[columns * rows];
		int index = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				sheets[index++] = new SpriteSheet(this, x, y, w, h);
			}
		}
		// Each map entry of -1 takes the next unused cell in order; a non-negative entry makes a
		// transformed copy of the frame at that map index; any other negative value leaves the
		// slot null.
		if (frameMap != null) {
			SpriteSheet[] finalFrames = new SpriteSheet[frameMap.length];
			int srcIndex = 0;
			for (int mapIndex = 0; mapIndex < frameMap.length; mapIndex++) {
				byte ind = frameMap[mapIndex];
				if (ind == -1) {
					finalFrames[mapIndex] = sheets[srcIndex++];
				} else if (ind >= 0) {
					finalFrames[mapIndex] = new SpriteSheet("");
					int reused = 0;
					// Converts the map index to a cell index by subtracting the copies before it:
					// in map {-1, 0, -1, 2}, entry 3 names index 2, one copy (index 1) precedes
					// it, so it reuses cell 1, the cell placed at index 2.
					for (int i = 0; i < ind; i++) {
						if (frameMap[i] != -1)
							reused++;
					}
					finalFrames[mapIndex].image = sheets[ind - reused].image;
					finalFrames[mapIndex].width = sheets[ind - reused].width;
					finalFrames[mapIndex].height = sheets[ind - reused].height;
					finalFrames[mapIndex].srcX = sheets[ind - reused].srcX;
					finalFrames[mapIndex].srcY = sheets[ind - reused].srcY;
					// MIDP drawRegion transform for the reused frame
					int t = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
					// Without a flag table every copy is mirrored; with one, bit 1 combined with
					// 2, 4 or 16 is checked before single bits, so those pairs win over bit 1
					// alone.
					if (frameFlags == null) {
						t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
					} else {
						short flg = frameFlags[mapIndex];
						if (((flg & 1) != 0) && ((flg & 2) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
						} else if (((flg & 1) != 0) && ((flg & 4) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
						} else if (((flg & 1) != 0) && ((flg & 16) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
						} else if (((flg & 1) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
						} else if (((flg & 2) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
						} else if (((flg & 4) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
						} else if (((flg & 8) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
						} else if (((flg & 16) != 0)) {
							t = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
						}
					}
					finalFrames[mapIndex].transform = t;
				}
			}
			// Clearing the maps makes the next sliceGrid return a plain grid unless a constructor
			// sets a map again.
			frameMap = null;
			frameFlags = null;
			return finalFrames;
		}
		return sheets;
	}
	
	public final void drawFrame(Graphics g, int x, int y) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y,
			Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws the whole image, ignoring the cell rectangle and transform.
	 */
	public final void drawWhole(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
