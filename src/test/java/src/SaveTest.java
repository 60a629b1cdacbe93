/*
 * Checks the defaults of a new store, then buys an offer by SMS with payment on, picks a
 * difficulty on screen 25 and restarts. After the restart, difficulty, unlocks and items must read
 * back as 2, 2 and 1.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new record store gets the defaults; difficulty and unlocks are read back after a restart. */
public class SaveTest {
	static void assertSave(Phone p, int difficulty, int unlocks, int owned) {
		assertEquals(difficulty, p.number("difficulty"));
		assertEquals(difficulty, p.number("savedDifficulty"));
		assertEquals(1, p.number("deckMask"));
		assertEquals(unlocks, p.number("unlocks"));
		String[] items = { "itemA", "itemB", "itemC", "itemD" };
		for (int i = 0; i < items.length; i++) {
			assertEquals(owned, p.number(items[i]));
		}
	}

	@Test
	public void progressIsKeptAcrossRestarts() throws Exception {
		Phone p = new Phone().toMenu();
		assertSave(p, 1, 0, 0);
		p.paid(true);
		MainMenuTest.move(p, Phone.DOWN, 1);
		p.press(Phone.FIRE);
		p.waitFor(27, 1000);
		p.press(Phone.LEFT_SOFT);
		// Waits up to 100 × 20 ms for the answer without asserting, so a failed send shows only in
		// the final assertSave.
		for (int i = 0; i < 100 && p.number("smsState") != 3; i++) {
			Phone.sleep(20);
		}
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 1000);
		p.press(Phone.FIRE);
		p.waitFor(25, 1000);
		p.press(Phone.RIGHT);
		p.press(Phone.RIGHT);
		p.press(Phone.FIRE);
		p.waitFor(6, 1000);
		p = p.restart();
		assertSave(p, 2, 2, 1);
	}
}
