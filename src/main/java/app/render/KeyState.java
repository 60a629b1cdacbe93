/*
 * Tracks keys as bits of an int: down holds held keys, pending gathers presses since the last
 * commit, and pressed is the set justPressed reads. commitPending moves pending into pressed once
 * per read cycle, so a press released before the commit is still seen for one cycle.
 */
package app.render;

import javax.microedition.lcdui.Canvas;

public class KeyState {
	public static boolean enabled = true;

	static int down;

	static int pending;

	static int pressed;

	/**
	 * Unknown codes map to 0 and so change nothing.
	 */
	static int bit(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 1 << (keyCode - Canvas.KEY_NUM0);
		}
		switch (keyCode) {
			case Canvas.KEY_STAR:
				return 1 << 10;
			case Canvas.KEY_POUND:
				return 1 << 11;
			case -1:
				return 1 << 12;
			case -2:
				return 1 << 13;
			case -3:
				return 1 << 14;
			case -4:
				return 1 << 15;
			case -6:
				return 1 << 16;
			case -7:
				return 1 << 17;
			case -5:
				return 1 << 18;
			default:
				return 0;
		}
	}

	public static synchronized void pressKey(int keyCode) {
		int b = bit(keyCode);
		down |= b;
		pending |= b;
	}

	public static synchronized void releaseKey(int keyCode) {
		down &= ~bit(keyCode);
	}

	public static synchronized void commitPending() {
		pressed = pending;
		pending = 0;
	}

	public static synchronized void clearPending() {
		pressed = 0;
		pending = 0;
	}

	public static synchronized boolean justPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static synchronized boolean isDown(int mask) {
		return (down & mask) != 0;
	}
}
