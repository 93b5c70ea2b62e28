import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on small boards built for each case: the save slots and settings in
 * the record stores, mission victory and defeat, reach and path, combat, and the computer's
 * choice.
 */
public class RulesTest {

	@BeforeClass
	public static void host() {
		Play.start();
		// the menu keeps its own screen; these tests play on boards of their own
		Play.stopLoop();
	}

	/**
	 * A board of open ground (tile 0) with the given tiles laid over it, in the layout of the
	 * mission files. Units are {side, type, soldiers, col, row}, with full hp; the player moves.
	 */
	private static BattleGame board(int playerSide, int mission, int[][] tiles, int[]... units) {
		int w = 10, h = 7;
		byte[] data = new byte[4 + w * h + 1 + 2 + units.length * 9 + 3];
		data[0] = (byte) playerSide;
		data[1] = (byte) mission;
		data[2] = (byte) w;
		data[3] = (byte) h;
		for (int[] t : tiles)
			data[4 + t[1] * w + t[0]] = (byte) t[2];
		int ofs = 4 + w * h;
		data[ofs++] = 2;
		for (int side = 0; side < 2; side++) {
			int countAt = ofs++;
			for (int[] u : units)
				if (u[0] == side) {
					data[countAt]++;
					byte[] state = { (byte) u[1], 0, 0, (byte) u[2], (byte) u[2], (byte) u[3], (byte) u[4], 0, 0 };
					System.arraycopy(state, 0, data, ofs, 9);
					ofs += 9;
				}
		}
		data[ofs] = (byte) playerSide;

		BattleGame game = new BattleGame(Play.canvas, Play.menu(), (byte) playerSide);
		Unit[] all = (Unit[]) Play.get(game, "units");
		for (int i = 0; i < all.length; i++)
			all[i] = new Unit();
		Explosion[] effects = (Explosion[]) Play.get(game, "effects");
		for (int i = 0; i < effects.length; i++)
			effects[i] = new Explosion();
		Play.call(game, "loadMap", data);
		Play.call(game, "refreshOccupancy");
		for (int i = 0; i < units.length; i++)
			all[i].hp = all[i].hpPerSoldier * all[i].soldiers;
		Play.set(game, "state", (byte) 1);
		return game;
	}

	private static Unit unit(BattleGame game, int id) {
		return ((Unit[]) Play.get(game, "units"))[id];
	}

	private static byte state(BattleGame game) {
		return (Byte) Play.get(game, "state");
	}

	/** Removes a unit from its side's list, as removeDead does for the killed. */
	private static void kill(BattleGame game, int id) {
		Unit u = unit(game, id);
		u.soldiers = 0;
		u.hp = 0;
		Play.call(game, "removeDead", true);
	}

	/** The check that opens each pick on the map: state 5 (won), 7 (lost) or still 1. */
	private static byte check(BattleGame game) {
		Play.call(game, "setPhase", (byte) 2);
		return state(game);
	}

	@Test
	public void slotsSitAtTheSumOfTheEarlierSlotLengthsInTheOneSavesRecord() throws Exception {
		GameMenu menu = Play.menu();
		BattleGame two = board(0, 3, new int[0][], new int[] { 0, 0, 10, 5, 2 }, new int[] { 1, 0, 9, 7, 2 });
		BattleGame three = board(0, 4, new int[0][], new int[] { 0, 0, 10, 5, 2 }, new int[] { 0, 1, 5, 4, 2 }, new int[] { 1, 0, 9, 7, 2 });
		BattleGame one = board(0, 5, new int[0][], new int[] { 0, 0, 10, 5, 2 });
		Play.set(menu, "cGame", two);
		Play.call(menu, "saveGame", 1);
		Play.set(menu, "cGame", three);
		Play.call(menu, "saveGame", 2);
		Play.set(menu, "cGame", one);
		Play.call(menu, "saveGame", 0);
		// a shorter save into the middle slot moves the last one forward
		Play.call(menu, "saveGame", 1);

		byte[] all = Play.record("saves");
		assertEquals(2 * one.serialize().length + three.serialize().length, all.length);
		assertArrayEquals(one.serialize(), (byte[]) Play.call(menu, "loadGame", 0));
		assertArrayEquals(one.serialize(), (byte[]) Play.call(menu, "loadGame", 1));
		assertArrayEquals(three.serialize(), (byte[]) Play.call(menu, "loadGame", 2));
		assertTrue(((String[]) Play.get(menu, "strSlotTitle"))[2].startsWith("ALLIED M5 - "));

		// the lengths and titles come back with the settings at the next start
		int[] lengths = ((int[]) Play.get(menu, "iSlotsLen")).clone();
		Arrays.fill((int[]) Play.get(menu, "iSlotsLen"), 0);
		Play.call(menu, "loadSettings");
		assertArrayEquals(lengths, (int[]) Play.get(menu, "iSlotsLen"));
		assertArrayEquals(three.serialize(), (byte[]) Play.call(menu, "loadGame", 2));
	}

