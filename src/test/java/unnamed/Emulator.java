package unnamed;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator inside this JVM: headless, 128x160, RMS in memory. The MIDlet's
 * classes come from the emulator's MIDlet class loader (it redirects getResourceAsStream to the app
 * class path), so its classes and statics differ from the test's own: reach them by name here.
 */
public final class Emulator {
	/** Key codes of MicroEmulator's default device. Digits are '0'..'9', '*', '#'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet midlet;

	/**
	 * Starts a MIDlet class from the class path in system property app.classes (default
	 * target/classes), or the first MIDlet of a .jad/.jar file; waits for its first screen.
	 */
	public static MIDlet start(String midletOrFile) {
		System.setProperty("java.awt.headless", "true");
		Headless.main(midletOrFile.matches(".*\\.ja[dr]") ? new String[] {"--quiet", "--resizableDevice", "128", "160", midletOrFile}
				: new String[] {"--quiet", "--resizableDevice", "128", "160", "--appclasspath", System.getProperty("app.classes", "target/classes"), midletOrFile,
						"--propertiesjad", System.getProperty("app.jad", "target/game.jad")});
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || midlet instanceof Launcher) throw new IllegalStateException("not started: " + midletOrFile);
		waitFor(Displayable.class, 5000);
		return midlet;
	}

	/** Starts the game, answers the sound question with its default row (no sound) and waits for the main menu (mode 2). */
	public static void startGame() throws Exception {
		start("com.ea.monopoly.MonopolyMIDlet");
		waitMode(0, 10000);
		for (int i = 0; i < 20 && mode() == 0; i++) key(FIRE, 300);
		waitMode(2, 20000);
	}

	/** The game's screen controller (GameState2). */
	public static Object screens() throws Exception {
		return get("unnamed.MonopolyCanvas", "screenManager", null);
	}

	public static int mode() throws Exception {
		Object s = screens();
		return s == null ? -1 : ((Integer) get("unnamed.GameState2", "mode", s)).intValue();
	}

	/** Waits until GameState2.mode is m. */
	public static void waitMode(int m, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; mode() != m; sleep(20)) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("mode " + mode() + ", not " + m);
		}
	}

	/** Ends the game's loop and the MIDlet, so that the next test can start again. */
	public static void stopGame() throws Exception {
		set("unnamed.MonopolyCanvas", "stopRequested", null, Boolean.TRUE);
		if (!stop(10000)) throw new IllegalStateException("game thread still running");
	}

	static DisplayAccess display() {
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		return a == null ? null : a.getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/** Waits until the current Displayable is an instance of type (e.g. Canvas.class). */
	public static <T> T waitFor(Class<T> type, long ms) {
		for (long end = System.currentTimeMillis() + ms; ; sleep(10)) {
			Displayable d = current();
			if (type.isInstance(d)) return type.cast(d);
			if (System.currentTimeMillis() > end) throw new IllegalStateException("no " + type.getSimpleName() + " shown, current: " + d);
		}
	}

	public static void press(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		display().keyReleased(key);
	}

	/** Press, release, then gives the MIDlet ms to react. */
	public static void key(int key, long ms) {
		press(key);
		sleep(20);
		release(key);
		sleep(ms);
	}

	/** A class of the running MIDlet, from its class loader. */
	public static Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field (any access) of the running MIDlet's class name: static if target is null. */
	public static Object get(String className, String field, Object target) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	// Through a method handle: after 15 calls Method.invoke makes an accessor class that the MIDlet's loader can't link
	public static Object call(Object target, String cls, String name, Object... args) throws Throwable {
		for (Method m : Emulator.type(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				MethodHandle h = MethodHandles.lookup().unreflect(m);
				return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static void set(String className, String field, Object target, Object value) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** A copy of the last painted screen (full screen mode: 128x160), or null before the first paint. */
	public static BufferedImage screen() {
		J2SEMutableImage i = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (i == null) return null;
		BufferedImage src = (BufferedImage) i.getImage(), b = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(src, 0, 0, null);
		return b;
	}

	/**
	 * Calls destroyApp(true) if the MIDlet is still current, then waits up to ms for the threads it
	 * started to end (they must end by themselves: set their stop flag first); true if they did.
	 */
	public static boolean stop(long ms) throws Exception {
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		if (MIDletBridge.getCurrentMIDlet() == midlet && a != null) a.destroyApp(true);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MIDletThread) t.join(ms);
			if (t instanceof MIDletThread && t.isAlive()) return false;
		}
		return true;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
