package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: the main menu's ten entries scroll both ways and the highlighted one is confirmed. */
public class MainMenuTest {
	/** Starts on an empty record store to the main menu, answering the sound question yes or no. */
	static Phone menu(boolean sound) throws Exception {
		Phone p = new Phone();
		p.waitFor(21, 15000);
		p.press(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
		p.waitFor(7, 2000);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(0, 5000);
		return p;
	}

	/** Moves the menu cursor, waits for the entries to stop sliding and checks the highlighted entry. */
	static void move(Phone p, int key, int entry) {
		p.press(key);
		while (p.flag("repeatBlock")) {
			Phone.sleep(20);
		}
		assertEquals(entry, p.number("menuIndex"));
	}

	static boolean playing(Phone p) {
		Player player = (Player) Phone.get(p.game, "midi.player");
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void menuScrollsBothWaysAndConfirmsTheHighlightedEntry() throws Exception {
		Phone p = menu(false);
		assertEquals(10, Phone.get(p.screen, "textCount"));
		move(p, Phone.UP, 9);
		move(p, 50, 8);
		move(p, Phone.DOWN, 9);
		move(p, 56, 0);
		move(p, Phone.DOWN, 1);
		p.press(Phone.FIRE);
		p.waitFor(27, 1000);
	}
}
