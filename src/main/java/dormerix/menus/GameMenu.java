/*
 * Offers Options and Main menu during the game. Choosing Main menu resets gameState to 0 before
 * MainMenu is shown, so GameApp.isInMenu then reports a menu.
 */
package dormerix.menus;

import dormerix.core.GameApp;
import dormerix.display.ScreenManager;
import dormerix.system.MenuLayout;
import dormerix.system.OptionsMenu;

/**
 * The menu of the in-game state 3: Options, and Main menu, which leaves the game.
 */
public final class GameMenu extends MenuScreen
{
    public GameMenu()
    {
        addItem(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_MAIN_MENU_OPTIONS"));
        addItem(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_GAME_MENU_MAIN_MENU"));
        setArea(MenuLayout.menuX, MenuLayout.menuY, MenuLayout.menuWidth, MenuLayout.menuHeight);
    }

    public final boolean onSelect()
    {
        // Row 0 opens the options, and any other row leaves the game.
        if(selectedItem == 0)
        {
            ScreenManager.setScreen(new OptionsMenu());
        } else
        {
            GameApp.gameState = 0;
            ScreenManager.setScreen(new MainMenu());
        }
        return true;
    }
}
