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

public final class Menu
{

////////////////////////////////////////////////////////////////////////
  // reference to canvas class
  private GameCanvas canvas = null;

  // reference to game class
  private BattleGame game = null;

  // flag to play menu sound and start playing
  private boolean musicOn = false;

  // flag to enable sounds and play sounds in game
  public boolean soundsEnabled = false;

  // show/hide hints
  public boolean vibrationOn = true;

  // show subtitles
  public boolean animationOn = true;

  // keep campaigns locked until unlocked by progress
  public boolean locksEnabled = true;

  // sound player ref
  private Player player = null;

  // volume control ref
  public VolumeControl volumeControl = null;

  // sound volume
  private byte volume = 9;

  // number of save slots
  private byte saveSlots = 3;

  // current progress of each company
  private byte[] campaignProgress = new byte[2];

  // save slot descriptions
  private String[] slotNames = {"EMPTY","EMPTY","EMPTY"};

  // loaded game size in save file
  private int[] slotSizes = new int[saveSlots];

  // menu strings file's byte array
  private byte[] menuData = null;

  // offsets of menu item strings in menu data
  private final int[] stringOffsets = new int[]
  {
    0, 4, 11, 15, 20, 24, 32, 40, 48, 59, 70, 74, 80, 84, 93, 101, 110, 113, 115, 119, 127, 135, 148, 159, 174
  };

  // selected item, text page or animation step
  private byte cursor = 0;

////////////////////////////////////////////////////////////////////////
  // open menu item records
  private int[] items = new int[50];
  private byte itemCount = 0;

////////////////////////////////////////////////////////////////////////
  // menu screen stack
  private byte[] stateStack = new byte[10];
  private byte stackTop = 0;

  // loaded images
  private Image titleImage = null;
  private Image splashImage = null;
  private Image logoImage = null;
  private Image menuImage = null;

  // input state and animation positions
  private boolean inputReady = false;
  private boolean pendingBack = false;
  private int scrollY = 0;
  private int panelY = 0;

  // message text in effect
  private String text = null;

  // last selected menu option
  private byte lastItem = 0;

  // selected mission, or negative save slot to load
  private byte missionIndex = 0;

  // side chosen for a new game
  private byte chosenSide = 0;

  /**
   * Creates a new menu object.
   *
   * @param canvas game canvas
   */
  public Menu(GameCanvas canvas)
  {
    // get reference to canvas object
    this.canvas = canvas;

    // load options and campaigns data
    loadSettings();
    // load menu strings from file
    loadMenuText();
    // ask whether sounds should be enabled
    pushState((byte)14);
  }

////////////////////////////////////////////////////////////////////////

  /* Load all menu item strings at once,
  *  each byte is stored shifted by 65.
  */
  private void loadMenuText()
  {
    try
    {
      InputStream is;
      // available() is taken as the full resource length and read in one call.
      int len = (is = getClass().getResourceAsStream("menu.txt")).available();
      menuData = new byte[len];
      is.read(menuData);
      is.close();
      // unpack strings
      for (int i = 0; i < len; i++)
      {
        // The file stores every byte shifted up by 65, and subtracting 65 restores the values
        // indexed by stringOffsets.
        menuData[i] = (byte)(menuData[i] - 65);
      }
    }
    catch (Exception e)
    {
      System.err.println("Menu.loadMenuText: " + e.toString());
    }
  }

////////////////////////////////////////////////////////////////////////

