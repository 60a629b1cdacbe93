package src;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The rule under Survival, Time Challenge, Training and Records: each mode writes its own record slots of the fighter (best kept, lost fights, timer); the
 * cleared Time Challenge's second call (rankOk) keeps only its best time and counts no match again.
 */
public class ModeRecordsTest {
	@Test
	public void eachModeWritesItsOwnSlots() throws Exception {
		Phone p = new Phone();
		p.waitFor(21, 15000);
		// Rows without matchMode stay in the mode named by an earlier row; each row is recorded
		// for fighter 1.
		Object[][] matches = { { "matchMode", (byte) 2, "rightWon", true, "defeatedCount", 4, "maxCombo", 7 },
				{ "rightWon", false, "leftWon", true, "defeatedCount", 2 },
				{ "matchMode", (byte) 3, "totalTime", 50, "timerOn", true, "elapsed", 20 },
				{ "rankOk", true, "totalTime", 90, "timerOn", false }, { "totalTime", 120 },
				{ "totalTime", 60, "leftWon", false }, { "matchMode", (byte) 4, "maxCombo", 99, "rankOk", false },
				{ "matchMode", (byte) 1, "difficulty", (byte) 2, "totalScore", 500, "maxCombo", 0 },
				{ "difficulty", (byte) 1, "totalScore", 300 } };
		for (int i = 0; i < matches.length; i++) {
			RecordsTest.record(p, 1, matches[i]);
		}
		// Reloads the ranking so the check sees what reached the record store.
		SaveSlotsTest.call(p, "loadRanking", null, null);
		assertArrayEquals(new int[] { 5, 2, 20, 0, 300, 60, 500, 4, 0, 7 }, RecordsTest.ranking(p)[1]);
		// Fighter 0 played no match, so its row stays zeros.
		assertArrayEquals(new int[10], RecordsTest.ranking(p)[0]);
	}
}
