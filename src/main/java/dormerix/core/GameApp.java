/*
 * Runs the game as a MIDlet. The first startApp loads the options, the texts and the sound, then
 * shows the main menu on the shared canvas. A later startApp only resumes MIDI when sound is on.
 * The static fields hold the loaded texts, the sound manager and the game state, which the menus
 * and the canvas read.
 */
package dormerix.core;

import dormerix.display.ScreenManager;
import dormerix.menus.MainMenu;
import dormerix.system.OptionsMenu;
import dormerix.system.SoundManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the options, texts and sound at its first start and shows the main menu.
 */
public final class GameApp extends MIDlet
{
    public static TextLoader texts;
    public static SoundManager soundManager;
    /** 3 is the in-game state that GameMenu serves. */
    public static int gameState = 0;
    public static boolean cycleForward = true;
    public static int savedOption = 0;
    public static int savedProgress = 0;
    private static GameApp instance;

    public static boolean isInMenu()
    {
        // Every state other than 3 counts as being in a menu.
        return gameState != 3;
    }

    protected void startApp()
    {
        // instance stays set after the first start, so a resume from pause skips all the loading.
        if(instance != null)
        {
            if(soundManager.isSoundOn())
                soundManager.resumeMidi();
            return;
        }
        instance = this;
        OptionsMenu.loadOptions();
        // The texts are loaded in OptionsMenu.languageIndex as loadOptions left it.
        texts = TextLoader.load("/gameTexts.EEE", OptionsMenu.languageIndex);
        OptionsMenu.loadTexts();
        soundManager = new SoundManager();
        soundManager.checkMixing();
        if(OptionsMenu.soundOn)
            soundManager.enableSound();
        else
            soundManager.disableSound();
        soundManager.handleEvent(0);
        // init must come before setScreen: setScreen only refreshes once a canvas exists, so
        // otherwise the menu would be stored but never painted.
        ScreenManager.init(Display.getDisplay(this));
        ScreenManager.setScreen(new MainMenu());
    }

    protected void pauseApp()
    {
        soundManager.pauseMidi();
    }

    protected void destroyApp(boolean unconditional)
    {
        OptionsMenu.saveOptions();
        soundManager.stopAllSounds();
    }

    /** Ends the MIDlet through its normal end. */
    public static void exit()
    {
        // destroyApp is called by hand because notifyDestroyed does not call it. This is what
        // saves the options and stops the sounds on exit.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
