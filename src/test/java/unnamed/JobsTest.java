/*
 * Drives the whole game through GameHarness as a player would. Each test starts the MIDlet with
 * empty record stores, walks the menu with choose, presses keys through the GameDisplay and steps
 * ticks under the game's lock. It then checks the game's fields, its list of screens and the
 * focused screen. Matches are won with play, which steers player one to each ball. Saved data is
 * checked with restart, which keeps the record store files, and with loadPrefs on the stores "Bmt"
 * and "BmtPrf1". The poll test runs a local HTTP server to see what PollThread sends.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** One test for each job of the game, driven as a player drives it. */
public class JobsTest extends GameHarness {

	/**
	 * Item 100 opens the character screen; the given keys move the pick and '*' confirms it, which
	 * starts the match.
	 */
	private void newGame(String selectKeys) {
		choose(100);
		keys(selectKeys + "*");
	}

	/**
	 * PagedText keeps its text only in this private field, so reading it is how these tests see
	 * what a box shows.
	 */
	private String text(PagedText box) {
		return (String) get(box, "text");
	}

	@Test
	public void startShowsTheSplashAndTheMenuFocused() throws Exception {
		start();
		// The splash view is the first listed screen, so it is painted under the menu.
		Vector screens = (Vector) get(game, "screens");
		assertSame(game.gameView, screens.elementAt(0));
		assertSame(game.menu, focused());
		assertTrue(game.menu.visible);
		// The menu is centred: its x is half of the display width left over beside it.
		assertEquals((display.getWidth() - game.menu.width) / 2, game.menu.posX);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(101, game.menu.currentMenu.itemId);
		// The window's minimize and restore pause and resume the MIDlet.
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		// pauseApp then startApp is what the emulator does on minimize and restore. The
		// callSerially latch gives the display thread time to act on whatever startApp queued
		// before the checks.
		access.pauseApp();
		access.startApp();
		CountDownLatch shown = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(shown::countDown);
		assertTrue(shown.await(2, TimeUnit.SECONDS));
		// The same GameDisplay is still current and the menu is still in submenu 101, so a resume
		// does not rebuild the game.
		assertSame("a resume keeps the game", display, Display.getDisplay(midlet).getCurrent());
		assertEquals(101, game.menu.currentMenu.itemId);
	}

	@Test
	public void menuMovesWrapsSkipsDisabledAndCyclesOptions() throws Exception {
		start();
		// UP from the first item wraps to the last, 115, and the list scrolls so topIndex passes
		// 0.
		action(Canvas.UP);
		assertEquals(115, selected().itemId);
		assertTrue(((Integer) get(game.menu, "topIndex")).intValue() > 0);
		// KEY_NUM8 moves down as DOWN does; from the last item it wraps to 100.
		key(Canvas.KEY_NUM8);
		assertEquals(100, selected().itemId);
		// 100 goes to 101, then past the disabled 105, to 106.
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		assertEquals("Resume is disabled and skipped", 106, selected().itemId);
		action(Canvas.FIRE);
		assertEquals(106, game.menu.currentMenu.itemId);
		// RIGHT cycles the first settings option to value 0 and turns sound off at once; KEY_NUM4
		// cycles it back to 1 and sound comes on.
		action(Canvas.RIGHT);
		assertEquals(0, selected().getSelectedValue());
		assertEquals(Boolean.FALSE, get(game, "soundOn"));
		key(Canvas.KEY_NUM4);
		assertEquals(1, selected().getSelectedValue());
		assertEquals(Boolean.TRUE, get(game, "soundOn"));
		// A label of five dot-separated numbers is read as a sprite reference, so this tick paints
		// a sprite label beside text labels.
		selected().labels = new String[] {"Sound", "1.0.0.16.16", "", ""};
		tick(1); // a sprite label beside a text option
		// Item 0 is the back item; choosing it returns to the root menu.
		choose(0);
		assertSame(game.menu.rootItem, game.menu.currentMenu);
		tick(1);
	}

