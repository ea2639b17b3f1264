/*
 * Lets the player choose one of three save slots with up and down, previewing each slot's match
 * number, score and avatar. Star saves to the chosen slot and pound skips saving; both close the
 * screen and start the level after game.level. A slot counts as used when its game.slotScores
 * entry is nonzero. Only then does loadSlot read the preferences stored under "BmtPrf" plus the
 * slot index.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SaveSlotScreen extends Screen {
	private RaceGame game;
	private int slotIndex;
	private int level;
	private int score;
	private int avatar;
	
	public SaveSlotScreen(RaceGame game) {
		this.game = game;
		loadSlot();
	}

	public final void paint(Graphics g) {
		
		String labelSlot, labelMatch, labelScore, pos, lvl, scr;
		
		labelSlot = "SLOT:";
		labelMatch = "Match:";
		labelScore = "Score:";
		pos = Integer.toString(slotIndex + 1);
		// An unused slot shows dashes and a crossed-out box instead of stale values.
		if (game.slotScores[slotIndex] != 0) {
			lvl = Integer.toString(level);
			scr = Integer.toString(score);
		} else {
			lvl = scr = "-";
		}
		
		g.setColor(0x336699);
		g.fillRect(0, 0, width, height); 
		game.digitFont.drawHCentered(g, "SAVE GAME", width / 2, 5);
		// The sprite sheet is split into 3 columns and 2 rows. For example, avatar 4 picks column
		// 1 of the lower row.
		int w = game.spriteSheet.getWidth() / 3, h = game.spriteSheet.getHeight() / 2;
		int xx, yy;
		xx = (avatar % 3) * w;
		yy = (avatar < 3) ? 0 : h;
		if (game.slotScores[slotIndex] != 0) {
			ImageUtils.drawImageClipped(g, game.spriteSheet, 5, 65, xx, yy, w, h);
		} else {
			g.setColor(0x000000);
			g.drawRect(5, 65, w, h);
			g.drawLine(5, 65, 5 + w, 65 + h);
			g.drawLine(5 + w, 65, 5, 65 + h);
		}
		// The arrows image holds four equal frames side by side. Frame 1 is drawn above the avatar
		// and frame 0 below it.
		int aw = game.selectArrowsImage.getWidth() / 4;
		int ah = game.selectArrowsImage.getHeight();
		ImageUtils.drawImageClipped(g, game.selectArrowsImage, 5 + (w - aw) / 2, 65 - ah - 2, aw, 0, aw, ah);
		ImageUtils.drawImageClipped(g, game.selectArrowsImage, 5 + (w - aw) / 2, 65 + h + 2, 0, 0, aw, ah);
		game.digitFont.drawText(g, labelSlot, 30 + w , 50);
		game.mainFont.drawText(g, pos, 30 + w , 65);
		game.digitFont.drawText(g, labelMatch, 30 + w , 90);
		game.mainFont.drawText(g, lvl, 30 + w , 105);
		game.digitFont.drawText(g, labelScore, 30 + w , 130);
		game.mainFont.drawText(g, scr, 30 + w , 145);
		
		g.setColor(0x336699);
		g.fillRect(0, height - 20, width, 20);
		game.mainFont.drawAligned(g, "* - OK : # - Back", width / 2, height - 10, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void keyPressed(int key) {
		int state = game.display.keyStates;
		int k;
		
		if (key == Canvas.KEY_STAR) {
			game.saveSlot(slotIndex);
			game.onScreenClosed(this);
			game.startLevel(game.playerOne.character, game.level + 1);
			return;
		}
		if (key == Canvas.KEY_POUND) {
			game.onScreenClosed(this);
			game.startLevel(game.playerOne.character, game.level + 1);
			return;
		}
		
		k = 1 << Canvas.UP;
		// Up and down wrap through slots 0 to 2, reloading the preview after each move.
		if ((key != Canvas.KEY_NUM2) && (k & state) != k) {
			k = 1 << Canvas.DOWN;
			if ((key != Canvas.KEY_NUM8) && (k & state) != k) {
				return;
			} else {
				slotIndex++;
				if (slotIndex > 2)
					slotIndex = 0;
				loadSlot();
			}
		} else {
			slotIndex--;
			if (slotIndex < 0)
				slotIndex = 2;
			loadSlot();
		}
	}
	
	/**
	 * For an unused slot, level, score and avatar keep their previous values, which paint hides
	 * behind dashes.
	 */
	private void loadSlot() {
		if (game.slotScores[slotIndex] != 0) {
			QueryString qs;
			qs = BaseCanvas.loadPrefs("BmtPrf" + slotIndex);
			
			level = qs.getInt("lv");
			score = qs.getInt("scr");
			avatar = qs.getInt("avt");			
		}
	}
}
