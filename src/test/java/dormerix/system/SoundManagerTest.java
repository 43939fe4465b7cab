/*
 * Drives SoundManager through numbered events sent to handleEvent, captures its printed output
 * with TestGame.output, and checks the sound flag, the static volume and which sound files are
 * started.
 */
package dormerix.system;

import static org.junit.Assert.*;

import dormerix.TestGame;
import dormerix.core.GameApp;

import org.junit.Before;
import org.junit.Test;

public class SoundManagerTest
{
    private SoundManager sound;

    @Before
    public void start()
    {
        TestGame.start();
        sound = GameApp.soundManager;
    }

    private String event(final int code)
    {
        return TestGame.output(new Runnable() {
            public void run() { sound.handleEvent(code); }
        });
    }

    @Test
    public void volumeEventStepsUpFromMute()
    {
        SoundManager.volume = 0;
        // From volume 0, event 19 turns sound on and sets the volume to 50.
        event(19);
        assertTrue(sound.isSoundOn());
        assertEquals(50, SoundManager.volume);
    }

    @Test
    public void eventsTurnSoundOffAndOn()
    {
        sound.enableSound();
        // Event 15 turns sound off and event 14 turns it back on.
        event(15);
        assertFalse(sound.isSoundOn());
        event(14);
        assertTrue(sound.isSoundOn());
    }

    @Test
    public void crowdEffectPlaysOnlyWhereTheDeviceMixes()
    {
        sound.enableSound();
        // checkMixing reads the supports.mixing system property, and event 7 starts crowd_1.wav
        // only after that property reads true.
        System.setProperty("supports.mixing", "false");
        sound.checkMixing();
        assertFalse(event(7).contains("/crowd_1.wav"));
        System.setProperty("supports.mixing", "true");
        sound.checkMixing();
        String log = event(7);
        assertTrue(log.contains("Starting sound: /crowd_1.wav"));
        assertFalse(log.contains("Playing wav failed"));
    }
}
