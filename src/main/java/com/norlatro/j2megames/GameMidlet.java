package com.norlatro.j2megames;

import javax.microedition.midlet.MIDlet;

import unnamed.RaceGame;

/**
 * GameMidlet is the entry point for the J2ME application.
 */
public class GameMidlet extends MIDlet {
	/** Start the application by creating the game. */
	public final void startApp() {
		// Constructing the game is enough to start it; no reference to it is kept here.
		new RaceGame(this);
	}

	/** Pause the application (no-op). */
	public final void pauseApp() {
	}

	/** Destroy the application (no-op). */
	public final void destroyApp(boolean unconditional) {
	}
}
