package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** The main menu's ten entries scroll both ways and the highlighted one is confirmed. */
public class MainMenuTest {
	/** Moves the menu cursor, waits for the entries to stop sliding and checks the highlighted entry. */
	static void move(Phone p, int key, int entry) {
		p.press(key);
		while (p.flag("repeatBlock")) {
			Phone.sleep(20);
		}
		// menuIndex is checked only once repeatBlock clears, after the slide.
		assertEquals(entry, p.number("menuIndex"));
	}

	static boolean playing(Phone p) {
		Player player = (Player) Phone.get(p.game, "midi.player");
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void menuScrollsBothWaysAndConfirmsTheHighlightedEntry() throws Exception {
		Phone p = new Phone().toMenu();
		assertEquals(10, Phone.get(p.screen, "textCount"));
		move(p, Phone.UP, 9);
		move(p, 50, 8);
		move(p, Phone.DOWN, 9);
		// From the last entry, 8 wraps to the first.
		move(p, 56, 0);
		move(p, Phone.DOWN, 1);
		p.press(Phone.FIRE);
		// Entry 1 leads to the offer screen, 27.
		p.waitFor(27, 1000);
	}
}
