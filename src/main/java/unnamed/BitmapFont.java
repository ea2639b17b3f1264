/*
 * Draws text from a sheet of equal-sized glyph cells, where each row string lists the characters
 * of one sheet row and a character's index in that string picks its column. Every character
 * advances the pen by the same glyph width, so the width of a string is its length times that
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends TextRenderer {
	private Image sheet;
	private String[] glyphRows;
	private int glyphWidth;
	private int glyphHeight;

	public BitmapFont(Image sheet, String[] glyphRows) {
		this.sheet = sheet;
		this.glyphRows = glyphRows;
		// Cell size divides the sheet evenly and uses the first row's length for every row. For
		// example, a 96-pixel-wide sheet with 16-character rows gives 6-pixel glyphs.
		glyphWidth = this.sheet.getWidth() / this.glyphRows[0].length();
		glyphHeight = this.sheet.getHeight() / this.glyphRows.length;
	}

	public final void drawText(Graphics g, String text, int x, int y) {
		int flags = Screen.flags;
		int dx = x, dy = y;
		int s = text.length();

		for (int i = 0; i < s; i++) {
			char ch = text.charAt(i);
			for (int r = 0; r < glyphRows.length; r++) {
				// The first row containing the character wins, so a character listed in two rows
				// always draws from the upper one.
				int col = glyphRows[r].indexOf(ch);
				if (flags != 0)
					return;
				if (col != -1) {
					ImageUtils.drawImageClipped(g, sheet, dx, dy, col * glyphWidth, r * glyphHeight, glyphWidth, glyphHeight);
					break;
				}
			}
			// Characters missing from the sheet still take up a glyph cell
			dx += glyphWidth; 
		}
	}
	
	public final int getTextHeight() {
		return glyphHeight;
	}
	
	public final int getTextWidth(String text) {
		return text.length() * glyphWidth;
	}
}
