/*
 * Presents the options screen and keeps its settings. The constructor builds the item list through
 * buildMenu, which first reloads the text table if the chosen language differs from the loaded
 * one. The list then holds sound, language and, unless the game state is 4, reset data. Selections
 * arrive through onSelect or onCommand; both go to handleAction, which changes sound or language
 * and rebuilds the list, or opens the reset screen. loadOptions and saveOptions read and write one
 * "Configuration" record field by field in the same order, and share static state with GameApp and
 * SoundManager.
 */
package dormerix.system;

import dormerix.display.ScreenManager;
import dormerix.track.TrackLabels;
import dormerix.menus.ResetDataScreen;
import dormerix.menus.MainMenu;
import dormerix.menus.MenuScreen;
import dormerix.menus.GameMenu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class OptionsMenu extends MenuScreen
{
    /**
     * Item indices match the order in which buildMenu adds items: sound first, then language, then
     * reset data.
     */
    private static int ITEM_SOUND = 0;
    private static int ITEM_LANGUAGE = 1;
    private static int ITEM_RESET_DATA = 2;
    public static boolean soundOn = false;
    private static boolean optionFlag = false;
    public static int languageIndex = 0;
    private static String savedText = "";
    /**
     * Text keys for language names, indexed by languageIndex; buildMenu looks up
     * languageKeys[languageIndex], so the index must stay below this array's length of seven.
     */
    private static String languageKeys[] = { 
        "TID_LANGUAGE_ENGLISH", "TID_LANGUAGE_GERMAN", "TID_LANGUAGE_SPANISH", "TID_LANGUAGE_ITALIAN", "TID_LANGUAGE_FRENCH", "TID_LANGUAGE_PORTUGUESE", "TID_LANGUAGE_BRASIL"
    };

    public OptionsMenu()
    {
        dormerix.core.GameApp.texts.getText(languageIndex, "TID_MAIN_MENU_OPTIONS");
        buildMenu();
        setArea(MenuLayout.menuX, MenuLayout.menuY, MenuLayout.menuWidth, MenuLayout.menuHeight);
    }

    public static void loadTexts()
    {
        // compares the index with itself, so the texts are never reloaded here
        int i = languageIndex;
        if(i != languageIndex)
            dormerix.core.GameApp.texts = dormerix.core.TextLoader.load("/gameTexts.EEE", languageIndex);
        dormerix.track.TrackCatalog.refreshTexts();
        TrackLabels.refreshTexts();
    }

    /**
     * Returns true whenever no exception occurs, including when the stream is null or empty, in
     * which case every setting keeps its current value; returns false only after logging a
     * failure.
     */
    public static boolean loadOptions()
    {
        SettingsStore settingsstore = SettingsStore.openForReading("Configuration");
        try
        {
            DataInputStream datainputstream = settingsstore.getInputStream();
            // Fields are read in the order saveOptions writes them: two booleans, the volume, a
            // UTF string, then two ints; changing one side requires the same change on the other.
            if(datainputstream != null && datainputstream.available() > 0)
            {
                // the stored sound flag is read past and not restored
                datainputstream.readBoolean();
                optionFlag = datainputstream.readBoolean();
                SoundManager.volume = datainputstream.readInt();
                savedText = datainputstream.readUTF();
                dormerix.core.GameApp.savedOption = datainputstream.readInt();
                dormerix.core.GameApp.savedProgress = datainputstream.readInt();
            }
            settingsstore.close();
            return true;
        }
        catch(Exception exception)
        {
            dormerix.core.DebugLog.log(4, "Reading Options settings from RS failed!");
        }
        return false;
    }

    /**
     * Overwrites the Configuration record with the current values; an IOException is logged and
     * printed, not rethrown, so callers cannot tell whether the save succeeded.
     */
    public static void saveOptions()
    {
        SettingsStore settingsstore = SettingsStore.openForWriting("Configuration");
        try
        {
            DataOutputStream dataoutputstream = settingsstore.getOutputStream();
            dataoutputstream.writeBoolean(soundOn);
            dataoutputstream.writeBoolean(optionFlag);
            dataoutputstream.writeInt(SoundManager.volume);
            dataoutputstream.writeUTF(savedText);
            dataoutputstream.writeInt(dormerix.core.GameApp.savedOption);
            dataoutputstream.writeInt(dormerix.core.GameApp.savedProgress);
            settingsstore.close();
        }
        catch(IOException ioexception)
        {
            dormerix.core.DebugLog.log(4, "Serialization of options failed!");
            ioexception.printStackTrace();
        }
    }

    private void buildMenu()
    {
        clearItems();
        // Texts are reloaded only when the selected language differs from the loaded one, so a
        // rebuild after a sound toggle keeps the current table.
        if(languageIndex != dormerix.core.TextLoader.loadedLanguage)
        {
            dormerix.core.GameApp.texts = dormerix.core.TextLoader.load("/gameTexts.EEE", languageIndex);
            dormerix.core.GameApp.texts.getText(languageIndex, "TID_SETTINGS");
            setArea(MenuLayout.menuX, MenuLayout.menuY, MenuLayout.menuWidth, MenuLayout.menuHeight);
        }
        if(dormerix.core.GameApp.soundManager.isSoundOn())
            addItem(dormerix.core.GameApp.texts.getText(languageIndex, "TID_OPTIONS_SOUND_ON"));
        else
            addItem(dormerix.core.GameApp.texts.getText(languageIndex, "TID_OPTIONS_SOUND_OFF"));
        // The language item is the TID_LANGUAGE label followed directly by the selected language's
        // name.
        addItem(new StringBuffer().append(dormerix.core.GameApp.texts.getText(languageIndex, "TID_LANGUAGE")).append(dormerix.core.GameApp.texts.getText(languageIndex, languageKeys[languageIndex])).toString());
        // In game state 4 the reset item is left out, so the list holds only the sound and
        // language items.
        if(dormerix.core.GameApp.gameState != 4)
            addItem(dormerix.core.GameApp.texts.getText(languageIndex, "TID_OPTIONS_RESETAPP_DATA"));
    }

    /**
     * item is an item index, and ITEM_SOUND toggles sound.
     */
    public final void handleAction(int item)
    {
        if(item == ITEM_SOUND)
        {
            // Music is paused only when sound was on before the flag flips. When sound is turned
            // on, the menu track starts if GameApp reports a menu, otherwise the galaxy track.
            if(soundOn)
                dormerix.core.GameApp.soundManager.pauseMidi();
            soundOn = !soundOn;
            if(soundOn)
                dormerix.core.GameApp.soundManager.enableSound();
            else
                dormerix.core.GameApp.soundManager.disableSound();
            if(soundOn)
                if(dormerix.core.GameApp.isInMenu())
                    dormerix.core.GameApp.soundManager.playMidi("/mainMenu.mid");
                else
                    dormerix.core.GameApp.soundManager.playMidi("/galaxy_3.mid");
        } else
        if(item == ITEM_RESET_DATA)
        {
            // Returns before buildMenu because this screen is being replaced.
            ScreenManager.setScreen(new ResetDataScreen());
            return;
        }
        // The index wraps at both ends. With 7 languages, 7 becomes 0 and -1 becomes 6. It
        // advances when cycleForward is set and goes back otherwise.
        if(item == ITEM_LANGUAGE)
        {
            if(dormerix.core.GameApp.cycleForward)
                languageIndex++;
            else
                languageIndex--;
            if(languageIndex < 0)
                languageIndex = dormerix.core.GameApp.texts.getLanguageCount() - 1;
            if(languageIndex >= dormerix.core.GameApp.texts.getLanguageCount())
                languageIndex = 0;
        }
        // Rebuilt after a sound or language change so the labels show the new state in the chosen
        // language.
        buildMenu();
    }

    public final boolean onBack()
    {
        // Back leads to the in-game menu only in game state 3, otherwise to the main menu.
        if(dormerix.core.GameApp.gameState != 3)
            ScreenManager.setScreen(new MainMenu());
        else
            ScreenManager.setScreen(new GameMenu());
        return true;
    }

    public final boolean onSelect()
    {
        handleAction(selectedItem);
        return true;
    }

    public final boolean onCommand(int id, boolean softKey)
    {
        // Soft keys go to MenuScreen; other commands carry the item index offset by 1000, so id
        // 1001 selects the language item.
        if(softKey)
        {
            return super.onCommand(id, softKey);
        } else
        {
            handleAction(id - 1000);
            return true;
        }
    }

}
