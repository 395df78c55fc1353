package tinbrain;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the engine's full-screen canvas, which runs the game.
 */
public final class GMIDlet extends MIDlet {
	protected void startApp() {
		GCanvas.start(this);
	}

	protected void pauseApp() {
		GCanvas.focus(false);
	}

	protected void destroyApp(boolean unconditional) {
		GCanvas.focus(false);
	}
}
