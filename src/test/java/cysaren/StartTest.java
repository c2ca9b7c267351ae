/*
 * Tests start-up, sign-in, moving around the home menu, the exit confirmation and the service
 * codes typed on the home screen. Each test drives keys through the harness and waits on the
 * current screen or on fields read by reflection. The home screen is a single ServiceMenu object
 * that shows different menus, so tests tell them apart by its menuId. Tests that quit or relaunch
 * the app relaunch it or go home again before they end, so later tests find it running.
 */
package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Start-up, sign-in, the home menu, exit and the typed service codes. */
public class StartTest extends Harness {
	/**
	 * Returns the menu id the home ServiceMenu object is currently showing. The same object serves
	 * every menu, so this is how tests know which menu is open.
	 */
	static int menuId() throws Exception {
		return ((Integer) get(MainCanvas.instance.homeScreen, "menuId")).intValue();
	}

	@Test
	public void splashSignsInAsGuestThenTheHomeMenuShowsTwelveItems() throws Exception {
		signIn("", "");
		relaunch();
		assertTrue(current() instanceof SplashScreen);
		final BaseScreen splash = current();
		waitFor(() -> (Boolean) get(splash, "dismissed"));
		// The thread is taken before the splash is left, so the test can still wait for it to end
		// afterwards.
		final Thread connect = (Thread) get(splash, "connectThread");
		key(CommonUtil.keySoftLeft);
		waitForScreen(LoginScreen.class);
		// the splash's connect thread ends once it has signed in, and tries no further connection
		waitFor(() -> !connect.isAlive(), 5000);
		// The right soft key on the login screen leads to the home screen, whose first menu has 12
		// items.
		key(CommonUtil.keySoftRight);
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		assertEquals(12, ((Vector) get(current(), "items")).size());
		paint();
	}

	@Test
	public void signInWithAPhoneAccountAfterAWrongPasswordAndAnEmptyField() throws Exception {
		signIn("", "");
		// A typed number confirmed on the home screen opens menu 107. Fire on its selected item
		// leads to the login screen.
		type("12");
		key(CommonUtil.keySoftLeft);
		waitFor(() -> menuId() == 107);
		key(CommonUtil.keyFire);
		waitForScreen(LoginScreen.class);
		BaseScreen login = current();
		type("13800000001");
		key(CommonUtil.keySoftLeft);
		// With the password left empty, confirming gives dialog type 100. Dismissing it returns to
		// the same login screen object.
		assertEquals(100, get(current(), "dialogType"));
		key(CommonUtil.keySoftLeft);
		assertSame(login, current());

		key(CommonUtil.keyDown);
		type("000000");
		key(CommonUtil.keySoftLeft);
		waitFor(() -> current() instanceof MessagePage && ((Integer) get(current(), "dialogType")).intValue() == 2);
		// A wrong password ends on dialog type 2 and leaves timeOffset negative. A successful
		// sign-in sets it back to 0.
		assertTrue(CommonUtil.timeOffset < 0);

		key(CommonUtil.keySoftLeft);
		waitForScreen(LoginScreen.class);
		key(CommonUtil.keyDown);
		type("123456");
		key(CommonUtil.keySoftLeft);
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		waitForPass(current());
		assertEquals(0, CommonUtil.timeOffset);
		assertEquals("13800000001", CommonUtil.userName);
		assertTrue(CommonUtil.marketTime != 0);
	}

	@Test
	public void homeMenuMovesWithKeysAndPointerAndZeroReturnsHome() throws Exception {
		home();
		ServiceMenu menu = MainCanvas.instance.homeScreen;
		key(CommonUtil.keyDown);
		key(CommonUtil.keyDown);
		key(CommonUtil.keyDown);
		assertEquals(3, get(menu, "selectedIndex"));
		key(CommonUtil.keyFire);
		// Fire on the fourth item opens menu 109 with three items. Going back restores menu 1 with
		// the selection still on index 3.
		waitFor(() -> menuId() == 109);
		assertEquals(3, ((Vector) get(menu, "items")).size());
		key(CommonUtil.keySoftRight);
		waitFor(() -> menuId() == 1);
		assertEquals(3, get(menu, "selectedIndex"));

		// The twelfth row of the first page is out of sight; the second row is tapped.
		int y = 2 * BaseScreen.barHeight + BaseScreen.barHeight / 2;
		tap(20, y);
		waitForScreen(StockListScreen.class);
		// Typing "0" and confirming on the stock list returns to the home screen showing menu 1.
		type("0");
		key(CommonUtil.keySoftLeft);
		waitFor(() -> current() == menu && menuId() == 1);
	}

	@Test
	public void exitConfirmationReturnsOrQuits() throws Exception {
		home();
		key(CommonUtil.keySoftRight);
		waitForScreen(ExitConfirmScreen.class);
		// The right soft key on the confirmation returns home. The left soft key quits: the
		// instance is cleared and the MIDlet's started flag is false.
		key(CommonUtil.keySoftRight);
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		key(CommonUtil.keySoftRight);
		waitForScreen(ExitConfirmScreen.class);
		CMainMIDlet midlet = CMainMIDlet.instance;
		key(CommonUtil.keySoftLeft);
		assertNull(CMainMIDlet.instance);
		assertFalse((Boolean) get(midlet, "started"));
		relaunch();
		home();
	}

	@Test
	public void typedServiceCodesShowTheServerAndResetTheSettings() throws Exception {
		home();
		type("345678");
		key(CommonUtil.keySoftLeft);
		waitForScreen(MessagePage.class);
		assertTrue(((Vector) get(current(), "lines")).elementAt(0).toString().startsWith("http://127.0.0.1:" + server.port()));
		home();
		// Slot 0 and the busy flag are set away from their defaults first, so the checks show that
		// the code "000000" really reset them.
		CommonUtil.slotValues[0] = 7;
		CommonUtil.busy = false;
		type("000000");
		key(CommonUtil.keySoftLeft);
		assertEquals(((int[]) get(CommonUtil.class, "defaultSlots"))[0], CommonUtil.slotValues[0]);
		assertTrue(CommonUtil.busy);
	}
}