  // open new menu window to view
  public final void pushState(byte state)
  {
    if (stackTop + 1 < stateStack.length)
    {
      stackTop++;
      stateStack[stackTop] = state;
    }

    // This is captured from the screen being left, before the cursor is reset. Confirmation texts
    // and the 'yes' handler both branch on it.
    lastItem = (byte)items[cursor];
    inputReady = true;

    // reset drawing values
    text = null;
    itemCount = 0;
    cursor = 0;
    scrollY = 0;

    // setup options to draw
    switch (state)
    {
      // logo animation
      case 0 :
        inputReady = false;
        // The logo screen resets the stack to a single entry, so nothing earlier can be returned
        // to.
        stackTop = 0;
        stateStack[stackTop] = state;
        return;

      // title screen
      case 1 :
        canvas.backGraphics.drawImage(splashImage, 104, 0, Graphics.TOP | Graphics.HCENTER);
        canvas.backGraphics.drawImage(titleImage, 104, 207, Graphics.HCENTER | Graphics.BOTTOM);
        scrollY = 0;
        panelY = 5;
        return;

      // main menu
      case 2 :
        items[0] = 0;
        items[1] = 1;
        items[2] = 2;
        items[3] = 3;
        items[4] = 4;
        itemCount = 5;
        return;

      // options
      case 3 :
        text = "OPTIONS";
        items[0] = -5;
        items[1] = -6;
        items[2] = -7;
        items[3] = -8;
        items[4] = -9;
        items[5] = 10;
        itemCount = 6;
        return;

      // in-game menu
      case 4 :
        items[0] = 11;
        items[1] = 13;
        items[2] = 12;
        items[3] = 18;
        items[4] = 23;
        items[5] = 1;
        items[6] = 15;
        itemCount = 7;
        return;

      // help text
      case 5 :
        text = "The primary goal of the player is to carry out the task. "
            + "The Game process consists of managing the cursor by which "
            + "you can move the your units for the performance of tasks, "
            + "movements on a map and performing operations. "
            + "If the task should fail, then the game is considered to be over (lost). "
            + "The player moves on to the following mission as soon as "
            + "the previous mission has been completed. "
            + "\n---------------------------------------------------"
            + "\nControls: "
            + "\nUp, Down, Left, Right - cursor movements "
            + "\nOk, 5 - action"
            + "\n1,3 - show info"
            + "\n*,# - switch units  ";
        itemCount = canvas.wrapText(text, 188, items);

        drawMenu();
        return;

      // yes/no confirmation
      case 6 :
        switch (lastItem)
        {
          case 4 :
            text = "Exit Game?";
            break;

          case 15 :
          case 23 :
            text = "Game will be lost. Are you sure?";
            break;

          case 24 :
            // A picked save slot (24) is confirmed for both load and save. The screen just under
            // the confirmation tells the two apart.
            switch (stateStack[stackTop - 1])
            {
              case 8 :
                text = "Game will be lost. Are you sure?";
                break;

              case 9 :
                text = "Overwrite save?";
                break;
            }
            break;
        }
        items[0] = 16;
        items[1] = 17;
        itemCount = 2;
        return;

      // war side selection
      case 7 :
        items[0] = 21;
        items[1] = 22;
        items[2] = 18;
        items[3] = 10;
        itemCount = 4;
        return;

      case 8 :
        text = "Load Game";
        for (byte i = 0; i < saveSlots; i++)
        {
          items[itemCount] = 24;
          itemCount++;
        }
        items[itemCount] = 10;
        itemCount++;
        return;

      case 9 :
        text = "Save Game";
        for (byte j = 0; j < saveSlots; j++)
        {
          items[itemCount] = 24;
          itemCount++;
        }
        items[itemCount] = 10;
        itemCount++;
        return;

      // selected side
      case 10 :
        // check whether its locked
        if (lastItem != 21 && locksEnabled)
        {
          text = "This company is LOCKED";
          items[0] = 10;
          itemCount = 1;
          return;
        }

        missionIndex = 0;

        text = lastItem == 21 ? "ALLIED POWERS" : "AXIS POWERS";
        items[0] = 19;
        // if more than one mission unlocked yet
        if (campaignProgress[lastItem == 21 ? 0 : 1] > 1)
        {
          items[1] = -20;
          items[2] = 10;
          itemCount = 3;
          return;
        }

        items[1] = 10;
        itemCount = 2;
        return;

      // in game
      case 11 :
        // The game screen stands alone in the history, as screens 0 and 15 do.
        stackTop = 0;
        stateStack[stackTop] = state;
        return;

      // about text
      case 12 :
        text = "Another Conflict\n"
            + "(c) Studio Example, 2007\n"
            + "Version: 1.0\n"
            + "\n"
            + "Programming:\n"
            + "John Doe\n"
            + "\n"
            + "Graphics:\n"
            + "Jane Roe\n"
            + "\n"
            + "Music:\n"
            + "Alex Poe\n"
            + "\n"
            + "Support:\n"
            + "support@studio.example ";

        itemCount = canvas.wrapText(text, 188, items);

        drawMenu();
        return;

      case 14 :
        // ask user if enable sounds required
        lastItem = -6;
        // Setting lastItem to -6 makes 'yes' on this screen switch sound and music on.
        text = "Enable sounds?";
        items[0] = 16;
        items[1] = 17;
        itemCount = 2;
        return;

      case 15 :
        text = "Game over";
        items[0] = 23;
        items[1] = 18;
        items[2] = 15;
        itemCount = 3;
        // disable back button - back would open game
        stackTop = 0;
        stateStack[stackTop] = state;
        return;

      // start game
      case 16 :
        inputReady = false;

        canvas.backGraphics.setColor(0);
        canvas.backGraphics.fillRect(0, 0, 208, 208);

        stopSound();
        // This state only clears the screen and stops the music. tick performs the actual start.
        break;
    }
  }

////////////////////////////////////////////////////////////////////////

