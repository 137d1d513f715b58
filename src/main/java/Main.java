/*
 * Runs the app's MIDlet lifecycle around a VservManager step. startApp builds a config table and
 * calls showAtStart once; once VservManager.startMainApp is true, later calls show the game screen
 * instead. constructorMainApp creates the shared instance, GameScreen and MidiPlayer that
 * startMainApp and quitApp use, so it must run before them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet
{
	public static Main instance;
	public GameScreen game;
	public MidiPlayer music;
	
	public final void startMainApp()
		throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(game);
	}
	
	public final void pauseMainApp() { }
	public final void destroyMainApp(boolean flag) { }

	public final void pauseApp()
	{
		if (VservManager.startMainApp) {
			pauseMainApp();
		} 
	}
	
	public final void destroyApp(boolean flag) {
		this.destroyMainApp(flag);
	}

	public void quitApp()
	throws MIDletStateChangeException
{
	// Sound stops and the game and scores are saved before the game thread stops and showAtEnd
	// runs.
	music.stop();
	instance.game.saveGame();	
	instance.game.menuScreen.saveScores();
	
	instance.game.stopThread();

	Main.configHashTable = new Hashtable();
	Main.configHashTable.put("appId", "YOUR_APP_ID");
	new VservManager(instance, Main.configHashTable).showAtEnd();
}
 
protected void startApp()
	throws MIDletStateChangeException
{
	if (VservManager.startMainApp) {
        startMainApp();
        return;
    }
 
    // Repeat startApp calls made before VservManager.startMainApp is set return here, so
    // showAtStart runs only once.
    if (isStartInstanceRunning == true) {
        return;
    }	

    isStartInstanceRunning = true;
    Main.configHashTable = new Hashtable();
    Main.configHashTable.put("appId", "YOUR_APP_ID");
   
    // Show the intersticial before main app starts
    new VservManager(this, Main.configHashTable).showAtStart();
}



static boolean isStartInstanceRunning = false;
static Hashtable configHashTable;
	
	public void constructorMainApp()
	{
		instance = this;
		game = new GameScreen(this);
		music = new MidiPlayer(0);
		
		game.enter();
	}
}