	@Test
	public void settingsKeepEachFlagInItsOwnBitAndProgressOnlyRises() throws Exception {
		GameMenu menu = Play.menu();
		Play.set(menu, "bVibration", true);
		Play.set(menu, "bAnimation", false);
		Play.set(menu, "bLockMission", true);
		Play.set(menu, "iVolume", (byte) 3);
		menu.allowCampaign((byte) 1, (byte) 4);
		menu.allowCampaign((byte) 1, (byte) 1);
		assertEquals(5, Play.record("values")[0]);
		assertEquals(5, Play.record("values")[3]);

		Play.set(menu, "bVibration", false);
		Play.set(menu, "bAnimation", true);
		Play.set(menu, "bLockMission", false);
		Play.set(menu, "iVolume", (byte) 9);
		Play.call(menu, "loadSettings");
		assertTrue((Boolean) Play.get(menu, "bVibration"));
		assertFalse((Boolean) Play.get(menu, "bAnimation"));
		assertTrue((Boolean) Play.get(menu, "bLockMission"));
		assertEquals(3, (byte) (Byte) Play.get(menu, "iVolume"));
		assertArrayEquals(new byte[] { 0, 5 }, (byte[]) Play.get(menu, "iCampaignProgress"));
	}

	@Test
	public void theFirstMissionIsWonOnlyAtItsPointWithNoEnemyLeft() {
		BattleGame game = board(0, 0, new int[0][], new int[] { 0, 0, 10, 5, 2 }, new int[] { 1, 0, 9, 7, 2 });
		unit(game, 0).col = 8;
		assertEquals(1, check(game));
		kill(game, 1);
		unit(game, 0).col = 7;
		assertEquals(1, check(game));
		unit(game, 0).col = 8;
		assertEquals(5, check(game));
	}

	@Test
	public void theSecondMissionIsWonAtItsPointWithEnemiesLeft() {
		BattleGame game = board(0, 1, new int[0][], new int[] { 0, 0, 10, 5, 2 }, new int[] { 1, 0, 9, 7, 2 });
		assertEquals(1, check(game));
		unit(game, 0).col = 1;
		unit(game, 0).row = 1;
		assertEquals(5, check(game));
	}

	@Test
	public void theTenthMissionIsWonWithOnlyTheVipLeftAndLostWithTheVip() {
		int[] player = { 0, 0, 10, 5, 2 }, rifleman = { 1, 0, 9, 7, 2 }, vip = { 1, 5, 1, 9, 5 };
		BattleGame game = board(0, 9, new int[0][], player, rifleman, vip);
		assertEquals(1, check(game));
		kill(game, 1);
		assertEquals(5, check(game));

		// the VIP's death loses it, wherever the VIP stands in the enemy's list
		game = board(0, 9, new int[0][], player, rifleman, vip);
		kill(game, 2);
		assertEquals(7, check(game));
	}

	@Test
	public void otherMissionsAreWonWithNoEnemyLeftAndLostWithNoOwnUnitLeft() {
		for (int side = 0; side < 2; side++) {
			int[] own = { side, 0, 10, 5, 2 }, enemy = { 1 - side, 0, 9, 7, 2 };
			BattleGame game = board(side, 4, new int[0][], own, enemy);
			assertEquals(1, check(game));
			kill(game, 1 - side);
			assertEquals(5, check(game));

			game = board(side, 4, new int[0][], own, enemy);
			kill(game, side);
			assertEquals(7, check(game));
		}
	}

