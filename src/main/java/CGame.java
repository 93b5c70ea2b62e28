/*
 * Runs one turn-based battle on an isometric tile map, one frame per draw() call. A mission is
 * read either from a text resource, whose bytes are decoded by subtracting 'A', or from a saved
 * buffer. The state (loading, play, info, win, lose, next level, game end) chooses which routine
 * paints the frame. During play, the phase chooses how keys, the CPU side and tactEngine step
 * through selection, action, movement, attack and end of turn. Units and explosions live in fixed
 * pools, and per-side index lists in uIdx, with counts in uCount, name the live pool slots.
 * unitMap, moveWeights, moveGrid and the xTmp/yTmp/xMove/yMove buffers are shared scratch that
 * pathfinding, cursor marks, the loading title and the info window all overwrite, so each user
 * rebuilds what it reads; start() must come first, and loadMission fills the pools on first use
 * and sizes every per-map array before play begins.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class CGame {
  /**
   * Single MIDI player; sndLoad closes whatever it held before opening the next sound, so only one
   * sound is loaded at a time.
   */
  private Player snd;

  private CMenu Menu;
  private CCanvas Can;
  private CCursor Cursor;

  /**
   * Shared random source for explosion creation, damage shake offsets and crater choice.
   */
  public Random rand;
  /**
   * Zero-based mission number for a new mission; a negative value selects a saved-game slot, where
   * -1 means slot 0 (see loadMission), and loadMap then replaces it with the saved mission number.
   */
  private byte mission;
  /**
   * Holds no valid state until start() switches to STATE_LOADING.
   */
  private byte state = -1;

  public static final byte
      STATE_LOADING = 0,
      STATE_PLAY = 1,
      STATE_INFO = 3,
      STATE_OBJECTIVES = 4,
      STATE_WIN = 5,
      STATE_NEXT_LEVEL = 6,
      STATE_LOSE = 7,
      STATE_GAME_END = 8;
  /**
   * Sub-steps of STATE_PLAY; the same phase field is also reused as a plain step counter by the
   * loading, win, lose, next-level and game-end screens.
   */
  public static final byte
      PHASE_TURN = 0,
      PHASE_SEEK = 1,
      PHASE_SELECTION = 2,
      PHASE_ACTION = 3,
      PHASE_MOVING = 4,
      PHASE_MOVED = 5,
      PHASE_ATTACK = 6,
      PHASE_ENDTURN = 7,
      PHASE_DESTINATION = 8;
  /**
   * Reset to 0 by every setState, so each non-play screen starts its animation at step 0.
   */
  private byte phase;

  /**
   * Text currently shown: the turn banner, the end-turn prompt, or the wrapped info or objective
   * text whose line bounds are in strIdx.
   */
  private String text;
  /**
   * Position in Can.chars just past where IntToChars leaves its digits, so a number of len digits
   * occupies chars[chIdx - len .. chIdx - 1] and labels are written leftwards from there; it is
   * also subtracted from the screen width as the text wrap width.
   */
  private static final byte
      chIdx = 10;
  /**
   * Wrapped line bounds from Can.textPrepare: line i runs from strIdx[2i] to strIdx[2i + 1] in
   * text, so 50 entries hold 25 lines.
   */
  private int[] strIdx;
  private byte strCount;
  /**
   * Number of wrapped lines visible at once in the info and objective boxes; xanim is the index of
   * the first visible line.
   */
  private final byte maxStr;
  /**
   * Padding in pixels used throughout the text and window layouts.
   */
  public static final byte
      idh = 4;
  /**
   * True while an attack started during play is animating, so drawLevel adds the health bars and
   * damage numbers.
   */
  private boolean drawAtt;
  /**
   * Hit chance in percent of the selected unit against target, set by curTypeDefine or
   * inverseAttack and passed to CUnit.attack; it is shown as "Acc.:" in the bottom bar.
   */
  private byte attCh;
  /**
   * Side controlled by the human; every other side is run by tactAI.
   */
  private byte comPlayer;
  private byte comCount;
  /**
   * Side whose turn it is; even values are announced as the Allied turn and odd ones as the Axis
   * turn.
   */
  private byte comTurn;
  /**
   * Cursor position saved per side when its turn ends, restored or sought when that side's turn
   * begins.
   */
  private byte[][] comCursor;
  /**
   * Facing of the selected unit before it moves, put back if the move is cancelled in PHASE_MOVED.
   */
  private byte unitSide;
  private static final byte
      maxUnits = 40;
  /**
   * Fixed unit pool; a slot whose health is 0 is taken as free by getDeadUnit.
   */
  private CUnit[] Units;
  /**
   * Per-side lists of pool indices; only the first uCount[com] entries of each row are live, and
   * each row holds maxUnits / comCount entries.
   */
  private byte[][] uIdx;
  private byte[] uCount;

  /**
   * Pool index of the unit taking its action, or -1 when none.
   */
  private byte selected;
  /**
   * Pool index of the unit under the cursor (or the unit being attacked), or -1 when none.
   */
  private byte target;
  /**
   * One byte per map cell: a pool index (0 or more) where a unit stands, -1 for a cell the
   * selected unit can reach, -2 for a cell on the path to the cursor, -3 for anything else; -1 and
   * -2 also index imgToolTile when drawn.
   */
  private byte[] unitMap;

  private static final byte
      maxExp = 20;
  /**
   * Fixed explosion pool; a slot whose dead flag is set is free for createExp and createDebris.
   */
  private CExplosion[] Explosion;

  /**
   * Tile size in pixels: 44 wide and 22 high, so half a tile step is hCell horizontally and hCell
   * / 2 vertically.
   */
  public static final int
      wCell = 11 << 2,
      hCell = 11 << 1;
  /**
   * General animation counters, zeroed by every setState and setPhase; xanim also serves as the
   * first visible text line in info and objective screens.
   */
  private int xanim;
  private int yanim;
  public static final byte
      frames = 4,
      vx = 5,
      vy = 2;
  private static final byte
      imgCount = 34;
  /**
   * Tile images indexed directly by the raw tile code stored in Map.
   */
  private Image[] imgLand;
  private Image[] imgTools;
  private Image[] imgToolTile;
  public static final byte
      LAND_GROUND = 0,
      LAND_WATER = 1,
      LAND_EXPLOSED = 2,
      LAND_TRENCH = 3,
      LAND_ROAD = 4,
      LAND_BRIDGE = 5,
      LAND_WOOD = 6,
      LAND_ROCK = 7,
      LAND_AIRPORT = 8,
      LAND_BUILDING = 9,
      landTypes = 10;
  /**
   * Defence bonus per land type, indexed by getLandType; water gives -3, trench 7, airport 8.
   */
  private static final byte[] landDef = new byte[]{2, -3, 3, 7, 0, 0, 5, 6, 8, 9};
  /**
   * Lower bound tile code of each land type: type j covers codes from landType[j] up to landType[j
   * + 1] - 1, e.g. code 20 lies in 18..23 and is LAND_ROAD.
   */
  public static final byte[] landType = new byte[]{0, 1, 14, 17, 18, 24, 26, 27, 28, 30, 34};
  private byte wMap;
  private byte hMap;
  private int mapSize;
  /**
   * Raw tile codes in row-major order, cell (x, y) at y * wMap + x.
   */
  private byte[] Map;
  /**
   * 0 while the CPU is still deciding its next step; non-zero while the cursor replays a path
   * planned by goTo before the action is triggered.
   */
  private byte phaseAI;
  /**
   * Path cost per cell from the selected unit, where 1000 marks a cell not yet reached.
   */
  private int[] moveWeights;
  /**
   * Scratch cell list: the path built by getTrajectory, partial paths inside moveSearch, and the
   * title length in the loading screen.
   */
  private byte[] xTmp, yTmp;
  private int steps;
  /**
   * Cursor cell when the unit was selected, i.e. the unit's start cell, used to put the unit back
   * if its move is cancelled.
   */
  private byte xSel;
  private byte ySel;
  /**
   * Planned cell sequence of length moveSteps, either for the moving unit or for the cursor in
   * goTo; drawInfo also borrows xMove for unit stats.
   */
  private byte[] xMove, yMove;
  private int moveSteps;
  /**
   * Reachable destination cells from getPossibleMoves, mmCount of them; the CPU refers to moves by
   * their index here.
   */
  private byte[][] moveGrid;
  private byte mmCount;
  /**
   * Next entry of xMove that moveCursor will send the cursor to.
   */
  private byte curStep;
  /**
   * Position within uIdx[comTurn] of the unit last jumped to with the star or pound keys.
   */
  private byte fastSelection;
  /**
   * True until loadMission has created the pools and loaded images once.
   */
  private boolean firstLoad;
  /**
   * Set for a fresh mission so the loading screen ends in the objectives window, whose dismissal
   * then shows the destination cell.
   */
  private boolean showObjectives;
  /**
   * Set by cpuMove when it fell back to cpuAnyAttackPosition, which makes cpuAttack accept targets
   * with negative scores.
   */
  private boolean cpuAnyAttack;

  /**
   * Sets up the two-side defaults; the map arrays stay null and the Units and Explosion slots stay
   * empty until loadMission runs loadImages and loadLevel.
   */
  public CGame(CCanvas canvas, CMenu Menu, byte company) {
    strIdx = new int[50];
    strCount = 0;
    maxStr = 5;
    drawAtt = false;
    attCh = 0;
    comPlayer = 0;
    comCount = 2;
    comTurn = 0;
    comCursor = new byte[comCount][2];
    unitSide = 0;
    Units = new CUnit[maxUnits];
    uIdx = new byte[comCount][maxUnits / comCount];
    uCount = new byte[comCount];
    selected = 0;
    target = 0;
    unitMap = null;
    Explosion = new CExplosion[maxExp];
    xanim = 0;
    yanim = 0;
    imgLand = new Image[imgCount];
    imgTools = new Image[2];
    imgToolTile = new Image[3];
    wMap = hMap = 0;
    mapSize = 0;
    Map = null;
    phaseAI = 0;
    moveWeights = null;
    xTmp = yTmp = null;
    steps = 0;
    xSel = 0;
    ySel = 0;
    xMove = yMove = null;
    moveSteps = 0;
    moveGrid = new byte[70][2];
    mmCount = 0;
    curStep = 0;
    fastSelection = 0;
    firstLoad = true;
    showObjectives = false;
    cpuAnyAttack = false;
    Can = canvas;
    this.Menu = Menu;
    comPlayer = company;
    firstLoad = true;
    Cursor = new CCursor(Can);
    rand = new Random();
  }

  /**
   * Only records the mission and enters the loading state; the work is spread over later frames in
   * drawLoading.
   */
  public void start(byte _mission) {
    mission = _mission;
    setState(STATE_LOADING);
  }

  /**
   * Rebuilds all per-map data for a new level from mapData: old arrays are dropped, loadMap parses
   * the buffer and sets the map size, and then every scratch array is sized to that map. Each
   * side's saved cursor starts on its first listed unit, so every side must have at least one unit
   * in the data, and the human side's cursor becomes the live one.
   */
  public void loadLevel(byte[] mapData) {
    freeMem();
    loadMap(mapData);
    moveWeights = new int[mapSize];
    xTmp = new byte[mapSize];
    yTmp = new byte[mapSize];
    xMove = new byte[mapSize];
    yMove = new byte[mapSize];
    comCursor = new byte[comCount][2];
    for (int i = 0; i < comCount; ++i) {
      comCursor[i][0] = Units[uIdx[i][0]].xMap;
      comCursor[i][1] = Units[uIdx[i][0]].yMap;
    }

    Cursor.x = comCursor[comPlayer][0];
    Cursor.y = comCursor[comPlayer][1];
    curTypeDefine();

    // Clears explosions left from the previous level so none keep drawing on the new map.
    for (int i = 0; i < maxExp; ++i) {
      Explosion[i].dead = true;
    }
    selected = -1;
  }

  /**
   * Returns the first pool slot with zero health; when every slot is alive it returns 0.
   */
  private int getDeadUnit() {
    for (int i = 0; i < maxUnits; ++i) {
      if (Units[i].health == 0) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Creates a unit in a free pool slot and appends it to side com's list, so the new unit is drawn
   * and updated from the next frame.
   */
  private CUnit addUnit(int com, byte type, byte count, int x, int y) {
    int u = getDeadUnit();
    Units[u].create(this, com, type, count, x, y);
    uIdx[com][uCount[com]] = (byte) u;
    ++uCount[com];
    return Units[u];
  }

  /**
   * Handles the two soft keys: key true acts like the fire key, key false backs out of the current
   * step. In PHASE_MOVED it undoes the move by putting the unit back at xSel/ySel with its old
   * facing, and sets phase directly instead of through setPhase, so selected and moveGrid stay
   * valid and the reachable cells can be marked again.
   */
  public void commandAction(boolean key) {
    if (key) {
      keyPressed(CCanvas.KEY_NUM5);
    } else {
      switch (state) {
        case STATE_PLAY:
          if (!Cursor.active) {
            return;
          }
          switch (phase) {
            case PHASE_SELECTION:
              Menu.setType((byte) 4);
              break;
            case PHASE_ACTION:
              steps = 0;
              setPhase(PHASE_SELECTION);
              break;
            case PHASE_MOVED:
              Units[selected].xMap = xSel;
              Units[selected].yMap = ySel;
              Units[selected].setSide(unitSide);
              createUnitsMap();

              phase = PHASE_ACTION;
              createMoveMap();
              curTypeDefine();
              break;
            case PHASE_ENDTURN:
              setPhase(PHASE_SELECTION);
              break;
          }
          break;
        case STATE_INFO:
        case STATE_OBJECTIVES:
          keyPressed(CCanvas.KEY_NUM5);
          break;
      }
    }
  }

  /**
   * Dispatches a key press by state and phase; during the CPU's turn, or while the cursor is
   * inactive, play keys are ignored.
   */
  public void keyPressed(int KeyCode) {
    int gameAction = Can.getGameAction(KeyCode);

    switch (state) {
      case STATE_PLAY:
        if (comTurn != comPlayer || !Cursor.active) {
          return;
        }
        switch (phase) {
          case PHASE_SELECTION:
            switch (KeyCode) {
              case CCanvas.KEY_NUM1:
              case CCanvas.KEY_NUM3:
                if (target != -1) {
                  setState(STATE_INFO);
                }
                break;
              // Star and pound cycle through the current side's units; they return so the key is
              // not also read as a direction.
              case CCanvas.KEY_STAR:
                switchUnit(fastSelection - 1);
                return;
              case CCanvas.KEY_POUND:
                switchUnit(fastSelection + 1);
                return;
            }
          // PHASE_SELECTION has no break above, so after the number keys the arrow keys move the
          // cursor in selection as well.
          case PHASE_ACTION:
          case PHASE_MOVED:
            // the map is isometric: screen directions map onto diagonal map axes
            switch (gameAction) {
              case CCanvas.UP:
                if (Cursor.x < wMap - 1) {
                  Cursor.setMoveDir(gameAction);
                }
                break;
              case CCanvas.LEFT:
                if (Cursor.y > 0) {
                  Cursor.setMoveDir(gameAction);
                }
                break;
              case CCanvas.RIGHT:
                if (Cursor.y < hMap - 1) {
                  Cursor.setMoveDir(gameAction);
                }
                break;
              case CCanvas.DOWN:
                if (Cursor.x > 0) {
                  Cursor.setMoveDir(gameAction);
                }
                break;
              case CCanvas.FIRE:
                // Fire is taken only when the cursor is not sliding, so the action applies to the
                // cell it has settled on.
                if (Cursor.moveDir == -1) {
                  cursorAction();
                }
                break;
            } //switch(gameAction)
            break;
          case PHASE_ENDTURN:
            if (gameAction == CCanvas.FIRE) {
              setPhase(PHASE_TURN);
            }
            break;
        } // switch(phase)
        break;
      case STATE_INFO:
      case STATE_OBJECTIVES:
        // The info and objective screens are not repainted by draw(), so scrolling redraws the
        // window right away.
        switch (gameAction) {
          case CCanvas.UP:
            if (xanim > 0) {
              --xanim;
              if (state == STATE_INFO) {
                drawInfo();
              } else {
                drawObjectives();
              }
            }
            break;
          case CCanvas.DOWN:
            // Scrolls down only while a line below the visible five remains, e.g. with 8 lines
            // xanim can reach 3.
            if (xanim + maxStr < strCount) {
              ++xanim;
              if (state == STATE_INFO) {
                drawInfo();
              } else {
                drawObjectives();
              }
            }
            break;
          case CCanvas.FIRE:
            setState(STATE_PLAY);

            if (showObjectives) {
              showObjectives = false;
              // After the objectives of a fresh mission the cursor jumps to the mission's
              // destination cell; yanim is set after setPhase because setPhase zeroes it, and
              // tactEngine blinks the cursor there until xanim reaches 30.
              if (setCur2Dest()) {
                setPhase(PHASE_DESTINATION);
                yanim = 30;
              }
            }

            break;
        }
        break;
    }
  }

  public void keyReleased(int keyCode) {
  }

  /**
   * Wraps n into the current side's list: below 0 goes to the last unit, past the end goes to the
   * first, e.g. with 3 units pressing pound at 2 gives 0. The cursor jumps to that unit and is
   * marked as a selectable unit without running curTypeDefine.
   */
  private void switchUnit(int n) {
    if (n < 0) {
      n = uCount[comTurn] - 1;
    } else if (n >= uCount[comTurn]) {
      n = 0;
    }

    fastSelection = (byte) n;
    byte u = uIdx[comTurn][fastSelection];
    target = u;
    Cursor.x = Units[target].xMap;
    Cursor.y = Units[target].yMap;
    Cursor.type = -1;
  }

  /**
   * Carries out what curTypeDefine decided the cursor cell offers. -2 and -3 mean nothing to act
   * on, so fire ends the unit's step or the turn. -1 selects, 1 moves along the marked path, 0, 2
   * and 3 attack. 4 turns the cell under the selected unit into the trench tile, gives the unit
   * the trench defence of 7 and ends its action.
   */
  private void cursorAction() {
    switch (Cursor.type) {
      case -3:
      case -2:
        switch (phase) {
          case PHASE_SELECTION:
            setPhase(PHASE_ENDTURN);
            break;
          case PHASE_MOVED:
            Units[selected].moveMade = true;
            setPhase(PHASE_SELECTION);
            break;
          case PHASE_ENDTURN:
            setPhase(PHASE_TURN);
            break;
        }
        break;
      case -1:
        setPhase(PHASE_ACTION);
        break;
      case 0:
      case 2:
      case 3:
        attackPrepare();
        break;
      case 1:
        setPhase(PHASE_MOVING);
        break;
      case 4: {
        int cp = Units[selected].yMap * wMap + Units[selected].xMap;
        Map[cp] = landType[3];
        Units[selected].landDef = landDef[3];
        Units[selected].moveMade = true;
        setPhase(PHASE_SELECTION);
      }
      break;
    } //switch(Cursor.type)
  }

  /**
   * Acts only with a positive hit chance: the attacker turns to face the target, the target is
   * moved to the end of its side's list, and the attack phase plays the hit.
   */
  private void attackPrepare() {
    if (attCh > 0) {
      Units[selected].setSide(Units[target]);

      change(target);
      setPhase(PHASE_ATTACK);
    }
  }

  /**
   * Switching state always resets phase, the animation counters and text, so each screen starts
   * from step 0. Info and objective screens wrap their text to the screen width minus chIdx and
   * are painted once here, since draw() does not repaint them.
   */
  public void setState(byte state) {
    phase = 0;
    this.state = state;
    xanim = yanim = 0;
    text = null;

    switch (this.state) {
      case STATE_PLAY:
        setPhase(PHASE_SELECTION);
        break;
      case STATE_INFO:
        text = Units[target].getInfo();
        strCount = Can.textPrepare(text, Can.xBorder - chIdx, strIdx);
        drawInfo();
        break;
      case STATE_OBJECTIVES:
        text = objText(mission);
        strCount = Can.textPrepare(text, Can.xBorder - chIdx, strIdx);
        drawLevel();
        drawObjectives();
        break;
      case STATE_LOSE:
        sndLoad(2);
        sndPlay();
        break;
    }
  }

  /**
   * Puts the cursor on the mission's destination cell and returns true; only company 0 missions 0
   * and 1, and company 1 mission 20 at cell (0, 0), have one. Company 0 mission 0's cell (8, 2)
   * matches the position win() checks for that mission.
   */
  private boolean setCur2Dest() {
    byte x = 0, y = 0;

    switch (comPlayer) {
      case 0: {
        switch (mission) {
          case 0:
            x = 8;
            y = 2;
            break;
          case 1:
            x = 1;
            y = 1;
            break;
          default:
            return false;
        }
      }
      break;
      case 1: {
        switch (mission) {
          case 20:
            break;
          default:
            return false;
        }
      }
      break;
    }

    Cursor.x = x;
    Cursor.y = y;
    return true;
  }

  /**
   * For company 0 mission 9 the mission is lost when the unit at the head of side 1's list has no
   * health left; case 9 then falls through to the general rule that the human side has no units.
   */
  private boolean lose() {
    switch (comPlayer) {
      case 0:
        switch (mission) {
          case 9:
            if (Units[uIdx[1][0]].health <= 0) {
              return true;
            }
          default:
            return uCount[comPlayer] <= 0;
        }
    }
    return uCount[comPlayer] <= 0;
  }

  /**
   * Victory rules per company and mission. Missions 0 and 1 of company 0 test the position of pool
   * slot 0, and mission 0 also needs side 1 wiped out. Mission 9 is won when side 1 is down to one
   * unit of type 5. Every other mission is won when the opposing side has no units.
   */
  private boolean win() {
    switch (comPlayer) {
      case 0:
        switch (mission) {
          case 0:
            if (Units[0].xMap >= 8 && Units[0].yMap == 2 && uCount[1] == 0) {
              return true;
            }
            break;
          case 1:
            if (Units[0].xMap >= 1 && Units[0].yMap == 1) {
              return true;
            }
            break;
          case 9:
            if (uCount[1] == 1 && Units[uIdx[1][0]].type == 5) {
              return true;
            }
            break;
          default:
            if (uCount[1] == 0) {
              return true;
            }
        }
        break;
      case 1:
        switch (mission) {
          default:
            if (uCount[0] == 0) {
              return true;
            }
        }
        break;
    }

    return false;
  }

  /**
   * Entering any phase deactivates the cursor, zeroes the animation counters and the CPU step, and
   * rebuilds unitMap from unit positions, which clears all move marks; each case then turns on
   * only what it needs.
   */
  private void setPhase(byte phase) {
    Cursor.active = false;
    this.phase = phase;
    xanim = yanim = 0;
    phaseAI = 0;
    createUnitsMap();

    switch (this.phase) {
      case PHASE_TURN:
        // The outgoing side's units may act again on its next turn.
        for (int i = 0; i < uCount[comTurn]; ++i) {
          Units[uIdx[comTurn][i]].moveMade = false;
        }

        comCursor[comTurn][0] = Cursor.x;
        comCursor[comTurn][1] = Cursor.y;

        // Advances to the next side that still has units, wrapping after the last; at least one
        // side must have units or this loop does not end.
        do {
          ++comTurn;
          if (comTurn >= comCount) {
            comTurn = 0;
          }
        } while (uCount[comTurn] <= 0);

        if (comTurn % 2 == 0) {
          text = "Allied turn";
        } else {
          text = "Axis turn";
        }

        selected = -1;
        break;
      case PHASE_SEEK:
        goTo(comCursor[comTurn][0], comCursor[comTurn][1]);
        Cursor.active = true;
        break;
      case PHASE_SELECTION:
        // Loss is checked before victory, so if both sides are wiped out at once the mission
        // counts as failed.
        if (lose()) {
          setState(STATE_LOSE);
        } else if (win()) {
          setState(STATE_WIN);
        } else {
          selected = -1;
          Cursor.active = true;
          curTypeDefine();
        }
        break;
      case PHASE_ACTION:
        Cursor.active = true;
        // The unit under the cursor becomes the mover; its start cell is kept in xSel/ySel and
        // getMoveMap floods the cells it can reach this turn.
        selected = target;
        change(selected);
        xSel = Cursor.x;
        ySel = Cursor.y;
        getMoveMap(Units[selected]);
        createMoveMap();
        curTypeDefine();
        break;
      case PHASE_MOVING:
        unitSide = Units[selected].getSide();
        // getTrajectory lists cells from the cursor back toward the unit, not including the unit's
        // own cell; reversing them gives the walk order, e.g. unit at (2,2) and cursor at (4,2)
        // gives xTmp (4,3) and xMove (3,4) on x.
        getTrajectory(Units[selected].xMap, Units[selected].yMap);
        for (int i = 0; i < steps; ++i) {
          xMove[i] = xTmp[steps - 1 - i];
          yMove[i] = yTmp[steps - 1 - i];
        }
        moveSteps = steps;
        addTrajectory(Units[selected]);
        Cursor.type = -2;
        break;
      case PHASE_MOVED:
        // Clearing steps stops createMoveMap from drawing a stale path; curTypeDefine then works
        // out what the cursor offers at the unit's new cell.
        steps = 0;
        curTypeDefine();
        Cursor.active = true;
        break;
      case PHASE_ATTACK:
        // xanim starts the target's shake amplitude at 20 and yanim counts the attack frames, both
        // driven by tactEngine and read by drawDamage; effects and damage numbers appear only
        // during play.
        xanim = 20;
        drawAtt = state == STATE_PLAY;
        attackUnit(Units[selected], Units[target], state == STATE_PLAY);
        break;
      case PHASE_ENDTURN:
        Cursor.active = true;
        text = "End turn?";
        break;
    }
  }

  /**
   * Applies the attack, then, when effects are on and the attacker's ATTACK is positive, plays the
   * loaded sound and shows a hit above a surviving target or the full explosion when its count
   * reached 0.
   */
  private void attackUnit(CUnit A, CUnit B, boolean fx) {
    A.attack(B, attCh);

    if (fx && A.ATTACK > 0) {
      sndPlay();
      if (B.count > 0) {
        createExp((byte) 0, B.xScr, B.yScr - (hCell >> 1), 0, maxExp, 0, true);
      } else {
        unitExplode(B);
      }
    }
  }

  /**
   * Draws live explosions in pool range [start, end); drawLevel calls it once before and once
   * after the unit layer with drop false and true.
   */
  private void drawExplosion(int start, int end, boolean drop) {
    for (int i = start; i < end; ++i) {
      if (!Explosion[i].dead) {
        Explosion[i].draw(Can.scrGrap, drop);
      }
    }
  }

  /**
   * Swaps unit u with the last live entry of its side's list, so u ends up last; if u is not in
   * the list, only an error line is printed.
   */
  private void change(byte u) {
    byte com = Units[u].getCom();

    for (int i = 0; i < uCount[com]; ++i) {
      if (uIdx[com][i] == u) {
        uIdx[com][i] = uIdx[com][uCount[com] - 1];
        uIdx[com][uCount[com] - 1] = u;
        return;
      }
    }

    System.err.println("CGame.change() error!");
  }

  /**
   * Paints one frame for the current state; STATE_INFO and STATE_OBJECTIVES have no case, so
   * whatever their window last painted stays in the screen buffer.
   */
  public void draw() {
    switch (state) {
      case STATE_LOADING:
        drawLoading();
        break;
      case STATE_PLAY:
        tact();
        drawLevel();
        drawInterface();
        break;
      case STATE_LOSE:
        drawLose();
        break;
      case STATE_WIN:
        drawWin();
        break;
      case STATE_NEXT_LEVEL:
        drawNextLevel();
        break;
      case STATE_GAME_END:
        drawGameEnd();
        break;
    }
  }

  /**
   * End-of-campaign sequence driven by phase. Step 0 frees the game images and sound and loads the
   * side's victory picture into imgTools[0]. Step 1 closes black bars from top and bottom at 10
   * pixels per frame. Step 2 opens bars from the sides over the picture and text. Step 3 waits
   * past 150 frames, then unlocks and saves the menu values and returns to menu type 0.
   */
  private void drawGameEnd() {
    switch (this.phase) {
      case 0:
        release();

        try {
          imgTools[0] = Image.createImage("/img/win" + comPlayer + ".png");
        } catch (Exception e) {
          System.err.println("CGame.drawGameEnd(): " + e.toString());
        }

        ++this.phase;
        break;
      case 1:
        yanim += 10;
        if (yanim < (Can.yBorder >> 1)) {
          Can.scrGrap.setColor(0x000000);
          Can.scrGrap.fillRect(0, 0, Can.xBorder, yanim);
          Can.scrGrap.fillRect(0, Can.yBorder - yanim, Can.xBorder, yanim);

          Can.scrGrap.setColor(0x009600);
          Can.scrGrap.drawLine(0, yanim, Can.xBorder, yanim);
          Can.scrGrap.drawLine(0, Can.yBorder - yanim, Can.xBorder, Can.yBorder - yanim);
        } else {
          Can.scrGrap.setColor(0x000000);
          Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
          yanim = Can.xBorder >> 1;
          ++this.phase;
        }
        break;
      case 2:
        yanim -= 10;

        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
        Can.scrGrap.drawImage(imgTools[0], Can.xBorder >> 1, Can.yBorder, Graphics.HCENTER | Graphics.BOTTOM);

        Can.drawString(false, "Congratulations!", Can.xBorder >> 1, 8, Graphics.HCENTER | Graphics.VCENTER);
        Can.drawString(false, "Because of you", Can.xBorder >> 1, 22, Graphics.HCENTER | Graphics.VCENTER);
        Can.drawString(false, "it was possible", Can.xBorder >> 1, 32, Graphics.HCENTER | Graphics.VCENTER);
        Can.drawString(false, "to win the war.", Can.xBorder >> 1, 42, Graphics.HCENTER | Graphics.VCENTER);
        Can.drawString(false, "The enemy is", Can.xBorder >> 1, 52, Graphics.HCENTER | Graphics.VCENTER);
        Can.drawString(false, "finally\u00A0defeated.", Can.xBorder >> 1, 62, Graphics.HCENTER | Graphics.VCENTER);

        if (yanim > 0) {
          Can.scrGrap.setColor(0x000000);
          Can.scrGrap.fillRect(0, 0, yanim, Can.yBorder);
          Can.scrGrap.fillRect(Can.xBorder - yanim, 0, yanim, Can.yBorder);

          Can.scrGrap.setColor(0x009600);
          Can.scrGrap.drawLine(yanim, 0, yanim, Can.yBorder);
          Can.scrGrap.drawLine(Can.xBorder - yanim, 0, Can.xBorder - yanim, Can.yBorder);
        } else {
          yanim = 0;
          ++this.phase;
        }

        break;
      case 3:
        ++yanim;

        if (yanim > 150) {
          imgLand[0] = null;
          Menu.Locked = false;
          Menu.saveValues();
          Menu.setType((byte) 0);
        }
        break;
    }
  }

  /**
   * Mission-failed banner over the still-animated map: a centre line, then a band opening 4 pixels
   * per frame until it is taller than two big-font lines plus 6, then a hold of about 50 frames
   * before switching the menu to type 15.
   */
  private void drawLose() {
    final int yBorder = (Can.strH[0] << 1) + 6;
    tactUnits();
    drawLevel();

    switch (phase) {
      case 0:
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, Can.yBorder >> 1, Can.xBorder, Can.yBorder >> 1);
        xanim = 0;
        ++phase;
        break;
      case 1:
        xanim += 4;
        // The clip keeps the text inside the band while it is still opening.
        Can.scrGrap.setClip(0, (Can.yBorder - xanim) >> 1, Can.xBorder, xanim);
        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, (Can.yBorder - xanim) >> 1, Can.xBorder, xanim);
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, (Can.yBorder - xanim) >> 1, Can.xBorder, (Can.yBorder - xanim) >> 1);
        Can.scrGrap.drawLine(0, (Can.yBorder + xanim) >> 1, Can.xBorder, (Can.yBorder + xanim) >> 1);
        Can.drawString(true, "MISSION", Can.xBorder >> 1, (Can.yBorder >> 1) - Can.strH[0] - 1, Graphics.HCENTER | Graphics.TOP);
        Can.drawString(true, "FAILED", Can.xBorder >> 1, (Can.yBorder >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
        Can.scrGrap.setClip(0, 0, Can.xBorder, Can.yBorder);

        if (xanim > yBorder) {
          xanim = 0;
          ++phase;
        }
        break;
      case 2:
        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, (Can.yBorder - yBorder) >> 1, Can.xBorder, yBorder);
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, (Can.yBorder - yBorder) >> 1, Can.xBorder, (Can.yBorder - yBorder) >> 1);
        Can.scrGrap.drawLine(0, (Can.yBorder + yBorder) >> 1, Can.xBorder, (Can.yBorder + yBorder) >> 1);
        Can.drawString(true, "MISSION", Can.xBorder >> 1, (Can.yBorder >> 1) - Can.strH[0] - 1, Graphics.HCENTER | Graphics.TOP);
        Can.drawString(true, "FAILED", Can.xBorder >> 1, (Can.yBorder >> 1) + 1, Graphics.HCENTER | Graphics.TOP);

        ++xanim;
        if (xanim > 50) {
          Menu.setType((byte) 15);
        }

        break;
    }
  }

  /**
   * Paints the isometric view around the cursor in two row-by-row passes over the same staggered
   * window. The first pass draws ground tiles, reachable and path marks, and the frame on the
   * selected unit. The second pass draws tall tiles and units, so nearer rows cover farther ones.
   * Cursor.dx/dy shift the whole view while the cursor slides.
   */
  public void drawLevel() {
    int xl = Can.xBorder >> 1;
    int yl = (Can.yBorder + hCell - 28) >> 1;

    // Row 0 starts at map cell (Cursor.x + 2, Cursor.y - 5); within a row each column adds 1 to
    // both x and y and moves one tile width right on screen.
    int xc = Cursor.x + 2;
    int yc = Cursor.y - 5;
    int x = xl - 66 + Cursor.dx;
    int y = yl - 77 + Cursor.dy;
    int xCount = 4;
    for (int row = 0, yCount = 15; row < yCount; ++row) {
      for (int col = 0; col < xCount; ++col) {
        int xt = xc + col;
        int yt = yc + col;
        int x1 = x + col * wCell;
        int y1 = y;

        // Cells outside the map get the plain border tile, so the view is always filled.
        if (xt >= 0 && xt < wMap && yt >= 0 && yt < hMap) {
          int p = yt * wMap + xt;
          drawTile(false, p, x1, y1);
          byte unit = unitMap[p];
          // Values -1 and -2 draw the reachable or path overlay tile; -3 draws nothing extra.
          if (unit > -3 && unit < 0) {
            Can.scrGrap.drawImage(imgToolTile[-unit], x1, y1, Graphics.HCENTER | Graphics.BOTTOM);
          } else if (selected == unit && (phase == PHASE_ACTION || phase == PHASE_MOVED)) {
            Can.scrGrap.setColor(0x00ff00);
            Cursor.drawRect(Can.scrGrap, x1, y1);
          }
        } else {
          Can.scrGrap.drawImage(imgToolTile[0], x1, y1, Graphics.HCENTER | Graphics.BOTTOM);
        }
      }

      // Rows alternate between 4 and 5 tiles: after an even row the next starts one map x lower
      // and half a tile left, after an odd row one map y higher and half a tile right, and every
      // row moves down hCell / 2 pixels.
      if (row % 2 == 0) {
        ++xCount;
        --xc;
        x -= hCell;
        y += hCell >> 1;
      } else {
        --xCount;
        ++yc;
        x += hCell;
        y += hCell >> 1;
      }
    }

    drawExplosion(0, maxExp, false);

    boolean cursor = false;
    if (state == STATE_PLAY) {
      switch (phase) {
        case PHASE_TURN:
        case PHASE_MOVING:
        case PHASE_ATTACK:
        case PHASE_ENDTURN:
          break;
        case PHASE_DESTINATION:
          // In PHASE_DESTINATION the cursor blinks, visible for 5 frames and hidden for the next
          // 5.
          if ((xanim / 5) % 2 == 0) {
            cursor = true;
            Cursor.draw(Can.scrGrap, xl, yl, false);
          }
          break;
        default:
          cursor = true;
          Cursor.draw(Can.scrGrap, xl, yl, false);
          break;
      }
    }

    xc = Cursor.x + 2;
    yc = Cursor.y - 5;
    x = xl - 66 + Cursor.dx;
    y = yl - 77 + Cursor.dy;
    // The second pass runs 16 rows instead of 15, one row more than the ground pass.
    for (int row = 0, xCount2 = 4, yCount = 8 << 1; row < yCount; ++row) {
      for (int col = 0; col < xCount2; ++col) {
        int xt = xc + col;
        int yt = yc + col;

        if (xt >= 0 && xt < wMap && yt >= 0 && yt < hMap) {
          int x1 = x + col * wCell;
          int y1 = y;
          int p = yt * wMap + xt;
          drawTile(true, p, x1, y1);

          byte u = unitMap[p];
          if (u >= 0) {
            Units[u].draw(Can, x1, y1);
          }
        }
      }

      if (row % 2 == 0) {
        ++xCount2;
        --xc;
        x -= hCell;
        y += hCell >> 1;
      } else {
        --xCount2;
        ++yc;
        x += hCell;
        y += hCell >> 1;
      }
    }

    drawExplosion(0, maxExp, true);

    if (cursor) {
      Cursor.draw(Can.scrGrap, xl, yl, true);
    }

    if (drawAtt) {
      drawDamage();
    }

    drawFastInfo();
  }

  /**
   * The turn banner shows in PHASE_TURN, the soft-key icons in PHASE_MOVED, and both in
   * PHASE_ENDTURN.
   */
  private void drawInterface() {
    boolean drawAsk = false;
    boolean drawText = false;

    switch (phase) {
      case PHASE_TURN:
        drawText = true;
        break;
      case PHASE_MOVED:
        drawAsk = true;
        break;
      case PHASE_ENDTURN:
        drawAsk = true;
        drawText = true;
        break;
    }

    if (drawAsk) {
      drawAsk();
    }
    if (drawText) {
      drawTextLine(text, true, Can.xBorder >> 1);
    }
  }

  /**
   * Marks every cell empty, then writes each listed unit's pool index at its position; any move
   * marks are lost, so callers run createMoveMap again when they need them.
   */
  private void createUnitsMap() {
    byte com;
    for (int i = 0; i < mapSize; ++i) {
      unitMap[i] = -3;
    }

    for (com = 0; com < comCount; ++com) {
      for (int i = 0; i < uCount[com]; ++i) {
        byte u = uIdx[com][i];
        int ut = Units[u].yMap * wMap + Units[u].xMap;
        unitMap[ut] = u;
      }
    }
  }

  /**
   * Every reachable cell is first reset to -1, which also erases an older path, and only then are
   * the current path cells marked -2, so the marks always show the latest path.
   */
  private void createMoveMap() {
    int count = 0;
    for (int i = 0; i < mmCount; ++i) {
      int u = moveGrid[i][1] * wMap + moveGrid[i][0];
      unitMap[u] = -1;
    }

    for (int i = 0; i < steps; ++i) {
      int u = yTmp[i] * wMap + xTmp[i];
      // Path cells holding a unit keep the unit index so the unit still draws.
      if (unitMap[u] < 0) {
        unitMap[u] = -2;
      }
    }
  }

  private void drawAsk() {
    Can.scrGrap.drawImage(imgTools[0], 0, Can.yBorder - 2, Graphics.LEFT | Graphics.BOTTOM);
    Can.scrGrap.drawImage(imgTools[1], Can.xBorder, Can.yBorder - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }

  /**
   * Draws str in a black band centred vertically, one font height plus 4 pixels tall, with green
   * lines above and below; it draws nothing while text is null.
   */
  private void drawTextLine(String str, boolean bigFont, int x) {
    if (text == null) {
      return;
    }

    final int yb = 2;
    int ys = (bigFont ? Can.strH[0] : Can.strH[1]) + (yb << 1);
    int y = (Can.yBorder - ys) >> 1;
    Can.scrGrap.setColor(0x000000);
    Can.scrGrap.fillRect(0, y, Can.xBorder, ys);
    Can.scrGrap.setColor(0x009600);
    Can.scrGrap.drawLine(0, y - 1, Can.xBorder, y - 1);
    Can.scrGrap.drawLine(0, y + ys, Can.xBorder, y + ys);

    Can.drawString(bigFont, str, x, y + yb, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Loading sequence driven by phase, with xanim as a sub-step counter in step 0. Step 0 eases a
   * loading bar in, runs loadMission in a single frame, then eases the bar out. Step 1 builds the
   * "MISSION n" title. Steps 2 to 5 draw lines, reveal the title, fade its band and sweep a
   * highlight. Steps 6 and 7 close bars over the screen and open them onto the level. The band
   * height lh uses the small font in step 0 and the big font afterwards.
   */
  private void drawLoading() {
    final int lh = phase == 0 ? Can.strH[1] + idh : Can.strH[0] + (idh << 1);

    switch (phase) {
      case 0:
        switch (xanim) {
          case 0:
            // The bar animation is skipped on the first load and for saved games, going straight
            // to loading.
            if (!firstLoad && mission >= 0) {
              Can.scrGrap.setColor(0x000000);
              Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
              Can.drawLoading(0, yanim);
              yanim = CCanvas.mid(yanim, lh);

              if (yanim == lh) {
                ++xanim;
              }

              return;
            } else {
              ++xanim;
              return;
            }
          case 1:
            loadMission();
            yanim = lh;
            ++xanim;
            return;
          default:
            Can.scrGrap.setColor(0x000000);
            Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
            yanim = CCanvas.mid(yanim, 0);
            Can.drawLoading(2, yanim);

            if (yanim == 0) {
              ++phase;
            }
            return;
        }
      // Case 0 returns in every branch, so control never falls through into this step.
      case 1:
        Can.chars[0] = 'M';
        Can.chars[1] = 'I';
        Can.chars[2] = 'S';
        Can.chars[3] = 'S';
        Can.chars[4] = 'I';
        Can.chars[5] = 'O';
        Can.chars[6] = 'N';
        Can.chars[7] = ' ';
        // The shown number is mission + 1, written as one or two digits, with the title length
        // kept in xTmp[1]; e.g. mission 9 shows "MISSION 10" with length 10. mission is restored
        // afterwards.
        ++mission;
        if (mission < 10) {
          Can.chars[8] = (char) ('0' + mission);
          xTmp[1] = 9;
        } else {
          Can.chars[8] = (char) ('0' + mission / 10);
          Can.chars[9] = (char) ('0' + mission % 10);
          xTmp[1] = 10;
        }
        --mission;

        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
        Can.scrGrap.setColor(0x009600);
        xanim = 0;
        // Shift binds looser than minus, so this is (yBorder - small font height) / 2, then raised
        // by idh to give the band top.
        yanim = Can.yBorder - Can.strH[1] >> 1;
        yanim -= idh;

        ++phase;
        break;
      case 2:
        xanim += 15;
        Can.scrGrap.drawLine(0, yanim, xanim, yanim);
        Can.scrGrap.drawLine(Can.xBorder, yanim + lh, Can.xBorder - xanim, yanim + lh);

        if (xanim >= Can.xBorder) {
          xanim = 0;
          ++phase;
        }
        break;
      case 3:
        xanim += 2;
        // The clip grows by 2 pixels up and down from the screen centre each frame, revealing the
        // title from the middle.
        Can.scrGrap.setClip(0, (Can.yBorder >> 1) - xanim, Can.xBorder, xanim << 1);
        Can.drawChars(true, Can.chars, 0, xTmp[1], Can.xBorder >> 1, yanim + idh, Graphics.HCENTER | Graphics.TOP);
        Can.scrGrap.setClip(0, 0, Can.xBorder, Can.yBorder);

        if (xanim > Can.strH[1]) {
          ++phase;
          xanim = 0;
        }
        break;
      case 4:
        // Adds 5 per frame, so the band brightens from black to dark yellow over 20 frames.
        xanim += vx + (frames - 4);
        if (xanim >= 100) {
          ++phase;
          xanim = 0;
        } else {
          Can.scrGrap.setColor(xanim, xanim, 0);
          Can.scrGrap.fillRect(0, yanim, Can.xBorder, lh);
          Can.drawChars(true, Can.chars, 0, xTmp[1], Can.xBorder >> 1, yanim + idh, Graphics.HCENTER | Graphics.TOP);

          Can.scrGrap.setColor(0x009600);
          Can.scrGrap.drawLine(0, yanim, Can.xBorder, yanim);
          Can.scrGrap.drawLine(0, yanim + lh, Can.xBorder, yanim + lh);
        }
        break;
      case 5:
        // Net advance is 10 pixels per frame: three slanted one-pixel lines are drawn stepping
        // back by 1 each, then vy adds 2.
        xanim += 10;

        Can.scrGrap.setColor(100, 100, 0);
        Can.scrGrap.fillRect(0, yanim, Can.xBorder, lh);
        Can.drawChars(true, Can.chars, 0, xTmp[1], Can.xBorder >> 1, yanim + idh, Graphics.HCENTER | Graphics.TOP);

        final int stripeShift = 10;

        Can.scrGrap.setColor(200, 200, 0);
        Can.scrGrap.drawLine(xanim, yanim, xanim - stripeShift, yanim + lh);
        --xanim;
        Can.scrGrap.drawLine(xanim, yanim, xanim - stripeShift, yanim + lh);
        --xanim;
        Can.scrGrap.drawLine(xanim, yanim, xanim - stripeShift, yanim + lh);
        xanim += vy;

        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, yanim, Can.xBorder, yanim);
        Can.scrGrap.drawLine(0, yanim + lh, Can.xBorder, yanim + lh);

        if (xanim > Can.xBorder + stripeShift) {
          xanim = 0;
          ++phase;
        }
        break;
      case 6:
        // The black bars close from the band position toward the middle 2 pixels per frame.
        yanim += vy;

        if ((yanim << 1) >= Can.yBorder) {
          Can.scrGrap.setColor(0x000000);
          Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
          Can.scrGrap.setColor(0x009600);
          Can.scrGrap.drawLine(0, Can.yBorder >> 1, Can.xBorder, Can.yBorder >> 1);

          ++phase;
          yanim = Can.yBorder >> 1;
          break;
        }

        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, 0, Can.xBorder, yanim);
        Can.scrGrap.fillRect(0, Can.yBorder - yanim, Can.xBorder, yanim);

        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, yanim, Can.xBorder, yanim);
        Can.scrGrap.drawLine(0, Can.yBorder - yanim, Can.xBorder, Can.yBorder - yanim);
        break;
      case 7:
        // The bars reopen 5 pixels per frame, drawn over the level so it is revealed.
        yanim -= (3 + vy);
        if (yanim <= 0) {
          ++phase;
          yanim = 0;
        } else {
          drawLevel();
          Can.scrGrap.setColor(0x000000);
          Can.scrGrap.fillRect(0, 0, Can.xBorder, yanim);
          Can.scrGrap.fillRect(0, Can.yBorder - yanim, Can.xBorder, yanim);

          Can.scrGrap.setColor(0x009600);
          Can.scrGrap.drawLine(0, yanim, Can.xBorder, yanim);
          Can.scrGrap.drawLine(0, Can.yBorder - yanim, Can.xBorder, Can.yBorder - yanim);
        }
        break;
      default:
        // A fresh mission shows its objectives next; a saved game goes straight to play.
        setState(showObjectives ? STATE_OBJECTIVES : STATE_PLAY);
        break;
    }
  }

  public byte getMission() {
    return mission;
  }

  public byte getCompany() {
    return comPlayer;
  }

  /**
   * Loads map data for the current mission and sets up the level; pools and images are created
   * only on the first call. A negative mission reads saved slot -mission - 1. Otherwise the
   * resource named by the company digit followed by the mission number plus ".txt" is read in one
   * call, sized by available(), and each byte is decoded by subtracting 'A'. The shot sound is
   * then loaded and the mission is recorded in the menu.
   */
  private void loadMission() {
    if (firstLoad) {
      loadImages();
      firstLoad = false;
    }

    int len = 0;
    byte[] mapData = null;
    if (mission < 0) {
      showObjectives = false;
      mapData = Menu.loadGame(Math.abs(mission) - 1);
      int savedLen = mapData.length;
    } else {
      showObjectives = true;
      try {
        InputStream is;
        is = getClass().getResourceAsStream(comPlayer + "" + mission + ".txt");
        len = is.available();
        mapData = new byte[len];
        is.read(mapData);
        is.close();
      } catch (Exception e) {
        System.err.println("CGame.loadMission(): " + e.toString());
      }

      for (int i = 0; i < len; ++i) {
        mapData[i] -= 'A';
      }
    }

    loadLevel(mapData);
    createUnitsMap();

    sndLoad(0);
    Menu.addMission(comPlayer, mission);
  }

  /**
   * Classifies the cell under the cursor into Cursor.type and sets target, which later decides
   * what fire does in cursorAction. A reachable or path cell recomputes the path from the cursor
   * to the selected unit and offers a move (1). An own unit offers selection (-1) if it has not
   * moved, or a special action while a unit is selected. An enemy offers an attack (0) when the
   * selected unit can hit it, otherwise -3. Other cells keep -2.
   */
  private void curTypeDefine() {
    target = -1;
    Cursor.type = -2;
    if (phase == PHASE_SEEK) {
      return;
    }

    int p = Cursor.y * wMap + Cursor.x;
    byte u = unitMap[p];

    switch (u) {
      case -1:
      case -2:
        getTrajectory(Units[selected].xMap, Units[selected].yMap);
        createMoveMap();
        Cursor.type = 1;
        break;
      case -3:
        // Pointing off the reachable area clears the drawn path but keeps the reachable marks.
        if (phase == PHASE_ACTION) {
          steps = 0;
          createMoveMap();
        }
        break;
      default:
        if (phase == PHASE_ACTION) {
          steps = 0;
          createMoveMap();
        }

        target = u;
        if (Units[target].getCom() == comTurn) {
          switch (phase) {
            case PHASE_ACTION:
            case PHASE_MOVED:
              if (selected != target) {
                if (Units[selected].canAttack(Units[target])) {
                  attCh = Units[selected].getAttackChance(Units[target]);
                  // A friendly unit is offered to selected unit types 1 and 2 only when the chance
                  // is exactly 100, as cursor types 2 and 3.
                  if (attCh == 100) {
                    switch (Units[selected].type) {
                      case 1:
                        Cursor.type = 2;
                        break;
                      case 2:
                        Cursor.type = 3;
                        break;
                    }
                  }
                }
              } else if (Units[selected].type == 0) {
                int lt = getLandType(Units[selected].yMap * wMap + Units[selected].xMap);
                if (lt == CGame.LAND_GROUND || lt == CGame.LAND_EXPLOSED) {
                  Cursor.type = 4;
                }
              }
              break;
            default:
              if (!Units[target].moveMade) {
                Cursor.type = -1;
              }
              break;
          }
        } //if(Units[target].getCom() == comTurn)
        else {
          switch (phase) {
            case PHASE_ACTION:
            case PHASE_MOVED:
              Cursor.type = -3;
              if (Units[selected].ATTACK > 0) {
                if (Units[selected].canAttack(Units[target])) {
                  attCh = Units[selected].getAttackChance(Units[target]);
                  if (attCh > 0) {
                    Cursor.type = 0;
                  }
                }
              }
              break;
            default:
              Cursor.type = -3;
              break;
          }
        }
    }
  }

  /**
   * Floods the cells the unit can reach this turn within its SPEED budget. The start cell's own
   * cost is subtracted first so that the recursion gives the start cell a weight of 0.
   */
  private void getMoveMap(CUnit Unit) {
    for (int i = 0; i < mapSize; ++i) {
      moveWeights[i] = 1000;
    }

    mmCount = 0;
    getPossibleMoves(Unit, Unit.SPEED, -Unit.getMovePts(getLandType(Unit.yMap * wMap + Unit.xMap)), Unit.xMap, Unit.yMap);
  }

  /**
   * Depth-first search that adds each entered cell's move cost to w. A branch stops when it is not
   * cheaper than the best cost already recorded for the cell, or when it exceeds the budget lim,
   * so moveWeights ends up holding the cheapest cost within budget. Cells with own units can be
   * passed through but are never destinations, and enemy cells block. An empty cell is added to
   * moveGrid the first time it is reached. E.g. SPEED 3 and cost 1 per cell reaches cells up to 3
   * steps away.
   */
  private void getPossibleMoves(CUnit Unit, byte lim, int w, int x, int y) {
    int ui = y * wMap + x;
    w += Unit.getMovePts(getLandType(ui));

    if (w >= moveWeights[ui] || w > lim) {
      return;
    }

    byte u = unitMap[ui];
    if (u >= 0) {
      if (Units[u].getCom() == comTurn) {
        moveWeights[ui] = w;
      } else {
        return;
      }
    } else {
      if (moveWeights[ui] == 1000) {
        moveGrid[mmCount][0] = (byte) x;
        moveGrid[mmCount][1] = (byte) y;
        ++mmCount;
      }

      moveWeights[ui] = w;
    }

    // A branch that has spent exactly the budget cannot enter any cell that costs something, so it
    // goes no further.
    if (w == lim) {
      return;
    }

    if (x > 0) {
      getPossibleMoves(Unit, lim, w, x - 1, y);
    }
    if (x + 1 < wMap) {
      getPossibleMoves(Unit, lim, w, x + 1, y);
    }
    if (y > 0) {
      getPossibleMoves(Unit, lim, w, x, y - 1);
    }
    if (y + 1 < hMap) {
      getPossibleMoves(Unit, lim, w, x, y + 1);
    }
  }

  /**
   * Plans a cursor path from the cursor to (xTo, yTo), first along x and then along y, one cell
   * per entry; e.g. (2,5) to (4,3) gives (3,5), (4,5), (4,4), (4,3). moveCursor replays it from
   * curStep 0.
   */
  private void goTo(byte xTo, byte yTo) {
    byte x = Cursor.x;
    byte y = Cursor.y;
    curStep = 0;
    moveSteps = 0;
    while (xTo != x || yTo != y) {
      if (xTo != x) {
        x += (x > xTo) ? -1 : 1;
      } else {
        y += (y > yTo) ? -1 : 1;
      }

      xMove[moveSteps] = x;
      yMove[moveSteps] = y;
      ++moveSteps;
    }
  }

  public byte getLandDef(int x, int y) {
    return landDef[getLandType(y * wMap + x)];
  }

  /**
   * Walks downhill through moveWeights from the cursor to (xTo, yTo), recording each cell before
   * leaving it, so the target cell is not included. At each cell the neighbours are tested in the
   * order x-1, x+1, y-1, y+1, and the last one that is cheaper than the current cell is chosen. It
   * relies on getMoveMap having given the unit's cell weight 0, with costs falling toward it.
   */
  private void getTrajectory(int xTo, int yTo) {
    byte x = Cursor.x;
    byte y = Cursor.y;
    byte xc, yc;
    steps = 0;
    while (x != xTo || y != yTo) {
      xTmp[steps] = x;
      yTmp[steps] = y;
      ++steps;
      xc = x;
      yc = y;

      int ip = yc * wMap + xc;
      int iPrev = y * wMap + x;

      if (x > 0 && moveWeights[ip] > moveWeights[iPrev - 1]) {
        xc = (byte) (x - 1);
        yc = y;
      }
      if (x + 1 < wMap && moveWeights[ip] > moveWeights[iPrev + 1]) {
        xc = (byte) (x + 1);
        yc = y;
      }
      if (y > 0 && moveWeights[ip] > moveWeights[iPrev - wMap]) {
        xc = x;
        yc = (byte) (y - 1);
      }
      if (y + 1 < hMap && moveWeights[ip] > moveWeights[iPrev + wMap]) {
        xc = x;
        yc = (byte) (y + 1);
      }

      x = xc;
      y = yc;
    }
  }

  /**
   * CPU path to any cell with no speed limit: weights are reset, moveSearch fills xMove with the
   * cheapest path found from the unit's cell, and the unit's own cell is then dropped, so
   * moveSteps counts only the steps. When the destination is never reached, steps stays 0 and
   * moveSteps ends at -1.
   */
  private void getTrajectory(CUnit Unit, byte xTo, byte yTo) {
    moveSteps = steps = 0;

    byte x = Unit.xMap;
    byte y = Unit.yMap;
    byte lim = Unit.getMovePts(getLandType(y * wMap + x));

    for (int i = 0; i < mapSize; ++i) {
      moveWeights[i] = 1000;
    }

    moveSearch(Unit, x, y, 0, -lim, xTo, yTo);
    moveSteps = steps;

    for (int i = 0; i < moveSteps - 1; ++i) {
      xMove[i] = xMove[i + 1];
      yMove[i] = yMove[i + 1];
    }
    --moveSteps;
  }

  /**
   * Branch-and-bound depth-first search. A branch is cut when it is not cheaper than the best cost
   * known for this cell, or for the destination, so once a path arrives, longer branches stop
   * early. Empty and own cells are stepped through; an enemy cell gets a weight but is not
   * expanded. Each better arrival copies its partial path into xMove, so the cheapest path found
   * remains there.
   */
  private void moveSearch(CUnit Unit, int x, int y, int steps, int w, byte xTo, byte yTo) {
    int ui = y * wMap + x;
    w += Unit.getMovePts(getLandType(ui));

    if (w >= moveWeights[ui] || w >= moveWeights[yTo * wMap + xTo]) {
      return;
    }

    moveWeights[ui] = w;

    byte u = unitMap[ui];
    if (u < 0 || Units[u].getCom() == comTurn) {
      xTmp[steps] = (byte) x;
      yTmp[steps] = (byte) y;
      ++steps;

      if (x == xTo && y == yTo) {
        this.steps = steps;
        for (int i = 0; i < steps; ++i) {
          xMove[i] = xTmp[i];
          yMove[i] = yTmp[i];
        }
        return;
      }

      if (x > 0) {
        moveSearch(Unit, x - 1, y, steps, w, xTo, yTo);
      }
      if (x + 1 < wMap) {
        moveSearch(Unit, x + 1, y, steps, w, xTo, yTo);
      }
      if (y > 0) {
        moveSearch(Unit, x, y - 1, steps, w, xTo, yTo);
      }
      if (y + 1 < hMap) {
        moveSearch(Unit, x, y + 1, steps, w, xTo, yTo);
      }
    }
  }

  /**
   * Turns the planned cells into direction steps queued on the moving unit: a change in x gives UP
   * or DOWN, otherwise RIGHT or LEFT by the sign of the y change.
   */
  private void addTrajectory(CUnit Unit) {
    byte x = Unit.xMap;
    byte y = Unit.yMap;
    for (int i = 0; i < moveSteps; ++i) {
      if (x != xMove[i]) {
        if (xMove[i] > x) {
          Units[selected].addMove(CCanvas.UP);
          ++x;
        } else {
          Units[selected].addMove(CCanvas.DOWN);
          --x;
        }
      } else if (yMove[i] > y) {
        Units[selected].addMove(CCanvas.RIGHT);
        ++y;
      } else {
        Units[selected].addMove(CCanvas.LEFT);
        --y;
      }
    }
  }

  /**
   * Best position score among the unit's current cell and every cell in moveGrid, so getMoveMap
   * must already have been run for this unit.
   */
  private int getMaxScore(CUnit Unit) {
    int score = getPositionScore(Unit, Unit.xMap, Unit.yMap);

    for (int i = 0; i < mmCount; ++i) {
      int s = getPositionScore(Unit, moveGrid[i][0], moveGrid[i][1]);
      if (s > score) {
        score = s;
      }
    }

    return score;
  }

  /**
   * Chooses, among units of the current side that have not acted, the one with the highest
   * reachable position score; the first unit found wins ties, and -1 means every unit has acted.
   */
  private byte cpuSelection() {
    if (uCount[comTurn] <= 0) {
      return -1;
    }

    boolean ok = false;
    byte selected = -1;
    int maxScore = 0;

    for (int i = 0; i < uCount[comTurn]; ++i) {
      byte u = uIdx[comTurn][i];
      if (!Units[u].moveMade) {
        getMoveMap(Units[u]);
        int ms = getMaxScore(Units[u]);

        if (ok) {
          if (maxScore < ms) {
            selected = u;
            maxScore = ms;
          }
        } else {
          ok = true;
          selected = u;
          maxScore = ms;
        }
      }
    }

    return selected;
  }

  /**
   * One frame of the CPU side. With phaseAI 0 it decides: pick a unit, choose a move cell, or
   * choose an attack target. It then plans a cursor path there with goTo and sets phaseAI. On
   * later frames it replays that path, and once the cursor arrives it fires cursorAction on that
   * cell as a player would.
   */
  private void tactAI() {
    if (phaseAI == 0) {
      byte u;
      int ip;

      switch (phase) {
        case PHASE_SELECTION:
          u = cpuSelection();

          if (u >= 0) {
            Cursor.x = Units[u].xMap;
            Cursor.y = Units[u].yMap;
            curTypeDefine();
            // curTypeDefine marks the unmoved unit as selectable, so cursorAction enters
            // PHASE_ACTION.
            cursorAction();
          } else {
            setPhase(PHASE_TURN);
          }
          break;
        case PHASE_ACTION:
          if (mmCount > 0) {
            ip = cpuMove(Units[selected]);

            if (ip != -1) {
              goTo(moveGrid[ip][0], moveGrid[ip][1]);
              xanim = 0;
              ++phaseAI;
            } else {
              setPhase(PHASE_MOVED);
            }
          } else {
            setPhase(PHASE_MOVED);
          }
          break;
        case PHASE_MOVED:
          int u2 = cpuAttack(Units[selected]);

          if (u2 >= 0) {
            goTo(Units[u2].xMap, Units[u2].yMap);
            xanim = 0;
            ++phaseAI;
          } else {
            // With no target the unit's action ends here and the next unit is chosen.
            Units[selected].moveMade = true;
            setPhase(PHASE_SELECTION);
          }
          break;
      }
    } else if (moveCursor()) {
      cursorAction();
    }
  }

  /**
   * Returns true once every planned step has been made and the cursor is active. Otherwise, while
   * the cursor is active, it starts a one-cell slide to the next planned cell and clears active,
   * so the following step waits until the cursor is active again.
   */
  private boolean moveCursor() {
    if (Cursor.active) {
      if (curStep == moveSteps) {
        return true;
      }

      Cursor.active = false;
      int dir = getDirection(Cursor.x, Cursor.y, xMove[curStep], yMove[curStep]);
      Cursor.setMoveDir(dir);
      ++curStep;
    }
    return false;
  }

  /**
   * Screen direction for a one-cell step, 0 when the cells are equal; an x change takes priority
   * over a y change.
   */
  public static int getDirection(byte x0, byte y0, byte x1, byte y1) {
    int dir = 0;

    // isometric view: map x runs up/down on screen, map y runs right/left
    if (x1 != x0) {
      dir = (x1 > x0) ? CCanvas.UP : CCanvas.DOWN;
    } else if (y1 != y0) {
      dir = (y1 > y0) ? CCanvas.RIGHT : CCanvas.LEFT;
    }

    return dir;
  }

  /**
   * Per-frame update during play: unit animation, the CPU side when it is not the human's turn,
   * explosions, then phase timers. When Cursor.tact returns true, the cursor cell is classified
   * again.
   */
  private void tact() {
    tactUnits();

    if (comTurn != comPlayer) {
      tactAI();
    }

    tactExplosion();
    tactEngine();

    if (Cursor.tact()) {
      curTypeDefine();
    }
  }

  private void tactUnits() {
    for (byte com = 0; com < comCount; ++com) {
      for (int j = 0; j < uCount[com]; ++j) {
        byte i = uIdx[com][j];
        Units[i].tactAnimation();
      }
    }
  }

  /**
   * Leaves a dust puff (explosion type 2) under a moving unit, except on water or for unit types
   * 12 and above.
   */
  private void dustTrace(byte i) {
    if (getLandType(Units[i].yMap * wMap + Units[i].xMap) != CGame.LAND_WATER && Units[i].type < 12) {
      createExp((byte) 2, Units[i].xScr, Units[i].yScr, 0, maxExp, 1, false);
    }
  }

  /**
   * Time-driven phase changes. PHASE_TURN shows its banner for 31 frames before selection,
   * restoring the cursor for the human. PHASE_SEEK and PHASE_MOVING wait for the cursor or the
   * units to finish. PHASE_ACTION swings xanim between 0 and 100 in steps of 10, using yanim as
   * the direction flag.
   */
  private void tactEngine() {
    switch (phase) {
      case PHASE_TURN:
        if (yanim > 30) {
          if (comTurn == comPlayer) {
            Cursor.x = comCursor[comTurn][0];
            Cursor.y = comCursor[comTurn][1];
          }
          setPhase(PHASE_SELECTION);
        } else {
          ++yanim;
        }
        break;
      case PHASE_SEEK:
        if (moveCursor()) {
          setPhase(PHASE_SELECTION);
        }
        break;
      case PHASE_ACTION:
        xanim += (yanim == 0 ? 10 : -10);
        if (xanim >= 100) {
          yanim = 1;
        }
        if (xanim <= 0) {
          yanim = 0;
        }
        break;
      case PHASE_MOVING:
        if (moveUnits()) {
          setPhase(PHASE_MOVED);
        }
        break;
      case PHASE_ATTACK:
        // After 23 attack frames the hit state is cleared. A counterattack replays PHASE_ATTACK
        // with the roles swapped. Otherwise the acting unit is finished and units with a count of
        // 0 leave the lists before the next selection. xanim shrinks from 20 to 4 in the meantime,
        // damping the shake.
        if (yanim > 22) {
          drawAtt = false;
          Units[target].attacked = false;
          Units[target].dx = 0;
          Units[target].dy = 0;

          if (inverseAttack()) {
            setPhase(PHASE_ATTACK);
          } else {
            Units[selected].moveMade = true;
            checkDeadUnits(true);
            setPhase(PHASE_SELECTION);
          }
        } else {
          ++yanim;
          if (xanim > 4) {
            --xanim;
          }
        }
        break;
      case PHASE_DESTINATION:
        if (++xanim >= yanim) {
          setPhase(PHASE_SEEK);
        }
        break;
    }
  }

  /**
   * Advances every listed unit's queued move; returns true only when no unit moved this frame.
   */
  private boolean moveUnits() {
    byte i;
    boolean b = true;

    for (byte com = 0; com < comCount; ++com) {
      for (int j = 0; j < uCount[com]; ++j) {
        i = uIdx[com][j];
        if (Units[i].move(this)) {
          dustTrace(i);
          b = false;
        }
      }
    }

    return b;
  }

  /**
   * Decides on a counterattack after the current side's attack: the defender strikes back only if
   * the attacker's ATTACK is positive, the defender still has a count, and it can hit with a
   * chance above 0, in which case selected and target are swapped. When selected is already the
   * other side's unit (after a counterattack), the roles are swapped back and false is returned,
   * so the original attacker is the one marked as done.
   */
  private boolean inverseAttack() {
    if (Units[selected].getCom() == comTurn) {
      if (Units[selected].ATTACK > 0) {
        if (Units[target].count > 0) {
          if (Units[target].canAttack(Units[selected])) {
            attCh = Units[target].getAttackChance(Units[selected]);
            if (attCh > 0) {
              byte u = selected;
              selected = target;
              target = u;
              return true;
            }
          }
        }
      }
    } else {
      byte u = selected;
      selected = target;
      target = u;
    }

    return false;
  }

  /**
   * Adds up to count debris pieces (type 3) at (x, y), stopping early once no free explosion slot
   * is left.
   */
  private void createDebris(int count, int x, int y) {
    byte c;
    boolean b;
    for (byte i = 0; i < count; ++i) {
      b = false;
      for (c = 0; c < maxExp; ++c) {
        if (Explosion[c].dead) {
          Explosion[c].create(rand, (byte) 3, x, y, 0, true);
          b = true;
          break;
        }
      }

      if (!b) {
        return;
      }
    }
  }

  /**
   * Starts an explosion in the first free slot of [i, j); returns false when that range is full.
   */
  private boolean createExp(byte type, int x, int y, int i, int j, int t, boolean z) {
    int c;
    for (c = i; c < j; ++c) {
      if (Explosion[c].dead) {
        Explosion[c].create(rand, type, x, y, t, z);
        return true;
      }
    }

    return false;
  }

  /**
   * Advances every live explosion; returns true when none are alive.
   */
  private boolean tactExplosion() {
    boolean b = true;

    for (int i = 0; i < maxExp; ++i) {
      if (!Explosion[i].dead) {
        Explosion[i].tact();
        b = false;
      }
    }

    return b;
  }

  /**
   * Mission-completed banner over the still-running map. Step 0 plays the win sound, step 1 opens
   * the band, and step 2 holds it for about 50 frames. Step 3 moves to the next mission, which
   * loads again unless the mission number reached 12, which ends the campaign.
   */
  private void drawNextLevel() {
    final int yBorder = (Can.strH[0] << 1) + 6;

    switch (phase) {
      case 0:
        sndLoad(1);
        sndPlay();
        tact();
        drawLevel();

        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, Can.yBorder >> 1, Can.xBorder, Can.yBorder >> 1);
        xanim = 0;
        ++phase;
        break;
      case 1:
        tact();
        drawLevel();

        xanim += 4;
        Can.scrGrap.setClip(0, (Can.yBorder - xanim) >> 1, Can.xBorder, xanim);
        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, (Can.yBorder - xanim) >> 1, Can.xBorder, xanim);
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, (Can.yBorder - xanim) >> 1, Can.xBorder, (Can.yBorder - xanim) >> 1);
        Can.scrGrap.drawLine(0, (Can.yBorder + xanim) >> 1, Can.xBorder, (Can.yBorder + xanim) >> 1);
        Can.drawString(true, "MISSION", Can.xBorder >> 1, (Can.yBorder >> 1) - Can.strH[0] - 1, Graphics.HCENTER | Graphics.TOP);
        Can.drawString(true, "COMPLETED", Can.xBorder >> 1, (Can.yBorder >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
        Can.scrGrap.setClip(0, 0, Can.xBorder, Can.yBorder);

        if (xanim + frames > yBorder) {
          xanim = 0;
          ++phase;
        }
        break;
      case 2:
        tact();
        drawLevel();

        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(0, (Can.yBorder >> 1) - Can.strH[0] - 3, Can.xBorder, (Can.strH[0] << 1) + 6);
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, (Can.yBorder >> 1) - Can.strH[0] - 3, Can.xBorder, (Can.yBorder >> 1) - Can.strH[0] - 3);
        Can.scrGrap.drawLine(0, (Can.yBorder >> 1) + Can.strH[0] + 3, Can.xBorder, (Can.yBorder >> 1) + Can.strH[0] + 3);

        Can.drawString(true, "MISSION", Can.xBorder >> 1, (Can.yBorder >> 1) - Can.strH[0] - 1, Graphics.HCENTER | Graphics.TOP);
        Can.drawString(true, "COMPLETED", Can.xBorder >> 1, (Can.yBorder >> 1) + 1, Graphics.HCENTER | Graphics.TOP);

        ++xanim;
        if (xanim > 50) {
          ++phase;
        }
        break;
      case 3:
        ++mission;
        setState(mission < 12 ? STATE_LOADING : STATE_GAME_END);
        break;
    }
  }

  /**
   * Company 0 mission 0 has a scripted ending: after 6 frames three side-1 units of type 0 with
   * count 10 appear, each given one step, the frames run until they stop moving, and 31 frames
   * later the next level starts. Every other win goes straight to STATE_NEXT_LEVEL.
   */
  private void drawWin() {
    switch (comPlayer) {
      case 0:
        switch (mission) {
          case 0: {
            switch (phase) {
              case 0:
                ++xanim;
                if (xanim > 5) {
                  xanim = 0;
                  ++phase;
                }
                break;
              case 1:
                if (xanim == 0) {
                  addUnit(1, (byte) 0, (byte) 10, 6, 1).addMove(CCanvas.UP);
                  addUnit(1, (byte) 0, (byte) 10, 7, 6).addMove(CCanvas.LEFT);
                  addUnit(1, (byte) 0, (byte) 10, 8, 3).addMove(CCanvas.UP);
                  createUnitsMap();
                  ++xanim;
                } else {
                  ++xanim;
                  if (moveUnits()) {
                    createUnitsMap();
                    ++phase;
                  }
                }
                break;
              case 2:
                ++xanim;
                if (xanim > 30) {
                  setState(STATE_NEXT_LEVEL);
                }
                break;
            }

            tact();
            drawLevel();
          }
          // Returning here skips the outer break; the scripted case keeps its own tact and
          // drawLevel calls.
          return;
          default:
            setState(STATE_NEXT_LEVEL);
            break;
        }
        break;
      case 1:
        switch (mission) {
          default:
            setState(STATE_NEXT_LEVEL);
            break;
        }
        break;
    }
  }

  /**
   * Draws, for each unit hit in the current attack, its health bar and the units lost, rising
   * yanim pixels above it. The sign is '-' when the cursor shows a hostile attack (type 0) and '+'
   * otherwise. During hostile attacks the unit shakes by rand % (xanim / 4), so with xanim 20 the
   * offsets fall within -4..4, and from xanim 4 they are 0.
   */
  private void drawDamage() {
    for (byte com = 0; com < comCount; ++com) {
      for (int j = 0; j < uCount[com]; ++j) {
        byte u = uIdx[com][j];

        if (Units[u].attacked) {
          Units[u].drawHealthLine(Can.scrGrap);

          int len = Can.IntToChars(Units[u].unitsDown, 10);
          ++len;
          if (Cursor.type == 0) {
            Can.chars[chIdx - len] = '-';

            int n = xanim / 4;
            if (n > 0) {
              Units[u].dx = (byte) (rand.nextInt() % n);
              Units[u].dy = (byte) (rand.nextInt() % n);
            }
          } else {
            Can.chars[chIdx - len] = '+';
          }

          int x = Units[u].xScr;
          int y = Units[u].yScr - (hCell >> 1) - yanim;
          Can.drawChars(false, Can.chars, chIdx - len, len, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
      }
    }
  }

  /**
   * Bottom status bar with two text lines. The left column at x 80 shows the defence of the cursor
   * cell and, while a unit is selected, that unit's move cost there. Next to the move-done icon it
   * shows the name and "(count)" of target, or else of selected. It also shows the hit chance when
   * an attack is offered.
   */
  private void drawFastInfo() {
    final int yBorder = ((Can.strH[1] + idh) << 1) + idh;
    final int xc = 80;
    byte u = -1;

    int y = Can.yBorder - yBorder;
    Can.scrGrap.setColor(0x000000);
    Can.scrGrap.fillRect(0, y, Can.xBorder, yBorder);
    Can.scrGrap.setColor(0x00AA00);
    Can.scrGrap.drawLine(0, y, Can.xBorder, y);
    Can.scrGrap.drawLine(0, y + yBorder - 1, Can.xBorder, y + yBorder - 1);

    int x = xc;
    y += idh;
    final int ydy = Can.strH[1] + idh;
    int p = Cursor.y * wMap + Cursor.x;
    byte i = landDef[getLandType(p)];

    // Labels are written leftwards in front of the digits, e.g. defence 5 builds "Def:5" with len
    // 5 drawn from chIdx - 5; negative values get a '-' before the digits.
    int len = Can.IntToChars(i, 10);
    if (i < 0) {
      Can.chars[chIdx - ++len] = '-';
    }
    Can.chars[chIdx - ++len] = ':';
    Can.chars[chIdx - ++len] = 'f';
    Can.chars[chIdx - ++len] = 'e';
    Can.chars[chIdx - ++len] = 'D';
    Can.drawChars(false, Can.chars, chIdx - len, len, x, y, Graphics.LEFT | Graphics.TOP);

    if (selected != -1) {
      u = selected;
      len = Can.IntToChars(Units[selected].getMovePts(getLandType(p)), 10);
      Can.chars[chIdx - ++len] = ':';
      Can.chars[chIdx - ++len] = 'e';
      Can.chars[chIdx - ++len] = 'v';
      Can.chars[chIdx - ++len] = 'o';
      Can.chars[chIdx - ++len] = 'M';
      Can.drawChars(false, Can.chars, chIdx - len, len, x, y + ydy, Graphics.LEFT | Graphics.TOP);
    }

    if (target != -1) {
      u = target;
    }

    x = CUnit.imgMoveDone.getWidth() + (idh << 1);
    if (u != -1) {
      if (Units[u].moveMade) {
        Can.scrGrap.drawImage(CUnit.imgMoveDone, idh, y, Graphics.LEFT | Graphics.TOP);
      }

      len = Units[u].getName(Can.chars);
      Can.drawChars(false, Can.chars, 0, len, x, y, Graphics.LEFT | Graphics.TOP);
      p = Can.charsWidth(Can.chars, 0, len);

      len = Can.IntToChars(Units[u].count, 10);
      Can.chars[chIdx - ++len] = '(';
      // The closing bracket goes at chIdx, just after the digits, so drawing starts one place
      // further right than usual and len counts both brackets.
      Can.chars[chIdx] = ')';
      ++len;
      Can.drawChars(false, Can.chars, chIdx - len + 1, len, x + p, y, Graphics.LEFT | Graphics.TOP);
    }

    if (Cursor.type == 0) {
      len = Can.IntToChars(attCh, 10);
      Can.chars[chIdx - ++len] = ':';
      Can.chars[chIdx - ++len] = '.';
      Can.chars[chIdx - ++len] = 'c';
      Can.chars[chIdx - ++len] = 'c';
      Can.chars[chIdx - ++len] = 'A';
      Can.chars[chIdx] = '%';
      ++len;
      Can.drawChars(false, Can.chars, chIdx - len + 1, len, x, y + ydy, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Unit details window for target: name, picture, count, a two-by-two grid of attack, defence,
   * distance and speed, and then the wrapped info text with scroll arrows that are bright only
   * when more lines lie in that direction. The stats are staged in xMove[0..3], overwriting any
   * planned path.
   */
  private void drawInfo() {
    final int wWin = Can.xBorder - 1;
    final int hWin = Can.yBorder - 10;
    final int x0 = (Can.xBorder - wWin) >> 1;
    final int y0 = (Can.yBorder - hWin) >> 1;
    Can.scrGrap.setColor(0x000000);
    Can.scrGrap.fillRect(x0, y0, wWin, hWin);

    Can.scrGrap.setColor(0x00AA00);
    Can.scrGrap.drawRect(x0, y0, wWin, hWin);

    int x = x0 + 2;
    int y = y0 + 2;
    int w = wWin - 4;
    int h = y;
    final int wImg = 38;
    final int hImg = 30;
    final int wPlace = wImg;
    y += idh;

    byte n2 = Units[target].getName(Can.chars);

    int len;
    len = n2;
    Can.drawChars(true, Can.chars, 0, len, x + w - 4, y, Graphics.RIGHT | Graphics.TOP);

    y += hImg;
    Can.scrGrap.drawImage(Units[target].getImg(), x + (wImg >> 1) + 4, y - (hImg >> 1), Graphics.HCENTER | Graphics.VCENTER);

    len = Can.IntToChars(Units[target].count, 10);
    Can.drawChars(false, Can.chars, chIdx - len, len, x + idh + wPlace, y, Graphics.LEFT | Graphics.BOTTOM);

    y += idh;
    Can.drawString(false, "Attack:", x + idh, y, Graphics.LEFT | Graphics.TOP);
    Can.drawString(false, "Def.:", x + idh, y + idh + Can.strH[1], Graphics.LEFT | Graphics.TOP);
    Can.drawString(false, "Distance:", x + (w >> 1) + 4, y, Graphics.LEFT | Graphics.TOP);
    Can.drawString(false, "Speed:", x + (w >> 1) + 4, y + idh + Can.strH[1], Graphics.LEFT | Graphics.TOP);

    xMove[0] = (byte) Math.abs(Units[target].ATTACK);
    xMove[1] = Units[target].DEFENCE;
    xMove[2] = Units[target].DISTANCE;
    xMove[3] = Units[target].SPEED;
    for (byte i = 0; i < 4; ++i) {
      len = Can.IntToChars(xMove[i], 10);
      int xc = x + (i / 2 == 0 ? (w >> 1) - 4 : w - 4);
      int yc = y + (idh + Can.strH[1]) * (i % 2);

      // Defence shows the land bonus separately, e.g. DEFENCE 4 on water reads "4-3" and in wood
      // "4+5".
      if (i == 1 && Units[target].landDef != 0) {
        byte ld = Units[target].landDef;
        Can.drawString(false, "" + xMove[i] + (ld > 0 ? "+" : "") + ld, xc, yc, Graphics.RIGHT | Graphics.TOP);
      } else {
        Can.drawChars(false, Can.chars, chIdx - len, len, xc, yc, Graphics.RIGHT | Graphics.TOP);
      }
    }

    y += (idh + Can.strH[1]) << 1;

    Can.scrGrap.drawRect(x, h, w, y - h);
    y += 2;
    h = y;
    y += idh;
    Can.scrGrap.setColor(xanim > 0 ? 0xffffff : 0x555555);
    Can.drawTriangle(x + (w >> 1), y, 0, 5);

    y += 9;
    int byStr = y;
    for (int i = 0; i + xanim < strCount && i < maxStr; ++i) {
      int s = i + xanim << 1;
      String str = text.substring(strIdx[s], strIdx[s + 1]);
      Can.drawString(false, str, x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);

      y += Can.strH[1] + idh;
    }

    y = byStr + 5;
    y += (Can.strH[1] + idh) * maxStr;
    Can.scrGrap.setColor(xanim + maxStr < strCount ? 0xffffff : 0x555555);
    Can.drawTriangle(x + (w >> 1), y, 1, 5);

    y += idh;
    Can.scrGrap.setColor(0x00AA00);
    Can.scrGrap.drawRect(x, h, w, y - h);
  }

  /**
   * Objectives window of fixed height 106: an "OBJECTIVE" title box above a text box 82 pixels
   * high that shows up to maxStr wrapped lines from xanim, with the same scroll arrows as
   * drawInfo.
   */
  private void drawObjectives() {
    final int wWin = Can.xBorder - 1;
    final int hWin = 106;
    final int x0 = (Can.xBorder - wWin) >> 1;
    final int y0 = (Can.yBorder - hWin) >> 1;
    Can.scrGrap.setColor(0x000000);
    Can.scrGrap.fillRect(x0, y0, wWin, hWin);
    Can.scrGrap.setColor(0x00AA00);
    Can.scrGrap.drawRect(x0, y0, wWin, hWin);

    int x = x0 + 2;
    int y = y0 + 2;
    int w = wWin - 4;
    int h;

    h = Can.strH[0] + (idh << 1);
    Can.scrGrap.drawRect(x, y, w, h);

    y += idh;
    Can.chars[0] = 'O';
    Can.chars[1] = 'B';
    Can.chars[2] = 'J';
    Can.chars[3] = 'E';
    Can.chars[4] = 'C';
    Can.chars[5] = 'T';
    Can.chars[6] = 'I';
    Can.chars[7] = 'V';
    Can.chars[8] = 'E';
    Can.drawChars(true, Can.chars, 0, 9, x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);

    y += Can.strH[0] + idh + 2;
    Can.scrGrap.drawRect(x, y, w, 82);

    y += idh;
    Can.scrGrap.setColor(xanim > 0 ? 0xffffff : 0x555555);
    Can.drawTriangle(x + (w >> 1), y, 0, 5);

    y += 9;
    int byStr = y;
    for (int i = 0; i + xanim < strCount && i < maxStr; ++i) {
      String str = text.substring(strIdx[(i + xanim << 1)], strIdx[((i + xanim << 1) + 1)]);
      Can.drawString(false, str, x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);

      y += Can.strH[1] + idh;
    }

    y = byStr + 5;
    y += (Can.strH[1] + idh) * maxStr;
    Can.scrGrap.setColor(xanim + maxStr < strCount ? 0xffffff : 0x555555);
    Can.drawTriangle(x + (w >> 1), y, 1, 5);
    y += idh;
  }

  /**
   * Scores the attacker as if it stood at (x, y): its position and land defence are set there
   * temporarily, its attack scores against every other listed unit on both sides are summed, and
   * 10 per defence point is added before restoring the saved values. A cell with no interaction
   * with any unit therefore scores exactly landDef * 10, e.g. 50 in wood, which callers use to
   * detect an idle position.
   */
  private int getPositionScore(CUnit attacker, byte x, byte y) {
    int score = 0;
    byte xSave = attacker.xMap;
    byte ySave = attacker.yMap;
    byte ldSave = attacker.landDef;
    attacker.xMap = x;
    attacker.yMap = y;
    attacker.landDef = getLandDef(x, y);

    for (byte com = 0; com < comCount; ++com) {
      for (int s = 0; s < uCount[com]; ++s) {
        byte i = uIdx[com][s];
        if (attacker != Units[i]) {
          score += attacker.getAttackScores(Units[i], false);
        }
      }
    }

    score += attacker.landDef * 10;
    attacker.xMap = xSave;
    attacker.yMap = ySave;
    attacker.landDef = ldSave;

    return score;
  }

  /**
   * Picks the moveGrid index the CPU unit should move toward, or -1 to stay. A unit whose maxCount
   * / count exceeds 6, e.g. 10 / 1, heads for the best cell on the whole map. Otherwise the best
   * reachable cell is chosen through compareScores. If that cell only scores its land baseline,
   * the search widens to the whole map, and failing that to any cell where some attack interaction
   * exists, which sets cpuAnyAttack.
   */
  private int cpuMove(CUnit unit) {
    cpuAnyAttack = false;

    if (unit.maxCount / unit.count > 6) {
      return cpuBestPosition(unit, true);
    }

    int score;
    int bestPos = -1;
    byte xSave = unit.xMap;
    byte ySave = unit.yMap;

    score = getPositionScore(unit, unit.xMap, unit.yMap);
    for (int i = 0; i < mmCount; ++i) {
      int s = getPositionScore(unit, moveGrid[i][0], moveGrid[i][1]);
      int d = moveGrid[i][1] * wMap + moveGrid[i][0];

      if (compareScores(score, ySave * wMap + xSave, s, d)) {
        score = s;
        bestPos = i;
        xSave = moveGrid[bestPos][0];
        ySave = moveGrid[bestPos][1];
      }
    }

    if (score <= landDef[getLandType(ySave * wMap + xSave)] * 10) {
      int bp = cpuBestPosition(unit, false);

      if (bp == -1) {
        cpuAnyAttack = true;
        bestPos = cpuAnyAttackPosition(unit);
      } else {
        bestPos = bp;
      }
    }

    return bestPos;
  }

  /**
   * Looks over every cell without a unit for one whose score differs from its land baseline,
   * meaning some attack interaction, even a negative one. The current cell counts as a candidate
   * if it qualifies, and the best is chosen with compareScores. The result is the furthest
   * reachable step toward that cell, or -1 when no such cell exists.
   */
  private int cpuAnyAttackPosition(CUnit unit) {
    byte xSave = unit.xMap;
    byte ySave = unit.yMap;
    boolean exists = false;
    int score = getPositionScore(unit, xSave, ySave);

    if (score != getLandDef(xSave, ySave) * 10) {
      exists = true;
    }

    for (byte y = 0; y < hMap; ++y) {
      for (byte x = 0; x < wMap; ++x) {
        boolean b = false;
        int p = y * wMap + x;
        if (unitMap[p] < 0) {
          int s = getPositionScore(unit, x, y);
          if (s != getLandDef(x, y) * 10) {
            if (exists) {
              if (compareScores(score, ySave * wMap + xSave, s, p)) {
                b = true;
              }
            } else {
              exists = true;
              b = true;
            }
          }
          if (b) {
            xSave = x;
            ySave = y;
            score = s;
          }
        } //if(unitMap[p] < 0)
      }
    }

    if (exists) {
      return getMove(unit, xSave, ySave);
    }

    return -1;
  }

  /**
   * Finds the best-scoring cell without a unit anywhere on the map, starting from the unit's
   * current cell, and returns the furthest reachable step toward it. Unless lose is set, it
   * returns -1 when the best cell only scores its land baseline.
   */
  private int cpuBestPosition(CUnit unit, boolean lose) {
    byte xSave = unit.xMap;
    byte ySave = unit.yMap;
    int score = getPositionScore(unit, xSave, ySave);

    for (byte y = 0; y < hMap; ++y) {
      for (byte x = 0; x < wMap; ++x) {
        boolean b = false;
        int p = y * wMap + x;

        if (unitMap[p] < 0) {
          int s = getPositionScore(unit, x, y);
          if (compareScores(score, ySave * wMap + xSave, s, p)) {
            b = true;
          }

          if (b) {
            xSave = x;
            ySave = y;
            score = s;
          }
        } //if(unitMap[p] < 0)
      }
    }

    if (!lose && score <= landDef[getLandType(ySave * wMap + xSave)] * 10) {
      return -1;
    }

    return getMove(unit, xSave, ySave);
  }

  /**
   * Finds a whole-map path to (xDest, yDest), then walks back from the destination end and returns
   * the moveGrid index of the furthest path cell reachable this turn; e.g. if only the first 3 of
   * 6 path cells are in moveGrid, the third one's index is returned. Returns -1 when none are
   * reachable.
   */
  private int getMove(CUnit unit, byte xDest, byte yDest) {
    getTrajectory(unit, xDest, yDest);

    boolean b;
    int move = -1;
    for (int i = moveSteps - 1; i >= 0; --i) {
      b = false;

      for (int j = 0; j < mmCount; ++j) {
        if (moveGrid[j][0] == xMove[i] && moveGrid[j][1] == yMove[i]) {
          b = true;
          move = j;
          break;
        }
      }

      if (b) {
        return move;
      }
    }

    return move;
  }

  /**
   * True when the new candidate is at least as good: a higher score wins; on equal score, the
   * higher land defence wins; on equal defence, the new cell wins unless its path cost in
   * moveWeights is higher. A complete tie returns true, so the later candidate replaces the
   * earlier one.
   */
  private boolean compareScores(int scoreOld, int posOld, int scoreNew, int posNew) {
    if (scoreNew < scoreOld) {
      return false;
    } else if (scoreNew == scoreOld) {
      byte dNew = landDef[getLandType(posNew)];
      byte dOld = landDef[getLandType(posOld)];
      if (dNew < dOld) {
        return false;
      } else if (dNew == dOld) {
        if (moveWeights[posNew] > moveWeights[posOld]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Returns the pool index of the highest-scoring unit this unit can attack, or -1. Normally only
   * scores above 0 count. After cpuAnyAttack was set the threshold starts at Integer.MIN_VALUE and
   * units scoring exactly 0 are skipped, so a negative-scoring attack can be chosen.
   */
  private byte cpuAttack(CUnit unit) {
    byte ok = -1;
    int score = cpuAnyAttack ? Integer.MIN_VALUE : 0;

    for (byte com = 0; com < comCount; ++com) {
      for (int j = 0; j < uCount[com]; ++j) {
        byte i = uIdx[com][j];

        if (unit != Units[i]) {
          int s;
          if (cpuAnyAttack) {
            s = unit.getAttackScores(Units[i], true);
            if (s == 0) {
              continue;
            }
          } else {
            s = unit.getAttackScores(Units[i], false);
          }


          if (s > score && unit.canAttack(Units[i])) {
            score = s;
            ok = i;
          }
        }
      }
    }

    return ok;
  }

  /**
   * With m true, units whose count reached 0 are removed by moving the side's last list entry into
   * their place and reducing uCount; with m false they only get the explosion effect.
   */
  private void checkDeadUnits(boolean m) {
    for (byte com = 0; com < comCount; ++com) {
      for (int s = 0; s < uCount[com]; ++s) {
        byte u = uIdx[com][s];

        if (Units[u].count == 0) {
          if (m) {
            --uCount[com];
            uIdx[com][s] = uIdx[com][uCount[com]];
          } else {
            unitExplode(Units[u]);
          }
        }
      }
    }
  }

  /**
   * Three blasts at random offsets within 6 pixels of the unit, passing 0, 2 and 4 as the
   * staggering argument. Unit types above 5 also throw 2 to 5 debris pieces. Half the time they
   * turn a ground or road cell into one of the three crater tiles from landType[2], which count as
   * LAND_EXPLOSED. The device vibrates when the human side loses the unit.
   */
  private void unitExplode(CUnit Target) {
    int xc = Target.xScr;
    int yc2 = Target.yScr - (hCell >> 1);
    int border = 7;
    createExp((byte) 1, xc + rand.nextInt() % border, yc2 + rand.nextInt() % border, 0, maxExp, 0, true);
    createExp((byte) 1, xc + rand.nextInt() % border, yc2 + rand.nextInt() % border, 0, maxExp, 2, true);
    createExp((byte) 1, xc + rand.nextInt() % border, yc2 + rand.nextInt() % border, 0, maxExp, 4, true);

    if (Target.type > 5) {
      createDebris((byte) (2 + Math.abs(rand.nextInt() % 4)), xc, yc2);

      if (rand.nextInt() % 2 == 0) {
        int p = Target.yMap * wMap + Target.xMap;
        switch (getLandType(p)) {
          case LAND_GROUND:
          case LAND_ROAD:
            Map[p] = (byte) (landType[2] + Math.abs(rand.nextInt() % 3));
            break;
        }
      }
    }

    if (Target.getCom() == comPlayer) {
      Can.vibrate();
    }
  }

  /**
   * Maps a raw tile code to its land type by finding the first upper bound above it, e.g. code 27
   * reaches bound 28 at j 7, LAND_ROCK; codes of 34 or more fall back to LAND_GROUND.
   */
  private int getLandType(int i) {
    for (int j = 0; j < landTypes; ++j) {
      if (landType[j + 1] > Map[i]) {
        return j;
      }
    }

    return 0;
  }

  /**
   * Tile codes of 26 and above are tall: the ground pass draws the plain ground image under them
   * and the second pass draws the tile itself. Lower codes are drawn only in the ground pass.
   */
  private void drawTile(boolean extra, int p, int x, int y) {
    int i = Map[p];
    Image img = null;

    if (i >= 26) {
      if (extra) {
        img = imgLand[i];
      } else {
        img = imgLand[0];
      }
    } else if (!extra) {
      img = imgLand[i];
    }

    if (img != null) {
      Can.scrGrap.drawImage(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  /**
   * Cuts the sprite sheets into tile images. land0 is a 4x7 grid of which the first 26 cells
   * become codes 0..25, land1 is a 4x2 grid for codes 26..33, tools holds two icons side by side
   * and tool_tiles three tiles stacked. Progress values 55 to 97 are reported through
   * Can.drawLoading. An exception stops the loading of the remaining images and is only logged.
   */
  private void loadLevelImgs() {
    releaseImages();

    // Explosion and unit images are loaded through pool slot 0, so that slot must already hold an
    // object.
    Explosion[0].loadImages(Can);
    Units[0].loadLevelImgs(Can);

    try {
      Image img;
      img = Image.createImage("/img/land0.png");
      Can.drawLoading(1, 55);

      int xnum = 4;
      int ynum = 7;
      int xs = img.getWidth() / xnum;
      int ys = img.getHeight() / ynum;
      for (int i = 0; i < 26; ++i) {
        imgLand[i] = Can.createImage(img, i % xnum, i / xnum, xs, ys, false);
        Can.drawLoading(1, 56 + i);
      }
      img = null;

      img = Image.createImage("/img/land1.png");
      Can.drawLoading(1, 82);

      xnum = 4;
      ynum = 2;
      xs = img.getWidth() / xnum;
      ys = img.getHeight() / ynum;
      for (int i = 0; i < xnum * ynum; ++i) {
        imgLand[26 + i] = Can.createImage(img, i % xnum, i / xnum, xs, ys, false);
        Can.drawLoading(1, 83 + i);
      }
      img = null;

      img = Image.createImage("/img/tools.png");
      Can.drawLoading(1, 91);
      xs = img.getWidth() / 2;
      ys = img.getHeight();
      for (int i = 0; i < 2; ++i) {
        imgTools[i] = Can.createImage(img, i, 0, xs, ys, false);
        Can.drawLoading(1, 92 + i);
      }
      img = null;

      img = Image.createImage("/img/tool_tiles.png");
      Can.drawLoading(1, 94);
      xs = img.getWidth();
      ys = img.getHeight() / 3;
      for (int i = 0; i < 3; ++i) {
        imgToolTile[i] = Can.createImage(img, 0, i, xs, ys, false);
        Can.drawLoading(1, 95 + i);
      }
      img = null;

      Cursor.loadImages(Can);
    } catch (Exception e) {
      System.err.println("CGame.loadLevelImgs(): " + e.toString());
    }
  }

  /**
   * Creates every pool object before any image loading or level parsing touches the pools.
   */
  private void loadImages() {
    for (int i = 0; i < maxExp; ++i) {
      Explosion[i] = new CExplosion();
    }
    for (int i = 0; i < maxUnits; ++i) {
      Units[i] = new CUnit();
    }

    loadLevelImgs();
  }

  /**
   * Serialises the game in the layout loadMap reads: company, mission, width, height, the tiles,
   * the side count, then per side its unit count and each unit's record, and finally the side to
   * move and the cursor cell. The size allows 9 bytes per unit, e.g. a 10x10 map with 3 and 4
   * units needs 173 bytes.
   */
  public byte[] saveMap() {
    // 2 for company & mission, 2 for map dim., then the map itself
    int bufSize = 2 + (2 + mapSize);

    // 1 for company count
    bufSize++;
    for (byte com = 0; com < comCount; ++com) {
      // unit count
      bufSize++;
      bufSize += uCount[com] * 9;
    }

    bufSize += 3; // 3 for current turn & cursor data
    int p = 0;
    byte[] dataBuf = new byte[bufSize];

    dataBuf[p++] = comPlayer;
    dataBuf[p++] = mission;
    dataBuf[p++] = wMap;
    dataBuf[p++] = hMap;
    // add map
    for (int i = 0; i < mapSize; ++i) {
      dataBuf[p++] = Map[i];
    }
    dataBuf[p++] = comCount;
    for (byte com = 0; com < comCount; ++com) {
      dataBuf[p++] = uCount[com];

      for (int i = 0; i < uCount[com]; ++i) {
        byte n = uIdx[com][i];
        p = Units[n].save(dataBuf, p);
      }
    }

    // current turn & cursor data
    dataBuf[p++] = comTurn;
    dataBuf[p++] = Cursor.x;
    dataBuf[p++] = Cursor.y;

    return dataBuf;
  }

  /**
   * Parses the buffer written by saveMap. Units are placed in consecutive pool slots from 0
   * whatever slots they had when saved, and the per-side lists are sized from the loaded side
   * count. Any exception switches the menu to type 4 and logs the error.
   */
  private void loadMap(byte[] dataBuf) {
    try {
      int p = 0;
      byte n;

      comPlayer = dataBuf[p++];
      mission = dataBuf[p++];
      wMap = dataBuf[p++];
      hMap = dataBuf[p++];

      mapSize = wMap * hMap;
      Map = new byte[mapSize];
      unitMap = new byte[mapSize];

      // load map...
      for (int i = 0; i < mapSize; ++i) {
        Map[i] = dataBuf[p++];
      }

      comCount = dataBuf[p++];
      uIdx = new byte[comCount][maxUnits / comCount];
      uCount = new byte[comCount];

      n = 0;
      for (byte com = 0; com < comCount; ++com) {
        uCount[com] = dataBuf[p++];

        // load units
        for (int i = 0; i < uCount[com]; ++i) {
          p = Units[n].load(this, dataBuf, p, com);
          uIdx[com][i] = n;
          ++n;
        }
      }

      comTurn = dataBuf[p++];
      Cursor.x = dataBuf[p++];
      Cursor.y = dataBuf[p++];
    } catch (Exception e) {
      Menu.setType((byte) 4);
      System.err.println("CGame.loadMap(): " + e.toString());
    }
  }

  /**
   * Briefing text per company and mission; any other combination gives an empty string.
   */
  private String objText(int mission) {
    StringBuffer sb = new StringBuffer();

    switch (comPlayer) {
      case 0:
        switch (mission) {
          case 0:
            sb.append("Investigate territory and discover if there is any enemy presence. ");
            sb.append("If the enemy are detected, destroy them and arrive at destination point. ");
            break;
          case 1:
            sb.append("You are the only one who has survived the ambush. ");
            sb.append("You managed to escape and now your task is to return to the base and inform everyone about the ambush. ");
            sb.append("But be cautious, enemies are everywhere. Seems that the only way is to run through the woods... ");
            break;
          case 2:
            sb.append("After you have successfully reached the base, you told what had happened with your group. ");
            sb.append("Now you have to show the way to your allies that they may crush the enemy, and thus clear the territory. ");
            break;
          case 3:
            sb.append("For the successful defeat\u00A0of the enemy and your courage in the fight, you have been promoted");
            sb.append("\u00A0to the rank\u00A0of commander.\u00A0");
            sb.append("The soldiers are now under your command. ");
            sb.append("Your task now is to clear the district of enemy units. ");
            break;
          case 4:
            sb.append("Clear the district of enemy units. ");
            break;
          case 5:
            sb.append("After you have cleared the territory from the enemy, you discovered a building with ");
            sb.append("important strategic information. ");
            sb.append("You must protect it until the commander-in-chief arrives. ");
            sb.append("For this purpose reinforcements are sent to you. ");
            break;
          case 6:
            sb.append("When the plans of the enemy become known, you can attack them where they least expect. ");
            sb.append("Destroy all enemy units. ");
            break;
          case 7:
            sb.append("Having broken through their basic defenses, you invade the enemy base and destroy everything that is in your way. ");
            break;
          case 8:
            sb.append("Destroy all enemy units. ");
            break;
          case 9:
            sb.append("Imprison the enemy general (to this end you must destroy all other enemy units). ");
            break;
          case 10:
            sb.append("Destroy all enemy units. ");
            break;
          case 11:
            sb.append("This mission is the last one in the war and is extremely difficult. ");
            sb.append("Your task is to destroy the central headquarters of the enemy located inside their base ");
            sb.append("that is filled with powerful weapons.  ");
            sb.append("Our hope is with you. We trust you will not let us down. Good luck! ");
            break;
        }
        break;
      case 1:
        switch (mission) {
          case 0:
            sb.append("To launch a surprise attack, you have to capture a village. ");
            sb.append("Thoroughly scout out the territory and eliminate everyone you meet on your way. ");
            break;
          case 1:
            sb.append("With a help of snipers, protect captured object. ");
            break;
          case 2:
            sb.append("After capturing an object, the enemy forces that are close will ");
            sb.append("learn of it and march against you. ");
            sb.append("Your task is to hold your positions and not to give the village back to enemy. ");
            break;
          case 3:
            sb.append("After capturing a village, your task is to destroy all enemy units. ");
            break;
          case 4:
            sb.append("Protect your base. ");
            break;
          case 5:
            sb.append("Protect the V.I.P. ");
            break;
          case 6:
            sb.append("Destroy all enemy units. ");
            break;
          case 7:
            sb.append("Protect your base. ");
            break;
          case 8:
            sb.append("Protect your base. ");
            break;
          case 9:
            sb.append("Protect your base. ");
            break;
          case 10:
            sb.append("Destroy all enemy units. ");
            break;
          case 11:
            sb.append("After numerous battles, you've managed to reach the city. ");
            sb.append("When it is captured the enemy admits defeat,  but do not think victory will be easy. ");
            break;
        }
        break;
    }

    return new String(sb);
  }

  /**
   * Drops every tile and tool image and asks the cursor, explosion and unit classes to drop
   * theirs, so loadLevelImgs can reload all of them.
   */
  private void releaseImages() {
    for (int i = 0; i < 3; ++i) {
      imgToolTile[i] = null;
    }
    for (int i = 0; i < 2; ++i) {
      imgTools[i] = null;
    }
    for (int i = 0; i < imgCount; ++i) {
      imgLand[i] = null;
    }

    Cursor.release();
    Explosion[0].release(false);
    Units[0].releaseImages();
    Cursor.release();
  }

  /**
   * Full teardown used before the game-end screen: images, all explosion resources and the sound
   * player.
   */
  public void release() {
    releaseImages();
    Explosion[0].release(true);
    sndDelete();
  }

  /**
   * Drops the previous level's arrays before loadMap and loadLevel allocate new ones for the new
   * map size.
   */
  private void freeMem() {
    comCursor = null;
    uIdx = null;
    uCount = null;
    hMap = wMap = 0;
    Map = null;
    unitMap = null;
    moveWeights = null;
    xTmp = yTmp = null;
    xMove = yMove = null;
  }

  /**
   * Replaces the player with one of three MIDI resources: 0 shot, 1 win, 2 lose. The player is
   * realised, its volume control is handed to the menu, and it is set to play once. Failures are
   * only logged, leaving snd null.
   */
  private void sndLoad(int snd_idx) {
    sndDelete();

    try {
      InputStream is = null;

      switch (snd_idx) {
        case 0:
          is = getClass().getResourceAsStream("/snd/shot.mid");
          break;
        case 1:
          is = getClass().getResourceAsStream("/snd/win.mid");
          break;
        case 2:
          is = getClass().getResourceAsStream("/snd/lose.mid");
          break;
      }

      snd = Manager.createPlayer(is, "audio/midi");
      snd.realize();

      Menu.sndVolume = (VolumeControl) snd.getControl("VolumeControl");
      Menu.setVolume();
      snd.setLoopCount(1);
      is = null;
    } catch (Exception e) {
      System.err.println("CGame.sndLoad(): " + e.toString());
    }
  }

  /**
   * Plays only while sounds are enabled; a sound still playing is stopped and rewound so it starts
   * again from the beginning.
   */
  private void sndPlay() {
    if (Menu.Sounds) {
      try {
        if (snd.getState() == Player.STARTED) {
          snd.stop();
          snd.setMediaTime(0);
        }

        snd.start();
      } catch (Exception e) {
        System.err.println("CGame.sndPlay(): " + e.toString());
      }
    }
  }

  /**
   * Closes and forgets the current player so a new one can be created.
   */
  private void sndDelete() {
    try {
      if (snd != null) {
        snd.close();
        snd = null;
      }
    } catch (Exception e) {
      System.err.println("CGame.sndDelete(): " + e.toString());
    }
  }
}
