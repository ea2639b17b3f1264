package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's base: it owns the display, a list of screens drawn over the game in list order, the
 * screen that has the keys, and a steady 50 ms tick on its own thread.
 */
public abstract class BaseCanvas extends Screen implements Runnable {
	/** Nothing sets this; it stays 0. */
	public static int counter;

	public MIDlet midlet;

	/** True while a match is in play. */
	public boolean dirty;

	private boolean paused;
	private Vector screens = new Vector();
	private Screen focused;
	private SplashScreen view;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		display = new GameDisplay(this);
		view = createView();
		view.activate();
		new Thread(this).start();
	}

	/** Builds the start screen and its menu. */
	public abstract SplashScreen createView();

	/** Receives a chosen menu item. */
	public abstract void handleEvent(MenuItem item);

	public final void run() {
		while (true) {
			tick();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One step: the match while in play and not paused, then every listed screen. */
	public final synchronized void tick() {
		if (dirty && !paused)
			update();
		Screen[] list = listedScreens();
		for (int i = 0; i < list.length; i++)
			list[i].update();
		display.repaint();
	}

	public final synchronized void paintScreens(Graphics g) {
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		if (dirty)
			paint(g);
		Screen[] list = listedScreens();
		for (int i = 0; i < list.length; i++) {
			if (!list[i].visible)
				continue;
			g.setClip(clipX, clipY, clipW, clipH);
			g.translate(list[i].posX, list[i].posY);
			list[i].paint(g);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** The focused screen gets the key, or the game when none has focus. */
	public final synchronized void dispatchKey(int key) {
		if (focused != null)
			focused.keyPressed(key);
		else
			keyPressed(key);
	}

	private Screen[] listedScreens() {
		Screen[] list = new Screen[screens.size()];
		screens.copyInto(list);
		return list;
	}

	public final void push(Screen screen) {
		screen.display = display;
		screens.addElement(screen);
	}

	public final void insertScreen(Screen screen, int index) {
		screen.display = display;
		screens.insertElementAt(screen, index);
	}

	public final void removeScreen(Screen screen) {
		screens.removeElement(screen);
	}

	/** Gives the keys to the screen, or to the game for null. */
	public final void show(Screen screen) {
		focused = screen;
	}

	public final void showForm(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	public void onScreenClosed(Screen screen) {
		removeScreen(screen);
		focused = null;
	}

	/** A match starts: the splash leaves and play runs. */
	public void onShow() {
		view.dispose();
		dirty = true;
		paused = false;
	}

	/** The menu comes up over the frozen match. */
	public void onHide() {
		paused = true;
		view.show();
	}

	public void onResume() {
		view.hide();
		paused = false;
	}

	/** Reads the record store of that name; empty when there is none. */
	public static QueryString loadPrefs(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new QueryString(new String(data));
		} catch (Exception e) {
			return new QueryString();
		}
	}

	/** Writes the query string as the only record of that store. */
	public static void savePrefs(String name, QueryString prefs) {
		try {
			byte[] data = prefs.toString().getBytes();
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			logError(e);
		}
	}

	public static void logError(Exception e) {
		e.printStackTrace();
	}
}