  public final void handleSoftKey(boolean leftIsCurrent)
  {
    byte state;
    if ((state = stateStack[stackTop]) == 11)
    {
      // in-game control keys
      game.onActionReleased(leftIsCurrent);
      return;
    }

    // 'Ok' - acts as key 5
    if (leftIsCurrent)
    {
      // 53 is the key code for '5', which handleKey treats as the fire action.
      handleKey(53);
      return;
    }

    // 'back'
    if (text == null)
    {
      popState();
      return;
    }

    switch (state)
    {
      // exit text pages
      case 5:
      case 12:
        popState();
        return;
      default:
        if (stackTop > 0)
        {
          inputReady = false;
          // 'Back' on a message screen is also deferred until the message has scrolled away. At
          // the bottom of the stack it does nothing.
          pendingBack = true;
        }
        return;
    }
  }

////////////////////////////////////////////////////////////////////////

  public final void handleKey(int keyCode)
  {
    // prevent skipping strings immediately
    if (!inputReady)
    {
      return;
    }

    int action = canvas.getGameAction(keyCode);

    switch (stateStack[stackTop])
    {
      case 0 :
      case 1 :
        // quit if any key pressed
        popState();
        return;

      case 5 :
      case 12 :
        switch (action)
        {
          case Canvas.UP:
            if (cursor > 0)
            {
              cursor--;
              drawMenu();
            }
            break;
          case Canvas.DOWN:
            // A text page shows 17 lines. The cursor is the first visible line, so scrolling stops
            // once the last line is on screen.
            if (cursor + 17 < itemCount)
            {
              cursor++;
              drawMenu();
            }
            break;
          case Canvas.FIRE :
            popState();
            break;
        }
        return;

      case 11 :
        // proceed input to game
        game.onKeyPressed(keyCode);
        return;

      // move through menu strings and process selected option
      default :
        switch (action)
        {
          case Canvas.UP:
            // show previous menu item
            moveCursor(false);
            return;
          case Canvas.LEFT:
            // toggle menu options to the left
            if (items[cursor] < 0)
            {
              toggleOption(items[cursor], false);
              return;
            }
            break;
          case Canvas.RIGHT:
            // toggle menu options to the right
            if (items[cursor] < 0)
            {
              toggleOption(items[cursor], true);
            }
            break;
          case Canvas.DOWN:
            // show next menu item
            moveCursor(true);
            return;
          case Canvas.FIRE:
            // handle mission selection specially
            if (items[cursor] < 0)
            {
              if (items[cursor] == -20)
              {
                activateItem(items[cursor]);
                return;
              }
              toggleOption(items[cursor], true);
              return;
            }

            if (text != null)
            {
              // hide message, item is activated when it has scrolled away
              inputReady = false;
              return;
            }

            activateItem(items[cursor]);
            return;
        }
        break;
    }
  }

////////////////////////////////////////////////////////////////////////

  // select next or previous value from range set
  private static byte cycleIndex(int current, boolean forward, int size)
  {
    // increment and return selected index
    if (forward) {
      // The index wraps at both ends. For example, volume 9 moving forward becomes 0, and 0 moving
      // back becomes size - 1.
      if (++current >= size) {
        current = 0;
      }
    }
    else {
      if (--current < 0) {
        current = size - 1;
      }
    }

    return (byte)current;
  }

////////////////////////////////////////////////////////////////////////

  // select next or previous value from the specified selection range
  private void toggleOption(int itemID, boolean fwd)
  {
    switch (itemID)
    {
      case -20:
        // select mission among unlocked ones
        missionIndex = cycleIndex(missionIndex, fwd, campaignProgress[lastItem == 21 ? 0 : 1]);
        break;

      case -9:
        // toggle animation On and Off
        animationOn = !animationOn;
        return;

      case -8:
        vibrationOn = !vibrationOn;
        return;

      case -7:
        // change sound volume
        volume = cycleIndex(volume, fwd, 10);

        applyVolume();
        return;

      case -6:
        // toggle sounds on and off
        soundsEnabled = !soundsEnabled;
        return;

      case -5:
        // toggle music on and off
        musicOn = !musicOn;

        // During a game only the flag changes, and the menu music is not started or stopped.
        if (game != null)
        {
          return;
        }

        if (musicOn)
        {
          playSound();
        }
        else
        {
          stopSound();
        }
        return;
    }
  }

////////////////////////////////////////////////////////////////////////

  // select next or previous menu item
  private void moveCursor(boolean fwd)
  {
    // move item cursor up/down
    if (fwd)
    {
      // point to beginning
      if (++cursor == itemCount)
      {
        cursor = 0;
      }
    }
    else
    {
      // point to last item
      if (--cursor < 0)
      {
        cursor = (byte)(itemCount - 1);
      }
    }
  }

////////////////////////////////////////////////////////////////////////

