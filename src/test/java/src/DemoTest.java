/*
 * Shortens the menu's idle count, then checks the demo's mode, that the player side is
 * computer-driven and that it acts without input.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Idling on the main menu starts a computer-vs-computer demo; 0 ends it. */
public class DemoTest {
	@Test
	public void idleMenuStartsDemoEndedByZero() throws Exception {
		Phone p = new Phone().toMenu();
		Phone.set(p.game, "idleTicks", Integer.valueOf(90));
		p.waitFor(8, 3000);
		assertEquals(5, p.number("matchMode"));
		QuickMatchTest.skip(p, 0, 29);
		QuickMatchTest.skip(p, 2, 0);
		assertTrue(p.flag("playerAi"));
		// Summing position and state catches either a move or a state change.
		int x = p.number("player.x") + p.number("player.state");
		for (int i = 0; i < 50 && x == p.number("player.x") + p.number("player.state"); i++) {
			Phone.sleep(100);
		}
		assertTrue(x != p.number("player.x") + p.number("player.state"));
		p.press(48);
		p.waitFor(0, 2000);
	}
}
