import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game once, the way its host does (MicroEmulator without a window), presses the
 * phone's keys on the host's event thread and reads what the game shows.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	static synchronized void start() {
		if (Midlet.canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Midlet"});
		}
		waitFor(() -> screen() != null, "the loading to end");
	}

	/** The screen MainCanvas shows now. */
	static Screen screen() {
		try {
			Field field = MainCanvas.class.getDeclaredField("currentScreen");
			field.setAccessible(true);
			return (Screen) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the action on the host's event thread, between two frames, and waits for it. */
	static void serially(Runnable action) {
		final boolean[] done = {false};
		Midlet.display.callSerially(() -> {
			action.run();
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(50);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		if (!done[0]) {
			throw new AssertionError("the host ran no event");
		}
	}

	/** Presses and releases a key. */
	static void press(int... keys) {
		for (int key : keys) {
			serially(() -> Midlet.canvas.keyPressed(key));
			serially(() -> Midlet.canvas.keyReleased(key));
		}
	}

	static void hold(int key) {
		serially(() -> Midlet.canvas.keyPressed(key));
	}

	static void release(int key) {
		serially(() -> Midlet.canvas.keyReleased(key));
	}

	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the screen and for a frame of it to be drawn. */
	static void waitForScreen(Screen expected) {
		waitFor(() -> screen() == expected, "screen " + expected.getClass().getName());
		frames(2);
	}

	/** Waits for the given number of frames to be drawn. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			serially(() -> { });
		}
	}

	/** The colour the display shows at x, y, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		int[] data = ((org.microemu.device.MutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getData();
		int width = DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
		return data[y * width + x] & 0xffffff;
	}
}
