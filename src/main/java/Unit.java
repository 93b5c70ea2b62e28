/*
 * Models one battle squad: its type, side, soldier count, hit points, grid cell and animation
 * state, with per-type stats, matchups and terrain costs read from static tables indexed by type.
 * init or readState sets the type and calls setStats, then recomputes cover from the terrain.
 * Combat runs canAttack, then getDistanceFactor, computeDamage, computeLoss and computeCasualties;
 * rateTarget uses this chain to score a move without changing state, and inflictDamage applies it
 * to the target. Movement is queued with addPathStep and played by calling moveStep once per
 * frame, which commits col and row only when the path ends. Every unit shares the static img
 * array, which loadImages fills and loadBigImage overwrites per side.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	//unit types
	public static final byte U_TYPE_FREE = -1;
	public static final byte U_RIFLEMAN = 0;
	public static final byte U_DOCTOR = 1;
	public static final byte U_MECHANIC = 2;
	public static final byte U_SNIPER = 3;
	public static final byte U_GUERRILLA = 4;
	public static final byte U_VIP = 5;
	public static final byte U_MORTAR = 6; //short-range artillery
	public static final byte U_CANNON = 7; //artillery
	public static final byte U_ANTIAIRCR = 8;
	public static final byte U_TANK_LIGHT = 9;
	public static final byte U_TANK_MID = 10;
	public static final byte U_TANK_HEAVY = 11;
	public static final byte U_FIGHTER = 12;
	public static final byte U_BOMBER = 13;
	/**
	 * Number of unit types; also the row width of matchupTable and terrainCostTable.
	 */
	public static final byte U_UNITS = 14;
	
	//direction indexes for the "/unit/" graphics
	public static final byte IMG_DIR_NE = 0;
	public static final byte IMG_DIR_SE = 1;
	public static final byte IMG_DIR_NW = 2;
	public static final byte IMG_DIR_SW = 3;
	
	//type & side
	public byte type = U_TYPE_FREE;
	//stats
	private static final byte unitStats[] = {
		//attack, hp per soldier, range, speed
		15, 35, 1, 3, //SOLDIER
		-10, 30, 1, 3, //MEDIC
		-10, 30, 1, 3, //MECHANIC
		25, 30, 2, 3, //SNIPER
		60, 40, 1, 3, //GUERRILLA
		0, 40, 1, 3, //VIP
		35, 50, 2, 2, //MORTAR
		50, 70, 3, 2, //CANNON
		50, 55, 2, 3, //ANTIAIR
		45, 90, 2, 4, //LIGHT_T
		65, 105, 3, 3, //MID_T
		80, 120, 3, 3, //HEAVY_T
		50, 65, 1, 5, //FIGHTER
		120, 55, 1, 4 //BOMBER
	}; 
	
	//damage percent of the attacker type (row) against the target type (column):
	//   soldiers|doctor|mechanic|sniper|guerilla|vip|mortar|cannon|antiair|light tank|middle tank|heavy tank|fighter|bomber
	private static final byte[] matchupTable = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 0, 0, 100, 100, 100,
		100, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 90, 80, 70, 60, 50, 50, 100, 100, 100,
		100, 100, 100, 50, 50, 0, 0, 0, 0, 0, 0, 25, 25, 25, 25, 25, 25, 50, 50, 100, 100, 100, 100, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 75, 100, 75, 75, 75, 75, 75, 75, 0, 0, 75, 75, 75, 75,
		50, 75, 100, 100, 100, 100, 100, 100, 0, 0, 50, 50, 50, 50, 25, 50, 50, 50, 50, 50, 50, 50, 120, 120, 100,
		100, 100, 100, 75, 100, 50, 50, 50, 50, 50, 50, 0, 0, 75, 75, 75, 75, 75, 75, 100, 100, 100, 100, 100, 100,
		50, 50, 100, 100, 100, 100, 75, 100, 100, 100, 100, 100, 100, 100, 50, 50, 100, 100, 100, 100, 50, 100, 50,
		50, 50, 50, 50, 50, 100, 100, 100, 100, 100, 100, 50, 100, 100, 100, 100, 100, 100, 100, 15, 15
	};

	//cost to move over each terrain type (row) for each unit type (column):
	// soldiers|doctor|mechanic|sniper|guerilla|vip|mortar|cannon|antiair|light tank|middle tank|heavy tank|fighter|bomber
	private static final byte[] terrainCostTable = {2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1, 3, 3, 3, 3, 2, 2, 120, 120, 120, 120,
		120, 120, 1, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 1, 2, 2, 2, 3, 4,
		120, 120, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1
	};
	
	/**
	 * A negative attack marks a healing type: canAttack lets it target only its own side, and
	 * computeDamage then yields negative damage.
	 */
	public byte attack = 0;
	public byte hpPerSoldier = 0;
	public byte range = 0; //attack range in cells
	public byte speed = 0;
	
	/**
	 * Divisor for the health bar and for the squad split in shuffleSquads, so it must stay above
	 * zero while the unit is drawn.
	 */
	public byte maxSoldiers = 0; //initial number of soldiers
	public byte soldiers = 0;
	/**
	 * Starts as hpPerSoldier * soldiers and falls by the loss that inflictDamage computes.
	 */
	public int hp = 0;
	public byte cover = 0; //protection from fire

	/**
	 * Reset to -1 by init and readState; inflictDamage sets it to the soldiers lost in the last
	 * hit.
	 */
	public byte lostSoldiers = 0;
	public boolean attacked = false; //attacked or not on this turn
	public boolean moved = false; //moved or not on this turn
	public byte col = 0, row = 0; //col, row
	public int screenX = 0, screenY = 0; //position at screen
	public int offsetX = 0, offsetY = 0; //offset for movement/boom/attack effects possition
	
	/**
	 * Pixel step added to the offsets on each animation frame of the current cell move.
	 */
	private byte stepX = 0, stepY = 0;
	
	/**
	 * Running count of half-tile screen moves along the path, used to rebuild the offset at each
	 * cell boundary.
	 */
	private byte dCol = 0, dRow = 0;
	/**
	 * Grid deltas for the whole path, added to col and row only when moveStep finishes.
	 */
	private byte sumDx = 0, sumDy = 0;
	
	private byte pathLen = 0; //path length for animation movement, full path
	/**
	 * Holds at most 15 direction codes; a 16th addPathStep call throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] path = new int[15]; //for building path
	private byte curPathLen = 0; //current animation step
	
	private byte side = 0;
	
	/**
	 * Small sprites use index side*56 + type*4 + dir, so side 0 takes 0..55 and side 1 takes
	 * 56..111; loadBigImage also writes slots 0 and 1.
	 */
	private static Image[] img = new Image[U_UNITS * 8]; //armies icons (army + type + dir)
	public static Image imgMove = null; //shown on units that have moved
	
	private byte dir = IMG_DIR_NE; //direction (for image)
	private byte iFrame = 0; //frame for moving and booms
	private byte imgType = 0; //image type for the big squad images
	
	/**
	 * The three sub-squads drawn by drawSquads, kept in step with the soldier count by
	 * shuffleSquads.
	 */
	private boolean[] squad = new boolean[3]; //exist or not
	
	//x, y offsets of the big squad images, per side and image type
	private static final int[] imgOffsets = {
		-2, 18, 0, 0, 0, 0, -2, 14, -1, -1, 0, 0, -9, 6, 0, 2, 0, 11, -2, 1, -2, 1, 0, 1, 0, 15, 0, 13, 5, 0, 0, 0, 0, 0, 5, 0, 4, -1, 0, 0, -9, 6, 0, 1, 0, 5, -1, 0, -1, 0, 0, 0, 0, 15, 0, 13
	};
	
	public final void setDir(byte d) {
		dir = d;
	}
	
	public final byte getDir() {
		return dir;
	}
	
	/*******************************************************************************/
	public final void init(BattleGame st, int sd, byte ut, int ns, int col, int row) {
		// The same reset sequence appears in readState, so both paths leave the unit in the same
		// state.
		lostSoldiers = -1;
		side = (byte)sd;
		this.type = ut;
		soldiers = (byte)ns;
		maxSoldiers = soldiers;
		moved = false;
		offsetX = offsetY = 0;
		
		squad[0] = true;
		squad[1] = true;
		squad[2] = true;
		
		// setStats must run before hp is set, because hp is derived from hpPerSoldier.
		setStats();
		hp = hpPerSoldier * soldiers;

		this.col = (byte)col;
		this.row = (byte)row;
		
		// Only ground types (below U_FIGHTER) take terrain cover; aircraft always get 0.
		cover = (this.type < U_FIGHTER ? st.terrainBonus(this.col, this.row) : 0);
		// The remainder may be negative, so abs keeps the frame in 0..23 and units do not bob in
		// step.
		iFrame = (byte) Math.abs(st.random.nextInt() % 24); //random start frame
	}
	
	/*******************************************************************************/
	private void setStats() {
		// Each type owns four bytes in unitStats, so U_CANNON (7) reads indexes 28..31: 50, 70, 3,
		// 2.
		attack = unitStats[4 * type];
		hpPerSoldier = unitStats[4 * type + 1];
		range = unitStats[4 * type + 2];
		speed = unitStats[4 * type + 3];
	}
	
	/*******************************************************************************/
	public static void loadImages(GameCanvas parent) {
		try {
			int percent = 0;
			// Progress runs from 25 up to 25 + (111 >> 2) = 52; an exception stops the loop and
			// leaves later slots null.
			for (int i = 0; i < U_UNITS * 8; i++) {
				img[i] = Image.createImage("/img/unit/" + i + ".png");
				parent.drawLoading(1, 25 + (i >> 2));
			}
			
			imgMove = Image.createImage("/img/movedone.png");
			parent.drawLoading(1, 52);
		} catch(Exception e) {
			System.err.println("Unit.loadImages(): " + e.toString());
		}
	 }
	/*******************************************************************************/
	public final byte getTerrainCost(int ter) {
		// Rows are terrain types and columns are unit types; for example, terrain 1 for U_MORTAR
		// reads index 1*14 + 6.
		return terrainCostTable[ter * U_UNITS + type];
	}

	/*******************************************************************************/
	public final void loadBigImage(int terr) {
		int imgNum = -1;
		imgType = -1;	
		
		// Big-image numbers: rifleman 0, or 1 on terrain 3, sniper 2, guerrilla 3, and
		// U_MORTAR..U_BOMBER 4..11; side 1 adds 12.
		switch(type) {
			case U_RIFLEMAN:
				if(terr == 3) {
					imgNum = 1;
					// A rifleman on terrain 3 uses imgType 1, which selects different offsets in
					// getSpritePoints.
					imgType = 1;
				} else {
					imgNum = 0;
				}
				break;
			case U_SNIPER:
				imgNum = 2;
				break;
			case U_GUERRILLA:
				imgNum = 3;
				break;
			case U_MORTAR:
			case U_CANNON:
			case U_ANTIAIRCR:
			case U_TANK_LIGHT:
			case U_TANK_MID:
			case U_TANK_HEAVY:
			case U_FIGHTER:
			case U_BOMBER:
				imgNum = 4 + type - U_MORTAR;
			break;
		}

		if(imgType == -1) {
			imgType = type;
		}
		
		// Doctor, mechanic and VIP reach this point with imgNum -1; the message is printed and the
		// load is still attempted.
		if(imgNum == -1) {
			System.err.println("Unit.loadBigImage(): imgNum = -1");
		}
		try {
			imgNum = imgNum + 12 * side;
			// Stores into the shared slot img[side], which drawSquads later reads as img[side %
			// 2].
			img[side] = Image.createImage("/img/unit_big/unit_big_" + imgNum + ".png");
		} catch(Exception e) {
			System.err.println("Unit.loadBigImage(): " + e.toString());
		}
	}
	/*******************************************************************************/
	public final void shuffleSquads(Random rand) {
		if(soldiers == 0) {
			return;
		}
		int num = -1; //soldiers per squad
		// Squad size is maxSoldiers / 3; with fewer than 3 maximum soldiers the squads are left as
		// they are.
		if((num = maxSoldiers  / 3) == 0) {
			return;
		}
		int part = 0; //number of squads that should be alive
		// Target alive count: with maxSoldiers 9 and soldiers 4, num is 3 and part is 4/3 + 1 = 2.
		if((part = soldiers / num + 1) > 3) {
			part = 3;
		}
		byte alive = 0;
		for(byte i = 0; i < 3; i++) {
			if(squad[i]) {
				alive++;
			}
		}
		if(alive == part) {
			return;
		}
		
		int k = -1;
		// When too few squads are alive, random dead ones are revived; when too many are alive,
		// random live ones are removed.
		boolean flag = alive < part;
		int change = Math.abs(part - alive);
		while(change > 0) {
			// Retries until it finds a squad in the opposite state; one always exists, because
			// change never exceeds the number of such squads.
			do {
				k = Math.abs(rand.nextInt() % 3);
			} while((flag? squad[k] : !squad[k]));
			
			squad[k] = flag;
			change--;
		}
	}

	/*******************************************************************************/
	public static void releaseImages() {
		for(byte i = 0; i < U_UNITS * 8; i++) {
			img[i] = null;
		}
		imgMove = null;
	}
	/*******************************************************************************/
	public final byte getSide() {
		return side;
	}
	
	/*******************************************************************************/
	public final void draw(GameCanvas parent, int viewX, int viewY) {
		if (soldiers <= 0) {
			return;
		}

		// screenX and screenY are also read by drawHealthBar and faceTowards, so draw must run
		// first in a frame.
		screenX = viewX + offsetX; //coords for drawing
		screenY = viewY + offsetY - 11;
		
		int x = screenX;
		int y = screenY;
		
		// For example, side 1, U_TANK_LIGHT (9) and IMG_DIR_SW (3) give 56 + 36 + 3 = 95.
		int iImgNum = side * U_UNITS * 4 + (type << 2) + dir;
		if (type <= U_VIP) {
			// Infantry bob up 1 pixel for half of the 24-frame cycle; vehicles sit 11 pixels lower
			// and toggle 1 pixel every 3 frames.
			y -= iFrame / 12;
		} else {
			y += 11;
			y -= (iFrame / 3) % 2;
		}
		parent.bufferGraphics.drawImage(img[iImgNum], x, y, Graphics.HCENTER | Graphics.BOTTOM);

		if(moved) {
			parent.bufferGraphics.drawImage(imgMove, screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
	/*******************************************************************************/
	public final void drawHealthBar(Graphics gr) {
		if (hp == 0) {
			return;
		}
		
		int vbX = screenX - 13, vbY = screenY + (type > U_VIP ? -2 : 2);
		int hbW = 26, hbH = 2;
		
		gr.setColor(0xff0000);
		gr.fillRect(vbX, vbY, hbW, hbH);
		gr.setColor(0xff00);
		// The green part is scaled to full health; for example, hp 70 of 3*35 = 105 gives
		// 26*70/105 = 17 pixels.
		gr.fillRect(vbX, vbY, hbW * hp / (hpPerSoldier * maxSoldiers), hbH);
	}
	
	/*******************************************************************************/
	public final Image getIcon() {
		// Same index as draw, but with a fixed south-east facing.
		int iImgNum = side * U_UNITS * 4 + (type << 2) + IMG_DIR_SE;
		return img[iImgNum];
	}
	
	/*******************************************************************************/
	public final void nextFrame() {
		iFrame++;
		if (iFrame >= 24) {
			iFrame = 0;
		}
	}
	
	//скільки із одної одиниці  інша  втратить
	private int computeDamage(Unit target, int dist) {
		int dmg = attack;		
		// Cover reduces only positive attacks, so healing amounts are never reduced by terrain.
		if (dmg > 0) { //if cover
			dmg -= target.cover;
		}
		// dist is the percentage from getDistanceFactor; for example, attack 15, cover 5, 6
		// soldiers and dist 100 give 10*6*100/100 = 60.
		dmg = dmg * soldiers * dist / 100 ;
		dmg = dmg * matchupTable[type * U_UNITS + target.type] / 100;
		return dmg;
	}
	
	//скільки із нашої HP знято
	private int computeLoss(int damage) {
		// Negative damage heals; the result is clamped so that hp stays between 0 and maxSoldiers
		// * hpPerSoldier.
		int tdmg = hp - damage;
		if (tdmg < 0) {
			return hp;
			
		} else {
			int ttdmg = maxSoldiers * hpPerSoldier;
			// Healing example: hp 80, maximum 105, damage -40 gives tdmg 120, so the method
			// returns 80-105 = -25 and hp ends at 105.
			return tdmg > ttdmg ? hp - ttdmg : damage;
		}
	}
	
	//скільки отримали втрат
	private byte computeCasualties(int newHp) {
		// The argument is the hp loss, so tdmg is the remaining hp, and loss is the number of
		// soldiers that hp still covers, rounded up.
		int tdmg = hp - newHp;
		int loss = tdmg / hpPerSoldier + (tdmg % hpPerSoldier > 0 ? 1 : 0);
		// Returns soldiers lost; for example, hp 105, 35 per soldier, 3 soldiers and loss 40 leave
		// 65 hp, which needs 2 soldiers, so 1 is lost.
		return (byte) (soldiers - loss);
	}
	
	//writes the unit type's name into buf, returns its length
	public final byte writeName(char[] buf) {
		// The longest name (Guerrilla) writes 9 chars, so buf needs at least that; an unknown type
		// writes nothing and returns 0.
		byte cnt = 0;
		switch (type) {
			case U_RIFLEMAN:
				buf[cnt++] = 'S';
				buf[cnt++] = 'o';
				buf[cnt++] = 'l';
				buf[cnt++] = 'd';
				buf[cnt++] = 'i';
				buf[cnt++] = 'e';
				buf[cnt++] = 'r';
				break;
			case U_DOCTOR:
				buf[cnt++] = 'M';
				buf[cnt++] = 'e';
				buf[cnt++] = 'd';
				buf[cnt++] = 'i';
				buf[cnt++] = 'c';
				break;
			case U_MECHANIC:
				buf[cnt++] = 'M';
				buf[cnt++] = 'e';
				buf[cnt++] = 'c';
				buf[cnt++] = 'h';
				buf[cnt++] = 'a';
				buf[cnt++] = 'n';
				buf[cnt++] = 'i';
				buf[cnt++] = 'c';
				break;
			case U_SNIPER:
				buf[cnt++] = 'S';
				buf[cnt++] = 'n';
				buf[cnt++] = 'i';
				buf[cnt++] = 'p';
				buf[cnt++] = 'e';
				buf[cnt++] = 'r';
				break;
			case U_GUERRILLA:
				buf[cnt++] = 'G';
				buf[cnt++] = 'u';
				buf[cnt++] = 'e';
				buf[cnt++] = 'r';
				buf[cnt++] = 'r';
				buf[cnt++] = 'i';
				buf[cnt++] = 'l';
				buf[cnt++] = 'l';
				buf[cnt++] = 'a';
				break;
			case U_VIP:
				buf[cnt++] = 'V';
				buf[cnt++] = 'I';
				buf[cnt++] = 'P';
				break;
			case U_MORTAR:
				buf[cnt++] = 'M';
				buf[cnt++] = 'o';
				buf[cnt++] = 'r';
				buf[cnt++] = 't';
				buf[cnt++] = 'a';
				buf[cnt++] = 'r';
				break;
			case U_CANNON:
				buf[cnt++] = 'C';
				buf[cnt++] = 'a';
				buf[cnt++] = 'n';
				buf[cnt++] = 'n';
				buf[cnt++] = 'o';
				buf[cnt++] = 'n';
				break;
			case U_ANTIAIRCR:
				buf[cnt++] = 'A';
				buf[cnt++] = 'n';
				buf[cnt++] = 't';
				buf[cnt++] = 'i';
				buf[cnt++] = '-';
				buf[cnt++] = 'a';
				buf[cnt++] = 'i';
				buf[cnt++] = 'r';
				break;
			case U_TANK_LIGHT:
				buf[cnt++] = 'L';
				buf[cnt++] = '-';
				buf[cnt++] = 't';
				buf[cnt++] = 'a';
				buf[cnt++] = 'n';
				buf[cnt++] = 'k';
				break;
			case U_TANK_MID:
				buf[cnt++] = 'M';
				buf[cnt++] = '-';
				buf[cnt++] = 't';
				buf[cnt++] = 'a';
				buf[cnt++] = 'n';
				buf[cnt++] = 'k';
				break;
			case U_TANK_HEAVY:
				buf[cnt++] = 'H';
				buf[cnt++] = '-';
				buf[cnt++] = 't';
				buf[cnt++] = 'a';
				buf[cnt++] = 'n';
				buf[cnt++] = 'k';
				break;
			case U_FIGHTER:
				buf[cnt++] = 'F';
				buf[cnt++] = 'i';
				buf[cnt++] = 'g';
				buf[cnt++] = 'h';
				buf[cnt++] = 't';
				buf[cnt++] = 'e';
				buf[cnt++] = 'r';
				break;
			case U_BOMBER:
				buf[cnt++] = 'B';
				buf[cnt++] = 'o';
				buf[cnt++] = 'm';
				buf[cnt++] = 'b';
				buf[cnt++] = 'e';
				buf[cnt++] = 'r';
				break;
		}
		return cnt;
	}
	
	//description of the unit type
	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		switch (type) {
			case U_RIFLEMAN:
				sb.append("Soldiers are able to shoot a certain distance and inflict loss on enemy infantry. They are not effective against tanks and artillery. Soldiers are also able to dig trenches and sit in them, thus increasing it's protection. ");
				break;
			case U_DOCTOR:
				sb.append("Doctors can restore the initial number of soldiers and guerrillas up to the maximum quantity. ");
				break;
			case U_MECHANIC:
				sb.append("Mechanics are able to repair equipment - tanks and artillery. ");
				break;
			case U_SNIPER:
				sb.append("Snipers from long distances can inflict heavy losses on infantry. ");
				break;
			case U_GUERRILLA:
				sb.append("Guerrillas inflict loss to tanks and artillery and move faster in woods, mountains and water. ");
				break;
			case U_VIP:
				sb.append("Protect your VIP! ");
				break;
			case U_MORTAR:
				sb.append("Mortars are effective against infantry. ");
				break;
			case U_CANNON:
				sb.append("Cannons are effective against artillery and heavy armor and superior at greater distances than mortars. ");
				break;
			case U_ANTIAIRCR:
				sb.append("Anti-aircraft installations inflict severe loss to enemy planes. ");
				break;
			case U_TANK_LIGHT:
				sb.append("Light tanks inflict significant loss on infantry. ");
				break;
			case U_TANK_MID:
				sb.append("Medium tanks have heavy armor, and are more effective than light tanks against heavy armor. ");
				break;
			case U_TANK_HEAVY:
				sb.append("Heavy tanks are able to inflict significant loss to equipment and infantry as well as attack planes. ");
				break;
			case U_FIGHTER:
				sb.append("No infantry is able to inflict loss on aircraft. Fighters aircraft inflict significant loss to planes and enemy infantry. They are not effective against land based equipment. ");
				break;
			case U_BOMBER:
				sb.append("Bombers inflict significant loss to everything on the ground. ");
				break;
		}

		// Unknown types give an empty string.
		return new String(sb);
	}

	/*******************************************************************************/
	public final boolean canAttack(Unit target) {
		// A zero matchup entry blocks the pair in both directions of use: no damage and no
		// healing.
		if (matchupTable[type * U_UNITS + target.type] > 0) {
			if (target.side == side) {
				//healing units able to treat this one
				return attack < 0;
			}
			return attack > 0;
		}
		return false;
	}
	
	/*******************************************************************************/
	//scores an attack on the target, minus the score of its counterattack
	public final int rateTarget(Unit target, boolean inv) {
		// When inv is true this call scores only the counterattack and does not recurse again.
		int ls = 0;
		byte dist = 0;
		byte sldrs = 0;
		
		if (canAttack(target)) {
			// A distance factor of 0 (out of range) leaves the score at 0 but still lets the
			// counterattack be subtracted below.
			if ((dist = getDistanceFactor(target)) > 0) {
				int dmg = computeDamage(target, dist);
				int loss = target.computeLoss(dmg);
				sldrs = target.computeCasualties(loss);
				// Loss is weighted by a quarter of the target's summed stats, with range and speed
				// counted ten times.
				ls = loss * 
					((Math.abs(target.attack) + target.hpPerSoldier + target.range * 10 + target.speed * 10) >> 2);
				//if target healing - revert score to somehow other
				if(dmg < 0) {
					// With healing, loss and ls are negative; doubling and then negating turns
					// them into a positive score, plus the distance factor.
					ls <<= 1;
					//treat first than counterattack
					if(!inv) {
						ls = -ls + dist;
					}
				}
			}
		}
		
		if(!inv) {
			//subtract the lost soldiers from the target
			target.soldiers -= sldrs;
			//score of the target's counterattack
			int invAttack = target.rateTarget(this, true);
			// Restores the count so that scoring never leaves the target changed.
			target.soldiers += sldrs;
			ls -= invAttack;
		}
		return ls;
	}
	
	/*******************************************************************************/
	public final void inflictDamage(Unit target, int dist) {
		// Casualties must be computed before hp is reduced, because computeCasualties reads the
		// target's current hp.
		int dmg = target.computeLoss(computeDamage(target, dist));
		target.lostSoldiers = target.computeCasualties(dmg);
		target.hp -= dmg;
		target.soldiers -= target.lostSoldiers;
		target.attacked = true;
	}
	
	/*******************************************************************************/
	public final byte getDistanceFactor(Unit target) {
		if(range == 0) {
			return 0;
		}
		
		// Full strength on adjacent cells, dropping by 100/range for each extra Manhattan cell.
		// With range 2 this gives 100, 50, then 0 at distance 3. With range 3 it gives 100, 67,
		// 34, then 0 at distance 4.
		int dist = 100 - (Math.abs(col - target.col) + Math.abs(row - target.row) - 1) * 100 / range;
	
		return (byte)(dist > 0 ? dist : 0);
	}
	
	/*******************************************************************************/
	//draws the big squad images
	public final void drawSquads(Graphics gr, int viewX, int viewY, int x, int y, int squadNum) {
		// drawSquads uses the big image that loadBigImage stored at img[side]; side 0 is drawn
		// bottom-anchored rising up, other sides top-anchored with offsets mirrored.
		int iImg = side % 2;
		int uAnchor = Graphics.HCENTER | Graphics.BOTTOM;
		int step = 1;
		
		if(side != 0) {
			uAnchor = Graphics.HCENTER | Graphics.TOP;
			step = -1;
		}

		int pX = viewX + offsetX;
		int pY = viewY - step * 10 + offsetY;
		
		switch(imgType) {
			case U_RIFLEMAN:
			case U_DOCTOR:
			case U_SNIPER:
			case U_GUERRILLA:
			
			case U_MORTAR:
			case U_CANNON:
			case U_ANTIAIRCR:
			case U_TANK_LIGHT:
			case U_TANK_MID:
			case U_TANK_HEAVY:
				// squadNum 1..3 selects which sub-squad receives the extra x, y shift; the side
				// sub-squads are drawn 50 pixels out and 15 pixels further back.
				if(squad[0]) {
					gr.drawImage(img[iImg], pX - 50 + (squadNum == 1 ? x : 0), pY - step * 15 + (squadNum == 1 ? y : 0), uAnchor); //left
				}
				if(squad[1]) {
					gr.drawImage(img[iImg], pX + (squadNum == 2 ? x : 0), pY + (squadNum == 2 ? y : 0), uAnchor); //center
				}
				if(squad[2]) {
					gr.drawImage(img[iImg], pX + 50 + (squadNum == 3 ? x : 0), pY - step * 15 + (squadNum == 3 ? y : 0), uAnchor); //right
				}
				break;
			
			// Aircraft draw one image and always take the x, y shift; imgType values not listed
			// here, such as U_MECHANIC or U_VIP, draw nothing.
			case U_FIGHTER:
			case U_BOMBER:
				gr.drawImage(img[iImg], pX + x, pY + y, uAnchor);
				break;
		}
	}
	
	/*******************************************************************************/
	//------------ПОВЕРТАЄ ТРУ ЯКЩО ПРОДОВЖУЄ РУХ
	public final boolean moveStep(BattleGame st) {
		
		// Returns false when idle; otherwise it advances one of the 4 frames that each cell takes
		// and returns true until the path completes.
		if(pathLen <= 0) {
			return false;
		}
		
		if(curPathLen % 4 == 0) { //one cell motion
		
			byte currentCell;
			// col and row stay on the start cell during the animation; the summed grid delta is
			// committed here in one step.
			if ((currentCell = (byte)(curPathLen / 4)) >= pathLen) { //path finished
				col += sumDx;
				row += sumDy;

				pathLen = curPathLen = 0;
				sumDx = sumDy = dCol = dRow = 0;
				
				offsetX = offsetY = 0;
				
				//cover of the new cell
				cover = (type < U_FIGHTER ? st.terrainBonus(col, row) : 0);
				return false;
			}
			
			// Direction codes: 1 is NE (col+1), 2 is NW (row-1), 5 is SE (row+1) and 6 is SW
			// (col-1); other codes change neither the deltas nor the facing.
			switch(path[currentCell]) {
				case 1:
					sumDx++;
					dCol++;
					dRow--;
					stepX = 5;
					stepY = -2;
					dir = IMG_DIR_NE;
					break;
				case 2:
					sumDy--;
					dCol--;
					dRow--;
					stepX = -5;
					stepY = -2;
					dir = IMG_DIR_NW;
					break;				
				case 5:
					sumDy++;
					dCol++;
					dRow++;
					stepX = 5;
					stepY = 2;
					dir = IMG_DIR_SE;
					break;
				case 6:
					sumDx--;
					dCol--;
					dRow++;
					stepX = -5;
					stepY = 2;
					dir = IMG_DIR_SW;
					break;
				default:
					break;
			}
			
			// The offset is rebuilt from the cumulative count, starting 4 steps short, so after
			// the 4 frames of stepX it lands exactly on dCol*22 and dRow*11.
			offsetX = (dCol * 44 >> 1) - (stepX << 2);
			offsetY = (dRow * 22 >> 1) - (stepY << 2);
		}
		
		offsetX += stepX;
		offsetY += stepY;
		screenX += stepX;
		screenY += stepY;
		
		curPathLen++;
		
		return true;
	}
	
	/*******************************************************************************/
	//вертає список точок для правильного малювання спрайтів
	//зміщення зображень для всіх треба
	public final byte getSpritePoints(int x, int y, int[] points) {
		byte spriteNum = 0;
		int step = -1;
		
		if(side == 0) {
			step = 1;
		}
		
		// imgOffsets holds an x, y pair per side and imgType: (side*14 + imgType)*2, so 2*14*2 =
		// 56 entries.
		int iImg = (side * U_UNITS + imgType) << 1;
		
		// Fills x, y pairs at fixed screen x positions (the x argument is unused) and returns the
		// pair count: 2 for aircraft, 3 for others.
		switch(type) {
			case U_FIGHTER:
			case U_BOMBER:
				points[spriteNum++] = 137 + imgOffsets[iImg];
				points[spriteNum++] = y - step * (10 + imgOffsets[iImg + 1]); //right

				points[spriteNum++] = 103 + imgOffsets[iImg];
				points[spriteNum++] = y - step * (10 + imgOffsets[iImg + 1]); //left
				
				break;
				
			default:
				points[spriteNum++] = 70 + imgOffsets[iImg];
				points[spriteNum++] = y - step * (25 + imgOffsets[iImg + 1]); //left first
				
				points[spriteNum++] = 120 + imgOffsets[iImg];
				points[spriteNum++] = y - step * (10 + imgOffsets[iImg + 1]); //center
				
				points[spriteNum++] = 170 + imgOffsets[iImg];
				points[spriteNum++] = y - step * (25 + imgOffsets[iImg + 1]); //right 3rd
				break;
		}
		
		return (byte) (spriteNum >> 1);
	}
	
	/*******************************************************************************/
	//для побудовчи шляху
	public final void addPathStep(int step) {
		// Must be called before the move starts; moveStep reads the codes from index 0 and clears
		// pathLen when it finishes.
		path[pathLen++] = step;
	}

	/*******************************************************************************/
	public final boolean isSquadAlive(int num) {
		return squad[num];
	}
	
	/*******************************************************************************/
	public final void faceTowards(Unit target) {
		// Both units turn to face each other by screen position; equal x counts as right and equal
		// y counts as bottom.
		if(screenX > target.screenX) { //to left
			if(screenY > target.screenY) { //to top
				dir = IMG_DIR_NW;
				target.setDir(IMG_DIR_SE);
			} else { //to bottom
				dir = IMG_DIR_SW;
				target.setDir(IMG_DIR_NE);
			}
		} else { //to right
			if(screenY > target.screenY) { //to top
				dir = IMG_DIR_NE;
				target.setDir(IMG_DIR_SW);
			} else { //to bottom
				dir = IMG_DIR_SE;
				target.setDir(IMG_DIR_NW);
			}
		}
	}
	
	/*******************************************************************************/
	//write unit's state to the buffer
	public final int writeState(byte[] buffer, int cnt) {
		// Writes 9 bytes; readState must read the same fields in the same order, and side is not
		// stored.
		buffer[cnt++] = type;
		// hp is split into hundreds and remainder so that each part fits a signed byte; for
		// example, 245 is stored as 2 and 45.
		buffer[cnt++] = (byte)(hp / 100);
		buffer[cnt++] = (byte)(hp % 100);
		buffer[cnt++] = soldiers;
		buffer[cnt++] = maxSoldiers;
		buffer[cnt++] = col;
		buffer[cnt++] = row;
		buffer[cnt++] = moved ? (byte)1 : (byte)0;
		buffer[cnt++] = dir;

		return cnt;
	}
	
	/*******************************************************************************/
	//read unit's state from the buffer
	public final int readState(BattleGame st, byte[] buffer, int cnt, byte sideId) {
		// The side comes from the caller because writeState does not store it; stats and cover are
		// derived again rather than read.
		side = sideId;
		lostSoldiers = -1;
		offsetX = offsetY = 0;
		
		squad[0] = true;
		squad[1] = true;
		squad[2] = true;

		type = buffer[cnt++];
		hp = buffer[cnt++] * 100;
		hp += buffer[cnt++];
		soldiers = buffer[cnt++];
		maxSoldiers = buffer[cnt++];
		
		col = buffer[cnt++];
		row = buffer[cnt++];
		moved = buffer[cnt++] != 0;
		dir = buffer[cnt++];
		
		setStats();
		cover = (type < U_FIGHTER ? st.terrainBonus(col, row) : 0);
		iFrame = (byte) Math.abs(st.random.nextInt() % 24); //random start frame

		return cnt;
	}
}
