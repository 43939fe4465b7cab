/*
 * Fills the three track names from the text table in the current language, using keys
 * TID_TRACK_NAME_1 to TID_TRACK_NAME_3. They stay as they are until this runs again.
 */
package dormerix.track;

import dormerix.core.GameApp;
import dormerix.system.OptionsMenu;

/**
 * The tracks' names in the current language.
 */
public final class TrackCatalog
{
    public static String trackNames[] = new String[3];

    public static void refreshTexts()
    {
        for(int i = 0; i < trackNames.length; i++)
            trackNames[i] = GameApp.texts.getText(OptionsMenu.languageIndex, (new StringBuffer()).append("TID_TRACK_NAME_").append(i + 1).toString());
    }
}
