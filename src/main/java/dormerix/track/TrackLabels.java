package dormerix.track;

import dormerix.core.GameApp;
import dormerix.system.OptionsMenu;

/**
 * The labels shown on the track, in the current language.
 */
public final class TrackLabels
{
    public static String lapLabel;
    public static String timeLabel;

    /**
     * Call again after a language change. Until then the fields keep the old language.
     */
    public static void refreshTexts()
    {
        lapLabel = GameApp.texts.getText(OptionsMenu.languageIndex, "TID_LAP");
        timeLabel = GameApp.texts.getText(OptionsMenu.languageIndex, "TID_TIME");
    }
}
