package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	// Canvas principal
	GameScreen canvas = new GameScreen(this);

	// Construtor
	public GameMIDlet() {
		this.canvas.setFullScreenMode(true);

		// Mostra a tela
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	// Roda no início do jogo
	public void startApp() {
	}

	// Roda ao pausar o jogo
	public void pauseApp() {
	}

	// Encerra o jogo
	public void destroyApp(boolean unconditional) {
		// Stopped before notifyDestroyed, after which the application manager may end the MIDlet.
		this.canvas.stop();
		this.notifyDestroyed();
	}

}
