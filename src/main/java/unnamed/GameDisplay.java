package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen MIDP canvas the game is drawn on. It keeps the held keys as game-action bits and
 * hands every key press and paint to the game.
 */
public final class GameDisplay extends Canvas {
	/** 1 << getGameAction(key) for each key held down; FIRE is 0x100. */
	public int keyStates;

	/** The game that owns this display. */
	public BaseCanvas game;

	public GameDisplay(BaseCanvas game) {
		this.game = game;
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		game.paintScreens(g);
	}

	protected final void keyPressed(int key) {
		keyStates |= 1 << getGameAction(key);
		game.dispatchKey(key);
	}

	protected final void keyReleased(int key) {
		keyStates &= ~(1 << getGameAction(key));
	}
}
