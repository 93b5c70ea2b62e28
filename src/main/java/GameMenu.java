/*
 * Drives the game's menu screens from a small stack of screen ids. go() pushes a screen and fills
 * iStr with item codes. keyPressed() and onSelect() move the cursor or act through select(), and
 * done() pops back to the screen beneath. update() runs every frame: it draws the top screen into
 * gc.bufferGraphics, steps the intro and loading sequences, and hands control to BattleGame while
 * screen 11 is on top. Item labels are cut from the decoded menu.txt by the offsets table.
 * Settings and slot titles live in the "values" store, while all save slots sit back to back in
 * one "saves" record located through iSlotsLen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Менюшки игры, входящие в общее меню MIDP
 */
public final class GameMenu {

	/**
	 * ссылка на игровой холст
	 */
	private GameCanvas gc = null;

	/**
	 * под-игра
	 */
	private BattleGame cGame = null;

	/**
	 * играет ли музыка
	 */
	private boolean bPlaySound = false;
	/**
	 * Sound flag shown as ON/OFF on option -6. It is toggled there and set by accepting the
	 * opening sound prompt, while music playback itself follows bPlaySound.
	 */
	public boolean isSoundOn = false;

	public boolean bVibration = true;

	public boolean bAnimation = true;

	/**
	 * Блокировка миссий
	 */
	public boolean bLockMission = true;

	/**
	 * музыкальный проигрыватель mid
	 */
	private Player player = null;

	/**
	 * Управление громкостью мелодии
	 */
	public VolumeControl vc = null;

	/**
	 * текущий уровень громкости
	 */
	private byte iVolume = 9;

	/**
	 * количество слотов для сохранения
	 */
	private byte iSlotsCount = 3;

	/**
	 * Сколько миссий по этой РB разблокировано
	 */
	private byte[] iCampaignProgress = new byte[2];

	/**
	 * названия слотов сохранений
	 */
	private String[] strSlotTitle = { "EMPTY", "EMPTY", "EMPTY" };

	/**
	 * Byte length of each slot inside the single packed "saves" record, with 0 meaning empty. A
	 * slot's offset is the sum of the lengths before it, and these values are persisted with the
	 * settings rather than with the saves.
	 */
	private int[] iSlotsLen = new int[iSlotsCount];

	/**
	 * строки пунктов меню
	 */
	private byte[] byBuff = null;

	/**
	 * смещения строк считываемого массива
	 */
	private final int[] offsets = { 0, 4, 11, 15, 20, 24, 32, 40, 48, 59, 70,
			74, 80, 84, 93, 101, 110, 113, 115, 119, 127, 135, 148, 159, 174 };

	/**
	 * Текущая активная строка в пункте меню
	 */
	private byte idx = 0;

	/**
	 * адреса активных строк
	 */
	private int[] iStr = new int[50];

	/**
	 * количество активных строк в пункте меню
	 */
	private byte count = 0;

	/**
	 * стек истории перемещений по меню
	 */
	private byte[] btStack = new byte[10];

	/**
	 * индекс стека истории для перемещений по меню
	 */
	private byte iStack = 0;

	/**
	 * Menu artwork, loaded only while null during the intro's loading phase and dropped by
	 * releaseMidp before a battle is built.
	 */
	private Image imgTitle = null;
	private Image imgSplash = null;
	private Image imgEntry = null;
	private Image imgMenu = null;

	/**
	 * меню принимает нажатия
	 */
	private boolean bActive = false;

	/**
	 * после закрытия заголовка вернуться назад
	 */
	private boolean bGoBack = false;

	/**
	 * параметр интерполяции
	 */
	private int iStep = 0;
	/**
	 * Top y of the animated highlight bar. The intro also borrows it as the rising logo's centre
	 * y.
	 */
	private int highlightY = 0;

	/**
	 * заголовок или текст экрана
	 */
	private String strText = null;

	/**
	 * пункт, который был выбран
	 */
	private byte iItem = 0;
	/**
	 * Holds the mission index picked with option -20, the slot awaiting an overwrite confirmation,
	 * or a loaded slot encoded as -slot-1 (slot 0 gives -1, slot 2 gives -3). The loading screen
	 * hands it to setMissionId unchanged.
	 */
	private byte iCurrCursor = 0;
	/**
	 * Row chosen on the side screen, 0 for item 21 and 1 for item 22, passed to the BattleGame
	 * constructor.
	 */
	private byte iSide = 0;

	/**
	 * инициализация меню
	 * 
	 */
	public GameMenu(GameCanvas p) {
		gc = p;
		// Settings are read before the first screen so the slot titles and lengths are ready for
		// the load and save screens.
		loadSettings();
		itemStrInit();
		// сначала спрашиваем про звук
		go((byte) 14);
	}

	/**
	 * загружаем строки пунктов меню
	 */
	private void itemStrInit() {
		try {
			InputStream ir = getClass().getResourceAsStream("menu.txt");
			// The whole resource is sized from available() and taken in one read. Labels are later
			// cut from it by the offsets table.
			byBuff = new byte[ir.available()];
			ir.read(byBuff);
			ir.close();
			// снимаем сдвиг кодировки
			for (int i = 0; i < byBuff.length; i++)
				byBuff[i] = (byte) (byBuff[i] - 'A');
		} catch (Exception e) {
			System.err.println("GameMenu.itemStrInit: " + e.toString());
		}
	}