	@Test
	public void newGamePicksACharacterAndStartsLevelOne() throws Exception {
		start();
		// Item 100 hides the menu and gives the keys to the CharacterSelectScreen.
		choose(100);
		assertTrue(focused() instanceof CharacterSelectScreen);
		assertFalse(game.menu.visible);
		tick(1);
		// 2 twice moves the pick up, and # leaves without starting, so the menu gets the keys
		// back.
		keys("22#");
		assertSame(game.menu, focused());
		assertTrue(game.menu.visible);
		newGame("8"); // the screen kept its pick: 0, up twice wraps to 4, down once gives 5
		assertEquals(5, game.playerOne.character);
		assertEquals(1, game.level);
		assertEquals(0, state());
		assertTrue(game.dirty);
		// Starting the match takes the splash view off the list of screens.
		assertFalse(((Vector) get(game, "screens")).contains(game.gameView));
		tick(1);
	}

	@Test
	public void aMatchIsPlayedToTheLevelCompleteDialog() throws Exception {
		start();
		newGame("88");
		// tickUntil closes any hint boxes with 5 on the way to state 2.
		tickUntil(2, 200);
		key(Canvas.KEY_NUM5);
		tick(1);
		assertEquals("5 skips the wait before the serve", 3, state());
		// play steers player one to each ball until state 6; 40000 ticks only bounds the loop.
		play(40000);
		assertEquals(6, state());
		assertSame(game.levelCompleteDialog, focused());
		assertEquals("level complete", game.levelCompleteDialog.title);
		assertEquals(2, game.playerOne.roundsWon);
		assertTrue(game.score > 0);
		assertEquals(Boolean.TRUE, get(game, "keyHintShown"));
		tick(1);
	}

	@Test
	public void pauseFreezesTheMatchUnderTheMenu() throws Exception {
		start();
		newGame("");
		tickUntil(2, 200);
		// KEY_NUM0 during play brings the menu up over the match. While it is up, only Resume
		// (105) and 114 of these items are enabled.
		key(Canvas.KEY_NUM0);
		assertSame(game.menu, focused());
		assertTrue(game.menu.visible);
		assertTrue(game.menu.findItem(105).enabled && game.menu.findItem(114).enabled);
		assertFalse(game.menu.findItem(100).enabled || game.menu.findItem(101).enabled
				|| game.menu.findItem(111).enabled || game.menu.findItem(113).enabled);
		// While paused, tick skips the match's update, so stateTimer must not change over 30
		// ticks.
		Object timer = get(game, "stateTimer");
		tick(30);
		assertEquals(timer, get(game, "stateTimer"));
		choose(105);
		assertFalse(game.menu.visible);
		tick(1);
		// After Resume, one tick moves the timer again.
		assertFalse(timer.equals(get(game, "stateTimer")));
		key(Canvas.KEY_NUM0);
		tick(1);
		// Item 114 ends the match: play stops, New Game is enabled again, Resume is disabled and
		// the splash view is the first screen again.
		choose(114);
		assertFalse(game.dirty);
		assertSame(game.menu, focused());
		assertTrue(game.menu.findItem(100).enabled);
		assertFalse(game.menu.findItem(105).enabled);
		assertSame(game.gameView, ((Vector) get(game, "screens")).elementAt(0));
		tick(1);
	}

	@Test
	public void levelCompleteSavesOrGoesOn() throws Exception {
		start();
		newGame("88");
		play(40000);
		int score = game.score;
		// FIRE answers yes to the level complete dialog and opens the save screen.
		action(Canvas.FIRE); // yes
		assertTrue(focused() instanceof SaveSlotScreen);
		tick(1);
		// 8 moves to the second slot and * saves it. The store BmtPrf1 then holds level 1, the
		// score and character 2, the pick from "88". Level 2 then starts.
		keys("8*");
		QueryString slot = BaseCanvas.loadPrefs("BmtPrf1");
		assertEquals(1, slot.getInt("lv"));
		assertEquals(score, slot.getInt("scr"));
		assertEquals(2, slot.getInt("avt"));
		assertEquals(2, game.level);
		assertEquals(0, state());
		play(40000);
		// 6 moves to No; FIRE goes on to level 3 without saving.
		key(Canvas.KEY_NUM6); // no
		action(Canvas.FIRE);
		assertEquals(3, game.level);
		play(40000);
		action(Canvas.FIRE);
		// Yes, then 2 and # leave the save screen. The game still goes on to level 4, and the Bmt
		// store gets no slot0 key.
		keys("2#");
		assertEquals(4, game.level);
		assertFalse(BaseCanvas.loadPrefs("Bmt").has("slot0"));
	}

