/*
 * Buys training and picks both fighters with two FIRE presses. In the fight, HP must rise again,
 * even from 0, without leaving phase 2. Key 48, the MIDP 0 key, opens settings on screen 18, whose
 * choices must turn on player AI, set opponentAiMode to 2 and refill the gauge to 400.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Training, bought on its offer screen: both fighters picked, HP regenerates, 0 opens its settings. */
public class TrainingTest {
	static void keys(Phone p, int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			p.press(keys[i]);
		}
	}

	@Test
	public void bothPickedHpRegeneratesAndSettingsApply() throws Exception {
		Phone p = Modes.start();
		p.choose(4);
		Modes.buy(p, 0);
		keys(p, new int[] { Phone.FIRE, Phone.FIRE });
		assertTrue(p.screen() == 6 && !p.flag("choosing"));
		p.press(Phone.FIRE);
		p.waitFor(5, 5000);
		p.until("phase", 2);
		Phone.set(p.game, "player.hp", 30);
		Phone.set(p.game, "opponent.hp", 0);
		Phone.sleep(500);
		assertTrue(p.number("player.hp") > 30 && p.number("opponent.hp") > 0 && p.number("phase") == 2);
		p.press(48);
		p.waitFor(18, 1000);
		keys(p, new int[] { Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT });
		p.press(48);
		p.waitFor(5, 1000);
		Phone.set(p.game, "player.gauge", 0);
		Phone.sleep(300);
		assertEquals(400, p.number("player.gauge"));
		assertTrue(p.flag("playerAi"));
		assertEquals(2, p.number("opponentAiMode"));
		p.press(48);
		p.waitFor(18, 1000);
		// Four DOWNs and FIRE leave settings for fighter selection on screen 6; later, UP and FIRE
		// leave for the main menu.
		keys(p, new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE });
		p.waitFor(6, 1000);
		keys(p, new int[] { Phone.FIRE, Phone.FIRE });
		p.waitFor(5, 5000);
		p.press(48);
		p.waitFor(18, 1000);
		keys(p, new int[] { Phone.UP, Phone.FIRE });
		p.waitFor(0, 3000);
	}
}