	/**
	 * переход на экран меню
	 */
	public final void go(byte what) {
		// The history holds at most ten entries. When it is full, the new screen is built but not
		// pushed, so going back returns to the old top.
		if (iStack + 1 < 10) {
			iStack++;
			btStack[iStack] = what;
		}
		// Remembers the item code under the cursor of the screen being left, before idx is reset.
		// Screens 6 and 10 and the confirm branch of select() decide by it; for example, item 4
		// leads to the "Exit Game?" question.
		iItem = (byte) iStr[idx];
		bActive = true;
		strText = null;
		count = 0;
		idx = 0;
		iStep = 0;

		switch (what) {
		case 0:
			bActive = false;
			// The intro restarts the history as its only entry.
			iStack = 0;
			btStack[iStack] = what;
			return;

		case 1:
			// The splash is drawn once here; update() then only counts frames.
			gc.bufferGraphics.drawImage(imgSplash, 120, 1, Graphics.TOP
					| Graphics.HCENTER);
			gc.bufferGraphics.drawImage(imgTitle, 120, 320, Graphics.BOTTOM
					| Graphics.HCENTER);
			iStep = 0;
			highlightY = 5;
			return;

		case 2:
			// Main menu item codes; the row order decides which code select() receives.
			iStr[0] = 0;
			iStr[1] = 1;
			iStr[2] = 2;
			iStr[3] = 3;
			iStr[4] = 4;
			count = 5;
			return;

		case 3:
			strText = "OPTIONS";
			// Negative codes mark adjustable options: itemSprintf appends their current value, and
			// LEFT, RIGHT and FIRE change them instead of selecting.
			iStr[0] = -5;
			iStr[1] = -6;
			iStr[2] = -7;
			iStr[3] = -8;
			iStr[4] = -9;
			iStr[5] = 10;
			count = 6;
			return;

		case 4:
			iStr[0] = 11;
			iStr[1] = 13;
			iStr[2] = 12;
			iStr[3] = 18;
			iStr[4] = 23;
			iStr[5] = 1;
			iStr[6] = 15;
			count = 7;
			return;

		case 5: {
			strText = null;
			StringBuffer sb = new StringBuffer();
			sb.append("The primary goal of the player is to carry out the task. ");
			sb.append("The Game process consists of managing the cursor by which ");
			sb.append("you can move the your units for the performance of tasks, ");
			sb.append("movements on a map and performing operations. ");
			sb.append("If the task should fail, then the game is considered to be over (lost). ");
			sb.append("The player moves on to the following mission as soon as ");
			sb.append("the previous mission has been completed. ");
			sb.append("\n---------------------------------------------------");
			sb.append("\nControls: \nUp, Down, Left, Right - cursor movements \nOk, 5 - action\n1,3 - show info\n*,# - switch units  ");
			strText = new String(sb);
			// wrapText fills iStr with start/end index pairs, two per line, and returns the line
			// count, so count holds wrapped lines here, not items.
			count = gc.wrapText(strText, 190, iStr);
			drawScroll();
			return;
		}

		case 6:
			switch (iItem) {
			case 4:
				strText = "Exit Game?";
				break;
			case 15:
			case 23:
				strText = "Game will be lost. Are you sure?";
				break;
			case 24:
				// For a slot entry the question depends on the screen beneath: loading over the
				// in-game menu loses the game, and saving over a filled slot overwrites it.
				switch (btStack[iStack - 1]) {
				case 8:
					strText = "Game will be lost. Are you sure?";
					break;
				case 9:
					strText = "Overwrite save?";
					break;
				}
				break;
			}
			// Code 16 confirms through select(), and code 17 backs out.
			iStr[0] = 16;
			iStr[1] = 17;
			count = 2;
			return;

		case 7:
			iStr[0] = 21;
			iStr[1] = 22;
			iStr[2] = 18;
			iStr[3] = 10;
			count = 4;
			return;

		case 8:
			strText = "Load Game";
			// One slot row per save slot comes first, so the row index equals the slot index;
			// drawItems and select() both rely on this.
			for (byte i = 0; i < iSlotsCount; i++) {
				iStr[count] = 24;
				count++;
			}
			iStr[count] = 10;
			count++;
			return;

		case 9:
			strText = "Save Game";
			for (byte i = 0; i < iSlotsCount; i++) {
				iStr[count] = 24;
				count++;
			}
			iStr[count] = 10;
			count++;
			return;

		case 10:
			// Only the side chosen with item 21 is open while missions are locked; the other side
			// shows a single back item.
			if (iItem != 21 && bLockMission) {
				strText = "This company is LOCKED";
				iStr[0] = 10;
				count = 1;
				return;
			}
			iCurrCursor = 0;
			strText = iItem == 21 ? "ALLIED POWERS" : "AXIS POWERS";
			iStr[0] = 19;
			// The mission picker appears only once more than one mission of this side is unlocked;
			// otherwise item 19 starts mission 0.
			if (iCampaignProgress[iItem == 21 ? 0 : 1] > 1) {
				iStr[1] = -20;
				iStr[2] = 10;
				count = 3;
				return;
			}
			iStr[1] = 10;
			count = 2;
			return;

		case 11:
			// The game screen stands alone in the history, as screens 0 and 15 do.
			iStack = 0;
			btStack[iStack] = what;
			return;

		case 12: {
			strText = null;
			StringBuffer sb = new StringBuffer();
			sb.append("Another Conflict\n(c) Studio Example, 2007\nVersion: 1.0\n\n");
			sb.append("Programming:\nJohn Doe\n\nGraphics:\nJane Doe\n\nMusic:\n");
			sb.append("Sam Roe\n\nSupport:\nsupport@studio.example ");
			strText = new String(sb);
			count = gc.wrapText(strText, 190, iStr);
			drawScroll();
			return;
		}

		case 14:
			// Forcing iItem to -6 makes the confirm item switch sound on in select().
			iItem = -6;
			strText = "Enable sounds?";
			iStr[0] = 16;
			iStr[1] = 17;
			count = 2;
			return;

		case 15:
			strText = "Game over";
			iStr[0] = 23;
			iStr[1] = 18;
			iStr[2] = 15;
			count = 3;
			// With game over as the only entry, done() has no case for it and does nothing.
			iStack = 0;
			btStack[iStack] = what;
			return;

		case 16:
			// The loading screen ignores keys and stops the menu music; update() then performs the
			// load over several frames.
			bActive = false;
			gc.bufferGraphics.setColor(0x000000);
			gc.bufferGraphics.fillRect(0, 0, 240, 320);
			sndStop();
			break;
		}
	}

