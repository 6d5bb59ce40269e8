/*
 * Plays short sound effects through one shared SoundPool and a single background track through a
 * MediaPlayer, using only static methods and static state. initSounds must run first, because it
 * stores the context and creates the pool, the id map and the AudioManager that addSound, the play
 * methods and the volume lookups rely on. Effects are loaded under a caller-chosen index, and the
 * stream id of the latest play of each index is kept so it can be stopped or re-rated. pauseSFX
 * and resumeSFX pause and resume everything together, and cleanUp releases the pool.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager
{
	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundIds;
	private static Context appContext = null;
	private static SoundManager instance = null;
	private static MediaPlayer music = null;
	private static AudioManager audioManager = null;
	/**
	 * Last stream id for each sound index; an index of 30 or more makes playSound throw, and the
	 * exception is caught and printed.
	 */
	private static int [] streamIds = new int[30];
	
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;

	/**
	 * The private constructor also records the new object as the shared instance.
	 */
	private SoundManager(){ instance = this; }
	
	public static synchronized SoundManager getInstance() { 
		if(instance == null)
			instance = new SoundManager();
		
		return instance;
	}

	public static void initSounds(Context context, boolean soundOn, boolean musicOn)
	{ 
	   appContext = context;
	   soundEnabled = soundOn;
	   musicEnabled = musicOn;

	   // Allows up to 30 simultaneous streams, the same count as the streamIds slots.
	   soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
	   soundIds  = new HashMap<Integer, Integer>();
	   audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }	 
	
	public static void addSound(int index, int resId)
	{
	   // SoundPool loads asynchronously, so a play right after addSound may be silent.
	   soundIds.put(index, soundPool.load(appContext, resId, 1));
	}		
	
	public static void setMusic(int resID)
	{
		// Releases any previous track first so only one MediaPlayer is held.
		stopMusic();
		music = MediaPlayer.create(appContext, resID); 				
	}
	
	public static void playMusic(boolean loop) 
	{
	   if (music != null && musicEnabled) 
	   {
			// The current music-stream step as a 0-1 gain of its maximum, as setVolume expects.
			float volume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / (float) audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
			music.setLooping(loop); 
			music.setVolume(volume, volume);
			music.start();
       }		
	}
	
	public static void stopMusic()
	{
		if (music != null) 
		{
			try { 
				// stop() can throw in some player states; the error is ignored so that release
				// still runs.
				music.stop(); 
			} catch (Exception e) { }
			music.release();
			music = null;
		}
	}	
	
	public static void playSound(int index, float speed) 
	{  
	  if (soundEnabled) {
	      try{
        	  float maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        	  // Effects play at half the current music-stream level: a volume of 6 out of a
        	  // maximum of 15 gives 0.4, which becomes 0.2.
        	  float volume    = (float) (audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / maxVolume * 0.5);
        	  streamIds[index] = soundPool.play(soundIds.get(index), volume, volume, 1, 0, speed);
		  }catch(Exception e){
		      e.printStackTrace();
		  }
	  }
	}
	
	public static void playSoundLoop(int index, float speed) 
	{ 		
	  if (soundEnabled) {	    
	      try{	         	  	  	      	  
        	  float maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        	  float volume	 = (float) (audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / maxVolume * 0.5);          	 	
              
        	  // A loop count of -1 repeats until stopSound is called for this index.
        	  streamIds[index] = soundPool.play(soundIds.get(index), volume, volume, 1, -1, speed);
		  }catch(Exception e){
		      e.printStackTrace();
		  }	      
	  }
	}	

	public static void stopSound(int index)
	{
		// Only the most recent stream for the index is stopped; earlier overlapping plays keep
		// going.
		soundPool.stop(streamIds[index]);	
	}
		
	public static void changeRate(int index, float speed)
	{
		soundPool.setRate(streamIds[index], speed);
	}
	
	public static void pauseSFX()
	{
	  try{
		if (soundPool != null){			
			soundPool.autoPause();
		}
		if (music != null) {
			if (music.isPlaying()){
                music.pause();
            }
		}
	  }catch(Exception e){
		e.printStackTrace();
	  }
	}
	
	public static void resumeSFX()
	{
	  try{

		if (soundPool != null){
			soundPool.autoResume();
		}
		// Starts the track whenever one is set and music is enabled, whether or not it was playing
		// at pause.
		if (music != null && musicEnabled){
			music.start();
        }

	  }catch(Exception e){
		e.printStackTrace();
	  }
	}
	
	public static void cleanUp()
	{
	  try{	  		  				
		// The music player is left alone here; stopMusic is what releases it.
		soundPool.release();
		soundPool = null;
		
		soundIds.clear();
		audioManager.unloadSoundEffects();

		instance = null;
	  }catch(Exception e){
		e.printStackTrace();
	  }		    
	}
}
