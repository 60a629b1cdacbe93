/*
 * Drives one quick match through reflection. fresh resets both fighters before each check, table
 * fixes the computer's choices, and each test presses keys and waits on game fields. The tests
 * share one fight, so each starts with fresh.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fight rules under quick match, in one fight against the computer (fighter 0 against fighter 0). */
public class FightRulesTest {
	static Phone p;

	@BeforeClass
	public static void fight() throws Exception {
		p = new Phone().toMenu();
		p.press(Phone.FIRE);
		QuickMatchTest.skip(p, 0, 29);
	}

	/**
	 * Takes the first declared method with that name and argument count, making private ones
	 * callable.
	 */
	static Object run(Object target, String name, Object[] args) throws Exception {
		Method[] all = target.getClass().getDeclaredMethods();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getName().equals(name) && all[i].getParameterTypes().length == args.length) {
				all[i].setAccessible(true);
				return all[i].invoke(target, args);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int n(String path) {
		return p.number(path);
	}

	static void set(String path, int value) {
		Phone.set(p.game, path, Integer.valueOf(value));
	}

	/** The computer's table: at close range it takes option close, farther away option far (-1: it stands). */
	static void table(int close, int far) {
		byte[][][][] t = (byte[][][][]) Phone.get(p.game, "probTable");
		for (int d = 0; d < 3; d++) {
			for (int r = 0; r < 3; r++) {
				for (int s = 0; s < 5; s++) {
					for (int o = 0; o < 12; o++) {
						t[d][r][s][o] = (byte) (o == (r == 2 ? close : far) ? 100 : 0);
					}
				}
			}
		}
	}

	/** Both fighters afresh at x and x + gap, full HP, 240 energy, the computer standing. */
	static void fresh(int x, int gap) throws Exception {
		// Forces the phase timer in every phase but the positive multiples of 3 until phase 2,
		// failing after 500 polls of 20 ms.
		for (int i = 0; n("phase") != 2; i++) {
			assertTrue(i < 500);
			if (n("phase") % 3 != 0 || n("phase") == 0) {
				set("phaseTimer", 60);
			}
			Phone.sleep(20);
		}
		table(-1, -1);
		run(Phone.get(p.game, "player"), "setMove",
				new Object[] { Byte.valueOf((byte) 0), Boolean.TRUE, Boolean.TRUE });
		run(Phone.get(p.game, "opponent"), "setMove", new Object[] { Byte.valueOf((byte) 0), Boolean.FALSE, Boolean.FALSE });
		Phone.set(p.game, "opponent.isLaunched", Boolean.FALSE);
		set("player.x", x);
		set("opponent.x", x + gap);
		set("player.gauge", 240);
		set("opponent.gauge", 240);
		set("timeLeft", 99);
		set("guardMeter", 12);
		// 150 ms spans at least one 100 ms game tick, so the new values take effect.
		Phone.sleep(150);
	}

	@Test
	public void walkDashAndJumps() throws Exception {
		fresh(100, 150);
		p.hold(Phone.RIGHT);
		assertEquals(1, n("player.state"));
		p.release(Phone.RIGHT);
		int x = n("player.x");
		p.press(Phone.RIGHT);
		p.press(Phone.RIGHT);
		p.until("player.state", 0);
		assertTrue(n("player.x") > x + 50);
		// The view centres on the fighters' midpoint, 120 being half the 240-pixel screen; the
		// pairs below check it clamps to 0 and 112 near the stage ends.
		assertEquals((n("player.x") + n("opponent.x")) / 2 - 120, n("view.offsetX"));
		int[] at = { 20, 0, 290, 112 };
		for (int i = 0; i < at.length; i += 2) {
			fresh(at[i], 40);
			assertEquals(at[i + 1], n("view.offsetX"));
		}
		// Digit keys 1, 2 and 3 jump back, straight up and forward, as the sign of the landing x
		// against 100 checks.
		int[] keys = { 49, 50, 51 };
		for (int k = 0; k < 3; k++) {
			fresh(100, 150);
			p.press(keys[k]);
			assertTrue(n("player.altitude") > 0);
			p.until("player.state", -5);
			p.hold(Phone.FIRE);
			assertEquals(-7, n("player.state"));
			p.release(Phone.FIRE);
			p.until("player.state", 0);
			assertEquals(Integer.signum(k - 1), Integer.signum(n("player.x") - 100));
		}
	}

	@Test
	public void attackChainLowersHpCountsAndLaunches() throws Exception {
		fresh(150, 35);
		p.press(Phone.FIRE);
		// The three hits take 4, 5 and 7 HP; the third launches the opponent into state 15, and at
		// a gap of 70 the attack misses.
		assertEquals(96, n("opponent.hp"));
		p.until("player.state", 0);
		p.press(Phone.FIRE);
		assertEquals(91, n("opponent.hp"));
		p.until("player.state", 0);
		p.press(Phone.FIRE);
		assertEquals(84, n("opponent.hp"));
		assertEquals(3, n("player.combo"));
		p.until("opponent.state", 15);
		fresh(150, 70);
		p.press(Phone.FIRE);
		assertEquals(100, n("opponent.hp"));
	}

	@Test
	public void specialsSpendEightyEnergyAndKnockDown() throws Exception {
		// Keys 7, 8 and 9 each cost 80 of the 240 energy, checked within 2; with 79 energy the
		// special does not start.
		for (int k = 55; k <= 57; k++) {
			fresh(150, 40);
			p.press(k);
			assertTrue(Math.abs(n("player.gauge") - 160) <= 2);
			p.until("opponent.state", 15);
			assertTrue(n("opponent.hp") < 100);
		}
		fresh(150, 40);
		set("player.gauge", 79);
		p.press(55);
		assertEquals(0, n("player.state"));
		assertEquals(100, n("opponent.hp"));
	}

	@Test
	public void guardTakesNoDamage() throws Exception {
		// Holding LEFT at x 15 backs away from the opponent, so its option-7 attacks are guarded
		// and wear down guardMeter; released and closed in on, the player takes damage.
		fresh(15, 40);
		p.hold(Phone.LEFT);
		table(7, 7);
		Phone.sleep(1500);
		assertEquals(100, n("player.hp"));
		assertTrue(n("guardMeter") < 12);
		p.release(Phone.LEFT);
		set("opponent.x", n("player.x") + 35);
		for (int i = 0; i < 100 && n("player.hp") == 100; i++) {
			Phone.sleep(20);
		}
		assertTrue(n("player.hp") < 100);
	}

	@Test
	public void clashIsWonByMashingAndLostWithout() throws Exception {
		fresh(150, 40);
		run(p.game, "startCrossing", new Object[0]);
		// Fifteen presses 110 ms apart win the clash, leaving the opponent in state 22; with no
		// presses the player ends there instead.
		for (int i = 0; i < 15 && p.flag("crossing"); i++) {
			Phone.call(p.screen, "keyPressed", Phone.FIRE);
			Phone.sleep(50);
			Phone.call(p.screen, "keyReleased", Phone.FIRE);
			Phone.sleep(60);
		}
		assertEquals(22, n("opponent.state"));
		fresh(150, 40);
		run(p.game, "startCrossing", new Object[0]);
		p.until("player.state", 22);
		assertEquals(0, n("opponent.state"));
	}

	@Test
	public void computerChoosesItsMoveByRange() throws Exception {
		fresh(150, 35);
		// At close range option 8 gives state 11 and spends 80 energy; far away option 5 gives
		// state -4 and spends none.
		table(8, 5);
		p.until("opponent.state", 11);
		assertTrue(Math.abs(n("opponent.gauge") - 160) <= 2);
		fresh(100, 150);
		table(8, 5);
		p.until("opponent.state", -4);
		assertTrue(n("opponent.gauge") >= 240);
	}

	@Test
	public void roundsEndByTimeOrKoAndAreScored() throws Exception {
		int wins = n("leftWins"), losses = n("rightWins");
		// A time-out with equal HP gives rankIndex 6, and with lower player HP 7, scored as a
		// right-side win; a KO at full HP gives 4, the 2000 perfect bonus and a life bonus by
		// difficulty.
		fresh(100, 100);
		set("player.hp", 60);
		set("opponent.hp", 60);
		set("timeLeft", 0);
		QuickMatchTest.skip(p, 4, 0);
		assertEquals(6, n("rankIndex"));
		fresh(100, 100);
		set("player.hp", 30);
		set("opponent.hp", 60);
		set("timeLeft", 0);
		QuickMatchTest.skip(p, 4, 0);
		assertEquals(7, n("rankIndex"));
		QuickMatchTest.skip(p, 1, 0);
		assertEquals(losses + 1, n("rightWins"));
		assertEquals(wins, n("leftWins"));
		fresh(100, 100);
		set("opponent.hp", 0);
		QuickMatchTest.skip(p, 5, 0);
		assertEquals(wins + 1, n("leftWins"));
		assertEquals(4, n("rankIndex"));
		assertEquals(2000, n("perfectBonus"));
		assertEquals(new int[] { 3500, 5000, 7500 }[n("difficulty")], n("lifeBonus"));
		assertEquals(n("lifeBonus") + n("timeBonus") + n("streakBonus") + 2000, n("roundScore"));
	}
}
