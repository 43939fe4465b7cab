/*
 * Tests the options menu through the running MIDlet. Each test starts it once via TestGame and
 * opens the options from the main menu with a tap on row 0. It then drives the screen through
 * onSelect, onCommand and onBack and checks the labels, the language, the sound state, the saved
 * data and which screen ScreenManager shows. Labels are read straight from the items Vector.
 */
package dormerix.menus;

import static org.junit.Assert.*;

import dormerix.TestGame;
import dormerix.core.GameApp;
import dormerix.core.TextLoader;
import dormerix.display.ScreenManager;
import dormerix.system.OptionsMenu;

import org.junit.Before;
import org.junit.Test;

public class OptionsMenuTest
{
    @Before
    public void start()
    {
        TestGame.start();
        ScreenManager.setScreen(new MainMenu());
        ScreenManager.screen.onCommand(1000, false);
    }

    private static OptionsMenu options()
    {
        return (OptionsMenu)ScreenManager.screen;
    }

    private static String label(int row)
    {
        return (String)ScreenManager.screen.items.elementAt(row);
    }

    @Test
    public void soundItemTogglesTheManagerAndItsLabel()
    {
        assertEquals("Sound: OFF", label(0));
        // output captures the log so the test can check the MIDI name printed and that no failure
        // message appears.
        String log = TestGame.output(new Runnable() {
            public void run() { options().onSelect(); }
        });
        assertTrue(GameApp.soundManager.isSoundOn());
        assertEquals("Sound: ON", label(0));
        assertTrue(log.contains("SOUND NAME: /mainMenu.mid"));
        assertFalse(log.contains("Playing mid failed"));
        options().onSelect();
        assertFalse(GameApp.soundManager.isSoundOn());
        assertEquals("Sound: OFF", label(0));
    }

    @Test
    public void languageItemStepsThroughTheLanguagesAndWraps()
    {
        options().selectedItem = 1;
        options().onSelect();
        assertEquals(1, TextLoader.loadedLanguage);
        assertEquals("Sprache: Deutsch", label(1));
        assertEquals("Ton: AUS", label(0));
        assertEquals("Daten löschen", label(2));
        // Six more presses after the first make seven in all, back to language 0, so the test
        // expects seven languages.
        for(int i = 1; i < 7; i++)
            options().onSelect();
        assertEquals(0, OptionsMenu.languageIndex);
        assertEquals("Language: English", label(1));
    }

    @Test
    public void resetDataAsksAndOnlyYesClearsTheSavedData()
    {
        GameApp.savedOption = 3;
        GameApp.savedProgress = 9;
        // 1002 taps row 2, the reset item, which opens ResetDataScreen. The 1001 that follows
        // answers No.
        options().onCommand(1002, false);
        ResetDataScreen confirm = (ResetDataScreen)ScreenManager.screen;
        confirm.onCommand(1001, false);
        assertTrue(ScreenManager.screen instanceof OptionsMenu);
        assertEquals(3, GameApp.savedOption);
        options().onCommand(1002, false);
        // Going back also returns without clearing.
        ScreenManager.screen.onBack();
        assertEquals(9, GameApp.savedProgress);
        options().onCommand(1002, false);
        // 1000 answers Yes, which clears and saves. Reloading after setting 3 and 9 again must
        // give back the saved zeros.
        ScreenManager.screen.onCommand(1000, false);
        assertTrue(ScreenManager.screen instanceof OptionsMenu);
        GameApp.savedOption = 3;
        GameApp.savedProgress = 9;
        OptionsMenu.loadOptions();
        assertEquals(0, GameApp.savedOption);
        assertEquals(0, GameApp.savedProgress);
    }

    @Test
    public void backLeadsToTheMenuOfTheState()
    {
        options().onBack();
        assertTrue(ScreenManager.screen instanceof MainMenu);
        // In state 3 the options are reached from GameMenu, and back must return there.
        GameApp.gameState = 3;
        ScreenManager.setScreen(new GameMenu());
        ScreenManager.screen.onCommand(1000, false);
        options().onBack();
        assertTrue(ScreenManager.screen instanceof GameMenu);
        ScreenManager.screen.onCommand(1001, false);
        assertEquals(0, GameApp.gameState);
        assertTrue(ScreenManager.screen instanceof MainMenu);
        // With gameState 4 the test expects OptionsMenu to build only two items.
        GameApp.gameState = 4;
        assertEquals(2, new OptionsMenu().items.size());
    }

    @Test
    public void softKeysSelectOrGoBackAndTapsActOnTheirRow()
    {
        // A tap sets selectedItem to its row before acting, so row 1 steps the language.
        // Afterwards row 0 is selected, so the select soft key acts on the sound item.
        options().onCommand(1001, false);
        assertEquals(1, OptionsMenu.languageIndex);
        assertEquals(0, options().selectedItem);
        options().onCommand(MenuScreen.COMMAND_SELECT, true);
        assertTrue(GameApp.soundManager.isSoundOn());
        options().onCommand(MenuScreen.COMMAND_BACK, true);
        assertTrue(ScreenManager.screen instanceof MainMenu);
    }
}
