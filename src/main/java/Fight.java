/*
 * Runs the menus, settings and stored high score around a GameCanvas. startApp builds the canvas
 * and shows a splash, whose timer later calls showGameWithMusic(1) to start play. After that,
 * commandAction routes every command by which screen sent it, with the form field marking the form
 * currently shown. Settings changes and score clears only set flags there; saveSettingsIfChanged
 * writes them when the game is resumed or restarted and when the app is destroyed. The high score
 * and the three setting flags each live in record 1 of their own record store.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Fight extends MIDlet implements CommandListener
{
  /**
   * commandAction finds the chosen entry by comparing its text with these strings, so the texts
   * within one menu must stay distinct.
   */
  private static final String labels[] =
  {
    "Start Game",
    "Resume Game",
    "Restart Game",

    "Settings",

    "Help",
    "Info",
    "Quit",

    "Highscore",
    "Clear",
    "Are you sure?",

    // Settings
    "Sound",
    "Light",
    "Vibration",

    "Keys"
  };

    // main menu
    private static final List mainMenu = new List("Garfield", Choice.IMPLICIT, new String[]{labels[1], labels[2],  labels[7], labels[3], labels[4], labels[5], labels[6]}, null);

    /**
     * Entries are Help, Keys and Highscore, and each opens a text form that has Back.
     */
    private static final List helpMenu = new List(labels[4], Choice.IMPLICIT, new String[]{labels[4], labels[13], labels[7]}, null);

    /**
     * Entry order Sound, Light, Vibration matches settingFlags indices 0 to 2, which
     * setSelectedFlags and getSelectedFlags rely on.
     */
    private static final List settingsMenu = new List(labels[3], Choice.MULTIPLE, new String[]{labels[10], labels[11], labels[12]}, null);

    private static final Command backCommand = new Command("Back", Command.BACK, 4);

    private static final Command yesCommand = new Command("Yes", Command.OK, 2);
    private static final Command noCommand = new Command("No", Command.BACK, 3);
    private static final Command clearCommand = new Command("Clear", Command.OK, 1);

    /**
     * [0] gates the intro sound and [1] sets the backlight to 100 or 0; loadSettings overwrites
     * these defaults when a record exists.
     */
    public boolean[] settingFlags = {true, true, true};
    /**
     * Main-menu index to reselect on return: 2 for Highscore, 3 for Settings, 4 for Help and 0
     * otherwise.
     */
    private int lastMenu = 0;
    public GameCanvas game;
    private Alert alert;
    private boolean settingsChanged = false;
    /**
     * Set when a clear is confirmed; the stored score is zeroed only when saveSettingsIfChanged
     * runs.
     */
    private boolean scoreCleared = false;
    /**
     * commandAction compares the sending screen with this, and it is nulled whenever a list or the
     * game is shown, so a stale form is not matched.
     */
    private Form form;
    /**
     * Commands arriving within 100 ms of the last handled one are dropped.
     */
    private long lastCMDTime = 0;

    /**
     * Field initialisers run before the constructor body, so the stored score is loaded first; it
     * is 0 when nothing is stored.
     */
    public int highScore = loadHighScore();

  public Fight()
  {
    selectMenuItem(lastMenu);
    loadSettings();
  	// Placed after loadSettings so that the stored light flag decides the backlight.
  	DeviceControl.setLights(0, settingFlags[1] ? 100 : 0);
  	helpMenu.addCommand(backCommand);
  }

  public void startApp()
  {
  	// Created before the splash because the splash ends by showing this canvas.
  	game = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(new SplashCanvas(this));
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    // Writes the game's score only if it beats the stored one; a clear still pending is flushed
    // afterwards and zeroes the store, overriding that write.
    saveHighScore(1);
    saveSettingsIfChanged();
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }

  /**
   * Only number 1 does anything: it shows the game and plays the intro sound once when sound is
   * on.
   */
  void showGameWithMusic(int number)
  {
    switch (number)
    {
	  case 1:
		form = null;
	    Display.getDisplay(this).setCurrent(game);
        if (settingFlags[0] == true) game.introSound.play(1);
    	break;
    }
  }

  /**
   * Resets the selection to Resume and marks the game suspended before the menu appears.
   */
  public void showMainMenu()
  {
    form = null;
    selectMenuItem(0);
    if (game != null) game.suspended = true;
    mainMenu.setCommandListener(this);
    Display.getDisplay(this).setCurrent(mainMenu);
  }

  void resumeGame()
  {
    showGameScreen();
    saveSettingsIfChanged();
  }

  /**
   * A game that has started or has finished levels is marked waiting and paused, and commandAction
   * ignores commands while waiting is set. Play then continues unpaused, with the HUD and bar
   * redrawn.
   */
  void restartGame()
  {
    if (game.started || game.levelsDone > 0)
    {
      game.waiting = true;
      game.pause();
    }
    form = null;
    Display.getDisplay(this).setCurrent(game);
    game.paused = false;
    game.suspended = false;
    game.pendingPause = false;
    game.redrawHud = true;
    game.redrawBar = true;
    saveSettingsIfChanged();
}

  // shows an alert with one label
  void showAlert(List ret, String title, String message)
  {
    // The alert stays until dismissed and then ret is shown; the field is cleared right away
    // because the display keeps its own reference.
    alert = new Alert(title, message, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    ret.setCommandListener(this);
    Display.getDisplay(this).setCurrent(alert, ret);
    alert = null;
  }

  private void selectMenuItem (int number)
  {
    mainMenu.setSelectedIndex(number, true);
  }

  public void commandAction(Command command, Displayable disp)
  {
    // lastCMDTime is updated only at the end, so a command dropped here or on waiting does not
    // extend the window.
    if (System.currentTimeMillis() - lastCMDTime <= 100) return;
    try
    {
		if (game.waiting == true) return;
		if (disp == mainMenu && command == List.SELECT_COMMAND)
		{
  		    String item = mainMenu.getString(mainMenu.getSelectedIndex());
		    // Default index for choices that need no reselection.
		    lastMenu = 0;
		    if (item.equals(labels[1])) resumeGame();
		    else if (item.equals(labels[2])) restartGame();
		    else if (item.equals(labels[3])) //settings
		    {
		    	lastMenu = 3;
		        Display.getDisplay(this).setCurrent(settingsMenu);
		        settingsMenu.setCommandListener(this);
		        settingsMenu.addCommand(backCommand);
				// Syncs the ticks with settingFlags each time the menu opens.
				settingsMenu.setSelectedFlags(settingFlags);
		    }
		    else if (item.equals(labels[4])) //help menu
		    {
		    	lastMenu = 4;
		        Display.getDisplay(this).setCurrent(helpMenu);
		        helpMenu.setCommandListener(this);
		        helpMenu.addCommand(backCommand);
		    }
		    else if (item.equals(labels[5])) showAlert(mainMenu, labels[5], "(c) 2003 www.mobilestudio.example\n 1.4");
		    else if (item.equals(labels[6])) destroyApp(true);
		    else if (item.equals(labels[7]))
		    {
                form = null;
                showHighScore();
		    }
		}
		else if (disp == form)
		{
			if (command == clearCommand)
			{
            	form = null;
            	// The confirmation offers only Yes and No, so it cannot be left with Back.
            	form = new Form(labels[8], new Item[]{ new StringItem("", labels[9])});
            	form.addCommand(yesCommand);
            	form.addCommand(noCommand);
            	form.setCommandListener(this);
                Display.getDisplay(this).setCurrent(form);
			}
			else if (command == yesCommand)
			{
				// Only flags the clear; showHighScore then reports 0 until saveSettingsIfChanged
				// zeroes both scores.
				scoreCleared = true;
				form = null;
                showHighScore();
			}
			else if (command == noCommand)
			{
				form = null;
                showHighScore();
			}
            else if (command == backCommand)
            {
            	// High-score forms hold a null-labelled item, while help forms use an empty label.
            	// So a null label sends Back to the main menu, and anything else sends it to the
            	// help list.
            	if (form.get(0).getLabel() == null)
            	{
            		lastMenu = 2;
		        	Display.getDisplay(this).setCurrent(mainMenu);
            	}
            	else Display.getDisplay(this).setCurrent(helpMenu);
            }
		}
		else if (disp == helpMenu)
		{
			if (command == backCommand)
			{
		    	lastMenu = 4;
				Display.getDisplay(this).setCurrent(mainMenu);
			}
			else
			{
				String item = helpMenu.getString(helpMenu.getSelectedIndex());
				// Cleared first so that an unmatched entry leaves it null and no form is shown.
				form = null;
			    if (item.equals(labels[4])) form = new Form(labels[4], new Item[]{ new StringItem("", "Garfield has to fight against alien cat robots, which have kidnapped his best friend Odie.")});
			    else if (item.equals(labels[13])) form = new Form(labels[13], new Item[]{ new StringItem("", "4, navigation key left: moves to the left.\n6, navigation key right: moves to the right.\n2, navigation key up: moves to the top.\n8, navigation key down: moves to the bottom.\n0: pause.\n5, left selection key: hit.\nRight selection key: game menu.")});
			    else if (item.equals(labels[7])) form = new Form(labels[7], new Item[]{ new StringItem("", "For every lasagna you didn't pick up, add 100 pts, defeating an enemy barehandedly is rewarded with +50 pts, using a pan +25, using the racket +10, using the brush +5, + opponent's strength.")});
				if (form != null)
				{
				    Display.getDisplay(this).setCurrent(form);
				    form.addCommand(backCommand);
		     		form.setCommandListener(this);
				}
			}
		}
		else // settings
		{
			// Reached by the settings Back and by any sender not matched above. tmp is a new array
			// each time; when any flag differs, it becomes settingFlags and a save is queued,
			// while the light is applied at once.
			boolean[] tmp = new boolean[3];	
			if (disp == settingsMenu)
			{
				settingsMenu.getSelectedFlags(tmp);
				if (!(tmp[0] == settingFlags[0] && tmp[1] == settingFlags[1] && tmp[2] == settingFlags[2])) 
				{
					settingFlags = tmp;
					settingsChanged = true;
				}
				DeviceControl.setLights(0, settingFlags[1] ? 100 : 0);
			}
		    // For the settings menu lastMenu is 3, so Settings stays highlighted.
		    selectMenuItem(lastMenu);
		    mainMenu.removeCommand(backCommand);
		    Display.getDisplay(this).setCurrent(mainMenu);
		}
    }
    catch (Exception e)
    {
	    // Any exception lands on the main menu with the last selection restored.
	    selectMenuItem(lastMenu);
	    mainMenu.removeCommand(backCommand);
	    Display.getDisplay(this).setCurrent(mainMenu);
	}
    lastCMDTime = System.currentTimeMillis();
  }

	/**
	 * Decodes record 1 as a big-endian 16-bit value: bytes 1 and 44 give 1*256+44 = 300. Opening
	 * without create throws when the store is missing; that, or a record shorter than two bytes,
	 * yields 0.
	 */
	public static int loadHighScore()
	{
		byte[] temp = null;
		try
		{
			RecordStore s = RecordStore.openRecordStore("Garfield", false);
			if (s.getNumRecords() < 1) temp = null;
			else temp = s.getRecord(1);
			if (s != null) s.closeRecordStore();
	
			// (b+256)%256 maps a signed byte to 0..255, so -1 becomes 255.
			if (temp != null) return (((temp[0] + 256) % 256) << 8) | ((temp[1] + 256) % 256);
		}
		catch (Exception e) {}
		return 0;
	}

	/**
	 * Argument 0 clears: both scores become 0 and zeros are stored. Any other value stores the
	 * game's score big-endian, and only when it exceeds the loaded highScore; 300 is written as 1,
	 * 44. A failed clear sets scoreCleared again so that it is retried.
	 */
	public void saveHighScore(int game_Closing)
	{
		if (highScore >= game.highScore && game_Closing != 0) return;
		try
		{
			RecordStore s = RecordStore.openRecordStore("Garfield", true);
			byte[] temp = new byte[2];
     		if (game_Closing == 0)
     		{
				temp[0] = 0;
				temp[1] = 0;
				highScore = 0;
				game.highScore = 0;
	        }
     		else
	     	{
				temp[0] = (byte)((game.highScore >> 8) & 0xFF);
				temp[1] = (byte)((game.highScore) & 0xFF);
			}
			// An empty store first gets a one-byte record, so record 1 exists for setRecord, which
			// then writes both bytes.
			if (s.getNumRecords() < 1) s.addRecord(temp, 0, 1);
      		s.setRecord(1, temp, 0, temp.length);
			s.closeRecordStore();
		} catch (Exception e) { if (game_Closing == 0) scoreCleared = true; }
	}

	/**
	 * Each flag becomes one byte, 11 when on and 0 when off, and loadSettings reads any non-zero
	 * byte as on. A failed write sets settingsChanged again for a retry.
	 */
	public void saveSettings()
	{
	    byte [] setSnd = new byte[3];
	    
		if (settingFlags[0] == true)
		{
			setSnd[0] = 11;
		}
		else
		{
			setSnd[0] = 0;
		}

		if (settingFlags[1] == true)
		{
			setSnd[1] = 11;
		}
		else
		{
			setSnd[1] = 0;
		}

		if (settingFlags[2] == true)
		{
			setSnd[2] = 11;
		}
		else
		{
			setSnd[2] = 0;
		}
		try
		{
			RecordStore s = RecordStore.openRecordStore("GarfieldO", true);
			// Same one-byte placeholder as in saveHighScore, after which all three bytes are set.
			if (s.getNumRecords() < 1) s.addRecord(setSnd, 0, 1);
	        s.setRecord(1, setSnd, 0, setSnd.length);
			s.closeRecordStore();
		} catch (Exception e) { settingsChanged = true; }
	}

	// loads Settings
	public void loadSettings()
	{
	    byte [] setSnd = null;
		try
		{
			// Opening with create makes an empty store on first run; with no record the flags keep
			// their defaults.
			RecordStore s = RecordStore.openRecordStore("GarfieldO", true);
			if (s.getNumRecords() == 0) setSnd = null;
			else setSnd = s.getRecord(1);
	        if (s != null) s.closeRecordStore();
		} catch (Exception e) {}

		if (setSnd != null)
		{
			if (setSnd[0] == 0) settingFlags[0] = false;
			else settingFlags[0] = true;
			if (setSnd[1] == 0) settingFlags[1] = false;
			else settingFlags[1] = true;
			if (setSnd[2] == 0) settingFlags[2] = false;
			else settingFlags[2] = true;
		}
	}

	/**
	 * Vibrates for time milliseconds at level 100; device errors are ignored, and settingFlags is
	 * not consulted here.
	 */
	public void vibrate(long time)
	{
		try
		{
			DeviceControl.startVibra(100, time);
		} catch (Exception e) {}
	}

    /**
     * A pause requested during play is kept: the game comes back paused, suspended and redrawn,
     * and otherwise it runs. The HUD and bar are redrawn either way.
     */
    private void showGameScreen()
    {
		if (game.pendingPause == true)
		{
			game.needRedraw = true;
			game.paused = true;
			game.suspended = true;
		}
		else
		{
			game.paused = false;
			game.suspended = false;
		}
		game.redrawHud = true;
		game.redrawBar = true;
		form = null;
		Display.getDisplay(this).setCurrent(game);
    }

	/**
	 * Shows the larger of the stored score and the game's score, e.g. 300 over 250, or 0 while a
	 * clear is pending. Item 0 is replaced by a null-labelled one, which the Back handling uses to
	 * tell this form from help forms.
	 */
	private void showHighScore()
	{
		form = new Form(labels[7], new Item[]{ new StringItem("", "")});
        if (scoreCleared == true) form.set(0, new StringItem(null, "Your best score is: 0"));
        else if (highScore > game.highScore) form.set(0, new StringItem(null, "Your best score is: " + highScore));
        else form.set(0, new StringItem(null, "Your best score is: " + game.highScore));
        Display.getDisplay(this).setCurrent(form);
		form.addCommand(clearCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
	}

	private void saveSettingsIfChanged()
	{
		try
		{
			// Each flag is reset before its save and set again by a failed save, so a failed save is
			// tried again on the next call.
			if (scoreCleared == true)
	    	{
	    		scoreCleared = false;
	    		// Zeroes the store and both in-memory scores.
	    		saveHighScore(0);
	    	}
	    	if (settingsChanged == true)
	    	{
                settingsChanged = false;
                saveSettings();
	    	}
		}
		catch (Exception e) {}
	}
}
