/*
 * Plays World Tour after buying menu 1 by SMS. In an easy run, the phase 7 steps and two KOs lead
 * to screen 20, which must give fighter 0 an alternate colour. In a ladder, the second opponent
 * must differ and have 110 max HP, and a lost match is continued by a paid SMS of kind 3 against
 * the same opponent. ko drives each round by polling the game's screen and phase.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** World Tour (menu 1), bought by SMS. */
public class WorldTourTest {
	Phone p;

	@After
	public void close() throws Exception {
		if (p != null) {
			p.close();
		}
	}

	/** Buys all modes (menu 1) and opens World Tour's difficulty select. */
	void toDifficulty() throws Exception {
		p = new Phone().toMenu();
		p.paid(true);
		p.choose(1);
		assertEquals(3, UnlockTest.send(p));
		p.press(Phone.RIGHT_SOFT);
		p.choose(0);
		assertEquals(25, p.screen());
	}

	/** Knocks out the loser when the round runs, skipping the waits around it, and returns at the round's end. */
	void ko(String loser) {
		boolean hit = false;
		// Polls every 20 ms for up to 20 s and throws if the round never ends.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Phone.sleep(20)) {
			int phase = p.number("phase");
			// Off screen 5 the round counts as over only after the hit; before the hit, other
			// screens are just waited out.
			if (p.screen() != 5) {
				if (hit) {
					return;
				}
			} else if (phase == 2 && !hit) {
				Phone.set(p.game, loser + ".hp", Integer.valueOf(0));
				hit = true;
			} else if (phase == 1 && hit) {
				return;
			} else if (phase == 1 || phase == 4 || phase == 5) {
				Phone.set(p.game, "phaseTimer", Integer.valueOf(50));
			}
		}
		throw new AssertionError("round did not end");
	}

	@Test
	public void easyTourWithTutorialToGameClearAndNewColour() throws Exception {
		toDifficulty();
		p.press(Phone.RIGHT);
		assertEquals(1, p.number("choice"));
		p.press(Phone.LEFT);
		p.press(Phone.FIRE);
		assertEquals(6, p.screen());
		p.press(48);
		assertFalse(p.flag("playerAltColor"));
		p.press(Phone.FIRE);
		assertEquals(12, p.screen());
		p.press(48);
		p.waitFor(5, 5000);
		p.until("phase", 7);
		p.press(Phone.LEFT);
		p.until("subState", 1);
		p.press(Phone.RIGHT);
		p.until("subState", 2);
		p.press(Phone.RIGHT_SOFT);
		assertEquals(0, p.number("phase"));
		assertEquals(100, p.number("opponent.maxHp"));
		ko("opponent");
		ko("opponent");
		assertEquals(13, p.screen());
		Phone.set(p.game, "stepTimer", Integer.valueOf(140));
		p.waitFor(26, 2000);
		p.waitFor(20, 5000);
		assertEquals(0, p.number("newColorFighter"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 3000);
		p.choose(1);
		p.press(Phone.FIRE);
		p.press(48);
		p.press(Phone.FIRE);
		assertEquals(12, p.screen());
		// Pressed on screen 6 as at the start, key 48 must now leave player.altColor set.
		assertTrue(p.flag("player.altColor"));
	}

	@Test
	public void ladderOpponentsGainHpAndALostMatchCanBeContinued() throws Exception {
		toDifficulty();
		p.press(Phone.RIGHT);
		p.press(Phone.FIRE);
		p.press(Phone.RIGHT);
		p.press(Phone.FIRE);
		assertEquals(0, p.number("smsKind"));
		assertEquals(3, UnlockTest.send(p));
		p.press(Phone.RIGHT_SOFT);
		p.choose(0);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.press(48);
		p.waitFor(5, 5000);
		int first = p.number("opponent.character");
		assertEquals(100, p.number("opponent.maxHp"));
		ko("opponent");
		ko("opponent");
		p.waitFor(5, 5000);
		int second = p.number("opponent.character");
		assertTrue(first != second);
		// Ten more max HP than the first opponent's 100.
		assertEquals(110, p.number("opponent.maxHp"));
		ko("player");
		ko("player");
		p.waitFor(14, 3000);
		p.press(Phone.LEFT_SOFT);
		assertEquals(3, p.number("smsKind"));
		assertEquals(3, UnlockTest.send(p));
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.LEFT_SOFT);
		p.waitFor(8, 3000);
		p.waitFor(5, 5000);
		assertEquals(second, p.number("opponent.character"));
		assertEquals(110, p.number("opponent.maxHp"));
	}
}
