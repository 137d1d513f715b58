import java.util.Random;

import javax.microedition.lcdui.Image;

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
				image = Image.createImage((new StringBuffer()).append(s).append(imageSuffixes[i]).toString());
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
	
	private static Random random = new Random(System.currentTimeMillis());
}
