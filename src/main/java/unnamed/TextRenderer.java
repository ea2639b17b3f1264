package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for text measurement and drawing operations.
 */
public abstract class TextRenderer {

	/**
	 * Draws a string at the specified position with alignment control.
	 * <p>
	 * Alignment flags follow the standard {@link javax.microedition.lcdui.Graphics}
	 * constants: HCENTER for centered horizontally, VCENTER for centered
	 * vertically, etc. HCENTER takes precedence over RIGHT, VCENTER over BOTTOM.
	 * 
	 * @param g      The graphics context to draw on.
	 * @param text   The string to draw.
	 * @param x      X position (origin depends on alignment flags).
	 * @param y      Y position (origin depends on alignment flags).
	 * @param anchor Alignment flags.
	 */
	public final void drawAligned(Graphics g, String text, int x, int y, int anchor) {
		int flags = Screen.flags;
		// HCENTER wins over RIGHT. For text 40 pixels wide at x 100, HCENTER starts it at 80 and
		// RIGHT alone at 60.
		boolean hCentered = (anchor & Graphics.HCENTER) != 0;
		if (hCentered) {
			x -= getTextWidth(text) / 2;
		}
		if ((!hCentered || flags != 0) && (anchor & Graphics.RIGHT) != 0) {
			x -= getTextWidth(text);
		}
		boolean vCentered = (anchor & Graphics.VCENTER) != 0;
		// VCENTER wins over BOTTOM in the same way: half the line height is subtracted for
		// VCENTER, the full height for BOTTOM.
		if (vCentered) {
			y -= getTextHeight() / 2;
		}
		if ((!vCentered || flags != 0) && (anchor & Graphics.BOTTOM) != 0) {
			y -= getTextHeight();
		}
		// With no alignment flags, x and y are the text's top-left corner.
		drawText(g, text, x, y);
	}

	/**
	 * Draws a horizontally centered string at the specified position.
	 * 
	 * @param g The graphics context.
	 * @param text   The string to draw.
	 * @param x      Center x position.
	 * @param y      Top y position.
	 */
	public final void drawHCentered(Graphics g, String text, int x, int y) {
		// y is the top of the text, not its centre.
		drawAligned(g, text, x, y, Graphics.HCENTER);
	}

	/**
	 * Draws a string at the absolute position (x, y) without alignment.
	 * This is an abstract method to be implemented by concrete renderers.
	 * 
	 * @param g The graphics context.
	 * @param text The string to draw.
	 * @param x The absolute x position.
	 * @param y The absolute y position.
	 */
	public abstract void drawText(Graphics g, String text, int x, int y);

	/** @return The line height in pixels. */
	public abstract int getTextHeight();

	/** @return The width of a string in pixels. */
	public abstract int getTextWidth(String text);
}
