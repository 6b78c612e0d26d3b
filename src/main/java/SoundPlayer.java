/*
 * Manages one looping MIDI music player and 27 effect player slots, all built from bundled
 * resources. playTrack or loadPlayer with a negative index loads music and records its path, so
 * startMusic can rebuild the player after a release. loadDefaults and loadEffectSet preload
 * effects into fixed slots, and playEffect plays them. playEffect releases the music player first,
 * so music stops whenever an effect plays. midiState follows the music player: -1 before any
 * release, 0 once released, 1 once started.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	public Player midiPlayer;				//MidPlayer
	public Player[] effectPlayers;			//Sound Effect Players
	boolean musicEnabled, soundOn, effectsEnabled, vibrationEnabled;
	int currentEffect;						//Currently Active Sound Effect
	int midiState;
	public boolean ready, stopped;
	boolean locked=false;	//Set on resume while the "Dinh chi" box shows (GameCanvas.setPaused); no music meanwhile
	
	String currentMidiPath =null;

	public SoundPlayer()
	{
		// Effect slots are addressed by index in loadPlayer and playEffect; the loaders here fill
		// slots 0 to 14.
		effectPlayers = new Player[27];
		musicEnabled = true;
		soundOn = true;
		effectsEnabled = true;
		vibrationEnabled = true;
		
		currentEffect = -2;
		// isReleased stays false until releaseMidi has run at least once.
		midiState = -1;
		ready = false;
		stopped = false;
		
		
	}
	
	
	/**
	 * Always drops the current music first. Only id 0 loads a track, named from the number:
	 * trackNumber 3 gives 3.mid.
	 */
	public void playTrack(int id, int trackNumber) {
		this.releaseMidi();
		switch (id) {
            case 0: this.loadPlayer(trackNumber + ".mid", -1);
                break;
            default:
                break;
		}
        System.gc();
	}
	
	/*
	 * Creates a player for the resource; a negative index loads the MIDI track
	 */
	public void loadPlayer(String path, int index) {
		try	{
			if (index < 0) {
				releaseMidi();
                // The recorded path lets startMusic recreate the player after releaseMidi has set
                // it to null.
                currentMidiPath = path;
                midiPlayer = null;
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			}else {
                if (effectPlayers[index] != null) effectPlayers[index].close();
                effectPlayers[index] = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/amr");
			}
		} catch (Exception exception) {
			// For music, a failed load leaves midiPlayer null, since it was cleared before
			// createPlayer.
			System.out.println("Load Sound Error!!!!!");
		}
		
	}
	
    public void loadDefaults() {
        loadPlayer("", 0);
        loadPlayer("", 8);
    }

    /**
     * kinds needs at least four entries. The first three each add slots by kind 0 to 5, and a
     * non-negative fourth adds slot 4. The same kind maps to different slots per variant: kind 1
     * loads slot 2 for variant 0 but slot 12 for variant 1. Any other variant loads at most slot
     * 4.
     */
    public void loadEffectSet(int variant, int[] kinds) {
        System.gc();
        if (variant == 0) {
            loadPlayer("", 6);
            loadPlayer("", 7);
            loadPlayer("", 8);
            loadPlayer("", 14);
        }
        else if (variant == 1) {
            loadPlayer("", 6);
            loadPlayer("", 7);
            loadPlayer("", 8);
        }
        for (int i = 0; i < 3; ++i) {
            if (variant == 0) {
                switch (kinds[i]) {
                    case 0: {
                        loadPlayer("", 9);
                        break;
                    }
                    case 1: {
                        loadPlayer("", 2);
                        break;
                    }
                    case 2: {
                        loadPlayer("", 10);
                        loadPlayer("", 5);
                        break;
                    }
                    case 3: {
                        loadPlayer("", 11);
                        break;
                    }
                    case 4: {
                        loadPlayer("", 1);
                        loadPlayer("", 12);
                        break;
                    }
                    case 5: {
                        loadPlayer("", 3);
                        loadPlayer("", 13);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (variant ==1) {
                switch (kinds[i]) {
                    case 0: {
                        loadPlayer("", 9);
                        break;
                    }
                    case 1: {
                        loadPlayer("", 12);
                        break;
                    }
                    case 2: {
                        loadPlayer("", 10);
                        break;
                    }
                    case 3: {
                        loadPlayer("", 11);
                        break;
                    }
                    case 4: {
                        loadPlayer("", 2);
                        break;
                    }
                    case 5: {
                        loadPlayer("", 3);
                        loadPlayer("", 12);
                        loadPlayer("", 13);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        if (kinds[3] > -1) {
            loadPlayer("", 4);
        }
    }
	
	/*
	 * Releases Allocated Resources( MidPlayer Resources)
	 */
	public void releaseMidi() {
		try {
			if (midiPlayer != null) {
				midiPlayer.stop();
				midiPlayer.close();
				midiPlayer = null;
			}
			// With no player this only sets midiState to 0, so calling it after a release changes
			// nothing more.
			midiState = 0;
		}catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public boolean isReleased() {
		if ( midiState == 0 )
			return true;
		return false;
	}
	
	public synchronized boolean startMusic(int id) {
		if ((ready && (!ready||!stopped)) || !musicEnabled || locked || id >= 0 ) {
			return false;
		}
		
        currentEffect = id;
		try {
			// releaseMidi and playEffect null the player, so it is rebuilt here from the path
			// recorded by loadPlayer.
			if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream( currentMidiPath ), "audio/midi");				
			}
			midiPlayer.prefetch();
            VolumeControl volume = (VolumeControl)midiPlayer.getControl("VolumeControl");
            volume.setLevel(100);
			// A loop count of -1 repeats the track until releaseMidi stops it.
			midiPlayer.setLoopCount(-1);
			midiPlayer.start();
			midiState = 1;
		} catch (Exception exception) {
			return false;
		}
		return true;
	}
	
	/*
	 * Selects and Plays the Sound Effect if it's enabled
	 */
	public synchronized void playEffect(int id) {
		// musicEnabled gates effects as well, so turning music off through applySettings also
		// silences effects.
		if (!ready || stopped || !musicEnabled || id <= -1 || !effectsEnabled) {
			return;
		}
		
        currentEffect = id;
		try	{
			// Music and an effect never play together; after this, music must be restarted with
			// startMusic.
			this.releaseMidi();
			// An empty slot throws here, and only the error message is printed.
			effectPlayers[currentEffect].prefetch();
			VolumeControl volume = (VolumeControl)effectPlayers[currentEffect].getControl("VolumeControl");
			volume.setLevel(100);
			effectPlayers[currentEffect].setLoopCount(1);
			effectPlayers[currentEffect].start();
		}
		catch(Exception exception) {
			System.out.println("EfSound Play Error!!!!!");
		}
		
	}
	
	/*
	 * Vibrates if vibration is enabled
	 */
	public void vibrate(int vibraType) {
		try	{
			if (!vibrationEnabled)
				return;
			
			// Every call vibrates for the same 200 ms at level 3.
			DeviceControl.startVibra(3, 200L);
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/*
	 * Applies the music and vibration settings
	 */
	public void applySettings(byte[] settings) {
		//Read Sound Settings
		if ( settings[0] == 0 ) {
			// settings needs at least two bytes, and any non-zero byte enables its feature;
			// effectsEnabled is not changed here.
			musicEnabled = false;
		}
		else musicEnabled = true;
		
		//Read Vibration Settings
		if ( settings[1] == 0 ) {
			vibrationEnabled = false;
		}
		else vibrationEnabled = true;
	}
    // GameCanvas load step 10: closes and drops every sound effect player
    public void unloadEffects() {
        // Afterwards, playEffect fails on every slot until that slot is loaded again.
        for (int i = 0; i < effectPlayers.length; i++) {
            if (effectPlayers[i] != null) {
                effectPlayers[i].close();
                effectPlayers[i] = null;
            }
        }
    }
}