  // handles menu options select
  private void activateItem(int itemID)
  {
    switch (itemID)
    {
      case -20:
        pushState((byte)16);
        return;

      case 0:
        // goto war side selection window
        pushState((byte)7);
        return;

      case 1:
        pushState((byte)3);
        return;

      case 2:
        pushState((byte)5);
        return;

      case 3:
        pushState((byte)12);
        return;

      case 4:
        pushState((byte)6);
        return;

      // back and resume close window
      case 10:
      case 11:
        popState();
        return;

      case 12:
        pushState((byte)9);
        return;

      case 13:
        pushState((byte)11);
        game.setMode((byte)4);
        return;

      case 15:
        pushState((byte)6);
        return;

      // 'yes' on confirmation
      case 16:
        switch (lastItem)
        {
          case -6:
            soundsEnabled = true;
            musicOn = true;
            popState();
            return;

          case 4:
            // close midlet on user's request
            canvas.destroy();
            return;

          case 15:
            pushState((byte)0);
            return;

          case 23:
            pushState((byte)11);
            game.setMode((byte)0);
            return;

          case 24:
            switch (stateStack[stackTop - 1])
            {
              case 8:
                pushState((byte)16);
                return;

              case 9:
                saveGame(missionIndex);
                // Dropping the confirmation first makes popState go back past the save screen as
                // well. With a stack of 4, 9, 6, the player lands on the in-game menu (4) again.
                stackTop--;
                popState();
                return;
            }
            return;
        }
        return;

      // 'no' on confirmation
      case 17:
        popState();
        return;

      case 18:
        pushState((byte)8);
        return;

      case 19:
        missionIndex = 0;
        pushState((byte)16);
        return;

      case 21:
      case 22:
        chosenSide = cursor;
        pushState((byte)10);
        return;

      case 23:
        if (stateStack[stackTop] == 4)
        {
          pushState((byte)6);
          return;
        }
        pushState((byte)11);
        game.setMode((byte)0);
        return;

      // save slot
      case 24:
        switch (stateStack[stackTop])
        {
          case 8:
            if (slotSizes[cursor] > 0)
            {
              // negative index marks slot to load
              missionIndex = (byte)-cursor;
              // Slot n becomes -(n + 1), so slot 0 is -1 and slot 2 is -3. A negative missionIndex
              // is passed on to startGame as a slot to load rather than a mission.
              missionIndex--;
              // Loading from the in-game menu asks for confirmation first, because the running
              // game will be lost. From the main menu it starts loading straight away.
              pushState(stateStack[stackTop - 1] == 4 ? (byte)6 : (byte)16);
              return;
            }
            // Picking an empty slot to load just closes the load screen.
            break;

          case 9:
            // check if slot is empty
            if (slotSizes[cursor] > 0)
            {
              missionIndex = cursor;
              // confirm overwrite
              pushState((byte)6);
              return;
            }
            saveGame(cursor);
            // An empty slot is written without confirmation, and then the save screen closes.
            break;

          default:
            return;
        }
        popState();
        return;

      default:
        return;
    }
  }

/////////////////////////////////////////////////////////////////////////////////////

