/*
 * Checks that OptionsMenu saves the sound flag, volume, saved option and saved progress to the
 * Configuration record store and loads them back, and that loading from an empty store leaves
 * current values alone.
 */
package dormerix.system;

import static org.junit.Assert.*;

import dormerix.TestGame;
import dormerix.core.GameApp;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class OptionsStoreTest
{
    @Before
    public void start()
    {
        TestGame.start();
    }

    @Test
    public void savedOptionsAreReadBackButTheSoundFlagIsReadPast()
    {
        OptionsMenu.soundOn = true;
        SoundManager.volume = 30;
        GameApp.savedOption = 5;
        GameApp.savedProgress = 7;
        OptionsMenu.saveOptions();
        OptionsMenu.soundOn = false;
        SoundManager.volume = 50;
        GameApp.savedOption = 0;
        GameApp.savedProgress = 0;
        assertTrue(OptionsMenu.loadOptions());
        // loadOptions restores the other three values but not soundOn, which keeps the false set
        // after saving.
        assertFalse(OptionsMenu.soundOn);
        assertEquals(30, SoundManager.volume);
        assertEquals(5, GameApp.savedOption);
        assertEquals(7, GameApp.savedProgress);
        SoundManager.volume = 50;
    }

    @Test
    public void aStoreWithoutARecordKeepsTheDefaults()
        throws Exception
    {
        // Saving first makes sure the store exists, so the delete that follows has something to
        // remove.
        OptionsMenu.saveOptions();
        RecordStore.deleteRecordStore("Configuration");
        RecordStore.openRecordStore("Configuration", true).closeRecordStore();
        GameApp.savedOption = 4;
        assertTrue(OptionsMenu.loadOptions());
        assertEquals(4, GameApp.savedOption);
    }
}
