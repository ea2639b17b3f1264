/*
 * Draws strings in one font and colour, both fixed when the object is built, and measures text in
 * that same font, so layout code sizes lines exactly as they will be drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontTextRenderer extends TextRenderer {
    private Font font;
    private int color;

    public FontTextRenderer(final Font font, final int color) {
        this.font = font;
        this.color = color;
    }

    /**
     * Font and colour of g are restored, so callers keep their own settings.
     */
    public final void drawText(final Graphics g, final String text, final int x, final int y) {
        Font backupFont = g.getFont();
        int backupColor = g.getColor();
        g.setFont(font);
        g.setColor(color);
        // Anchored at the top-left corner, so y is the top of the text, not its baseline.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(backupColor);
        g.setFont(backupFont);
    }

    public final int getTextHeight() {
        return font.getHeight();
    }

    public final int getTextWidth(final String text) {
        return font.stringWidth(text);
    }
}
