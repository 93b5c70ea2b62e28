/*
 * Drives the whole game through its key handler, one test per player-facing job, and checks the
 * results by reading private fields through Play's reflection helpers. Each test starts a fresh
 * headless host whose record stores live only in memory. From there it walks menu screens by key
 * presses, waiting on the screen stack (btStack at iStack) or on the game's state and phase, since
 * a separate game loop thread changes them. Map tests move a cursor where UP/DOWN change the
 * column and RIGHT/LEFT the row, and walk(), stay() and endTurn() chain these into turns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of ../shared/JOBS.md, each played through the keys as a player plays it.
 */
public class JobsTest {

	@Before
	public void startGame() {
		// Every test gets a new host and an empty in-memory record store, so no settings, saves or
		// campaign progress carry over from an earlier test; it returns once screen 14, the sound
		// question, is up.
		Play.start();
	}

	@Test
	public void startAsksForSoundThenShowsLogoTitleAndMainMenu() {
		assertEquals("Enable sounds?", Play.title());
		assertArrayEquals(new int[] { 16, 17 }, Play.items());
		// Passing true answers FIRE on the first row, so both sound flags end up on;
		// toMainMenu(false) presses DOWN first to pick the second row.
		Play.toMainMenu(true);
		assertTrue((Boolean) Play.get(Play.menu(), "isSoundOn"));
		assertTrue((Boolean) Play.get(Play.menu(), "bPlaySound"));
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, Play.items());
	}

	@Test
	public void newCampaignShowsObjectivesThenTheMapWithBothSides() {
		Play.toMainMenu(false);
		// FIRE on PLAY, then DOWN and FIRE on the second side, which is still locked and only
		// offers a way back.
		Play.keys(Play.FIRE, Play.DOWN, Play.FIRE);
		Play.waitScreen(10);
		assertEquals("This company is LOCKED", Play.title());
		assertArrayEquals(new int[] { 10 }, Play.items());
		Play.key(Play.FIRE);
		Play.waitScreen(7);
		Play.key(Play.FIRE);
		Play.waitScreen(10);
		assertEquals("ALLIED POWERS", Play.title());
		Play.key(Play.FIRE);
		Play.waitState(4);
		assertTrue(((String) Play.get(Play.game(), "message")).startsWith("Investigate territory"));
		Play.toMap();
		byte[] map = Play.game().serialize();
		// side 0, mission 0, 10x7, two sides with one rifleman each
		assertEquals(0, map[0]);
		assertEquals(0, map[1]);
		// The header is four bytes and the 10x7 tile grid seventy more, so byte 74 is the side
		// count, 75 the first side's unit count, and after its nine unit bytes 85 is the second
		// side's count.
		assertEquals(2, map[74]);
		assertEquals(1, map[75]);
		assertEquals(1, map[85]);
		assertEquals(10, Play.unit(0).soldiers);
		assertEquals(9, Play.unit(1).soldiers);
	}

	@Test
	public void optionsChangeAndVolumeVibrationAnimationComeBackAtTheNextStart() throws Exception {
		Play.toMainMenu(false);
		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitScreen(3);
		assertArrayEquals(new int[] { -5, -6, -7, -8, -9, 10 }, Play.items());
		GameMenu menu = Play.menu();
		// Sound was switched off by toMainMenu(false), so this first FIRE turns bPlaySound back
		// on.
		Play.key(Play.FIRE);
		assertTrue((Boolean) Play.get(menu, "bPlaySound"));
		Play.keys(Play.DOWN, Play.FIRE);
		assertTrue((Boolean) Play.get(menu, "isSoundOn"));
		Play.keys(Play.DOWN, Play.RIGHT);
		assertEquals(0, (byte) (Byte) Play.get(menu, "iVolume"));
		Play.keys(Play.LEFT, Play.LEFT);
		assertEquals(8, (byte) (Byte) Play.get(menu, "iVolume"));
		Play.keys(Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
		assertFalse((Boolean) Play.get(menu, "bVibration"));
		assertFalse((Boolean) Play.get(menu, "bAnimation"));
		Play.keys(Play.DOWN, Play.FIRE);
		// The last option row leads back to screen 2, the main menu.
		Play.waitScreen(2);

		Play.keys(Play.UP, Play.FIRE);
		Play.waitScreen(6);
		Play.key(Play.FIRE);
		Play.waitUntil("the exit", () -> Play.menu() == null);
		// flags: vibration and animation off, the campaign still locked; then the volume
		byte[] values = Play.record("values");
		assertEquals(4, values[0]);
		assertEquals(8, values[1]);

		// the phone keeps its record stores: the next start reads them back
		Play.start();
		Play.save("values", values);
		Play.restart();
		menu = Play.menu();
		assertEquals(8, (byte) (Byte) Play.get(menu, "iVolume"));
		assertFalse((Boolean) Play.get(menu, "bVibration"));
		assertFalse((Boolean) Play.get(menu, "bAnimation"));
		assertFalse((Boolean) Play.get(menu, "isSoundOn"));
		assertFalse((Boolean) Play.get(menu, "bPlaySound"));
	}

	@Test
	public void helpAndAboutShowTextPagesThatFireOrBackClose() {
		Play.toMainMenu(false);
		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(5);
		assertTrue(Play.title().contains("Controls:"));
		int lines = (Byte) Play.get(Play.menu(), "count");
		Play.key(Play.DOWN);
		// The page scrolls only when there are more than 22 lines; otherwise DOWN leaves idx at 0.
		assertEquals(lines > 22 ? 1 : 0, (byte) (Byte) Play.get(Play.menu(), "idx"));
		Play.key(Play.FIRE);
		Play.waitScreen(2);
		// a word wider than the page after a line break stands on a line of its own
		int[] offsets = new int[50];
		String rule = new String(new char[70]).replace('\0', '-');
		// Offsets come in start/end pairs: "Controls:" is 0 to 9, the 70 dashes 10 to 80 on their
		// own line, and "Up" 81 to 83, three lines in all.
		assertEquals(3, Play.canvas.wrapText("Controls:\n" + rule + " Up", 190, offsets));
		assertArrayEquals(new int[] { 0, 9, 10, 80, 81, 83 }, Arrays.copyOf(offsets, 6));

		Play.keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(12);
		assertTrue(Play.title().startsWith("Another Conflict"));
		// SOFT_RIGHT also closes the page, as FIRE does above.
		Play.key(Play.SOFT_RIGHT);
		Play.waitScreen(2);
	}

	@Test
	public void exitAsksFirstThenSavesTheSettingsAndEnds() throws Exception {
		Play.toMainMenu(false);
		Play.keys(Play.UP, Play.FIRE);
		Play.waitScreen(6);
		assertEquals("Exit Game?", Play.title());
		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitScreen(2);
		// Answering no writes nothing, so the store is still empty.
		assertNull(Play.record("values"));

		Play.keys(Play.UP, Play.FIRE);
		Play.waitScreen(6);
		Play.key(Play.FIRE);
		Play.waitUntil("the exit", () -> Play.menu() == null);
		// A yes writes the settings record on the way out, even though no option was changed.
		assertEquals(7, Play.record("values")[0]);
	}

	/** The player's rifleman (unit 0) walks along row 2 from one column to the next. */
	private static void walk(int from, int to) {
		Play.cursorTo(from, 2);
		// The first FIRE selects the unit and phase 3 shows its reach; the second FIRE on a
		// reachable cell starts the walk.
		Play.key(Play.FIRE);
		Play.waitUntil("the reach", () -> Play.phase() == 3);
		Play.cursorTo(to, 2);
		Play.key(Play.FIRE);
		// Phase 5 alone is not enough; the column check makes sure the walk has really finished.
		Play.waitUntil("the walk", () -> Play.phase() == 5 && Play.unit(0).col == to);
	}

	/** The player's rifleman (unit 0, at 5,2) walks one cell UP to 6,2 and attacks the enemy at 7,2. */
	private static void walkAndAttack() {
		walk(5, 6);
		Play.cursorTo(7, 2);
		Play.key(Play.FIRE);
	}

	/** Leaves the unit under the cursor where it stands: FIRE on an empty cell. */
	private static void stay() {
		// One row below the unit is taken to be empty, so FIRE there ends the unit's action
		// without moving it.
		Play.cursorTo(Play.cursor().gridX, Play.cursor().gridY + 1);
		Play.key(Play.FIRE);
	}

	/** FIRE on an empty cell, then FIRE on "End turn?". */
	private static void endTurn() {
		// Row 5 is taken to be empty; FIRE there brings up phase 7, the end-turn prompt, and the
		// second FIRE confirms it.
		Play.cursorTo(Play.cursor().gridX, 5);
		Play.key(Play.FIRE);
		Play.waitUntil("End turn?", () -> Play.phase() == 7);
		Play.key(Play.FIRE);
	}

	@Test
	public void aTurnSelectsWalksAndAttacksWithLossesOnBothSides() {
		Play.newCampaign();
		Play.toMap();
		Play.key(Play.FIRE);
		Play.waitUntil("the reach", () -> Play.phase() == 3);
		assertEquals(4, (byte) (Byte) Play.get(Play.game(), "reachableCount"));
		// SOFT_RIGHT drops the selection and returns to phase 2, picking, without moving the unit.
		Play.key(Play.SOFT_RIGHT);
		Play.waitUntil("the cancel", () -> Play.phase() == 2);

		walkAndAttack();
		Play.waitState(2);
		Play.waitTurn();
		// 13 a soldier: 130 of the enemy's 315 hp, and the 6 left strike back 78 of 350
		assertEquals(6, Play.unit(1).soldiers);
		assertEquals(8, Play.unit(0).soldiers);
		assertTrue(Play.unit(0).moved);
	}

	@Test
	public void unitInfoShowsTheUnitAndStarAndPoundJumpToOwnUnits() {
		Play.newCampaign();
		Play.toMap();
		Play.key(Play.KEY1);
		Play.waitState(3);
		assertTrue(((String) Play.get(Play.game(), "message")).startsWith("Soldiers are able"));
		Play.key(Play.FIRE);
		Play.waitTurn();
		Play.cursorTo(3, 4);
		// From 3,4 the pound key jumps the cursor to the player's unit at 5,2.
		Play.key(Play.POUND);
		assertEquals(5, Play.cursor().gridX);
		assertEquals(2, Play.cursor().gridY);

		// a unit that has moved is not picked again: FIRE on it asks to end the turn
		walk(5, 6);
		stay();
		Play.waitTurn();
		Play.cursorTo(3, 4);
		Play.key(Play.POUND);
		// The cursor is now on the moved unit at 6,2, and FIRE on it leads to phase 7, not to a
		// new selection.
		Play.key(Play.FIRE);
		Play.waitUntil("the pick", () -> Play.phase() != 2);
		assertEquals(7, Play.phase());
	}

	@Test
	public void endOfTurnLetsTheComputerMoveAndAttackThenItIsThePlayersTurn() {
		Play.newCampaign();
		Play.toMap();
		endTurn();
		// The first wait makes sure the computer's side really started, so waitTurn cannot pass on
		// the player's turn that was still showing.
		Play.waitUntil("the computer's turn", () -> (Byte) Play.get(Play.game(), "currentSide") == 1);
		Play.waitTurn();
		// the enemy stepped next to the player and struck: 117 of 350 hp, and 91 back
		assertEquals(6, Play.unit(1).col);
		// 350 - 117 = 233 leaves 7 soldiers, and 315 - 91 = 224 leaves 7 on the enemy side too.
		assertEquals(7, Play.unit(0).soldiers);
		assertEquals(7, Play.unit(1).soldiers);
	}

	@Test
	public void winningTheFirstMissionCompletesItAndLoadsAndUnlocksTheNext() throws Exception {
		Play.newCampaign();
		Play.toMap();
		// One soldier at 35 hp means the single attack wipes out the enemy.
		Play.unit(1).soldiers = 1;
		Play.unit(1).hp = 35;
		walkAndAttack();
		Play.waitTurn();
		assertEquals(0, ((byte[]) Play.get(Play.game(), "unitCountBySide"))[1]);
		endTurn();
		Play.waitTurn();
		// The first mission is won only at column 8 with no enemy left, so the rifleman walks
		// there one column a turn.
		walk(6, 7);
		stay();
		Play.waitTurn();
		endTurn();
		Play.waitTurn();
		walk(7, 8);
		stay();
		// State 5 (won), then 6, then 4, the objectives of the next mission.
		Play.waitState(5);
		Play.waitState(6);
		Play.waitState(4);
		assertEquals(1, Play.game().getMissionId());
		assertEquals(2, ((byte[]) Play.get(Play.menu(), "iCampaignProgress"))[0]);
		// Progress is saved straight away: byte 2 of the settings record holds the reached
		// mission.
		assertEquals(2, Play.record("values")[2]);
	}

	@Test
	public void losingTheLastUnitFailsTheMissionAndOffersTheGameOverMenu() {
		Play.newCampaign();
		Play.toMap();
		// ANIMATION off in the in-game OPTIONS: the strike plays on the map
		Play.inGameMenu();
		Play.keys(Play.UP, Play.UP, Play.FIRE);
		Play.waitScreen(3);
		Play.keys(Play.UP, Play.UP, Play.FIRE, Play.DOWN, Play.FIRE);
		Play.waitScreen(4);
		Play.key(Play.FIRE);
		Play.waitTurn();
		assertFalse((Boolean) Play.get(Play.menu(), "bAnimation"));
		// Weakened to one soldier, the player's last unit falls to the counterstrike.
		Play.unit(0).soldiers = 1;
		Play.unit(0).hp = 35;
		walkAndAttack();
		// With animation off, the strike plays on the map as phase 6 of state 1 instead of a
		// separate scene.
		Play.waitUntil("the strike on the map", () -> Play.gameState() == 1 && Play.phase() == 6);
		Play.waitState(7);
		Play.waitScreen(15);
		assertEquals("Game over", Play.title());
		assertArrayEquals(new int[] { 23, 18, 15 }, Play.items());
		Play.key(Play.FIRE);
		Play.waitState(4);
		// FIRE on the first Game over row replays the mission, and the unit starts again at full
		// strength.
		assertEquals(10, Play.unit(0).soldiers);
	}

	@Test
	public void inGameMenuReturnsShowsObjectivesAndAsksBeforeLosingTheGame() {
		Play.newCampaign();
		Play.toMap();
		for (int i = 0; i < 6; i++) {
			// Each pass opens the in-game menu, picks its second row, shows the objectives (state
			// 4) and returns to the player's turn.
			Play.inGameMenu();
			Play.keys(Play.DOWN, Play.FIRE);
			Play.waitState(4);
			Play.key(Play.FIRE);
			Play.waitTurn();
		}
		Play.inGameMenu();
		assertArrayEquals(new int[] { 11, 13, 12, 18, 23, 1, 15 }, Play.items());
		Play.key(Play.FIRE);
		Play.waitScreen(11);
		Play.waitTurn();

		Play.inGameMenu();
		Play.keys(Play.UP, Play.FIRE);
		Play.waitScreen(6);
		assertEquals("Game will be lost. Are you sure?", Play.title());
		// Answering no returns to the in-game menu, screen 4.
		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitScreen(4);
		Play.keys(Play.UP, Play.UP, Play.FIRE);
		Play.waitScreen(3);
		Play.key(Play.SOFT_RIGHT);
		Play.waitScreen(4);
		Play.keys(Play.UP, Play.FIRE);
		Play.waitScreen(6);
		Play.key(Play.FIRE);
		// Confirming this time drops the game and goes to the logo, screen 0.
		Play.waitScreen(0);
	}

	@Test
	public void saveWritesATitledSlotAndOverwritingAsksFirst() throws Exception {
		Play.newCampaign();
		Play.toMap();
		Play.inGameMenu();
		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(9);
		assertArrayEquals(new int[] { 24, 24, 24, 10 }, Play.items());
		Play.key(Play.FIRE);
		Play.waitScreen(4);
		String[] titles = (String[]) Play.get(Play.menu(), "strSlotTitle");
		assertTrue(titles[0], titles[0].startsWith("ALLIED M1 - "));
		// With only one slot filled, the saves record holds exactly that game's bytes.
		assertArrayEquals(Play.game().serialize(), Play.record("saves"));

		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(9);
		Play.key(Play.FIRE);
		// Slot 0 is now taken, so saving there again asks first.
		Play.waitScreen(6);
		assertEquals("Overwrite save?", Play.title());
		Play.key(Play.FIRE);
		Play.waitScreen(4);
		assertArrayEquals(Play.game().serialize(), Play.record("saves"));
	}

	@Test
	public void loadBringsBackTheSavedMapUnitsTurnAndMission() {
		Play.newCampaign();
		Play.toMap();
		walk(5, 6);
		stay();
		Play.waitTurn();
		byte[] saved = Play.game().serialize();
		Play.inGameMenu();
		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(9);
		Play.key(Play.FIRE);
		Play.waitScreen(4);

		// the in-game LOAD asks first
		Play.keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(8);
		Play.key(Play.FIRE);
		Play.waitScreen(6);
		assertEquals("Game will be lost. Are you sure?", Play.title());
		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitScreen(8);

		// MAIN MENU, then PLAY, LOAD
		Play.inGameMenu();
		Play.keys(Play.UP, Play.FIRE);
		Play.waitScreen(6);
		Play.key(Play.FIRE);
		Play.waitScreen(0);
		Play.skipLogo();
		Play.key(Play.FIRE);
		Play.waitScreen(7);
		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitScreen(8);
		Play.key(Play.FIRE);
		Play.waitTurn();
		// all but the cursor, which starts on the player's first unit
		int cursor = saved.length - 2;
		assertArrayEquals(Arrays.copyOf(saved, cursor), Arrays.copyOf(Play.game().serialize(), cursor));
		assertEquals(6, Play.unit(0).col);
		assertTrue(Play.unit(0).moved);
	}

	@Test
	public void missionPickerStartsAnyMissionReachedSoFar() {
		Play.toMainMenu(false);
		((byte[]) Play.get(Play.menu(), "iCampaignProgress"))[0] = 3;
		Play.keys(Play.FIRE, Play.FIRE);
		Play.waitScreen(10);
		assertArrayEquals(new int[] { 19, -20, 10 }, Play.items());
		Play.keys(Play.DOWN, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.LEFT);
		// The cursor ends on index 2, the third mission, which getMissionId confirms below.
		assertEquals(2, (byte) (Byte) Play.get(Play.menu(), "iCurrCursor"));
		Play.key(Play.FIRE);
		Play.waitState(4);
		assertEquals(2, Play.game().getMissionId());
		assertTrue(((String) Play.get(Play.game(), "message")).startsWith("After you have successfully"));
	}

	@Test
	public void winningTheTwelfthMissionEndsTheCampaignAndUnlocksTheAxis() throws Exception {
		Play.toMainMenu(false);
		((byte[]) Play.get(Play.menu(), "iCampaignProgress"))[0] = 12;
		Play.keys(Play.FIRE, Play.FIRE);
		Play.waitScreen(10);
		Play.keys(Play.DOWN, Play.LEFT, Play.FIRE);
		Play.waitState(4);
		assertEquals(11, Play.game().getMissionId());
		Play.toMap();
		Play.unit(1).soldiers = 1;
		Play.unit(1).hp = 35;
		walkAndAttack();
		// State 8 follows the last mission's victory instead of loading a next one.
		Play.waitState(8);
		Play.waitUntil("Congratulations!", () -> Play.phase() == 3);
		Play.waitScreen(0);
		// The settings record is written when the campaign ends, before the logo comes back.
		assertEquals(3, Play.record("values")[0]);
		Play.skipLogo();
		Play.keys(Play.FIRE, Play.DOWN, Play.FIRE);
		Play.waitScreen(10);
		// The second side, locked in the campaign test above, now opens.
		assertEquals("AXIS POWERS", Play.title());
	}
}
