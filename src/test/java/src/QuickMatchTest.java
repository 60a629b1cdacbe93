/*
 * Drives a quick match against the computer through the simulated Phone and checks what it
 * records. One round is won by a KO, with opponent HP forced to 3 and FIRE pressed. The other is
 * won by time up, with the player ahead on HP and one tick left. Afterwards the ten ints in
 * records 12..21 of store BS001 are compared with a snapshot taken before the match. skip and
 * toFight poll the game's phase every 20 ms, and skip also shortens phaseTimer so waits pass
 * quickly.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A quick match against the computer, won 2:0 by a KO and a time up, recorded for fighter 0. */
public class QuickMatchTest {
	static void toFight(Phone p) {
		p.waitFor(5, 5000);
		while (p.number("phase") != 2) {
			Phone.sleep(20);
		}
	}

	static void skip(Phone p, int phase, int ticks) {
		p.waitFor(5, 6000);
		for (int i = 0; p.number("phase") != phase; i++) {
			// 750 polls of 20 ms give a limit of about 15 s for the phase to appear.
			assertTrue("phase " + phase, i < 750);
			Phone.sleep(20);
		}
		Phone.set(p.game, "phaseTimer", Integer.valueOf(ticks));
	}

	static int[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BS001", false);
		int[] r = new int[10];
		for (int i = 0; i < 10; i++) {
			// Slot i of the result is the first int of record 12 + i.
			r[i] = new DataInputStream(new ByteArrayInputStream(rs.getRecord(12 + i))).readInt();
		}
		rs.closeRecordStore();
		return r;
	}

	@Test
	public void quickMatchWonByKoAndTimeUpIsRecorded() throws Exception {
		Phone p = new Phone().toMenu();
		int[] old = record();
		p.press(Phone.FIRE);
		p.waitFor(8, 1000);
		assertEquals(0, p.number("player.character"));
		assertEquals(0, p.number("opponent.character"));
		p.waitFor(5, 5000);
		skip(p, 0, 29);
		assertEquals(3, p.number("player.state"));
		toFight(p);
		int x = p.number("player.x");
		p.hold(Phone.RIGHT);
		Phone.sleep(300);
		p.release(Phone.RIGHT);
		assertTrue(p.number("player.x") > x);
		Phone.set(p.game, "opponent.hp", Integer.valueOf(3));
		for (int i = 0; i < 40 && p.number("phase") == 2; i++) {
			// The opponent is moved to 35 units right of the player before each press; the loop
			// ends once phase leaves 2 or after 40 presses.
			Phone.set(p.game, "opponent.x", Integer.valueOf(p.number("player.x") + 35));
			p.press(Phone.FIRE);
		}
		assertEquals(1, p.number("leftWins"));
		int combo = p.number("maxCombo");
		assertTrue(combo > 0);
		while (p.number("phase") != 4) {
			Phone.sleep(20);
		}
		assertTrue(p.number("rankIndex") < 4);
		skip(p, 5, 49);
		assertTrue(p.number("totalScore") > 0);
		toFight(p);
		Phone.set(p.game, "player.hp", Integer.valueOf(50));
		Phone.set(p.game, "opponent.hp", Integer.valueOf(40));
		Phone.set(p.game, "timeLeft", Integer.valueOf(1));
		while (p.number("phase") != 4) {
			Phone.sleep(20);
		}
		assertEquals(2, p.number("leftWins"));
		skip(p, 5, 49);
		p.waitFor(0, 10000);
		int[] r = record();
		// Index of the best-score slot: difficulty 0 gives 3, 1 gives 3 + 1 + 0 = 4, and 2 gives 3
		// + 2 + 1 = 6.
		int best = 3 + p.number("difficulty") + p.number("difficulty") / 2;
		assertEquals(old[0] + 2, r[0]);
		assertEquals(old[1] + 2, r[1]);
		assertTrue(r[2] > old[2]);
		assertEquals(Math.max(old[best], p.number("totalScore")), r[best]);
		assertEquals(Math.max(old[9], combo), r[9]);
	}
}
