package cysaren;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Start-up, sign-in, the home menu, exit and the typed service codes. */
public class StartTest extends Harness {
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
		final Thread connect = (Thread) get(splash, "connectThread");
		key(CommonUtil.codeNeg6);
		waitForScreen(LoginScreen.class);
		// the splash's connect thread ends once it has signed in, and tries no further connection
		waitFor(() -> !connect.isAlive(), 5000);
		key(CommonUtil.codeNeg7);
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		assertEquals(12, ((Vector) get(current(), "items")).size());
		paint();
	}

	@Test
	public void signInWithAPhoneAccountAfterAWrongPasswordAndAnEmptyField() throws Exception {
		signIn("", "");
		type("12");
		key(CommonUtil.codeNeg6);
		waitFor(() -> menuId() == 107);
		key(CommonUtil.codeNeg5);
		waitForScreen(LoginScreen.class);
		BaseScreen login = current();
		type("13800000001");
		key(CommonUtil.codeNeg6);
		assertEquals(100, get(current(), "dialogType"));
		key(CommonUtil.codeNeg6);
		assertSame(login, current());

		key(CommonUtil.codeNeg2);
		type("000000");
		key(CommonUtil.codeNeg6);
		waitFor(() -> current() instanceof MessagePage && ((Integer) get(current(), "dialogType")).intValue() == 2);
		assertTrue(CommonUtil.timeOffset < 0);

		key(CommonUtil.codeNeg6);
		waitForScreen(LoginScreen.class);
		key(CommonUtil.codeNeg2);
		type("123456");
		key(CommonUtil.codeNeg6);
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
		key(CommonUtil.codeNeg2);
		key(CommonUtil.codeNeg2);
		key(CommonUtil.codeNeg2);
		assertEquals(3, get(menu, "selectedIndex"));
		key(CommonUtil.codeNeg5);
		waitFor(() -> menuId() == 109);
		assertEquals(3, ((Vector) get(menu, "items")).size());
		key(CommonUtil.codeNeg7);
		waitFor(() -> menuId() == 1);
		assertEquals(3, get(menu, "selectedIndex"));

		// The twelfth row of the first page is out of sight; the second row is tapped.
		int y = 2 * BaseScreen.barHeight + BaseScreen.barHeight / 2;
		tap(20, y);
		waitForScreen(StockListScreen.class);
		type("0");
		key(CommonUtil.codeNeg6);
		waitFor(() -> current() == menu && menuId() == 1);
	}

	@Test
	public void exitConfirmationReturnsOrQuits() throws Exception {
		home();
		key(CommonUtil.codeNeg7);
		waitForScreen(ExitConfirmScreen.class);
		key(CommonUtil.codeNeg7);
		waitFor(() -> current() == MainCanvas.instance.homeScreen);
		key(CommonUtil.codeNeg7);
		waitForScreen(ExitConfirmScreen.class);
		CMainMIDlet midlet = CMainMIDlet.instance;
		key(CommonUtil.codeNeg6);
		assertNull(CMainMIDlet.instance);
		assertFalse((Boolean) get(midlet, "started"));
		relaunch();
		home();
	}

	@Test
	public void typedServiceCodesShowTheServerAndResetTheSettings() throws Exception {
		home();
		type("345678");
		key(CommonUtil.codeNeg6);
		waitForScreen(MessagePage.class);
		assertTrue(((Vector) get(current(), "lines")).elementAt(0).toString().startsWith("http://127.0.0.1:" + server.port()));
		home();
		CommonUtil.slotValues[0] = 7;
		CommonUtil.busy = false;
		type("000000");
		key(CommonUtil.codeNeg6);
		assertEquals(((int[]) get(CommonUtil.class, "defaultSlots"))[0], CommonUtil.slotValues[0]);
		assertTrue(CommonUtil.busy);
	}
}
