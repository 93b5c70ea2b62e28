/*
 * Models one game unit, a group of same-type members that shares one health pool, with combat
 * stats, map and screen position, sprites and step-by-step movement. create or load sets the type,
 * counts and position, then loadParams copies the type's row of paramTable and the game supplies
 * land defence for ground units. For combat, canAttack, getAttackChance and getDamage feed attack,
 * which applies clamped damage, and getAttackScores rates an attack minus the expected
 * counterattack. For movement, addMove queues direction codes and move is then called once per
 * frame until it returns false. draw and drawHealthLine render the unit from a static sprite array
 * filled by loadLevelImgs, and save and load use one shared nine-byte layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CUnit {
	//type of unit
	public static final byte	TYPE_SOLDIER		= 0;
	public static final byte	TYPE_MEDIC			= 1;
	public static final byte	TYPE_MECHANIC		= 2;
	public static final byte	TYPE_SNIPER			= 3;
	public static final byte	TYPE_GUERRILLA		= 4;
	public static final byte	TYPE_VIP			= 5;
	public static final byte	TYPE_MORTAR			= 6;
	public static final byte	TYPE_CANNON			= 7;
	public static final byte	TYPE_ANTI_AIR		= 8;
	public static final byte	TYPE_TANK_LIGHT		= 9;
	public static final byte	TYPE_TANK_MEDIUM	= 10;
	public static final byte	TYPE_TANK_HARD		= 11;
	public static final byte	TYPE_FIGHTER		= 12;
	public static final byte	TYPE_BOMBER			= 13;
	
	/**
	 * Equals 14, the number of unit types, and is the row width of the attacks and movement
	 * tables.
	 */
	public static final byte	types				= TYPE_BOMBER+1;

	//types
	public byte					type				= -1;

	// ATTACK, DEFENCE, DISTANCE, SPEED for each unit type
	private static final byte	paramTable[]={
		15, 35, 1, 3,	// RIFL 0
		-10, 30, 1, 3,	//MEDIC 1
		 -10, 30, 1, 3,	// mechanic 2
		 25, 30, 2, 3,	// sniper 3
		 60, 40, 1, 3,	// guerrilla 4
		 0, 40, 1, 3,	// vip 5
		 35, 50, 2, 2,	// mortar 6
		 50, 70, 3, 2,	// cannon 7
		 50, 55, 2, 3,	// anti_air
		 45, 90, 2, 4,	// tank_light
		 65, 105, 3, 3,	// tank_medium
		 80, 120, 3, 3,	// tank_hard 11
		 50, 65, 1, 5,	// fighter 12
		 120, 55, 1, 4,	// bomber 13
		 
	};
	
	// intensity of attacks in percent: row = attacking unit type, column = target unit type
	private static final byte	attacks[]	={
		100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 0, 0,	// soldier
		100, 100, 100, 100, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0,	// medic
		0, 0, 0, 0, 0, 0, 100, 100, 90, 80, 70, 60, 50, 50,	// mechanic
		100, 100, 100, 100, 100, 100, 50, 50, 0, 0, 0, 0, 0, 0,	// sniper
		25, 25, 25, 25, 25, 25, 50, 50, 100, 100, 100, 100, 0, 0,	// guerrilla
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,	// vip
		100, 100, 100, 100, 75, 100, 75, 75, 75, 75, 75, 75, 0, 0,	// mortar
		75, 75, 75, 75, 50, 75, 100, 100, 100, 100, 100, 100, 0, 0,	// cannon
		50, 50, 50, 50, 25, 50, 50, 50, 50, 50, 50, 50, 120, 120,	// anti_air
		100, 100, 100, 100, 75, 100, 50, 50, 50, 50, 50, 50, 0, 0,	// tank_light
		75, 75, 75, 75, 75, 75, 100, 100, 100, 100, 100, 100, 50, 50,	// tank_medium
		100, 100, 100, 100, 75, 100, 100, 100, 100, 100, 100, 100, 50, 50,	// tank_hard
		100, 100, 100, 100, 50, 100, 50, 50, 50, 50, 50, 50, 100, 100,	// fighter
		100, 100, 100, 100, 50, 100, 100, 100, 100, 100, 100, 100, 15, 15	// bomber
	};

	// movement points: row = land type, column = unit type
	private static final byte	movement[]	={
		2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1,
		3, 3, 3, 3, 2, 2, 120, 120, 120, 120, 120, 120, 1, 1,
		2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1,
		2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		3, 3, 3, 3, 1, 2, 2, 2, 3, 4, 120, 120, 1, 1,
		2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 1, 1,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1
	};
	/**
	 * Copied per instance from paramTable by loadParams. A negative ATTACK (medic, mechanic) makes
	 * canAttack target only its own company and makes getDamage negative, which acts as healing.
	 */
	public byte					ATTACK				= 0;
	public byte					DEFENCE				= 0;
	public byte					DISTANCE			= 0;
	public byte					SPEED				= 0;
	/**
	 * Stride of paramTable; loadParams writes the same stride as the literal 4.
	 */
	public static final byte	params				= 4;
	/**
	 * Member count at creation. Each member holds DEFENCE health, so full health is DEFENCE *
	 * maxCount.
	 */
	public byte					maxCount			= 0;
	public byte					count				= 0;
	public int					health				= 0;
	public byte					landDef				= 0;
	/**
	 * Set to -1 by create and load, and by attack to the members lost in the last hit. It is
	 * negative after healing.
	 */
	public byte					unitsDown			= 0;
	public boolean				attacked			= false;
	public boolean				moveMade			= false;
	/**
	 * Grid cell. xScr/yScr below are pixel positions recorded by draw and shifted by move.
	 */
	public byte					xMap				= 0;
	public byte					yMap				= 0;
	public int					xScr				= 0;
	public int					yScr				= 0;
	/**
	 * Pixel offset from the grid cell while a move animates; added to the draw position.
	 */
	public int					dx					= 0;
	public int					dy					= 0;
	private byte				vx					= 0;
	private byte				vy					= 0;
	/**
	 * tx/ty count steps in screen axes, each worth 22 px across and 11 px down. nx/ny count the
	 * grid change that is added to xMap/yMap when the move finishes.
	 */
	public byte					tx					= 0;
	public byte					ty					= 0;
	public byte					nx					= 0;
	public byte					ny					= 0;
	/**
	 * Number of queued steps in move, which has room for 15.
	 */
	private byte				moveCount			= 0;
	private int[]				move				= new int[15];
	/**
	 * Frame counter inside a move; every four frames begin a new step.
	 */
	private byte				moveTact			= 0;
	private byte				company				= 0;
	/**
	 * 14 types times 4 images each (two sheet frames and their mirrored copies) gives 56 per
	 * company. imgUnit holds 112 images, one bank per company.
	 */
	private static final byte	imgCount			= (TYPE_BOMBER+1)<<2;

	private static Image[]		imgUnit				= new Image[imgCount + imgCount];
	public static Image			imgMoveDone			= null;
	/**
	 * Facing, 0 to 3, used as the offset inside a type's four images.
	 */
	private byte				side				= 0;
	public void setSide(byte pSide){

		side=pSide;
	}
	public byte getSide(){
		return side;
	}
	/**
	 * Animation phase, cycling from 0 to 23 (tacts << 2).
	 */
	private byte		curTact			= 0;
	private static final byte	tacts				= 6;

	/**
	 * Resets a unit for a new level. health starts full, for example 35 * 5 = 175 for five
	 * soldiers.
	 */
	public void create(CGame game, int com, byte pType, int count, int x, int y) {
		unitsDown = -1;
		company=(byte)com;

		type=pType;
		this.count=(byte)count;
		maxCount=(byte)count;

		moveMade = false;
		dx = 0;
		dy = 0;

		loadParams();
		health = DEFENCE * this.count;
		xMap=(byte)x;
		yMap=(byte)y;
		// Only ground types get land defence; fighters and bombers get 0.
		landDef=type<CUnit.TYPE_FIGHTER ? game.getLandDef(xMap,yMap):0;
		// Gives each unit a random starting phase in 0..23.
		curTact=(byte)Math.abs(game.rand.nextInt()%(tacts<<2));
	}

	private void loadParams() {

		ATTACK		= paramTable[type*4+0];
		DEFENCE		= paramTable[type*4+1];
		DISTANCE	= paramTable[type*4+2];
		SPEED		= paramTable[type*4+3];

	}

	/**
	 * Cuts the three sprite sheets into the static imgUnit banks, reading cells row-major as (i %
	 * cols, i / cols) with two cells per type. unit0 (6x4) holds the six infantry types of both
	 * companies: a = 7 gives c = 4 + 56 = 60, the company 1 medic. unit1 and unit2 (4x4) hold the
	 * eight vehicle types for company 0 and company 1, and unit2 reuses the cell size measured on
	 * unit1. An exception is only logged, so any slot not yet filled stays null.
	 */
	public void loadLevelImgs(CCanvas canvas) {
		try {


			Image img0=Image.createImage("/img/unit0.png");
			canvas.drawLoading(1,23);
			int cols=6,rows=4,w=img0.getWidth()/cols,h=img0.getHeight()/rows;

			int i=0,c;
			// infantry of both companies
			for (byte a=0; a<(TYPE_MORTAR<<1); a++) {

				c=a<TYPE_MORTAR ? a<<2:((a-TYPE_MORTAR)<<2)+imgCount;
				// c, c+1: frames from the sheet; c+2, c+3: their mirrored copies
				imgUnit[c]=canvas.createImage(img0,i%cols,i/cols,w,h,false);
				i++;
				imgUnit[c+1]=canvas.createImage(img0,i%cols,i/cols,w,h,false);
				i++;
				imgUnit[c+2]=canvas.createImage(imgUnit[c],0,0,w,h,true);
				imgUnit[c+3]=canvas.createImage(imgUnit[c+1],0,0,w,h,true);
				canvas.drawLoading(1,24+a);
			}
			img0=null;

			Image img1=Image.createImage("/img/unit1.png");
			canvas.drawLoading(1,36);
			cols=4;
			rows=4;
			w=img1.getWidth()/cols;
			h=img1.getHeight()/rows;

			i=0;
			// vehicles of the first company
			for (byte a=0; a<(types-TYPE_MORTAR); a++) {

				c=(TYPE_MORTAR<<2)+(a<<2);
				imgUnit[c]=canvas.createImage(img1,i%cols,i/cols,w,h,false);
				i++;
				imgUnit[c+1]=canvas.createImage(img1,i%cols,i/cols,w,h,false);
				i++;
				imgUnit[c+2]=canvas.createImage(imgUnit[c],0,0,w,h,true);
				imgUnit[c+3]=canvas.createImage(imgUnit[c+1],0,0,w,h,true);
				canvas.drawLoading(1,37+a);
			}
			img1=null;

			Image img2=Image.createImage("/img/unit2.png");
			canvas.drawLoading(1,45);
			i=0;
			// vehicles of the second company
			for (byte a=0; a<(types-TYPE_MORTAR); a++) {

				c=imgCount+(TYPE_MORTAR<<2)+(a<<2);
				imgUnit[c]=canvas.createImage(img2,i%cols,i/cols,w,h,false);
				i++;
				imgUnit[c+1]=canvas.createImage(img2,i%cols,i/cols,w,h,false);
				i++;
				imgUnit[c+2]=canvas.createImage(imgUnit[c],0,0,w,h,true);
				imgUnit[c+3]=canvas.createImage(imgUnit[c+1],0,0,w,h,true);
				canvas.drawLoading(1,46+a);
			}
			img2=null;

			imgMoveDone = Image.createImage("/img/movedone.png");
			canvas.drawLoading(1,54);
		} catch (Exception e) {
			System.err.println("CUnit.loadLevelImgs(): " + e.toString());
		}
	}

	/**
	 * Reads row p (land type) and column type. For example p = 1 and a light tank gives index 14 +
	 * 9 = 23, which holds 120.
	 */
	public byte getMovePts(int p) {
		return movement[(TYPE_BOMBER+1)*p + type];
	}

	/**
	 * Clears the static images, so it affects every unit, not just this one.
	 */
	public void releaseImages() {
		int l=imgCount<<1;
		for (byte p = 0; p < l; p++)
			imgUnit[p] = null;
		imgMoveDone=null;
	}

	/**
	 * Company index; it selects the image bank and decides friend or foe in canAttack.
	 */
	public byte getCom() {
		return company;
	}

	/**
	 * Nothing is drawn for an empty unit. The image is chosen by company bank, type and side, and
	 * xScr/yScr are stored for drawHealthLine and setSide.
	 */
	public void draw(CCanvas canvas, int x, int y) {
		if (count <= 0)
			return;
		xScr=x+dx;yScr=y-11+dy;
		
		x=xScr;y=yScr;
		
		int group=company*imgCount+(type<<2)+side;
		// Vehicles sit 11 px lower. Vehicles bob by curTact / 3 % 2, which flips every 3 phases,
		// while infantry bob by curTact / 12, which is 1 only in the second half of the cycle.
		if(type>TYPE_VIP)y+=11;
		// vertical bobbing driven by the animation tact
		canvas.scrGrap.drawImage(type<=TYPE_VIP? imgUnit[group]:imgUnit[group],x,y-(type>TYPE_VIP?(curTact/3%2):(curTact/(tacts<<1))),Graphics.BOTTOM|Graphics.HCENTER);
		if (moveMade) {
			canvas.scrGrap.drawImage(imgMoveDone, xScr, yScr, Graphics.BOTTOM | Graphics.HCENTER);
		} 
		
		

	}

	/**
	 * Call after draw, because it uses the xScr/yScr that draw stores. The green width is 26 *
	 * health / (DEFENCE * maxCount); for example 26 * 70 / (35 * 4) = 13 px.
	 */
	public void drawHealthLine(Graphics g) {
		if (health == 0)
			return;
		int w = 26, h = 2, x = xScr - (w >> 1), y = yScr + ((type>TYPE_VIP) ? -2 : 2);

		g.setColor(0xff0000);
		g.fillRect(x, y, w, h);
		g.setColor(0x00ff00);
		g.fillRect(x, y, w * health / (DEFENCE * maxCount), h);

	}

	/**
	 * Always returns the second sheet frame (offset 1) of this type in its company bank.
	 */
	public Image getImg(){
		int group=company*imgCount+(type<<2)+1;
		return imgUnit[group];
	}
	/**
	 * Wraps at 24, the same range that create and load seed.
	 */
	public void tactAnimation() {
		curTact++;
		if (curTact >= tacts<<2)
			curTact = 0;
	}

	/**
	 * Land defence is subtracted only from positive attack, so healing is not reduced. Integer
	 * division happens at each step: ATTACK 15, landDef 5, count 5 and chance 100 give 10 * 5 *
	 * 100 / 100 = 50, then 50 * attacks[0] / 100 = 50.
	 */
	public int getDamage(CUnit pUnit, int chance) {

		int a = ATTACK;
		if (a > 0)
			a -= pUnit.landDef;
		return a * count * chance / 100 * attacks[type * 14 + pUnit.type] / 100;
	}

	/**
	 * Clamps damage so health stays within 0..DEFENCE * maxCount. With health 30, maximum 70 and
	 * damage -50, health_left is 80, so it returns -40 and healing stops at full.
	 */
	private int getDamagePossible(int damage) {
		int health_left = health - damage;
		if (health_left < 0)
			return health;
		int max_health = maxCount * DEFENCE;
		if (health_left > max_health)
			return health - max_health;
		return damage;
	}

	/**
	 * Members lost equal count minus the members needed to carry the remaining health, rounded up.
	 * With DEFENCE 35, count 4, health 140 and damage 50, the remainder is 90, which needs 3
	 * members, so the result is 1. Negative damage gives a negative result, which raises count.
	 */
	public byte unitDown(int damage) {
		int health_left = health - damage;
		return (byte) (count - (health_left / DEFENCE + (health_left % DEFENCE > 0 ? 1 : 0)));
	}

	/**
	 * Writes the name into the caller's buffer, which needs room for 9 chars (Guerrilla), and
	 * returns its length. Any other type writes nothing and returns 0.
	 */
	public byte getName(char[] result) {
		switch (type) {
		case TYPE_SOLDIER:
			result[0] = 'S';
			result[1] = 'o';
			result[2] = 'l';
			result[3] = 'd';
			result[4] = 'i';
			result[5] = 'e';
			result[6] = 'r';
			return 7;
		case TYPE_MEDIC:
			result[0] = 'M';
			result[1] = 'e';
			result[2] = 'd';
			result[3] = 'i';
			result[4] = 'c';
			
			return 5;
		case TYPE_MECHANIC:
			result[0] = 'M';
			result[1] = 'e';
			result[2] = 'c';
			result[3] = 'h';
			result[4] = 'a';
			result[5] = 'n';
			result[6] = 'i';
			result[7] = 'c';
			return 8;
		case TYPE_SNIPER:
			result[0] = 'S';
			result[1] = 'n';
			result[2] = 'i';
			result[3] = 'p';
			result[4] = 'e';
			result[5] = 'r';
			return 6;
		case TYPE_GUERRILLA:
			result[0] = 'G';
			result[1] = 'u';
			result[2] = 'e';
			result[3] = 'r';
			result[4] = 'r';
			result[5] = 'i';
			result[6] = 'l';
			result[7] = 'l';
			result[8] = 'a';
			return 9;
		case TYPE_VIP:
			result[0] = 'V';
			result[1] = 'I';
			result[2] = 'P';
			return 3;
			
		case TYPE_MORTAR:
			result[0] = 'M';
			result[1] = 'o';
			result[2] = 'r';
			result[3] = 't';
			result[4] = 'a';
			result[5] = 'r';
			return 6;
		
		case TYPE_CANNON:
			result[0] = 'C';
			result[1] = 'a';
			result[2] = 'n';
			result[3] = 'n';
			result[4] = 'o';
			result[5] = 'n';
			return 6;
		case TYPE_ANTI_AIR:
			result[0] = 'A';
			result[1] = 'n';
			result[2] = 't';
			result[3] = 'i';
			result[4] = '-';
			result[5] = 'a';
			result[6] = 'i';
			result[7] = 'r';
			return 8;
		
		
		case TYPE_TANK_LIGHT:
			result[0] = 'L';
			result[1] = '-';
			result[2] = 't';
			result[3] = 'a';
			result[4] = 'n';
			result[5] = 'k';
			return 6;
		case TYPE_TANK_MEDIUM:
			result[0] = 'M';
			result[1] = '-';
			result[2] = 't';
			result[3] = 'a';
			result[4] = 'n';
			result[5] = 'k';
			return 6;
		case TYPE_TANK_HARD:
			result[0] = 'H';
			result[1] = '-';
			result[2] = 't';
			result[3] = 'a';
			result[4] = 'n';
			result[5] = 'k';
			return 6;
		case TYPE_FIGHTER:
			result[0] = 'F';
			result[1] = 'i';
			result[2] = 'g';
			result[3] = 'h';
			result[4] = 't';
			result[5] = 'e';
			result[6] = 'r';
			return 7;
			
		case TYPE_BOMBER:
			result[0] = 'B';
			result[1] = 'o';
			result[2] = 'm';
			result[3] = 'b';
			result[4] = 'e';
			result[5] = 'r';
			return 6;
			
		}
		return 0;
	}

	/**
	 * Any type without a case yields an empty string.
	 */
	public String getInfo() {
		StringBuffer sb = new StringBuffer();
		switch (type) {
		case TYPE_SOLDIER:
			sb.append("Soldiers are able to shoot a certain distance and inflict loss on enemy infantry. ");
			sb.append("They are not effective against tanks and artillery. ");
			sb.append("Soldiers are also able to dig trenches and sit in them, thus increasing it's protection. ");
			break;
		case TYPE_MEDIC:
			sb.append("Doctors can restore the initial number of soldiers and guerrillas up to the maximum quantity. ");
			break;
		case TYPE_MECHANIC:
			sb.append("Mechanics are able to repair equipment - tanks and artillery. ");
			break;
		case TYPE_SNIPER:
			sb.append("Snipers from long distances can inflict heavy losses on infantry. ");
			break;
		case TYPE_GUERRILLA:
			sb.append("Guerrillas inflict loss to tanks and artillery and move faster in woods, mountains and water. ");
			break;
		case TYPE_VIP:
			sb.append("Protect your VIP! ");
			break;	
		
			
		case TYPE_MORTAR:
			sb.append("Mortars are effective against infantry. ");
			break;
		case TYPE_CANNON:
			sb.append("Cannons are effective against artillery and heavy armor and superior at greater distances than mortars. ");
			break;
		case TYPE_ANTI_AIR:
			sb.append("Anti-aircraft installations inflict severe loss to enemy planes. ");
			break;
		case TYPE_TANK_LIGHT:
			sb.append("Light tanks inflict significant loss on infantry. ");
			break;
		case TYPE_TANK_MEDIUM:
			sb.append("Medium tanks have heavy armor, and are more effective than light tanks against heavy armor. ");
			break;
		case TYPE_TANK_HARD:
			sb.append("Heavy tanks are able to inflict significant loss to equipment and infantry as well as attack planes. ");
			break;
		case TYPE_FIGHTER:
			sb
					.append("No infantry is able to inflict loss on aircraft. Fighters aircraft inflict significant loss to planes and enemy infantry. ");
			sb.append("They are not effective against land based equipment. ");
			break;
		case TYPE_BOMBER:
			sb.append("Bombers inflict significant loss to everything on the ground. ");
			break;
		
		}
		return new String(sb);
	}

	/**
	 * A zero table entry blocks the attack. Otherwise negative ATTACK acts only on its own company
	 * and positive ATTACK only on the other, so zero ATTACK never acts.
	 */
	public boolean canAttack(CUnit unit) {
		if (attacks[type * (TYPE_BOMBER+1) + unit.type] <= 0)
			return false;
		if (unit.getCom() == company)
			return ATTACK < 0;
		return ATTACK > 0;
	}

	/**
	 * Weight of a unit in scores. A soldier gives (15 + 35 + 10 + 30) >> 2 = 22.
	 */
	public int getParamSum() {
		return (Math.abs(ATTACK) + DEFENCE + (DISTANCE * 10) + (SPEED * 10)) >> 2;
	}

	/**
	 * Scores are the clamped damage times the target's weight. For healing the product is
	 * negative; it is doubled and, outside a counter evaluation, negated and raised by chance.
	 * Outside a counter evaluation, the target's count is lowered by its predicted losses, its
	 * counterattack is scored with counter = true, so there is only one level of recursion, and
	 * then count is restored. The target's health is left unchanged throughout.
	 */
	public int getAttackScores(CUnit unit, boolean counter) {
		int scores = 0;
		byte unitsDownWithAttack = 0;
		if (canAttack(unit)) {
			byte chance = getAttackChance(unit);
			if (chance > 0) {
				int damage = getDamage(unit, chance);
				int possible_damage = unit.getDamagePossible(damage);
				unitsDownWithAttack = unit.unitDown(possible_damage);

				scores = possible_damage * unit.getParamSum();

				if (damage < 0) {

					scores <<= 1;
					if (!counter)
						scores = (-scores) + chance;
				}
			}
		}
		if (!counter) {
			// subtract the scores of the counter attack of the weakened target
			unit.count -= unitsDownWithAttack;
			int counterScores = unit.getAttackScores(this, true);
			unit.count += unitsDownWithAttack;
			scores -= counterScores;
		}
		return scores;
	}

	/**
	 * chance is usually the value from getAttackChance. The target loses clamped health and
	 * members, or gains both when healed, and is flagged as attacked.
	 */
	public void attack(CUnit unit, int chance) {
		int possible_damage = unit.getDamagePossible(getDamage(unit, chance));
		unit.unitsDown = unit.unitDown(possible_damage);
		unit.health -= possible_damage;
		unit.count -= unit.unitsDown;
		unit.attacked = true;
	}

	/**
	 * Distance is measured in grid steps, and chance falls by 100 / DISTANCE per cell beyond the
	 * first. DISTANCE 1 gives 100 at distance 1 and 0 at distance 2; DISTANCE 3 gives 100, 67 and
	 * 34 at distances 1, 2 and 3.
	 */
	public byte getAttackChance(CUnit unit) {
		if (DISTANCE == 0)
			return 0;
		int distance = Math.abs(xMap - unit.xMap) + Math.abs(yMap - unit.yMap);
		int step = 100 / DISTANCE;
		int chance = 100 - step * (distance - 1);
		return (byte) (chance > 0 ? chance : 0);
	}

	/**
	 * Advances the animation by one frame and returns true while moving. Every fourth frame starts
	 * step moveTact / 4 from the queue: codes 5, 2, 6 and 1 change one of ny/nx, shift tx/ty
	 * diagonally, and set velocity and facing. dx is reset to tx * 22 - 4 * vx, so after four
	 * frames of adding vx it lands exactly on tx * 22; dy works the same way with 11. Once every
	 * step has played, the grid change is applied, the state is reset, landDef is refreshed and
	 * the method returns false.
	 */
	public boolean move(CGame pGame) {
		if (moveCount <= 0)
			return false;
		if (moveTact % 4 == 0) {
			byte step = (byte) (moveTact / 4);
			if (step >= moveCount) {
				xMap += nx;
				yMap += ny;
				moveCount = 0;
				moveTact = 0;
				ny=nx=0;
				dx=dy=0;
				ty=tx=0;
				landDef=type<CUnit.TYPE_FIGHTER ? pGame.getLandDef(xMap,yMap):0;
				return false;
			}
			switch (move[step]) {
			case 5:
				ny++;
				tx++;
				ty++;
				vx=5 ;
				vy=2;
				side=1;
				break;
			case 2:
				ny--;
				tx--;
				ty--;
				vx =-5;
				vy =-2;
				side=2;
				break;
			case 6:
				nx--;
				tx--;
				ty++;
				vx =-5 ;
				vy =2;
				side=3;
				break;
			case 1:
				nx++;
				tx++;
				ty--;
				vx = 5 ;
				vy = -2;
				side=0;
				break;
		
			
			}
			dx=((tx*44)>>1)-vx*4;
			dy=((ty*22)>>1)-vy*4;
		}
		dx += vx;
		dy += vy;
		xScr+=vx;
		yScr+=vy;
		moveTact++;
		return true;
		
	}

	/**
	 * Appends a direction code for move to consume; only the codes 1, 2, 5 and 6 change position
	 * or facing.
	 */
	public void addMove(int direction) {
		move[moveCount] = direction;
		moveCount++;
	}

	/**
	 * Turns both units to face each other by comparing their last drawn positions. For example,
	 * this unit to the right of and below the other gets side 2 and the other gets side 1.
	 */
	public void setSide(CUnit unit){

		 if(xScr>unit.xScr){
			 if(yScr>unit.yScr){
				 side=2;
				 unit.side=1;
			 }else
				 {
				 side=3;
				 unit.side=0;
				 
			 }
		 }else{
			 if(yScr>unit.yScr){
				 side=0;
				 unit.side=3;
			 }else{
				 side=1;
				 unit.side=2;
			 }
			 
		 }	
	}
	/**
	 * Writes nine bytes in the order load reads them. Health is split into hundreds and remainder,
	 * so 245 is stored as 2 and 45. Company is not stored; the caller passes it to load. Returns
	 * the next free offset.
	 */
	public int save(byte[] slot_data, int offset) {
		slot_data[offset] = type;
		offset++;
		slot_data[offset] = (byte)(health/100);
		offset++;
		slot_data[offset] = (byte)(health%100);
		offset++;
		slot_data[offset] = count;
		offset++;
		slot_data[offset] = maxCount;
		offset++;
		slot_data[offset] = xMap;
		offset++;
		slot_data[offset] = yMap;
		offset++;
		slot_data[offset] = moveMade ? (byte)1 : (byte)0;
		offset++;
		slot_data[offset] = side;
		offset++;
		return offset;	
	}
	/**
	 * Mirrors save, rebuilding health as 2 * 100 + 45. Stats, land defence and the animation phase
	 * are recomputed rather than read.
	 */
	public int load(CGame pGame, byte[] slot_data, int offset, byte company) {
		this.company=company;
		unitsDown = -1;
		dx=dy=0;
		type = slot_data[offset];
		offset++;
		health = slot_data[offset];
		offset++;
		health = health*100 + slot_data[offset];
		offset++;
		count = slot_data[offset];
		offset++;
		maxCount = slot_data[offset];
		offset++;
		xMap = slot_data[offset];
		offset++;
		yMap = slot_data[offset];
		offset++;
		moveMade = (slot_data[offset]!=0 ? true: false);
		offset++;
		side = slot_data[offset];
		offset++;
		loadParams();
		landDef=type<CUnit.TYPE_FIGHTER ? pGame.getLandDef(xMap,yMap):0;
		curTact=(byte)Math.abs(pGame.rand.nextInt()%(tacts<<2));
		return offset;
	}
}
