/*
 * MIDlet entry point. The constructor builds the game canvas, copies its size into the static
 * screen and last-size fields, and publishes itself as instance. startApp shows the canvas. The
 * static exit method stops music through destroyApp, notifies the platform and clears instance, so
 * it needs the constructor to have run.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

	public static GameScreen2 gameCanvas; // The display for this MIDlet
	private Display display;
	public static iApp instance; // The MIDlet

	public static int screenWidth;

	public static int screenHeight;

	public static int lastWidth;

	public static int lastHeight;

	public static Random random = new Random();

	public iApp() {
		gameCanvas = new GameScreen2();
		screenWidth = gameCanvas.getWidth();
		screenHeight = gameCanvas.getHeight();
		lastWidth = screenWidth;
		lastHeight = screenHeight;
		display = Display.getDisplay(this);
		instance = this;

	}
	
	public void startApp() throws MIDletStateChangeException {
		System.out.println("height:" + screenHeight);

		System.out.println("width:" + screenWidth);
		display.setCurrent(gameCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.stopMusic();
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, instance is null, so a second call to exit fails.
		instance = null;
	}

}
