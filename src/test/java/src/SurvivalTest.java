package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Survival, bought on its offer screen: fights in a row, HP carried over, the defeated counted and kept; its
 * fixed hard level is not saved as the player's difficulty by a later save (here: buying record clear chances).
 */
public class SurvivalTest {
	@Test
	public void fightsInARowCarryHpCountTheDefeatedAndKeepTheRecord() throws Exception {
		Phone p = Modes.start();
		p.choose(2);
		Modes.buy(p, 0);
		p.press(Phone.FIRE);
		p.waitFor(6, 1000);
		p.press(Phone.FIRE);
		// The fighter enters the next fight with 57 HP, 20 more than the 37 set here.
		Phone.set(Modes.ready(p).game, "player.hp", 37);
		Modes.ko(p, "opponent");
		p.waitFor(8, 3000);
		Modes.ready(p);
		assertEquals(57, p.number("player.hp"));
		assertEquals(1, p.number("defeatedCount"));
		Modes.ko(p, "player");
		p.waitFor(15, 3000);
		// A lost fight adds nothing to the defeated count.
		assertEquals(1, p.number("defeatedCount"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 3000);
		p.choose(5);
		p.waitFor(19, 1000);
		int[] record = ((int[][]) Phone.get(p.game, "ranking"))[p.number("player.character")];
		assertEquals(1, record[7]);
		assertEquals(1, record[0]);
		p.press(Phone.LEFT_SOFT);
		Modes.buy(p, 19);
		p = p.restart();
		p.waitFor(21, 15000);
		// The save done by buying clear chances keeps difficulty 1, not Survival's fixed level.
		assertEquals(1, p.number("savedDifficulty"));
	}
}
