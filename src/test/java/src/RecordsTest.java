/*
 * Writes survival records for fighters 0 and 1 directly through recordMatch. On the records screen
 * (19) it then checks that the page follows the chosen fighter and mode. Clearing fighter 1's page
 * needs a bought chance: cancelling from screen 28 keeps the data, while confirming spends one of
 * the 5 coins and leaves fighter 0's row untouched.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Records per fighter and page; clearing one costs a clear chance bought on its offer screen. */
public class RecordsTest {
	/** Sets the given game fields (name, value pairs) and writes a match's records for a fighter. */
	static void record(Phone p, int id, Object[] fields) throws Exception {
		// fields holds name, value pairs, so its length must be even; an odd length throws at
		// fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			Phone.set(p.game, (String) fields[i], fields[i + 1]);
		}
		SaveSlotsTest.call(p, "recordMatch", byte.class, (byte) id);
	}

	static int[][] ranking(Phone p) {
		return (int[][]) Phone.get(p.game, "ranking");
	}

	@Test
	public void pagesPerFighterAndAPaidChanceClearsOne() throws Exception {
		Phone p = Modes.start();
		Object[] survival = { "matchMode", (byte) 2, "leftWon", true, "defeatedCount", 3 };
		record(p, 0, survival);
		record(p, 1, survival);
		p.choose(5);
		p.waitFor(19, 1000);
		TrainingTest.keys(p, new int[] { Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP });
		assertEquals(1, p.number("recordFighter"));
		assertEquals(1, p.number("recordMode"));
		assertEquals("a page shown for a fighter with no games keeps its count", 0, ranking(p)[2][0]);
		// Slot 7 holds the defeatedCount of 3 set above.
		assertEquals(3, ranking(p)[1][7]);
		p.press(Phone.LEFT_SOFT);
		Modes.buy(p, 19);
		assertEquals(5, p.number("coins"));
		p.press(Phone.LEFT_SOFT);
		p.waitFor(28, 1000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(19, 1000);
		assertEquals(3, ranking(p)[1][7]);
		p.press(Phone.LEFT_SOFT);
		p.waitFor(28, 1000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor(19, 1000);
		assertEquals(4, p.number("coins"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 3000);
		p.choose(5);
		p.waitFor(19, 1000);
		assertArrayEquals(new int[10], ranking(p)[1]);
		assertEquals(3, ranking(p)[0][7]);
	}
}
