/*
 * Opens the volume screen (4) and presses keys while checking the game's MIDI player: volume stays
 * within 0..4, and music plays only above 0.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The volume screen sets 0..4 (its bars), 0 stops the music. */
public class VolumeTest {
	@Test
	public void volumeGoesFromZeroToFourAndZeroStopsTheMusic() throws Exception {
		Phone p = new Phone().toMenu(Phone.LEFT_SOFT);
		for (int i = 9; i > 6; i--) {
			MainMenuTest.move(p, Phone.UP, i);
		}
		p.press(Phone.FIRE);
		p.waitFor(4, 1000);
		// The screen must use the game's own player object, not a copy.
		assertSame(Phone.get(p.game, "midi"), Phone.get(p.screen, "sound"));
		assertEquals(2, p.number("midi.volume"));
		int[] keys = { Phone.RIGHT, 54, Phone.RIGHT, Phone.LEFT, 52, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT };
		// Key 54 acts as RIGHT and 52 as LEFT: 2→3→4, clamped at 4, then down to 0, clamped there,
		// then back to 1.
		int[] volumes = { 3, 4, 4, 3, 2, 1, 0, 0, 1 };
		for (int i = 0; i < keys.length; i++) {
			p.press(keys[i]);
			assertEquals(volumes[i], p.number("midi.volume"));
			assertEquals(volumes[i] > 0, MainMenuTest.playing(p));
		}
		assertEquals("/datas/05.mid", Phone.get(p.game, "midi.resourceName"));
		p.press(Phone.LEFT_SOFT);
		p.waitFor(0, 3000);
		assertEquals(1, p.number("midi.volume"));
	}
}
