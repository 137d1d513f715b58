/*
 * Plays MIDI resources through MMAPI players, one slot per track. loadTrack stores a track's
 * resource name and builds its player, and play rebuilds the player from that stored name each
 * time, so loadTrack must have run for that track first. stop releases the current player
 * completely. The constructor sizes the arrays for one track whatever trackCount is and turns
 * keepRealized on, so play prefetches and stop deallocates.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{

	public final void loadTrack(int index, String s)
	{
		try
		{
			trackNames[index] = s;
			InputStream inputstream = this.getClass().getResourceAsStream(s + ".mid");
			players[index] = Manager.createPlayer(inputstream, "audio/midi");
			players[index].realize();
			
			if(prefetchOnLoad)
				players[index].prefetch();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// A player created before the failure is closed and its slot cleared, which play then
			// treats as nothing to start.
			if(players[index] != null)
			{
				players[index].close();
				players[index] = null;
			}
		}
	}
	
	public MidiPlayer(int trackCount)
	{
		soundEnabled = true;
		prefetchOnLoad = false;
		keepRealized = false;
		volume = 10;
		System.out.println(trackCount);
		 
		currentPlayer = null;
		players = new Player[1];
		trackNames = new String[1];		
		keepRealized = true;
	}
	
	public final void play(int track, int loopCount)
	{
		if(!soundEnabled)
			return;
		stop();
		try
		{
			loadTrack(track, trackNames[track]);
			currentPlayer = players[track];
			// A failed load leaves no player to start.
			if(currentPlayer == null)
				return;
			if(keepRealized)
				currentPlayer.prefetch(); 
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start(); 
		}
		catch(MediaException ex)
		{
			ex.printStackTrace();
		}
	}

	public final void stop()
	{
		if(currentPlayer == null)
			return;
		try
		{
			currentPlayer.stop();
			if(keepRealized)
				currentPlayer.deallocate();
			currentPlayer.close();
		}
		catch(MediaException ex)
		{
			ex.printStackTrace();
		}
		// Cleared even when stopping throws, so the next play always builds a fresh player.
		currentPlayer = null;
	}
	
	public boolean soundEnabled;
	private boolean prefetchOnLoad;
	private boolean keepRealized;	
	private Player currentPlayer;
	private Player players[];
	private String trackNames[];
	public int volume;	
}
