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
				return MainCanvas.instance != null && MainCanvas.instance.current != null;
			}
		});
	}

	/** The value of a field of the object, whatever its access. */
	static Object get(Object object, String name) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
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

	static BaseScreen current() {
		return MainCanvas.instance.current;
	}

	/** Waits up to 15 seconds for the condition. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; current screen " + (MainCanvas.instance == null ? null : current()));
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

	/** The URLs the MIDlet handed to the phone (platformRequest), as MicroEmulator reports them. */
	static final java.util.List<String> platformRequests = new java.util.Vector<String>();

	static {
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				String prefix = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(prefix)) {
					platformRequests.add(text.substring(prefix.length()));
				}
			}
		});
	}

	/**
	 * The newest notice pops up over any screen some seconds after the first sign-in and takes the
	 * keys until it is closed: waits for it once and closes it, as the user would.
	 */
	static void closeNotice() throws Exception {
		for (long end = System.currentTimeMillis() + 30000; MainCanvas.serverVersion == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		if (BaseScreen.showDetail) {
			key(CommonUtil.codeNeg7);
		}
	}

	/** Moves the selection of a menu list (ServiceMenu) to the item shown with the label and opens it (FIRE). */
	static void choose(String label) throws Exception {
		java.util.Vector items = (java.util.Vector) get(current(), "items");
		for (int i = 0; i < items.size(); i++) {
			if (label.equals(((NamedCount) items.elementAt(((Integer) get(current(), "selectedIndex")).intValue())).label)) {
				key(CommonUtil.codeNeg5);
				return;
			}
			key(CommonUtil.codeNeg2);
		}
		throw new AssertionError("no menu item " + label);
	}

	/** Opens the current screen's menu (left soft key) and picks the entry with the label (a String) or id (an Integer). */
	static void pick(Object entry) throws Exception {
		key(CommonUtil.codeNeg6);
		MenuItem menu = current().popupMenu;
		for (int i = 0; i < menu.children.size(); i++) {
			if (entry.equals(get(menu.children.elementAt(menu.selectedIndex), entry instanceof String ? "text" : "itemId"))) {
				key(CommonUtil.codeNeg6);
				return;
			}
			key(CommonUtil.codeNeg2);
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** The lines a message page shows, joined. */
	static String text(BaseScreen page) throws Exception {
		StringBuffer text = new StringBuffer();
		java.util.Vector lines = (java.util.Vector) get(page, "lines");
		for (int i = 0; i < lines.size(); i++) {
			text.append(lines.elementAt(i));
		}
		return text.toString();
	}

	/** Waits for a message page of the dialog type whose text has arrived. */
	static MessagePage waitForPage(final int type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return current() instanceof MessagePage && ((Integer) get(current(), "dialogType")).intValue() == type
						&& ((java.util.Vector) get(current(), "lines")).size() > 0;
			}
		});
		return (MessagePage) current();
	}

	/**
	 * Waits until the screen's loader has made its pass: it ended, or it waits for the next pass
	 * with no sign-in box up (a pass that only signs in still waits before it ends).
	 */
	static void waitForPass(final BaseScreen screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				LoadState loader = screen.loader;
				return loader == null || !loader.isAlive() || loader.done
						|| loader.getState() == Thread.State.TIMED_WAITING && !screen.cancelOnly;
			}
		});
	}

	/** Signs in as signIn does, but returns once the sign-in is through instead of waiting out the loader's pause after it. */
	static void signInAs(String phone, String password) throws Exception {
		CommonUtil.userName = phone;
		CommonUtil.password = password;
		CommonUtil.statusMessage = "";
		MainCanvas.instance.homeScreen.reconnect = true;
		home();
		waitForPass(MainCanvas.instance.homeScreen);
	}

	/** Ends the MIDlet as the phone does (destroyApp) and starts it again. */
	static void restart() throws Exception {
		CMainMIDlet.instance.destroyApp(true);
		relaunch(CMainMIDlet.instance);
	}

	/**
	 * Starts the MIDlet again, as the phone's launcher does after it ended or quit itself
	 * (CMainMIDlet.quit forgets the instance), and skips the splash once it has signed in.
	 */
	static void relaunch(CMainMIDlet midlet) throws Exception {
		CMainMIDlet.instance = midlet;
		midlet.startApp();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CommonUtil.hasData;
			}
		});
		key(CommonUtil.codeNeg6);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(current() instanceof SplashScreen);
			}
		});
		waitForPass(current());
	}

	/**
	 * The stand-in's market part may not answer a list or chart request (Market is another part's
	 * work), which raises the network-error dialog over the screen: waits for the screen's pass
	 * and cancels that dialog, back to the screen.
	 */
	static void passNetworkError(final BaseScreen screen) throws Exception {
		waitForPass(screen);
		final BaseScreen page = current();
		if (page instanceof MessagePage && page.parent == screen && ((Integer) get(page, "dialogType")).intValue() == 200) {
			key(CommonUtil.codeNeg7);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return current() == screen;
				}
			});
		}
	}

	/** Sets a field of the object, whatever its access. */
	static void set(Object object, String name, Object value) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(object, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Leaves the MIDlet as a first start has it, for the test classes that follow: a guest, starting again at the splash. */
	static void startAgainAsGuest() throws Exception {
		signInAs("", "");
		CMainMIDlet.instance.destroyApp(true);
		CMainMIDlet.instance.startApp();
	}

	/** Opens 我的自选 from the home menu (after a download of the account's list, if due) and returns the list. */
	static StockListScreen openWatchlist() throws Exception {
		choose("我的自选");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof StockListScreen || current().parent instanceof StockListScreen;
			}
		});
		StockListScreen list = (StockListScreen) (current() instanceof StockListScreen ? current() : current().parent);
		passNetworkError(list);
		return list;
	}
}