	@Test
	public void gameOverEntersTheHallOfFame() throws Exception {
		start();
		newGame("88");
		play(40000);
		int score = game.score;
		key(Canvas.KEY_NUM6);
		action(Canvas.FIRE); // no: level 2
		// With no keys pressed, the computer wins level 2. The dialog becomes "game over" and the
		// score has not fallen.
		tickUntil(6, 40000); // no keys: the computer takes the match
		assertEquals("game over", game.levelCompleteDialog.title);
		assertTrue(game.score >= score);
		score = game.score;
		action(Canvas.FIRE);
		// current waits until the pending setCurrent has shown the name Form.
		Form form = (Form) current(Form.class);
		((TextField) form.get(0)).setString("Ann");
		// An OK command on the form submits the name and brings back the GameDisplay with the menu
		// focused.
		game.commandAction(new Command("OK", Command.OK, 1), form);
		assertSame(display, current(GameDisplay.class));
		assertSame(game.menu, focused());
		choose(111);
		// The entry must come after the heading, hence index > 0.
		assertTrue(text(game.hallOfFame).indexOf(" 1.Ann - " + score + "<br>") > 0);
	}

	@Test
	public void loadGameShowsEmptySlotsAndResumesSavedOnes() throws Exception {
		start();
		// Item 101 opens the load menu; its first slot, 102, is empty and opens a Dialog.
		choose(101);
		choose(102);
		assertTrue(focused() instanceof Dialog);
		assertEquals("This slot is empty.", text((PagedText) get(focused(), "textPopup")));
		tick(1);
		action(Canvas.FIRE);
		assertSame(game.menu, focused());
		// saveSlot writes slot 1 straight from this state. After restart, item 103 names its
		// character and match, and choosing it restores that level, score and character.
		game.startLevel(3, 2);
		game.score = 500;
		game.saveSlot(1);
		restart();
		assertEquals("Dean [Match 2]", game.menu.findItem(103).labels[0]);
		choose(101);
		choose(103);
		assertEquals(3, game.level);
		assertEquals(500, game.score);
		assertEquals(3, game.playerOne.character);
		assertTrue(game.dirty);
		tick(1);
	}

	@Test
	public void settingsTakeEffectAtOnce() throws Exception {
		start();
		newGame("");
		tickUntil(2, 200);
		int[] pixel = new int[1];
		// This pixel, 69 from the right and 37 from the bottom, lies on the minimap's black
		// border.
		int x = display.getWidth() - 69, y = display.getHeight() - 37;
		paint().getRGB(pixel, 0, 1, x, y, 1, 1);
		assertEquals("minimap border", 0, pixel[0] & 0xffffff);
		key(Canvas.KEY_NUM0);
		tick(1);
		choose(106);
		// Items 107 to 110 in turn: UP then DOWN puts the cursor back on the item, and RIGHT
		// cycles its value to off.
		for (int id = 107; id <= 110; id++) {
			choose(id);
			action(Canvas.UP); // choose() pressed FIRE on an option item: nothing happens
			action(Canvas.DOWN);
			action(Canvas.RIGHT);
		}
		assertEquals(Boolean.FALSE, get(game, "soundOn"));
		assertEquals(Boolean.FALSE, get(game, "hintsOn"));
		assertEquals(Boolean.FALSE, get(game, "labelsOn"));
		choose(0);
		// Back, then Resume, and the same pixel is no longer black, so the minimap went away
		// without a restart.
		choose(105);
		paint().getRGB(pixel, 0, 1, x, y, 1, 1);
		assertTrue("no minimap", (pixel[0] & 0xffffff) != 0);
	}

