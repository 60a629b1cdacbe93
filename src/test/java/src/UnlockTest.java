/*
 * Runs offers through the stub SMS sender, whose answer comes on another thread after 500 ms and
 * reports delivered only while paid is set. Unpaid, an offer fails and can be sent again. Paid,
 * each SMS kind adds its own values to what is owned, and these survive a restart.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Menus 1-4, the unlock list in a fight and what each SMS kind grants. */
public class UnlockTest {
	Phone p;

	@After
	public void close() throws Exception {
		if (p != null) {
			p.close();
		}
	}

	/** Sends the offer's SMS (开启中) and returns the answer: 2 开启失败, 3 开启成功. */
	static int send(Phone p) {
		p.press(Phone.LEFT_SOFT);
		// The state must turn 1 at once on the key press; the loop then polls for up to 3 s while
		// it stays 1.
		assertEquals(1, p.number("smsState"));
		for (long end = System.currentTimeMillis() + 3000; p.number("smsState") == 1
				&& System.currentTimeMillis() < end;) {
			Phone.sleep(20);
		}
		return p.number("smsState");
	}

	static String owned(Phone p) {
		// Format: deckMask, unlocks, extraKey and coins, then the four item values with no spaces,
		// e.g. "1 2 0 0 1111".
		return p.number("deckMask") + " " + p.number("unlocks") + " " + p.number("extraKey") + " " + p.number("coins")
				+ " " + p.number("itemA") + p.number("itemB") + p.number("itemC") + p.number("itemD");
	}

	@Test
	public void unpaidOffersFailEverywhereAndAPaidOneIsKept() throws Exception {
		p = new Phone().toMenu();
		p.choose(0);
		p.waitFor(5, 5000);
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.FIRE);
		assertEquals(27, p.screen());
		assertEquals(0, p.number("smsKind"));
		assertEquals(2, send(p));
		assertEquals(2, send(p));
		p.press(Phone.RIGHT_SOFT);
		assertEquals(10, p.screen());
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.waitFor(0, 3000);
		for (int i = 1; i <= 4; i++) {
			p.choose(1);
			assertEquals(27, p.screen());
			assertEquals(1, p.number("smsKind"));
			assertEquals(2, send(p));
			p.press(Phone.RIGHT_SOFT);
			assertEquals(0, p.screen());
		}
		assertEquals("1 0 0 0 0000", owned(p));
		p.paid(true);
		p.press(Phone.FIRE);
		assertEquals(3, send(p));
		p.press(Phone.RIGHT_SOFT);
		assertEquals("1 2 0 0 1111", owned(p));
		p = p.restart().toMenu();
		assertEquals("1 2 0 0 1111", owned(p));
		p.choose(4);
		assertEquals(6, p.screen());
	}

	@Test
	public void eachSmsKindGrantsItsOwnUnlock() throws Exception {
		p = new Phone().toMenu();
		p.paid(true);
		p.choose(0);
		p.waitFor(5, 5000);
		p.press(Phone.RIGHT_SOFT);
		int[] items = { 2, 0, 1, 3 };
		int[] kinds = { 2, 0, 1, 4 };
		// Each row builds on the last: unlocks goes 4, 4|1 = 5, 5|2 = 7, 7|8 = 15; kind 0 takes
		// deckMask from 17 to 31, and kind 4 adds 5 coins.
		String[] after = { "17 4 1 0 0000", "31 5 1 0 0000", "31 7 1 0 1111", "31 15 1 5 1111" };
		for (int i = 0; i < 4; i++) {
			while (p.number("mainCursor") != items[i]) {
				p.press(Phone.DOWN);
			}
			p.press(Phone.FIRE);
			assertEquals(27, p.screen());
			assertEquals(kinds[i], p.number("smsKind"));
			assertEquals(3, send(p));
			assertEquals(after[i], owned(p));
			p.press(Phone.RIGHT_SOFT);
			p.press(Phone.FIRE);
			assertEquals(30, p.screen());
			p.press(Phone.RIGHT_SOFT);
			assertEquals(10, p.screen());
		}
	}
}
