/*
 * Shared base for Hero and Enemy. It holds position, facing, the current state and frame, and
 * draws a frame by clipping parts out of a sheet image. Static helpers give half-open interval
 * overlap, subtraction clamped at 0, and non-negative random numbers from one lazily created
 * generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public short[][] parts;
	public short[][][][] frames;
	public int x;
	public int y;
	private static Random random;
	public int frameCount;
	public int frame = 0;
	public int animFrame = 0;
	public int state;
	public byte facing;
	public int screenWidth;
	public int screenHeight;
	public int tickCounter;

	/**
	 * Restarts the animation at frame 0 with the new length; callers use it when the state changes
	 * to a sequence of a different length.
	 */
	public final void setFrameCount(int count) {
		this.animFrame = 0;
		this.frameCount = count;
		this.frame = this.animFrame;
	}

	/**
	 * Each entry is a part index and x, y offsets. The clip cuts that part out of the sheet.
	 */
	public final void drawFrame(Graphics graphics, Image image, int drawX,
			int drawY, int stateIndex, int frameIndex, short[][] partTable,
			short[][][][] frameTable) {
		for (int hit = 0; hit < frameTable[stateIndex][frameIndex].length; ++hit) {
			int hitX = drawX - frameTable[stateIndex][frameIndex][hit][1];
			int hitY = drawY - frameTable[stateIndex][frameIndex][hit][2];
			short part = frameTable[stateIndex][frameIndex][hit][0];
			graphics.setClip(hitX, hitY, partTable[part][2],
					partTable[part][3]);
			graphics.drawImage(image, hitX - partTable[part][0], hitY
					- partTable[part][1], Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	public static boolean overlaps(int start, int length, int otherStart,
			int otherLength) {
		// Spans are half-open, so touching edges do not overlap: start 0 with length 10 and
		// otherStart 10 gives false.
		if (otherStart < start + length && otherStart + otherLength > start) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 instead of going negative: 5 minus 7 gives 0.
	 */
	public static int subtractClamped(int value, int amount) {
		if (value >= amount) {
			return value - amount;
		}
		return 0;
	}

	public static int randomBelow(int bound) {
		return nextRandom() % bound;
	}

	public static int randomInRange(int min, int max) {
		return randomBelow(max - min) + min;
	}

	public static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		// The unsigned shift clears the sign bit, so results are non-negative and randomBelow
		// stays in [0, bound).
		return random.nextInt() >>> 1;
	}
}
