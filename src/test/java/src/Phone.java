package src;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game in MicroEmulator as the host does (its MIDlet class loader, a 240x320 device) and plays it the
 * way a player does: key codes into GameScreen.keyPressed/keyReleased while the game thread ticks every 100 ms.
 * The game's classes live in the emulator's class loader, so their members are reached by name.
 */
class Phone {
	/**
	 * Arrow, fire and soft key codes the game maps; digit keys are sent as their character codes,
	 * 48 to 57.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final Object screen;
	final Object game;

	final RecordStoreManager store;

	Phone() throws Exception {
		this(null);
	}

	/** Starts the game as org.microemu.app.Headless does; a restart passes the record store of the last run. */
	Phone(RecordStoreManager keptStore) throws Exception {
		Common emulator = (Common) get(new Headless(), "emulator");
		// The memory record store starts empty, so every run begins without saved data unless a
		// store is handed over.
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--device",
				"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "src.GameMIDlet" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (keptStore != null) {
			// Must precede initMIDlet so the game opens the kept records.
			emulator.setRecordStoreManager(keptStore);
		}
		store = emulator.getRecordStoreManager();
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		screen = get(midlet, "canvas");
		game = get(screen, "state");
	}

	/** Makes the SMS billing stand-in answer paid (true) or unpaid (false). */
	void paid(boolean paid) throws Exception {
		midlet.getClass().getClassLoader().loadClass("app.sms.SmsSender")
				.getMethod("setPaidForTest", new Class[] { boolean.class })
				.invoke(null, new Object[] { Boolean.valueOf(paid) });
	}

	/** The screen id (GameCanvas state). */
	int screen() {
		return ((Number) get(game, "state")).intValue();
	}

	int number(String path) {
		return ((Number) get(game, path)).intValue();
	}

	boolean flag(String path) {
		return ((Boolean) get(game, path)).booleanValue();
	}

	/** Presses and releases a key, then lets the game tick. */
	void press(int keyCode) {
		hold(keyCode);
		release(keyCode);
	}

	void hold(int keyCode) {
		call(screen, "keyPressed", keyCode);
		// 120 ms spans at least one 100 ms tick, so a tick passes between press and release.
		sleep(120);
	}

	void release(int keyCode) {
		call(screen, "keyReleased", keyCode);
		sleep(120);
	}

	/** Waits for a screen, failing after the given time. */
	void waitFor(int screenId, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (screen() != screenId) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen() + " instead of " + screenId);
			}
			sleep(20);
		}
	}

	/** Start to the main menu: the sound question answered with the right soft key (sound off). */
	Phone toMenu() {
		return toMenu(RIGHT_SOFT);
	}

	/** Start to the main menu: the sound question answered with the given soft key (left: sound on). */
	Phone toMenu(int soundKey) {
		waitFor(21, 15000);
		press(soundKey);
		waitFor(7, 2000);
		press(RIGHT_SOFT);
		waitFor(0, 5000);
		return this;
	}

	/**
	 * Follows a dotted path field by field, inherited and private fields included; a null along
	 * the way throws NullPointerException.
	 */
	static Object get(Object target, String path) {
		Object value = target;
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			try {
				value = field(value.getClass(), names[i]).get(value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return value;
	}

	static void set(Object target, String path, Object value) {
		int dot = path.lastIndexOf('.');
		// Only the last name is assigned; a primitive field takes the boxed value unwrapped.
		Object owner = dot < 0 ? target : get(target, path.substring(0, dot));
		try {
			field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static Field field(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(type.getName() + " has no " + name);
	}

	static Object call(Object target, String name, int argument) {
		try {
			// getMethod finds only public methods, so the game's key handlers must be public.
			Method m = target.getClass().getMethod(name, new Class[] { int.class });
			return m.invoke(target, new Object[] { Integer.valueOf(argument) });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until a number (or a flag: 1 true, 0 false) of the game has the value, failing after 15 s. */
	void until(String path, int value) {
		for (long end = System.currentTimeMillis() + 15000;; sleep(20)) {
			Object v = get(game, path);
			if ((v instanceof Boolean ? ((Boolean) v).booleanValue() ? 1 : 0 : ((Number) v).intValue()) == value) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(path + " is " + v + " instead of " + value);
			}
		}
	}

	/** On the main menu: moves down the given number of entries, each once the entries stand still, and confirms. */
	void choose(int downs) {
		// downs + 1 presses, the last one FIRE, each after repeatBlock clears.
		for (int i = 0; i <= downs; i++) {
			until("repeatBlock", 0);
			press(i < downs ? DOWN : FIRE);
		}
	}

	/**
	 * Ends the game as its exit entry does and waits until the host has destroyed it: its game thread, once stopped,
	 * destroys whatever MIDlet is current, so it must be gone before the next start in the same JVM.
	 */
	void close() throws Exception {
		screen.getClass().getMethod("stop", new Class[0]).invoke(screen, new Object[0]);
		long end = System.currentTimeMillis() + 3000;
		// Both the context and the bridge's current MIDlet must let go of this one; 3 s bound the
		// wait.
		while (MIDletBridge.getMIDletContext(midlet) != null || MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not end");
			}
			sleep(20);
		}
		// 200 ms more lets the host finish before another start.
		sleep(200);
	}

	/** Ends the game and starts it again on the same record store. */
	Phone restart() throws Exception {
		close();
		// The same record store carries saved data into the new run.
		return new Phone(store);
	}
}
