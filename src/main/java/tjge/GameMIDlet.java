/*
 * Starts the game as a MIDP application: the constructor builds the shared canvas, fetches the
 * Display and starts a thread whose run loop asks the canvas to repaint about every 150 ms.
 * startApp makes that canvas current, pauseApp forwards to its hideNotify, and destroyApp clears
 * the display before notifying the platform. Two static helpers serve the rest of the game: one
 * maps the microedition.platform string to a screen size, the other builds a resource path from
 * PacmanCanvas.screenSizeClass.
 */
package tjge;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PacmanCanvas;

public final class GameMIDlet extends MIDlet implements Runnable
{
	//variablen
	public static PacmanCanvas canvas;
	
	/**
	 * Both display and canvas above are static and set in the constructor; startApp shows the
	 * canvas and pauseApp tells it to hide.
	 */
	public static Display display;
	
	//konstruktor
	public GameMIDlet()
	{
		super();
		
		// The canvas receives this MIDlet and is built before the repaint thread starts, so run
		// never sees a null canvas.
		canvas = new PacmanCanvas(this);
	
		this.display = Display.getDisplay(this);
		
        // Repaint requests begin at construction, before startApp has made the canvas current.
        new Thread(this).start();
	}
	
	//get the channel id
	public final String getChannelId()
	{
	   // Returns the ChannelID attribute from the application descriptor or manifest, or null when
	   // it is not defined.
	   return this.getAppProperty("ChannelID");
	}
	
	
	//feststellen der bildschirmgroesse durch handy-identifikation - funktioniert nur bei nokia-handys
	//returned ob die bildschirmgroesse erfolgreich festgestellt werden konnte.
	public static final boolean fillScreenSize(int[] mapsize) 
	{
        String platform = System.getProperty("microedition.platform");
 
        // Without a platform property the size stays unknown and mapsize is left untouched.
        if (platform == null) 
            return false;
       
		String phoneTypeStr = null;
	
		// Only the first 9 characters of the platform string are compared; a shorter string leaves
		// phoneTypeStr null and the method returns false.
		if (platform.length() == 9) 
		{
			phoneTypeStr = platform;
		} 
		else if (platform.length() > 9) 
		{
			phoneTypeStr = platform.substring(0, 9);
		}
	
		if (phoneTypeStr != null) 
		{
			// The first test searches the whole platform string and the indexOf tests match
			// anywhere in the 9-character prefix; all other tests need an exact prefix. Each group
			// writes width to mapsize[0] and height to mapsize[1].
			if (platform.indexOf("Nokia6230i") >= 0
			|| phoneTypeStr.equals("Nokia8800")
			|| phoneTypeStr.equals("Nokia5500")) 
			{
				// 208x208
				mapsize[0] = 208;
				mapsize[1] = 208;
				
				return true;
			} 
			else if (phoneTypeStr.equals("Nokia3230")
			|| phoneTypeStr.equals("Nokia7610")
			|| phoneTypeStr.equals("Nokia6681")
			|| phoneTypeStr.indexOf("NokiaN70") >= 0 
			|| phoneTypeStr.indexOf("NokiaN72") >= 0
			|| phoneTypeStr.indexOf("NokiaN91") >= 0) 
			{
				// 176x208
				mapsize[0] = 176;
				mapsize[1] = 208;

				return true;
			} 
			else if (phoneTypeStr.equals("Nokia3220")
			|| phoneTypeStr.equals("Nokia6230")
			|| phoneTypeStr.equals("Nokia6020")
			|| phoneTypeStr.equals("Nokia6021")) 
			{
				// 128x128
				mapsize[0] = 128;
				mapsize[1] = 128;
				
				return true;
			} 
			else if (phoneTypeStr.equals("Nokia6101")
			|| phoneTypeStr.equals("Nokia7360")
			|| phoneTypeStr.equals("Nokia5200")
			|| phoneTypeStr.equals("Nokia6085")
			|| phoneTypeStr.equals("Nokia6080")
			|| phoneTypeStr.equals("Nokia2865")
			|| phoneTypeStr.equals("Nokia6070")
			|| phoneTypeStr.equals("Nokia6125")
			|| phoneTypeStr.equals("Nokia6111")) 
			{
				// 128x160
				mapsize[0] = 128;
				mapsize[1] = 160;
				
				return true;
			} 
			else if (phoneTypeStr.indexOf("NokiaN71") >= 0 
			|| phoneTypeStr.indexOf("NokiaN73") >= 0
			|| phoneTypeStr.equals("Nokia5300")
			|| phoneTypeStr.equals("Nokia6288")
			|| phoneTypeStr.equals("Nokia7373")
			|| phoneTypeStr.equals("Nokia7370")
			|| phoneTypeStr.equals("Nokia7390")
			|| phoneTypeStr.equals("Nokia3270")) 
			{

				// 240x320
				mapsize[0] = 240;
				mapsize[1] = 320;
				
				return true;
			} 
		}
		
		// An unlisted platform returns false and mapsize keeps its old values.
		return false;
	}
	
	
	//get resource path of a given resource
	public static final String getResourcePath(String resource) 
	{
		String basepath = null;

		// Size classes 1 and 2 share one folder, class 3 has its own.
		switch (PacmanCanvas.screenSizeClass)
		{
			case 1:
			case 2: basepath = "/res/level1";
					break;
			case 3: basepath = "/res/level3";
					break;
		}

		// The resource is appended directly, so it needs its own leading slash: class 2 with
		// "/map.bin" gives "/res/level1/map.bin".
		return basepath + resource;
	}
	
	//aufgerufen um das spiel zu starten
	public final void startApp() throws MIDletStateChangeException
	{
		display.setCurrent(canvas);
	}
	
	//called to destroy 
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		//das spiel wird beendet
		this.display.setCurrent(null);
		
		//midlet notified dass es ordentlich beendet wurde
		notifyDestroyed();
	}
	
	//called to pause the midlet
	public final void pauseApp()
	{
		//pausiere alle animationen
		canvas.hideNotify();
	}
	
	//methode eines threads wird gestartet
	public final void run() 
	{
		//zeichne
		try
		{
			long lastTime;
			long elapsed;
			
			// The loop keeps roughly 150 ms between repaint requests: if 40 ms passed since the
			// last one, it sleeps 110 ms. It leaves only through an exception, which ends the
			// thread.
			lastTime = System.currentTimeMillis();

			while (true) 
			{
				if ( (elapsed = System.currentTimeMillis() - lastTime) < 150)
				{
					Thread.sleep(150 - elapsed);
				}
	
				// repaint only requests a paint; drawing happens later in the canvas's paint.
				canvas.repaint();
	
				lastTime = System.currentTimeMillis();
			}
		} 
		catch (Exception error) {}
	}
}
