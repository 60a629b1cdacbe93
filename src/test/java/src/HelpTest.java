/*
 * Opens help from menu entry 6, turns pages with DOWN, the 8 key and UP, wrapping at both ends,
 * then opens help again from pause screen 9, where it starts on page 0 and returns to 9.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help pages from the main menu and from the pause menu, back to where they were opened. */
public class HelpTest {
	@Test
	public void helpPagesGoBackToMenuOrPauseMenu() throws Exception {
		Phone p = new Phone().toMenu();
		for (int i = 9; i > 5; i--) {
			MainMenuTest.move(p, Phone.UP, i);
		}
		p.press(Phone.FIRE);
		p.waitFor(11, 1000);
		int[] keys = { Phone.DOWN, 56, Phone.DOWN, Phone.UP };
		int[] pages = { 1, 2, 0, 2 };
		for (int i = 0; i < keys.length; i++) {
			p.press(keys[i]);
			assertEquals(pages[i], p.number("helpPage"));
		}
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(22, 1000);
		p.waitFor(0, 3000);
		p.press(Phone.FIRE);
		p.waitFor(5, 8000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor(9, 1000);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.waitFor(11, 1000);
		assertEquals(0, p.number("helpPage"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(9, 1000);
	}
}
