import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	private static String[] imageSuffixes = {
    		".png"
    	};

	/**
	 * Tries each suffix in turn and stops at the first image that loads. Returns null if none
	 * does.
	 */
	public static final Image loadImage(String s)
	{
		Image image = null;
		for(int i = 0;i < imageSuffixes.length;i++)
			try
			{
				image = Image.createImage(s + imageSuffixes[i]);
				i = imageSuffixes.length;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
	
		return image;
	}
	
	/**
	 * The result lies in [low, high), so high is never returned unless it equals low. For example,
	 * (3, 7) gives 3 to 6.
	 */
	public static final int randomInRange(int low, int high)
	{	
		if(low==high)
			return low;
		else
			return low + Math.abs(random.nextInt()) % (high - low);
	}
	
	/**
	 * Closes a record store that a failed load or save left open, so a later save can delete it.
	 * A null or already closed store is left as it is.
	 */
	public static final void closeStore(RecordStore store)
	{
		if(store == null)
			return;
		try
		{
			store.closeRecordStore();
		}
		catch(Exception ex)
		{
		}
	}
	
	private static Random random = new Random(System.currentTimeMillis());
}
