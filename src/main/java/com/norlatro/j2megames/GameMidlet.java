package com.norlatro.j2megames;

import javax.microedition.midlet.MIDlet;

import unnamed.RaceGame;

/**
 * GameMidlet is the entry point for the J2ME application.
 */
public class GameMidlet extends MIDlet {
	private RaceGame game;

	/** Start the application by creating the game; a resume after a pause keeps the game. */
	public final void startApp() {
		// Constructing the game is enough to start it; the reference only marks it as built.
		if (game == null)
			game = new RaceGame(this);
	}

	/** Pause the application (no-op). */
	public final void pauseApp() {
	}

	/** Destroy the application (no-op). */
	public final void destroyApp(boolean unconditional) {
	}
}
