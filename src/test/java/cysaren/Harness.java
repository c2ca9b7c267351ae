package cysaren;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

import quoteserver.QuoteServer;

/**
 * Starts the quote-server stand-in on a free loopback port and the MIDlet under MicroEmulator's
 * headless host in this JVM (once for all tests), and drives it through MainCanvas.
 */
public abstract class Harness {
	static QuoteServer server;

	@BeforeClass
	public static void startOnce() throws Exception {
		if (server != null) {
			return;
		}
		server = QuoteServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "cysaren.CMainMIDlet" });
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainCanvas.instance != null && CommonUtil.hasData;
			}
		});
		// The stand-in's newest notice pops up once, some seconds after the first sign-in: close it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BaseScreen.showDetail;
			}
		}, 30000);
		key(CommonUtil.codeNeg7);
	}

	/** The value of a field of the object, whatever its access. */
	static Object get(Object object, String name) throws Exception {
		for (Class<?> c = object instanceof Class ? (Class<?>) object : object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object instanceof Class ? null : object);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Goes to the home menu, as "0" typed anywhere does. */
	static void home() throws Exception {
		MainCanvas.instance.homeScreen.loadMenu(1);
		MainCanvas.instance.setScreen(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() == MainCanvas.instance.homeScreen;
			}
		});
	}

	/** Signs in again, from the home menu, with the account given ("" for a guest). */
	static void signIn(String phone, String password) throws Exception {
		CommonUtil.userName = phone;
		CommonUtil.password = password;
		CommonUtil.statusMessage = "";
		MainCanvas.instance.homeScreen.reconnect = true;
		home();
		waitForLoader(MainCanvas.instance.homeScreen);
	}

	/** Waits until the screen's loader has finished its passes. */
	static void waitForLoader(final BaseScreen screen) throws Exception {
		Thread.sleep(100);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.loader == null || !screen.loader.isAlive() || screen.loader.done;
			}
		});
	}

	/** Ends the MIDlet, saving its settings, and starts it again; returns once the splash has signed in. */
	static void restart() throws Exception {
		final MainCanvas old = MainCanvas.instance;
		if (CMainMIDlet.instance != null) {
			CMainMIDlet.instance.destroyApp(true);
			CMainMIDlet.instance.startApp();
		} else {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "cysaren.CMainMIDlet" });
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainCanvas.instance != old && MainCanvas.instance.current != null && CommonUtil.hasData;
			}
		});
	}

	static String describe(BaseScreen screen) throws Exception {
		return screen instanceof MessagePage ? "MessagePage " + get(screen, "dialogType") + " " + get(screen, "lines") : String.valueOf(screen);
	}

	static BaseScreen current() {
		return MainCanvas.instance.current;
	}

	/** Waits up to 15 seconds for the condition. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 15000);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; current screen " + describe(current()));
			}
			Thread.sleep(50);
		}
	}

	static void waitForScreen(final Class<?> type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(current());
			}
		});
	}

	static void key(int code) {
		MainCanvas.instance.keyPressed(code);
	}

	static void type(String text) {
		for (int i = 0; i < text.length(); i++) {
			key(text.charAt(i));
		}
	}

	/** Paints the current screen into an image, as the phone's display would. */
	static Image paint() {
		Image image = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight + BaseScreen.barHeight);
		MainCanvas.instance.paint(image.getGraphics());
		return image;
	}
}
