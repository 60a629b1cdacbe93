package src;

import org.junit.Test;

/** The about screen from the main menu and back. */
public class AboutTest {
	@Test
	public void aboutShowsAndGoesBack() throws Exception {
		Phone p = new Phone().toMenu();
		// UP from entry 0 wraps to 9; key 50 moves up one.
		MainMenuTest.move(p, Phone.UP, 9);
		MainMenuTest.move(p, 50, 8);
		p.press(Phone.FIRE);
		p.waitFor(23, 1000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(22, 1000);
		p.waitFor(0, 3000);
	}
}
