package dormerix.menus;

import dormerix.core.GameApp;
import dormerix.display.ScreenManager;
import dormerix.system.MenuLayout;
import dormerix.system.OptionsMenu;

/**
 * Asks to confirm resetting the saved data. Yes clears and saves it; either answer, or back,
 * returns to the options.
 */
public final class ResetDataScreen extends MenuScreen
{
    public ResetDataScreen()
    {
        title = GameApp.texts.getText(OptionsMenu.languageIndex, "TID_RESET_DATA_QUESTION");
        addItem(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_YES"));
        addItem(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_NO"));
        setArea(MenuLayout.menuX, MenuLayout.menuY, MenuLayout.menuWidth, MenuLayout.menuHeight);
    }

    public final boolean onSelect()
    {
        if(selectedItem == 0)
        {
            // Yes clears both values and saves them at once, so the reset lasts past a restart.
            GameApp.savedOption = 0;
            GameApp.savedProgress = 0;
            OptionsMenu.saveOptions();
        }
        // Yes and No both end like back, in a new options screen.
        return onBack();
    }

    public final boolean onBack()
    {
        ScreenManager.setScreen(new OptionsMenu());
        return true;
    }
}
