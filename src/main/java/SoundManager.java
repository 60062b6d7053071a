import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the constructor must run before loadSounds, which reads midlet. Sound
 * effects take indices 0..soundEffectCount-1 and MIDI tracks follow; for example, with 5 effects,
 * MIDI 0 is players[5].
 */
class SoundManager
{
	private static MIDlet midlet;
    private static boolean soundEnabled;
	private static Player [] players;
	private static int soundEffectCount, midiCount, currentIndex;
	private static String [] resourceNames;
	private static int [] queue;
	private static int queueSize;
	
//constructor
	public SoundManager(MIDlet pMidlet)
	{
		midlet = pMidlet;
		currentIndex = -1;
		soundEffectCount = 0;
		midiCount = 0;
		soundEnabled = true;
	}
	
//Sound enabled
	public static void setSoundEnabled(boolean on)
	{
		soundEnabled = on;
	}
	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

//creates player instances, but most do not actually load data until play is called
	public static void loadSounds(String[] sfxNames, int numSoundEffects, String[] midiNames, int  numMidi)
	{
		try
		{
			players = new Player[numSoundEffects + numMidi];
			resourceNames = new String[numSoundEffects + numMidi];
			// At most 3 entries are ever queued, which fits in this array.
			queue = new int[4];//storage for pending sounds
			queueSize = 0;
			for(int i = 0; i < numSoundEffects; i++)
			{
				try{
					// A failed effect leaves a null slot, and play skips null slots.
					resourceNames[i] = new String("/" + sfxNames[i] + ".wav");
					players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[i]), "audio/x-wav");
				}catch(Exception e){ players[i] = null;}
			}
				try{
					for(int i = 0; i < numMidi; i++)
					{
						resourceNames[numSoundEffects + i] = new String("/" + midiNames[i] + ".mid");
						players[numSoundEffects + i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[numSoundEffects + i]), "audio/midi");
					}
				}catch(Exception e){ numMidi = 0;}
			soundEffectCount = numSoundEffects;
			midiCount = numMidi;
		}catch(Exception e){}
	}
	
	public static boolean hasMidi()
	{
		if(midiCount > 0)
			return true;
		else
			return false;
		
	}
	public static void playSound(int index, boolean loop)
	{
		if(index >= 0 && index < soundEffectCount)
			play(index, loop);
	}
	public static void playMidi(int index, boolean loop)
	{
		if(index >= 0 && index < midiCount)
			play(index + soundEffectCount, loop);
	}	
	public static void stopCurrent()
	{
		try
		{
			if(currentIndex >= 0)
			{
				if(players[currentIndex] != null)
				{
					players[currentIndex].stop();
					players[currentIndex].deallocate();
				}
			}
			// With no current index, the next play starts at once instead of queuing.
			currentIndex = -1;//forces new (first) sound effect to start playing
			queueSize = 0;
		}catch(Exception e){}
	}
	public static void closeAll()
	{
		try
		{
			for(int i = 0; i < soundEffectCount + midiCount; i++)
			{
				if(players[i] != null)
				{
					// A sound replaced by another leaves its closed player here until it plays
					// again, and stop throws on it; close does not.
					if(players[i].getState() != Player.CLOSED)
						players[i].stop();
					players[i].close();
				}
			}
		}catch(Exception e){}
		
	}
	private static void play(int index, boolean loop)
	{
		if(soundEnabled == false)
			return;
		if(players[index] == null)
			return;
		try
		{
			// While a sound is playing, new requests wait in the queue, and any beyond 3 are
			// dropped.
			if((currentIndex >= 0) && (players[currentIndex].getState() == Player.STARTED))
			{
				if(queueSize < 3)
				{//only queue (max 3)
					if((index < soundEffectCount) && (index != currentIndex))
					{
						queue[queueSize] = index;
						queueSize++;
					}
					else
					{
						queue[queueSize] = index;
						queueSize++;
					}
				}

			}
			else
			{//start this sound
				if(currentIndex >= 0)
				{
					// The old player is closed, so it is recreated from its resource the next time
					// it plays. One that is closed already, as the host leaves a MIDI track that
					// has ended, cannot be stopped.
					if(players[currentIndex].getState() != Player.CLOSED)
					{
						players[currentIndex].stop();
						players[currentIndex].deallocate();
					}
					players[currentIndex].close();
					// Nothing is current until the new sound has started.
					currentIndex = -1;
				}
							
				if(index < soundEffectCount)
				{
					players[index].close();
					// A closed player cannot start again, so a fresh one is built for every play.
					players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[index]), "audio/x-wav");
				}
				else
				{//re-create midi player
					players[index].close();
					players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[index]), "audio/midi");
				}
				// Effects and MIDI tracks alike start the next queued sound when they end.
				players[index].addPlayerListener(new PlayerListener()
					{
						public void playerUpdate(Player psplayer, java.lang.String event, java.lang.Object eventData ) 
						{
							try
							{
								if(event .equals(PlayerListener.END_OF_MEDIA)) 
								{
									// The head is played first, which sets currentIndex; then the
									// rest shift down one place. For example, queue [4,2] starts 4
									// and leaves [2].
									if(getQueueSize() > 0)
									{
										playIndex(getQueue()[0], false);
										if(getQueueSize() > 1)
										{//shift the queue items back
											for(int j = 1; j < getQueueSize(); j++)
											{
												getQueue()[j-1] = getQueue()[j];
											}
										}
										dequeue();//decrement queue size
									}
												
								}
										
							}catch(Exception e){}		
						}
					});
					
				if(index < soundEffectCount)
					players[index].realize();
				if(loop)
					players[index].setLoopCount(-1);
				players[index].prefetch();
				players[index].start();
				// Marks this index as current, so stopCurrent and the queue check act on it.
				currentIndex = index;
			}

						
		}catch(Exception e){}
	}

//called by player listener	
    static int getQueueSize()
    {
    	return queueSize;
    }
    static int[] getQueue()
    {
    	return queue;
    }
    static void playIndex(int index, boolean loop)
    {
    	play(index, loop);
    }
    static int dequeue()
    {
    	return queueSize--;
    }		
}
