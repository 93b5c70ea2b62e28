/*
 * Reusable explosion sprite: create resets an instance and clears dead, tact advances it once per
 * tick, and draw picks its frame from one static table shared by all instances. loadImages fills
 * that table once, in this order: 6 small, 6 medium and 6 dust frames, then two debris strips of
 * 4, while advancing the canvas loading bar. An instance waits late ticks, then shows each frame
 * for tactCount ticks.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CExplosion {
	/**
	 * 6+6+6+8 = 26 frames in total.
	 */
	static private final byte imgCount = (byte) ( (3 * 2) + (3 * 2) + (3 * 2) + (4 * 2) );	// (small, medium, dust, debris)
	static private Image[] imgExp = new Image[imgCount];
	private int x = 0;
	private int y = 0;
	private byte vx = 0;
	private byte vy = 0;
	/**
	 * tacts counts ticks since the delay ended; tactCount is the number of ticks each frame is
	 * shown.
	 */
	private byte tacts = 0;
	private byte tactCount = 0;
	/**
	 * Frames per small, medium or dust strip, and the stride between those strips in imgExp.
	 */
	private final byte frames = 6;
	public boolean dead = true;	// flag - is this object dead? (may safely be destroyed)
	/**
	 * Ticks before the explosion appears; stored as a byte, so values above 127 wrap.
	 */
	private byte late = 0;
	/**
	 * Selects which of the two draw passes (top or not) shows this explosion.
	 */
	private boolean drawTop = false;
	private byte type = 0;
	
	// Type IDs:
	public static final byte EXP_SMALL = 0;
	public static final byte EXP_MEDIUM = 1;
	public static final byte EXP_DUST = 2;
	public static final byte EXP_DEBRIS_1 = 3;
	public static final byte EXP_DEBRIS_2 = 4;
	
	public CExplosion() {
		
	}
	
	public byte getType() {
		return this.type;
	}
	
	/**
	 * Non-debris types move not at all and show each frame for one tick. Debris picks strip 3 or 4
	 * at random, 1..3 ticks per frame, and a velocity of -3..3 on each axis, because Java's %
	 * keeps the sign of nextInt.
	 */
	public void create(Random rand, byte aType, int posx, int posy, int late, boolean aDrawTop) {
		type = aType;
		x = posx;
		y = posy;
		this.late = (byte) late;
		drawTop = aDrawTop;
		vx = 0;
		vy = 0;
		tacts = 0;
		tactCount = 1;
		dead = false;
		
		byte rnd;
		
		switch(type) {
			case EXP_SMALL:
				break;
			case EXP_DEBRIS_1:
			case EXP_DEBRIS_2:
				type = (byte) (EXP_DEBRIS_1 + Math.abs( rand.nextInt() % 2 ));
				tactCount = (byte) (1 + Math.abs( rand.nextInt() % 3 ));
				rnd = (byte) (rand.nextInt() % 4);
				vx = rnd;
				rnd = (byte) (rand.nextInt() % 4);
				vy = rnd;
				break;
		}
	}
	
	public void tact() {
		if(late > 0) {
			late--;
		} else {
			tacts++;
			// Lifetime is tactCount * frames ticks after the delay, so 12 for tactCount 2. A debris
			// strip holds 4 frames, so debris lasts tactCount * 4 ticks.
			if(tacts < tactCount * (type >= EXP_DEBRIS_1 ? 4 : frames)) {
				switch(type) {
					case EXP_DEBRIS_1:
					case EXP_DEBRIS_2:
						x += vx;
						y += vy;
						break;
				}
			} else {
				dead = true;
			}
		}
	}
	
	/**
	 * Progress values are percentages of the loading bar: 2..7 for small, 9..14 for medium, 16..18
	 * for dust and 19..22 for debris.
	 */
	public void loadImages(CCanvas canv) {
		try {
			Image bigImg;
			int cols, rows;
			// EXP_SMALL:
			bigImg = Image.createImage("/img/exp_small.png");
			canv.drawLoading(1, 1);
			cols = 3; rows = 2;
			int img_width = bigImg.getWidth() / cols;
			int img_height = bigImg.getHeight() / rows;
			int total = (cols * rows);
			int j;
			for(j = 0; j < total; j++) {
				imgExp[j] = canv.createImage(bigImg, j % cols, j / cols,
											 img_width, img_height, false);
				canv.drawLoading(1, (1 + j + 1));
			}
			bigImg = null;
			
			// EXP_MEDIUM:
			bigImg = Image.createImage("/img/exp_medium.png");
			canv.drawLoading(1, 8);
			img_width = bigImg.getWidth() / cols;
			img_height = bigImg.getHeight() / rows;
			for(j = 0; j < total; j++) {
				// Medium frames start at index 6, dust at 12 and debris at 18.
				imgExp[frames + j] = canv.createImage(bigImg, j % cols, j / cols,
											 img_width, img_height, false);
				canv.drawLoading(1, (8 + j + 1));
			}
			bigImg = null;
			
			// EXP_DUST:
			bigImg = Image.createImage("/img/dust.png");
			canv.drawLoading(1, 15);
			cols = 3; rows = 2;
			int dimAll = cols * rows;
			img_width = bigImg.getWidth() / cols;
			img_height = bigImg.getHeight() / rows;
			for(j = 0; j < dimAll; j++) {
				imgExp[(frames * 2) + j] = canv.createImage(bigImg, j % cols, j / cols,
											 img_width, img_height, false);
				if(j % 2 == 0) {
					canv.drawLoading(1, (15 + (j >> 1) + 1));
				}
			}
			bigImg = null;
			
			// EXP_DEBRIS_1,2:
			bigImg = Image.createImage("/img/debris.png");
			canv.drawLoading(1, 18);
			cols = 4; rows = 2;
			img_width = bigImg.getWidth() / cols;
			img_height = bigImg.getHeight() / rows;
			dimAll = cols * rows;
			for(j = 0; j < dimAll; j++) {
				imgExp[(frames * 3) + j] = canv.createImage(bigImg, j % cols, j / cols,
											 img_width, img_height, false);
				if(j % 2 == 0) {
					canv.drawLoading(1, (18 + (j >> 1) + 1));
				}
			}
			bigImg = null;
		} catch (Exception e) {
			System.err.println("CExplosion.loadImages(): " + e.toString());
		}
	}
	
	/**
	 * The frame is the strip base plus tacts/tactCount. For example, EXP_DEBRIS_2 with tactCount 2
	 * at tacts 5 gives 18+4+2 = 24.
	 */
	public void draw(Graphics g, boolean top) {
		if(top != drawTop) return;
		
		if(late != 0) return;
		
		int id = 0;
		
		switch(type) {
			case EXP_SMALL:
			case EXP_MEDIUM:
			case EXP_DUST:
				id = type * frames;
				break;
				
			case EXP_DEBRIS_1:
				id = (frames * 3) + 0;
				break;
			case EXP_DEBRIS_2:
				id = (frames * 3) + 4;
				break;
		}
		id = id + (tacts / tactCount);
		g.drawImage(imgExp[id], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * With all true every frame is cleared. With false, small and medium frames (indices 0..11)
	 * are kept.
	 */
	public void release(boolean all) {
		for(int j = (all ? 0 : (frames * 2)); j < imgCount; j++) imgExp[j] = null;
	}
}
