package src;

/** Plays the paid modes: buys them on the offer screen with a paid answer, ends rounds, skips the tally wait. */
class Modes {
	/** Starts on an empty record store at the main menu, the billing stand-in answering paid. */
	static Phone start() throws Exception {
		Phone p = new Phone().toMenu();
		p.paid(true);
		return p;
	}

	/** On the offer screen: sends, waits for the paid answer, goes back to the given screen. */
	static void buy(Phone p, int back) {
		p.waitFor(27, 2000);
		p.press(Phone.LEFT_SOFT);
		p.until("smsState", 3);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(back, 2000);
	}

	/** Waits for the fighters' ready pose (phase 1), cutting the intro short; lets that tick finish. */
	static Phone ready(Phone p) {
		p.waitFor(5, 8000);
		// 200 ms lets the fight screen tick before the phase is read.
		Phone.sleep(200);
		if (p.number("phase") == 0) {
			// Only the intro, phase 0, is shortened.
			Phone.set(p.game, "phaseTimer", 30);
		}
		p.until("phase", 1);
		return p;
	}

	/** In the ready pose: one side falls to 0 HP, KO at the first fight tick; the tally is cut short; gives its time. */
	static int ko(Phone p, String loser) {
		Phone.set(p.game, loser + ".hp", 0);
		Phone.set(p.game, "phaseTimer", 20);
		// Ends at the tally (phase 5) or when the fight screen is left, within 500 steps of 20 ms.
		for (int i = 0; i < 500 && p.number("phase") != 5 && p.screen() == 5; i++) {
			if (p.number("phase") == 4) {
				Phone.set(p.game, "phaseTimer", 15);
			}
			Phone.sleep(20);
		}
		// elapsed is read before the tally timer is cut.
		int time = p.number("elapsed");
		Phone.set(p.game, "phaseTimer", 50);
		return time;
	}
}
