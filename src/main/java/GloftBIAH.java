import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBIAH extends MIDlet {
	private static GameCanvas instance = null;

	public static String url;
	public static int counter = 0;
	
	@Override
	public void startApp() {
		// startApp runs again after each resume from pause; the null check keeps the canvas and
		// its thread from being created twice.
		if (instance == null) {
			instance = new GameCanvas(this);
			instance.setFullScreenMode(true);
			// Relies on the GameCanvas constructor having set GameCanvas.midlet, since it reads
			// that static rather than this.
			instance.display = Display.getDisplay(GameCanvas.midlet);
			instance.display.setCurrent(instance);

			if (GameCanvas.paused){
				GameCanvas.paused = false;
			}

			GameCanvas.setMode(0);         
			new Thread (instance).start();
		}
	}

	@Override
	public void pauseApp() {
		GameCanvas.paused = true;
	}

	@Override
	public void destroyApp(boolean mflag) {
		if(url != null)
		{
			try {
				// Any failure to open the URL is ignored so notifyDestroyed still runs.
				platformRequest(url);
			} catch (Exception e) {
			}
		}
		instance = null;
		notifyDestroyed();
	}        
}