	/**
	 * копирует строку пункта в буфер, возвращает её длину
	 */
	private int itemSprintf(int item) {
		int abs = Math.abs(item);
		// Label length comes from two consecutive offsets. Item 1, for example, spans bytes 4 to
		// 10, seven glyphs, which are copied into gc.byStrBuff.
		int st = offsets[abs], end = offsets[abs + 1];
		int chars = end - st;
		System.arraycopy(byBuff, st, gc.byStrBuff, 0, chars);

		// добавить после текста
		if (item < 0) {
			// Negative codes get their current value written straight after the label, and the
			// returned length grows by the number of appended glyphs.
			switch (item) {
			case -20:
				// Missions show 1-based, so cursor 0 prints 1.
				chars += itemNum(chars, iCurrCursor + 1);
				break;

			case -9:
				chars += itemBoolean(chars, bAnimation);
				break;

			case -8:
				chars += itemBoolean(chars, bVibration);
				break;

			case -7:
				chars += itemNum(chars, iVolume + 1);
				break;

			case -6:
				chars += itemBoolean(chars, isSoundOn);
				break;

			case -5:
				chars += itemBoolean(chars, bPlaySound);
				break;
			}
		}
		return chars;
	}

	/**
	 * рисует все пункты меню
	 */
	private void drawItems(int at_y, int h) {
		for (byte i = 0; i < count; i++) {
			// Slot rows print the stored slot title by row index instead of a label from menu.txt.
			if (iStr[i] == 24) {
				gc.drawString(false, strSlotTitle[i], 120, at_y + 2,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				int chars = itemSprintf(iStr[i]);
				gc.drawByteString(false, gc.byStrBuff, chars, 120, at_y + 2,
						Graphics.TOP | Graphics.HCENTER);
			}
			at_y += h;
		}
	}

	/**
	 * включить/выключить занисит от bool
	 */
	private int itemBoolean(int at, boolean bTrue) {
		// Writes glyph indices, not characters, at position at of gc.byStrBuff and returns how
		// many were added: 2 for ON, 3 for OFF.
		if (bTrue) {
			gc.byStrBuff[at + 0] = (byte) GameCanvas.charToIndex('O');
			gc.byStrBuff[at + 1] = (byte) GameCanvas.charToIndex('N');
			return 2;
		} else {
			gc.byStrBuff[at + 0] = (byte) GameCanvas.charToIndex('O');
			gc.byStrBuff[at + 1] = (byte) GameCanvas.charToIndex('F');
			gc.byStrBuff[at + 2] = (byte) GameCanvas.charToIndex('F');
			return 3;
		}
	}

	/**
	 * переводит число в буфер в виде строки
	 */
	private int itemNum(int at, int digit) {
		// formatNumber leaves digil digits at the end of digitBuffer; they are copied as glyph
		// indices after the label.
		int digil = gc.formatNumber(digit, 10);
		// The digits sit at the tail of the 10-char digitBuffer, starting at 10 - digil.
		for (int i = 0; i < digil; i++)
			gc.byStrBuff[at + i] = (byte) GameCanvas.charToIndex(gc.digitBuffer[10
					- digil + i]);
		return digil;
	}

	/**
	 * рисует фон
	 */
	private void drawBG() {
		gc.bufferGraphics.drawImage(imgSplash, 120, 1, Graphics.TOP | Graphics.HCENTER);
		gc.bufferGraphics.drawImage(imgMenu, 120, 320, Graphics.BOTTOM
				| Graphics.HCENTER);
		gc.drawBackground();
	}

	/**
	 * включение звука
	 */
	private void sndPlay() {
		try {
			// Volume is applied before start so playback begins at the stored level.
			applyVolume();
			player.start();
		} catch (Exception e) {
			System.err.println("GameMenu.sndPlay(): " + e.toString());
		}
	}

	/**
	 * выключение звука
	 */
	private void sndStop() {
		try {
			// Only a running player is stopped, and rewinding to 0 makes the next start replay
			// from the beginning. A null player throws inside the try and the exception is
			// ignored.
			if (player.getState() == Player.STARTED) {
				player.stop();
				player.setMediaTime(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * загрузка мелодии
	 */
	private void sndLoad() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/snd/splash.mid"), "audio/midi");
			player.realize();
			// The melody is played up to ten times in total.
			player.setLoopCount(10);
			// vc stays null if the device offers no VolumeControl, which applyVolume checks for.
			vc = (VolumeControl) player.getControl("VolumeControl");
		} catch (Exception e) {
			System.err.println("GameMenu.sndLoad(): " + e.toString());
		}
	}

	/**
	 * выбор пункта меню
	 */
	public final void onSelect(boolean bFlag) {
		byte state = btStack[iStack];

		// в игре, выбираем
		if (state == 11) {
			// While the game screen is on top, the choice is handed to the battle as it is.
			cGame.confirm(bFlag);
			return;
		}

		if (bFlag) {
			// как нажатие клавиши 5
			keyPressed(Canvas.KEY_NUM5);
			return;
		}

		// A screen without a title goes straight back.
		if (strText == null) {
			done();
			return;
		}

		switch (state) {
		case 5:
		case 12:
			done();
			return;

		default:
			// Titled screens first slide their title out, and bGoBack makes update() call done()
			// instead of select() once it has gone. The root screen of the history ignores the
			// back choice.
			if (iStack > 0) {
				bActive = false;
				bGoBack = true;
			}
			return;
		}
	}

	/**
	 * обработка нажатий
	 */
	public final void keyPressed(int iKeys) {
		// bActive is false while the title bar slides out and during loading, so key presses are
		// dropped.
		if (!bActive) {
			return; // не рисуем, не реагируем
		}

		// Screen keys are matched on the game action, while the battle receives the raw key code.
		int iKeysCode = gc.getGameAction(iKeys);

		switch (btStack[iStack]) {
		case 0:
		case 1:
			// Any key skips the intro or the splash.
			done();
			return;

		// прокрутка текста
		case 5:
		case 12:
			switch (iKeysCode) {
			case Canvas.UP:
				if (idx > 0) {
					idx--;
					drawScroll();
				}
				break;

			case Canvas.DOWN:
				// Twenty-two lines fit on a page and idx is the first line shown, so with 30 lines
				// idx stops at 8.
				if (idx + 22 < count) {
					idx++;
					drawScroll();
				}
				break;

			case Canvas.FIRE:
				done();
				break;
			}
			return;

		// если играем
		case 11:
			cGame.handleKey(iKeys);
			return;
		}

		// двигаемся в меню
		switch (iKeysCode) {
		case Canvas.UP:
			incr(false);
			return;

		case Canvas.LEFT:
			// LEFT and RIGHT change only adjustable options and do nothing on ordinary items.
			if (iStr[idx] < 0) {
				itemChange(iStr[idx], false);
			}
			break;

		case Canvas.RIGHT:
			if (iStr[idx] < 0) {
				itemChange(iStr[idx], true);
			}
			break;

		case Canvas.DOWN:
			incr(true);
			return;

		case Canvas.FIRE:
			if (iStr[idx] < 0) {
				// On the mission picker row, FIRE starts the battle; on other options it steps the
				// value forward.
				if (iStr[idx] == -20) {
					select(iStr[idx]);
					return;
				}
				itemChange(iStr[idx], true);
				return;
			}
			// On titled screens FIRE only starts the title slide; update() performs select() once
			// the slide has finished.
			if (strText != null) {
				bActive = false;
				return;
			}
			select(iStr[idx]);
			return;
		}
	}

	/**
	 * Включение и отключение опции параметров
	 */
	private void itemChange(int what, boolean bIncr) {
		switch (what) {
		case -20:
			// Cycles over the unlocked missions of the chosen side; with 3 unlocked, stepping
			// forward from 2 gives 0.
			iCurrCursor = incrTable(iCurrCursor, bIncr,
					iCampaignProgress[iItem == 21 ? 0 : 1]);
			break;

		case -9:
			bAnimation = !bAnimation;
			break;

		case -8:
			bVibration = !bVibration;
			break;

		case -7:
			// Volume steps from 0 to 9 with wrap-around and is applied at once.
			iVolume = incrTable(iVolume, bIncr, 10);
			applyVolume();
			break;

		case -6:
			isSoundOn = !isSoundOn;
			break;

		case -5:
			bPlaySound = !bPlaySound;
			// Music is started or stopped only outside a battle.
			if (cGame == null) {
				if (bPlaySound)
					sndPlay();
				else
					sndStop();
			}
			break;
		}
	}

	/**
	 * Увеличение/уменьшение значения опции
	 */
	private static byte incrTable(int what, boolean bAdd, int size) {
		// Wraps at both ends: with size 10, forward from 9 gives 0 and back from 0 gives 9.
		if (bAdd) {
			++what;
			if (what >= size)
				what = 0;

		} else {
			--what;
			if (what < 0)
				what = size - 1;
		}
		return (byte) what;
	}

	/**
	 * двигать выбор вверх/вниз
	 */
	private void incr(boolean bIncr) {
		// The cursor wraps around the count rows of the current screen.
		if (bIncr) {
			idx++;
			if (idx == count)
				idx = 0;
		} else {
			idx--;
			if (idx < 0)
				idx = (byte) (count - 1);
		}
	}

	/**
	 * действие выбранного пункта
	 */
	private void select(int what) {
		switch (what) {
		case -20:
			go((byte) 16);
			return;

		case 0:
			go((byte) 7);
			return;

		case 1:
			go((byte) 3);
			return;

		case 2:
			go((byte) 5);
			return;

		case 3:
			go((byte) 12);
			return;

		case 4:
			// Exit and the in-game abandon item both pass through the yes/no screen, which reads
			// iItem to word its question.
			go((byte) 6);
			return;

		case 10:
		case 11:
			done();
			return;

		case 12:
			go((byte) 9);
			return;

		case 13:
			go((byte) 11);
			// Switches to the game screen and then sets the battle state to 4.
			cGame.setState((byte) 4);
			return;

		case 15:
			go((byte) 6);
			return;

		case 16:
			// подтверждение
			switch (iItem) {
			case -6:
				// включение звука
				isSoundOn = true;
				bPlaySound = true;
				done();
				break;

			case 4:
				// выходем из игры
				gc.shutdown();
				break;

			case 15:
				// A confirmed abandon restarts the intro, whose loading phase releases the battle.
				go((byte) 0);
				break;

			case 23:
				go((byte) 11);
				cGame.setState((byte) 0);
				break;

			case 24:
				switch (btStack[iStack - 1]) {
				case 8:
					// A confirmed load goes to the loading screen with the encoded slot already in
					// iCurrCursor.
					go((byte) 16);
					return;

				case 9:
					// юзер подтвердил перезапись
					saveGame(iCurrCursor);
					// Drops the confirm screen, so done() then removes the save screen too and
					// returns to the screen beneath.
					iStack--;
					done();
					break;
				}
				break;
			}
			return;

		case 17:
			done();
			return;

		case 18:
			go((byte) 8);
			return;

		case 19:
			iCurrCursor = 0;
			go((byte) 16);
			return;

		case 21:
		case 22:
			// Row 0 or 1 of the side screen becomes the side index.
			iSide = idx;
			go((byte) 10);
			return;

		case 23:
			// From the in-game menu a restart needs confirmation; from game over it restarts at
			// once.
			if (btStack[iStack] == 4) {
				go((byte) 6);
				return;
			}
			go((byte) 11);
			// State 0 is set on the existing battle after switching to the game screen.
			cGame.setState((byte) 0);
			break;

		case 24:
			switch (btStack[iStack]) {
			case 8:
				// Empty slots cannot be loaded; the selection then just goes back.
				if (iSlotsLen[idx] > 0) {
					// слот загрузки кодируется отрицательным числом
					iCurrCursor = (byte) -idx;
					// Negated and then decremented, so slot 0 becomes -1 and no load code overlaps
					// a mission index of 0 or more.
					iCurrCursor--;
					// Over the in-game menu the load asks first, because the running game is lost.
					go(btStack[iStack - 1] == 4 ? (byte) 6 : (byte) 16);
					return;
				}
				break;

			case 9:
				if (iSlotsLen[idx] > 0) {
					// подтверждение перезаписи
					iCurrCursor = idx;
					go((byte) 6);
					return;
				}
				// An empty slot is written without asking, and done() then leaves the save screen.
				saveGame(idx);
				break;

			default:
				return;
			}
			done();
			return;
		}
	}

	/**
	 * Сохранение игры
	 */
	private void saveGame(int slot) {

		StringBuffer sb = new StringBuffer();

		// формируем имя сейва на основе времени
		String currDate = new Date().toString();
		byte currMission = cGame.getMissionId();

		sb.append(cGame.getPlayerSide() == 0 ? "ALLIED" : "AXIS");
		sb.append(" M");
		// Mission ids count from 0, so id 2 is titled M3.
		sb.append(currMission + 1);
		sb.append(" - ");
		// Characters 4 to 18 of Date.toString() hold the month, day and time of day, leaving out
		// the weekday, zone and year.
		sb.append(currDate.substring(4, 19));

		byte newSave[] = cGame.serialize();
		// загружаем старые сохранения и записываем
		byte oldData[] = loadGame(-1);
		RecordStore rs = null;

		try {
			// записываем все сейвы сразу по слоттам
			rs = RecordStore.openRecordStore("saves", true);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bo);

			int off = 0;
			// Slots are rewritten in order, and off advances by each old length, including the
			// replaced one, so later slots are read from their old positions. With lengths 100, 0
			// and 50 and an 80-byte save into slot 1, the record becomes old bytes 0-99, the new
			// 80 bytes, then old bytes 100-149.
			for (byte i = 0; i < iSlotsCount; i++) {
				if (i == slot) {
					ds.write(newSave);
				} else {
					if (iSlotsLen[i] > 0)
						ds.write(oldData, off, iSlotsLen[i]);
				}
				off += iSlotsLen[i];
			}

			byte m[] = bo.toByteArray();
			// The store keeps one record: it is added the first time and overwritten afterwards.
			if (rs.getNumRecords() == 0)
				rs.addRecord(m, 0, m.length);
			else
				rs.setRecord(rs.enumerateRecords(null, null, true)
						.nextRecordId(), m, 0, m.length);
		} catch (Exception e) {
			System.err.println("GameMenu.saveGame(): " + e.toString());
			// The record still holds the old slots, so the slot keeps its old length and title.
			return;
		} finally {
			closeStore(rs);
		}

		// записываем результат сохранения
		strSlotTitle[slot] = sb.toString();
		iSlotsLen[slot] = newSave.length;
		saveSettings();
	}

	/**
	 * метод получения массива байт, считывание сохранений
	 */
	public final byte[] loadGame(int boot) {
		byte data[] = null;
		int off = 0;

		try {
			RecordStore rs = RecordStore.openRecordStore("saves", true);
			// Only a store with exactly one record is read; otherwise null is returned.
			if (rs.getNumRecords() == 1) {
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				ByteArrayInputStream bi = new ByteArrayInputStream(rs
						.getRecord(re.nextRecordId()));
				DataInputStream di = new DataInputStream(bi);

				// An argument of -1 returns the whole packed record; any other value is taken as a
				// slot index.
				if (boot == -1) {
					data = new byte[di.available()];
					// данные
					di.read(data);
				} else {
					off = 0;
					// A slot starts after the lengths of all slots before it: with lengths 100, 0
					// and 50, slot 2 skips 100 bytes and reads 50.
					for (byte i = 0; i < boot; i++)
						off += iSlotsLen[i];

					data = new byte[iSlotsLen[boot]];
					// пропускаем сколько не надо
					di.skipBytes(off);
					di.read(data, 0, iSlotsLen[boot]);
				}
			}
			rs.closeRecordStore();

		} catch (Exception e) {
			// Errors are only logged, and the result stays null.
			System.err.println("GameMenu.loadGame(): " + e.toString());
		}

		return data;
	}

	/**
	 * взад в меню
	 */
	private void done() {
		byte what = btStack[iStack];
		// At the bottom of the history, going back advances the fixed intro sequence instead of
		// popping.
		if (iStack <= 0) {
			switch (what) {
			case 0:
				// Decrementing first makes go() push the next screen into position 0, replacing
				// the current root.
				iStack--;
				go((byte) 1);
				return;

			case 1:
				iStack--;
				go((byte) 2);
				return;

			case 2:
				// прыгаем наружу
				iStr[idx] = 4;
				select(4);
				return;

			case 4:
				// возвращаемся в игру
				go((byte) 11);
				break;

			case 14:
				iStack--;
				go((byte) 0);
				return;
			}
			return;
		}
		// возвращаемся на прошлое состояние меню
		iStack -= 2;
		// The two steps remove the current screen and the one beneath, then go() pushes the
		// beneath screen again so it is rebuilt with fresh items. With 11, 4, 3 on the stack,
		// going back from 3 leaves 11, 4.
		go(btStack[iStack + 1]);
	}

	/**
	 * обновить экран
	 */
	public final void update() {
		switch (btStack[iStack]) {
		case 0:
			// входящий экран
			switch (idx) {
			// idx serves as the intro's phase counter here, since screen 0 has no items.
			case 0:
				bActive = false;
				gc.bufferGraphics.setColor(0x000000);
				gc.bufferGraphics.fillRect(0, 0, 240, 320);
				gc.drawLoading(-1, 0);
				idx++;
				break;

			case 1:
				// Returning to the intro discards any previous battle.
				if (cGame != null) {
					cGame.release();
					cGame = null;
				}
				try {
					if (imgEntry == null) {
						imgEntry = Image.createImage("/img/logo.png");
					}
					if (imgTitle == null) {
						imgTitle = Image.createImage("/img/title.png");
					}
					if (imgSplash == null) {
						imgSplash = Image.createImage("/img/splash.png");
					}
					if (imgMenu == null) {
						imgMenu = Image.createImage("/img/menu.png");
					}
				} catch (Exception e) {
				}
				sndLoad();
				if (bPlaySound) {
					sndPlay();
				}
				gc.bufferGraphics.setColor(0x000000);
				gc.bufferGraphics.fillRect(0, 0, 240, 320);
				// The logo's centre starts half its height below the bottom edge, so the logo
				// begins fully hidden.
				highlightY = 320 + (imgEntry.getHeight() >> 1);
				bActive = true;
				idx++;
				break;

			case 2:
				// логотип выезжает снизу к центру
				gc.bufferGraphics.drawImage(imgEntry, 120, highlightY,
						Graphics.VCENTER | Graphics.HCENTER);
				// The logo rises 2 pixels per frame until its centre reaches the screen middle at
				// 160.
				highlightY -= 2;
				if (highlightY <= 160) {
					iStep = 0;
					idx++;
				}
				break;

			case 3:
				iStep++;
				// The logo is held for 20 frames, then done() shows the splash.
				if (iStep >= 20) {
					done();
				}
				break;
			}
			return;

		case 1:
			iStep++;
			// The splash stays for 60 frames unless a key skips it.
			if (iStep >= 60) {
				done();
			}
			return;

		case 2: {
			// главное меню
			drawBG();
			int h = gc.fontHeights[1] + 4;
			// Items sit in a stack ending at y 309: with h of 16 and 5 items, the first row starts
			// at 229.
			int itemY = 309 - h * count;
			drawHighlight(itemY + h * idx, h);
			drawItems(itemY, h);
			return;
		}

		case 5:
		// Scroll screens redraw only when a key moves them.
		case 12:
			return;

		case 11:
			cGame.update();
			return;

		case 16:
			// загрузка игры
			switch (idx) {
			case 0: {
				int h = gc.fontHeights[1] + 4;
				// iStep grows toward the row height through interpolate(), driving the loading
				// bar. Once it equals h, the battle is built on the next frame.
				gc.drawLoading(0, iStep);
				if (iStep == h) {
					idx++;
					break;
				}
				iStep = GameCanvas.interpolate(iStep, h);
				break;
			}

			default: {
				byte slot = iCurrCursor;
				// A root of 2 means the load came from the main menu, so menu resources are freed
				// and a new battle is created. When coming from a running game or from game over,
				// the existing battle is reused.
				if (btStack[0] == 2) {
					// из главного меню создаём новую игру
					releaseMidp();
					if (cGame != null) {
						cGame.release();
						cGame = null;
					}
					GameCanvas.collectGarbage();
					cGame = new BattleGame(gc, this, iSide);
				}
				// Receives either the mission picked on screen 10 or the negative load-slot code
				// set by select().
				cGame.setMissionId(slot);
				go((byte) 11);
				return;
			}
			}
			break;

		default: {
			int h = gc.fontHeights[1] + 4;
			int menuH = count * h;
			// Parsed as (320 - menuH) >> 1, which centres the box: 6 rows of 16 give 96 and a top
			// at 112.
			int itemY = 320 - menuH >> 1;

			// отрисовывая фоном игра или без
			if (cGame == null) {
				// The sound prompt is drawn on black, since the menu art loads only during the
				// intro.
				if (btStack[iStack] == 14) {
					gc.bufferGraphics.setColor(0x000000);
					gc.bufferGraphics.fillRect(0, 0, 240, 320);
				} else {
					drawBG();
				}
			} else {
				// Inside a battle the board stays visible behind the menu.
				cGame.drawBoard();
			}

			// отрисовываем поле меню, прямоуголь
			gc.bufferGraphics.setColor(0x000000);
			gc.bufferGraphics.fillRect(0, itemY, 240, menuH);
			gc.bufferGraphics.setColor(0x009600);
			gc.bufferGraphics.drawLine(0, itemY - 1, 240, itemY - 1);
			gc.bufferGraphics.drawLine(0, itemY + menuH, 240, itemY + menuH);

			// подложка выбраной строки
			drawHighlight(itemY + h * idx, h);

			// едем по строкам
			drawItems(itemY, h);

			// заголовок
			if (strText != null) {
				int ih = 0;
				if (bActive) {
					// An active screen slides its title bar in until the bar's lower edge reaches
					// h + 10.
					ih = h + 10;
				} else if (iStep == 0) {
					// заголовок убран
					if (bGoBack) {
						// Set by onSelect(): go back instead of selecting.
						bGoBack = false;
						done();
						// Leaves without drawing the title this frame, because done() has already
						// built the previous screen.
						break;
					}
					// The chosen item is acted on only after the title bar has slid back to 0.
					// keyPressed() just hides the title.
					select(iStr[idx]);
					return;
				}
				// iStep is the lower edge of the title bar, and interpolate() moves it toward ih
				// each frame.
				iStep = GameCanvas.interpolate(iStep, ih);
				gc.bufferGraphics.setColor(0x000000);
				gc.bufferGraphics.fillRect(0, iStep - h, 240, h);
				gc.bufferGraphics.setColor(0x009600);
				gc.bufferGraphics.drawLine(0, iStep - h - 1, 240, iStep - h - 1);
				gc.bufferGraphics.drawLine(0, iStep, 240, iStep);
				gc.drawString(false, strText, 120, iStep - h + 2,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		}
	}

	/**
	 * подсветка выбранного пункта
	 */
	private void drawHighlight(int at_y, int h) {
		boolean draw_mark = false;

		// The bar moves half the remaining distance each frame and snaps when it is less than 2
		// pixels away: from 100 to 140 it goes 120, 130, 135, 137, 138, 139, 140.
		if (highlightY != at_y) {
			if (Math.abs(highlightY - at_y) < 2) {
				highlightY = at_y;
			} else {
				// прыгаем в 1/2 расстояния
				highlightY = (highlightY + at_y) >> 1;
			}
		} else if (iStr[idx] < 0) {
			// у опции рисуем стрелки
			draw_mark = true;
		}

		gc.bufferGraphics.setColor(0x96a096);
		gc.bufferGraphics.fillRect(0, highlightY, 240, h);
		gc.bufferGraphics.setColor(0x009600);
		gc.bufferGraphics.drawLine(0, highlightY - 1, 240, highlightY - 1);
		gc.bufferGraphics.drawLine(0, highlightY + h, 240, highlightY + h);

		// Arrows flank the option's text 7 pixels outside its measured width, centred on the
		// 240-pixel screen, and appear only once the bar has settled.
		if (draw_mark) {
			int len = itemSprintf(iStr[idx]);
			int str_wid = GameCanvas.measureBytes(gc.byStrBuff, len);
			int at_y2 = at_y + (h >> 1);

			gc.bufferGraphics.setColor(0xffffff);
			gc.drawHatch(((240 - str_wid) >> 1) - 7, at_y2 - 1, 2, 4);
			gc.drawHatch(((str_wid + 240) >> 1) + 7, at_y2 - 1, 3, 4);
		}
	}

	/**
	 * окно с прокручиваемым текстом
	 */
	private void drawScroll() {
		drawBG();

		// закрашиваем рамку
		gc.bufferGraphics.setColor(0x000000);
		// A 200 by 280 black panel framed by four nested rectangles in different shades.
		gc.bufferGraphics.fillRect(20, 20, 200, 280);
		gc.bufferGraphics.setColor(0x007800);
		gc.bufferGraphics.drawRect(20, 20, 200, 280);
		gc.bufferGraphics.setColor(0x009600);
		gc.bufferGraphics.drawRect(21, 21, 198, 278);
		gc.bufferGraphics.setColor(0x007800);
		gc.bufferGraphics.drawRect(22, 22, 196, 276);
		gc.bufferGraphics.setColor(0x005000);
		gc.bufferGraphics.drawRect(23, 23, 194, 274);

		int y = 30;
		// стрелки прокрутки сверху и снизу
		gc.bufferGraphics.setColor((idx > 0) ? 0xffffff : 0x444444);
		gc.drawHatch(120, 30, 0, 5);
		y += 10;
		// Scroll arrows are white when scrolling that way is possible and grey otherwise.
		gc.bufferGraphics.setColor((idx + 22 < count) ? 0xffffff : 0x444444);
		// The down arrow sits below the 22nd line, using the same line step as the text loop.
		gc.drawHatch(120, 40 + (gc.fontHeights[1] + 3) * 22 - 3 + 10, 1, 5);

		// Draws at most 22 lines, starting from line idx.
		for (byte i = idx; i - idx < 22 && i < count; i++) {
			// wrapText fills iStr with start/end pairs, so line i uses entries 2i and 2i+1.
			String str = strText.substring(iStr[i << 1], iStr[(i << 1) + 1]);
			gc.drawString(false, str, 120, y, Graphics.TOP | Graphics.HCENTER);
			y += gc.fontHeights[1] + 3;
		}
	}

	/**
	 * сохранение настроек в rms
	 */
	public final void saveSettings() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("values", true);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bo);

			// Settings layout: flag byte (bit 0 vibration, bit 1 animation, bit 2 lock), volume, two
			// campaign bytes, then an int length and a UTF title per slot. loadSettings must read
			// it in the same order.
			int i = 0;
			// 0 0001
			i |= bVibration ? 0x01 : 0;
			// 0 0010
			i |= bAnimation ? 0x02 : 0; // 1 << 1
			// 0 0100
			i |= bLockMission ? 0x04 : 0; // 1 << 2

			ds.writeByte(i);
			ds.writeByte(iVolume);

			for (i = 0; i < 2; i++)
				ds.writeByte(iCampaignProgress[i]);

			// One length and one title per slot, in slot order, matching the layout of the packed
			// save record.
			for (i = 0; i < iSlotsCount; i++) {
				ds.writeInt(iSlotsLen[i]);
				ds.writeUTF(strSlotTitle[i]);
			}

			byte[] m = bo.toByteArray();
			// Like the saves store, this one holds a single record.
			if (rs.getNumRecords() == 0)
				rs.addRecord(m, 0, m.length);
			else
				rs.setRecord(rs.enumerateRecords(null, null, true)
						.nextRecordId(), m, 0, m.length);
		} catch (Exception e) {
			// нет настро и нету записи
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Closes a record store that was opened, also after a failed write.
	 */
	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * загрузка настроек
	 */
	private void loadSettings() {

		// Progress and slot lengths are cleared first, so with no stored record every slot counts
		// as empty; the boolean fields and the volume keep their initial values.
		iCampaignProgress[0] = 0;
		iCampaignProgress[1] = 0;
		// сброс внутренних слотов
		for (byte i = 0; i < iSlotsCount; i++)
			iSlotsLen[i] = 0;

		// If reading fails partway, the fields read so far keep the stored values and the rest
		// keep their defaults.
		try {
			// загружаем названия слотов и флагов параметров
			RecordStore rs = RecordStore.openRecordStore("values", true);
			if (rs.getNumRecords() == 1) {
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				ByteArrayInputStream bi = new ByteArrayInputStream(rs
						.getRecord(re.nextRecordId()));
				DataInputStream di = new DataInputStream(bi);

				// 0 0001
				int i = di.readByte();
				// The bits mirror saveSettings: 1 for vibration, 2 for animation, 4 for the
				// mission lock.
				bVibration = (i & 1) == 1;
				bAnimation = (i & 2) == 2;
				bLockMission = (i & 4) == 4;

				// громкость
				iVolume = di.readByte();

				for (i = 0; i < 2; i++) {
					iCampaignProgress[i] = di.readByte();
				}

				// счиытванеи строк
				for (i = 0; i < iSlotsCount; i++) {
					iSlotsLen[i] = di.readInt();
					strSlotTitle[i] = di.readUTF();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// все настройки будут по умолчанию
		}
	}

	public final void applyVolume() {
		// Volume 0 to 9 maps to player levels 0 to 90.
		if (vc != null)
			vc.setLevel(iVolume * 10);
	}

	public final void allowCampaign(byte cw, byte mission_id) {
		// Stored as a count: a mission_id of 2 gives 3, letting the picker offer missions 1 to 3.
		mission_id++;

		// Progress only grows, and the settings are written only when it does.
		if (iCampaignProgress[cw] < mission_id) {
			// разрешаем доступ к ¶статочным миссиям
			iCampaignProgress[cw] = mission_id;

			saveSettings();
		}
	}

	public final void releaseMidp() {
		// Frees the menu images and the music player before a battle is built; the intro reloads
		// both when it runs again.
		imgTitle = imgSplash = imgEntry = imgMenu = null;

		if (player != null) {
			player.close();
			player = null;
		}
	}
}
