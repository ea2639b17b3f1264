package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.norlatro.j2megames.GameMidlet;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, as a player's emulator would, and drives
 * the game it builds: keys go to the GameDisplay, ticks are stepped while the test holds the
 * game's lock, so the game's own tick thread waits.
 */
public abstract class GameHarness {
	static GameMidlet midlet;
	protected RaceGame game;
	protected GameDisplay display;

	/** Starts the game with empty record stores. */
	protected RaceGame start() throws Exception {
		File[] stores = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++)
			delete(stores[i]);
		return restart();
	}

	private static void delete(File file) {
		File[] inside = file.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++)
			delete(inside[i]);
		file.delete();
	}

	/**
	 * Starts the MIDlet in a new headless emulator whose record stores are files (under the test
	 * JVM's user.home), so they outlive the emulator as they outlive a phone's MIDlet.
	 */
	protected RaceGame restart() throws Exception {
		RaceGame old = game;
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", GameMidlet.class.getName()});
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200; i++) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current instanceof GameDisplay && ((GameDisplay) current).game != old) {
				display = (GameDisplay) current;
				game = (RaceGame) display.game;
				return game;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game's display never came up");
	}

	/** A key pressed and released, as a player's key reaches the canvas. */
	protected void key(int code) {
		synchronized (game) {
			display.keyPressed(code);
			display.keyReleased(code);
		}
	}

	/** A game action key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) through the device's key code. */
	protected void action(int gameAction) {
		key(display.getKeyCode(gameAction));
	}

	protected void keys(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			char c = digits.charAt(i);
			key(c == '*' ? Canvas.KEY_STAR : c == '#' ? Canvas.KEY_POUND : c);
		}
	}

	/** Steps the game n ticks and paints it once, as the screen would show it. */
	protected void tick(int n) {
		synchronized (game) {
			for (int i = 0; i < n; i++)
				game.tick();
			paint();
		}
	}

	/** Ticks until the state comes up, closing hint boxes with 5 as a player would. */
	protected void tickUntil(int wanted, int maxTicks) {
		for (int t = 0; t < maxTicks && state() != wanted; t++) {
			if (state() == 7)
				key(Canvas.KEY_NUM5);
			tick(1);
		}
		assertEquals(wanted, state());
	}

	/** Paints the game as the screen would show it, into an image. */
	protected Image paint() {
		Image image = Image.createImage(display.getWidth(), display.getHeight());
		game.paintScreens(image.getGraphics());
		return image;
	}

	protected int state() {
		return ((Integer) get(game, "gameState")).intValue();
	}

	protected Screen focused() {
		return (Screen) get(game, "focused");
	}

	/** The menu item under the menu's cursor. */
	protected MenuItem selected() {
		MenuItem[] items = (MenuItem[]) get(game.menu, "currentItems");
		return items[((Integer) get(game.menu, "selectedIndex")).intValue()];
	}

	/** Moves the menu's cursor down to the item and chooses it with FIRE. */
	protected void choose(int itemId) {
		for (int i = 0; i < 12 && selected().itemId != itemId; i++)
			action(Canvas.DOWN);
		assertEquals(itemId, selected().itemId);
		action(Canvas.FIRE);
	}

	/** What MicroEmulator shows, once a pending setCurrent has gone through. */
	protected Displayable current(Class type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++)
			Thread.sleep(10);
		return Display.getDisplay(midlet).getCurrent();
	}

	protected static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a private field where nothing else shows the state. */
	protected static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * Plays as a player would: when the ball comes down on player one's side, the key of its cell
	 * sends him there; hint boxes are closed with 5. Stops when the match ends (state 6) or
	 * after the given number of ticks. Returns the ticks used.
	 */
	protected int play(int maxTicks) {
		synchronized (game) {
			int t = 0;
			for (; t < maxTicks && state() != 6 && game.dirty; t++) {
				if (state() == 7)
					key(Canvas.KEY_NUM5);
				int cell = cellOf(game.ball.target);
				if (state() == 3 && cell >= 0 && game.ball.velocity[2] > 0 && game.playerOne.state != 3
						&& (game.playerOne.pos[0] != game.ball.target[0] || game.playerOne.pos[1] != game.ball.target[1])) {
					if (game.confusionTimer > 0)
						cell = 8 - cell;
					key('1' + cell);
				}
				game.tick();
				if (t % 25 == 0)
					paint();
			}
			return t;
		}
	}

	/** The keypad cell 0..8 on player one's side that a ball target lies in, or -1. */
	protected int cellOf(long[] target) {
		for (int i = 0; i < 9; i++)
			if (i != 4 && game.trajectories[i][0] == target[0] && game.trajectories[i][1] == target[1])
				return i;
		return -1;
	}
}
