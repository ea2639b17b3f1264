package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class JobsTest extends GameHarness {
	@Test
	public void startShowsTheMenuFocused() throws Exception {
		start();
		assertSame(game.menu, focused());
		assertTrue(game.menu.visible);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(101, game.menu.currentMenu.itemId);
		tick(1);
	}

	@Test
	public void playAMatch() throws Exception {
		start();
		action(Canvas.FIRE);
		keys("88*");
		assertEquals(2, game.playerOne.direction);
		int t = play(40000);
		System.out.println("ticks " + t + " state " + state() + " p1 " + game.playerOne.animFrame + " p2 " + game.playerTwo.animFrame + " score " + game.score);
	}
}
