/*
 * Drives the MIDlet through the phone harness it extends, then checks the menus and the record
 * stores. Each test opens the main menu with the right soft key, chooses list entries or screen
 * commands, and polls until the expected screen is current. Only then does it assert on the game
 * canvas, the Fight MIDlet or the stored bytes. The shown helpers wait because screens appear
 * through the event queue, not at once. record and store read and overwrite record 1 directly, so
 * a test can check the bytes the game writes and plant bytes it must read; restart keeps those
 * stores, which lets persistence across starts be tested.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The start and the menus, then the record store rules.
 */
public class MenuTest extends Phone
{
    /**
     * Opens the main menu from the current screen; the menu list carries the MIDlet's title, so
     * waiting for that title confirms it appeared.
     */
    static void menu() throws Exception
    {
        press(RIGHT_SOFT);
        shown("Garfield");
    }

    static void shown(String title) throws Exception
    {
        // Displayable.class matches every screen, so only the title decides.
        shown(title, Displayable.class);
    }

    /** The help menu and its first text share a title, so the kind of screen tells them apart. */
    static void shown(final String title, final Class kind) throws Exception
    {
        waitFor(title, new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Both checks read current() afresh on each poll, so a screen of another kind that
                // has the same title fails until the right one is shown.
                return kind.isInstance(current()) && title.equals(current().getTitle());
            }
        });
    }

    static void gameShown() throws Exception
    {
        // Passes the canvas itself, so Phone's identity wait is used rather than a title match.
        shown(game());
    }

    static String text()
    {
        // Assumes a Form whose first item is a StringItem; any other screen throws
        // ClassCastException.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    static byte[] record(String store) throws Exception
    {
        // With create false, a missing store throws instead of being made; record ids start at 1,
        // so this reads the first record added.
        RecordStore s = RecordStore.openRecordStore(store, false);
        byte[] data = s.getRecord(1);
        s.closeRecordStore();
        return data;
    }

    static void store(String store, byte[] data) throws Exception
    {
        RecordStore s = RecordStore.openRecordStore(store, true);
        // An empty store gets its first record added, which takes id 1; otherwise record 1 is
        // overwritten, so either way record() reads the planted bytes.
        if (s.getNumRecords() < 1) s.addRecord(data, 0, data.length);
        else s.setRecord(1, data, 0, data.length);
        s.closeRecordStore();
    }

    @Test
    public void startShowsSplashThenTitleScreenWithIntro() throws Exception
    {
        start();
        assertTrue(current() instanceof SplashCanvas);
        // Timed from when the splash is seen, so the 3500 ms bound below is a lower limit on how
        // long the splash lasts.
        long shown = System.currentTimeMillis();
        // plays counts "Sound.play" lines printed since the start, so the intro tune is the one
        // play counted here.
        assertEquals(0, plays());
        titleScreen();
        assertTrue(System.currentTimeMillis() - shown >= 3500);
        assertEquals(1, plays());
    }

    @Test
    public void menuResumesTheGameStillPausedIfItWas() throws Exception
    {
        start();
        GameCanvas game = play();
        menu();
        // Opening the menu suspends the game even though it was not paused.
        assertTrue(game.suspended);
        choose("Resume Game");
        gameShown();
        assertFalse(game.paused);
        assertFalse(game.suspended);

        // The 0 key pauses; a paused game comes back from the menu still paused and suspended,
        // while an unpaused one resumes fully.
        press(KEY_0);
        assertTrue(game.paused);
        menu();
        choose("Resume Game");
        gameShown();
        assertTrue(game.paused);
        assertTrue(game.suspended);
    }

    @Test
    public void restartDropsTheGameForLevelOnesTitleScreen() throws Exception
    {
        start();
        final GameCanvas game = play();
        game.score = 40;
        menu();
        choose("Restart Game");
        gameShown();
        waitFor("the title screen again", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Restart shows the same canvas, which returns to state 4, the title screen as
                // Phone's titleScreen also checks, once waiting is cleared.
                return game.state == 4 && !game.waiting;
            }
        });
        assertFalse(game.started);
        assertNull(game.enemyData);
        assertEquals(0, game.score);
        assertEquals(0, game.levelsDone);
    }

    @Test
    public void highscoreClearAsksThenClearsTheStoreAtResume() throws Exception
    {
        start();
        play();
        game().highScore = 300;
        // Saving with argument 1 puts 300 in the store, so the Highscore screen has a score to
        // show and clear.
        fight().saveHighScore(1);
        menu();
        choose("Highscore");
        shown("Highscore");
        assertEquals("Your best score is: 300", text());

        command("Clear");
        shown("Clear");
        assertEquals("Are you sure?", text());
        // No leaves the score untouched and goes back to the Highscore screen.
        command("No");
        shown("Highscore");
        assertEquals("Your best score is: 300", text());

        command("Clear");
        shown("Clear");
        command("Yes");
        shown("Highscore");
        assertEquals("Your best score is: 0", text());
        // Yes only zeroes the shown score; the store still holds 300 until the game is resumed.
        assertEquals(300, Fight.loadHighScore());

        command("Back");
        shown("Garfield");
        choose("Resume Game");
        gameShown();
        // Resuming carries the clear into the store and into the canvas's high score.
        assertEquals(0, Fight.loadHighScore());
        assertEquals(0, game().highScore);
    }

    @Test
    public void settingsAreKeptSavedAtResumeAndLoadedAtTheNextStart() throws Exception
    {
        start();
        titleScreen();
        menu();
        choose("Settings");
        shown("Settings");
        List settings = (List) current();
        boolean[] flags = new boolean[3];
        settings.getSelectedFlags(flags);
        assertArrayEquals(new boolean[] {true, true, true}, flags);

        // Setting the flags acts as the player's toggles; Back copies them into settingFlags at
        // once.
        settings.setSelectedFlags(new boolean[] {false, false, true});
        command("Back");
        shown("Garfield");
        assertArrayEquals(new boolean[] {false, false, true}, fight().settingFlags);
        // The new flags switch the lights to level 0, as the printed line shows.
        assertPrinted("DeviceControl.setLights 0 level 0");
        // Opened with create true, the store exists but has no records, so nothing is saved before
        // resume.
        assertEquals(0, RecordStore.openRecordStore("GarfieldO", true).getNumRecords());

        choose("Resume Game");
        gameShown();
        // Resume writes one byte per flag: 0 for off, 11 for on.
        assertArrayEquals(new byte[] {0, 0, 11}, record("GarfieldO"));

        // restart keeps the store, so the flags load back, and with them the title screen comes up
        // with no sound played.
        restart();
        assertArrayEquals(new boolean[] {false, false, true}, fight().settingFlags);
        titleScreen();
        assertEquals(0, plays());
    }

    @Test
    public void helpTextsGoBackToTheHelpMenuThenTheMainMenu() throws Exception
    {
        start();
        titleScreen();
        menu();
        choose("Help");
        shown("Help");
        // Each pair is a help entry and a phrase its text must contain; the first entry shares the
        // help menu's title.
        String[][] texts = {{"Help", "alien cat robots"}, {"Keys", "0: pause."}, {"Highscore", "lasagna"}};
        for (int i = 0; i < texts.length; i++)
        {
            choose(texts[i][0]);
            // Form.class is needed for the first entry, whose text has the same title as the help
            // List.
            shown(texts[i][0], Form.class);
            assertTrue(text().indexOf(texts[i][1]) >= 0);
            command("Back");
            // List.class makes sure Back left the text rather than matching it while it is still
            // current.
            shown("Help", List.class);
        }
        command("Back");
        shown("Garfield");
    }

    @Test
    public void infoShowsCopyrightAndVersionUntilDismissed() throws Exception
    {
        start();
        titleScreen();
        menu();
        choose("Info");
        shown("Info");
        Alert info = (Alert) current();
        assertEquals("(c) 2003 www.mobilestudio.example\n 1.4", info.getString());
        // OK dismisses the alert and returns to the main menu.
        command("OK");
        shown("Garfield");
    }

    @Test
    public void quitSavesABetterScoreThatTheNextStartShows() throws Exception
    {
        start();
        play();
        game().score = 120;
        // redrawHud makes the canvas redraw its HUD, and the wait shows highScore raised to the
        // better score then.
        game().redrawHud = true;
        waitFor("the HUD's high score", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return game().highScore == 120;
            }
        });
        menu();
        choose("Quit");
        // The score is saved while the Quit command is handled, so it is in the store with no
        // wait.
        assertEquals(120, Fight.loadHighScore());

        // The store survives restart, so both the MIDlet and the new canvas load 120.
        restart();
        assertEquals(120, fight().highScore);
        assertEquals(120, game().highScore);
    }

    @Test
    public void scoreRecordIsBigEndianAndOnlyABetterScoreIsWritten() throws Exception
    {
        start();
        assertEquals(0, Fight.loadHighScore());
        game().highScore = 300;
        fight().saveHighScore(1);
        // 300 is written high byte first: 0x01, 0x2C is 1 * 256 + 44.
        assertArrayEquals(new byte[] {0x01, 0x2C}, record("Garfield"));
        store("Garfield", new byte[] {(byte) 0xC3, 0x50});
        // 0xC3, 0x50 reads as 195 * 256 + 80 = 50000, so both bytes are taken as unsigned.
        assertEquals(50000, Fight.loadHighScore());

        fight().highScore = 400;
        // With 50000 stored, saving 400 with argument 1 leaves the record as it was.
        fight().saveHighScore(1);
        assertEquals(50000, Fight.loadHighScore());
        // Argument 0 writes zero whatever is stored, and zeroes the canvas's high score as well.
        fight().saveHighScore(0);
        assertArrayEquals(new byte[] {0, 0}, record("Garfield"));
        assertEquals(0, game().highScore);
    }

    @Test
    public void settingBytesAreElevenOnZeroOffAndAnyOtherByteOn() throws Exception
    {
        start();
        // 5 and -1 both read as on and 0 as off.
        store("GarfieldO", new byte[] {5, 0, -1});
        fight().loadSettings();
        assertArrayEquals(new boolean[] {true, false, true}, fight().settingFlags);
        fight().settingFlags = new boolean[] {false, true, false};
        fight().saveSettings();
        // Saving writes 11 for each true flag and 0 for each false one.
        assertArrayEquals(new byte[] {0, 11, 0}, record("GarfieldO"));
    }
}
