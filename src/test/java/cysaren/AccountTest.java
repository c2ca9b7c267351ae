package cysaren;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The account screens: watchlist on the server, recommendations, points and passwords. */
public class AccountTest extends Harness {
	/**
	 * A notice that pops up some seconds after a sign-in would take the first key meant for the
	 * screen under test, so it is closed before each test.
	 */
	@Before
	public void noNoticeInTheWay() throws Exception {
		closeNotice();
	}

	@AfterClass
	public static void leaveAFirstStart() throws Exception {
		// Signs in as a guest and relaunches, so the test classes that follow see a first start.
		startAgainAsGuest();
	}

	/** The phone's watchlist codes, in order. */
	private static List<Integer> codes() {
		// The order of the codes is kept, so the assertions below also check where each stock sits
		// in the list.
		List<Integer> codes = new ArrayList<Integer>();
		for (int i = 0; i < CommonUtil.stockNames.size(); i++) {
			codes.add(((ValueLabel) CommonUtil.stockNames.elementAt(i)).value);
		}
		return codes;
	}

	/** Waits for a message page other than the one given, of the dialog type. */
	private static MessagePage nextPage(final BaseScreen previous, int type) throws Exception {
		// Both the save prompt and its result are pages of type 800, so the wait first lets the
		// previous page go; otherwise waitForPage would return at once with the old page.
		waitFor(() -> current() != previous);
		return waitForPage(type);
	}

	@Test
	public void aSignedInUserAddsRemovesAndReordersTheWatchlistOnTheServer() throws Exception {
		signIn("13800000004", "888888");
		// The restart makes the MIDlet start up signed in with this account, and opening the
		// watchlist then leaves the account's server list on the phone: the two indices, then one
		// stock.
		restart();
		StockListScreen list = openWatchlist();
		assertEquals(Arrays.asList(1, 1399001, 600036), codes());

		pick("添加自选股");
		waitForScreen(WatchlistUpdateScreen.class);
		// The first digit 6 is among the digits "569" for which WatchlistUpdateScreen.handleInput
		// adds no 1000000 when no market is chosen, so the code stays 600000.
		type("600000");
		key(CommonUtil.keySoftLeft);
		MessagePage added = waitForPage(800);
		assertEquals("600000已加入自选股。", text(added));
		// The reply's list replaces the phone's, so the added code appears after the three already
		// held.
		assertEquals(Arrays.asList(1, 1399001, 600036, 600000), codes());
		key(CommonUtil.keySoftLeft);
		waitForPass(list);

		// Two DOWN presses move from the first row to the third, 600036, which the menu entry then
		// removes.
		key(CommonUtil.keyDown);
		key(CommonUtil.keyDown);
		pick("从自选股中删除");
		assertEquals("600036已从自选股中删除。", text(waitForPage(800)));
		assertEquals(Arrays.asList(1, 1399001, 600000), codes());
		key(CommonUtil.keySoftLeft);
		waitForPass(list);

		// Two UP presses go back to code 1. After the move entry, two DOWN presses carry it past
		// the other two rows to the end, and the left soft key drops it there.
		key(CommonUtil.keyUp);
		key(CommonUtil.keyUp);
		pick("移动自选股");
		key(CommonUtil.keyDown);
		key(CommonUtil.keyDown);
		key(CommonUtil.keySoftLeft);
		waitForPass(list);
		assertEquals(Arrays.asList(1399001, 600000, 1), codes());
		// The list was reordered, so '#' brings up a prompt to save it. Confirming stores all
		// three codes, and the list in the reply keeps the new order.
		key('#');
		MessagePage prompt = waitForPage(800);
		assertEquals("自选有更新，是否需要保存。", text(prompt));
		key(CommonUtil.keySoftLeft);
		assertEquals("自选股已保存，共3只。", text(nextPage(prompt, 800)));
		assertEquals(Arrays.asList(1399001, 600000, 1), codes());
	}

	@Test
	public void openingTheWatchlistAfterSignInDownloadsTheAccountsList() throws Exception {
		signIn("13800000001", "123456");
		// With an empty saved list, a restart still shows the two indices, so the later assertion
		// proves that the third code came from the server.
		CommonUtil.stockNames.removeAllElements();
		CMainMIDlet.instance.saveRecords("ZXG", CommonUtil.stockNames);
		restart();
		assertEquals(Arrays.asList(1, 1399001), codes());
		openWatchlist();
		assertTrue(WatchlistSyncScreen.syncDone);
		assertEquals(Arrays.asList(1, 1399001, 600036), codes());

		// another account signed in on the login screen gets its own list (empty: the two indices)
		start();
		choose("系统功能");
		choose("用户登录");
		waitForScreen(LoginScreen.class);
		// LEFT is pressed once for each of the eleven digits of the signed-in account's name, so
		// the field is empty before the other name is typed.
		for (int i = 0; i < 11; i++) {
			key(CommonUtil.keyLeft);
		}
		type("13800000002");
		key(CommonUtil.keyDown);
		type("654321");
		key(CommonUtil.keySoftLeft);
		// Waits for the login screen's sign-in pass to end before going home.
		waitForPass(current());
		start();
		openWatchlist();
		assertEquals("13800000002", CommonUtil.userName);
		assertEquals(Arrays.asList(1, 1399001), codes());
	}

