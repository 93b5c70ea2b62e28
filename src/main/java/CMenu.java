/*
 * Runs the game's menus as screens kept on a small stack, turns keys and soft commands into menu
 * actions, draws each frame, and keeps options and save slots in two record stores. setType pushes
 * a screen and fills items with item ids. keyPressed and commandAction route negative ids to
 * itemOption, which toggles or cycles a value, and other ids to itemAction, which moves between
 * screens, while menuBack pops. On titled screens the chosen action is held back until drawInGame
 * has slid the title bar away, so draw must run every frame for those choices to take effect. Once
 * a CGame exists, the TYPE_GAME screen passes drawing and keys to it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CMenu {

    /* Variables */
    private CCanvas Can = null;
    /**
     * Null until createGame builds it; drawLogo releases and drops it when the menu restarts from
     * the logo.
     */
    private CGame Game = null;
    // Options
    public boolean Melody = false;
    public boolean Sounds = false;
    public boolean Vibration = true;
    public boolean Animation = true;
    /**
     * When true, TYPE_MISSION shows only a locked notice unless MI_ALLIED opened it; it is kept as
     * bit 2 of the stored options byte.
     */
    public boolean Locked = true;
    // Sound
    public Player sndSplash = null;
    public VolumeControl sndVolume = null;
    /**
     * Ranges over 0..9 because itemOption cycles it with a count of 10; setVolume scales it to a
     * level of 0..90, and the menu shows it as 1..10.
     */
    public byte volume = 9;
    // Save-Load
    private byte saves = 3;
    /**
     * Per company (index 0 for allied, 1 for axis), the value addMission keeps, which is mission
     * index plus one. A value above 1 adds MI_MISSION, whose option then cycles through
     * 0..value-1.
     */
    private byte[] missions = new byte[2];
    /**
     * Label drawn for each slot row. saveSize holds the byte length of each slot's block inside
     * the single "saves" record, and 0 marks an empty slot.
     */
    private String[] saveStr = {"EMPTY", "EMPTY", "EMPTY"};
    private int[] saveSize = new int[saves];
    // Menu items
    private static final byte MI_PLAY = 0;
    private static final byte MI_OPTIONS = 1;
    private static final byte MI_HELP = 2;
    private static final byte MI_ABOUT = 3;
    private static final byte MI_EXIT = 4;
    private static final byte MI_MELODY = -5;
    private static final byte MI_SOUNDS = -6;
    private static final byte MI_VOLUME = -7;
    private static final byte MI_VIBRATION = -8;
    private static final byte MI_ANIMATION = -9;
    private static final byte MI_BACK = 10;
    private static final byte MI_RETURN = 11;
    private static final byte MI_SAVE = 12;
    private static final byte MI_OBJECTIVE = 13;
    private static final byte MI_MAIN = 15;
    private static final byte MI_YES = 16;
    private static final byte MI_NO = 17;
    private static final byte MI_LOAD = 18;
    private static final byte MI_NEW_GAME = 19;
    private static final byte MI_MISSION = -20;
    private static final byte MI_ALLIED = 21;
    private static final byte MI_AXIS = 22;
    private static final byte MI_RESTART = 23;
    private static final byte MI_SAVE_SLOT = 24;
    
    /**
     * Contents of menu.txt with 65 subtracted from every byte, so the bytes can be passed straight
     * to Can.drawChars.
     */
    private byte[] itemStr = null;
    /**
     * The label of id k spans itemStr from itemStrIdx[k] up to itemStrIdx[k + 1]. For example, id
     * 1 covers bytes 4..10, which is 7 bytes. The 25 entries give labels for ids 0..23; slot rows
     * draw saveStr instead of a label from here.
     */
    private final int[] itemStrIdx = {
                                       0,
                                       4,
                                       11,
                                       15,
                                       20,
                                       24,
                                       32,
                                       40,
                                       48,
                                       59,
                                       70,
                                       74,
                                       80,
                                       84,
                                       93,
                                       101,
                                       110,
                                       113,
                                       115,
                                       119,
                                       127,
                                       135,
                                       148,
                                       159,
                                       174
                                       };
    /**
     * Cursor row on list screens, first visible line on help and about, and the animation phase
     * counter on the logo and loading screens.
     */
    private byte Selected = 0;
    /**
     * Lines visible at once on the help and about screens.
     */
    private static final byte maxItems = 10;
    /**
     * On list screens it holds item ids. On help and about it holds start and end indexes into
     * title for each line, at 2i and 2i + 1, so the 60 ints hold at most 30 lines.
     */
    private int[] items = new int[60];
    private byte itemCount = 0;
    // Screens (types)
    public static final byte TYPE_LOGO = 0;
    public static final byte TYPE_SPLASH = 1;
    public static final byte TYPE_MAIN = 2;
    public static final byte TYPE_OPTIONS = 3;
    public static final byte TYPE_INGAME = 4;
    public static final byte TYPE_HELP = 5;
    public static final byte TYPE_ASK = 6;
    public static final byte TYPE_PLAY = 7;
    public static final byte TYPE_LOAD = 8;
    public static final byte TYPE_SAVE = 9;
    public static final byte TYPE_MISSION = 10;
    public static final byte TYPE_GAME = 11;
    public static final byte TYPE_ABOUT = 12;
    public static final byte TYPE_OBJECTIVES = 13;
    public static final byte TYPE_SOUNDS = 14;
    public static final byte TYPE_GAMEOVER = 15;
    public static final byte TYPE_LOADING = 16;
    
    /**
     * Depth of the screen stack; setType skips the push once the next index would reach it.
     */
    private static final byte maxTypes = 10;
    /**
     * Screen stack. setType pushes, menuBack pops by two and re-pushes, and TYPE_LOGO,
     * TYPE_GAMEOVER and TYPE_GAME reset it to a single entry.
     */
    private byte[] typeSeq = new byte[maxTypes];
    /**
     * Index of the current screen in typeSeq; draw, keyPressed and commandAction all act on
     * typeSeq[typeStep].
     */
    private byte typeStep = 0;
    // Visual
    private Image imgTitle = null;
    private Image imgSplash = null;
    private Image imgLogo = null;
    private Image imgMenu = null;
    
    // Other
    private boolean active = false;
    /**
     * Set by the back soft key on a titled screen, so that drawInGame goes back instead of running
     * the selected item once the title bar has slid away.
     */
    private boolean keyBack = false;
    /**
     * Shared animation counters: frame counts on splash and logo, the title bar position on titled
     * screens, the cursor y in drawCursor, and loading progress.
     */
    private int xanim = 0;
    private int yanim = 0;
    private String title = null;
    /**
     * Id under the cursor when setType was last called. TYPE_ASK, TYPE_MISSION, MI_YES and
     * itemOption use it to know which choice led to the current screen.
     */
    private byte itemPrev = 0;
    /**
     * Mission index to start, the slot to overwrite on save, or a load slot held as -(slot + 1):
     * slot 0 gives -1 and slot 2 gives -3. createGame passes it to Game.start.
     */
    private byte option = 0;
    /**
     * Copied from the row index on TYPE_PLAY, where MI_ALLIED and MI_AXIS sit at rows 0 and 1, so
     * it becomes 0 or 1; it is handed to the CGame constructor.
     */
    private byte company = 0;

    /* Constructor */
    public CMenu(CCanvas _Can) {        

        this.Can = _Can;
        // Stored options and slot sizes must be loaded before the first screen is set up; the
        // first screen is the sound prompt.
        loadValues();
        this.itemStrInit();
        this.setType(TYPE_SOUNDS);

    }

    /**
     * Reads the whole label resource in one read sized by available(). On failure it prints the
     * error and leaves itemStr null.
     */
    private void itemStrInit() {

        try {
            InputStream is = this.getClass().getResourceAsStream("menu.txt");
            int size = is.available();
            itemStr = new byte[size];
            is.read(itemStr);
            is.close();
            for (int i = 0; i < size; i++) {
                itemStr[i] -= 65;
            }
        } catch (Exception e) {
            System.err.println("CMenu.itemStrInit: " + e.toString());
        }
    }

    /**
     * Pushes the screen, records the previous selection, resets list state, then fills items,
     * title and animation values for the new type.
     */
    public void setType(byte _Type) {

        if (typeStep + 1 < maxTypes)
            typeSeq[++typeStep] = _Type;
        // This has to run before Selected and itemCount are reset, because it captures the item
        // that opened this screen, for example MI_EXIT before TYPE_ASK.
        this.itemPrev = (byte)this.items[this.Selected];
        this.active = true;
        this.title = null;
        this.itemCount = 0;
        this.Selected = 0;
        this.xanim = 0;
        
        switch (_Type) {

            case TYPE_LOGO:
                this.active = false;
                this.typeStep = 0;
                this.typeSeq[typeStep] = _Type;
                break;

            case TYPE_SPLASH:
                // The splash art is drawn once here, because draw only counts frames for
                // TYPE_SPLASH.
                Can.scrGrap.drawImage(imgSplash, Can.xBorder >> 1, 1, Graphics.TOP | Graphics.HCENTER);
                Can.scrGrap.drawImage(imgTitle, Can.xBorder >> 1, Can.yBorder, Graphics.BOTTOM | Graphics.HCENTER);
                this.xanim = 0;
                this.yanim = 5;
                break;

            case TYPE_MAIN:
                this.items[0] = MI_PLAY;
                this.items[1] = MI_OPTIONS;
                this.items[2] = MI_HELP;
                this.items[3] = MI_ABOUT;
                this.items[4] = MI_EXIT;
                this.itemCount = 5;
                break;

            case TYPE_OPTIONS:
                this.title = "OPTIONS";
                this.items[0] = MI_MELODY;
                this.items[1] = MI_SOUNDS;
                this.items[2] = MI_VOLUME;
                this.items[3] = MI_VIBRATION;
                this.items[4] = MI_BACK;
                this.itemCount = 5;
                break;

            case TYPE_INGAME:
                this.items[0] = MI_RETURN;
                this.items[1] = MI_OBJECTIVE;
                this.items[2] = MI_SAVE;
                this.items[3] = MI_LOAD;
                this.items[4] = MI_RESTART;
                this.items[5] = MI_OPTIONS;
                this.items[6] = MI_MAIN;
                this.itemCount = 7;
                break;

            case TYPE_HELP:
                // Help text is laid out into title and items and drawn once; after that,
                // keyPressed redraws it only when the text scrolls.
                this.helpStringPrepare();
                this.drawHelp();
                break;

            case TYPE_ASK:
                switch (this.itemPrev) {
                    case MI_EXIT:
                        this.title = "Exit Game?";
                        break;
                    case MI_MAIN:
                    case MI_RESTART:
                        this.title = "Are you sure?";
                        break;
                    case MI_SAVE_SLOT:
                        // The push above has already happened, so the entry one below the top is
                        // the slot list that asked: load or save.
                        switch (this.typeSeq[this.typeStep - 1]) {
                            case TYPE_LOAD:
                                this.title = "Are you sure?";
                                break;
                            case TYPE_SAVE:
                                this.title = "Overwrite save?";
                                break;
                        }
                        break;
                }
                this.items[0] = MI_YES;
                this.items[1] = MI_NO;
                this.itemCount = 2;
                break;

            case TYPE_PLAY:
                this.items[0] = MI_ALLIED;
                this.items[1] = MI_AXIS;
                this.items[2] = MI_LOAD;
                this.items[3] = MI_BACK;
                this.itemCount = 4;
                break;

            case TYPE_LOAD:
                this.title = "Load Game";
                byte i;
                // One row per slot comes before MI_BACK, so the row index equals the slot index
                // for saveSize, saveStr and saveGame.
                for (i = 0; i < this.saves; i++) {
                    this.items[this.itemCount] = MI_SAVE_SLOT;
                    this.itemCount++;
                }
                this.items[this.itemCount] = MI_BACK;
                this.itemCount++;
                break;

            case TYPE_SAVE:
                this.title = "Save Game";
                for (i = 0; i < this.saves; i++) {
                    this.items[this.itemCount] = MI_SAVE_SLOT;
                    this.itemCount++;
                }
                this.items[this.itemCount] = MI_BACK;
                this.itemCount++;
                break;

            case TYPE_MISSION:
                if (this.itemPrev != MI_ALLIED && this.Locked) {
                    this.title = "This company is LOCKED";
                    this.items[0] = MI_BACK;
                    this.itemCount = 1;
                } else {
                    this.option = 0;
                    this.title = this.itemPrev == MI_ALLIED ? "ALLIED POWERS" : "AXIS POWERS";
                    this.items[0] = MI_NEW_GAME;
                    // For example, missions = 3 offers MI_MISSION, shown as 1..3; a value of 0 or
                    // 1 offers only a new game.
                    if (this.missions[(this.itemPrev == MI_ALLIED ? 0 : 1)] > 1) {
                        this.items[1] = MI_MISSION;
                        this.items[2] = MI_BACK;
                        this.itemCount = 3;
                    } else {
                        this.items[1] = MI_BACK;
                        this.itemCount = 2;
                    }
                }
                break;

            case TYPE_ABOUT:
                this.aboutStringPrepare();
                this.drawHelp();
                break;
                
            case TYPE_SOUNDS:
                // This is forced to MI_SOUNDS so that MI_YES on this first prompt knows it is
                // enabling sound.
                this.itemPrev = MI_SOUNDS;
                this.title = "Enable sounds?";
                this.items[0] = MI_YES;
                this.items[1] = MI_NO;
                this.itemCount = 2;
                break;

            case TYPE_GAMEOVER:
                this.title = "Game over";
                this.items[0] = MI_RESTART;
                this.items[1] = MI_LOAD;
                this.items[2] = MI_MAIN;
                this.itemCount = 3;
                // Game over clears the history, so going back cannot reach screens from the
                // finished game.
                this.typeStep = 0;
                this.typeSeq[typeStep] = _Type;
                break;

            case TYPE_GAME:
                // The game screen stands alone in the history, as TYPE_LOGO and TYPE_GAMEOVER do.
                this.typeStep = 0;
                this.typeSeq[typeStep] = _Type;
                break;

            case TYPE_OBJECTIVES:
                break;
                
            case TYPE_LOADING:
                // Keys stay disabled while drawLoading runs; music is stopped and the screen
                // blanked before the game is built.
                this.active = false;
                Can.scrGrap.setColor(0x00000);
                Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
                sndStop();
                break;
                
        }        

    }

    /**
     * Soft commands. Accept is handled as key 5. Back leaves untitled screens and help or about at
     * once. On other titled screens it starts the title bar exit, and only when there is a screen
     * below to return to.
     */
    public void commandAction(boolean _Acc) {

        byte type = this.typeSeq[this.typeStep];
        if (type == TYPE_GAME)
            Game.commandAction(_Acc);
        else {
            if (_Acc) {
                this.keyPressed(Can.KEY_NUM5);
            } else {
                if (this.title == null)
                    this.menuBack();
                else
                    switch(type) {
                        case TYPE_ABOUT:
                        case TYPE_HELP:
                            this.menuBack();
                            break;
                        default:
                            if (this.typeStep > 0) {
                                this.active = false;
                                this.keyBack = true;
                            }
                            break;
                    }
            }
        }

    }

    public void keyReleased(int _key) {}

    public void keyPressed(int _key) {

        // Keys are ignored while an animation or a deferred action is in progress.
        if (!active) return;
        int action = Can.getGameAction(_key);
        
        byte type = this.typeSeq[this.typeStep];
        switch (type) {
            case TYPE_LOGO:
            case TYPE_SPLASH:
                // Any key skips the logo or splash by moving on to the next intro screen.
                this.menuBack();
                break;
            case TYPE_ABOUT:
            case TYPE_HELP:
                switch (action) {
                    case CCanvas.UP:
                        if (this.Selected > 0) {
                            this.Selected--;
                            this.drawHelp();
                        }
                        break;
                    case CCanvas.DOWN:
                        // Scrolling down stops when the last line is visible. With 14 lines,
                        // Selected can go up to 4.
                        if (this.Selected + maxItems < this.itemCount) {
                            this.Selected++;
                            this.drawHelp();
                        }
                        break;
                    case CCanvas.FIRE:
                        this.menuBack();
                        break;
                }
                break;
            case TYPE_GAME:
                Game.keyPressed(_key);
                break;
            default:
                switch (action) {
                    case CCanvas.RIGHT:
                        this.itemOption(this.items[this.Selected], true);
                        break;
                    case CCanvas.FIRE:
                        // Adjustable options step forward on FIRE, and MI_MISSION starts the
                        // chosen mission. On titled screens FIRE only clears active, and
                        // drawInGame runs itemAction after the bar has slid out.
                        if (this.items[this.Selected] < 0) {
                            if (this.items[this.Selected] == MI_MISSION)
                                this.itemAction(this.items[this.Selected]);
                            else
                                this.itemOption(this.items[this.Selected], true);
                        } else if (this.title != null)
                            this.active = false;
                        else
                            this.itemAction(this.items[this.Selected]);
                        break;
                    case CCanvas.LEFT:
                        this.itemOption(this.items[this.Selected], false);
                        break;
                    case CCanvas.UP:
                        this.nextItem(false);
                        break;
                    case CCanvas.DOWN:
                        this.nextItem(true);
                        break;
                }
                break;
        }

    }

    /**
     * Steps _id by one and wraps within 0.._count-1. With a count of 10, 9 steps forward to 0 and
     * 0 steps back to 9.
     */
    private byte optionValue(int _id, boolean _next, int _count) {

        if (_next) {
            _id++;
            if (_id >= _count)
                _id = 0;
        } else {
            _id--;
            if (_id < 0)
                _id = _count - 1;
        }
        return (byte)_id;

    }

    /**
     * Boolean options toggle in either direction; only volume and mission use _next.
     */
    private void itemOption(int _id, boolean _next) {

        if (_id < 0)
            switch (_id) {
                case MI_MELODY:
                    this.Melody = !this.Melody;
                    // Menu music is started or stopped only while no game exists.
                    if (this.Game == null)
                        if (Melody)
                            sndPlay();
                        else
                            sndStop();
                    break;
                case MI_SOUNDS:
                    this.Sounds = !this.Sounds;
                    break;
                case MI_VOLUME:
                    this.volume = this.optionValue(this.volume, _next, 10);
                    this.setVolume();
                    break;
                case MI_VIBRATION:
                    this.Vibration = !this.Vibration;
                    break;
                case MI_MISSION:
                    this.option = this.optionValue(this.option, _next, this.missions[(this.itemPrev == MI_ALLIED ? 0 : 1)]);
                    break;
                case MI_ANIMATION:
                    this.Animation = !this.Animation;
                    break;
            }

    }

    /**
     * Moves the cursor with wraparound at both ends of the list.
     */
    private void nextItem(boolean _next) {

        if (_next) {
            this.Selected++;
            if (this.Selected == this.itemCount)
                this.Selected = 0;
        } else {
            this.Selected--;
            if (this.Selected < 0)
                this.Selected = (byte)(this.itemCount - 1);
        }

    }

    private void itemAction(int _id) {

        switch (_id) {
            case MI_PLAY:
                this.setType(TYPE_PLAY);
                break;
            case MI_OPTIONS:
                this.setType(TYPE_OPTIONS);
                break;
            case MI_HELP:
                this.setType(TYPE_HELP);
                break;
            case MI_ABOUT:
                this.setType(TYPE_ABOUT);
                break;
            case MI_EXIT:
                this.setType(TYPE_ASK);
                break;
            case MI_BACK:
            case MI_RETURN:
                this.menuBack();
                break;

            case MI_ALLIED:
            case MI_AXIS:
                // The row index becomes the company, since allied and axis are rows 0 and 1 of
                // TYPE_PLAY.
                this.company = this.Selected;
                this.setType(TYPE_MISSION);
                break;
            case MI_LOAD:
                this.setType(TYPE_LOAD);
                break;

            case MI_SAVE:
                this.setType(TYPE_SAVE);
                break;
            case MI_SAVE_SLOT:
                switch (this.typeSeq[this.typeStep]) {
                    case TYPE_LOAD:
                        // Choosing an empty load slot just returns to the previous screen.
                        if (this.saveSize[this.Selected] > 0) {
                            // a slot to load is stored as a negative option
                            this.option = (byte) -this.Selected;
                            this.option--;
                            // From the in-game menu a load is confirmed first; from the main path
                            // it goes straight to loading.
                            this.setType(this.typeSeq[this.typeStep - 1] == TYPE_INGAME ? TYPE_ASK : TYPE_LOADING);
                        } else
                            this.menuBack();
                        break;
                    case TYPE_SAVE:
                        // An occupied slot asks before it is overwritten; an empty one is written
                        // at once.
                        if (this.saveSize[this.Selected] > 0) {
                            this.option = this.Selected;
                            this.setType(TYPE_ASK);
                        } else {
                            this.saveGame(this.Selected);
                            this.menuBack();
                        }
                        break;
                }
                break;

            case MI_OBJECTIVE:
                this.setType(TYPE_GAME);
                Game.setState((byte) 4);
                break;
            case MI_MAIN:
                this.setType(TYPE_ASK);
                break;
            case MI_RESTART:
                // Restart asks for confirmation from the in-game menu, but starts immediately from
                // game over.
                if (this.typeSeq[this.typeStep] == TYPE_INGAME)
                    this.setType(TYPE_ASK);
                else {
                    this.setType(TYPE_GAME);
                    Game.setState((byte) 0);
                }
                break;

            case MI_NEW_GAME:
                // A new game always starts at mission index 0.
                this.option = 0;
                this.setType(TYPE_LOADING);
                break;
            case MI_MISSION:
                // option already holds the mission picked with LEFT/RIGHT on this row.
                this.setType(TYPE_LOADING);
                break;
                
            case MI_YES:
                // itemPrev is the item that opened this confirmation.
                switch (this.itemPrev) {
                    case MI_EXIT:
                        Can.quit();
                        break;
                    case MI_MAIN:
                        this.setType(TYPE_LOGO);
                        break;
                    case MI_RESTART:
                        this.setType(TYPE_GAME);
                        Game.setState((byte) 0);
                        break;
                    case MI_SAVE_SLOT:
                        switch (this.typeSeq[this.typeStep - 1]) {
                            case TYPE_LOAD:
                                this.setType(TYPE_LOADING);
                                break;
                            case TYPE_SAVE:
                                this.saveGame(this.option);
                                // Dropping the ask entry first makes menuBack pop past the save
                                // list. With [GAME, INGAME, SAVE, ASK], typeStep goes from 3 to 2,
                                // and menuBack then re-pushes INGAME at index 1.
                                this.typeStep--;
                                this.menuBack();
                                break;
                        }
                        break;
                    case MI_SOUNDS:
                        // Yes enables both effects and music; No keeps both off. Either way
                        // menuBack moves on to the logo.
                        this.Sounds = true;
                        this.Melody = true;
                        this.menuBack();
                        break;
                }
                break;

            case MI_NO:
                this.menuBack();
                break;

        }

    }

    /**
     * Builds a fresh CGame only when the menu path began at TYPE_MAIN, freeing menu art, sound and
     * any old game first. From in-game or game over, the current Game is reused and only
     * restarted.
     */
    private void createGame(byte _mission) {

        if (this.typeSeq[0] == TYPE_MAIN) {
            this.release();
            if (Game != null) {
                Game.release();
                Game = null;
            }
            Can.memClean();
            Game = new CGame(Can, this, this.company);
        }
        Game.start(_mission);
        this.setType(TYPE_GAME);

    }

    /**
     * Writes the current game into slot ID by rebuilding the single "saves" record, then records
     * the new length and label and saves the values record.
     */
    public void saveGame(int ID) {

        StringBuffer info = new StringBuffer();
        Date date = new Date();
        String strDate = date.toString();
        // The label reads like "AXIS M3 - " plus characters 4..15 of Date.toString(), which are
        // month, day and time; mission index 2 shows as M3.
        byte mission = (byte)(this.Game.getMission() + 1);
        info.append(this.Game.getCompany() == 0 ? "ALLIED" : "AXIS");
        info.append(" M" + mission + " - ");
        info.append(strDate.substring(4, 16));

        byte[] data = Game.saveMap();
        // This is the whole record in its old layout, taken before saveSize changes, so the
        // offsets below match it.
        byte[] temp = this.loadGame(-1);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("saves", true);
            ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
            DataOutputStream oDos = new DataOutputStream(baOutputStream);

            for (int i = 0, iCount = 0; i < this.saves; i++) {
                if (i == ID)
                    oDos.write(data);
                else if (saveSize[i] > 0)
                    oDos.write(temp, iCount, saveSize[i]);
                // The offset moves by the old size even for the replaced slot, because temp keeps
                // the old layout. With sizes [100, 0, 50] and ID 0, the new data is written first,
                // then temp[100..149] is copied.
                iCount += saveSize[i];
            }
            byte[] record = baOutputStream.toByteArray();

            // The store holds one record: the first save adds it, and later saves overwrite the
            // first record enumerated.
            int iCount = store.getNumRecords();
            if (iCount == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                RecordEnumeration enumerator = store.enumerateRecords(null, null, true);
                int recId = enumerator.nextRecordId();
                store.setRecord(recId, record, 0, record.length);
            }

            oDos = null;
            baOutputStream = null;
            record = null;
        } catch (Exception e) {
            System.err.println("CMenu.saveGame(): " + e.toString());
            // The record still holds the old slots, so the slot keeps its old length and label.
            return;
        } finally {
            closeStore(store);
        }

        // Sizes and labels change only after the record is written, so they keep describing the
        // stored bytes.
        this.saveStr[ID] = info.toString();
        info = null;
        saveSize[ID] = data.length;
        this.saveValues();

        data = null;
        temp = null;

    }

    /**
     * With ID -1, returns the whole saves record. Otherwise it skips the earlier slots' sizes:
     * with sizes [100, 0, 50], ID 2 skips 100 bytes and reads 50. Returns null unless the store
     * holds exactly one record and the read succeeds.
     */
    public byte[] loadGame(int ID) {

        int dataPos = 0;
        byte[] data = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("saves", true);
            int iCount = store.getNumRecords();
            if (iCount == 1) {
                RecordEnumeration enumerator = store.enumerateRecords(null, null, true);
                int recId = enumerator.nextRecordId();
                ByteArrayInputStream baInputStream = new ByteArrayInputStream(store.getRecord(recId));
                DataInputStream iDis = new DataInputStream(baInputStream);
                if (ID == -1) {
                    data = new byte[iDis.available()];
                    iDis.read(data);
                } else {
                    for (byte i = 0; i < ID; i++)
                        dataPos += saveSize[i];
                    data = new byte[this.saveSize[ID]];
                    iDis.skipBytes(dataPos);
                    iDis.read(data, 0, this.saveSize[ID]);
                    dataPos += this.saveSize[ID];
                }
                iDis = null;
                baInputStream = null;
            }
        } catch (Exception e) {
            System.err.println("CMenu.loadGame(): " + e.toString());
        } finally {
            closeStore(store);
        }

        return data;

    }

    /**
     * Goes back one screen. At the bottom of the stack it instead advances the intro chain,
     * confirms exit from the main menu, or returns from the in-game menu to the game.
     */
    private void menuBack() {

        byte type = typeSeq[this.typeStep];
        if (this.typeStep <= 0)
            switch (type) {

                case TYPE_SOUNDS:
                    // Setting typeStep to -1 makes the push in setType land at index 0, so the
                    // next intro screen becomes the new bottom.
                    this.typeStep--;
                    this.setType(TYPE_LOGO);
                    break;
                case TYPE_LOGO:
                    this.typeStep--;
                    this.setType(TYPE_SPLASH);
                    break;
                case TYPE_SPLASH:
                    this.typeStep--;
                    this.setType(TYPE_MAIN);
                    break;
                case TYPE_MAIN:
                    // The current item is set to MI_EXIT so that setType records it in itemPrev,
                    // which gives the confirmation its exit title and action.
                    this.items[this.Selected] = MI_EXIT;
                    this.itemAction(MI_EXIT);
                    break;
                case TYPE_INGAME:
                    this.setType(TYPE_GAME);
                    break;

            }
        else {
            // Pops two and re-pushes the lower one so that setType rebuilds it. With [MAIN, PLAY,
            // MISSION] at step 2, step becomes 0 and PLAY is pushed again at 1.
            this.typeStep -= 2;
            this.setType(typeSeq[this.typeStep + 1]);
        }

    }

    /**
     * Called once per frame; help and about are not redrawn here.
     */
    public void draw() {        
        
        byte type = this.typeSeq[this.typeStep];
        switch (type) {

            case TYPE_LOGO:
                this.drawLogo();
                break;
            case TYPE_SPLASH:
                this.drawSplash();
                break;
            case TYPE_MAIN:
                this.drawMain();
                break;
            case TYPE_ABOUT:
            case TYPE_HELP:
                break;
            case TYPE_GAME:
                Game.draw();
                break;
            case TYPE_LOADING:
                this.drawLoading();
                break;
            default:
                this.drawInGame();
                break;

        }

    }
    
    /**
     * Phase 0 draws the loading indicator and moves xanim toward strH[1] + 4 with CCanvas.mid.
     * When xanim reaches that value, the next frame creates and starts the game.
     */
    private void drawLoading() {
        
        switch (this.Selected) {
            case 0:
                int yanim = Can.strH[1] + 4;
                Can.drawLoading(0, this.xanim);
                if (this.xanim == yanim) {
                    this.Selected++;
                    break;
                }
                this.xanim = CCanvas.mid(this.xanim, yanim);
                break;
            default:
                this.createGame(this.option);
                break;
        }
        
    }

    /**
     * Runs the logo intro with Selected as the phase counter. Phase 0 blanks the screen. Phase 1
     * drops any game, loads art and sound once, and starts music if enabled. Phase 2 slides the
     * logo up. Phase 3 waits before the splash.
     */
    private void drawLogo() {        

        switch(this.Selected) {

            case 0:
                this.active = false;
                Can.scrGrap.setColor(0x00000);
                Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
                Can.drawLoading(-1, 0);
                this.Selected++;
                break;

            case 1:
                if (this.Game != null) {
                    this.Game.release();
                    this.Game = null;
                }

                try {
                    if (this.imgLogo == null)
                        this.imgLogo = Image.createImage("/img/logo.png");
                    if (imgTitle == null)
                        this.imgTitle = Image.createImage("/img/title.png");
                    if (imgSplash == null)
                        this.imgSplash = Image.createImage("/img/splash.png");
                    if (imgMenu == null)
                        this.imgMenu = Image.createImage("/img/menu.png");
                } catch (Exception e) { }

                sndLoad();
                if (Melody)
                    sndPlay();
                Can.scrGrap.setColor(0x00000);
                Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
                // The logo starts centred half its height below the bottom edge, so it rises in
                // from off screen.
                this.yanim = Can.yBorder + (this.imgLogo.getHeight() >> 1);
                this.active = true;
                this.Selected++;
                break;

            case 2:
                Can.scrGrap.drawImage(imgLogo, Can.xBorder >> 1, this.yanim, Graphics.HCENTER | Graphics.VCENTER);
                this.yanim -= 2;
                // At 2 pixels per frame, the logo stops once its centre reaches mid-screen.
                if (this.yanim <= (Can.yBorder >> 1)) {
                    this.xanim = 0;
                    this.Selected++;
                }
                break;

            case 3:
                this.xanim++;
                // Holds the logo for 20 frames before moving on to the splash.
                if (this.xanim >= 20)
                    this.menuBack();
                break;

        }

    }

    private void drawSplash() {

        this.xanim++;
        // The splash shows for 60 frames unless a key skips it.
        if (this.xanim >= 60)
            this.menuBack();

    }

    private void drawMain() {

        this.drawBackground();
        // Rows are font height plus 4 and stack upward from 11 pixels above the bottom. With
        // strH[1] = 10 and 5 items, rows are 14 tall and start 81 above the bottom.
        int iH = Can.strH[1] + (2 << 1);
        int iY = Can.yBorder - 11 - iH * this.itemCount;
        this.drawCursor(iY + iH * this.Selected, iH);
        this.drawStrings(iY, iH);

    }

    /**
     * Eases the cursor bar halfway toward _Y each frame and snaps when within 2 pixels: from 100
     * to 60 it passes 80, 70, 65, 62, 61, then 60. Option arrows appear only once the bar has
     * settled on a negative id.
     */
    private void drawCursor(int _Y, int _DY) {

        boolean animate = false;
        if (this.yanim != _Y)
            this.yanim = (Math.abs(this.yanim - _Y) < 2 ? _Y : (this.yanim + _Y) >> 1);
        else
            if (this.items[this.Selected] < 0)
                animate = true;
        Can.scrGrap.setColor(0x96a096);
        Can.scrGrap.fillRect(0, this.yanim, Can.xBorder, _DY);

        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, this.yanim - 1, Can.xBorder, this.yanim - 1);
        Can.scrGrap.drawLine(0, this.yanim + _DY, Can.xBorder, this.yanim + _DY);

        if (animate) {
            int index = this.getItemStr(this.items[this.Selected]);
            int strW = Can.charsWidth(Can.bytes, index);
            int middleY = _Y + (_DY >> 1);
            Can.scrGrap.setColor(0xffffff);
            // The arrows sit 7 pixels outside each side of the label's width, which getItemStr
            // leaves in Can.bytes.
            Can.drawTriangle(((Can.xBorder - strW) >> 1) - 7, middleY - 1, 2, 4);
            Can.drawTriangle(((Can.xBorder + strW) >> 1) + 7, middleY - 1, 3, 4);
        }

    }

    /**
     * Draws the framed text panel, the scroll arrows (white when scrolling that way is possible),
     * and up to maxItems lines starting at Selected.
     */
    private void drawHelp() {

        this.drawBackground();
        int padding = 0;
        Can.scrGrap.setColor(0x000000);
        Can.scrGrap.fillRect(padding, padding, Can.xBorder - (padding << 1), Can.yBorder - (padding << 1));
        Can.scrGrap.setColor(0x007800);
        Can.scrGrap.drawRect(padding, padding, Can.xBorder - (padding << 1), Can.yBorder - (padding << 1));
        padding++;
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawRect(padding, padding, Can.xBorder - (padding << 1), Can.yBorder - (padding << 1));
        padding++;
        Can.scrGrap.setColor(0x007800);
        Can.scrGrap.drawRect(padding, padding, Can.xBorder - (padding << 1), Can.yBorder - (padding << 1));
        padding++;
        Can.scrGrap.setColor(0x005000);
        Can.scrGrap.drawRect(padding, padding, Can.xBorder - (padding << 1), Can.yBorder - (padding << 1));
        int M = 8;

        Can.scrGrap.setColor(this.Selected > 0 ? 0xffffff : 0x444444);
        Can.drawTriangle(Can.xBorder >> 1, M, 0, 5);
        Can.scrGrap.setColor(this.Selected + maxItems < this.itemCount ? 0xffffff : 0x444444);
        Can.drawTriangle(Can.xBorder >> 1, Can.yBorder - M, 1, 5);

        int _y = 16;
        for (byte i = this.Selected; i - this.Selected < maxItems && i < this.itemCount; i++) {
            // Each line is the slice of title between the pair of indexes that textPrepare stored
            // in items.
            String query = this.title.substring(this.items[i << 1], this.items[(i << 1) + 1]);
            Can.drawString(false, query, Can.xBorder >> 1, _y, Graphics.HCENTER | Graphics.TOP);
            _y += Can.strH[1] + 2;
        }

    }

    /**
     * Draws a centred list framed by green lines over the level, the menu art, or black on the
     * sound prompt. On titled screens it also animates the title bar and fires the deferred
     * action.
     */
    private void drawInGame() {

        int padY = 2;
        int iDY = Can.strH[1] + (padY << 1);
        int strH = this.itemCount * iDY;
        int iStartY = ((Can.yBorder - strH) >> 1);
        if (this.Game == null) {
            if (this.typeSeq[this.typeStep] == TYPE_SOUNDS) {
                Can.scrGrap.setColor(0x00000);
                Can.scrGrap.fillRect(0, 0, Can.xBorder, Can.yBorder);
            } else
                drawBackground();
        }
        else
            this.Game.drawLevel();
        Can.scrGrap.setColor(0x00000);
        Can.scrGrap.fillRect(0, iStartY, Can.xBorder, strH);
        Can.scrGrap.setColor(0x009600);
        Can.scrGrap.drawLine(0, iStartY - 1, Can.xBorder, iStartY - 1);
        Can.scrGrap.drawLine(0, iStartY + strH, Can.xBorder, iStartY + strH);

        this.drawCursor(iStartY + iDY * this.Selected, iDY);
        this.drawStrings(iStartY, iDY);

        if (this.title != null) {
            // While active, the bar slides down toward iDY + 10. After FIRE or back it slides up
            // toward 0, and once it reaches 0 the held action runs and this frame stops.
            int add = (this.active ? iDY + 10 : 0);
            if (!this.active && this.xanim == add) {
                if (this.keyBack) {
                    this.keyBack = false;
                    menuBack();
                } else
                    itemAction(this.items[this.Selected]);
                return;
            }
            this.xanim = CCanvas.mid(this.xanim, add);
            Can.scrGrap.setColor(0x00000);
            Can.scrGrap.fillRect(0, this.xanim - iDY, Can.xBorder, iDY);
            Can.scrGrap.setColor(0x009600);
            Can.scrGrap.drawLine(0, this.xanim - iDY - 1, Can.xBorder, this.xanim - iDY - 1);
            Can.scrGrap.drawLine(0, this.xanim, Can.xBorder, this.xanim);
            Can.drawString(false, this.title, (Can.xBorder >> 1), this.xanim - iDY + padY, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Copies the label of _id into the start of Can.bytes, appends the option's current value, and
     * returns the total length. For example, MI_VOLUME with volume 4 ends in "5".
     */
    private int getItemStr(int _id) {

        int id = Math.abs(_id);
        int start = this.itemStrIdx[id];
        int len = this.itemStrIdx[id + 1] - start;
        System.arraycopy(this.itemStr, start, Can.bytes, 0, len);

        if (_id < 0)
            switch (_id) {
                case MI_MELODY:
                    len += addBoolValue(len, this.Melody);
                    break;
                case MI_SOUNDS:
                    len += addBoolValue(len, this.Sounds);
                    break;
                case MI_VOLUME:
                    len += addIntValue(len, this.volume + 1);
                    break;
                case MI_VIBRATION:
                    len += addBoolValue(len, this.Vibration);
                    break;
                case MI_MISSION:
                    len += addIntValue(len, this.option + 1);
                    break;
                case MI_ANIMATION:
                    len += addBoolValue(len, this.Animation);
                    break;
            }

        return len;

    }

    /**
     * Slot rows show saveStr by row index; the other rows show labels built in Can.bytes, 2 pixels
     * below the row top.
     */
    private void drawStrings(int _Y, int _LH) {

        for (byte i = 0; i < this.itemCount; i++) {
            if (this.items[i] == MI_SAVE_SLOT)
                Can.drawString(false, this.saveStr[i], (Can.xBorder >> 1), _Y + 2, Graphics.HCENTER | Graphics.TOP);
            else {
                int index = this.getItemStr(this.items[i]);
                Can.drawChars(false, Can.bytes, index, (Can.xBorder >> 1), _Y + 2, Graphics.HCENTER | Graphics.TOP);
            }
            _Y += _LH;
        }
        
    }

    /**
     * Appends ON (2 chars) or OFF (3 chars) as font ids at _pos and returns the count written.
     */
    private int addBoolValue(int _pos, boolean _value) {

        if (_value) {
            Can.bytes[_pos] = (byte)Can.getCharID('O');
            Can.bytes[_pos + 1] = (byte)Can.getCharID('N');
            return 2;
        }
        Can.bytes[_pos] = (byte)Can.getCharID('O');
        Can.bytes[_pos + 1] = (byte)Can.getCharID('F');
        Can.bytes[_pos + 2] = (byte)Can.getCharID('F');
        return 3;
        
    }

    /**
     * Copies the len digits that Can.chars holds just below index 10, as font ids, to _pos;
     * returns len.
     */
    private int addIntValue(int _pos, int _value) {

        int id, j;
        int len = Can.IntToChars(_value, 10);
        for (int i = 0; i < len; i++) {
            id = 10 - len;
            j = Can.getCharID(Can.chars[id + i]);
            Can.bytes[_pos + i] = (byte)j;
        }
        return len;

    }

    private void drawBackground() {

        Can.scrGrap.drawImage(this.imgSplash, Can.xBorder >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        Can.scrGrap.drawImage(this.imgMenu, Can.xBorder >> 1, Can.yBorder, Graphics.BOTTOM | Graphics.HCENTER);
        Can.drawDark();

    }

    private void helpStringPrepare() {

        this.title = null;
        StringBuffer info = new StringBuffer();

        info.append(
                "The primary goal of the player is to carry out the task. " +
                "The Game process consists of managing the cursor by which " +
                "you can move the your units for the performance of tasks, " +
                "movements on a map and performing operations. " +
                "If the task should fail, then the game is considered to be over (lost). " +
                "The player moves on to the following mission as soon as " +
                "the previous mission has been completed. " +
                "\n--------------------------------------" +
                "\nControls: \nUp, Down, Left, Right - cursor movements \nOk, 5 - action\n1,3 - show info\n*,# - switch units  "                
                );

        this.title = new String(info);
        info = null;
        // textPrepare fills items with line bounds for a width of xBorder - 15 and returns the
        // line count.
        this.itemCount = (byte)Can.textPrepare(this.title, Can.xBorder - 15, items);

    }

    private void aboutStringPrepare() {

        this.title = null;
        StringBuffer info = new StringBuffer();
        info.append(
                "Another Conflict" +
                "\n(c) Studio Nine, 2007" +
                "\nVersion: 1.0" +
                "\n\nProgramming:" +
                "\nAlex Carter" +
                "\n\nGraphics:" +
                "\nMira" +
                "\n\nMusic:" +
                "\nSonora" +
                "\n\nSupport:" +
                "\nsupport@studio.example ");

        this.title = new String(info);
        info = null;
        // Same layout as the help text: items receives line bounds and itemCount the number of
        // lines.
        this.itemCount = (byte)Can.textPrepare(this.title, Can.xBorder - 15, this.items);

    }

    /**
     * Writes one record: an options byte (bit 0 vibration, bit 1 animation, bit 2 locked), volume,
     * both mission values, then each slot's size as an int and its label as UTF. Melody and Sounds
     * are not stored.
     */
    public void saveValues() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("values", true);
            ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
            DataOutputStream oDos = new DataOutputStream(baOutputStream);
            byte options = 0;
            options |= (this.Vibration ? 1 : 0);          
            options |= (this.Animation ? 1 << 1 : 0);
            options |= (this.Locked ? 1 << 2 : 0);
            oDos.writeByte(options);

            oDos.writeByte(this.volume);
            
            oDos.writeByte(this.missions[0]);
            oDos.writeByte(this.missions[1]);

            for (byte i = 0; i < this.saves; i++) {
                oDos.writeInt(saveSize[i]);
                oDos.writeUTF(saveStr[i]);
            }
            byte[] data = baOutputStream.toByteArray();

            int iCount = store.getNumRecords();
            // The first write adds the record, and later writes replace the first record
            // enumerated.
            if (iCount == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration enumerator = store.enumerateRecords(null, null, true);
                int recId = enumerator.nextRecordId();
                store.setRecord(recId, data, 0, data.length);
            }

            oDos = null;
            baOutputStream = null;
            data = null;
        } catch (Exception e) {
            System.err.println("CMenu.saveValues(): " + e.toString());
        } finally {
            closeStore(store);
        }

    }

    private void loadValues() {

        // Defaults are set first, so with no stored record every slot reads as empty and no
        // missions are counted.
        missions[0] = 0;
        missions[1] = 0;
        for (byte i = 0; i < this.saves; i++) {
            saveSize[i] = 0;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("values", true);
            int iCount = store.getNumRecords();
            if (iCount == 1) {
                RecordEnumeration enumerator = store.enumerateRecords(null, null, true);
                int recId = enumerator.nextRecordId();
                ByteArrayInputStream baInputStream = new ByteArrayInputStream(store.getRecord(recId));
                DataInputStream iDis = new DataInputStream(baInputStream);

                // Reads the fields in the order saveValues writes them. If a read fails, fields
                // read before it keep their stored values.
                byte options = iDis.readByte();
                this.Vibration = ((options & 1) == 1);
                this.Animation = ((options & (1 << 1)) == (1 << 1));
                this.Locked = ((options & (1 << 2)) == (1 << 2));

                this.volume = iDis.readByte();

                this.missions[0] = iDis.readByte();
                this.missions[1] = iDis.readByte();

                for (byte i = 0; i < this.saves; i++) {
                    saveSize[i] = iDis.readInt();
                    saveStr[i] = iDis.readUTF();
                }
                
                iDis = null;
                baInputStream = null;

            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }

    }

    /**
     * Closes a record store that was opened, also after a failed read or write.
     */
    private static void closeStore(RecordStore store) {
        try {
            // Errors while closing are ignored, so they cannot hide the result of the read or
            // write.
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) { }
    }

    public void setVolume() {

        if (this.sndVolume != null)
            sndVolume.setLevel(this.volume * 10);

    }

    private void sndLoad() {

        try {
            // The MIDI player is realized here so that its VolumeControl can be fetched; a missing
            // control leaves sndVolume null, and setVolume then does nothing.
            this.sndSplash = Manager.createPlayer(this.getClass().getResourceAsStream("/snd/splash.mid"), "audio/midi");
            sndSplash.realize();
            sndSplash.setLoopCount(10);
            sndVolume = (VolumeControl)sndSplash.getControl("VolumeControl");
        } catch (Exception e) {
            System.err.println("CMenu.sndLoad(): " + e.toString());
        }       

    }

    private void sndPlay() {

        try {
            this.setVolume();
            sndSplash.start();
        } catch (Exception e) {
            System.err.println("CMenu.sndPlay(): " + e.toString());
        }

    }

    private void sndStop() {

        try {
            // Stopping also rewinds, so the next sndPlay starts the tune from the beginning.
            if (sndSplash.getState() == Player.STARTED) {
                sndSplash.stop();
                sndSplash.setMediaTime(0);
            }
        } catch (Exception e) { }

    }

    private void sndDelete() {

        if (this.sndSplash != null) {
            // The player is closed and dropped; drawLogo loads a new one through sndLoad.
            sndSplash.close();
            sndSplash = null;
        }

    }

    public void addMission(byte _company, byte _mission) {

        // Stores mission plus one and only raises the stored value. Finishing mission 2 sets 3
        // unless it is already 3 or more; any change is saved at once.
        _mission++;
        if (this.missions[_company] < _mission) {
            this.missions[_company] = _mission;
            saveValues();
        }

    }

    public void release() {

        // Frees the menu art and music before a game is built; drawLogo reloads any image that is
        // null.
        this.imgTitle = null;
        this.imgSplash = null;
        this.imgLogo = null;
        this.imgMenu = null;
        this.sndDelete();

    }
    
}
