// Stand-in for the Vserv ad SDK that Main calls around the game: no ad is shown. showAtStart
// starts the main app at once and showAtEnd ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class VservManager
{
	public static boolean startMainApp = false;
	private MIDlet midlet;
	
	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}
	
	public void showAtStart()
	{
		Main main = (Main)midlet;
		main.constructorMainApp();
		startMainApp = true;
		try
		{
			main.startMainApp();
		}
		catch(MIDletStateChangeException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