	@Test
	public void recommendingSendsThePickedContactsAndAGuestIsAskedToRegisterFirst() throws Exception {
		// A guest gets a dialog offering to register. Confirming it leads to a page of type 207
		// that names a number to register with.
		signIn("", "");
		choose("推荐好友");
		MessagePage dialog = waitForPage(101);
		assertEquals("马上注册", dialog.confirmLabel);
		key(CommonUtil.keySoftLeft);
		assertTrue(text(nextPage(dialog, 207)).contains("1066000001"));

		signIn("13800000001", "123456");
		choose("推荐好友");
		waitForScreen(RecommendScreen.class);
		pick("选择好友");
		waitForScreen(FriendPickScreen.class);
		final BaseScreen friends = current();
		// The selected array exists only once the contacts have loaded, so the menu entries wait
		// for it.
		waitFor(() -> get(friends, "selected") != null);
		// Menu entry 101 marks all four contacts and 102 clears them all. DOWN and FIRE then mark
		// just the second contact, and entry 100 sends the recommendation.
		pick(101);
		assertTrue(Arrays.equals(new boolean[] { true, true, true, true }, (boolean[]) get(friends, "selected")));
		pick(102);
		assertTrue(Arrays.equals(new boolean[4], (boolean[]) get(friends, "selected")));
		key(CommonUtil.keyDown);
		key(CommonUtil.keyFire);
		pick(100);
		MessagePage reply = waitForPage(101);
		// The reply's parent is the recommendation screen, so closing the reply returns there.
		assertTrue(reply.parent instanceof RecommendScreen);
		assertTrue(text(reply), text(reply).startsWith("已记录您向13900139002的推荐"));
	}

	@Test
	public void pointsShowTheBalanceAndTheExchangeIsRefused() throws Exception {
		signIn("13800000004", "888888");
		choose("推荐好友");
		waitForScreen(RecommendScreen.class);
		pick("积分说明");
		assertTrue(text(waitForPage(206)).contains("每30积分可兑换1个月"));
		key(CommonUtil.keySoftLeft);
		waitForScreen(RecommendScreen.class);
		pick("积分查询");
		waitForScreen(PointsScreen.class);
		final BaseScreen points = current();
		// closing turns true once the points reply has been loaded, so the fields read below are
		// final.
		waitFor(() -> points.closing);
		assertEquals(45, get(points, "points"));
		assertEquals(3, ((java.util.Vector) get(points, "records")).size());
		ListItem last = (ListItem) ((java.util.Vector) get(points, "items")).lastElement();
		assertEquals("购买用户:", last.label);
		assertEquals("13700137003", last.text);
		// This account holds 45 points, at least the 30 that one exchange needs, so the left soft
		// key is offered as 兑换.
		assertEquals("兑换", points.confirmLabel);

		key(CommonUtil.keySoftLeft);
		waitForScreen(PointsExchangeScreen.class);
		key(CommonUtil.keySoftLeft);
		MessagePage refused = waitForPage(501);
		assertEquals("兑换失败：积分兑换暂不受理。", text(refused));
	}

	@Test
	public void fewerThan30PointsOfferNoExchange() throws Exception {
		signIn("13800000001", "123456");
		choose("推荐好友");
		waitForScreen(RecommendScreen.class);
		pick("积分查询");
		waitForScreen(PointsScreen.class);
		final BaseScreen points = current();
		waitFor(() -> points.closing);
		// With fewer than 30 points, the left soft key opens no exchange screen and returns to the
		// recommendation screen.
		key(CommonUtil.keySoftLeft);
		waitForScreen(RecommendScreen.class);
	}

	/** Opens 修改密码 from 系统功能 and types the old, new and repeated passwords. */
	private static BaseScreen changePassword(String old, String password, String again) throws Exception {
		choose("系统功能");
		choose("修改密码");
		waitForScreen(ChangePasswordScreen.class);
		BaseScreen screen = current();
		for (String text : new String[] { old, password, again }) {
			// Each of the three fields is reached with a DOWN press before its text is typed, in
			// the order old, new, repeated.
			key(CommonUtil.keyDown);
			type(text);
		}
		key(CommonUtil.keySoftLeft);
		return screen;
	}

	@Test
	public void aWrongOldPasswordIsRefused() throws Exception {
		signIn("13800000002", "654321");
		BaseScreen screen = changePassword("111111", "222222", "222222");
		MessagePage page = waitForPage(100);
		assertEquals("旧密码错误，请重新输入。", text(page));
		// The wrong old password is refused by a type 100 page whose parent is the password
		// screen, so the user can retype.
		assertSame(screen, page.parent);
	}

	@Test
	public void mismatchedNewPasswordsAreRefusedBeforeAnyRequest() throws Exception {
		signIn("13800000002", "654321");
		BaseScreen screen = changePassword("654321", "222222", "333333");
		MessagePage page = waitForPage(100);
		assertSame(screen, page.parent);
		// A request type of 0 shows that the mismatch stopped the screen from ever asking for a
		// server request.
		assertEquals(0, screen.getRequestType());
	}
}
