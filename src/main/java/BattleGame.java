import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements all game logic.
 */
public final class BattleGame
{
	/** Audio player. */
	private Player player = null;
	/** Parent module. */
	private GameMenu host = null;
	/** Game canvas. */
	private GameCanvas canvas = null;
	/** Cursor object. */
	private Cursor cursor = null;
	/** Number generator. */
	public Random random = null;
	/** Current mission ID. */
	private byte missionId = 0;
	/** Current state. */
	private byte state = -1;
	/**
	 * Current state's phase. Provides detailed information on what is happening
	 * during a state.
	 */
	private byte phase = 0;
	/** Text message (used for overlay messages). */
	private String message = null;
	/** Start and end offsets of the wrapped text lines. */
	private int[] lineOffsets = new int[50];
	/** Number of lines in the text string. */
	private byte lineCount = 0;
	/** Damage display state. */
	private boolean showDamage = false;
	/** Hit chance of the current attack, in percent. */
	private byte hitChance = 0;
	/** Player side. */
	private byte playerSide = 0;
	/** Number of sides. */
	private byte sideCount = 2;
	/** Current side index. */
	private byte currentSide = 0;
	/** Per-side cursor position. */
	private byte[][] savedCursors = new byte[sideCount][2];
	/** Saved direction of the selected unit. */
	private byte savedDir = 0;
	/** Game units array. */
	private Unit[] units = new Unit[40];
	/** Unit IDs for each side. */
	private byte[][] unitsBySide = new byte[sideCount][40 / sideCount];
	/** Units count for each side. */
	private byte[] unitCountBySide = new byte[sideCount];
	/**
	 * Index into units, or -1 when no unit is selected. On the battle screen it is the unit
	 * currently striking, and it changes on counterattacks.
	 */
	private byte selectedUnit = 0;
	/**
	 * Index into units of the unit under the cursor, or -1 when there is none. It is also the
	 * defender while a strike is resolved.
	 */
	private byte targetUnit = 0;
	/** Cells occupancy. */
	private byte[] occupancy = null;
	/** Explosions array. */
	private Explosion[] effects = new Explosion[20];
	/** State and phase timer. */
	private int timer = 0;
	/**
	 * State and phase timer for some graphical effects. World map bar
	 * positions etc.
	 */
	private int animOffset = 0;
	/** Land images. */
	private Image[] landImages = new Image[34];
	/** Interface images. */
	private Image[] toolImages = new Image[2];
	/** Tool tile images. */
	private Image[] tileImages = new Image[3];
	/** Defense bonus of each terrain type. */
	private static final byte[] terrainDefense = new byte[] { 2, -3, 3, 7, 0, 0, 5, 6, 8, 9 };
	/** First tile index of each terrain type. */
	private static byte[] terrainThresholds = new byte[] { 0, 1, 14, 17, 18, 24, 26, 27, 28, 30, 34 };
	/** Grid width. */
	private byte mapWidth = 0;
	/** Grid height. */
	private byte mapHeight = 0;
	/** Grid size, used to preallocate arrays. */
	private int mapSize = 0;
	/** Terrain map. */
	private byte[] terrainMap = null;
	/** Step of the computer player's current move. */
	private byte selectStep = 0;
	/** Grid elements describe distance from the unit's position. */
	private int[] distances = null;
	/** Waypoints buffer */
	private byte[] pathX = null;
	/**
	 * Besides holding path cells, pathX[0] serves as the battle light frame counter and pathX[1]
	 * as the length of the mission title during the intro.
	 */
	private byte[] pathY = null;
	/**
	 * Number of valid entries in pathX/pathY. Set by buildPath (cursor back to the unit) and by
	 * searchRoute (start to target).
	 */
	private int pathLength = 0;
	/**
	 * Has two uses. On the map, phases 3 to 5 store the selected unit's original column here so a
	 * cancel can put the unit back. On the battle screen it holds the unit drawn on the upper
	 * half, always the side 0 unit.
	 */
	private byte attackerId = 0;
	/**
	 * Has two uses. On the map it holds the selected unit's original row. On the battle screen it
	 * holds the unit drawn on the lower half.
	 */
	private byte defenderId = 0;
	/**
	 * Besides route cells, routeX doubles as scratch space. It holds the camera effect at [2] and
	 * the per-side shake bytes at [3..8] on the battle screen, and the four stat values at [0..3]
	 * in drawUnitInfo.
	 */
	private byte[] routeX = null;
	private byte[] routeY = null;
	/**
	 * Number of cells in routeX/routeY. The start cell is never counted except inside searchRoute,
	 * and computePathTarget removes it there.
	 */
	private int routeLength = 0;
	/** Cells reachable by the selected unit. */
	private byte[][] reachableCells = new byte[70][2];
	/**
	 * Number of valid entries in reachableCells. floodDistance fills it, and only computeReach
	 * resets it.
	 */
	private byte reachableCount = 0;
	/**
	 * Index of the next route cell followRoute will move the cursor to. followRoute reports
	 * completion when this equals routeLength.
	 */
	private byte routeIndex = 0;
	/**
	 * Position in the current side's unit list, cycled by the # and * keys.
	 */
	private byte listIndex = 0;
	/**
	 * True until loadMission has created the units, effects and images for the first time. It
	 * stays false afterwards, which is why the intro shows the loading bar only on later missions.
	 */
	private boolean initialized = true;
	/**
	 * True when the mission was read from a built-in resource rather than a save. It makes the
	 * intro go to the objectives screen, and for some missions the cursor first blinks on a fixed
	 * point.
	 */
	private boolean missionFromFile = false;
	/**
	 * Set by the computer player when it walks toward a distant cell that merely has enemies in
	 * range. Phase 5 then accepts any attackable target with a non-zero rating, even a negative
	 * one.
	 */
	private boolean retreating = false;

	/**
	 * Creates a new {@code BattleGame} object.
	 * 
	 * @param canvas
	 *            game canvas
	 * @param host
	 *            parent menu
	 * @param side
	 *            player side
	 */
	public BattleGame(GameCanvas canvas, GameMenu host, byte side)
	{
		this.canvas = canvas;
		this.host = host;
		playerSide = side;

		// Stays true until the first loadMission creates the units, effects and images.
		initialized = true;
		cursor = new Cursor();
		random = new Random();
	}

	/**
	 * Sets a new mission ID.
	 * 
	 * @param id
	 *            mission ID
	 */
	public final void setMissionId(byte id)
	{
		missionId = id;

		// State 0 runs loading and the intro, and loads the mission itself.
		setState((byte) 0);
	}

	/**
	 * Creates and initializes units for the specified mission.
	 * 
	 * @param data
	 *            serialized mission parameters
	 */
	private void loadMap(byte[] data)
	{
		// Old arrays are dropped before new ones are allocated, so both sets never have to fit in
		// memory at once.
		savedCursors = null;
		unitsBySide = null;
		unitCountBySide = null;
		mapHeight = 0;
		mapWidth = 0;
		terrainMap = null;
		occupancy = null;
		distances = null;
		pathX = null;
		pathY = null;
		routeX = null;
		routeY = null;

		/*
		 * Read the map data.
		 */
		try {
			int i, ofs;

			// Layout: side, mission, width, height, then width * height terrain bytes, the side
			// count, each side's unit count and unit states, then current side and cursor column
			// and row. For a 10 x 8 map the terrain fills bytes 4 to 83 and the side count sits at
			// 84.
			playerSide = data[0];
			missionId = data[1];
			mapWidth = data[2];
			mapHeight = data[3];

			mapSize = mapWidth * mapHeight;
			terrainMap = new byte[mapSize];
			occupancy = new byte[mapSize];

			for (i = 0; i < mapSize; i++)
				terrainMap[i] = data[i + 4];

			ofs = 4 + mapSize;

			// Read all units
			sideCount = data[ofs];
			// Each side gets an equal share of the 40 unit slots, which is 20 each for 2 sides.
			unitsBySide = new byte[sideCount][40 / sideCount];
			unitCountBySide = new byte[sideCount];

			byte unitId = 0;

			ofs++;

			for (byte side = 0; side < sideCount; side++) {
				unitCountBySide[side] = data[ofs];
				ofs++;

				for (i = 0; i < unitCountBySide[side]; i++) {
					// The Unit objects must already exist (see loadMission). readState returns the
					// offset just past this unit's bytes.
					ofs = units[unitId].readState(this, data, ofs, side);

					unitsBySide[side][i] = unitId;

					unitId++;
				}
			}

			currentSide = data[ofs];
			cursor.gridX = data[ofs + 1];
			cursor.gridY = data[ofs + 2];
		} catch (Exception e) {
			// A read failure is reported through host screen 4, and execution continues below.
			host.go((byte) 4);

			System.err.println("BattleGame.loadMap(): " + e.toString());
		}
		/*
		 * Create the support arrays
		 */
		distances = new int[mapSize];
		pathX = new byte[mapSize];
		pathY = new byte[mapSize];
		routeX = new byte[mapSize];
		routeY = new byte[mapSize];

		savedCursors = new byte[sideCount][2];
		// Each side's saved cursor starts on the first unit in its list. The player's one replaces
		// the cursor read from the data.
		for (int side = 0; side < sideCount; side++) {
			savedCursors[side][0] = units[unitsBySide[side][0]].col;
			savedCursors[side][1] = units[unitsBySide[side][0]].row;
		}
		cursor.gridX = savedCursors[playerSide][0];
		cursor.gridY = savedCursors[playerSide][1];

		updateSelection();

		/*
		 * Initialize supporting objects
		 */
		for (int i = 0; i < 20; i++)
			effects[i].finished = true;

		// updateSelection above may set targetUnit, but nothing starts out selected.
		selectedUnit = -1;
	}

	/**
	 * Spawns a new unit in the first free slot (slot 0 if none is free).
	 * 
	 * @param side
	 *            unit side
	 * @param type
	 *            unit type
	 * @param strength
	 *            unit strength
	 * @param col
	 *            column
	 * @param row
	 *            row
	 * @return spawned {@code Unit} object
	 */
	private Unit spawnUnit(int side, byte type, byte strength, int col, int row)
	{
		// A slot with hp 0 counts as free. Callers must refresh occupancy before the new unit
		// shows on the grid.
		int unitId = 0;

		for (int i = 0; i < 40; i++)
			if (units[i].hp == 0) {
				unitId = i;
				break;
			}

		units[unitId].init(this, side, type, strength, col, row);

		unitsBySide[side][unitCountBySide[side]] = (byte) unitId;
		unitCountBySide[side]++;

		return units[unitId];
	}

	/**
	 * Processes confirmation key.
	 * 
	 * @param pressed
	 *            is the key pressed or released
	 */
	public final void confirm(boolean pressed)
	{
		// On key release in state 1, phases 2, 3, 5 and 7 act as a cancel or back step. States 3
		// and 4 fall through and handle the release like a press.
		if (!pressed) {
			switch (state) {
			case 1:
				if (!cursor.moved)
					return;

				switch (phase) {
				case 2:
					host.go((byte) 4);
					return;

				case 3:
					pathLength = 0;
					// No break! Go to the next case.
				case 7:
					setPhase((byte) 2);
					break;

				// The position saved in phase 3 through attackerId and defenderId undoes the move
				// just made.
				case 5:
					// Put the unit back to where it was
					units[selectedUnit].col = attackerId;
					units[selectedUnit].row = defenderId;

					units[selectedUnit].setDir(savedDir);

					refreshOccupancy();

					// phase is set directly instead of through setPhase. setPhase(3) would re-run
					// computeReach and overwrite the saved position with the cursor position.
					phase = 3;

					updateMarkers();
					updateSelection();
					return;
				}
				return;

			case 3:
			case 4:
				break;

			default:
				return;
			}
		}

		// A press in any state, and a release in states 3 and 4, is handled as key 5.
		handleKey(Canvas.KEY_NUM5);
	}

