package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Time Challenge, bought on its offer screen: the ladder against the clock, cleared or failed, the record (kept
 * for a ladder of all five fighters: the fighters' purchases are set as they leave them; the ladder starts at the 4th).
 */
public class TimeChallengeTest {
	@Test
	public void ladderClearedKeepsTheTotalTimeAndFailedEndsIt() throws Exception {
		Phone p = Modes.start();
		p.choose(3);
		Modes.buy(p, 0);
		// 31 sets bits 0 to 4, so all five fighters are owned, which the record needs.
		Phone.set(p.game, "deckMask", (byte) 31);
		p.press(Phone.FIRE);
		p.waitFor(6, 1000);
		p.press(Phone.FIRE);
		Modes.ready(p);
		// Starting on the 4th opponent with one round already won, one KO ends the match and moves
		// the card index to 4.
		Phone.set(p.game, "cardIndex", 3);
		Phone.set(p.game, "leftWins", (byte) 1);
		Phone.set(p.game, "elapsed", 40);
		// Modes.ko returns the round's time, and the sum must equal totalTime at the clear.
		int total = Modes.ko(p, "opponent");
		p.waitFor(8, 3000);
		assertEquals(4, p.number("cardIndex"));
		for (int round = 0; round < 2; round++) {
			Phone.set(Modes.ready(p).game, "elapsed", 25);
			total += Modes.ko(p, "opponent");
		}
		p.waitFor(16, 3000);
		assertEquals(total, p.number("totalTime"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 3000);
		p.choose(3);
		p.waitFor(6, 1000);
		p.press(Phone.FIRE);
		Phone.set(Modes.ready(p).game, "rightWins", (byte) 1);
		Modes.ko(p, "player");
		p.waitFor(17, 3000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 3000);
		p.choose(5);
		p.waitFor(19, 1000);
		// Index 5 keeps the cleared total, and the failed run after it does not replace it.
		assertEquals(total, ((int[][]) Phone.get(p.game, "ranking"))[0][5]);
	}
}
