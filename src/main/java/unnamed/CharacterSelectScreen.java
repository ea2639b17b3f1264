/*
 * Draws a character picker and handles its keys. The picker shows the chosen character's cell from
 * a 3x2 sprite sheet, its name with a bracketed country code, and three stat bars. Up and down
 * keys cycle through six characters. Star resets the score and starts a level with the chosen
 * index. Pound returns to the game view. Both star and pound first report this screen closed to
 * the game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character selection screen showing character stats.
 */
public final class CharacterSelectScreen extends Screen {
	private RaceGame game;
	private int selectedIndex;

	public CharacterSelectScreen(RaceGame game) {
		this.game = game;
	}

	public final void paint(Graphics g) {
		Image spriteSheet = game.spriteSheet;
		// The sheet is three cells wide and two high, one cell per character index 0 to 5.
		int cellW = spriteSheet.getWidth() / 3;
		int cellH = spriteSheet.getHeight() / 2;

		int offsetX = 5;
		int offsetY = 50 + 15;

		// Example: index 4 gives column 1 and row 1, so the source corner is (cellW, cellH).
		int spriteX = (selectedIndex % 3) * cellW;
		int spriteY = (selectedIndex < 3) ? 0 : cellH;

		// Draw header
		game.digitFont.drawHCentered(g, "SELECT CHARACTER", width / 2, 5);

		// Draw character sprite
		ImageUtils.drawImageClipped(g, spriteSheet, offsetX, offsetY, spriteX, spriteY, cellW, cellH);
		g.setColor(0xff0000);
		g.drawRect(offsetX, offsetY, cellW - 1, cellH - 1);

		// Draw icons above and below the sprite
		int iconW = game.selectArrowsImage.getWidth() / 4;
		int iconH = game.selectArrowsImage.getHeight();
		// The arrow strip holds four frames; frame 1 goes above the sprite and frame 0 below it,
		// both centred on the cell.
		ImageUtils.drawImageClipped(g, game.selectArrowsImage, offsetX + (cellW - iconW) / 2, offsetY - iconH - 2, iconW, 0,
				iconW, iconH);
		ImageUtils.drawImageClipped(g, game.selectArrowsImage, offsetX + (cellW - iconW) / 2, offsetY + cellH + 2, 0, 0, iconW,
				iconH);

		// Draw character name
		String name = game.playerNames[selectedIndex];
		// Padding to at least five characters keeps the bracketed code in a fixed column for short
		// names.
		while (name.length() < 5) {
			name = name + " ";
		}
		name = name + "[" + game.countryCodes[selectedIndex] + "]";

		int statsX = cellW + offsetX + 25;
		game.digitFont.drawText(g, name, statsX, 50);

		// Draw stat bars
		game.digitFont.drawText(g, "speed", statsX, 66);
		// Stats are scored out of 8 on a 70-pixel bar, so a value of 4 fills 35 pixels.
		drawStatBar(g, statsX, 80, 70, 10, 8, game.characterStats[selectedIndex][0]);
		game.digitFont.drawText(g, "accuracy", statsX, 96);
		drawStatBar(g, statsX, 110, 70, 10, 8, game.characterStats[selectedIndex][1]);
		game.digitFont.drawText(g, "dexterity", statsX, 126);
		drawStatBar(g, statsX, 140, 70, 10, 8, game.characterStats[selectedIndex][2]);

		// Draw button hints
		int dockHeight = 20;
		int dockY = height - dockHeight;
		g.setColor(0x336699);
		g.fillRect(0, dockY, width, dockHeight);
		game.mainFont.drawAligned(g, "* - OK : # - Back", width / 2, height - 10, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void keyPressed(int key) {
		// Directions are read from the display's key-state bitmask as well as from the number
		// keys.
		int state = game.display.keyStates;
		if (key == Canvas.KEY_STAR) {
			game.onScreenClosed(this);
			game.score = 0;
			game.startLevel(selectedIndex, 1);
			game.onShow();
		} else if (key == Canvas.KEY_POUND) {
			game.onScreenClosed(this);
			game.gameView.show();
		} else if (key == Canvas.KEY_NUM2 || (state & (1 << Canvas.UP)) != 0) {
			// Moving up from index 0 wraps to the last character, 5.
			if (--selectedIndex < 0) {
				selectedIndex = 5;
			}
		} else if (key == Canvas.KEY_NUM8 || (state & (1 << Canvas.DOWN)) != 0) {
			selectedIndex++;
			if (selectedIndex > 5) {
				selectedIndex = 0;
			}
		}
	}

	private static void drawStatBar(Graphics g, int x, int y, int barWidth, int height, int maxValue, int value) {
		int fill = barWidth * value / maxValue;
		g.setColor(0xff0000);
		g.fillRoundRect(x + 1, y + 1, fill, height, 5, 5);
		g.setColor(0xffffff);
		g.drawRoundRect(x, y, barWidth, height, 5, 5);
	}
}
