/*
 * Shows a modal box with a title, paged message text and a row of buttons. Left and right move the
 * selection with wraparound. Fire or 5 reports the dialog closed, then passes the chosen button
 * code to the game. Codes 1 to 4 label buttons ok, cancel, yes and no.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Modal dialog with a title, message text, and buttons.
 */
public final class Dialog extends Screen {
	private RaceGame game;
	private PagedText textPopup;

	public int backgroundColor;
	public int borderColor;

	/** Dialog title shown at the top. */
	public String title;

	/** Available buttons for this dialog. */
	private int[] buttons;

	/** Currently selected button index. */
	private int selected;

	public Dialog(RaceGame game, int[] buttons) {
		this.game = game;
		this.buttons = buttons;
		this.textPopup = new PagedText();
		textPopup.renderer = game.mainFont;
	}

	public final void setButtons(int[] buttons) {
		this.buttons = buttons;
		// Selection resets so it stays within the new array.
		selected = 0;
	}

	/**
	 * The popup takes this dialog's current size, so width and height must be set before calling.
	 */
	public final void showMessage(String text) {
		textPopup.posY = 15;
		textPopup.width = width;
		textPopup.height = height - 30;
		textPopup.setText(text);
	}

	public final void paint(Graphics g) {
		int fontHeight = game.digitFont.getTextHeight();

		// Clear background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);

		// Draw border
		g.setColor(borderColor);
		g.drawRect(0, 0, width - 1, height - 1);

		// Draw title
		game.digitFont.drawHCentered(g, title, width / 2, 5);

		// Buttons are evenly spaced: width 120 with two buttons gives centres at 40 and 80.
		int spacing = width / (buttons.length + 1);
		int x = spacing;
		for (int i = 0; i < buttons.length; i++) {
			String label = null;
			switch (buttons[i]) {
			case 1:
				label = "ok";
				break;
			case 2:
				label = "cancel";
				break;
			case 3:
				label = "yes";
				break;
			case 4:
				label = "no";
				break;
			}
			g.setColor(0xaaaaaa);
			g.fillRect(x - 15, height - 19, 30, fontHeight + 2);
			g.setColor(0xffffff);
			g.drawRect(x - 15, height - 19, 30, fontHeight + 2);
			// The highlighted button is drawn with the label font instead of the digit font.
			if (selected == i) {
				game.labelFont.drawHCentered(g, label, x, height - 18);
			} else {
				game.digitFont.drawHCentered(g, label, x, height - 18);
			}
			x += spacing;
		}

		// Draw message text
		g.translate(textPopup.posX, textPopup.posY);
		textPopup.paint(g);
		g.translate(-textPopup.posX, -textPopup.posY);
	}

	public final void keyPressed(int key) {
		int state = game.display.keyStates;
		if (key == Canvas.KEY_NUM5 || (state & (1 << Canvas.FIRE)) != 0) {
			game.onScreenClosed(this);
			// Needs at least one button, since it indexes the selected code.
			game.handleDialog(this, buttons[selected]);
		} else if (key == Canvas.KEY_NUM4 || (state & (1 << Canvas.LEFT)) != 0) {
			selected--;
			if (selected < 0) {
				selected = buttons.length - 1;
			}
		} else if (key == Canvas.KEY_NUM6 || (state & (1 << Canvas.RIGHT)) != 0) {
			selected++;
			if (selected >= buttons.length) {
				selected = 0;
			}
		}
	}

}
