/*
 * Plays looping MIDI music through a single player and short WAV effects through a lazily filled
 * array of players, using the Mobile Media API. The soundOn flag gates both playMidi and playWav.
 * WAV playback also needs supportsMixing, which only checkMixing sets, from the supports.mixing
 * system property. handleEvent maps numeric game events to these operations: starting or stopping
 * music, prefetching effects, cycling the volume and playing single effects. The static volume is
 * applied to each player when it starts, and to the music player again whenever the volume cycles.
 */
package dormerix.system;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{

    private static int baseIndex = 0;
    /**
     * Steps used by the volume-cycling event; VolumeControl levels run from 0 to 100.
     */
    private static int volumeStep1 = 50;
    private static int volumeStep2 = 75;
    private static int volumeStep3 = 100;
    private boolean supportsMixing;
    /**
     * Static and written by OptionsMenu when options load, so a stored value reaches every player
     * started afterwards.
     */
    public static int volume = volumeStep1;
    private boolean soundOn;
    private boolean mixingReady;
    private Player midPlayer;
    /**
     * Effect players use the same indices as wavFiles; 15 slots are allocated and stopAllSounds
     * walks all of them.
     */
    private Player sfxPlayers[];
    /**
     * Only the first four effects can be prefetched in event 2, because that loop stops at the
     * shorter of this array and wavFiles.
     */
    private boolean sfxEnabled[];
    private static String wavFiles[];
    private static String menuMusic;

    public SoundManager()
    {
        supportsMixing = false;
        soundOn = true;
        mixingReady = true;
        sfxPlayers = new Player[15];
        sfxEnabled = new boolean[] {
            true, true, true, true
        };
    }

    public final void enableSound()
    {
        soundOn = true;
    }

    public final void disableSound()
    {
        soundOn = false;
    }

    public final boolean isSoundOn()
    {
        return soundOn;
    }

    /**
     * Does nothing while sound is off. Any previous track is stopped and closed first, so only one
     * MIDI player exists. A loop count of -1 repeats the track until it is stopped, and the volume
     * is applied after start. If creation fails, the error is logged and midPlayer stays null.
     */
    public final void playMidi(String path)
    {
        System.out.println((new StringBuffer()).append("SOUND TO LAUNCH: ").append(path).toString());
        if(!soundOn)
            return;
        try
        {
            System.out.println((new StringBuffer()).append("SOUND NAME: ").append(path).toString());
            if(midPlayer != null)
            {
                midPlayer.stop();
                midPlayer.close();
                midPlayer = null;
            }
            midPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            midPlayer.setLoopCount(-1);
            midPlayer.start();
            VolumeControl volumecontrol = (VolumeControl)midPlayer.getControl("VolumeControl");
            if(volumecontrol != null)
            {
                volumecontrol.setLevel(volume);
                dormerix.core.DebugLog.log(16, "Setting sound volume: MUSIC_DEFAULT_VOLUME");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            dormerix.core.DebugLog.log(2, "Playing mid failed");
        }
    }

    /**
     * Applies the current volume to the music player only; effect players pick it up the next time
     * they start.
     */
    private void applyVolume()
    {
        VolumeControl volumecontrol;
        if(midPlayer != null && (volumecontrol = (VolumeControl)midPlayer.getControl("VolumeControl")) != null)
        {
            volumecontrol.setLevel(volume);
            dormerix.core.DebugLog.log(16, (new StringBuffer()).append("Setting sound volume: ").append(volume).toString());
        }
    }

    /**
     * Stopping without closing keeps the player and its position, so resumeMidi can continue it;
     * stopMidi instead closes and discards it.
     */
    public final void pauseMidi()
    {
        try
        {
            if(midPlayer != null)
            {
                dormerix.core.DebugLog.log(8, "Pausing MID");
                midPlayer.stop();
            }
        }
        catch(Exception exception)
        {
            dormerix.core.DebugLog.log(8, "Exception when pausig music");
        }
    }

    public final void resumeMidi()
    {
        try
        {
            if(midPlayer != null)
            {
                dormerix.core.DebugLog.log(16, "Starting MID");
                midPlayer.start();
            }
        }
        catch(Exception exception)
        {
            dormerix.core.DebugLog.log(8, "Exception when resumin music");
        }
    }

    public final void stopMidi()
    {
        try
        {
            if(midPlayer != null)
            {
                dormerix.core.DebugLog.log(8, "Stoping MID");
                midPlayer.stop();
                midPlayer.close();
                midPlayer = null;
            }
        }
        catch(Exception exception)
        {
            dormerix.core.DebugLog.log(8, "Exception when stoping main menu music");
        }
    }

    /**
     * Stops the music and then every effect slot, closing and clearing each so that playWav
     * recreates it later; a failure on one slot is logged and the loop continues.
     */
    public final void stopAllSounds()
    {
        stopMidi();
        for(int i = 0; i < 15; i++)
            try
            {
                if(sfxPlayers[i] != null)
                {
                    dormerix.core.DebugLog.log(8, (new StringBuffer()).append("Stoping sound: ").append(i).toString());
                    sfxPlayers[i].stop();
                    sfxPlayers[i].close();
                    sfxPlayers[i] = null;
                }
            }
            catch(Exception exception)
            {
                dormerix.core.DebugLog.log(8, (new StringBuffer()).append("Exception when stoping sound: ").append(i).toString());
            }

    }

    public final boolean checkMixing()
    {
        try
        {
            // getProperty returns null when the property is undefined, which makes compareTo
            // throw; the catch then leaves supportsMixing at its previous value and returns false.
            // A return of true only means the property was read, not that mixing is supported.
            supportsMixing = System.getProperty("supports.mixing").compareTo("true") == 0;
            if(supportsMixing)
                dormerix.core.DebugLog.log(16, "Device supports mixing");
            else
                dormerix.core.DebugLog.log(16, "Device does not support mixing!!!");
            return true;
        }
        catch(Exception exception)
        {
            dormerix.core.DebugLog.log(4, "Unable to read supports.mixing - asume it does not");
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * i indexes both wavFiles and sfxPlayers; the player is created on first use and kept for
     * reuse.
     */
    private void playWav(int i)
    {
        if(!soundOn || !mixingReady || !supportsMixing)
            return;
        try
        {
            if(sfxPlayers[i] == null)
            {
                dormerix.core.DebugLog.log(16, (new StringBuffer()).append("Creating sound: ").append(wavFiles[i]).toString());
                sfxPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(wavFiles[i]), "audio/x-wav");
            }
            // An effect that is already playing is not restarted on top of itself.
            if(sfxPlayers[i].getState() != Player.STARTED)
            {
                dormerix.core.DebugLog.log(16, (new StringBuffer()).append("Starting sound: ").append(wavFiles[i]).toString());
                sfxPlayers[i].start();
                // The volume is set after start, each time the effect starts.
                VolumeControl volumecontrol = (VolumeControl)sfxPlayers[i].getControl("VolumeControl");
                if(volumecontrol != null)
                    volumecontrol.setLevel(volume);
            }
        }
        catch(Exception exception)
        {
            dormerix.core.DebugLog.log(16, (new StringBuffer()).append("Playing wav failed, sound name: ").append(wavFiles[i]).toString());
            exception.printStackTrace();
        }
    }

    public final void handleEvent(int event)
    {
        switch(event)
        {
        default:
            break;

        // Event 0 restarts the menu music from the beginning.
        case 0:
            stopMidi();
            playMidi(menuMusic);
            break;

        case 1:
            stopMidi();
            break;

        // Event 2 stops the music, then realizes and prefetches each enabled effect so that later
        // playback starts with less delay. Effects are skipped while sound is off or mixing is
        // unavailable.
        case 2:
            stopMidi();
            for(int j = 0; j < wavFiles.length && j < sfxEnabled.length; j++)
            {
                if(!sfxEnabled[j])
                    continue;
                if(!soundOn || !mixingReady || !supportsMixing)
                    continue;
                try
                {
                    if(sfxPlayers[j] == null)
                        sfxPlayers[j] = Manager.createPlayer(getClass().getResourceAsStream(wavFiles[j]), "audio/x-wav");
                    sfxPlayers[j].realize();
                    sfxPlayers[j].prefetch();
                }
                catch(Exception exception)
                {
                    dormerix.core.DebugLog.log(4, (new StringBuffer()).append("Prefetching sound failed, sound name: ").append(wavFiles[j]).toString());
                    exception.printStackTrace();
                    // retry the prefetch with the MPEG content type
                    try
                    {
                        // If the WAV player was created but a later step failed, the same player
                        // is reused here and only realize and prefetch are retried.
                        if(sfxPlayers[j] == null)
                            sfxPlayers[j] = Manager.createPlayer(getClass().getResourceAsStream(wavFiles[j]), "audio/mpeg");
                        sfxPlayers[j].realize();
                        sfxPlayers[j].prefetch();
                    }
                    catch(Exception exception1)
                    {
                        dormerix.core.DebugLog.log(4, (new StringBuffer()).append("Prefetching sound failed, sound name: ").append(wavFiles[j]).toString());
                        exception1.printStackTrace();
                    }
                }
            }

            break;

        // Event 19 cycles the volume 0 to 50 to 75 to 100 and back to 0. From 0 it turns sound
        // back on; at 100 it stops all sounds and turns sound off. Any other value leaves the
        // volume unchanged.
        case 19:
            if(volume == 0)
            {
                soundOn = true;
                volume = volumeStep1;
                applyVolume();
            } else
            if(volumeStep1 == volume)
            {
                volume = volumeStep2;
                applyVolume();
            } else
            if(volumeStep2 == volume)
            {
                volume = volumeStep3;
                applyVolume();
            } else
            if(volumeStep3 == volume)
            {
                dormerix.core.GameApp.soundManager.stopAllSounds();
                soundOn = false;
                volume = 0;
            }
            break;

        // Event 14 only re-enables the flag; no music is started here.
        case 14:
            soundOn = true;
            break;

        case 15:
            dormerix.core.GameApp.soundManager.stopAllSounds();
            soundOn = false;
            break;

        // Events 17, 16 and 7 play wavFiles entries 4, 3 and 0 respectively.
        case 17:
            playWav(4);
            break;

        case 16:
            playWav(3);
            break;

        case 7:
            playWav(0);
            break;
        }
    }

    static 
    {
        // Effect paths in index order, used by playWav and the prefetch loop.
        wavFiles = new String[] {
            "/crowd_1.wav", "/snow_skate_1.wav", "/snow_skate_2.wav", "/beep_start_1.wav", "/beep_start_2.wav"
        };
        menuMusic = "/mainMenu.mid";
    }
}
