/*
 * Starts the racing game on the phone: startApp builds and starts one RacingCanvas and makes it
 * the current screen, and exitApp ends the program through the static instance that startApp
 * records.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
	public RacingCanvas screen = null;
	public Display display;

    public static Midlet instance;


	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		instance = this;
		// A resume calls startApp again and shows the running game.
		if (screen == null) {
			screen = new RacingCanvas(this);
			screen.startGame();
		}
		display.setCurrent(screen);
	}

	public void destroyApp (boolean unconditional) throws MIDletStateChangeException {}
	public void pauseApp() {}

	/**
	 * Needs startApp to have set instance first; if destroyApp throws, the error is printed and
	 * notifyDestroyed is not called.
	 */
	public static void exitApp(){
		try {
			instance.destroyApp (true);
		} catch (Exception e) {
			System.out.println ("Error: "+e.getMessage());
			return;
		}
		instance.notifyDestroyed ();
		instance = null;
	}
	
}
