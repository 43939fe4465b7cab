/*
 * The first screen: row 0 opens the options, and any other row ends the MIDlet through
 * GameApp.exit, which saves the options first.
 */
package dormerix.menus;

import dormerix.core.GameApp;
import dormerix.display.ScreenManager;
import dormerix.system.MenuLayout;
import dormerix.system.OptionsMenu;

/**
 * The main menu: Options and Exit.
 */
public final class MainMenu extends MenuScreen
{
    public MainMenu()
    {
        addItem(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_MAIN_MENU_OPTIONS"));
        addItem(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_MAIN_MENU_EXIT"));
        // The area comes from MenuLayout, so ScreenManager.init must already have sized it.
        setArea(MenuLayout.menuX, MenuLayout.menuY, MenuLayout.menuWidth, MenuLayout.menuHeight);
    }

    public final boolean onSelect()
    {
        if(selectedItem == 0)
            ScreenManager.setScreen(new OptionsMenu());
        else
            GameApp.exit();
        return true;
    }
}