	@Test
	public void reachPassesOwnUnitsStopsAtEnemiesAndThePathWalksBack() {
		// row 3 is road (tile 18, cost 1 for riflemen); open ground costs 2; a rifleman moves 3
		int[][] road = new int[10][];
		for (int c = 0; c < 10; c++)
			road[c] = new int[] { c, 3, 18 };
		BattleGame game = board(0, 4, road, new int[] { 0, 0, 10, 2, 3 }, new int[] { 0, 0, 10, 3, 3 }, new int[] { 1, 0, 9, 1, 3 });
		Play.call(game, "computeReach", unit(game, 0));
		Set<String> reach = new HashSet<String>();
		byte[][] cells = (byte[][]) Play.get(game, "reachableCells");
		for (int i = 0; i < (Byte) Play.get(game, "reachableCount"); i++)
			reach.add(cells[i][0] + "," + cells[i][1]);
		assertEquals(new HashSet<String>(Arrays.asList("2,2", "2,4", "3,2", "3,4", "4,3", "5,3")), reach);

		Play.cursor(game).gridX = 5;
		Play.cursor(game).gridY = 3;
		Play.call(game, "buildPath", 2, 3);
		assertEquals(3, Play.get(game, "pathLength"));
		assertArrayEquals(new byte[] { 5, 4, 3 }, Arrays.copyOf((byte[]) Play.get(game, "pathX"), 3));
		assertArrayEquals(new byte[] { 3, 3, 3 }, Arrays.copyOf((byte[]) Play.get(game, "pathY"), 3));
	}

	@Test
	public void medicsHealOwnUnitsUpToFullAndRiflemenDigInOnOpenGround() {
		BattleGame game = board(0, 4, new int[][] { { 6, 2, 18 } }, new int[] { 0, 0, 10, 5, 2 }, new int[] { 0, 1, 10, 5, 3 },
				new int[] { 0, 0, 10, 6, 2 }, new int[] { 1, 0, 9, 7, 5 });
		Unit rifleman = unit(game, 0), medic = unit(game, 1);
		assertTrue(medic.canAttack(rifleman));
		assertFalse(medic.canAttack(unit(game, 3)));
		assertFalse(rifleman.canAttack(medic));
		rifleman.hp = 200;
		rifleman.soldiers = 6;
		medic.inflictDamage(rifleman, 100);
		assertEquals(300, rifleman.hp);
		assertEquals(9, rifleman.soldiers);
		medic.inflictDamage(rifleman, 100);
		assertEquals(350, rifleman.hp);
		assertEquals(10, rifleman.soldiers);

		// FIRE on a rifleman, then FIRE on it again: it digs in where the ground allows
		Play.call(game, "setPhase", (byte) 2);
		game.handleKey(-5);
		game.handleKey(-5);
		assertEquals(17, ((byte[]) Play.get(game, "terrainMap"))[2 * 10 + 5]);
		assertEquals(7, rifleman.cover);
		assertTrue(rifleman.moved);

		Play.cursor(game).gridX = 6;
		Play.call(game, "setPhase", (byte) 2);
		game.handleKey(-5);
		game.handleKey(-5);
		assertEquals(18, ((byte[]) Play.get(game, "terrainMap"))[2 * 10 + 6]);
		assertFalse(unit(game, 2).moved);
	}

	@Test
	public void aHealthyComputerUnitTakesTheBestCellInReachAndAWeakOneHeadsForTheBestOnTheMap() {
		// the computer's rifleman at 3,3 can reach 3,2 next to a rifleman; the player's VIP at 9,3
		// is a better prize, but out of reach this turn
		int[] ai = { 1, 0, 10, 3, 3 }, rifleman = { 0, 0, 10, 3, 1 }, vip = { 0, 5, 5, 9, 3 };
		BattleGame game = board(0, 4, new int[0][], rifleman, vip, ai);
		assertArrayEquals(new int[] { 3, 2 }, aiMove(game));

		game = board(0, 4, new int[0][], rifleman, vip, ai);
		unit(game, 2).soldiers = 1;
		unit(game, 2).hp = 35;
		assertArrayEquals(new int[] { 4, 3 }, aiMove(game));
	}

	/** The computer's move for its unit 2: the cell its route ends on. */
	private static int[] aiMove(BattleGame game) {
		Play.set(game, "currentSide", (byte) 1);
		Play.set(game, "targetUnit", (byte) 2);
		Play.cursor(game).gridX = unit(game, 2).col;
		Play.cursor(game).gridY = unit(game, 2).row;
		Play.call(game, "setPhase", (byte) 3);
		Play.call(game, "updateAi");
		int last = (Integer) Play.get(game, "routeLength") - 1;
		return new int[] { ((byte[]) Play.get(game, "routeX"))[last], ((byte[]) Play.get(game, "routeY"))[last] };
	}
}
