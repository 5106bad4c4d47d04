import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBIAH extends MIDlet {
	private static GameState instance = null;

	public static String url;
	public static int counter = 0;
	
	@Override
	public void startApp() {
		// startApp also runs again after a pause, so the GameState is only built on the first
		// start, while instance is still null.
		if (instance == null) {
			GameState.midlet = this;
			instance = new GameState();
			Display.getDisplay(GameState.midlet).setCurrent(instance);
			instance.start2();
		}
	}

	@Override
	public void pauseApp() {
		GameState.paused = true;
	}

	@Override
	public void destroyApp(boolean unconditional) {
		// If an exit URL is set, it is opened before notifyDestroyed; any failure is ignored so
		// shutdown still completes.
		if(GameState.exitUrl != null)
		{
			try {
				platformRequest(GameState.exitUrl);
			} catch (Exception e) {
			}
		}
		instance = null;
		notifyDestroyed();
	}        
}
