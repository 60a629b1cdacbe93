/*
 * Records matches for five fighters with distinct elapsed, score and combo values, saves the
 * collected byte and restarts the phone. It then reads everything back by calling the game's
 * private methods through reflection. The second pass checks that clearRank(2) zeroes only fighter
 * 2's row.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Each fighter's records have their own slots beside the save bytes, colours are kept too. */
public class SaveSlotsTest {
	static void call(Phone p, String name, Class type, Object arg) throws Exception {
		// getDeclaredMethod sees only methods declared on the game's own class, private ones
		// included, which setAccessible opens; a null type selects a no-argument method.
		Method m = p.game.getClass().getDeclaredMethod(name, type == null ? new Class[0] : new Class[] { type });
		m.setAccessible(true);
		m.invoke(p.game, type == null ? new Object[0] : new Object[] { arg });
	}

	@Test
	public void recordsAndColoursPerFighterSurviveARestart() throws Exception {
		Phone p = new Phone();
		p.waitFor(21, 15000);
		Phone.set(p.game, "leftWon", Boolean.TRUE);
		Phone.set(p.game, "timerOn", Boolean.TRUE);
		Phone.set(p.game, "difficulty", Byte.valueOf((byte) 0));
		for (int id = 0; id < 5; id++) {
			Phone.set(p.game, "elapsed", Integer.valueOf(id + 1));
			Phone.set(p.game, "totalScore", Integer.valueOf(100 + id));
			Phone.set(p.game, "maxCombo", Integer.valueOf(10 + id));
			call(p, "recordMatch", byte.class, Byte.valueOf((byte) id));
		}
		Phone.set(p.game, "collected", Byte.valueOf((byte) 0x15));
		call(p, "writeSave", null, null);
		p = p.restart();
		p.waitFor(21, 15000);
		assertEquals(0x15, p.number("collected"));
		for (int pass = 0; pass < 2; pass++) {
			call(p, "loadRanking", null, null);
			int[][] ranking = (int[][]) Phone.get(p.game, "ranking");
			for (int id = 0; id < 5; id++) {
				// With difficulty 0 the score lands in slot 3, as 3 + 0 + 0 in QuickMatchTest's
				// formula.
				int[] row = { 1, 1, id + 1, 100 + id, 0, 0, 0, 0, 0, 10 + id };
				assertArrayEquals(pass == 1 && id == 2 ? new int[10] : row, ranking[id]);
			}
			call(p, "clearRank", int.class, Integer.valueOf(2));
		}
	}
}
