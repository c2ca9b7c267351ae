package cysaren;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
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
		// @BeforeClass runs for every subclass; later classes reuse what the first one started.
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port, and port() reports which one.
		server = QuoteServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// With the system class loader, the MIDlet's classes are the ones whose statics the tests
		// read; the memory option keeps the record stores in memory.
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
		key(CommonUtil.keySoftRight);
	}

	/** The value of a field of the object, whatever its access. */
	static Object get(Object object, String name) throws Exception {
		// A Class argument reads a static field. The walk up the superclasses is needed because
		// getDeclaredField sees only the class's own fields.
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

	/**
	 * Runs the action on MicroEmulator's event thread, where the phone delivers keys, taps and
	 * paints, and returns once it has run, throwing what it threw.
	 */
	static void onEventThread(final Runnable action) {
		// The action's throwable is carried out of the lambda in a one-element array.
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch ran = new CountDownLatch(1);
		// callSerially runs the action in order with the event stream, on the thread that handles
		// keys and paints.
		Display.getDisplay(CMainMIDlet.instance).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				thrown[0] = e;
			} finally {
				ran.countDown();
			}
		});
		try {
			if (!ran.await(15, TimeUnit.SECONDS)) {
				throw new AssertionError("the event thread did not run the action");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// A Runnable throws no checked exception, so whatever is not a RuntimeException is an
		// Error.
		if (thrown[0] instanceof RuntimeException) {
			throw (RuntimeException) thrown[0];
		} else if (thrown[0] != null) {
			throw (Error) thrown[0];
		}
	}

	/** Goes to the home menu, as "0" typed anywhere does. */
	static void home() throws Exception {
		onEventThread(() -> {
			MainCanvas.instance.homeScreen.loadMenu(1);
			MainCanvas.instance.setScreen(null);
		});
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
		// With reconnect set, the home menu signs in again with the account above when it is next
		// shown.
		MainCanvas.instance.homeScreen.reconnect = true;
		home();
		waitForPass(MainCanvas.instance.homeScreen);
	}

	/**
	 * Waits until the screen's loader has made its pass: it ended, or it waits for the next pass
	 * with no sign-in box up.
	 */
	static void waitForPass(final BaseScreen screen) throws Exception {
		// The pause gives the loader time to begin, so the wait does not catch the state from
		// before the pass.
		Thread.sleep(100);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				LoadState loader = screen.loader;
				// A loader in TIMED_WAITING counts as done only while no sign-in box (cancelOnly)
				// is up.
				return loader == null || !loader.isAlive() || loader.done
						|| loader.getState() == Thread.State.TIMED_WAITING && !screen.cancelOnly;
			}
		});
	}

	/** Ends the MIDlet, saving its settings, and starts it again; returns once the splash has signed in. */
	static void relaunch() throws Exception {
		// The old canvas is kept to tell the new one from it.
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
		// The condition is polled every 50 ms; on timeout the message names the current screen.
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
		onEventThread(() -> MainCanvas.instance.keyPressed(code));
	}

	static void type(String text) {
		for (int i = 0; i < text.length(); i++) {
			key(text.charAt(i));
		}
	}

	/** Paints the current screen into an image, as the phone's display would. */
	static Image paint() {
		// The image is the screen height plus one bar height tall.
		Image image = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight + BaseScreen.barHeight);
		onEventThread(() -> MainCanvas.instance.paint(image.getGraphics()));
		return image;
	}

	/** Closes a notice that has popped up over the screen, so that it takes no key meant for the screen. */
	static void closeNotice() {
		if (BaseScreen.showDetail) {
			key(CommonUtil.keySoftRight);
		}
	}

	/** Presses a key as the user does, once any notice is closed. */
	static void press(int code) {
		closeNotice();
		key(code);
	}

	/** Taps the screen at the point. */
	static void tap(int x, int y) {
		closeNotice();
		onEventThread(() -> MainCanvas.instance.pointerPressed(x, y));
		onEventThread(() -> MainCanvas.instance.pointerReleased(x, y));
	}

	/** Types the text into the input box (digits, or letters from a full keyboard) and confirms it. */
	static void enter(String text) {
		press(text);
		press(CommonUtil.keyFire);
	}

	/** Presses the keys of the text, one by one. */
	static void press(String text) {
		for (int i = 0; i < text.length(); i++) {
			press(text.charAt(i));
		}
	}

	/**
	 * Opens the current screen's popup with the left soft key and picks the entries with these
	 * ids, each with DOWN and FIRE; where ids repeat on a level, the entry holding the next id.
	 */
	static void choose(int... ids) throws Exception {
		// The popup's root is taken before it opens. Each id is then looked for on the level of
		// the selection, going down into expanded entries.
		MenuItem level = current().popupMenu;
		press(CommonUtil.keySoftLeft);
		for (int n = 0; n < ids.length; n++) {
			while ((Boolean) get(level.children.elementAt(level.selectedIndex), "expanded")) {
				level = (MenuItem) level.children.elementAt(level.selectedIndex);
			}
			// size + 1 checks with a DOWN between each cover every entry once; if the last check
			// also fails, the search ends with an error.
			for (int i = 0; i <= level.children.size(); i++) {
				MenuItem item = (MenuItem) level.children.elementAt(level.selectedIndex);
				// An entry matches only if the next id is found under it, which tells apart
				// entries that share an id.
				if ((Integer) get(item, "itemId") == ids[n] && (n + 1 == ids.length || item.getTextById(ids[n + 1]) != null)) {
					press(CommonUtil.keyFire);
					break;
				}
				if (i == level.children.size()) {
					throw new AssertionError("no popup entry " + ids[n]);
				}
				press(CommonUtil.keyDown);
			}
		}
	}

	/** Waits until the condition holds on the screen and none of its loader's passes is running. */
	static void waitForData(final BaseScreen screen, final Callable<Boolean> condition) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The screen must still be current, with no progress bar and no loader running
				// anywhere.
				return current() == screen && condition.call() && get(screen, "progressThread") == null && passesEnded();
			}
		});
	}

	/** The home menu with an empty input box in digit mode and no market prefix chosen. */
	static void start() throws Exception {
		closeNotice();
		// This empties the input box and puts it back in hidden digit mode with no shift state, so
		// typed keys start fresh.
		BaseScreen.inputPanel.setting.length = 0;
		BaseScreen.inputPanel.hidden = true;
		BaseScreen.inputPanel.setting.directInput = true;
		TextInputField.shiftState = -1;
		home();
		// Back from some dialogs the home menu signs in again first, behind the connecting box.
		waitFor(() -> !current().cancelOnly && get(current(), "progressThread") == null && idle(current().loader));
	}

	/** Closes the program as the phone does and starts it again, back at the home menu. */
	static void restart() throws Exception {
		relaunch();
		// The left soft key moves on from the first screen after the relaunch; a login screen, if
		// one follows, is closed with the right soft key.
		key(CommonUtil.keySoftLeft);
		if (current() instanceof LoginScreen) {
			key(CommonUtil.keySoftRight);
		}
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		start();
	}

	/**
	 * Waits for the K-line to show its bars and the condition to hold, once the chart's loader has
	 * made its pass; the dial-to-buy prompt of the locked B/S signals, which that pass shows once
	 * per run, is skipped (never confirmed: that dials and quits).
	 */
	static ChartPanel chart(final Callable<Boolean> condition) throws Exception {
		// The dial-to-buy prompt may already cover the chart, with the chart as its parent.
		waitFor(() -> current() instanceof ChartPanel || current() instanceof MessagePage && current().parent instanceof ChartPanel);
		final ChartPanel chart = (ChartPanel) (current() instanceof ChartPanel ? current() : current().parent);
		// Opening the prompt stops the chart's loader and its progress bar before the prompt is
		// the current screen, so the pass that shows it is waited for, not the progress bar alone.
		waitFor(() -> passesEnded() && ChartPanel.getRecords(chart).size() > 0 && condition.call()
				&& get(chart, "progressThread") == null);
		// The right soft key closes the prompt. The recursive call waits again, and it ends
		// because the prompt comes once per run.
		if (current() instanceof MessagePage && current().parent == chart) {
			key(CommonUtil.keySoftRight);
			return chart(condition);
		}
		waitFor(() -> current() == chart);
		return chart;
	}

	/**
	 * The loader is not running: it has ended, or it waits for its next pass or for a paint (a
	 * loader of a MIDlet that has ended may wait for one for ever).
	 */
	static boolean idle(LoadState loader) {
		Thread.State state = loader == null ? Thread.State.TERMINATED : loader.getState();
		// NEW, WAITING, TIMED_WAITING and TERMINATED all count as idle.
		return state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED;
	}

	/** No loader is running, not even one whose screen has already stopped it. */
	static boolean passesEnded() {
		// Every thread is scanned, because a loader its screen has stopped and let go of may still
		// be running.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof LoadState && !idle((LoadState) thread)) {
				return false;
			}
		}
		return true;
	}

	/** Taps the soft button with the code in the bar at the bottom of the screen. */
	static void tapButton(int code) throws Exception {
		paint();
		ListItem2[] buttons = (ListItem2[]) get(current(), "currentButtons");
		int width = (Integer) get(current(), "buttonWidth");
		for (int i = 0, x = 0; i < buttons.length; i++) {
			// The last button reaches the screen's right edge; each other button is buttonWidth
			// plus its text wide.
			int right = i == buttons.length - 1 ? BaseScreen.screenWidth - 1 : x + width + CommonUtil.font.stringWidth(buttons[i].text);
			if (buttons[i].code == code) {
				// The tap lands in the button's middle, 2 pixels above the bottom.
				tap((x + right) / 2, BaseScreen.screenHeight - 2);
				return;
			}
			x = right;
		}
		throw new AssertionError("no button " + code);
	}

	/** The URLs the MIDlet handed to the phone (platformRequest), as MicroEmulator reports them. */
	static final java.util.List<String> platformRequests = new java.util.Vector<String>();

	static {
		// Registered once, when the class loads, so every request of the run is collected.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				String prefix = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(prefix)) {
					platformRequests.add(text.substring(prefix.length()));
				}
			}
		});
	}

	/** Moves the selection of a menu list (ServiceMenu) to the item shown with the label and opens it (FIRE). */
	static void choose(String label) throws Exception {
		java.util.Vector items = (java.util.Vector) get(current(), "items");
		for (int i = 0; i < items.size(); i++) {
			// The selected item is read again after each DOWN, because the list keeps its own
			// selection.
			if (label.equals(((NamedCount) items.elementAt(((Integer) get(current(), "selectedIndex")).intValue())).label)) {
				key(CommonUtil.keyFire);
				return;
			}
			key(CommonUtil.keyDown);
		}
		throw new AssertionError("no menu item " + label);
	}

	/** Opens the current screen's menu (left soft key) and picks the entry with the label (a String) or id (an Integer). */
	static void pick(Object entry) throws Exception {
		key(CommonUtil.keySoftLeft);
		MenuItem menu = current().popupMenu;
		for (int i = 0; i < menu.children.size(); i++) {
			if (entry.equals(get(menu.children.elementAt(menu.selectedIndex), entry instanceof String ? "text" : "itemId"))) {
				// The entry is taken with the left soft key, not with FIRE.
				key(CommonUtil.keySoftLeft);
				return;
			}
			key(CommonUtil.keyDown);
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

	/** Waits for a message page of the dialog type whose text has arrived and which takes keys again (cancelOnly is cleared after the text). */
	static MessagePage waitForPage(final int type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return current() instanceof MessagePage && ((Integer) get(current(), "dialogType")).intValue() == type
						&& ((java.util.Vector) get(current(), "lines")).size() > 0 && !current().cancelOnly;
			}
		});
		return (MessagePage) current();
	}

	/** Leaves the MIDlet as a first start has it, for the test classes that follow: a guest, starting again at the splash. */
	static void startAgainAsGuest() throws Exception {
		signIn("", "");
		relaunch();
	}

	/** Opens 我的自选 from the home menu (after a download of the account's list, if due) and returns the list. */
	static StockListScreen openWatchlist() throws Exception {
		choose("我的自选");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A download of the account's list may be shown over it, with the list as its
				// parent.
				return current() instanceof StockListScreen || current().parent instanceof StockListScreen;
			}
		});
		StockListScreen list = (StockListScreen) (current() instanceof StockListScreen ? current() : current().parent);
		waitForPass(list);
		return list;
	}
}
