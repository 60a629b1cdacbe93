/*
 * Starts with sound on and checks the track of each screen: one on screen 7, none on screen 8, and
 * in the fight the track numbered by the opponent. It also hides and shows the game to see the
 * music stop and resume; hiding mid-fight leaves pause screen 9 without the host's paused flag.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Each screen's track, the fight's by the opponent, stopped while the game is hidden. */
public class MusicTest {
	static void hide(Phone p, boolean hidden) {
		// An empty Form replaces the game canvas; the 300 ms wait lets the game stop or restart
		// its player.
		Display.getDisplay(p.midlet).setCurrent(hidden ? new Form("") : (Displayable) p.screen);
		Phone.sleep(300);
		assertEquals(!hidden, MainMenuTest.playing(p));
	}

	@Test
	public void tracksFollowTheScreenAndStopWhileHidden() throws Exception {
		Phone p = new Phone();
		p.waitFor(21, 15000);
		p.press(Phone.LEFT_SOFT);
		p.waitFor(7, 2000);
		Phone.sleep(200);
		assertEquals("/datas/05.mid", Phone.get(p.game, "midi.resourceName"));
		assertTrue(MainMenuTest.playing(p));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 3000);
		hide(p, true);
		hide(p, false);
		p.press(Phone.FIRE);
		p.waitFor(8, 1000);
		Phone.sleep(200);
		assertNull(Phone.get(p.game, "midi.resourceName"));
		p.waitFor(5, 8000);
		Phone.sleep(200);
		assertEquals("/datas/0" + p.number("opponent.character") + ".mid", Phone.get(p.game, "midi.resourceName"));
		assertTrue(MainMenuTest.playing(p));
		hide(p, true);
		assertEquals(9, p.screen());
		hide(p, false);
		assertEquals(9, p.screen());
		assertFalse(p.flag("host.paused"));
	}
}
