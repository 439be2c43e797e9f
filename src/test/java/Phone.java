import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: starts the MIDlet Fight as the phone does, in MicroEmulator's Headless host,
 * presses the phone's keys into the current screen and chooses the commands that it shows.
 */
class Phone
{
    static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, RIGHT_SOFT = -7;

    /** What the game and its stand-ins printed since the last start. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** A new phone: empty record stores, then the MIDlet. */
    static Fight start() throws Exception
    {
        // GameCanvas is first touched once the phone runs: its static sprites load their pictures.
        if (MIDletBridge.getMicroEmulator() != null)
        {
            quit();
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        return restart();
    }

    /** Ends a running MIDlet and starts it again in the same phone, keeping its record stores. */
    static Fight restart() throws Exception
    {
        final Fight before = MIDletBridge.getMicroEmulator() == null ? null : GameCanvas.fightScreen;
        printed.reset();
        if (before == null)
        {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream()
            {
                public void write(int b)
                {
                    out.write(b);
                    printed.write(b);
                }
            }, true));
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Fight"});
        }
        else
        {
            quit();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet started", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return GameCanvas.fightScreen != before && current() != null;
            }
        });
        return GameCanvas.fightScreen;
    }

    /** The phone ends the MIDlet; its timers go on in this JVM, so the splash's is cancelled and the game left idle in state 0. */
    static void quit() throws Exception
    {
        if (MIDletBridge.getMIDletContext(fight()) != null)
        {
            if (current() instanceof SplashCanvas) SplashCanvas.getTimer((SplashCanvas) current()).cancel();
            MIDletBridge.getMIDletAccess(fight()).destroyApp(true);
        }
        game().state = 0;
    }

    static Fight fight()
    {
        return GameCanvas.fightScreen;
    }

    static GameCanvas game()
    {
        return fight().game;
    }

    static Displayable current()
    {
        return Display.getDisplay(fight()).getCurrent();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(fight()).getDisplayAccess();
    }

    /** Waits out the splash for the game canvas on its title screen. */
    static GameCanvas titleScreen() throws Exception
    {
        waitFor("the title screen", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() == game() && game().state == 4;
            }
        }, 8000);
        return game();
    }

    /** From the title screen, a key starts the level. */
    static GameCanvas play() throws Exception
    {
        titleScreen();
        press(KEY_5);
        waitFor("the level started", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return game().state == 2 && game().enemyData != null;
            }
        });
        return game();
    }

    static void press(int key) throws Exception
    {
        hold(key, 200);
    }

    static void hold(int key, long ms) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds the key until the condition holds. */
    static void holdUntil(int key, String what, Callable<Boolean> done) throws Exception
    {
        display().keyPressed(key);
        try
        {
            waitFor(what, done, 20000);
        }
        finally
        {
            display().keyReleased(key);
        }
        Thread.sleep(100);
    }

    /** Chooses an entry of the current list, as its select key does. */
    static void choose(String entry) throws Exception
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(entry))
            {
                list.setSelectedIndex(i, true);
                Thread.sleep(150);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail(entry + " is not in " + list.getTitle());
    }

    /** Takes the command with this label from the current screen and hands it to the screen's listener. */
    static void command(String label) throws Exception
    {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector shown = (Vector) commands.invoke(screen);
        for (int i = 0; i < shown.size(); i++)
        {
            Command c = (Command) shown.elementAt(i);
            if (c.getLabel().equals(label))
            {
                Thread.sleep(150);
                display().commandAction(c, screen);
                return;
            }
        }
        fail(label + " is not on " + screen.getTitle());
    }

    /** Waits for the screen, which setCurrent shows through the event queue. */
    static void shown(final Displayable screen) throws Exception
    {
        waitFor("the screen " + screen.getTitle(), new Callable<Boolean>()
        {
            public Boolean call()
            {
                return current() == screen;
            }
        });
    }

    /** The colour of a pixel that the phone's screen shows. */
    static int pixel(int x, int y) throws Exception
    {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        MutableImage screen = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    static int plays()
    {
        String text = printed.toString();
        int count = 0;
        for (int i = text.indexOf("Sound.play"); i >= 0; i = text.indexOf("Sound.play", i + 1)) count++;
        return count;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        waitFor(what, condition, 5000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void assertPrinted(String text)
    {
        assertTrue("printed: " + text, printed.toString().indexOf(text) >= 0);
    }
}
