/*
 * Checks single rules the jobs rest on: query strings, resource packs, the string table, sprite
 * references, text alignment, paged text, tiling, round scoring, the level bonus and the high
 * score table. Match tests use the harness's set to put the game into a chosen state and private
 * fields, then tick once to see what follows. Tests that build images or need the menu call start
 * first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The rules that the jobs rest on, one path each. */
public class RulesTest extends GameHarness {

	@Test
	public void queryStringParsesPrintsAndRejectsMalformedInput() throws Exception {
		QueryString q = new QueryString("Cmd=Ping&User=7");
		assertEquals("Ping", q.getValue("Cmd"));
		assertEquals(7, q.getInt("User"));
		QueryString back = new QueryString(q.toString());
		assertEquals("Ping", back.getValue("Cmd"));
		assertEquals(7, back.getInt("User"));
		// Any malformed pair, with no '=', two '=', or a trailing '&', leaves the whole table
		// empty.
		assertFalse("a pair without '=' empties the table", new QueryString("a=1&b").has("a"));
		assertFalse(new QueryString("a=1=2").has("a"));
		assertFalse(new QueryString("a=1&").has("a"));
		assertEquals("", new QueryString().toString());
		// A missing key gives "", so getInt on it throws NumberFormatException.
		assertEquals("", q.getValue("missing"));
		try {
			q.getInt("missing");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void everyPackHoldsWhatItsReaderReads() throws Exception {
		start(); // images need the emulator's device
		// Item counts of packs 0 to 8; each item whose header is "png" must decode to an image.
		int[] counts = {11, 3, 1, 2, 4, 3, 7, 2, 1};
		for (int pack = 0; pack < counts.length; pack++) {
			ResourcePack[] items = ResourcePack.loadAll(pack);
			assertEquals(counts[pack], items.length);
			for (int i = 0; i < items.length; i++)
				if (new String(items[i].header).equals("png"))
					assertNotNull(ImageUtils.createImage(items[i]));
		}
		for (int id = 100; id <= 115; id++)
			assertNotNull("menu item " + id, game.menu.findItem(id));
		assertEquals(4, game.menu.findItem(101).getChildren().length);
		assertEquals(2, game.menu.findItem(107).count);
	}

	@Test
	public void resourcePackFindsItemsAndReportsMissingOnes() throws Exception {
		// An id holds the pack number in its top byte and the item index below it: 4 << 24 is pack
		// 4, item 0; 0x03000001 is pack 3, item 1.
		assertEquals("mid", new String(new ResourcePack(4 << 24).header));
		assertEquals(4, ResourcePack.loadAll(4).length);
		assertArrayEquals(ResourcePack.loadAll(3)[1].payload, new ResourcePack(0x03000001).payload);
		try {
			new ResourcePack(9 << 24);
			fail("no /9.res");
		} catch (IOException expected) {
		}
		try {
			// Pack 8 has one item, so index 1 is out of range.
			new ResourcePack(0x08000001);
			fail("/8.res holds one item");
		} catch (IOException expected) {
		}
		try {
			ResourcePack.loadAll(9);
			fail();
		} catch (IOException expected) {
		}
		// Packs read whole from a stream that gives at most 100 bytes a read, as an archive's may.
		Class reader = new ClassLoader(getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(ResourcePack.class.getName()))
					return super.loadClass(name, resolve);
				try {
					byte[] code = getParent().getResourceAsStream("unnamed/ResourcePack.class").readAllBytes();
					return defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		}.loadClass(ResourcePack.class.getName());
		Field payload = reader.getField("payload");
		Object[] items = (Object[]) reader.getMethod("loadAll", int.class).invoke(null, 4);
		for (int i = 0; i < items.length; i++)
			assertArrayEquals(ResourcePack.loadAll(4)[i].payload, (byte[]) payload.get(items[i]));
		Object item = reader.getConstructor(int.class).newInstance(0x04000001);
		assertArrayEquals(new ResourcePack(0x04000001).payload, (byte[]) payload.get(item));
	}

	@Test
	public void stringTableGivesQuestionMarksOutOfRange() throws Exception {
		StringTable table = new StringTable();
		// An empty table answers "???". After pack 8, item 0 is loaded, indexes 0 to 7 have
		// strings, and 8 and -1 answer "???".
		assertEquals("???", table.getString(0));
		table.load(8 << 24);
		for (int i = 0; i < 8; i++)
			assertFalse(table.getString(i).equals("???"));
		assertEquals("???", table.getString(8));
		assertEquals("???", table.getString(-1));
	}

	@Test
	public void spriteRefsParseOrGiveNull() {
		// Five numbers parse, three give null and a non-number throws.
		assertArrayEquals(new int[] {3, 0, 10, 20, 32}, ImageUtils.parseSpriteRef("3.0.10.20.32"));
		assertNull(ImageUtils.parseSpriteRef("3.0.10"));
		try {
			ImageUtils.parseSpriteRef("3.0.x.20.32");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	/** Records where drawAligned puts a text; each character is 10x10. */
	static final class Probe extends TextRenderer {
		/**
		 * Probe keeps only the last position it was asked to draw at.
		 */
		int x, y;

		public void drawText(Graphics g, String text, int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getTextHeight() {
			return 10;
		}

		public int getTextWidth(String text) {
			return 10 * text.length();
		}
	}

	@Test
	public void textAlignmentCentreWinsOverRightAndBottom() {
		// "tttt" is 40 by 10. HCENTER gives 100 - 20 = 80 and VCENTER gives 50 - 5 = 45, even with
		// RIGHT and BOTTOM set. RIGHT|BOTTOM alone gives 100 - 40 = 60 and 50 - 10 = 40, and
		// TOP|LEFT keeps 100, 50.
		Probe p = new Probe();
		p.drawAligned(null, "tttt", 100, 50, Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM);
		assertEquals(80, p.x);
		assertEquals(45, p.y);
		p.drawAligned(null, "tttt", 100, 50, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(60, p.x);
		assertEquals(40, p.y);
		p.drawAligned(null, "tttt", 100, 50, Graphics.TOP | Graphics.LEFT);
		assertEquals(100, p.x);
		assertEquals(50, p.y);
	}

	@Test
	public void pagedTextSplitsPagesWrapsAndBreaks() throws Exception {
		start();
		PagedText box = new PagedText();
		box.width = 60;
		box.height = 100;
		box.renderer = new Probe();
		// <br> breaks a line and <p> starts a page. In width 60, "aa bb" wraps after the space, so
		// page one has three 10-high lines.
		box.setText("aa bb<br>cc<p>dd");
		assertEquals(2, ((String[]) get(box, "pages")).length);
		assertEquals("aa \nbb\ncc\n", ((String[]) get(box, "pages"))[0]);
		assertArrayEquals(new int[] {10, 10, 10}, (int[]) get(box, "lineHeights"));
		// The img tag holds a sprite reference whose last number, 30, becomes the line's height.
		box.setText("x<img>7.0.0.20.30</img>");
		assertArrayEquals("an image makes its line as tall as the sprite", new int[] {30}, (int[]) get(box, "lineHeights"));
		// Eleven 10-high lines on page one overflow the 100-high box, so 8 can scroll it; 6 turns
		// the page and resets the scroll to 0.
		box.setText("a<br>b<br>c<br>d<br>e<br>f<br>g<br>h<br>i<br>j<br>k<p>z");
		box.display = display;
		box.keyPressed(Canvas.KEY_NUM8);
		assertEquals("down scrolls by whole lines", -90, ((Integer) get(box, "scrollOffset")).intValue());
		box.keyPressed(Canvas.KEY_NUM6);
		assertEquals(1, ((Integer) get(box, "pageIndex")).intValue());
		assertEquals(0, ((Integer) get(box, "scrollOffset")).intValue());
		box.refresh();
		assertEquals("a refresh keeps the page", 1, ((Integer) get(box, "pageIndex")).intValue());
	}

	@Test
	public void tilesFillTheAreaWhereverItStands() throws Exception {
		start();
		// A 4x4 red tile fills a 20x20 area that starts at 20,20; the pixel at 30,30 inside it
		// must be red.
		Image tile = Image.createImage(4, 4);
		Graphics g = tile.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 4, 4);
		Image screen = Image.createImage(40, 40);
		ImageUtils.tileImage(screen.getGraphics(), tile, 20, 20, 20, 20);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 30, 30, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}

	/** Puts the match at the end of a point won by the given side and steps past it. */
	private void scorePoint(boolean playerOneWins, int mine, int theirs) {
		Striker winner = playerOneWins ? game.playerOne : game.playerTwo;
		Striker loser = playerOneWins ? game.playerTwo : game.playerOne;
		// Sets the score of the current round and puts the match at state 5, timer 50, with the
		// ball in. One tick then settles the point.
		int round = ((Integer) get(game, "round")).intValue();
		set(game, "currentStriker", winner);
		set(game, "otherStriker", loser);
		winner.points[round] = mine;
		loser.points[round] = theirs;
		game.ball.out = false;
		set(game, "gameState", new Integer(5));
		set(game, "stateTimer", new Integer(50));
		tick(1);
	}

	@Test
	public void aRoundGoesTo11WithATwoPointLeadCappedAt15AndTwoTakeTheMatch() throws Exception {
		start();
		choose(100);
		keys("*");
		tickUntil(2, 200);
		// Player two's point makes it 11-10, and the round goes on.
		scorePoint(false, 10, 10);
		assertEquals("11-10 plays on", 2, state());
		// 11-9 is a two-point lead and ends the round (state 1).
		scorePoint(true, 10, 9);
		assertEquals("11-9 ends the round", 1, state());
		assertEquals(1, game.playerOne.roundsWon);
		tickUntil(2, 400);
		// 15-14 ends the round though the lead is one.
		scorePoint(false, 14, 14);
		assertEquals("15-14 ends it at the cap", 1, state());
		assertEquals(1, game.playerTwo.roundsWon);
		// Through state 0 to state 2 of the next round.
		tickUntil(0, 200);
		tickUntil(2, 200);
		// Player one's second round win ends the match (state 6), and the round counter stands at
		// 3.
		scorePoint(true, 10, 0);
		tickUntil(6, 200);
		assertEquals("two round wins take the match", 2, game.playerOne.roundsWon);
		assertEquals(3, ((Integer) get(game, "round")).intValue());
	}

	@Test
	public void levelCompleteScoreAddsTheBonusAndTheRounds() throws Exception {
		start();
		choose(100);
		keys("*");
		game.playerOne.roundsWon = 2;
		game.playerTwo.roundsWon = 1;
		// Rounds 2-1, with points 31 to 23 over three rounds, at the end state with timer 80. One
		// tick scores the level.
		game.playerOne.points = new int[] {11, 9, 11};
		game.playerTwo.points = new int[] {7, 11, 5};
		game.score = 100;
		set(game, "gameState", new Integer(1));
		set(game, "stateTimer", new Integer(80));
		tick(1);
		assertEquals(100 + 641, game.score);
		assertEquals("level complete", game.levelCompleteDialog.title);
	}

	/** Ends a lost match at level 5 with the given score and enters the name. */
	private void gameOver(int score, String name) throws Exception {
		choose(100);
		keys("*");
		// Level 5, lost 0-2, at the end state. FIRE closes the dialog, and when a name is given,
		// the form is submitted with a null command.
		game.level = 5;
		game.playerOne.roundsWon = 0;
		game.playerTwo.roundsWon = 2;
		game.playerOne.points = new int[] {0, 0, 0};
		game.playerTwo.points = new int[] {11, 11, 0};
		set(game, "currentStriker", game.playerTwo);
		game.score = score;
		set(game, "gameState", new Integer(1));
		set(game, "stateTimer", new Integer(80));
		tick(1);
		action(Canvas.FIRE);
		if (name != null) {
			Form form = (Form) current(Form.class);
			((TextField) form.get(0)).setString(name);
			game.commandAction(null, form);
		}
	}

	@Test
	public void highScoresKeepTheOlderOfEqualScoresAndTenAtMost() throws Exception {
		start();
		// Ten entries: scores 1000 down to 100.
		for (int i = 0; i < 10; i++)
			gameOver(1000 - 100 * i, "P" + i);
		// 500 ties P5; the older entry stays above, so Tie goes to index 6 and 100 (P9) drops off.
		gameOver(500, "Tie");
		int[] scores = (int[]) get(game, "entryScores");
		String[] names = (String[]) get(game, "entryNames");
		assertEquals(10, scores.length);
		assertEquals("P5", names[5]);
		assertEquals("Tie", names[6]);
		assertEquals("the lowest dropped off", "P8", names[9]);
		// 50 is below the lowest kept score, 200, so no form appears and the table is unchanged.
		gameOver(50, null);
		assertSame("below the top ten: straight to the menu", game.menu, focused());
		assertEquals("P8", ((String[]) get(game, "entryNames"))[9]);
		// start clears the stores, so the table is empty; a score of 0 leaves it empty.
		start();
		gameOver(0, null);
		assertSame("a score of 0 is never entered", game.menu, focused());
		assertEquals(0, ((Integer) get(game, "entryCount")).intValue());
	}
}
