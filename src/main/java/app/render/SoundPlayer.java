/*
 * Plays one looping MIDI resource at a time and keeps it in step with volume. started marks a
 * player that was started and not stopped since; stopped marks one halted by stopMusic.
 * restartIfStopped resumes only that case, while startIfIdle starts any player that is not
 * started.
 */
package app.render;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	public int volume;

	public String resourceName;

	Player player;

	boolean started;

	boolean stopped;

	public void playMidi(String path) {
		releasePlayer();
		try {
			InputStream is = SoundPlayer.class.getResourceAsStream(path);
			if (is == null) {
				return;
			}
			player = Manager.createPlayer(is, "audio/midi");
			if (player == null) {
				return;
			}
			resourceName = path;
			player.realize();
			player.setLoopCount(-1);
		} catch (Exception ex) {
		}
		// Runs even when setup threw, leaving player null or unrealized; the level is volume * 25,
		// so volume 2 gives 50.
		applyVolume();
		if (volume > 0) {
			start();
		}
	}

	void start() {
		started = true;
		stopped = false;
		try {
			player.start();
		} catch (Exception ex) {
		}
	}

	public void releasePlayer() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception ex) {
			}
		}
		player = null;
		resourceName = null;
		started = false;
		stopped = false;
	}

	public void stopMusic() {
		if (player != null && started) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
			started = false;
			stopped = true;
		}
	}

	public void restartIfStopped() {
		if (stopped && player != null && volume > 0) {
			start();
		}
	}

	public void startIfIdle() {
		if (!started && player != null && volume > 0) {
			start();
		}
	}

	public void applyVolume() {
		if (player == null) {
			return;
		}
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * 25);
			}
		} catch (Exception ex) {
		}
		// Zero volume stops playback without setting stopped, so only startIfIdle brings it back.
		if (volume <= 0 && started) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
			started = false;
		}
	}
}
