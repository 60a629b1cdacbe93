/*
 * Sound is off from the start, so RIGHT on volume screen 4 raises it to 1, and the fight clock
 * must not move while paused. Screen 9 is the pause menu, 11 help, 5 the fight and 0 the main
 * menu.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu in a fight: help, volume, continue, main menu. */
public class PauseMenuTest {
	@Test
	public void pauseMenuLeadsToHelpVolumeFightAndMenu() throws Exception {
		Phone p = new Phone().toMenu();
		p.press(Phone.FIRE);
		QuickMatchTest.skip(p, 0, 29);
		QuickMatchTest.skip(p, 2, 0);
		p.press(Phone.LEFT_SOFT);
		assertEquals(9, p.screen());
		int clock = p.number("timeLeft");
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(11, p.screen());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(9, p.screen());
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(4, p.screen());
		p.press(Phone.RIGHT);
		assertEquals(1, p.number("midi.volume"));
		p.press(Phone.LEFT_SOFT);
		assertEquals(9, p.screen());
		assertEquals(clock, p.number("timeLeft"));
		// Two UPs from the volume entry return to the first entry, which resumes the fight.
		p.press(Phone.UP);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		assertEquals(5, p.screen());
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.waitFor(0, 2000);
	}
}