	@Test
	public void textBoxesOpenOverTheMenuAndClose() throws Exception {
		start();
		// Item 111 opens the hall of fame; FIRE closes it and gives the keys back to the menu.
		choose(111);
		assertSame(game.hallOfFame, focused());
		assertTrue(text(game.hallOfFame).startsWith("Hall of Fame"));
		tick(1);
		action(Canvas.FIRE);
		assertSame(game.menu, focused());
		choose(112);
		PagedText help = game.helpBox;
		assertSame(help, focused());
		// 6 turns to the next help page and LEFT turns back. Closing help sets helpBox to null.
		key(Canvas.KEY_NUM6);
		assertEquals(1, ((Integer) get(help, "pageIndex")).intValue());
		action(Canvas.LEFT);
		assertEquals(0, ((Integer) get(help, "pageIndex")).intValue());
		tick(1);
		action(Canvas.FIRE);
		assertSame(game.menu, focused());
		assertNull(game.helpBox);
		choose(113);
		assertSame(game.infoBox, focused());
		int offset = ((Integer) get(game.infoBox, "scrollOffset")).intValue();
		// Real time passes before the tick, and by then the About box must have scrolled with no
		// key pressed.
		Thread.sleep(300);
		tick(1);
		assertTrue("About scrolls by itself", ((Integer) get(game.infoBox, "scrollOffset")).intValue() < offset);
		action(Canvas.FIRE);
		assertSame(game.menu, focused());
	}

	@Test
	public void exitWritesSettingsThatTheNextStartReads() throws Exception {
		start();
		choose(106);
		choose(110);
		// LEFT cycles the minimap option, 110, to 0. Exit (115) then writes the Bmt store, which
		// the next start reads back into the menu and minimapOn.
		action(Canvas.LEFT);
		choose(0);
		choose(115);
		assertEquals(0, BaseCanvas.loadPrefs("Bmt").getInt("mm"));
		assertEquals(1, BaseCanvas.loadPrefs("Bmt").getInt("snd"));
		restart();
		assertEquals(0, game.menu.findItem(110).getSelectedValue());
		assertEquals(Boolean.FALSE, get(game, "minimapOn"));
	}

	@Test
	public void pollThreadSendsAndTakesTheUserId() throws Exception {
		start();
		final Vector bodies = new Vector();
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request body is recorded, and every reply is User=42.
		server.createContext("/", (HttpExchange exchange) -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1; )
				body.write(b);
			bodies.addElement(body.toString());
			byte[] reply = "User=42".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		PollThread poll = new PollThread("http://127.0.0.1:" + server.getAddress().getPort() + "/", game);
		// The request is queued before start, so it must be sent first, ahead of any Ping.
		poll.enqueue(new QueryString("Cmd=Score&Points=9"));
		poll.start();
		// Waits up to 5 s for two requests. Setting stopped then ends the poll loop.
		for (int i = 0; i < 100 && bodies.size() < 2; i++)
			Thread.sleep(50);
		set(poll, "stopped", Boolean.TRUE);
		server.stop(0);
		// The first request still has user 0. The second, a Ping, carries 42 taken from the first
		// reply, and the game keeps 42 too.
		assertEquals(0, new QueryString((String) bodies.elementAt(0)).getInt("User"));
		assertEquals("the queued request goes first", "Score", new QueryString((String) bodies.elementAt(0)).getValue("Cmd"));
		assertEquals(9, new QueryString((String) bodies.elementAt(0)).getInt("Points"));
		assertEquals("Ping", new QueryString((String) bodies.elementAt(1)).getValue("Cmd"));
		assertEquals(42, new QueryString((String) bodies.elementAt(1)).getInt("User"));
		assertEquals(42, game.userId);
	}
}
