package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry ends the MIDlet: the host destroys it, the game thread and the music stop. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		// Sound on, so a music player exists and is started.
		Phone p = new Phone().toMenu(Phone.LEFT_SOFT);
		Player music = (Player) Phone.get(p.game, "midi.player");
		assertEquals(Player.STARTED, music.getState());
		MainMenuTest.move(p, Phone.UP, 9);
		p.press(Phone.FIRE);
		// Destruction happens on the game thread, so the test polls for up to 2 s.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(p.midlet) != null; i++) {
			Phone.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(p.midlet));
		assertEquals(Player.CLOSED, music.getState());
		// An idle counter frozen over 300 ms shows the game thread has stopped ticking.
		int ticks = p.number("idleTicks");
		Phone.sleep(300);
		assertEquals(ticks, p.number("idleTicks"));
	}
}
