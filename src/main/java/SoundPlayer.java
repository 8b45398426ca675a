/*
 * Plays game sounds through MIDP Player objects, one per resource id, trying a MIDI file first and
 * then a WAV file, and vibrates the device through the midlet's Display. loadSounds must run
 * before play or stop, since it builds the players array that play, stop and playerUpdate index.
 * play and stop update currentIndex and playing under this object's monitor. playerUpdate is
 * called by the players as their listener; it clears playing and wakes any play call that is
 * waiting for the previous sound to end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

//---------------------------------------------------------------------------
public final class SoundPlayer implements PlayerListener
{
	private final GameMidlet midlet;
	
	/**
	 * Only play checks this flag, so stop still works when it is false.
	 */
	public boolean soundEnabled = true;
	public boolean vibrateEnabled = true;

	/**
	 * Indexed in step with resourceIds and priorities; a slot stays null when neither resource
	 * loaded.
	 */
	public Player players[];
	
	public int resourceIds[];
	public int priorities[];
	
	// 0 = MIDI, 1 = WAV
	public int playerTypes[];
		
	/**
	 * Holds -1 until the first play, then the index of the last started sound.
	 */
	public int currentIndex;
	public boolean playing;
	
	//-----------------------------------------------------------------------
	
	public SoundPlayer(final GameMidlet midlet, final ResourceLoader resLoader)
	{
		this.midlet = midlet;
	}
	
	//-----------------------------------------------------------------------
	
	public final void loadSounds(final int[] resourceIds, final int[] priorities)
	{
		players = new Player[resourceIds.length];

		this.resourceIds = resourceIds;
		this.priorities = priorities;
	
		playerTypes = new int[resourceIds.length];

		for (int i = 0; i < resourceIds.length; ++i)
			loadPlayer(i);

		
		currentIndex = -1;
		playing = false;
	}
	
	public final void play(int index, int loopCount)
	{
		// A slot that failed to load is skipped silently.
		if (players[index] == null || soundEnabled == false)
			return;

		synchronized (this)
		{
			try
			{
				// a lower-priority sound does not interrupt the one playing
				if(playing) {
					if(priorities[currentIndex] > priorities[index]) return;
					players[currentIndex].stop();
					// wait releases the monitor, so playerUpdate can handle the stop event and
					// call notifyAll before the new sound starts. If the current sound has
					// priority 3, a request of priority 2 returns, while a request of 3 or higher
					// replaces it.
					wait();						
				}
								
				if(currentIndex != index) {
					currentIndex = index;
				}
				players[currentIndex].setLoopCount(loopCount);
				players[currentIndex].start();
				playing = true;
			}
			catch (Exception ex)
			{
            // Leaving playing false keeps the next play from waiting on this sound.
            ex.printStackTrace();	
				playing = false;
			}
		}
	}

	/////////// Vibrate ///////////////////
	
	public final void vibrate(int duration)
	{
		if(vibrateEnabled) {			
			// Device errors, such as a missing vibrator, are ignored.
			try { Display.getDisplay(midlet).vibrate(duration); } catch (Exception e) { }
		}
	}
	
	public final void stop()
	{
		synchronized (this)
		{
			try
			{
				if(playing) {
					players[currentIndex].stop();
				}
			}
			catch (Exception ex)
			{
            ex.printStackTrace();
			}
			
			playing = false;
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Any of these ending events wakes waiters, but only the current player's event clears
		// playing.
		if (event == PlayerListener.STOPPED || event == PlayerListener.STOPPED_AT_TIME || event == PlayerListener.END_OF_MEDIA
			|| event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			synchronized (this)
			{
				try
				{
					if(player == players[currentIndex]) {
						playing = false;
					}
				}
				catch (Exception ex)
				{
               ex.printStackTrace();
				}
				
				this.notifyAll();
			}
		}
		else if (event == PlayerListener.ERROR)
		{
			synchronized (this)
			{
				try
				{
					if(player == players[currentIndex]) {
						playing = false;
						// Closes the failed player and rebuilds it at the same index, so later play
						// calls get a fresh one or null.
						player.close();
						loadPlayer(currentIndex);	
					}
				}
				catch (Exception ex)
				{
               ex.printStackTrace();
				}

				this.notifyAll();
			}
		}
	}
	
	//-----------------------------------------------------------------------
	
	private void loadPlayer(int index)
	{
		try {
			// Polls every 100 ms until GameCanvas.initialized becomes false.
			while(GameCanvas.initialized) {
				try { synchronized(this) { wait(100); } } catch (Exception e) { }
			}

			// The resource is the id at the jar root, so id 12 opens /12.mid.
			players[index] = Manager.createPlayer(getClass().getResourceAsStream("/" + resourceIds[index] + ".mid"), "audio/midi");
			players[index].prefetch();
			playerTypes[index] = 0;
			players[index].addPlayerListener(this);

		}
		catch (Exception ex) {
           ex.printStackTrace();
			// Closes a partly built player before the WAV attempt reuses the slot.
			if (players[index] != null) players[index].close();
			players[index] = null;

			// fall back to a WAV file
			try
			{
				players[index] = Manager.createPlayer(getClass().getResourceAsStream("/" + resourceIds[index] + ".wav"), "audio/x-wav");
				players[index].prefetch();
				playerTypes[index] = 1;
				players[index].addPlayerListener(this);
			}
			catch (Exception ex2)
			{
				if (players[index] != null) players[index].close();
				players[index] = null;
               ex2.printStackTrace();
			}
		}
	}
}
//---------------------------------------------------------------------------
