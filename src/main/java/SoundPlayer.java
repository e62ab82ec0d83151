import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/**
 * Tiny sound wrapper for loading and playing one clip.
 *
 * <p>
 * A missing file or unsupported sound backend simply leaves the player in a
 * no-op state instead of throwing.
 */
public final class SoundPlayer {

	/** Loaded sound clip, or null if loading failed. */
	private Sound sound = null;
	/** Priority given to the clip over others. */
	private int priority;
	/** Interval that does not play other sound of lower priority than this one. */
	private int cooldown;
	/** Indicates if the sound is enabled. If true, enables the sound effects. If false, disables the sound effects. */
	private static boolean enabled = true;
	/** Current instance played. */
	private static SoundPlayer current = null;
	/** Minimum size of the buffer the clip is read into. */
	public static int minBufferSize = 10000;

    /**
     * Time until which a busy clip of higher priority may not be interrupted.
     */
    private static long lockUntil = 0;
    /**
     * Time until which no clip may replace a busy one, whatever its priority.
     */
    private static long minIntervalUntil = 0;
    private static int minIntervalMs = 300;

	/** @return @see enabled */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets if the sound is enabled.
	 * @param b If true, enables the sound effects. If false, disables the sound effects.
	 */
	public static void setEnabled(boolean b) {
		// Stops the playing clip even when the flag does not change.
		stopCurrent();
		enabled = b;
	}

	/** Stops the current playing audio clip and toggle {@link #enabled}. @see #enabled */
	public static final void toggle() {
		stopCurrent();
		enabled = !enabled;
	}

	/**
	 * Creates an empty player.
	 */
	public SoundPlayer() {
	}

	/**
	 * Loads one sound asset into memory.
	 *
	 * <p>
	 * The stream is read synchronously.
	 */
	public SoundPlayer(String soundPath, int soundSize) {
		this(soundPath, soundSize, 0, 0);
	}

	/**
	 * Loads a clip with a cooldown and a priority used when deciding whether
	 * it may interrupt the clip currently playing.
	 */
	public SoundPlayer(String soundPath, int soundSize, int cooldown, int priority) {
		// A missing resource leaves in null, so in.read throws and sound stays null; playIfEnabled
		// then does nothing.
		try {
			// get bytes
			InputStream in = getClass().getResourceAsStream(soundPath);
			// At least minBufferSize bytes and 2000 beyond the given size: a size of 13606 gives
			// 15606 bytes.
			byte[] soundBuffer = new byte[Math.max(minBufferSize, soundSize + 2000)];
			in.read(soundBuffer);
			in.close();

			// player
			sound = new Sound(soundBuffer, 5);
			sound.play(1);
			sound.stop();
			Thread.yield();

		} catch (Exception e) {
		}

		// Kept even when loading failed.
		this.cooldown = cooldown;
		this.priority = priority;
	}

	/**
	 * Stops whichever sound is currently registered as the active one.
	 * <p> @see #current </p>
	 * <p> @see #stop() </p>
	 */
	public static final void stopCurrent() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	/** Stops the instance */
	public void stop() {
		if (sound != null) {
			sound.stop();
		}
	}

	private final void play() {
		long now = System.currentTimeMillis();

		// state 0: the current clip is still playing
		boolean busy = (current != null && current.sound != null && current.sound.getState() == 0);
		// While the current clip plays, a new clip is dropped within minIntervalMs of that clip's
		// start; until its cooldown ends, only equal or higher priority may replace it.
		if (busy) {
            if (now < minIntervalUntil) {
                return;
            }
            if (now < lockUntil && current.priority > priority) {
                return;
            }
        }


		stopCurrent();
		try {
			sound.play(1);
			current = this;

			// Both windows count from the moment play(1) returns.
			long end = System.currentTimeMillis();
            lockUntil = end + cooldown;
            minIntervalUntil = end + minIntervalMs;
		} catch (Exception e) {}
	}

	/**
	 * Starts playback only when the global sound toggle is enabled and the asset
	 * exists.
	 */
	public final void playIfEnabled() {
		if (enabled == false) {
			return;
		}
		if (sound != null) {
			play();
		}
	}
}