  // save user progress to slot and update cached header data
  private void saveGame(int slot)
  {
    StringBuffer sb = new StringBuffer();
    // get system time info
    String time = new Date().toString();

    // current game mission
    byte mission = game.getMission();

    // build slot name
    sb.append(game.getSide() == 0 ? "ALLIED" : "AXIS");
    sb.append(" M" + (mission + 1) + " - ");
    // Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 4..19 keep the
    // month, day and time.
    sb.append(time.substring(4, 19));

    // get current game data
    byte[] slotData = game.saveState();

    // get all save data
    byte[] oldData = loadGame(-1);
    RecordStore rs = null;

    try
    {
      // try to open game store to save
      rs = RecordStore.openRecordStore("saves", true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      int offset = 0;
      for (byte j = 0; j < saveSlots; j++)
      {
        // current game state
        if (j == slot)
        {
          dos.write(slotData);
        }
        else

          // skip empty slot
          if (slotSizes[j] > 0)
          {
            // write previous save data to buffer
            dos.write(oldData, offset, slotSizes[j]);
          }
        // The offset advances by the old size of every slot, including the one being replaced. It
        // must follow oldData's layout, which is why slotSizes[slot] is only updated after the
        // loop.
        offset += slotSizes[j];
      }

      // get saved data bytes
      byte[] allData = baos.toByteArray();

      // no record at all - create the first one
      if (rs.getNumRecords() == 0)
      {
        rs.addRecord(allData, 0, allData.length);
      }
      else
      {
        // replace existing record
        RecordEnumeration re = rs.enumerateRecords(null, null, true);
        // The store is expected to hold a single record, and it is overwritten whole.
        rs.setRecord(re.nextRecordId(), allData, 0, allData.length);
      }
    } // rms or serialization exception
    catch (Exception e)
    {
      System.err.println("Menu.saveGame(): " + e.toString());
      // the record still holds the old slots, so the slot keeps its old size and name
      return;
    }
    finally
    {
      closeStore(rs);
    }

    // fill with slot name
    slotNames[slot] = sb.toString();
    // update slot size
    slotSizes[slot] = slotData.length;
    // save menu options immediately
    saveSettings();
  }

/////////////////////////////////////////////////////////////////////////////////////

  // reads save data of specified slot, or of all slots when slot is -1
  public final byte[] loadGame(int slot)
  {
    RecordStore rs;
    byte[] data = null;

    try
    {
      int offset = 0;
      // try to open game store
      if ( (rs = RecordStore.openRecordStore("saves", true)).getNumRecords() == 1)
      {
        RecordEnumeration re = rs.enumerateRecords(null, null, true);
        ByteArrayInputStream memoryStream = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
        DataInputStream dataStream = new DataInputStream(memoryStream);

        // all-in
        if (slot == -1)
        {
          data = new byte[dataStream.available()];
          dataStream.read(data);
        }
        else
        {
          // jump to slot offset to read
          for (byte i = 0; i < slot; offset += slotSizes[i], i++);

          data = new byte[slotSizes[slot]];

          dataStream.skipBytes(offset);
          dataStream.read(data, 0, slotSizes[slot]);
        }
      }

      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      System.err.println("Menu.loadGame(): " + e.toString());
    }

    // This returns null when the store has no single record or reading fails.
    return data;
  }

////////////////////////////////////////////////////////////////////////

  // leave menu window and continue to parent
  private void popState()
  {
    byte state = stateStack[stackTop];

    if (stackTop <= 0)
    {
      switch (state)
      {
        case 0 :
          // show title screen
          stackTop--;
          pushState((byte)1);
          return;

        case 1 :
          // show main menu
          stackTop--;
          pushState((byte)2);
          return;

        case 2 :
          // ask to exit
          items[cursor] = 4;
          activateItem(4);
          return;

        case 4 :
          // resume game
          pushState((byte)11);
          break;

        case 14 :
          stackTop--;
          pushState((byte)0);
          return;

        default :
          break;
      }

      return;
    }

    // go back to previous window
    stackTop -= 2;
    // stackTop is lowered by two because pushState increments it again, so the parent is rebuilt
    // in its own place with a fresh cursor.
    pushState(stateStack[stackTop + 1]);
  }

////////////////////////////////////////////////////////////////////////

  /**
   * Advance current menu screen by one frame.
   */
  public final void tick()
  {
    switch (stateStack[stackTop])
    {
      // logo animation and resource loading
      case 0 :
        switch (cursor)
        {
          case 0 :
            inputReady = false;

            canvas.backGraphics.setColor(0);
            canvas.backGraphics.fillRect(0, 0, 208, 208);

            // draw loading bar
            canvas.drawLoadingBar( -1, 0);

            cursor++;
            return;

          case 1 :
            // free memory from game
            if (game != null)
            {
              // The game is released before the menu images and sound are loaded again.
              game.unloadGame();
              game = null;
            }

            // load images unless already loaded
            try
            {
              if (logoImage == null)
              {
                logoImage = Image.createImage("/img/logo.png");
              }
              if (titleImage == null)
              {
                titleImage = Image.createImage("/img/title.png");
              }
              if (splashImage == null)
              {
                splashImage = Image.createImage("/img/splash.png");
              }
              if (menuImage == null)
              {
                menuImage = Image.createImage("/img/menu.png");
              }
            }
            catch (Exception e)
            {
            }

            loadSound();
            if (musicOn) playSound();

            canvas.backGraphics.setColor(0);
            canvas.backGraphics.fillRect(0, 0, 208, 208);

            // logo starts below the screen
            panelY = 208 + (logoImage.getHeight() >> 1);

            // enable input
            inputReady = true;

            cursor++;
            return;

          case 2 :
            canvas.backGraphics.drawImage(logoImage, 104, panelY, Graphics.HCENTER | Graphics.VCENTER);
            panelY -= 2;

            // The logo rises 2 pixels per tick until its centre reaches 104, the middle of the
            // 208-pixel screen.
            if (panelY > 104) return;

            scrollY = 0;

            cursor++;
            return;

          case 3 :
            // wait for 20 ticks before opening the next screen
            if (++scrollY < 20) return;

            popState();
            return;
        }
        return;

      // title screen
      case 1 :
        // The title stays for 60 ticks unless a key is pressed first.
        if (++scrollY >= 60)
        {
          popState();
        }
        return;

      // main menu, aligned to bottom
      case 2 :
      {
        drawBackground();
        int fontSize = canvas.fontHeights[1] + 4;
        // The main menu is aligned to the bottom, so the last row ends at y = 197.
        int y = 197 - fontSize * itemCount;
        drawSelector(y + fontSize * cursor, fontSize);
        drawItems(y, fontSize);
        return;
      }

      case 5 :
      case 12 :
        return;

      case 11 :
        // proceed event check to the game
        game.tick();
        return;

      // start game
      case 16 :
        switch (cursor)
        {
          case 0 :
          {
            int target = canvas.fontHeights[1] + 4;
            canvas.drawLoadingBar(0, scrollY);
            // The loading bar eases toward one row height. The game is created on the next tick,
            // only after it arrives exactly.
            if (scrollY == target)
            {
              cursor++;
              return;
            }
            // The game is created only after the bar has been drawn, so the screen shows loading
            // while that happens.
            scrollY = GameCanvas.midpoint(scrollY, target);
            return;
          }

          default :
          {
            byte index = missionIndex;
            // started from main menu - create new game
            if (stateStack[0] == 2)
            {
              releaseImages();
              if (game != null)
              {
                game.unloadGame();
                game = null;
              }
              GameCanvas.freeMemory();
              game = new BattleGame(canvas, this, chosenSide);
            }
            game.startGame(index);
            pushState((byte)11);
            return;
          }
        }

      default :
      {
        // calculate menu position - centered on screen
        int fontSize = canvas.fontHeights[1] + 4;
        int height = itemCount * fontSize;
        // Other menus are centred vertically. For example, 6 rows of 14 pixels give a height of
        // 84, starting at y = 62.
        int y = (208 - height) >> 1;

        if (game == null)
        {
          if (stateStack[stackTop] == 14)
          {
            canvas.backGraphics.setColor(0);
            canvas.backGraphics.fillRect(0, 0, 208, 208);
          }
          else
          {
            drawBackground();
          }
        }
        else
        {
          game.drawBoard();
        }

        // clear menu background
        canvas.backGraphics.setColor(0);
        canvas.backGraphics.fillRect(0, y, 208, height);

        canvas.backGraphics.setColor(0, 150, 0);
        canvas.backGraphics.drawLine(0, y - 1, 208, y - 1);
        canvas.backGraphics.drawLine(0, y + height, 208, y + height);

        // draw menu options
        drawSelector(y + cursor * fontSize, fontSize);

        drawItems(y, fontSize);

        if (text != null)
        {
          int scrollTo = 0;
          if (inputReady)
          {
            // While input is enabled, the message bar slides down to one row plus 10 pixels. Once
            // input is disabled, it slides back up to 0.
            scrollTo = fontSize + 10;
          }
          else
          {
            // message scrolled away - perform pending action
            if (scrollY == 0)
            {
              if (pendingBack)
              {
                pendingBack = false;
                popState();
                return;
              }
              activateItem(items[cursor]);
              return;
            }
          }

          scrollY = GameCanvas.midpoint(scrollY, scrollTo);

          canvas.backGraphics.setColor(0);
          canvas.backGraphics.fillRect(0, scrollY - fontSize, 208, fontSize);

          canvas.backGraphics.setColor(0, 150, 0);
          canvas.backGraphics.drawLine(0, scrollY - fontSize - 1, 208, scrollY - fontSize - 1);
          canvas.backGraphics.drawLine(0, scrollY, 208, scrollY);

          canvas.drawText(false, text, 104, scrollY - fontSize + 2, 17);
        }

        return;
      }
    }
  }

// display currently selected option, move towards it halving distance
////////////////////////////////////////////////////////////////////////////
  private void drawSelector(int dest, int height)
  {
    boolean arrows = false;
    if (panelY != dest)
    {
      // The bar moves halfway toward its target each tick and snaps once it is within 1 pixel. For
      // example, going from 10 to 40 it passes 25, 32, 36, 38, 39 and then lands on 40.
      panelY = (Math.abs(panelY - dest) < 2) ? dest : (panelY + dest) >> 1;
    }
    else
    {
      // mark when at destination point
      arrows = (items[cursor] < 0);
    }

    // draw selection bar
    canvas.backGraphics.setColor(150, 160, 150);
    canvas.backGraphics.fillRect(0, panelY, 208, height);

    canvas.backGraphics.setColor(0, 150, 0);
    canvas.backGraphics.drawLine(0, panelY - 1, 208, panelY - 1);
    canvas.backGraphics.drawLine(0, panelY + height, 208, panelY + height);

    // display input hints when item stopped at selector
    if (arrows)
    {
      // calculate string width and arrows position
      int len = decodeItemText(items[cursor]);
      // The arrows sit 7 pixels outside the centred text on each side.
      int width = GameCanvas.bytesWidth(canvas.scratchBytes, len);

      int lineTop = dest + (height >> 1);

      canvas.backGraphics.setColor(0xFFFFFF);
      canvas.drawThickLine(((208 - width) >> 1) - 7, lineTop - 1, 2, 4);
      canvas.drawThickLine(((width + 208) >> 1) + 7, lineTop - 1, 3, 4);
    }
  }

////////////////////////////////////////////////////////////////////////////
  // draws text on dialog screen
  private void drawMenu()
  {
    // display menu background
    drawBackground();

    canvas.backGraphics.setColor(0);
    canvas.backGraphics.fillRect(0x5, 0x5, 198, 198);

    canvas.backGraphics.setColor(0, 120, 0);
    canvas.backGraphics.drawRect(0x05, 0x05, 198, 198);
    canvas.backGraphics.setColor(0, 150, 0);
    canvas.backGraphics.drawRect(0x06, 0x06, 196, 196);
    canvas.backGraphics.setColor(0, 120, 0);
    canvas.backGraphics.drawRect(0x07, 0x07, 194, 194);
    canvas.backGraphics.setColor(0, 80, 0);
    canvas.backGraphics.drawRect(0x08, 0x08, 192, 192);

    // display possibility to scroll up
    canvas.backGraphics.setColor( (cursor > 0) ? 0xffffff : 0x444444);
    canvas.drawThickLine(104, 0x0d, 0, 5);

    // display possibility to scroll down
    canvas.backGraphics.setColor( (cursor + 17 < itemCount) ? 0xffffff : 0x444444);
    canvas.drawThickLine(104, 0xc2, 1, 5);

    int y = 20;
    for (byte i = cursor; i - cursor < 17 && i < itemCount; i++)
    {
      // items hold start and end offsets of each line
      String line = text.substring(items[i << 1], items[(i << 1) + 1]);
      canvas.drawText(false, line, 104, y, 17);
      y += canvas.fontHeights[1] + 2;
    }
  }

////////////////////////////////////////////////////////////////////////

  // decodes string to canvas byte buffer
  // @return length of decoded string
  private int decodeItemText(int itemID)
  {
    int itemIndex = Math.abs(itemID);
    // An item's text runs from its offset to the next one. For example, item 1 spans 4..11, which
    // is 7 bytes. Option items use the absolute value of their negative id.
    int from = stringOffsets[itemIndex];
    int len = stringOffsets[itemIndex + 1] - from;

    System.arraycopy(menuData, from, canvas.scratchBytes, 0, len);

    // Option items get their current value appended right after the label in scratchBytes, and the
    // returned length includes it.
    if (itemID < 0)
    {
      // option items are followed by their value
      switch (itemID)
      {
        case -20:
          // Values are shown 1-based: mission 0 reads as 1, and volume 0..9 reads as 1..10.
          len += writeNumber(len, missionIndex + 1);
          break;

        case -9:
          len += writeToggleText(len, animationOn);
          break;

        case -8:
          len += writeToggleText(len, vibrationOn);
          break;

        case -7:
          len += writeNumber(len, volume + 1);
          break;

        case -6:
          len += writeToggleText(len, soundsEnabled);
          break;

        case -5:
          len += writeToggleText(len, musicOn);
          break;
      }
    }
    return len;
  }

  // draws options text onto screen
  private void drawItems(int y, int fontSize)
  {
    // write all visible items
    for (byte i = 0; i < itemCount; i++)
    {
      switch (items[i])
      {
        // display save slot names
        case 24:
          // Slot rows are the first saveSlots items, so the row index is also the slot index.
          canvas.drawText(false, slotNames[i], 104, y + 2, 17);
          break;

        default :
          // get offsets and relocate to canvas buffer
          int len = decodeItemText(items[i]);
          canvas.drawByteText(false, canvas.scratchBytes, len, 104, y + 2, 17);
          break;
      }

      // select next
      y += fontSize;
    }
  }

//////////////////////////////////////////////////////////////////////////

  private int writeToggleText(int dest, boolean enable)
  {
    if (enable)
    {
      // write on
      canvas.scratchBytes[dest] = (byte)GameCanvas.charIndex('O');
      canvas.scratchBytes[dest + 1] = (byte)GameCanvas.charIndex('N');
      return 2;
    }

    // write off
    canvas.scratchBytes[dest] = (byte)GameCanvas.charIndex('O');
    canvas.scratchBytes[dest + 1] = (byte)GameCanvas.charIndex('F');
    canvas.scratchBytes[dest + 2] = (byte)GameCanvas.charIndex('F');

    return 3;
  }

  // write up to 10 digits to destination address
  private int writeNumber(int dest, int value)
  {
    // convert number to digits
    int k = canvas.writeDigits(value, 10);

    for (int i = 0; i < k; i++)
    {
      // writeDigits leaves its k digits at the end of the 10-slot digits buffer, so they are read
      // from index 10 - k.
      canvas.scratchBytes[dest + i] = (byte)
          (GameCanvas.charIndex(canvas.digits[10 - k + i]));
    }

    return k;
  }

// draw menu background
////////////////////////////////////////////////////////////////////////
  private void drawBackground()
  {
    canvas.backGraphics.drawImage(splashImage, 104, 0, Graphics.TOP | Graphics.HCENTER);

    canvas.backGraphics.drawImage(menuImage, 104, 207, Graphics.HCENTER | Graphics.BOTTOM);

    canvas.tileBackground();
  }

////////////////////////////////////////////////////////////////////////
  // save current settings and progress
  public final void saveSettings()
  {
    // current game config flags packed into one byte
    byte flags;
    RecordStore rs = null;

    try
    {
      rs = RecordStore.openRecordStore("values", true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      // compose one byte
      flags = (byte)((vibrationOn ? (byte)1 : 0)
          | (animationOn ? (byte)2 : 0)
          | (locksEnabled ? (byte)4 : 0));

      // The byte order here is flags, volume, two progress bytes, then a size and name for each
      // slot. loadSettings reads it back in exactly this order.
      dos.writeByte(flags);
      dos.writeByte(volume);

      // write current completed campaigns
      dos.writeByte(campaignProgress[0]);
      dos.writeByte(campaignProgress[1]);

      // write saved games info
      for (byte i = 0; i < saveSlots; i++)
      {
        dos.writeInt(slotSizes[i]);
        dos.writeUTF(slotNames[i]);
      }

      byte[] data = baos.toByteArray();

      // no record - create the first one
      if (rs.getNumRecords() == 0)
      {
        rs.addRecord(data, 0, data.length);
      }
      else
      {
        RecordEnumeration re = rs.enumerateRecords(null, null, true);

        rs.setRecord(re.nextRecordId(), data, 0, data.length);
      }
    } catch (Exception e)
    {
      // ignore error while saving config
    }
    finally
    {
      closeStore(rs);
    }
  }

  // closes a record store that was opened, also after a failed write
  private static void closeStore(RecordStore rs)
  {
    try
    {
      if (rs != null)
      {
        rs.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

////////////////////////////////////////////////////////////////////////
// load stored settings
  private void loadSettings()
  {
    // set default progress values
    campaignProgress[0] = 0;
    campaignProgress[1] = 0;
    // set default save params
    for (byte d = 0; d < saveSlots; slotSizes[d] = 0, d++);

    try
    {
      RecordStore rs = RecordStore.openRecordStore("values", true);

      // read data stream if one exists
      if (rs.getNumRecords() == 1)
      {
        RecordEnumeration re = rs.enumerateRecords(null, null, true);

        // read game config
        final ByteArrayInputStream memoryStream = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
        final DataInputStream dataStream = new DataInputStream(memoryStream);

        // read packed config flag
        byte flags = dataStream.readByte();
        vibrationOn = (flags & 1) == 1;
        animationOn = (flags & 2) == 2;
        locksEnabled = (flags & 4) == 4;

        volume = dataStream.readByte();

        // read campaigns progress
        campaignProgress[0] = dataStream.readByte();
        campaignProgress[1] = dataStream.readByte();

        // load saved states info
        for (byte i = 0; i < saveSlots; i++)
        {
          // slot data size
          slotSizes[i] = dataStream.readInt();
          // slot text info
          slotNames[i] = dataStream.readUTF();
        }
      }

      rs.closeRecordStore();
    }
    catch (Exception e)
    {}
  }

////////////////////////////////////////////////////////////////////////

  /* Apply volume from config volume
  */
  public final void applyVolume()
  {
    // map volume value [0..9] to [0..90]
    if (volumeControl != null)
      volumeControl.setLevel (volume * 10);
  }

////////////////////////////////////////////////////////////////////
// load main menu sound
  private void loadSound()
  {
    try
    {
      this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/snd/splash.mid"), "audio/midi");
      player.realize();
      player.setLoopCount(10);
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
    }
    catch (Exception e)
    {
      // report any sound problems and ignore
      System.err.println("Menu.loadSound(): " + e.toString());
    }
  }

////////////////////////////////////////////////////////////////////
// starts to play sound
  private void playSound()
  {
    try
    {
      applyVolume();
      // start playing
      player.start();
    }
    catch (Exception ex)
    {
      System.err.println("Menu.playSound(): " + ex.toString());
    }
  }

  // stops any started sound
  private void stopSound()
  {
    try
    {
      if (player.getState() == player.STARTED)
      {
        // stop and rewind
        player.stop();
        // Rewinding makes the next start play from the beginning.
        player.setMediaTime(0);
      }
    }
    catch (Exception ex)
    {
      // ignore any problems
    }
  }

/////////////////////////////////////////////////////////////////////
  public final void unlockCompany(byte side, byte mission)
  {
    // The 0-based mission becomes a count of unlocked missions. Progress is only ever raised,
    // never lowered.
    mission++;

    if (campaignProgress[side] < mission)
    {
      campaignProgress[side] = mission;

      // save battle progress
      saveSettings();
    }
  }

/////////////////////////////////////////////////////////////////////

  public final void releaseImages()
  {
    titleImage = null;
    splashImage = null;
    logoImage = null;
    menuImage = null;

    if (player != null)
    {
      // The player is closed here as well, and tick's loading step creates it again.
      player.close();
      player = null;
    }
  }
}
