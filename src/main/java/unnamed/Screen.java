package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base class for all on-screen elements in the game. */
public abstract class Screen {
	/** The display this element is attached to. */
	public GameDisplay display;

	/** Horizontal position relative to the display origin. */
	public int posX;

	/** Vertical position relative to the display origin. */
	public int posY;

	/** Width of this element in pixels. */
	public int width;

	/** Height of this element in pixels. */
	public int height;

	/** Whether this element should be rendered. */
	public boolean visible = true;

	/**
	 * Hook for per-update logic; does nothing unless overridden.
	 */
	public void update() {
	}

	/**
	 * Paint this element onto the given graphics context.
	 * 
	 * @param g The graphics context to draw on.
	 */
	public abstract void paint(Graphics g);

	/**
	 * Handle a key press while this element has focus.
	 * 
	 * @param key The MIDP key code of the pressed key.
	 */
	public abstract void keyPressed(int key);

	/**
	 * Several loaders and drawing loops copy this once on entry; a nonzero value makes them stop
	 * after one iteration.
	 */
	public static int flags;
}