	/**
	 * Processes keys.
	 * 
	 * @param code
	 *            key code
	 */
	public final void handleKey(int code)
	{
		int gameAction = canvas.getGameAction(code);

		switch (state) {
		case 1:
			// The keys only act on the player's own turn while the cursor accepts input, so
			// nothing moves during the computer's turn or a step in progress.
			if ((currentSide == playerSide) && (cursor.moved)) {
				switch (phase) {
				case 2:
					// Select menu item
					switch (code) {
					// #
					case Canvas.KEY_POUND:
						moveSelection(listIndex + 1);
						return;

					// *
					case Canvas.KEY_STAR:
						moveSelection(listIndex - 1);
						return;

					// Keys 1 and 3 open the info screen for the unit under the cursor.
					case Canvas.KEY_NUM1:
					case Canvas.KEY_NUM3:
						if (targetUnit != -1)
							setState((byte) 3);
						break;
					}
					break;

				case 3:
				case 5:
					break;

				// FIRE on the end-turn prompt confirms the end of the turn. Every other key is
				// ignored there.
				case 7:
					if (gameAction == Canvas.FIRE)
						setPhase((byte) 0);
					return;

				default:
					return;
				}

				// Move the cursor
				switch (gameAction) {
				// The isometric mapping is UP for column + 1, DOWN for column - 1, RIGHT for row +
				// 1 and LEFT for row - 1. The bounds checks below follow that mapping.
				case Canvas.UP:
					if (cursor.gridX < mapWidth - 1)
						cursor.startMove(gameAction);
					break;

				case Canvas.LEFT:
					if (cursor.gridY > 0)
						cursor.startMove(gameAction);
					break;

				case Canvas.RIGHT:
					if (cursor.gridY < mapHeight - 1)
						cursor.startMove(gameAction);
					break;

				case Canvas.DOWN:
					if (cursor.gridX > 0)
						cursor.startMove(gameAction);
					break;

				case Canvas.FIRE:
					if (cursor.pendingDirection == -1)
						actOnTarget();
					break;
				}
			}
			return;

		case 3:
		case 4:
			switch (gameAction) {
			/*
			 * Scroll the text
			 */
			case Canvas.UP:
				// In states 3 and 4, timer is the first visible text line. With 11 lines shown and
				// lineCount 15, it ranges from 0 to 4.
				if (timer > 0) {
					timer--;

					if (state == 3)
						drawUnitInfo();
					else
						drawObjectives();
					return;
				}
				break;

			case Canvas.DOWN:
				if (timer + 11 < lineCount) {
					timer++;

					if (state == 3)
						drawUnitInfo();
					else
						drawObjectives();
				}
				break;

			case Canvas.FIRE:
				setState((byte) 1);

				// Some missions first show a fixed point before the turn starts
				if (missionFromFile) {
					missionFromFile = false;

					boolean hasPoint = true;
					int col = 0;
					int row = 0;

					switch (playerSide) {
					case 0:
						switch (missionId) {
						case 0:
							col = 8;
							row = 2;
							break;
						case 1:
							col = 1;
							row = 1;
							break;
						default:
							hasPoint = false;
							break;
						}
						break;

					case 1:
						switch (missionId) {
						case 20:
							break;
						default:
							hasPoint = false;
							break;
						}
						break;
					}

					if (hasPoint) {
						cursor.gridX = (byte) col;
						cursor.gridY = (byte) row;

						setPhase((byte) 8);
						animOffset = 30;
						return;
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Moves the menu selection.
	 * 
	 * @param index
	 *            new selection index
	 */
	private void moveSelection(int index)
	{
		// The index wraps around the current side's list. With 3 units, -1 becomes 2 and 3 becomes
		// 0. At least one unit is required.
		if (index < 0)
			index = unitCountBySide[currentSide] - 1;
		else if (index >= unitCountBySide[currentSide])
			index = 0;

		listIndex = (byte) index;

		byte unitIdx = unitsBySide[currentSide][listIndex];

		targetUnit = unitIdx;

		cursor.gridX = units[unitIdx].col;
		cursor.gridY = units[unitIdx].row;

		// As in updateSelection, only a unit that has not moved yet can be picked.
		cursor.direction = (byte) (units[unitIdx].moved ? -2 : -1);
	}

	/**
	 * Tries to perform an action on an object under the cursor.
	 */
	private void actOnTarget()
	{
		// cursor.direction is set by updateSelection. -3 means an enemy out of reach or no action,
		// -2 an empty cell, -1 an own unmoved unit and 0 an attackable enemy. 1 is a reachable
		// cell, 2 and 3 are own-unit actions for unit types 1 and 2 at hitChance 100, and 4 is a
		// capture.
		switch (cursor.direction) {
		case -3:
		case -2:
			switch (phase) {
			case 2:
				setPhase((byte) 7);
				break;
			case 5:
				units[selectedUnit].moved = true;

				setPhase((byte) 2);
				return;
			case 7:
				setPhase((byte) 0);
				return;
			}
			return;

		case -1:
			setPhase((byte) 3);
			return;

		case 0:
		case 2:
		case 3:
			if (hitChance > 0) {
				// retireUnit moves the target to the end of its side's list. With animation on and
				// both units able to attack, the full battle screen runs; otherwise the strike
				// plays on the map in phase 6.
				units[selectedUnit].faceTowards(units[targetUnit]);

				retireUnit(targetUnit);

				if (host.bAnimation && (units[selectedUnit].attack > 0) && (units[targetUnit].attack > 0)) {
					setState((byte) 2);
					break;
				}

				setPhase((byte) 6);
			}
			return;

		case 1:
			setPhase((byte) 4);
			return;

		case 4:
			// Capture the city
			int index = units[selectedUnit].row * mapWidth + units[selectedUnit].col;

			// The cell becomes the first tile of terrain type 3, and the unit's cover takes that
			// type's defence bonus at once.
			terrainMap[index] = terrainThresholds[3];
			units[selectedUnit].cover = terrainDefense[3];

			// Disable the unit for this turn
			units[selectedUnit].moved = true;

			setPhase((byte) 2);
			break;
		}
	}

	/**
	 * Changes the game state.
	 * 
	 * @param state
	 *            new state value
	 */
	public final void setState(byte state)
	{
		// Remember the current state and reset some variables
		phase = 0;
		this.state = state;
		timer = 0;
		animOffset = 0;
		message = null;

		// States: 0 intro and loading, 1 map, 2 battle screen, 3 unit info, 4 objectives, 5
		// victory script, 6 mission complete, 7 mission failed, 8 game end.
		switch (this.state) {
		case 0:
			return;
		case 1:
			setPhase((byte) 2);
			return;
		case 2:
			return;
		case 3:
			message = units[targetUnit].getDescription();
			// wrapText fills lineOffsets with (start, end) pairs for lines up to 170 px wide. Its
			// 50 ints hold at most 25 lines.
			lineCount = canvas.wrapText(message, 170, lineOffsets);

			drawUnitInfo();
			return;
		case 4:
			StringBuffer tempBuf = new StringBuffer();

			switch (playerSide) {
			case 0:
				switch (missionId) {
				case 0:
					tempBuf.append("Investigate territory and discover if there is any enemy presence. " + "If the enemy are detected, destroy them and arrive at destination point. ");
					break;
				case 1:
					tempBuf.append("You are the only one who has survived the ambush. You managed to escape and now " + "your task is to return to the base and inform everyone about the ambush. But be cautious, enemies are everywhere. Seems that the only way is to run through the woods... ");
					break;
				case 2:
					tempBuf.append("After you have successfully reached the base, you told what had happened with your group. Now you have to show the way to your allies that they may crush the enemy, and thus clear the territory. ");
					break;
				case 3:
					tempBuf.append("For the successful defeat\u00a0of the enemy and your courage in the fight, you have been promoted\u00a0to the rank\u00a0of commander.\u00a0The soldiers are now under your command. Your task now is to clear the district of enemy units. ");
					break;
				case 4:
					tempBuf.append("Clear the district of enemy units. ");
					break;
				case 5:
					tempBuf.append("After you have cleared the territory from the enemy, you discovered a building with important strategic information. You must protect it until the commander-in-chief arrives. For this purpose reinforcements are sent to you. ");
					break;
				case 6:
					tempBuf.append("When the plans of the enemy become known, you can attack them where they least expect. Destroy all enemy units. ");
					break;
				case 7:
					tempBuf.append("Having broken through their basic defenses, you invade the enemy base and destroy everything that is in your way. ");
					break;
				case 8:
				case 10:
					tempBuf.append("Destroy all enemy units. ");
					break;
				case 9:
					tempBuf.append("Imprison the enemy general (to this end you must destroy all other enemy units). ");
					break;
				case 11:
					tempBuf.append("This mission is the last one in the war and is extremely difficult. Your task is to destroy the central headquarters of the enemy located inside their base that is filled with powerful weapons.  Our hope is with you. We trust you will not let us down. Good luck! ");
					break;
				}
				break;

			case 1:
				switch (missionId) {
				case 0:
					tempBuf.append("To launch a surprise attack, you have to capture a village. Thoroughly scout out the territory and eliminate everyone you meet on your way. ");
					break;
				case 1:
					tempBuf.append("With a help of snipers, protect captured object. ");
					break;
				case 2:
					tempBuf.append("After capturing an object, the enemy forces that are close will learn of it and march against you. Your task is to hold your positions and not to give the village back to enemy. ");
					break;
				case 3:
					tempBuf.append("After capturing a village, your task is to destroy all enemy units. ");
					break;
				case 4:
				case 7:
				case 8:
				case 9:
					tempBuf.append("Protect your base. ");
					break;
				case 5:
					tempBuf.append("Protect the V.I.P. ");
					break;
				case 6:
				case 10:
					tempBuf.append("Destroy all enemy units. ");
					break;
				case 11:
					tempBuf.append("After numerous battles, you've managed to reach the city. When it is captured the enemy admits defeat,  but do not think victory will be easy. ");
					break;
				}
				break;
			}

			// Convert the buffer to a string and wrap it
			message = new String(tempBuf);

			lineCount = canvas.wrapText(message, 170, lineOffsets);

			drawBoard();
			drawObjectives();
			return;
		case 5:
			return;
		case 6:
			return;
		case 7:
			loadMusic(2);
			playSound();
			break;
		}
	}

	/**
	 * Sets the phase for the current state.
	 * 
	 * @param phase
	 *            phase value
	 */
	private void setPhase(byte phase)
	{
		cursor.moved = false;
		this.phase = phase;
		timer = 0;
		animOffset = 0;

		selectStep = 0;

		// Occupancy is rebuilt on every phase change, which wipes the reach and path markers.
		// Phases that need them call updateMarkers again.
		refreshOccupancy();

		// Map phases: 0 turn change, 1 cursor travels to the saved point, 2 pick a unit, 3 unit
		// selected with its reach shown, 4 unit walking, 5 choose an action after moving, 6 strike
		// on the map, 7 end-turn prompt, 8 blink a fixed point.
		switch (this.phase) {
		case 0:
			// Reset all units
			for (int i = 0; i < unitCountBySide[currentSide]; i++)
				units[unitsBySide[currentSide][i]].moved = false;

			savedCursors[currentSide][0] = cursor.gridX;
			savedCursors[currentSide][1] = cursor.gridY;

			// Pass turn over to other side
			do {
				currentSide++;

				if (currentSide >= sideCount)
					currentSide = 0;
			} while (unitCountBySide[currentSide] <= 0);

			// Even side indexes are announced as the Allied turn and odd ones as the Axis turn.
			if ((currentSide % 2) == 0)
				message = "Allied turn";
			else
				message = "Axis turn";

			selectedUnit = -1;
			return;

		case 1:
			buildRoute(savedCursors[currentSide][0], savedCursors[currentSide][1]);
			cursor.moved = true;
			return;

		case 2: {
			boolean defeated = (playerSide == 0) && (missionId == 9);

			// Check for defeat. In Allied mission 9 the enemy general, their VIP, must stay alive.
			// Picks and attacks reorder the side lists, so the whole list is searched.
			for (int i = 0; defeated && (i < unitCountBySide[1]); i++)
				defeated = units[unitsBySide[1][i]].type != Unit.U_VIP;

			if (!defeated)
				defeated = unitCountBySide[playerSide] <= 0;

			if (defeated) {
				setState((byte) 7);
				return;
			}

			boolean won = false;

			// Check for victory
			switch (playerSide) {
			case 0:
				switch (missionId) {
				case 0:
					// units[0] is slot 0, not the player's list head. These checks assume the
					// player's leading unit occupies slot 0.
					if ((units[0].col >= 8) && (units[0].row == 2) && (unitCountBySide[1] == 0))
						won = true;
					break;

				case 1:
					if ((units[0].col >= 1) && (units[0].row == 1))
						won = true;
					break;

				case 9:
					if ((unitCountBySide[1] == 1) && (units[unitsBySide[1][0]].type == Unit.U_VIP))
						won = true;
					break;

				default:
					if (unitCountBySide[1] == 0)
						won = true;
					break;
				}
				break;

			case 1:
				if (unitCountBySide[0] == 0)
					won = true;
				break;
			}

			if (won) {
				setState((byte) 5);
				return;
			}

			selectedUnit = -1;

			cursor.moved = true;

			updateSelection();
			return;
		}
		case 3:
			cursor.moved = true;

			selectedUnit = targetUnit;

			retireUnit(selectedUnit);

			// The unit's cell is kept here so a cancel in phase 5 can move it back.
			attackerId = cursor.gridX;
			defenderId = cursor.gridY;

			computeReach(units[selectedUnit]);

			updateMarkers();
			updateSelection();
			return;

		case 4:
			savedDir = units[selectedUnit].getDir();

			buildPath(units[selectedUnit].col, units[selectedUnit].row);

			// Reverse the path that units[selectedUnit] will follow
			for (int i = 0; i < pathLength; i++) {
				routeX[i] = pathX[pathLength - 1 - i];
				routeY[i] = pathY[pathLength - 1 - i];
			}

			routeLength = pathLength;

			applyRoute(units[selectedUnit]);

			cursor.direction = -2;
			return;

		case 5:
			pathLength = 0;

			updateSelection();

			cursor.moved = true;
			return;

		case 6:
			// timer starts the map shake at amplitude timer / 4, which is 5. Phase 6 in updateAi
			// lowers it until it reaches 4.
			timer = 20;

			showDamage = (state == 1);

			// Damage is applied at once. Effects and sound are played only when the strike is
			// shown on the map.
			resolveAttack(units[selectedUnit], units[targetUnit], state == 1);
			return;

		case 7:
			cursor.moved = true;

			message = "End turn?";
			break;
		}
	}

	private void resolveAttack(Unit attacker, Unit target, boolean visual)
	{
		attacker.inflictDamage(target, hitChance);

		if (visual && (attacker.attack > 0)) {
			playSound();

			if (target.soldiers > 0) {
				// A unit that survives shows one blast above it. One that dies gets the full kill
				// effects.
				spawnEffect(Explosion.TYPE_SMALL_FADE, target.screenX, target.screenY - 11, 0, 20, 0, true);
				return;
			}

			spawnKillEffects(target);
		}
	}

	private void renderEffects(int start, int end, boolean foreground)
	{
		for (int i = start; i < end; i++)
			if (!effects[i].finished)
				effects[i].paint(canvas.bufferGraphics, foreground);
	}

	/**
	 * Moves the unit to the end of its side's list.
	 */
	private void retireUnit(byte unit)
	{
		byte side;

		// The unit is swapped with the last entry of its side's list. The set of units stays the
		// same and only the order changes.
		side = units[unit].getSide();

		for (int i = 0; i < unitCountBySide[side]; i++)
			if (unitsBySide[side][i] == unit) {
				unitsBySide[side][i] = unitsBySide[side][unitCountBySide[side] - 1];
				unitsBySide[side][unitCountBySide[side] - 1] = unit;

				return;
			}

		System.err.println("BattleGame.retireUnit() error!");
	}

	/**
	 * Update the game status.
	 */
	public final void update()
	{
		switch (state) {
		case 0: {
			int height;
			// Get header text height
			if (phase == 0)
				height = canvas.fontHeights[1] + 4;
			else
				height = canvas.fontHeights[0] + 8;

			switch (phase) {
			case 0:
				switch (timer) {
				case 0:
					// On the first run the images are not loaded yet, so the loading bar is
					// skipped until loadMission creates them.
					if ((!initialized) && (missionId >= 0)) {
						// Display the initialization screen
						canvas.bufferGraphics.setColor(0);
						canvas.bufferGraphics.fillRect(0, 0, 240, 320);

						canvas.drawLoading(0, animOffset);

						animOffset = GameCanvas.interpolate(animOffset, height);

						if (animOffset == height)
							timer++;
						break;
					}

					timer++;
					break;

				case 1:
					// Load mission objectives and terrain map
					loadMission();

					animOffset = height;

					timer++;
					break;

				default:
					canvas.bufferGraphics.setColor(0);
					canvas.bufferGraphics.fillRect(0, 0, 240, 320);

					animOffset = GameCanvas.interpolate(animOffset, 0);

					canvas.drawLoading(2, animOffset);

					if (animOffset == 0)
						phase++;
					break;
				}
				break;

			case 1:
				int mis = missionId + 1;
				canvas.digitBuffer[0] = 'M';
				canvas.digitBuffer[1] = 'I';
				canvas.digitBuffer[2] = 'S';
				canvas.digitBuffer[3] = 'S';
				canvas.digitBuffer[4] = 'I';
				canvas.digitBuffer[5] = 'O';
				canvas.digitBuffer[6] = 'N';
				canvas.digitBuffer[7] = ' ';

				if (mis < 10) {
					canvas.digitBuffer[8] = (char) ('0' + mis);
					// pathX is free at this point, so pathX[1] keeps the title length. "MISSION 7"
					// is 9 characters; "MISSION 10" (missionId 9) is 10.
					pathX[1] = 9;
				} else {
					canvas.digitBuffer[8] = (char) ('0' + (mis / 10));
					canvas.digitBuffer[9] = (char) ('0' + (mis % 10));
					pathX[1] = 10;
				}

				// Prepare the strip drawing
				canvas.bufferGraphics.setColor(0);
				canvas.bufferGraphics.fillRect(0, 0, 240, 320);
				canvas.bufferGraphics.setColor(0, 150, 0);

				timer = 0;
				// The strip is centred vertically around the title font, then raised by 4 px.
				animOffset = (320 - canvas.fontHeights[1]) >> 1;

				// Slightly adjust the position of the strip
				animOffset -= 4;

				phase++;
				break;

			case 2:
				// The two lines grow 15 px per frame from opposite edges, reaching 240 in 16
				// frames.
				timer += 15;

				canvas.bufferGraphics.drawLine(0, animOffset, timer, animOffset);
				canvas.bufferGraphics.drawLine(240, animOffset + height, 240 - timer, animOffset + height);

				if (timer >= 240) {
					timer = 0;
					phase++;
				}
				break;

			case 3:
				timer += 2;

				// The clip opens 2 px above and below y = 160 per frame to reveal the title.
				canvas.bufferGraphics.setClip(0, 160 - timer, 240, timer << 1);

				canvas.drawCharString(true, canvas.digitBuffer, 0, pathX[1], 120, animOffset + 4, Graphics.TOP | Graphics.HCENTER);

				canvas.bufferGraphics.setClip(0, 0, 240, 320);

				if (timer > canvas.fontHeights[1]) {
					phase++;
					timer = 0;
				}
				break;

			case 4:
				// The strip brightens by 5 per frame up to 100, which takes 20 frames.
				timer += 5;

				if (timer >= 100) {
					timer = 0;
					phase++;
					break;
				}

				canvas.bufferGraphics.setColor(timer, timer, 0);
				canvas.bufferGraphics.fillRect(0, animOffset, 240, height);

				canvas.drawCharString(true, canvas.digitBuffer, 0, pathX[1], 120, animOffset + 4, Graphics.TOP | Graphics.HCENTER);

				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, animOffset, 240, animOffset);
				canvas.bufferGraphics.drawLine(0, animOffset + height, 240, animOffset + height);
				break;

			case 5:
				// Three 1 px diagonal lines sweep right at a net 10 px per frame until x passes
				// 250.
				timer += 10;

				canvas.bufferGraphics.setColor(100, 100, 0);
				canvas.bufferGraphics.fillRect(0, animOffset, 240, height);

				canvas.drawCharString(true, canvas.digitBuffer, 0, pathX[1], 120, animOffset + 4, Graphics.TOP | Graphics.HCENTER);

				canvas.bufferGraphics.setColor(200, 200, 0);
				canvas.bufferGraphics.drawLine(timer, animOffset, timer - 10, animOffset + height);

				timer--;

				canvas.bufferGraphics.drawLine(timer, animOffset, timer - 10, animOffset + height);

				timer--;

				canvas.bufferGraphics.drawLine(timer, animOffset, timer - 10, animOffset + height);

				timer += 2;

				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, animOffset, 240, animOffset);
				canvas.bufferGraphics.drawLine(0, animOffset + height, 240, animOffset + height);

				if (timer > 250) {
					timer = 0;
					phase++;
				}
				break;

			case 6:
				animOffset += 2;

				// Black bars close in 2 px per frame from top and bottom until they meet at y =
				// 160.
				if ((animOffset << 1) >= 320) {
					canvas.bufferGraphics.setColor(0, 0, 0);
					canvas.bufferGraphics.fillRect(0, 0, 240, 320);
					canvas.bufferGraphics.setColor(0, 150, 0);
					canvas.bufferGraphics.drawLine(0, 160, 240, 160);

					phase++;
					animOffset = 160;
				} else {
					canvas.bufferGraphics.setColor(0, 0, 0);
					canvas.bufferGraphics.fillRect(0, 0, 240, animOffset);
					canvas.bufferGraphics.fillRect(0, 320 - animOffset, 240, animOffset);

					canvas.bufferGraphics.setColor(0, 150, 0);
					canvas.bufferGraphics.drawLine(0, animOffset, 240, animOffset);
					canvas.bufferGraphics.drawLine(0, 320 - animOffset, 240, 320 - animOffset);
				}
				break;

			case 7:
				animOffset -= 5;

				if (animOffset <= 0) {
					phase++;
					animOffset = 0;
					break;
				}

				drawBoard();

				canvas.bufferGraphics.setColor(0, 0, 0);
				canvas.bufferGraphics.fillRect(0, 0, 240, animOffset);
				canvas.bufferGraphics.fillRect(0, 320 - animOffset, 240, animOffset);

				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, animOffset, 240, animOffset);
				canvas.bufferGraphics.drawLine(0, 320 - animOffset, 240, 320 - animOffset);
				break;

			default:
				// Built-in missions show their objectives first, while saved games go straight to
				// the map.
				setState(missionFromFile ? (byte) 4 : (byte) 1);
				break;
			}
			break;
		}
		case 1: {
			updateAi();

			drawBoard();

			boolean showBar = false;
			boolean showText = false;

			switch (phase) {
			case 0:
				showText = true;
				break;
			case 5:
				showBar = true;
				break;
			case 7:
				showBar = true;
				showText = true;
				break;
			}

			if (showBar) {
				canvas.bufferGraphics.drawImage(toolImages[0], 3, 317, Graphics.BOTTOM | Graphics.LEFT);
				canvas.bufferGraphics.drawImage(toolImages[1], 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
			}

			if (showText) {
				if (message != null) {
					int height = canvas.fontHeights[0] + 4;

					int y = (320 - height) >> 1;

					canvas.bufferGraphics.setColor(0, 0, 0);
					canvas.bufferGraphics.fillRect(0, y, 240, height);
					canvas.bufferGraphics.setColor(0, 150, 0);
					canvas.bufferGraphics.drawLine(0, y - 1, 240, y - 1);
					canvas.bufferGraphics.drawLine(0, y + height, 240, y + height);

					canvas.drawString(true, message, 120, y + 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;
		}
		case 2: {
			// Battle screen
			effectsIdle();

			int startY = 320 - toolImages[0].getHeight() - tileImages[1].getHeight();

			switch (phase) {
			case 0:
				switch (timer) {
				case 0:
					drawBoard();

					canvas.drawBackground();

					timer++;
					break;

				case 1:
					canvas.drawLoading(0, animOffset);

					animOffset = GameCanvas.interpolate(animOffset, canvas.fontHeights[1] + 4);

					if (animOffset == (canvas.fontHeights[1] + 4))
						timer++;
					break;

				case 2:
					// Release all other images and load combat images
					drawBoard();
					canvas.drawBackground();
					loadImages();

					timer++;
					break;

				case 3:
					canvas.bufferGraphics.drawImage(tileImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

					animOffset = GameCanvas.interpolate(animOffset, 0);

					canvas.drawLoading(2, animOffset);

					if (animOffset == 0)
						phase++;
					break;
				}
				return;

			case 1:
				attackerId = selectedUnit;
				defenderId = targetUnit;

				// Place the allied unit on top
				if (units[selectedUnit].getSide() != 0) {
					attackerId = targetUnit;
					defenderId = selectedUnit;
				}

				// Clear the support array
				routeX[2] = routeX[3] = routeX[4] = 0;
				routeX[5] = routeX[6] = routeX[7] = routeX[8] = 0;

				// Push up the screen
				animOffset = -landImages[1].getHeight();

				phase++;
				break;

			case 2:
				// Start camera calculations
				if (animOffset == startY) {
					timer = 0;
					// getSpritePoints writes (x, y) pairs of the attacker's squads into
					// lineOffsets and returns the count. lineCount is reused for it here.
					lineCount = units[selectedUnit].getSpritePoints(120, startY - 90, lineOffsets);

					// Damage is applied before the animation, so isSquadAlive below reflects the
					// strike's outcome.
					resolveAttack(units[selectedUnit], units[targetUnit], false);

					byte attackerType = units[selectedUnit].type;
					byte targetType = units[targetUnit].type;
					int cameraEffect;

					// Pick the most suitable effect
					switch (attackerType) {
					case Unit.U_RIFLEMAN:
					case Unit.U_DOCTOR:
					case Unit.U_MECHANIC:
					case Unit.U_SNIPER:
					case Unit.U_GUERRILLA:
					case Unit.U_VIP:
						cameraEffect = 0;
						break;

					case Unit.U_MORTAR:
					case Unit.U_CANNON:
					case Unit.U_TANK_LIGHT:
					case Unit.U_TANK_MID:
					case Unit.U_TANK_HEAVY:
						cameraEffect = 1;
						break;

					case Unit.U_ANTIAIRCR:
						cameraEffect = 2;
						break;

					case Unit.U_FIGHTER:
						cameraEffect = 3;
						break;

					case Unit.U_BOMBER:
						// Type 13 uses effect 4 against units of type below 12 and effect 3
						// otherwise.
						cameraEffect = targetType < Unit.U_FIGHTER ? 4 : 3;
						break;

					default:
						cameraEffect = 0;
						break;
					}

					routeX[2] = (byte) cameraEffect;

					phase++;
				} else
					animOffset = GameCanvas.interpolate(animOffset, startY);
				break;

			case 3: {
				timer++;

				byte camera = routeX[2];
				boolean finished = false;

				switch (camera) {
				case 0:
					// Spawn effects
					if ((timer > 10) && (timer < 50) && (timer % 3 == 0)) {
						// Select a random squad
						int squadSelected = Math.abs(random.nextInt() % lineCount);

						if (units[selectedUnit].isSquadAlive(squadSelected)) {
							// Allied effects use the first half of the effect slots
							int slotFrom = 0;
							int slotTo = 10;
							byte effType = Explosion.TYPE_SHOT_DOWN;

							if (units[selectedUnit].getSide() != 0) {
								slotFrom = slotTo;
								slotTo += slotTo;
								effType++;
							}

							spawnEffect(effType, lineOffsets[squadSelected << 1], lineOffsets[(squadSelected << 1) + 1], slotFrom, slotTo, 0, true);

							playSound();
						}
					}

					// Shake enemy
					if ((timer > 25) && (timer < 65)) {
						if (timer % 2 == 0)
							shakeScreen(targetUnit, 0, Explosion.TYPE_SMALL_FADE, 0);

						int ofs = 3 + units[targetUnit].getSide() * 3;

						if ((routeX[ofs + 1] == 0) && ((random.nextInt() % 2) == 0)) {
							routeX[ofs + 1] = 2;
							routeX[ofs + 2] = (byte) (1 + Math.abs(random.nextInt() % 3));
						}
					}

					finished = timer >= 80;
					break;

				case 1:
				case 2:
					if (timer == 15) {
						int slotFrom = 0;
						int slotTo = 10;

						// Attacker types 9 to 11 use effect 10 and the rest use 8, each raised by
						// one when the attacker is not on side 0.
						boolean tank = units[selectedUnit].type >= Unit.U_TANK_LIGHT && units[selectedUnit].type <= Unit.U_TANK_HEAVY;
						byte effType = tank ? Explosion.TYPE_TANK_SHOT_DOWN : Explosion.TYPE_SHELL_DOWN;

						if (units[selectedUnit].getSide() != 0) {
							slotFrom = slotTo;
							slotTo += slotTo;
							effType++;
						}

						for (int i = 0; i < 3; i++)
							if (units[selectedUnit].isSquadAlive(i))
								spawnEffect(effType, lineOffsets[i << 1], lineOffsets[(i << 1) + 1], slotFrom, slotTo, i * 5, true);
					}

					switch (timer) {
					case 15:
						if (units[selectedUnit].isSquadAlive(0))
							playSound();
						break;
					case 20:
						if (units[selectedUnit].isSquadAlive(1))
							playSound();
						break;
					case 25:
						if (units[selectedUnit].isSquadAlive(2))
							playSound();
						break;
					}

					// Spawn effects
					if ((timer > 35) && (timer < 50) && (timer % 6 == 0)) {
						if (camera == 1)
							shakeScreen(targetUnit, 4, Explosion.TYPE_LARGE_FADE, 0);
						else {
							int ofs = 3 + units[targetUnit].getSide() * 3;

							if (routeX[ofs + 1] == 0)
								routeX[ofs + 1] = 3;

							shakeScreen(targetUnit, 0, Explosion.TYPE_LARGE_FADE, 0);
						}
					}

					finished = timer >= 60;
					break;

				case 3:
					if ((timer >= 10) && (timer <= 20)) {
						// The attacker's offsetY grows from ±1 by doubling between frames 10 and
						// 20, and shrinks back by halving between frames 50 and 60.
						if (Math.abs(units[selectedUnit].offsetY) < 128) {
							int amp = units[selectedUnit].getSide() == 0 ? +1 : -1;

							if (units[selectedUnit].offsetY == 0)
								units[selectedUnit].offsetY += amp;
							else
								units[selectedUnit].offsetY <<= 1;
						}

						if (timer % 2 == 0) {
							playSound();

							int slotFrom = 0;
							int slotTo = 10;
							byte effType = Explosion.TYPE_SHOT_DOWN;

							if (units[selectedUnit].getSide() != 0) {
								slotFrom = slotTo;
								slotTo += slotTo;
								effType++;
							}

							spawnEffect(effType, lineOffsets[0], lineOffsets[1] + units[selectedUnit].offsetY, slotFrom, slotTo, 0, true);
							spawnEffect(effType, lineOffsets[2], lineOffsets[3] + units[selectedUnit].offsetY, slotFrom, slotTo, 0, true);
						}
					}

					if ((timer >= 50) && (timer < 60) && (units[selectedUnit].offsetY != 0)) {
						if (Math.abs(units[selectedUnit].offsetY) >= 128)
							units[selectedUnit].offsetY = (byte) -units[selectedUnit].offsetY;

						units[selectedUnit].offsetY >>= 1;
					}

					if ((timer > 25) && (timer < 55)) {
						if (timer % 2 == 0)
							shakeScreen(targetUnit, 0, Explosion.TYPE_AIR_HIT, 0);

						int ofs = 3 + units[targetUnit].getSide() * 3;

						if ((routeX[ofs + 1] == 0) && ((random.nextInt() % 2) == 0)) {
							routeX[ofs + 1] = 2;
							routeX[ofs + 2] = (byte) (1 + Math.abs(random.nextInt() % 3));
						}
					}

					finished = timer >= 80;
					break;

				case 4:
					if ((timer >= 10) && (timer <= 20) && (Math.abs(units[selectedUnit].offsetY) < 128)) {
						int amp = units[selectedUnit].getSide() == 0 ? +1 : -1;

						if (units[selectedUnit].offsetY == 0)
							units[selectedUnit].offsetY += amp;
						else
							units[selectedUnit].offsetY <<= 1;
					}

					if ((timer >= 50) && (timer < 60) && (units[selectedUnit].offsetY != 0)) {
						if (Math.abs(units[selectedUnit].offsetY) >= 128)
							units[selectedUnit].offsetY = (byte) -units[selectedUnit].offsetY;

						units[selectedUnit].offsetY >>= 1;
					}

					if ((timer > 25) && (timer < 50)) {
						if (timer % 2 == 0) {
							playSound();

							shakeScreen(targetUnit, 4, Explosion.TYPE_LARGE_FADE, 0);
						}

						int ofs = 3 + units[targetUnit].getSide() * 3;

						if ((routeX[ofs + 1] == 0) && ((random.nextInt() % 2) == 0)) {
							routeX[ofs + 1] = 2;
							routeX[ofs + 2] = (byte) (1 + Math.abs(random.nextInt() % 3));
						}
					}

					finished = timer >= 70;
					break;
				}

				if (finished) {
					// Clear the support array
					routeX[3] = routeX[4] = routeX[5] = routeX[6] = routeX[7] = routeX[8] = 0;

					// After a counterattack swap, phase 2 runs again. It applies the counterattack
					// damage and picks a camera effect for the swapped pair.
					if (swapSelection())
						phase--;
					else {
						// Kick off the screen
						phase++;
						timer = 1;
					}
				} else {
					// Every third frame each shake value decays by one toward zero.
					if (timer % 3 == 0) {
						// Decrease the shaking
						if (routeX[3] > 0)
							routeX[3]--;

						if (routeX[4] > 0)
							routeX[4]--;

						if (routeX[6] > 0)
							routeX[6]--;

						if (routeX[7] > 0)
							routeX[7]--;
					}
				}
				break;
			}
			case 4:
				// Open the new screen
				animOffset = startY - timer;

				if (animOffset <= 0) {
					drawCinemaFrame(0);

					timer = 0;
					animOffset = 0;

					phase++;
					return;
				}

				// timer doubles each frame (1, 2, 4, ...), so the screen speeds up as it leaves.
				timer <<= 1;
				break;

			case 5:
				switch (timer) {
				case 0:
					canvas.drawLoading(0, animOffset);

					animOffset = GameCanvas.interpolate(animOffset, canvas.fontHeights[1] + 4);

					if (animOffset == canvas.fontHeights[1] + 4)
						timer++;
					break;

				case 1:
					loadLevelImages();

					canvas.drawLoading(1, 100);

					timer++;
					break;

				case 2:
					drawBoard();
					canvas.drawBackground();

					canvas.drawLoading(2, animOffset);

					animOffset = GameCanvas.interpolate(animOffset, 0);

					if (animOffset == 0) {
						showDamage = true;

						// Death effects for killed units are shown on the map now. They are
						// removed from the side lists in phase 6.
						removeDead(false);

						phase++;
					}
					break;
				}
				return;

			case 6:
				// Show the transition to the map
				drawBoard();

				animOffset++;

				if (animOffset > 22) {
					// Dead units are now removed from the side lists, after their effects were
					// shown.
					removeDead(true);

					units[targetUnit].attacked = false;
					units[selectedUnit].attacked = false;

					showDamage = false;

					units[selectedUnit].moved = true;

					setState((byte) 1);
					setPhase((byte) 2);
				}
				return;
			}

			drawCinemaFrame(animOffset);

			// Prepare parameters for the attacker
			int centerY = animOffset - 90;

			int tileWidth = landImages[0].getWidth();
			int x = 120 - ((tileWidth * 10) >> 1);
			int y = centerY - 95;

			canvas.bufferGraphics.setClip(35, centerY - 85, 170, 85);

			// random.nextInt() % (n + 1) yields -n to n, and 0 when the shake value is 0.
			int offsetX = random.nextInt() % (routeX[3] + 1);
			int offsetY = random.nextInt() % (routeX[3] + 1);

			// Draw screen of attacking unit.
			for (int i = 0; i < 50; i++)
				canvas.bufferGraphics.drawImage(landImages[0], x + ((i % 10) * tileWidth) + offsetX, y + ((i / 10) * tileWidth) + offsetY, Graphics.TOP | Graphics.LEFT);

			renderEffects(0, 10, false);

			units[attackerId].drawSquads(canvas.bufferGraphics, offsetX + 120, centerY + offsetY, (random.nextInt() % (routeX[4] + 1)), (random.nextInt() % (routeX[4] + 1)), routeX[5]);

			renderEffects(0, 10, true);

			// Prepare parameters for the defender
			canvas.bufferGraphics.setClip(35, centerY, 170, 85);

			y = centerY - 10;

			offsetX = random.nextInt() % (routeX[6] + 1);
			offsetY = random.nextInt() % (routeX[6] + 1);

			// Draw screen of defending unit.
			for (int i = 0; i < 50; i++)
				canvas.bufferGraphics.drawImage(landImages[0], x + ((i % 10) * tileWidth) + offsetX, y + ((i / 10) * tileWidth) + offsetY, Graphics.TOP | Graphics.LEFT);

			renderEffects(10, 20, false);

			units[defenderId].drawSquads(canvas.bufferGraphics, offsetX + 120, centerY + offsetY, (random.nextInt() % (routeX[7] + 1)), (random.nextInt() % (routeX[7] + 1)), routeX[8]);

			renderEffects(10, 20, true);

			canvas.bufferGraphics.setClip(0, 0, 240, 320);

			canvas.bufferGraphics.drawImage(landImages[1], 30, animOffset, Graphics.BOTTOM | Graphics.LEFT);

			canvas.bufferGraphics.drawImage(landImages[2], 30, animOffset - 180, Graphics.TOP | Graphics.LEFT);

			canvas.bufferGraphics.drawImage(landImages[3], 210, animOffset, Graphics.BOTTOM | Graphics.RIGHT);

			canvas.bufferGraphics.drawImage(landImages[4], 30, animOffset, Graphics.BOTTOM | Graphics.LEFT);
			break;
		}
		case 3:
		case 4:
			break;

		case 5:
			switch (playerSide) {
			case 0:
				switch (missionId) {
				case 0:
					switch (phase) {
					/*
					 * Wait a few frames, then spawn three enemy units and move
					 * them until they stop
					 */
					case 0:
						timer++;
						if (timer > 5) {
							timer = 0;
							phase++;
						}
						break;
					case 1:
						if (timer == 0) {
							// Each scripted unit gets one step, and advanceUnits walks them until
							// all have stopped.
							spawnUnit(1, Unit.U_RIFLEMAN, (byte) 10, 6, 1).addPathStep(Canvas.UP);
							spawnUnit(1, Unit.U_RIFLEMAN, (byte) 10, 7, 6).addPathStep(Canvas.LEFT);
							spawnUnit(1, Unit.U_RIFLEMAN, (byte) 10, 8, 3).addPathStep(Canvas.UP);

							refreshOccupancy();

							timer++;
						} else {
							timer++;

							if (advanceUnits()) {
								refreshOccupancy();
								phase++;
							}
						}
						break;
					case 2:
						// Wait a while before loading the next mission
						timer++;
						if (timer > 30)
							setState((byte) 6);
						break;
					}

					updateAi();
					drawBoard();
					break;

				default:
					setState((byte) 6);
					break;
				}
				break;

			case 1:
				setState((byte) 6);
				break;
			}
			break;

		case 6:
			switch (phase) {
			case 0:
				loadMusic(1);

				playSound();

				updateAi();
				drawBoard();

				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, 160, 240, 160);

				timer = 0;

				phase++;
				break;

			case 1:
				updateAi();
				drawBoard();

				timer += 4;

				canvas.bufferGraphics.setClip(0, (320 - timer) >> 1, 240, timer);
				canvas.bufferGraphics.setColor(0, 0, 0);
				canvas.bufferGraphics.fillRect(0, (320 - timer) >> 1, 240, timer);
				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, (320 - timer) >> 1, 240, (320 - timer) >> 1);
				canvas.bufferGraphics.drawLine(0, (320 + timer) >> 1, 240, (320 + timer) >> 1);

				canvas.drawString(true, "MISSION", 120, 160 - canvas.fontHeights[0] - 1, Graphics.TOP | Graphics.HCENTER);
				canvas.drawString(true, "COMPLETED", 120, 161, Graphics.TOP | Graphics.HCENTER);

				canvas.bufferGraphics.setClip(0, 0, 240, 320);

				if (timer + 4 > (canvas.fontHeights[0] << 1) + 6) {
					timer = 0;
					phase++;
				}
				break;

			case 2:
				updateAi();
				drawBoard();

				canvas.bufferGraphics.setColor(0, 0, 0);
				canvas.bufferGraphics.fillRect(0, 160 - canvas.fontHeights[0] - 3, 240, (canvas.fontHeights[0] << 1) + 6);
				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, 160 - canvas.fontHeights[0] - 3, 240, 160 - canvas.fontHeights[0] - 3);
				canvas.bufferGraphics.drawLine(0, 160 + canvas.fontHeights[0] + 3, 240, 160 + canvas.fontHeights[0] + 3);

				canvas.drawString(true, "MISSION", 120, 160 - canvas.fontHeights[0] - 1, Graphics.TOP | Graphics.HCENTER);
				canvas.drawString(true, "COMPLETED", 120, 161, Graphics.TOP | Graphics.HCENTER);

				timer++;

				if (timer > 50)
					phase++;
				break;

			case 3:
				// Go to the next mission or to the game end
				missionId++;

				// Mission ids run from 0 to 11. After the twelfth mission the game end is shown.
				setState(missionId < 12 ? (byte) 0 : (byte) 8);
				break;
			}
			break;

		case 7: {
			int stripHeight = (canvas.fontHeights[0] << 1) + 6;

			tickUnits();

			drawBoard();

			switch (phase) {
			case 0:
				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, 160, 240, 160);

				timer = 0;
				phase++;
				break;

			case 1:
				timer += 4;

				canvas.bufferGraphics.setClip(0, (320 - timer) >> 1, 240, timer);
				canvas.bufferGraphics.setColor(0, 0, 0);
				canvas.bufferGraphics.fillRect(0, (320 - timer) >> 1, 240, timer);
				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, (320 - timer) >> 1, 240, (320 - timer) >> 1);
				canvas.bufferGraphics.drawLine(0, (320 + timer) >> 1, 240, (320 + timer) >> 1);

				canvas.drawString(true, "MISSION", 120, 160 - canvas.fontHeights[0] - 1, Graphics.TOP | Graphics.HCENTER);
				canvas.drawString(true, "FAILED", 120, 161, Graphics.TOP | Graphics.HCENTER);

				canvas.bufferGraphics.setClip(0, 0, 240, 320);

				// The strip opens 4 px per frame until it holds both text lines.
				if (timer > stripHeight) {
					timer = 0;

					phase++;
				}
				break;

			case 2:
				canvas.bufferGraphics.setColor(0, 0, 0);
				canvas.bufferGraphics.fillRect(0, (320 - stripHeight) >> 1, 240, stripHeight);
				canvas.bufferGraphics.setColor(0, 150, 0);
				canvas.bufferGraphics.drawLine(0, (320 - stripHeight) >> 1, 240, (320 - stripHeight) >> 1);
				canvas.bufferGraphics.drawLine(0, (stripHeight + 320) >> 1, 240, (stripHeight + 320) >> 1);

				canvas.drawString(true, "MISSION", 120, 160 - canvas.fontHeights[0] - 1, Graphics.TOP | Graphics.HCENTER);
				canvas.drawString(true, "FAILED", 120, 161, Graphics.TOP | Graphics.HCENTER);

				timer++;

				if (timer > 50)
					host.go((byte) 15);
				break;
			}
			break;
		}
		case 8:
			switch (phase) {
			case 0:
				// Free all used resources
				release();

				try {
					// The side-specific victory picture reuses toolImages[0], since release() has
					// just freed everything.
					toolImages[0] = Image.createImage("/img/win" + playerSide + ".png");
				} catch (Exception e) {
					System.err.println("BattleGame.update(): " + e.toString());
				}

				phase++;
				break;

			case 1:
				animOffset += 10;

				if (animOffset < 160) {
					canvas.bufferGraphics.setColor(0, 0, 0);
					canvas.bufferGraphics.fillRect(0, 0, 240, animOffset);
					canvas.bufferGraphics.fillRect(0, 320 - animOffset, 240, animOffset);

					canvas.bufferGraphics.setColor(0, 150, 0);
					canvas.bufferGraphics.drawLine(0, animOffset, 240, animOffset);
					canvas.bufferGraphics.drawLine(0, 320 - animOffset, 240, 320 - animOffset);
				} else {
					canvas.bufferGraphics.setColor(0, 0, 0);
					canvas.bufferGraphics.fillRect(0, 0, 240, 320);

					animOffset = 120;

					phase++;
				}
				break;

			case 2:
				animOffset -= 10;

				canvas.bufferGraphics.setColor(0, 0, 0);
				canvas.bufferGraphics.fillRect(0, 0, 240, 320);

				canvas.bufferGraphics.drawImage(toolImages[0], 120, 35, Graphics.TOP | Graphics.HCENTER);

				// Display game end text
				canvas.drawString(false, "Congratulations!", 120, 20, Graphics.HCENTER | Graphics.VCENTER);

				canvas.drawString(false, "Because of you " + "it was possible to win the war.", 120, 255, Graphics.TOP | Graphics.HCENTER);

				canvas.drawString(false, "The enemy is finally\u00a0defeated...", 120, 265, Graphics.TOP | Graphics.HCENTER);

				// Slowly open the sides
				if (animOffset > 0) {
					canvas.bufferGraphics.setColor(0, 0, 0);
					canvas.bufferGraphics.fillRect(0, 0, animOffset, 320);
					canvas.bufferGraphics.fillRect(240 - animOffset, 0, animOffset, 320);

					canvas.bufferGraphics.setColor(0, 150, 0);
					canvas.bufferGraphics.drawLine(animOffset, 0, animOffset, 320);
					canvas.bufferGraphics.drawLine(240 - animOffset, 0, 240 - animOffset, 320);
				} else {
					animOffset = 0;

					phase++;
				}
				break;

			case 3:
				animOffset++;

				if (animOffset > 150) {
					landImages[0] = null;

					host.bLockMission = false;

					host.saveSettings();

					host.go((byte) 0);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Draw the board.
	 */
	public final void drawBoard()
	{
		// The board is isometric. Each strip of cells shares one screen row, with column and row
		// both rising by one per cell, and strips alternate between 6 and 7 cells, shifted by half
		// a 44 x 22 tile.
		int mapBlockX = cursor.gridX + 4;
		int mapBlockY = cursor.gridY - 9;
		int blockX = 10 + cursor.offsetX;
		int blockY = 6 + cursor.offsetY;
		int blockRows = 6;
		int index;

		int i, j, k;

		// Draw the ground tiles and the markers
		for (i = 0; i < 27; i++) {
			for (j = 0; j < blockRows; j++) {
				int col = mapBlockX + j;
				int row = mapBlockY + j;

				int dX = blockX + j * 44;
				int dY = blockY;

				if ((col >= 0) && (col < mapWidth) && (row >= 0) && (row < mapHeight)) {
					// Draw the tile
					index = row * mapWidth + col;

					drawTile(false, index, dX, dY);

					// Check for markers placed here
					byte occupant = occupancy[index];

					// Occupancy -1 and -2 select tileImages[1] and [2] as reach and path markers.
					// -3 is an empty cell.
					if ((occupant > -3) && (occupant < 0))
						canvas.bufferGraphics.drawImage(tileImages[-occupant], dX, dY, Graphics.HCENTER | Graphics.BOTTOM);
					else if ((selectedUnit == occupant) && ((phase == 3) || (phase == 5))) {
						canvas.bufferGraphics.setColor(0x00ff00);

						cursor.drawArrowOutline(canvas.bufferGraphics, dX, dY);
					}
				} else {
					// Draw an empty tile outside the map
					canvas.bufferGraphics.drawImage(tileImages[0], dX, dY, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}

			if (i % 2 == 0) {
				blockRows++;
				mapBlockX--;
				blockX -= 22;
				blockY += 11;
			} else {
				blockRows--;
				mapBlockY++;
				blockX += 22;
				blockY += 11;
			}
		}

		renderEffects(0, 20, false);

		// Display only if not processing the battle
		boolean cursorShown = false;

		if (state == 1) {
			switch (phase) {
			case 0:
			case 4:
			case 6:
			case 7:
				break;

			case 8:
				// Blinking
				if (timer / 5 % 2 == 0) {
					cursorShown = true;

					cursor.drawCursor(canvas.bufferGraphics, 120, 149, false);
				}
				break;

			default:
				cursorShown = true;

				cursor.drawCursor(canvas.bufferGraphics, 120, 149, false);
				break;
			}
		}

		// The second pass draws tall tiles and units after all ground tiles, so they overlap the
		// cells behind them.
		blockRows = 6;
		mapBlockX = cursor.gridX + 4;
		mapBlockY = cursor.gridY - 9;
		blockX = 10 + cursor.offsetX;
		blockY = 6 + cursor.offsetY;

		for (i = 0; i < 28; i++) {
			for (j = 0; j < blockRows; j++) {
				int col = mapBlockX + j;
				int row = mapBlockY + j;

				if ((col >= 0) && (col < mapWidth) && (row >= 0) && (row < mapHeight)) {
					int dX = j * 44 + blockX;
					int dY = blockY;

					index = row * mapWidth + col;

					// Draw the tile
					drawTile(true, index, dX, dY);

					// Draw the units on the tile
					k = occupancy[index];

					if (k >= 0)
						units[k].draw(canvas, dX, dY);
				}
			}

			if (i % 2 == 0) {
				blockRows++;
				mapBlockX--;
				blockX -= 22;
				blockY += 11;
			} else {
				blockRows--;
				mapBlockY++;
				blockX += 22;
				blockY += 11;
			}
		}

		renderEffects(0, 20, true);

		if (cursorShown)
			cursor.drawCursor(canvas.bufferGraphics, 120, 149, true);

		// Draw health bars and numeric indicators for units affected by attack
		int len, val;

		if (showDamage) {
			for (byte side = 0; side < sideCount; side++)
				for (k = 0; k < unitCountBySide[side]; k++) {
					j = unitsBySide[side][k];

					if (units[j].attacked) {
						units[j].drawHealthBar(canvas.bufferGraphics);

						len = canvas.formatNumber(units[j].lostSoldiers, 15);
						len++;

						// Direction 0 is a strike on an enemy, shown as '-' with the unit
						// jittering by up to timer / 4. The own-unit actions (directions 2 and 3)
						// show '+'.
						if (cursor.direction == 0) {
							canvas.digitBuffer[15 - len] = '-';

							val = timer / 4;

							if (val > 0) {
								units[j].offsetX = (byte) (random.nextInt() % val);
								units[j].offsetY = (byte) (random.nextInt() % val);
							}
						} else
							canvas.digitBuffer[15 - len] = '+';

						int x = units[j].screenX;
						int y = units[j].screenY - 11 - animOffset;

						canvas.drawCharString(false, canvas.digitBuffer, 15 - len, len, x, y, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
		}

		// Draw units info panel
		canvas.bufferGraphics.setColor(0);
		canvas.bufferGraphics.fillRect(0, 276, 240, 44);
		canvas.bufferGraphics.setColor(0x00aa00);
		canvas.bufferGraphics.drawLine(0, 276, 240, 276);
		canvas.bufferGraphics.drawLine(0, 319, 240, 319);

		// Display the terrain at the cursor location
		index = cursor.gridY * mapWidth + cursor.gridX;

		if (terrainIndex(index) == 1)
			canvas.bufferGraphics.drawImage(landImages[1], 4, 312, Graphics.BOTTOM | Graphics.LEFT);
		else {
			drawTile(false, index, 26, 312);
			drawTile(true, index, 26, 312);
		}

		int def = terrainBonus(cursor.gridX, cursor.gridY);

		// The labels are prepended right to left in front of the number, which ends just before
		// index 15. The buffer then reads "Defence: n" starting at 15 - len.
		len = canvas.formatNumber(def, 15);

		if (def < 0) {
			len++;
			canvas.digitBuffer[15 - len] = '-';
		}

		len++;
		canvas.digitBuffer[15 - len] = ' ';

		len++;
		canvas.digitBuffer[15 - len] = ':';

		len++;
		canvas.digitBuffer[15 - len] = 'e';
		len++;
		canvas.digitBuffer[15 - len] = 'c';
		len++;
		canvas.digitBuffer[15 - len] = 'n';
		len++;
		canvas.digitBuffer[15 - len] = 'e';
		len++;
		canvas.digitBuffer[15 - len] = 'f';
		len++;
		canvas.digitBuffer[15 - len] = 'e';
		len++;
		canvas.digitBuffer[15 - len] = 'D';

		canvas.drawCharString(false, canvas.digitBuffer, 15 - len, len, 52, 280, Graphics.TOP | Graphics.LEFT);

		// Movement cost of the terrain for the selected unit
		byte infoUnit = -1;

		// The info panel shows the targeted unit, falling back to the selected one.
		if (selectedUnit != -1) {
			infoUnit = selectedUnit;

			val = units[selectedUnit].getTerrainCost(terrainIndex(index));

			len = canvas.formatNumber(val, 15);

			len++;
			canvas.digitBuffer[15 - len] = ' ';

			len++;
			canvas.digitBuffer[15 - len] = ':';

			len++;
			canvas.digitBuffer[15 - len] = 'e';
			len++;
			canvas.digitBuffer[15 - len] = 'v';
			len++;
			canvas.digitBuffer[15 - len] = 'o';
			len++;
			canvas.digitBuffer[15 - len] = 'M';

			canvas.drawCharString(false, canvas.digitBuffer, 15 - len, len, 52, 312, Graphics.BOTTOM | Graphics.LEFT);
		}

		int x = 130;

		// Display whether there is a unit at the cursor location
		if (targetUnit != -1)
			infoUnit = targetUnit;

		if (infoUnit != -1) {
			// Display the unit icon
			canvas.bufferGraphics.drawImage(units[infoUnit].getIcon(), 130, 296, Graphics.HCENTER | Graphics.VCENTER);

			// Mark the unit that has already moved
			if (units[infoUnit].moved)
				canvas.bufferGraphics.drawImage(Unit.imgMove, 120, 312, Graphics.BOTTOM | Graphics.LEFT);

			x += 10;

			// Show the number of soldiers the unit has
			len = canvas.formatNumber(units[infoUnit].soldiers, 15);

			canvas.drawCharString(false, canvas.digitBuffer, 15 - len, len, 140, 312, Graphics.BOTTOM | Graphics.RIGHT);

			x += 4;

			// Show the type string
			len = units[infoUnit].writeName(canvas.digitBuffer);

			canvas.drawCharString(false, canvas.digitBuffer, 0, len, 144, 280, Graphics.TOP | Graphics.LEFT);
		}

		// Display hit chance
		if (cursor.direction == 0) {
			len = canvas.formatNumber(hitChance, 15);

			len++;
			canvas.digitBuffer[15 - len] = ' ';
			len++;
			canvas.digitBuffer[15 - len] = ':';
			len++;
			canvas.digitBuffer[15 - len] = 'y';
			len++;
			canvas.digitBuffer[15 - len] = 'c';
			len++;
			canvas.digitBuffer[15 - len] = 'a';
			len++;
			canvas.digitBuffer[15 - len] = 'r';
			len++;
			canvas.digitBuffer[15 - len] = 'u';
			len++;
			canvas.digitBuffer[15 - len] = 'c';
			len++;
			canvas.digitBuffer[15 - len] = 'c';
			len++;
			canvas.digitBuffer[15 - len] = 'A';

			// '%' takes index 15 after the number, so the string starts one place later and has
			// one more character.
			canvas.digitBuffer[15] = '%';
			len++;

			canvas.drawCharString(false, canvas.digitBuffer, 15 - len + 1, len, x, 312, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Find the markers on the board.
	 */
	private void refreshOccupancy()
	{
		// Empty the markers grid
		for (int i = 0; i < mapSize; i++)
			occupancy[i] = -3;

		// Units are written over the empty marker. Dead units stay on the grid until removeDead
		// drops them from the lists.
		int i;

		// Fill in units
		for (byte side = 0; side < sideCount; side++)
			for (i = 0; i < unitCountBySide[side]; i++) {
				byte unitIdx = unitsBySide[side][i];

				int index = units[unitIdx].row * mapWidth + units[unitIdx].col;

				occupancy[index] = unitIdx;
			}
	}

	/**
	 * Update markers.
	 */
	private void updateMarkers()
	{
		int index;

		int i;

		// Mark reachable cells
		for (i = 0; i < reachableCount; i++) {
			index = reachableCells[i][1] * mapWidth + reachableCells[i][0];

			occupancy[index] = -1;
		}

		// Set the path marks
		for (i = 0; i < pathLength; i++) {
			index = pathY[i] * mapWidth + pathX[i];

			// Path marks never cover a unit's cell.
			if (occupancy[index] < 0)
				occupancy[index] = -2;
		}
	}

	/**
	 * Returns current mission ID.
	 */
	public final byte getMissionId()
	{
		return missionId;
	}

	/**
	 * Returns player side.
	 */
	public final byte getPlayerSide()
	{
		return playerSide;
	}

	/**
	 * Loads the mission objectives and map data.
	 */
	private void loadMission()
	{
		// Create all objects for the first time
		if (initialized) {
			for (int i = 0; i < 20; i++)
				effects[i] = new Explosion();

			for (int i = 0; i < 40; i++)
				units[i] = new Unit();

			Explosion.loadImages(canvas);

			loadLevelImages();

			initialized = false;
		}

		int len = 0;
		byte[] data = null;

		// A negative id selects a save slot, with -1 meaning slot 0. loadMap then takes the real
		// mission id from the saved data.
		if (missionId < 0) {
			missionFromFile = false;

			data = host.loadGame(Math.abs(missionId) - 1);
		} else {
			missionFromFile = true;

			InputStream is;

			try {
				is = this.getClass().getResourceAsStream(playerSide + "" + missionId + ".txt");

				len = is.available();

				data = new byte[len];

				is.read(data);

				is.close();
			} catch (Exception e) {
				System.err.println("BattleGame.loadMission(): " + e.toString());
			}
			// Built-in maps are stored as characters offset from 'A'
			for (int i = 0; i < len; i++)
				data[i] -= 'A';
		}

		// Create a new game map
		loadMap(data);

		refreshOccupancy();

		loadMusic(0);

		host.allowCampaign(playerSide, missionId);
	}

	/**
	 * Updates the current selection.
	 */
	private void updateSelection()
	{
		targetUnit = -1;
		cursor.direction = -2;

		if (phase == 1)
			return;

		int index = cursor.gridY * mapWidth + cursor.gridX;
		byte occupant = occupancy[index];

		switch (occupant) {
		case -3:
			if (phase == 3) {
				pathLength = 0;
				updateMarkers();
			}
			return;
		case -2:
		case -1:
			buildPath(units[selectedUnit].col, units[selectedUnit].row);
			updateMarkers();

			cursor.direction = 1;
			return;
		default:
			// Clear the path
			if (phase == 3) {
				pathLength = 0;
				updateMarkers();
			}
			targetUnit = occupant;

			// Check the side of the unit
			if (units[targetUnit].getSide() == currentSide) {
				switch (phase) {
				case 3:
				case 5:
					if (selectedUnit != targetUnit) {
						if (units[selectedUnit].canAttack(units[targetUnit])) {
							hitChance = units[selectedUnit].getDistanceFactor(units[targetUnit]);

							if (hitChance == 100) {
								switch (units[selectedUnit].type) {
								case Unit.U_DOCTOR:
									cursor.direction = 2;
									break;

								case Unit.U_MECHANIC:
									cursor.direction = 3;
									break;
								}
								return;
							}
						}
						break;
					}

					// The selected unit itself: check whether it can capture the cell
					int terrain = terrainIndex(units[selectedUnit].row * mapWidth + units[selectedUnit].col);

					if ((units[selectedUnit].type == Unit.U_RIFLEMAN) && ((terrain == 0) || (terrain == 2))) {
						cursor.direction = 4;
						return;
					}
					break;
				default:
					if (!units[targetUnit].moved) {
						cursor.direction = -1;
						return;
					}
					break;
				}
			} else
				switch (phase) {
				case 3:
				case 5:
					cursor.direction = -3;

					if ((units[selectedUnit].attack > 0) && (units[selectedUnit].canAttack(units[targetUnit]))) {
						hitChance = units[selectedUnit].getDistanceFactor(units[targetUnit]);

						if (hitChance > 0) {
							cursor.direction = 0;

							return;
						}
					}
					break;
				default:
					cursor.direction = -3;
					break;
				}
			return;
		}
	}

	/**
	 * Builds the movement range for the unit.
	 * 
	 * @param unit
	 *            intended unit
	 */
	private void computeReach(Unit unit)
	{
		// Reset the distance map
		for (int i = 0; i < mapSize; i++)
			distances[i] = 1000;

		reachableCount = 0;

		// The start value is the negative cost of the unit's own cell, so after floodDistance adds
		// that cost back the start cell gets distance 0. The limit is unit.speed; with speed 4 and
		// cost 1 per cell, cells up to four steps away are reached.
		floodDistance(unit, unit.speed, -unit.getTerrainCost(terrainIndex(unit.row * mapWidth + unit.col)), unit.col, unit.row);
	}

	/**
	 * Calculates the distances and populates the reachable cells list.
	 * 
	 * @param unit
	 *            intended unit
	 * @param limit
	 *            movement points of the unit
	 * @param value
	 *            distance to the previous cell
	 * @param x
	 *            current x-position
	 * @param y
	 *            current y-position
	 */
	private void floodDistance(Unit unit, byte limit, int value, int x, int y)
	{
		// Calculate the distance to the current cell
		int index = y * mapWidth + x;

		// This is a depth-first relaxation. A cell is expanded again whenever a cheaper way in is
		// found. 1000 marks an unvisited cell and has to stay above any reachable cost.
		value += unit.getTerrainCost(terrainIndex(index));

		// Check whether we found a smaller value and the value is within limit
		if ((value < distances[index]) && (value <= limit)) {
			// There is no way to move through a cell with an enemy unit on it
			if (occupancy[index] >= 0) {
				// Enemy cells stop the flood outright. Cells holding the current side's units can
				// be passed through but are never listed as destinations.
				if (units[occupancy[index]].getSide() != currentSide)
					return;

				// Update the distance array
				distances[index] = value;
			} else {
				// A cell is added to reachableCells only on its first visit, so later cheaper
				// visits do not create duplicates.
				if (distances[index] == 1000) {
					// Add current location to the reachable cells list
					reachableCells[reachableCount][0] = (byte) x;
					reachableCells[reachableCount][1] = (byte) y;
					reachableCount++;
				}

				// Update the distance array
				distances[index] = value;
			}

			// Reaching exactly the limit ends this branch, because every neighbour costs at least
			// something more.
			if (value == limit)
				return;

			if (x > 0)
				floodDistance(unit, limit, value, x - 1, y);

			if (x + 1 < mapWidth)
				floodDistance(unit, limit, value, x + 1, y);

			if (y > 0)
				floodDistance(unit, limit, value, x, y - 1);

			if (y + 1 < mapHeight)
				floodDistance(unit, limit, value, x, y + 1);
		}
	}

	/**
	 * Builds the straight route from the cursor to specified target.
	 * 
	 * @param x
	 *            target x-coordinate
	 * @param y
	 *            target y-coordinate
	 */
	private void buildRoute(byte x, byte y)
	{
		byte currentX = cursor.gridX;
		byte currentY = cursor.gridY;

		routeIndex = 0;
		routeLength = 0;

		// The route walks the x axis first and then the y axis. It excludes the starting cursor
		// cell and includes the target. For example, (2,3) to (4,2) gives (3,3), (4,3), (4,2).
		while ((x != currentX) || (y != currentY)) {
			if (x != currentX) {
				// Proceed on the x-axis
				if (currentX > x)
					currentX--;
				else
					currentX++;
			} else {
				// Proceed on the y-axis
				if (currentY > y)
					currentY--;
				else
					currentY++;
			}

			routeX[routeLength] = currentX;
			routeY[routeLength] = currentY;
			routeLength++;
		}
	}

	/**
	 * Returns the defense bonus for the terrain at the specified location.
	 * 
	 * @param col
	 *            column in the game map
	 * @param row
	 *            row in the game map
	 * @return defense bonus
	 */
	public final byte terrainBonus(int col, int row)
	{
		return terrainDefense[terrainIndex(row * mapWidth + col)];
	}

	/**
	 * Computes the path from the current cursor position back to the location
	 * specified by parameters. Path length will be stored in
	 * <code>pathLength</code>.
	 * 
	 * @param targetX
	 *            target column
	 * @param targetY
	 *            target row
	 */
	private void buildPath(int targetX, int targetY)
	{
		byte currentX = cursor.gridX;
		byte currentY = cursor.gridY;

		int index;

		pathLength = 0;

		int nextX, nextY;

		// Walk down the distance map to the target cell
		while ((currentX != targetX) || (currentY != targetY)) {
			pathX[pathLength] = currentX;
			pathY[pathLength] = currentY;
			pathLength++;

			nextX = currentX;
			nextY = currentY;

			index = currentY * mapWidth + currentX;

			// Check if we can go to the left
			if ((currentX > 0) && (distances[index] > distances[index - 1])) {
				nextX = currentX - 1;
				nextY = currentY;
			}

			// Check if we can go to the right
			if ((currentX + 1 < mapWidth) && (distances[index] > distances[index + 1])) {
				nextX = currentX + 1;
				nextY = currentY;
			}

			// Check if we can go up
			if ((currentY > 0) && (distances[index] > distances[index - mapWidth])) {
				nextX = currentX;
				nextY = currentY - 1;
			}

			// Check if we can go down
			if ((currentY + 1 < mapHeight) && (distances[index] > distances[index + mapWidth])) {
				nextX = currentX;
				nextY = currentY + 1;
			}

			currentX = (byte) nextX;
			currentY = (byte) nextY;
		}
	}

	/**
	 * Search a route for movement
	 * 
	 * @param unit
	 *            the currently selected unit
	 * @param pX
	 *            current x-position
	 * @param pY
	 *            current y-position
	 * @param pS
	 *            current search iteration step
	 * @param pD
	 *            distance to current position
	 * @param tX
	 *            target x-position
	 * @param tY
	 *            target y-position
	 */
	private void searchRoute(Unit unit, int pX, int pY, int pS, int pD, byte tX, byte tY)
	{
		// Calculate the distance to the current cell
		int index = pY * mapWidth + pX;

		// This is a branch-and-bound search. A branch is dropped once it is no cheaper than what
		// the cell already has, or no cheaper than the best cost found so far for the target cell.
		pD += unit.getTerrainCost(terrainIndex(index));

		// Check whether we found a smaller value that is still shorter than the best route
		if ((pD < distances[index]) && (pD < distances[tY * mapWidth + tX])) {
			// Replace the distance and proceed with another iteration
			distances[index] = pD;

			// We can not move over the enemy units
			if ((occupancy[index] >= 0) && (units[occupancy[index]].getSide() != currentSide))
				return;

			// Save current step
			pathX[pS] = (byte) pX;
			pathY[pS] = (byte) pY;
			pS++;

			// Check the exit condition
			if ((pX == tX) && (pY == tY)) {
				// Copy the path buffer into the route buffer
				pathLength = pS;

				for (int i = 0; i < pS; i++) {
					routeX[i] = pathX[i];
					routeY[i] = pathY[i];
				}
				return;
			}

			if (pX > 0)
				searchRoute(unit, pX - 1, pY, pS, pD, tX, tY);

			if (pX + 1 < mapWidth)
				searchRoute(unit, pX + 1, pY, pS, pD, tX, tY);

			if (pY > 0)
				searchRoute(unit, pX, pY - 1, pS, pD, tX, tY);

			if (pY + 1 < mapHeight)
				searchRoute(unit, pX, pY + 1, pS, pD, tX, tY);
		}
	}

	/**
	 * Converts the route into path steps of the selected unit.
	 * 
	 * @param unit
	 *            the currently selected unit
	 */
	private void applyRoute(Unit unit)
	{
		byte positionX = unit.col;
		byte positionY = unit.row;

		for (int i = 0; i < routeLength; i++) {
			// The axis-to-key mapping matches handleKey: UP raises the column, DOWN lowers it,
			// RIGHT raises the row and LEFT lowers it. Each route cell has to be adjacent to the
			// previous one.
			if (positionX != routeX[i]) {
				if (routeX[i] > positionX) {
					units[selectedUnit].addPathStep(Canvas.UP);
					positionX++;
				} else {
					units[selectedUnit].addPathStep(Canvas.DOWN);
					positionX--;
				}
			} else if (routeY[i] > positionY) {
				units[selectedUnit].addPathStep(Canvas.RIGHT);
				positionY++;
			} else {
				units[selectedUnit].addPathStep(Canvas.LEFT);
				positionY--;
			}
		}
	}

	/**
	 * Moves the cursor one step along the route.
	 * 
	 * @return whether the route has been finished
	 */
	private boolean followRoute()
	{
		// cursor.moved is true when the cursor is ready for the next step. Clearing it makes each
		// route cell take one full cursor move.
		if (cursor.moved) {
			if (routeIndex == routeLength)
				return true;

			cursor.moved = false;

			byte currentX = cursor.gridX;
			byte currentY = cursor.gridY;
			byte nextX = routeX[routeIndex];
			byte nextY = routeY[routeIndex];

			int direction = 0;

			if (nextX != currentX)
				direction = nextX > currentX ? Canvas.UP : Canvas.DOWN;
			else if (nextY != currentY)
				direction = nextY > currentY ? Canvas.RIGHT : Canvas.LEFT;

			cursor.startMove(direction);

			routeIndex++;
		}
		return false;
	}

	/**
	 * Updates units, the computer player, effects and the cursor.
	 */
	private void updateAi()
	{
		tickUnits();

		// The computer plays all sides except the player's one
		if (currentSide != playerSide) {
			// selectStep 0 means the computer is still choosing. Any other value means the cursor
			// is walking the planned route, and actOnTarget runs when it arrives.
			if (selectStep == 0) {
				switch (phase) {
				case 2: {
					// Pick the unit that can reach the best rated cell
					byte bestUnit = -1;

					if (unitCountBySide[currentSide] > 0) {
						// Each unmoved unit is rated by the best cell it can reach. The first unit
						// checked wins ties, and the cursor is moved onto the winner so
						// actOnTarget selects it.
						boolean found = false;
						int bestScore = 0;

						for (int i = 0; i < unitCountBySide[currentSide]; i++) {
							byte unitId = unitsBySide[currentSide][i];

							if (!units[unitId].moved) {
								computeReach(units[unitId]);

								Unit unit = units[unitId];
								int score = rateCell(unit, unit.col, unit.row);

								for (int j = 0; j < reachableCount; j++) {
									int cellScore = rateCell(unit, reachableCells[j][0], reachableCells[j][1]);

									if (cellScore > score)
										score = cellScore;
								}

								if (found) {
									if (bestScore < score) {
										bestUnit = unitId;
										bestScore = score;
									}
								} else {
									found = true;
									bestUnit = unitId;
									bestScore = score;
								}
							}
						}
					}

					if (bestUnit >= 0) {
						cursor.gridX = units[bestUnit].col;
						cursor.gridY = units[bestUnit].row;

						updateSelection();
						actOnTarget();
						break;
					}

					setPhase((byte) 0);
					break;
				}
				case 3:
					if (reachableCount > 0) {
						Unit unit = units[selectedUnit];

						retreating = false;

						int target;

						// Integer division is used here: 10 soldiers at the start with 1 left gives 10,
						// so the unit pushes toward the best cell on the whole map.
						if (unit.maxSoldiers / unit.soldiers > 6)
							target = findBestCell(unit, true);
						else {
							int best = -1;
							byte col = unit.col;
							byte row = unit.row;
							int bestScore = rateCell(unit, col, row);

							for (int i = 0; i < reachableCount; i++) {
								int score = rateCell(unit, reachableCells[i][0], reachableCells[i][1]);
								int cell = reachableCells[i][1] * mapWidth + reachableCells[i][0];

								if (isBetterTile(bestScore, row * mapWidth + col, score, cell)) {
									bestScore = score;
									best = i;
									col = reachableCells[best][0];
									row = reachableCells[best][1];
								}
							}

							// rateCell adds cover * 10 to the target ratings. A rating equal to
							// that, such as 30 on cover 3, means no target contributes anything.
							if (bestScore <= terrainDefense[terrainIndex(row * mapWidth + col)] * 10) {
								int result = findBestCell(unit, false);

								if (result == -1) {
									// Nothing to gain around: look for any cell with enemies in range
									retreating = true;

									// The whole map is searched for a free cell from which any
									// target rates non-zero, with ties broken by isBetterTile.
									byte bestCol = unit.col;
									byte bestRow = unit.row;
									int bestRetreat = rateCell(unit, bestCol, bestRow);
									boolean found = bestRetreat != terrainBonus(bestCol, bestRow) * 10;

									for (byte r = 0; r < mapHeight; r++) {
										for (byte c = 0; c < mapWidth; c++) {
											int cell = r * mapWidth + c;
											int score;

											if ((occupancy[cell] < 0) && ((score = rateCell(unit, c, r)) != terrainBonus(c, r) * 10)) {
												if (found) {
													if (!isBetterTile(bestRetreat, bestRow * mapWidth + bestCol, score, cell))
														continue;
												} else
													found = true;

												bestCol = c;
												bestRow = r;
												bestRetreat = score;
											}
										}
									}

									target = found ? computePathTarget(unit, bestCol, bestRow) : -1;
								} else
									target = result;
							} else
								target = best;
						}

						if (target == -1) {
							setPhase((byte) 5);
							break;
						}

						buildRoute(reachableCells[target][0], reachableCells[target][1]);

						timer = 0;
						selectStep++;
						break;
					}

					setPhase((byte) 5);
					break;

				case 5: {
					// Pick the best unit to attack
					Unit unit = units[selectedUnit];
					byte bestTarget = -1;
					// While retreating, the best score starts at the minimum value, so even a
					// negative-rated target is accepted. Otherwise a target needs a positive
					// rating.
					int bestScore = retreating ? Integer.MIN_VALUE : 0;

					for (byte side = 0; side < sideCount; side++) {
						for (int i = 0; i < unitCountBySide[side]; i++) {
							byte unitId = unitsBySide[side][i];

							if (unit != units[unitId]) {
								int score;

								if (retreating) {
									if ((score = unit.rateTarget(units[unitId], true)) == 0)
										continue;
								} else
									score = unit.rateTarget(units[unitId], false);

								if ((score > bestScore) && unit.canAttack(units[unitId])) {
									bestScore = score;
									bestTarget = unitId;
								}
							}
						}
					}

					if (bestTarget >= 0) {
						buildRoute(units[bestTarget].col, units[bestTarget].row);

						timer = 0;
						selectStep++;
						break;
					}

					// With no target, the unit is marked as moved so phase 2 does not pick it
					// again this turn.
					units[selectedUnit].moved = true;

					setPhase((byte) 2);
					break;
				}
				}
			} else if (followRoute())
				actOnTarget();
		}

		effectsIdle();

		switch (phase) {
		case 0:
			// The turn message stays up for 31 frames. The player's cursor is then restored to
			// where it was left.
			if (animOffset > 30) {
				if (currentSide == playerSide) {
					cursor.gridX = savedCursors[currentSide][0];
					cursor.gridY = savedCursors[currentSide][1];
				}

				setPhase((byte) 2);
				break;
			}

			animOffset++;
			break;

		case 1:
			if (followRoute())
				setPhase((byte) 2);
			break;

		case 3:
			// Pulse the marker color
			timer += animOffset == 0 ? 10 : -10;

			if (timer >= 100)
				animOffset = 1;

			if (timer <= 0)
				animOffset = 0;
			break;

		case 4:
			if (advanceUnits())
				setPhase((byte) 5);
			break;

		case 6:
			if (animOffset > 22) {
				showDamage = false;

				units[targetUnit].attacked = false;
				units[targetUnit].offsetX = 0;
				units[targetUnit].offsetY = 0;

				// Let the target fight back
				if (swapSelection()) {
					setPhase((byte) 6);
					break;
				}

				units[selectedUnit].moved = true;

				removeDead(true);

				setPhase((byte) 2);
				break;
			}

			animOffset++;

			if (timer > 4)
				timer--;
			break;

		case 8:
			timer++;

			if (timer >= animOffset)
				setPhase((byte) 1);
			break;
		}

		if (cursor.advance())
			updateSelection();
	}

	/**
	 * Updates all units.
	 */
	private void tickUnits()
	{
		for (byte side = 0; side < sideCount; side++)
			for (int i = 0; i < unitCountBySide[side]; i++) {
				byte unitId = unitsBySide[side][i];

				units[unitId].nextFrame();
			}
	}

	/**
	 * Moves all units along their paths.
	 * 
	 * @return whether all units have stopped
	 */
	private boolean advanceUnits()
	{
		boolean done = true;

		for (byte side = 0; side < sideCount; side++)
			for (int i = 0; i < unitCountBySide[side]; i++) {
				byte unitId = unitsBySide[side][i];

				if (units[unitId].moveStep(this)) {
					// Raise dust behind moving units
					if ((terrainIndex(units[unitId].row * mapWidth + units[unitId].col) != 1) && (units[unitId].type < Unit.U_FIGHTER))
						spawnEffect(Explosion.TYPE_DUST, units[unitId].screenX, units[unitId].screenY, 0, 20, 1, false);

					done = false;
				}
			}

		return done;
	}

	/**
	 * Swaps the attacker and the target, if the target should strike next.
	 * 
	 * @return whether the target fights back
	 */
	private boolean swapSelection()
	{
		// A counterattack needs a living target that can reach back with a hit chance above zero.
		// When the defender has just struck, the roles are swapped back so selectedUnit again
		// names the current side's unit, which is then marked as moved.
		if (units[selectedUnit].getSide() == currentSide) {
			if ((units[selectedUnit].attack > 0) && (units[targetUnit].soldiers > 0) && units[targetUnit].canAttack(units[selectedUnit])) {
				hitChance = units[targetUnit].getDistanceFactor(units[selectedUnit]);

				if (hitChance > 0) {
					byte unit = selectedUnit;
					selectedUnit = targetUnit;
					targetUnit = unit;
					return true;
				}
			}
		} else {
			byte unit = selectedUnit;
			selectedUnit = targetUnit;
			targetUnit = unit;
		}
		return false;
	}

	/**
	 * Starts an effect in the first free slot of the given range.
	 * 
	 * @return whether a free slot was found
	 */
	private boolean spawnEffect(byte type, int x, int y, int from, int to, int delay, boolean foreground)
	{
		// The first finished slot in [from, to) is used. When all are busy the effect is dropped
		// and false is returned.
		for (int i = from; i < to; i++)
			if (effects[i].finished) {
				effects[i].setup(random, type, x, y, delay, foreground);
				return true;
			}

		return false;
	}

	/**
	 * Updates all running effects.
	 * 
	 * @return whether no effect is running
	 */
	private boolean effectsIdle()
	{
		boolean idle = true;

		for (int i = 0; i < 20; i++)
			if (!effects[i].finished) {
				effects[i].update();
				idle = false;
			}

		return idle;
	}

	/**
	 * Draws the unit information window.
	 */
	private void drawUnitInfo()
	{
		canvas.bufferGraphics.setColor(0);
		canvas.bufferGraphics.fillRect(30, 49, 180, 222);
		canvas.bufferGraphics.setColor(0x00aa00);
		canvas.bufferGraphics.drawRect(30, 49, 180, 222);

		canvas.bufferGraphics.drawImage(units[targetUnit].getIcon(), 56, 70, Graphics.HCENTER | Graphics.VCENTER);

		int len = canvas.formatNumber(units[targetUnit].soldiers, 15);

		canvas.drawCharString(false, canvas.digitBuffer, 15 - len, len, 75, 85, Graphics.BOTTOM | Graphics.LEFT);

		byte nameLen = units[targetUnit].writeName(canvas.digitBuffer);

		canvas.drawCharString(true, canvas.digitBuffer, 0, nameLen, 75, 63, Graphics.TOP | Graphics.LEFT);

		canvas.drawString(false, "Attack:", 37, 89, Graphics.TOP | Graphics.LEFT);
		canvas.drawString(false, "Defence:", 37, 93 + canvas.fontHeights[1], Graphics.TOP | Graphics.LEFT);
		canvas.drawString(false, "Distance:", 125, 89, Graphics.TOP | Graphics.LEFT);
		canvas.drawString(false, "Speed:", 125, 93 + canvas.fontHeights[1], Graphics.TOP | Graphics.LEFT);

		routeX[0] = (byte) Math.abs(units[targetUnit].attack);
		routeX[1] = units[targetUnit].hpPerSoldier;
		routeX[2] = units[targetUnit].range;
		routeX[3] = units[targetUnit].speed;

		for (int i = 0; i < 4; i++) {
			len = canvas.formatNumber(routeX[i], 15);

			int x = 32 + (i / 2 == 0 ? 83 : 171);
			int y = 89 + (canvas.fontHeights[1] + 4) * (i % 2);
			byte cover;

			// Show the terrain bonus next to the defence
			if ((i == 1) && ((cover = units[targetUnit].cover) != 0))
				canvas.drawString(false, routeX[i] + (cover > 0 ? "+" : "") + cover, x, y, Graphics.TOP | Graphics.RIGHT);
			else
				canvas.drawCharString(false, canvas.digitBuffer, 15 - len, len, x, y, Graphics.TOP | Graphics.RIGHT);
		}

		int y = 89 + ((4 + canvas.fontHeights[1]) << 1);

		canvas.bufferGraphics.drawRect(32, 51, 176, y - 51);

		y += 2;

		int boxTop = y;

		y += 4;

		canvas.bufferGraphics.setColor(timer > 0 ? 0xffffff : 0x555555);
		canvas.drawHatch(120, y, 0, 5);

		y += 9;

		int textTop = y;

		for (int i = 0; (i + timer < lineCount) && (i < 11); i++) {
			int ofs = (i + timer) << 1;
			String line = message.substring(lineOffsets[ofs], lineOffsets[ofs + 1]);

			canvas.drawString(false, line, 120, y, Graphics.TOP | Graphics.HCENTER);

			y += canvas.fontHeights[1] + 4;
		}

		int bottom = textTop + 5 + (canvas.fontHeights[1] + 4) * 11;

		canvas.bufferGraphics.setColor(timer + 11 < lineCount ? 0xffffff : 0x555555);
		canvas.drawHatch(120, bottom, 1, 5);

		bottom += 4;

		canvas.bufferGraphics.setColor(0x00aa00);
		canvas.bufferGraphics.drawRect(32, boxTop, 176, bottom - boxTop);
	}

	/**
	 * Draws the mission objectives window.
	 */
	private void drawObjectives()
	{
		canvas.bufferGraphics.setColor(0);
		canvas.bufferGraphics.fillRect(30, 70, 180, 180);
		canvas.bufferGraphics.setColor(0x00aa00);
		canvas.bufferGraphics.drawRect(30, 70, 180, 180);

		int headerHeight = canvas.fontHeights[0] + 8;

		canvas.bufferGraphics.drawRect(32, 72, 176, headerHeight);

		canvas.digitBuffer[0] = 'O';
		canvas.digitBuffer[1] = 'B';
		canvas.digitBuffer[2] = 'J';
		canvas.digitBuffer[3] = 'E';
		canvas.digitBuffer[4] = 'C';
		canvas.digitBuffer[5] = 'T';
		canvas.digitBuffer[6] = 'I';
		canvas.digitBuffer[7] = 'V';
		canvas.digitBuffer[8] = 'E';

		canvas.drawCharString(true, canvas.digitBuffer, 0, 9, 120, 76, Graphics.TOP | Graphics.HCENTER);

		int y = 76 + (canvas.fontHeights[0] + 4 + 2);

		canvas.bufferGraphics.drawRect(32, y, 176, 180 - headerHeight - 6);

		y += 4;

		canvas.bufferGraphics.setColor(timer > 0 ? 0xffffff : 0x555555);
		canvas.drawHatch(120, y, 0, 5);

		y += 9;

		int textTop = y;

		for (int i = 0; (i + timer < lineCount) && (i < 11); i++) {
			String line = message.substring(lineOffsets[(i + timer) << 1], lineOffsets[((i + timer) << 1) + 1]);

			canvas.drawString(false, line, 120, y, Graphics.TOP | Graphics.HCENTER);

			y += canvas.fontHeights[1] + 4;
		}

		int bottom = textTop + 5 + (canvas.fontHeights[1] + 4) * 11;

		canvas.bufferGraphics.setColor(timer + 11 < lineCount ? 0xffffff : 0x555555);
		canvas.drawHatch(120, bottom, 1, 5);
	}

	/**
	 * Rates the cell for the unit as if the unit stood on it.
	 * 
	 * @param unit
	 *            intended unit
	 * @param col
	 *            cell column
	 * @param row
	 *            cell row
	 * @return cell rating
	 */
	private int rateCell(Unit unit, byte col, byte row)
	{
		int score = 0;

		byte oldCol = unit.col;
		byte oldRow = unit.row;
		byte oldCover = unit.cover;

		// The unit is moved to the cell only for the duration of the rating and restored before
		// returning.
		unit.col = col;
		unit.row = row;
		unit.cover = terrainBonus(col, row);

		for (byte side = 0; side < sideCount; side++)
			for (int i = 0; i < unitCountBySide[side]; i++) {
				byte unitId = unitsBySide[side][i];

				if (unit != units[unitId])
					score += unit.rateTarget(units[unitId], false);
			}

		// The cover bonus is weighted by 10 against the summed target ratings.
		int result = score + unit.cover * 10;

		unit.col = oldCol;
		unit.row = oldRow;
		unit.cover = oldCover;

		return result;
	}

	/**
	 * Finds the best rated free cell on the map and plans the route to it.
	 * 
	 * @param unit
	 *            intended unit
	 * @param force
	 *            plan the route even if the best cell is not worth it
	 * @return index of the reachable cell to move to, -1 if none
	 */
	private int findBestCell(Unit unit, boolean force)
	{
		byte col = unit.col;
		byte row = unit.row;
		int best = rateCell(unit, col, row);

		for (byte r = 0; r < mapHeight; r++)
			for (byte c = 0; c < mapWidth; c++) {
				int cell = r * mapWidth + c;

				// Only cells without a unit are candidates; marker values also count as free.
				if (occupancy[cell] < 0) {
					int score = rateCell(unit, c, r);

					if (isBetterTile(best, row * mapWidth + col, score, cell)) {
						col = c;
						row = r;
						best = score;
					}
				}
			}

		// Unless forced, a best cell whose rating is only its own cover bonus is not worth the
		// move.
		if (!force && (best <= terrainDefense[terrainIndex(row * mapWidth + col)] * 10))
			return -1;

		return computePathTarget(unit, col, row);
	}

	/**
	 * Plans route for specified unit to specified target location.
	 * 
	 * @param unit
	 *            intended unit
	 * @param targetX
	 *            target x-coordinate
	 * @param targetY
	 *            target y-coordinate
	 * @return index of the farthest reachable cell on the route, -1 if the
	 *         route has no reachable cell
	 */
	private int computePathTarget(Unit unit, byte targetX, byte targetY)
	{
		routeLength = 0;
		pathLength = 0;

		byte currentX = unit.col;
		byte currentY = unit.row;

		// Generate the search path
		byte cost = unit.getTerrainCost(terrainIndex(currentY * mapWidth + currentX));

		for (int i = 0; i < mapSize; i++)
			distances[i] = 1000;

		// distances is reset first so the search starts from a clean map. This overwrites the
		// reach distances that isBetterTile may compare later.
		searchRoute(unit, currentX, currentY, 0, -cost, targetX, targetY);

		// Drop the start cell from the route
		routeLength = pathLength;

		for (int i = 0; i < routeLength - 1; i++) {
			routeX[i] = routeX[i + 1];
			routeY[i] = routeY[i + 1];
		}

		routeLength--;

		// Search the route for reachable cells, in reverse order
		for (int i = routeLength - 1; i >= 0; i--) {
			for (int j = 0; j < reachableCount; j++)
				if (reachableCells[j][0] == routeX[i] && reachableCells[j][1] == routeY[i])
					return j;
		}

		return -1;
	}

	/**
	 * Checks, if the terrain at the specified location better suits the unit by
	 * comparing the current best value and value at the index location. The index
	 * parameters specify the cell to be checked.
	 * 
	 * @param current
	 *            rating of the current best cell
	 * @param currentIndex
	 *            current best cell's index
	 * @param current2
	 *            rating of the cell being considered
	 * @param currentIndex2
	 *            index of the cell being considered
	 * @return whether currentIndex2 is a better suited cell
	 */
	private boolean isBetterTile(int current, int currentIndex, int current2, int currentIndex2)
	{
		// Check the rating first
		if (current2 < current)
			return false;

		// Equal ratings prefer higher terrain defence, then the smaller value in distances. Full
		// ties return true, so the later cell wins.
		if (current2 == current) {
			// Check the terrain type
			byte defence = terrainDefense[terrainIndex(currentIndex2)];
			byte bestDefence = terrainDefense[terrainIndex(currentIndex)];

			if (defence < bestDefence)
				return false;

			// Prefer the closer cell
			if ((defence == bestDefence) && (distances[currentIndex2] > distances[currentIndex]))
				return false;
		}
		return true;
	}

	/**
	 * Shakes the unit's battle screen and spawns an effect on it.
	 * 
	 * @param unitId
	 *            unit whose screen is hit
	 * @param shake
	 *            shake strength of the screen
	 * @param effect
	 *            effect type
	 * @param delay
	 *            not used
	 */
	private void shakeScreen(byte unitId, int shake, byte effect, int delay)
	{
		// The three bytes at routeX[ofs] (ofs = 3 + side * 3) are the side's battle-screen shake
		// values. Side 0 uses 3 to 5 and is drawn on the upper screen; side 1 uses 6 to 8 on the
		// lower screen. The first byte shakes the whole screen, the second shakes the squads, and
		// the third is passed to drawSquads.
		int ofs = 3 + units[unitId].getSide() * 3;

		routeX[ofs] = (byte) shake;

		int height = landImages[1].getHeight();
		int halfHeight = height >> 1;
		int startY = 320 - toolImages[0].getHeight() - tileImages[1].getHeight();

		// The effect lands within half an image height either side of x = 120, lifted up to half a
		// height. With height 100, x falls between 70 and 169.
		int startX = (240 + random.nextInt() % height) >> 1;
		startY -= Math.abs(random.nextInt() % halfHeight);

		int slotFrom = 10;
		int slotTo = 20;

		// The allied attacker's effects land on the lower screen
		if (units[selectedUnit].getSide() != 0) {
			slotFrom = 0;
			slotTo = 10;

			startY -= halfHeight;
		}

		spawnEffect(effect, startX, startY, slotFrom, slotTo, 0, true);
	}

	/**
	 * Removes the dead units or shows their death effects.
	 * 
	 * @param cleanBuffers
	 *            remove dead units from the side lists instead of spawning
	 *            their death effects
	 */
	private void removeDead(boolean cleanBuffers)
	{
		for (byte side = 0; side < sideCount; side++)
			for (int i = 0; i < unitCountBySide[side]; i++) {
				byte unitId = unitsBySide[side][i];

				if (units[unitId].soldiers == 0)
					if (cleanBuffers) {
						// The last entry moves into the freed place, so list order is not kept.
						unitCountBySide[side]--;

						unitsBySide[side][i] = unitsBySide[side][unitCountBySide[side]];
					} else
						spawnKillEffects(units[unitId]);
			}
	}

	/**
	 * Spawns effects for the killed unit.
	 * 
	 * @param unit
	 *            target unit
	 */
	private void spawnKillEffects(Unit unit)
	{
		int pX = unit.screenX;
		int pY = unit.screenY - 11;

		// Spawn the immediate effects
		spawnEffect(Explosion.TYPE_LARGE_FADE, pX + (random.nextInt() % 7), pY + (random.nextInt() % 7), 0, 20, 0, true);

		spawnEffect(Explosion.TYPE_LARGE_FADE, pX + (random.nextInt() % 7), pY + (random.nextInt() % 7), 0, 20, 2, true);

		spawnEffect(Explosion.TYPE_LARGE_FADE, pX + (random.nextInt() % 7), pY + (random.nextInt() % 7), 0, 20, 4, true);

		// Try to spawn random amount of smoke effects
		if (unit.type > Unit.U_VIP) {
			// Units of type above 5 also leave 2 to 5 smoke effects.
			byte count = (byte) (2 + Math.abs(random.nextInt() % 4));

			for (byte n = 0; n < count; n++) {
				boolean free = false;

				for (int i = 0; i < 20; i++)
					if (effects[i].finished) {
						effects[i].setup(random, Explosion.TYPE_SMALL_ROCKS, pX, pY, 0, true);

						free = true;

						break;
					}

				if (!free)
					break;
			}

			// Sometimes leave a crater on the ground
			if ((random.nextInt() % 2) == 0) {
				int index = unit.row * mapWidth + unit.col;

				switch (terrainIndex(index)) {
				case 0:
				case 4:
					// A crater is one of tiles 14 to 16, the three tiles of terrain type 2.
					terrainMap[index] = (byte) (terrainThresholds[2] + Math.abs(random.nextInt() % 3));
					break;
				default:
					break;
				}
			}
		}

		if (unit.getSide() == playerSide)
			canvas.vibrate();
	}

	/**
	 * Draws the battle screen frame.
	 * 
	 * @param screenOffset
	 *            screen offset
	 */
	private void drawCinemaFrame(int screenOffset)
	{
		// pathX[0] is reused as an 8-frame counter. Frames 0 to 3 draw tileImages[1] and frames 4
		// to 7 draw tileImages[2], so the light alternates every 4 frames.
		pathX[0]++;

		if (pathX[0] >= 8) {
			pathX[0] = 0;
		}

		int y = ((320 - toolImages[0].getHeight() - tileImages[1].getHeight()) << 1) - screenOffset;

		// First, draw the background image that spans the whole width
		canvas.bufferGraphics.drawImage(tileImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

		canvas.bufferGraphics.drawImage(tileImages[1 + pathX[0] / 4], 120, y, Graphics.TOP | Graphics.HCENTER);

		// Draw the panel
		canvas.bufferGraphics.drawImage(toolImages[0], 120, y + tileImages[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Returns the terrain type of a cell.
	 * 
	 * @param index
	 *            index of a cell in the terrain map
	 * @return terrain type
	 */
	private int terrainIndex(int index)
	{
		// Tile t has type i when terrainThresholds[i] <= t < terrainThresholds[i + 1]. Tile 15 is
		// type 2 and tile 27 is type 7; tiles from 34 up fall back to 0.
		for (int i = 0; i < 10; i++)
			if (terrainThresholds[i + 1] > terrainMap[index])
				return i;
		return 0;
	}

	/**
	 * Draws a terrain tile.
	 * 
	 * @param foreground
	 *            is foreground
	 * @param index
	 *            index of a tile in the terrain map
	 * @param dX
	 *            destination x-coordinate
	 * @param dY
	 *            destination y-coordinate
	 */
	private void drawTile(boolean foreground, int index, int dX, int dY)
	{
		byte type = terrainMap[index];
		Image img = null;

		// Tall tiles are drawn over the ground tile in the foreground pass
		if (type >= 26) {
			if (foreground)
				img = landImages[type];
			else
				img = landImages[0];
		} else if (!foreground)
			img = landImages[type];

		if (img != null)
			canvas.bufferGraphics.drawImage(img, dX, dY, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Loads in-game images.
	 */
	private void loadLevelImages()
	{
		int i = 0;

		releaseImages();

		Explosion.loadVariantImages(canvas, false);
		Unit.loadImages(canvas);

		try {
			// Load map tiles
			for (; i < 34; i++) {
				landImages[i] = Image.createImage("/img/land/land_" + i + ".png");

				canvas.drawLoading(1, i + 53);
			}

			// Load the interface images
			for (i = 0; i < 2; i++)
				toolImages[i] = Image.createImage("/img/tools_" + i + ".png");

			canvas.drawLoading(1, 87);

			// Load the tool tile images
			for (i = 0; i < 3; i++) {
				tileImages[i] = Image.createImage("/img/tool_tiles_" + i + ".png");

				canvas.drawLoading(1, i + 88);
			}

			Cursor.loadCursorImages(canvas);
		} catch (Exception e) {
			System.err.println("BattleGame.loadLevelImages(): " + e.toString());
		}
	}

	/**
	 * Loads in-combat images.
	 */
	private void loadImages()
	{
		releaseImages();

		try {
			// Create a zoom tile from the world map screenshot
			tileImages[0] = Image.createImage(canvas.buffer);

			canvas.drawLoading(1, 1);

			for (int i = 0; i < 4; i++) {
				landImages[i + 1] = Image.createImage("/img/screen" + i + ".png");
			}

			canvas.drawLoading(1, 2);

			Explosion.loadVariantImages(canvas, true);

			toolImages[0] = Image.createImage("/img/cinema.png");

			canvas.drawLoading(1, 70);

			// Load animated light
			tileImages[1] = Image.createImage("/img/light_0.png");

			canvas.drawLoading(1, 75);

			tileImages[2] = Image.createImage("/img/light_1.png");

			canvas.drawLoading(1, 80);

			// Load the large ground image
			landImages[0] = Image.createImage("/img/battle_ground.png");

			canvas.drawLoading(1, 85);

			canvas.drawLoading(1, 90);

			// Load unit graphics
			units[selectedUnit].loadBigImage(terrainIndex(units[selectedUnit].row * mapWidth + units[selectedUnit].col));

			canvas.drawLoading(1, 95);

			units[targetUnit].loadBigImage(terrainIndex(units[targetUnit].row * mapWidth + units[targetUnit].col));

			canvas.drawLoading(1, 100);
		} catch (Exception e) {
			System.err.println("BattleGame.loadImages(): " + e.toString());
		}

		// The squads are shuffled even if an image failed to load.
		units[selectedUnit].shuffleSquads(random);
		units[targetUnit].shuffleSquads(random);
	}

	/**
	 * Saves the current snapshot in serialized form.
	 * 
	 * @return serialized data
	 */
	public final byte[] serialize()
	{
		byte[] data;

		// Calculate data length
		// Header data
		int j = 4;

		// Map data
		j += mapSize;

		// The number of sides
		j++;

		for (byte side = 0; side < sideCount; side++) {
			// The number of units for current side
			j++;

			// Each unit takes 9 bytes, which must match Unit.writeState. The layout mirrors
			// loadMap: a 10 x 8 map with units 3 + 4 needs 4 + 80 + 1 + 28 + 37 + 3 = 153 bytes.
			j += (unitCountBySide[side] * 9);
		}

		j += 3;

		// Create new buffer
		data = new byte[j];

		// Write the header data
		j = 0;

		data[j] = playerSide;
		j++;
		data[j] = missionId;
		j++;

		data[j] = mapWidth;
		j++;
		data[j] = mapHeight;
		j++;

		// Copy terrain map.
		for (int i = 0; i < mapSize; i++) {
			data[j] = terrainMap[i];
			j++;
		}

		// Write the number of sides
		data[j] = sideCount;
		j++;

		int i;

		int unitId;

		for (byte side = 0; side < sideCount; side++) {
			// Write the number of units for current side
			data[j] = unitCountBySide[side];
			j++;

			for (i = 0; i < unitCountBySide[side]; i++) {
				unitId = unitsBySide[side][i];

				j = units[unitId].writeState(data, j);
			}
		}

		// Write the current side and cursor location
		data[j] = currentSide;
		j++;

		data[j] = cursor.gridX;
		j++;
		data[j] = cursor.gridY;

		return data;
	}

	/**
	 * Unreserves buffer images.
	 */
	private void releaseImages()
	{
		int i;

		for (i = 0; i < 3; i++)
			tileImages[i] = null;

		for (i = 0; i < 2; i++)
			toolImages[i] = null;

		for (i = 0; i < 34; i++)
			landImages[i] = null;

		Cursor.releaseImages();
		Explosion.clearImages(false);
		Unit.releaseImages();
		Cursor.releaseImages();
	}

	/**
	 * Unreserves all images and the audio player.
	 */
	public final void release()
	{
		releaseImages();

		Explosion.clearImages(true);

		stopSound();
	}

	private void loadMusic(int num)
	{
		// Only one player exists at a time, and loading closes the previous one.
		stopSound();

		try {
			InputStream is = null;
			switch (num) {
			case 0:
				is = this.getClass().getResourceAsStream("/snd/shot.mid");
				break;

			case 1:
				is = this.getClass().getResourceAsStream("/snd/win.mid");
				break;

			case 2:
				is = this.getClass().getResourceAsStream("/snd/lose.mid");
				break;
			}

			player = Manager.createPlayer(is, "audio/midi");
			player.realize();

			// Get the volume controller
			host.vc = (VolumeControl) player.getControl("VolumeControl");

			host.applyVolume();

			// Set the player properties
			player.setLoopCount(1);
		} catch (Exception e) {
			System.err.println("BattleGame.loadMusic(): " + e.toString());
		}
	}

	private void playSound()
	{
		if (host.isSoundOn) {
			try {
				// Rewind the sound, if it is currently playing
				if (player.getState() == Player.STARTED) {
					player.stop();

					player.setMediaTime(0L);
				}

				player.start();
			} catch (Exception e) {
				System.err.println("BattleGame.playSound(): " + e.toString());
			}
		}
	}

	private void stopSound()
	{
		try {
			if (player != null) {
				player.close();
				player = null;
			}
		} catch (Exception e) {
			System.err.println("BattleGame.stopSound(): " + e.toString());
		}
	}
}
