package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start, from the progress bar to the main menu. */
public class StartTest {
	@Test
	public void startShowsLoadingSoundQuestionOpeningThenMenu() throws Exception {
		Phone phone = new Phone();
		phone.waitFor(21, 15000);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(7, 2000);
		// The default volume is 2.
		assertEquals(2, phone.number("midi.volume"));
		// 48 is the MIDP key code of the 0 key.
		phone.press(48);
		phone.waitFor(22, 1000);
		phone.waitFor(0, 3000);
	}
}
