package dormerix;

import dormerix.core.GameApp;
import dormerix.system.OptionsMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.app.Headless;

public final class TestGame
{
    /**
     * Starts the MIDlet once, in MicroEmulator without a window, in the tests' class loader and
     * with its record stores in memory; then sets the menu state the tests start from.
     */
    public static void start()
    {
        // texts is set only once startApp has run, so the emulator starts once per test run.
        if(GameApp.texts == null)
            Headless.main(new String[] { "--usesystemclassloader", "dormerix.core.GameApp" });
        // Reset on every call, since the tests change these statics.
        GameApp.gameState = 0;
        OptionsMenu.languageIndex = 0;
        OptionsMenu.soundOn = false;
        GameApp.soundManager.disableSound();
    }

    /** What the run prints. */
    public static String output(Runnable run)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes everything printed land in bytes before it is read.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            run.run();
        }
        finally
        {
            System.setOut(out);
        }
        // The captured output is printed through as well, so it still shows in the test log.
        out.print(bytes);
        return bytes.toString();
    }
}
