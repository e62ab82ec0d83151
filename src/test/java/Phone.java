import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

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
		return (Screen) get(MainCanvas.class, "currentScreen");
	}

	/** Runs the action on the host's event thread, between two frames, and waits for it. */
	static void serially(Runnable action) {
		final Throwable[] failure = {null};
		final CountDownLatch done = new CountDownLatch(1);
		Midlet.display.callSerially(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the host ran no event");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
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
			Midlet.canvas.repaint();
			Midlet.canvas.serviceRepaints();
		}
	}

	/** Reads a field that the game keeps to itself; target is the object, or the class for a static. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Calls a static method that the game keeps to itself. */
	static Object call(Class<?> type, String name, Object... args) {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw new AssertionError(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** The player's or the computer's ship: "playerShip" or "enemyShip". */
	static Sprite ship(String name) {
		return (Sprite) get(GameState.class, name);
	}

	/** The battle's phase: 0 moving, 1 weapon menu, 2 aiming, 3 shot in flight, 4 result, 5 sinking, 6 over. */
	static int phase() {
		return (Integer) get(GameState.class, "phase");
	}

	/** Shows a screen the way the menu does. */
	static void show(Screen screen) {
		serially(() -> MainCanvas.switchScreen(screen));
		waitForScreen(screen);
	}

	/** The colour the display shows at x, y, as 0xRRGGBB, read between two frames. */
	static int pixel(int x, int y) {
		final int[] rgb = new int[1];
		serially(() -> {
			J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
			rgb[0] = ((BufferedImage) display.getImage()).getRGB(x, y) & 0xffffff;
		});
		return rgb[0];
	}
}
