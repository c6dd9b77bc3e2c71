/*
 * Starts the game by building the canvas, publishing itself through instance, showing the canvas
 * and starting its thread; quit stops that thread, clears the display and tells the platform the
 * app is finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	private GameCanvas screen;
	public static GameMIDlet instance;

	public GameMIDlet() {
		this.screen = new GameCanvas(this);
		instance = this;
		Display.getDisplay(this).setCurrent(this.screen);
		this.screen.startThread();
	}

	public final void pauseApp() {
	}

	public final void startApp() {
	}

	public final void quit() {
		this.screen.stopThread();
		Display.getDisplay(this).setCurrent(null);
		this.destroyApp(true);
	}

	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
}
